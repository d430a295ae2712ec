/*
 * Robolectric tests that send WebUtil requests to the OrderServer returned by Cloud.server() and
 * check the answers and WebUtil's state after each step. The tests cover licences, the licence
 * services, MCrypt, stored settings and the parsing of a company card. The helper carica and its
 * callback share the one-slot field risposta, so one call must finish before the next starts. Each
 * test that needs an account first runs DATICLIENTE LOAD_OR_NEW, and that request needs a prior
 * Cloud.signIn.
 */
package com.calrorel.imyorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.calrorel.imyorder.util.MCrypt;
import com.calrorel.imyorder.util.MyUtil;
import com.calrorel.imyorder.util.WebUtil;
import com.calrorel.imyorder.util.WebUtil.comandi;
import com.calrorel.imyorder.util.WebUtil.comandiMode;
import com.calrorel.imyorder.util.WebUtil.comandiTipologia;
import com.calrorel.imyorder.util.daticliente;
import com.calrorel.imyorder.util.lgUtil;
import com.calrorel.imyorder.util.schedaditta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

import orderserver.OrderServer;

/** Licences (P1, P2), the protocol's encryption, the stored settings and the company card. */
@RunWith(RobolectricTestRunner.class)
public class WebUtilTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One slot that carica's callback fills; null means no answer has arrived yet.
     */
    private final String[] risposta = new String[1];

    /** Sends one request through WebUtil and waits for its answer: "true|false message". */
    String carica(WebUtil wu, comandiTipologia ct, comandi cl, String param) throws Exception {
        // Cleared first so that idleUntil waits for this request's answer and not for an earlier
        // one still in the slot.
        risposta[0] = null;
        // When loaddata returns false, carica returns at once instead of waiting for a callback.
        if (!wu.loaddata(ct, cl, comandiMode.MANAGER, "", param, new MyUtil(app), new lgUtil(app),
                (ok, msg, data) -> risposta[0] = ok + " " + msg))
            return "false";
        // The callback writes ok + " " + msg, so a success with an empty message reads "true ".
        Cloud.idleUntil(() -> risposta[0] != null);
        return risposta[0];
    }

    @Test
    public void verifyLicenzaControllaLaListaDelServer() throws Exception {
        OrderServer server = Cloud.server();
        String io = "licenze.bianchi@example.com";
        Cloud.signIn(io);
        WebUtil wu = new WebUtil(app);
        MyUtil mu = new MyUtil(app);
        lgUtil lg = new lgUtil(app);
        // Loading the client data first creates this account on the server, and the licence checks
        // below use it.
        assertEquals("true ", carica(wu, comandiTipologia.DATICLIENTE, comandi.LOAD_OR_NEW, ""));
        // With no licence set yet, the check fails and leaves the WU_INVALID_LICENZE state.
        assertFalse(wu.verifyLicenza(MyUtil.MONTHCO50, lg, mu));
        assertEquals(WebUtil.wu_error.WU_INVALID_LICENZE, wu.getState());

        // One day is 24 * 3600 * 1000 = 86,400,000 ms. The long literal makes the product long,
        // and data50 is one day before now.
        long giorno = 24 * 3600 * 1000L, data50 = MyUtil.getTime() - giorno;
        assertTrue(wu.setLicenza(MyUtil.MONTHCO50, lg, mu, "GPA.50", data50));
        // setLicenza starts a service. Robolectric only records the intent, so the test builds
        // setlicenseService from that intent and runs it by hand.
        Intent avvio = shadowOf(app).getNextStartedService();
        Robolectric.buildService(setlicenseService.class, avvio).create().startCommand(0, 1);
        // The server records "command email parameter", and the parameter here is
        // "monthco50releaselight,GPA.50," followed by data50.
        String l50 = "NEW_LICENSE " + io + " monthco50releaselight,GPA.50," + data50;
        Cloud.idleUntil(() -> server.licenze.contains(l50));
        assertTrue(server.licenze.contains(l50));

        assertTrue(wu.verifyLicenza(MyUtil.MONTHCO50, lg, mu));
        // A passing check starts no further service.
        assertEquals(null, shadowOf(app).getNextStartedService());
        // A licence dated 40 days back fails the check.
        assertTrue(wu.setLicenza(MyUtil.MONTHCO50, lg, mu, "GPA.50", MyUtil.getTime() - 40 * giorno));
        assertFalse(wu.verifyLicenza(MyUtil.MONTHCO50, lg, mu));
        assertEquals(WebUtil.wu_error.WU_INVALID_LICENZE, wu.getState());

        assertTrue(wu.setLicenza(MyUtil.MONTHCO50, lg, mu, "GPA.50", data50));
        // After the client data is loaded again, the prefs still hold the licence and its date,
        // yet the check fails.
        assertEquals("true ", carica(wu, comandiTipologia.DATICLIENTE, comandi.LOAD_OR_NEW, ""));
        assertEquals(MyUtil.MONTHCO50, mu.loadPrefs(MyUtil.MONTHCO50));
        assertEquals(String.valueOf(data50), mu.loadPrefs(MyUtil.MONTHCO50_DATA));
        assertFalse(wu.verifyLicenza(MyUtil.MONTHCO50, lg, mu));
        assertEquals(WebUtil.wu_error.WU_INVALID_LICENZE, wu.getState());
    }

    @Test
    public void deletelicenseServiceInviaSoloConTuttiGliExtra() throws Exception {
        OrderServer server = Cloud.server();
        String io = "cancella.licenza@example.com";
        String pkg = app.getPackageName();
        // This first start carries a blank licence, and the assertion at the end requires that it
        // sends nothing.
        Intent vuoto = new Intent(app, deletelicenseService.class).putExtra(pkg + ".user", io)
                .putExtra(pkg + ".id", "id-" + io).putExtra(pkg + ".license", " ");
        Robolectric.buildService(deletelicenseService.class, vuoto).create().startCommand(0, 1);
        Intent pieno = new Intent(vuoto).putExtra(pkg + ".license", "monthco50releaselight,GPA.9,1");
        // A second start id keeps the two runs apart; only this one has a licence, so only this
        // one is sent.
        Robolectric.buildService(deletelicenseService.class, pieno).create().startCommand(0, 2);

        String atteso = "DELETE_LICENSE " + io + " monthco50releaselight,GPA.9,1";
        Cloud.idleUntil(() -> server.licenze.contains(atteso));
        // Exactly one record for this email must exist, which shows the blank-licence start
        // reached the server not at all.
        assertEquals(Arrays.asList(atteso), server.licenze.stream().filter(s -> s.contains(io)).collect(Collectors.toList()));
    }

    @Test
    public void erroriDelServerEAccessoMancante() throws Exception {
        Cloud.server();
        WebUtil wu = new WebUtil(app);
        // Nobody is signed in here, so loaddata refuses before sending, and the state becomes
        // WU_LOGIN_ERROR.
        assertEquals("false", carica(wu, comandiTipologia.DATICLIENTE, comandi.LOAD_OR_NEW, ""));
        assertEquals(WebUtil.wu_error.WU_LOGIN_ERROR, wu.getState());

        Cloud.signIn("errori.server@example.com");
        // This request creates the account, so the next one reaches the card commands instead of
        // an unknown user.
        carica(wu, comandiTipologia.DATICLIENTE, comandi.LOAD_OR_NEW, "");
        // The parameter is card name, a name to unlock and an email. With no card "NESSUNA" the
        // server answers error 14, and WebUtil passes on serv_err[14] as the message.
        assertEquals("false " + app.getResources().getStringArray(R.array.serv_err)[14],
                carica(wu, comandiTipologia.SCHEDADITTA, comandi.LOAD, "NESSUNA,,errori.server@example.com"));
        assertEquals(WebUtil.wu_error.WU_ERROR, wu.getState());
    }

    @Test
    public void unTestoCifratoConAltraChiaveNonSiDecifra() throws Exception {
        // The key comes from the account id, so text from one id must not decrypt under another.
        String cifrato = new MCrypt("id-uno").encrypt("mario.rossi@example.com");
        assertEquals("mario.rossi@example.com", new MCrypt("id-uno").decrypt(cifrato));
        try {
            new MCrypt("id-due").decrypt(cifrato);
            fail();
        } catch (Exception atteso) {
            // a wrong key fails, and WebUtil reports WU_LOGIN_ERROR then
        }
    }

    @Test
    public void leImpostazioniRestanoENonSonoInChiaro() {
        new MyUtil(app).setPrefs("loginnditte", "ALFA,BETA");
        assertEquals("ALFA,BETA", new MyUtil(app).loadPrefs("loginnditte"));
        // A key that was never written reads back as "-".
        assertEquals("-", new MyUtil(app).loadPrefs("mai_scritta"));
        String file = app.getSharedPreferences("cloudorder", Context.MODE_PRIVATE).getString("loginnditte", "");
        // The raw value in the "cloudorder" file must exist and must not show the plain text.
        assertFalse(file.isEmpty() || file.contains("ALFA"));
    }

    static ArrayList<String> scheda(String... righe) {
        // The copy turns the fixed-size list from Arrays.asList into the ArrayList that
        // schedaditta takes.
        return new ArrayList<>(Arrays.asList(righe));
    }

    @Test
    public void laSchedaDittaControllaLeRigheInOrdine() {
        String dati = ordinioperations.parse_str_row("1", "A,1", "viti", "", "");
        // The lines run in this order: nome, lastmodify, datalock, utentelock, stato, note, dati.
        // The note keeps its comma escaped as \v.
        schedaditta sd = new schedaditta(scheda("ALFA", "1", "5", "io@example.com", "2", "nota\\vuno", dati), app);
        assertEquals(daticliente.msgstato.NO_ERROR, sd.getState());
        assertEquals(5L, sd.getDatalock());
        assertEquals("A,1", sd.getRowCodice());

        // Each case has one wrong line: too few lines, a one-letter name, a non-numeric
        // lastmodify, a negative datalock, a datalock of 9 with no user, stato 7, a note with a
        // raw comma, or a data line that is not a row.
        Object[][] casi = {
                {daticliente.msgstato.ERR_WEB_MIN_NLINEE, scheda("ALFA", "1", "0", "", "0", "")},
                {daticliente.msgstato.ERR_INVALID_NOME, scheda("A", "1", "0", "", "0", "", "")},
                {daticliente.msgstato.ERR_INVALID_LASTMODIFY, scheda("ALFA", "ieri", "0", "", "0", "", "")},
                {daticliente.msgstato.ERR_INVALID_DATA_LOCK, scheda("ALFA", "1", "-2", "", "0", "", "")},
                {daticliente.msgstato.ERR_INVALID_UTENTELOCK, scheda("ALFA", "1", "9", "", "0", "", "")},
                {daticliente.msgstato.ERR_INVALID_STATO, scheda("ALFA", "1", "0", "", "7", "", "")},
                {daticliente.msgstato.ERR_INVALID_NOTE, scheda("ALFA", "1", "0", "", "0", "a,b", "")},
                {daticliente.msgstato.ERR_ILLEGAL_DATA, scheda("ALFA", "1", "0", "", "0", "", "righe")},
        };
        for (Object[] caso : casi) {
            @SuppressWarnings("unchecked")
            schedaditta bad = new schedaditta((ArrayList<String>) caso[1], app);
            assertEquals(caso[0], bad.getState());
            // A rejected card keeps no data rows.
            assertEquals(0, bad.getsizeDati());
        }
    }
}
