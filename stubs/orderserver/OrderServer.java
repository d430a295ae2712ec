/*
 * Stand-in for the order server (cowspage.php), which cannot be had here: a small HTTP server on
 * loopback, written from the app's client code (WebUtil and its services), keeping each account's
 * data in memory while it runs. The app reaches it when the system property imyorder.server is
 * http://127.0.0.1:<port>/. Alone: java -cp target/classes orderserver.OrderServer <port>.
 *
 * Protocol: a form POST of param1..param7. param2 is Base64 of the key (MCrypt.getKey of the
 * account id); param1 (email) and param7 (the parameter) are AES-GCM under that key, Base64 of IV,
 * ciphertext and tag; param3..param6 are Base64 of kind, command, mode and database. The answer
 * is the encrypted text of lines joined by \n, first line a tag. A card travels as its lines
 * nome, lastmodify, datalock, utentelock, stato, note, dati. The licence part always refuses.
 */
package orderserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class OrderServer {

    // error numbers the app's serv_err array is indexed by
    static final int UNKNOW_CMD = 3, UNKNOW_USER = 7, ILLEGAL_PARAMETER_MODE = 8, ILLEGAL_OPERATION = 9,
            PARAM7_ERROR = 13, LOAD_SCHEDADITTA_ERROR = 14, LOCK_SCHEDADITTA_ERROR = 15, LICENSE_ERROR = 16,
            NEW_SCHEDADITTA_ERROR = 18, NO_EXECUTE_CMD_RENAME = 20, NO_EXECUTE_CMD_DELETE = 21,
            SAVE_SCHEDADITTA_ERROR = 22, GUEST_LOGIN_ERROR = 23;

    static class Card {
        String nome;
        long lastmodify = System.currentTimeMillis();
        long datalock;
        String utentelock = "";
        int stato;
        String note = "";
        String dati = "";

        boolean lockedByOther(String email) {
            return datalock != 0 && !utentelock.equals(email);
        }
    }

    static class Account {
        int stato = 2;
        String utenti = "";
        String licenze = "0,0,0,0";
        final Map<String, String> pwdpc = new LinkedHashMap<>();
        final Map<String, Card> ditte = new TreeMap<>();

        /** 2 read/write, 1 read only, 0 when email is not one of this owner's users. */
        int diritti(String email) {
            String[] u = utenti.split(",");
            for (int i = 0; i + 1 < u.length; i += 2)
                if (u[i].equalsIgnoreCase(email)) return Integer.parseInt(u[i + 1].trim());
            return 0;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    /** What the licence commands were sent: "command email parameter". */
    public final List<String> licenze = new ArrayList<>();
    private HttpServer http;

    /** Starts on 127.0.0.1 (port 0 = a free one) and gives the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = new OrderServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("order server: http://127.0.0.1:" + port + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        for (String kv : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        byte[] out;
        try {
            SecretKeySpec key = new SecretKeySpec(b64(p.get("param2")).getBytes(StandardCharsets.UTF_8), "AES");
            String answer;
            synchronized (this) {
                answer = answer(crypt(key, p.get("param1"), false), b64(p.get("param3")), b64(p.get("param4")),
                        b64(p.get("param5")), b64(p.get("param6")), crypt(key, p.get("param7"), false));
            }
            out = crypt(key, answer, true).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            ex.sendResponseHeaders(400, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static String b64(String s) {
        return new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
    }

    private static String crypt(SecretKeySpec key, String text, boolean encrypt) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        if (encrypt) {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] enc = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[12 + enc.length];
            System.arraycopy(iv, 0, all, 0, 12);
            System.arraycopy(enc, 0, all, 12, enc.length);
            return Base64.getEncoder().encodeToString(all);
        }
        byte[] all = Base64.getMimeDecoder().decode(text);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, all, 0, 12));
        return new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
    }

    private static String err(int n) {
        return "<ERROR>\n" + n;
    }

    String answer(String email, String tipologia, String cmd, String mode, String db, String param) {
        if (cmd.equals("NEW_LICENSE") || cmd.equals("DELETE_LICENSE")) {
            licenze.add(cmd + " " + email + " " + param);
            return err(LICENSE_ERROR);
        }
        if (tipologia.equals("DATICLIENTE")) return daticliente(email, cmd, param);

        Account owner = accounts.get(mode.equals("GUEST") ? db : email);
        int diritti = 2;
        if (mode.equals("GUEST")) {
            diritti = owner == null ? 0 : owner.diritti(email);
            if (diritti == 0) return err(GUEST_LOGIN_ERROR);
        } else if (!mode.equals("MANAGER")) return err(ILLEGAL_PARAMETER_MODE);
        if (owner == null) return err(UNKNOW_USER);
        boolean rw = diritti == 2;

        if (tipologia.equals("GENERIC")) {
            if (!cmd.equals("SEARCH_TESTO") && !cmd.equals("LOAD_NOMI_DITTE")) return err(UNKNOW_CMD);
            List<String> nomi = new ArrayList<>();
            // the rows keep their fields escaped (\p, \v, \n); the typed text is escaped the same way
            String testo = param.replace("\\", "\\p").replace(",", "\\v").replace("\n", "\\n").toLowerCase();
            for (Card c : owner.ditte.values()) {
                if (cmd.equals("SEARCH_TESTO") ? c.dati.toLowerCase().contains(testo) : filtro(c.stato, param))
                    nomi.add(c.nome);
            }
            return "<COFORMAT1>\n" + String.join(",", nomi) + "\n</COFORMAT1>";
        }
        if (!tipologia.equals("SCHEDADITTA")) return err(UNKNOW_CMD);

        String[] q = param.split(cmd.equals("SAVE") ? "\n" : ",", -1);
        Card c = owner.ditte.get(q[0]);
        switch (cmd) {
            case "LOAD":
                if (q.length < 2) return err(PARAM7_ERROR);
                unlock(owner, q[1], email);
                return c == null ? err(LOAD_SCHEDADITTA_ERROR) : scheda(c, email, rw);
            case "NEW":
                if (!rw) return err(ILLEGAL_OPERATION);
                if (c != null || q.length < 2 || q[0].length() < 2 || q[0].length() >= 20) return err(NEW_SCHEDADITTA_ERROR);
                c = new Card();
                c.nome = q[0];
                owner.ditte.put(c.nome, c);
                unlock(owner, q[1], email);
                return scheda(c, email, true);
            case "SAVE":
                if (!rw) return err(ILLEGAL_OPERATION);
                if (c == null || q.length != 4) return err(SAVE_SCHEDADITTA_ERROR);
                if (c.lockedByOther(email)) return err(LOCK_SCHEDADITTA_ERROR);
                c.dati = q[1];
                c.note = q[2];
                c.stato = Integer.parseInt(q[3].trim());
                c.lastmodify = System.currentTimeMillis();
                return "<OK>";
            case "RENAME":
                if (!rw) return err(ILLEGAL_OPERATION);
                Card old = q.length == 2 ? owner.ditte.get(q[1]) : null;
                if (old == null || c != null || q[0].length() < 2 || q[0].length() >= 20) return err(NO_EXECUTE_CMD_RENAME);
                if (old.lockedByOther(email)) return err(LOCK_SCHEDADITTA_ERROR);
                owner.ditte.remove(old.nome);
                old.nome = q[0];
                owner.ditte.put(old.nome, old);
                return "<OK>";
            case "DELETE":
                if (!rw) return err(ILLEGAL_OPERATION);
                Card del = q.length >= 2 ? owner.ditte.get(q[1]) : null;
                if (del == null) return err(NO_EXECUTE_CMD_DELETE);
                if (del.lockedByOther(email)) return err(LOCK_SCHEDADITTA_ERROR);
                owner.ditte.remove(del.nome);
                if (q[0].isEmpty()) return "<OK>";
                return c == null ? err(LOAD_SCHEDADITTA_ERROR) : scheda(c, email, true);
            case "SET_LOCK_OFF":
                unlock(owner, q[0], email);
                return "<OK>";
            default:
                return err(UNKNOW_CMD);
        }
    }

    /** The filters of ordinioperations.getNomiDitte. */
    private static boolean filtro(int stato, String filtro) {
        switch (filtro.trim()) {
            case "1": return stato > 0 && stato < 4;
            case "2": return stato > 1 && stato < 4;
            case "3": return stato == 3;
            case "4": return stato == 6;
            default: return true;
        }
    }

    private String daticliente(String email, String cmd, String param) {
        Account a = accounts.get(email);
        if (cmd.equals("LOAD_OR_NEW")) {
            if (a == null) accounts.put(email, a = new Account());
            List<String> condivisi = new ArrayList<>();
            for (Map.Entry<String, Account> e : accounts.entrySet()) {
                int d = e.getValue().diritti(email);
                if (d > 0 && !e.getKey().equals(email)) {
                    condivisi.add(e.getKey());
                    condivisi.add(String.valueOf(d));
                }
            }
            return "<CODATICLIENTE>\n" + System.currentTimeMillis() + "\n" + String.join(",", a.ditte.keySet()) + "\n"
                    + a.utenti + "\n" + a.stato + "\n" + a.licenze + "\n</CODATICLIENTE>\n<COLISTAMYDBEXT>\n"
                    + String.join(",", condivisi) + "\n</COLISTAMYDBEXT>";
        }
        if (a == null) return err(UNKNOW_USER);
        if (cmd.equals("UPDATE")) {
            a.utenti = param;
            return "<OK>";
        }
        if (cmd.equals("UPDATE_PWDPC")) {
            String[] u = param.split(",");
            for (int i = 0; i + 1 < u.length; i += 2) a.pwdpc.put(u[i], u[i + 1]);
            return "<OK>";
        }
        return err(UNKNOW_CMD);
    }

    /** Locks the card for email unless another holds it (or the user may only read), and writes it out. */
    private static String scheda(Card c, String email, boolean rw) {
        if (rw && !c.lockedByOther(email)) {
            c.datalock = System.currentTimeMillis();
            c.utentelock = email;
        }
        return "<COSCHEDADITTA>\n" + c.nome + "\n" + c.lastmodify + "\n" + c.datalock + "\n" + c.utentelock + "\n"
                + c.stato + "\n" + c.note + "\n" + c.dati + "\n</COSCHEDADITTA>";
    }

    private static void unlock(Account owner, String nome, String email) {
        Card c = owner.ditte.get(nome);
        if (c != null && c.utentelock.equals(email)) {
            c.datalock = 0;
            c.utentelock = "";
        }
    }
}
