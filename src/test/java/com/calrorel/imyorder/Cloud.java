package com.calrorel.imyorder;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.util.Base64;

import com.calrorel.imyorder.util.MCrypt;
import com.calrorel.imyorder.util.WebUtil;
import com.calrorel.imyorder.util.lgUtil;

import com.android.volley.RequestQueue;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import orderserver.OrderServer;

/** Test helper: the stand-in order server, a signed-in account, and waiting for Volley. */
final class Cloud {

    static OrderServer server;

    private Cloud() {
    }

    /** Starts the server once, before WebUtil first reads its address. */
    static OrderServer server() throws Exception {
        if (server == null) {
            server = new OrderServer();
            System.setProperty("imyorder.server", "http://127.0.0.1:" + server.start(0) + "/");
        }
        return server;
    }

    static void signIn(String email) {
        new lgUtil(RuntimeEnvironment.getApplication()).setData("Utente", email, "id-" + email);
    }

    /**
     * Posts one request as the app does, for the account email (signed in with "id-" + email), and
     * gives the decrypted answer: kind, command, mode, database, parameter.
     */
    static String post(String email, String... p) {
        try {
            return postCifrato(email, p);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String postCifrato(String email, String... p) throws Exception {
        MCrypt m = new MCrypt("id-" + email);
        String[] v = {m.encrypt(email), b64(MCrypt.getKey("id-" + email)), b64(p[0]), b64(p[1]), b64(p[2]), b64(p[3]),
                m.encrypt(p[4])};
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < 7; i++)
            body.append(i == 0 ? "" : "&").append("param").append(i + 1).append('=').append(URLEncoder.encode(v[i], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(WebUtil.WSP).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return m.decrypt(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    /** Requests on WebUtil's queue that the server hasn't answered yet. */
    static int inCorso() {
        try {
            Field f = WebUtil.class.getDeclaredField("MyRequestQueue");
            f.setAccessible(true);
            RequestQueue q = (RequestQueue) f.get(null);
            int[] n = {0};
            if (q != null) q.cancelAll(r -> {
                if (!r.hasHadResponseDelivered()) n[0]++;
                return false;
            });
            return n[0];
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Idles the main looper until the condition holds (Volley answers on it). */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        int i = 0;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        } while (!done.getAsBoolean() && i++ < 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
