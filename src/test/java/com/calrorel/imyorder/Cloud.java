package com.calrorel.imyorder;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calrorel.imyorder.util.lgUtil;

import org.robolectric.RuntimeEnvironment;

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

    /** Idles the main looper until the condition holds (Volley answers on it). */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
