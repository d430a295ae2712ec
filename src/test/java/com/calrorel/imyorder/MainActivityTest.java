package com.calrorel.imyorder;

import static com.calrorel.imyorder.Cloud.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calrorel.imyorder.util.lgUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start screen (M1) and the databases shared with the account (G1). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> ctrl;
    private MainActivity main;

    @Before
    public void server() throws Exception {
        Cloud.server();
    }

    /** Signs in and starts the app from its launcher screen, which loads the customer data. */
    void avvia(String email) throws Exception {
        Cloud.signIn(email);
        ctrl = Robolectric.buildActivity(MainActivity.class).setup();
        main = ctrl.get();
        ListView lista = main.findViewById(R.id.dbextLW);
        Cloud.idleUntil(() -> lista.getAdapter() != null);
    }

    /** The start screen goes behind another screen and comes back to the front. */
    ListAdapter torna() throws Exception {
        ListView lista = main.findViewById(R.id.dbextLW);
        ListAdapter prima = lista.getAdapter();
        ctrl.pause().stop().restart().resume();
        Cloud.idleUntil(() -> lista.getAdapter() != prima);
        return lista.getAdapter();
    }

    Intent tocca(int pulsante) {
        ((ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(pulsante).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void apreOgniSchermata() throws Exception {
        String io = "avvio.mario@example.com";
        post(io, "DATICLIENTE", "LOAD_OR_NEW", "MANAGER", "", "");
        post(io, "DATICLIENTE", "UPDATE", "MANAGER", "", "anna.bianchi@example.com,2,luca@example.com,1");
        avvia(io);
        String pkg = main.getPackageName();

        assertEquals(MyOrderFreeActivity.class.getName(), tocca(0).getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), tocca(1).getComponent().getClassName());
        Intent cloud = tocca(2);
        assertEquals(MyCloudOrderActivity.class.getName(), cloud.getComponent().getClassName());
        assertEquals("2", cloud.getStringExtra(pkg + ".dcstato"));
        assertEquals("MANAGER", cloud.getStringExtra(pkg + ".usertype"));
        Intent utenti = tocca(3);
        assertEquals(impostazioni_cloudActivity.class.getName(), utenti.getComponent().getClassName());
        assertEquals("anna.bianchi@example.com,luca@example.com", utenti.getStringExtra(pkg + ".emailutenti"));
        assertEquals("2,1", utenti.getStringExtra(pkg + ".dirittiutenti"));
        assertEquals(0, ((ListView) main.findViewById(R.id.dbextLW)).getAdapter().getCount());
    }

    /** Opens the n-th shared database as its row's entraTW does. */
    MyCloudOrderActivity entra(int n) throws Exception {
        ListView lista = main.findViewById(R.id.dbextLW);
        View riga = lista.getAdapter().getView(n, null, lista);
        riga.findViewById(R.id.entraTW).performClick();
        MyCloudOrderActivity c = Robolectric.buildActivity(MyCloudOrderActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Cloud.idleUntil(() -> c.findViewById(R.id.wuPB).getVisibility() != View.VISIBLE && Cloud.inCorso() == 0);
        return c;
    }

    @Test
    public void ospiteApreIDatabaseCondivisiComeLiHaImpostatiIlProprietario() throws Exception {
        String titolare = "titolare.srl@example.com";
        String ospite = "ospite.rossi@example.com";
        post(titolare, "DATICLIENTE", "LOAD_OR_NEW", "MANAGER", "", "");
        post(titolare, "SCHEDADITTA", "NEW", "MANAGER", "", "FORNITORE,," + titolare);
        post(titolare, "SCHEDADITTA", "SAVE", "MANAGER", "", "FORNITORE\n" + ordinioperations.parse_str_row("3", "F1", "", "", "") + "\n\n0");
        post(titolare, "SCHEDADITTA", "SET_LOCK_OFF", "MANAGER", "", "FORNITORE," + titolare);
        post(titolare, "DATICLIENTE", "UPDATE", "MANAGER", "", ospite + ",1");
        post(ospite, "DATICLIENTE", "LOAD_OR_NEW", "MANAGER", "", "");
        post(ospite, "SCHEDADITTA", "NEW", "MANAGER", "", "PROPRIA,," + ospite);

        avvia(ospite);
        ListView lista = main.findViewById(R.id.dbextLW);
        assertEquals(1, lista.getAdapter().getCount());
        assertEquals(titolare, ((TextView) lista.getAdapter().getView(0, null, lista).findViewById(R.id.emailutenteTW)).getText().toString());
        MyCloudOrderActivity c = entra(0);
        assertEquals("FORNITORE", ((Spinner) c.findViewById(R.id.ditteSP)).getSelectedItem());
        assertEquals("F1", ((TextView) ((ViewGroup) ((ViewGroup) c.findViewById(R.id.datiTL)).getChildAt(1)).getChildAt(1)).getText().toString());
        assertEquals(c.getString(R.string.only_read_mcoa), ((Toolbar) c.findViewById(R.id.toolbar)).getTitle().toString());

        post(titolare, "DATICLIENTE", "UPDATE", "MANAGER", "", ospite + ",2");
        torna();
        c = entra(0);
        assertEquals(c.getString(R.string.modificable_mcoa), ((Toolbar) c.findViewById(R.id.toolbar)).getTitle().toString());

        new lgUtil(main).signout();
        assertNull(torna());
    }

    @Test
    public void senzaAccessoIOrdiniCloudSiChiudonoCon999() throws Exception {
        main = Robolectric.setupActivity(MainActivity.class);
        MyCloudOrderActivity c = Robolectric.buildActivity(MyCloudOrderActivity.class, tocca(2)).setup().get();
        assertTrue(c.isFinishing());
        assertEquals(999, shadowOf(c).getResultCode());
    }
}
