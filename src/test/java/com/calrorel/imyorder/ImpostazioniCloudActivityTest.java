package com.calrorel.imyorder;

import static com.calrorel.imyorder.Cloud.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The cloud users (U1): added on their screen, sent to the server by the start screen. */
@RunWith(RobolectricTestRunner.class)
public class ImpostazioniCloudActivityTest {

    private Activity a;

    void apri(Intent intent) {
        a = Robolectric.buildActivity(impostazioni_cloudActivity.class, intent).setup().get();
    }

    /** Types a user into the add dialog and confirms it; gives the dialog. */
    Dialog aggiungi(String email, boolean scrittura, String pwd, String ripeti) {
        ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.emailutenteET)).setText(email);
        d.findViewById(scrittura ? R.id.letturascrittRB : R.id.sololetturaRB).performClick();
        ((EditText) d.findViewById(R.id.pwdpcET)).setText(pwd);
        ((EditText) d.findViewById(R.id.rppwdpcET)).setText(ripeti);
        d.findViewById(R.id.confermaBT).performClick();
        return d;
    }

    @Test
    public void utenteAggiuntoArrivaAlServerEVedeIlDatabase() throws Exception {
        Cloud.server();
        String io = "proprietario.verdi@example.com";
        String nuovo = "collega.neri@example.com";
        post(io, "DATICLIENTE", "LOAD_OR_NEW", "MANAGER", "", "");
        Cloud.signIn(io);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView lista = main.findViewById(R.id.dbextLW);
        Cloud.idleUntil(() -> lista.getAdapter() != null);
        main.utentiCloud(null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        apri(intent);

        aggiungi(nuovo, true, "segreto1", "segreto1");
        assertEquals(1, ((ListView) a.findViewById(R.id.utentiextLW)).getAdapter().getCount());
        shadowOf(a).clickMenuItem(R.id.done);
        Intent risultato = shadowOf(a).getResultIntent();
        String pkg = a.getPackageName();
        assertEquals(nuovo + ",2", risultato.getStringExtra(pkg + ".utenti"));
        assertEquals(nuovo + ",segreto1", risultato.getStringExtra(pkg + ".pwdpc"));

        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, risultato);
        Cloud.idleUntil(() -> post(nuovo, "DATICLIENTE", "LOAD_OR_NEW", "MANAGER", "", "").contains(io + ",2"));
        assertTrue(post(nuovo, "DATICLIENTE", "LOAD_OR_NEW", "MANAGER", "", "").contains("<COLISTAMYDBEXT>\n" + io + ",2\n"));
    }

    @Test
    public void ogniErroreMostraIlSuoAvvisoENonAggiunge() {
        String pkg = "com.calrorel.imyorder";
        apri(new Intent().putExtra(pkg + ".emailutenti", "a@b.it,c@d.it,e@f.it,g@h.it")
                .putExtra(pkg + ".dirittiutenti", "1,2,1,2"));
        ListView utenti = a.findViewById(R.id.utentiextLW);

        assertTrue(aggiungi("a@b", false, "", "").isShowing());
        assertEquals(a.getString(R.string.erremail), ShadowToast.getTextOfLatestToast());
        aggiungi("x@y.it", false, "corta", "corta");
        assertEquals(a.getString(R.string.errpwdpc), ShadowToast.getTextOfLatestToast());
        aggiungi("x@y.it", false, "lunga123", "lunga124");
        assertEquals(a.getString(R.string.errpwdpcdiv), ShadowToast.getTextOfLatestToast());
        aggiungi("c@d.it", false, "", "");
        assertEquals(a.getString(R.string.erruserpres), ShadowToast.getTextOfLatestToast());
        assertEquals(4, utenti.getAdapter().getCount());

        assertTrue(!aggiungi("x@y.it", false, "", "").isShowing());
        assertEquals(5, utenti.getAdapter().getCount());
        ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        assertEquals(a.getString(R.string.errmaxutenti), ShadowToast.getTextOfLatestToast());

        shadowOf(a).clickMenuItem(R.id.done);
        assertEquals("a@b.it,1,c@d.it,2,e@f.it,1,g@h.it,2,x@y.it,1", shadowOf(a).getResultIntent().getStringExtra(pkg + ".utenti"));
    }
}
