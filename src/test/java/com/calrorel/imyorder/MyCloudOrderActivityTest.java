/*
 * Drives the cloud order screen under Robolectric and checks both what it shows and what the
 * server then holds. Before each test a customer account is created whose address comes from the
 * test method's name. Helpers post company cards straight to the server, open the screen through
 * MainActivity's cloud button, and act through menu items, dialogs, spinners and the table. After
 * each user action attendi waits until the wait bar is hidden and no request is pending, so
 * assertions read settled state. Lock ownership is checked by loading a company as a second user
 * that io has admitted, and then releasing that user's lock.
 */
package com.calrorel.imyorder;

import static com.calrorel.imyorder.Cloud.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The cloud order screen (jobs C1-C16) against the stand-in server, opened from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MyCloudOrderActivityTest {

    /**
     * Supplies the running method's name, so each test works under its own account.
     */
    @Rule
    public TestName nome = new TestName();
    /**
     * Account address of the current test; the helpers post as this user unless they switch to the
     * second user.
     */
    private String io;
    /**
     * Set by apri(Intent); tests that reopen the screen tear the old one down through it first.
     */
    private ActivityController<MyCloudOrderActivity> ctrl;
    private Activity a;

    @Before
    public void account() throws Exception {
        // Comes before any post, because the account post below goes to the server this call
        // prepares.
        Cloud.server();
        io = nome.getMethodName().toLowerCase() + "@example.com";
        post(io, "DATICLIENTE", "LOAD_OR_NEW", "MANAGER", "", "");
    }

    /** A company on the server with one row per code, free. */
    void ditta(String nome, int stato, String... codici) {
        // Creates the card, saves its rows, notes and status, then drops io's lock. For
        // ditta("ALFA", 0, "A1", "A2") the save payload is "ALFA\n" followed by the two joined
        // rows, then "\n\n0".
        post(io, "SCHEDADITTA", "NEW", "MANAGER", "", nome + ",," + io);
        StringBuilder dati = new StringBuilder();
        // Each code becomes one row with quantity 1 and description "d" plus the code; rows are
        // appended with no separator between them.
        for (String c : codici) dati.append(ordinioperations.parse_str_row("1", c, "d" + c, "", ""));
        post(io, "SCHEDADITTA", "SAVE", "MANAGER", "", nome + "\n" + dati + "\n\n" + stato);
        // Leaves the company unlocked, so the screen can take it when it opens.
        post(io, "SCHEDADITTA", "SET_LOCK_OFF", "MANAGER", "", nome + "," + io);
    }

    /** The other user io lets write to its database. */
    String altro() {
        // Derived from io, so it is unique per test as well.
        String altro = "altro." + io;
        // Posting the second user with ",2" into io's customer data is what lets it open io's
        // companies as GUEST in blocco.
        post(io, "DATICLIENTE", "UPDATE", "MANAGER", "", altro + ",2");
        return altro;
    }

    /** The company's lock holder as the other user sees it on loading it (and leaving it). */
    String blocco(String nome) {
        String altro = altro();
        // Loads io's company as GUEST. A free company is taken by the second user itself, so a
        // result equal to altro() means nobody else held it.
        String[] card = post(altro, "SCHEDADITTA", "LOAD", "GUEST", io, nome + ",," + altro).split("\n");
        // Releases the second user's hold again, so one check does not leave the company locked
        // for the next.
        post(altro, "SCHEDADITTA", "SET_LOCK_OFF", "GUEST", io, nome + "," + altro);
        // The fifth line of the loaded card is read as the holder's address.
        return card[4];
    }

    /** Signs in, lets MainActivity load the customer data and opens the cloud screen from it. */
    void apri() throws Exception {
        // Sign-in comes first so MainActivity loads this account's data.
        Cloud.signIn(io);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView lista = main.findViewById(R.id.dbextLW);
        // ordiniCloud is only called once the list has an adapter, that is, once the customer data
        // have arrived.
        Cloud.idleUntil(() -> lista.getAdapter() != null);
        main.ordiniCloud(null);
        // Reuses the intent MainActivity started, so the screen gets the extras it would get on a
        // device.
        apri(shadowOf(main).getNextStartedActivity());
    }

    void apri(Intent intent) throws Exception {
        // setup() takes the screen through create, start and resume; attendi then waits for its
        // first load from the server.
        ctrl = Robolectric.buildActivity(MyCloudOrderActivity.class, intent).setup();
        a = ctrl.get();
        attendi();
    }

    /**
     * Waits until the wait bar is gone and no request is pending, still so after one more idle.
     * Robolectric reports a spinner choice twice, and the second report can hide the bar or
     * start a request of its own.
     */
    void attendi() throws Exception {
        // Settled means the progress bar is not visible and Cloud counts no request in flight.
        java.util.function.BooleanSupplier fermo = () -> a.findViewById(R.id.wuPB).getVisibility() != View.VISIBLE
                && Cloud.inCorso() == 0;
        // At most five rounds. If the screen never settles, the loop just returns and the
        // assertions decide.
        for (int i = 0; i < 5; i++) {
            Cloud.idleUntil(fermo);
            // The condition is checked again after idling, because idleUntil can stop with work
            // still running, or a late spinner report can start new work.
            if (fermo.getAsBoolean()) return;
        }
    }

    void menu(int id) throws Exception {
        shadowOf(a).clickMenuItem(id);
        attendi();
    }

    static Dialog dialog() {
        // Robolectric's most recently created dialog, which may be one already dismissed.
        return ShadowDialog.getLatestDialog();
    }

    void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    void click(Dialog d, int id) throws Exception {
        // After the click, attendi waits for any request the button starts.
        d.findViewById(id).performClick();
        attendi();
    }

    void si() throws Exception {
        ((android.support.v7.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        attendi();
    }

    void riga(String codice) throws Exception {
        // The floating button opens the row dialog; each row added here has quantity 2 and no
        // description.
        a.findViewById(R.id.myFAB).performClick();
        Dialog d = dialog();
        type(d, R.id.qtET, "2");
        type(d, R.id.codiceET, codice);
        click(d, R.id.confermaBT);
    }

    String cella(int row, int col) {
        // Row 0 is never read here; data start at row 1, and column 1 holds the code.
        return ((TextView) ((TableRow) ((TableLayout) a.findViewById(R.id.datiTL)).getChildAt(row)).getChildAt(col)).getText().toString();
    }

    Spinner spinner(int id) {
        return (Spinner) a.findViewById(id);
    }

    String ditta() {
        return String.valueOf(spinner(R.id.ditteSP).getSelectedItem());
    }

    String titolo() {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString();
    }

    @Test
    public void apreLePrimaDittaBloccataPerMe() throws Exception {
        // Rows appear in saved order (A1 then A2), the first listed company is opened, and the
        // toolbar shows the editable title.
        ditta("ALFA", 0, "A1", "A2");
        ditta("BETA", 0, "B1");
        apri();
        assertEquals("ALFA", ditta());
        assertEquals("A1", cella(1, 1));
        assertEquals("A2", cella(2, 1));
        assertEquals(a.getString(R.string.modificable_mcoa), titolo());
        assertEquals(io, blocco("ALFA"));
    }

    @Test
    public void nuovaDittaCreataSulServerEVuota() throws Exception {
        ditta("ALFA", 0, "A1");
        apri();
        // The typed lower-case name comes back upper-cased. The new company has no rows and is
        // locked by io, and switching to it released ALFA.
        menu(R.id.nuovaditta);
        type(dialog(), R.id.nomeET, "gamma");
        click(dialog(), R.id.confermaBT);
        assertEquals("GAMMA", ditta());
        assertEquals("", cella(1, 1));
        assertEquals(io, blocco("GAMMA"));
        assertEquals(altro(), blocco("ALFA"));
    }

    @Test
    public void nuovaDittaSoloConStatoAccount2() throws Exception {
        Cloud.signIn(io);
        // Builds the intent by hand with account state "1", bypassing MainActivity, so the
        // new-company menu answers with the warning toast.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MyCloudOrderActivity.class);
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        apri(i.putExtra(pkg + ".dcstato", "1").putExtra(pkg + ".usertype", "MANAGER").putExtra(pkg + ".dbtoaccess", ""));
        menu(R.id.nuovaditta);
        assertEquals(a.getString(R.string.warnnonpossibile_mcoa), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scegliereUnaDittaLaCaricaBloccataELiberaLaPrecedente() throws Exception {
        ditta("ALFA", 0, "A1");
        ditta("BETA", 2, "B1");
        apri();
        // Position 1 selects BETA. Its saved status 2 shows at status position 2, BETA becomes
        // io's, and ALFA is released.
        spinner(R.id.ditteSP).setSelection(1);
        attendi();
        assertEquals("B1", cella(1, 1));
        assertEquals(2, spinner(R.id.statoSP).getSelectedItemPosition());
        assertEquals(io, blocco("BETA"));
        assertEquals(altro(), blocco("ALFA"));
    }

    @Test
    public void righeAggiunteModificateRipetuteCancellate() throws Exception {
        ditta("ALFA", 0, "A1");
        apri();
        // A new row goes on top, pushing the existing A1 down to row 2.
        riga("N1");
        assertEquals("N1", cella(1, 1));
        assertEquals("A1", cella(2, 1));

        // Confirming the row dialog with nothing typed is refused with the no-data toast.
        a.findViewById(R.id.myFAB).performClick();
        click(dialog(), R.id.confermaBT);
        assertEquals(a.getString(R.string.infonessundato_mcoa), ShadowToast.getTextOfLatestToast());

        ((TableRow) ((TableLayout) a.findViewById(R.id.datiTL)).getChildAt(2)).getChildAt(1).performClick();
        type(dialog(), R.id.codiceET, "A9");
        click(dialog(), R.id.confermaBT);
        assertEquals("A9", cella(2, 1));

        ((TableRow) ((TableLayout) a.findViewById(R.id.datiTL)).getChildAt(2)).getChildAt(1).performClick();
        // Repeat copies the row to the top, so A9 is now on rows 1 and 2.
        click(dialog(), R.id.ripetiordineBT);
        assertEquals("A9", cella(1, 1));

        ((TableRow) ((TableLayout) a.findViewById(R.id.datiTL)).getChildAt(1)).getChildAt(1).performClick();
        click(dialog(), R.id.cancellaordineBT);
        si();
        assertEquals("N1", cella(1, 1));
        assertEquals("A9", cella(2, 1));
        assertEquals("", cella(3, 1));
    }

    @Test
    public void salvaRigheENotaSulServer() throws Exception {
        ditta("ALFA", 0, "A1");
        apri();
        // The code and note contain a comma, a backslash and a newline, to check they reach the
        // server and come back unchanged.
        riga("x,y\\z");
        menu(R.id.vedinote);
        type(dialog(), R.id.noteET, "riga 1\nvirgola, qui");
        click(dialog(), R.id.confermaBT);
        // " (*)" at the end of the title marks unsaved changes; the done item saves and clears it.
        assertTrue(titolo().endsWith(" (*)"));
        menu(R.id.done);
        assertFalse(titolo().endsWith(" (*)"));

        // A full teardown, so the second apri builds a new screen that loads from the server.
        ctrl.pause().stop().destroy();
        apri();
        assertEquals("x,y\\z", cella(1, 1));
        assertEquals("A1", cella(2, 1));
        menu(R.id.vedinote);
        assertEquals("riga 1\nvirgola, qui", ((TextView) dialog().findViewById(R.id.noteTW)).getText().toString());
    }

    @Test
    public void uscendoSalvaInBackgroundSbloccaEChiudeCon999() throws Exception {
        ditta("ALFA", 0, "A1");
        apri();
        riga("N7");
        esceSalvaESblocca("N7");
    }

    /** Leaves the screen and runs the services it starts: the row is on the server and ALFA free. */
    void esceSalvaESblocca(String codice) throws Exception {
        // Pausing and stopping is enough to leave the screen: it finishes with result code 999 and
        // starts the save service and then the unlock service, in that order.
        ctrl.pause().stop();
        assertTrue(a.isFinishing());
        assertEquals(999, shadowOf(a).getResultCode());
        Intent salva = shadowOf(a).getNextStartedService();
        Intent sblocca = shadowOf(a).getNextStartedService();
        assertEquals(saveschedaService.class.getName(), salva.getComponent().getClassName());
        assertEquals(unlockService.class.getName(), sblocca.getComponent().getClassName());
        // Robolectric does not run started services, so each is built and started here with its
        // own start id.
        Robolectric.buildService(saveschedaService.class, salva).create().startCommand(0, 1);
        Robolectric.buildService(unlockService.class, sblocca).create().startCommand(0, 2);

        // The work is asynchronous, so the search is polled until the saved code is found under
        // ALFA.
        Cloud.idleUntil(() -> cerca(codice).contains("ALFA"));
        assertTrue(cerca(codice).contains("ALFA"));
        String altro = altro();
        // Each blocco call takes and releases the lock as the second user, so polling it ends once
        // io's lock is gone.
        Cloud.idleUntil(() -> blocco("ALFA").equals(altro));
        assertEquals(altro, blocco("ALFA"));
    }

    @Test
    public void ilSalvataggioInBackgroundNonRiuscitoLoDice() throws Exception {
        ditta("ALFA", 0, "A1");
        apri();
        riga("N7");
        // Deleting ALFA on the server before leaving makes the background save fail, which must
        // surface as the not-saved toast.
        post(io, "SCHEDADITTA", "DELETE", "MANAGER", "", ",ALFA");
        ctrl.pause().stop();
        // Only the save service is run; its failure toast is awaited as the main looper idles.
        Robolectric.buildService(saveschedaService.class, shadowOf(a).getNextStartedService()).create().startCommand(0, 1);
        String avviso = a.getString(R.string.warndatinonsalvati_mcoa);
        Cloud.idleUntil(() -> avviso.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(avviso, ShadowToast.getTextOfLatestToast());
    }

    String cerca(String testo) {
        // The reply lists the names of companies whose rows contain the text; tests check it with
        // contains.
        return post(io, "GENERIC", "SEARCH_TESTO", "MANAGER", "", testo);
    }

    @Test
    public void notaVuotaInModificaSalvataInLettura() throws Exception {
        ditta("ALFA", 0, "A1");
        apri();
        menu(R.id.vedinote);
        Dialog d = dialog();
        // An empty note opens editable. The template button fills it, and after saving and
        // reloading the note opens read-only with the default template text.
        assertEquals(View.VISIBLE, d.findViewById(R.id.noteET).getVisibility());
        click(d, R.id.templateBT);
        click(d, R.id.confermaBT);
        menu(R.id.done);

        ctrl.pause().stop().destroy();
        apri();
        menu(R.id.vedinote);
        d = dialog();
        assertEquals(View.VISIBLE, d.findViewById(R.id.noteTW).getVisibility());
        assertEquals(a.getString(R.string.def_note_template), ((TextView) d.findViewById(R.id.noteTW)).getText().toString());
    }

    @Test
    public void cercaSulServer() throws Exception {
        // ALFA's code contains a comma, and GAMMA's XB1 contains B1 as a substring.
        ditta("ALFA", 0, "4,5");
        ditta("BETA", 0, "B1");
        ditta("GAMMA", 0, "XB1");
        apri();
        menu(R.id.cercatesto);
        // Lower-case "b1" still matches, and the company list shrinks to the two matching
        // companies, in name order.
        type(dialog(), R.id.testoET, "b1");
        click(dialog(), R.id.confermaBT);
        assertEquals(2, spinner(R.id.ditteSP).getCount());
        assertEquals("BETA", spinner(R.id.ditteSP).getItemAtPosition(0));
        assertEquals("GAMMA", spinner(R.id.ditteSP).getItemAtPosition(1));

        menu(R.id.cercatesto);
        // A search for a code with a comma finds ALFA and opens it.
        type(dialog(), R.id.testoET, "4,5");
        click(dialog(), R.id.confermaBT);
        assertEquals("ALFA", ditta());
    }

    @Test
    public void filtraSulServer() throws Exception {
        ditta("ALFA", 1, "A1");
        ditta("BETA", 3, "B1");
        ditta("GAMMA", 6, "C1");
        apri();
        // Thread count before filtering; two filter changes must not add Volley network threads,
        // so they reuse a request queue.
        long code = volleyThreads();
        // Filter position 3 keeps only BETA, saved with status 3; position 1 leaves two companies.
        spinner(R.id.filtroSP).setSelection(3);
        attendi();
        assertEquals(1, spinner(R.id.ditteSP).getCount());
        assertEquals("BETA", ditta());
        spinner(R.id.filtroSP).setSelection(1);
        attendi();
        assertEquals(2, spinner(R.id.ditteSP).getCount());
        assertTrue(volleyThreads() <= code);
    }

    /** Volley's network threads now running: each request queue starts its own. */
    static long volleyThreads() {
        // Counts NetworkDispatcher threads across the whole JVM, so queues started by earlier work
        // count too.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
    }

    @Test
    public void statoImpostatoESalvato() throws Exception {
        ditta("ALFA", 0, "A1");
        apri();
        // Status 4 is picked and saved. The filter-0 list still names ALFA, the filter-1 list has
        // an empty second line, and reopening restores position 4.
        spinner(R.id.statoSP).setSelection(4);
        attendi();
        menu(R.id.done);
        assertTrue(post(io, "GENERIC", "LOAD_NOMI_DITTE", "MANAGER", "", "0").contains("ALFA"));
        assertEquals("", post(io, "GENERIC", "LOAD_NOMI_DITTE", "MANAGER", "", "1").split("\n")[1]);
        ctrl.pause().stop().destroy();
        apri();
        assertEquals(4, spinner(R.id.statoSP).getSelectedItemPosition());
    }

    /** A device's spinner reports a pick once: the first pick after opening with no companies is stored too. */
    @Test
    public void statoSceltoPerPrimoSenzaDitteAllApertura() throws Exception {
        // Real single selection reports apply only here and are cleared in finally, so other tests
        // keep Robolectric's double reports that attendi allows for.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            // Opens with no companies at all; the company is created and the status picked in the
            // same session.
            apri();
            menu(R.id.nuovaditta);
            type(dialog(), R.id.nomeET, "alfa");
            click(dialog(), R.id.confermaBT);
            riga("A1");
            spinner(R.id.statoSP).setSelection(2);
            attendi();
            menu(R.id.done);
            // The sixth line of the loaded card holds the stored status.
            assertEquals("2", post(io, "SCHEDADITTA", "LOAD", "MANAGER", "", "ALFA,," + io).split("\n")[5]);
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    @Test
    public void svuotaLaTabella() throws Exception {
        ditta("ALFA", 0, "A1", "A2");
        apri();
        // After confirming, both rows are empty and the title shows unsaved changes. After done,
        // searching A1 no longer finds ALFA.
        menu(R.id.resettabella);
        si();
        assertEquals("", cella(1, 1));
        assertEquals("", cella(2, 1));
        assertTrue(titolo().endsWith(" (*)"));
        menu(R.id.done);
        assertFalse(titolo().endsWith(" (*)"));
        assertFalse(cerca("A1").contains("ALFA"));
    }

    @Test
    public void rinominaSulServer() throws Exception {
        ditta("ALFA", 0, "A1");
        apri();
        menu(R.id.modificaditta);
        // The rename is upper-cased, keeps the rows, and appears as a line of its own in the
        // server's company list.
        type(dialog(), R.id.nomeET, "omega");
        click(dialog(), R.id.confermaBT);
        assertEquals("OMEGA", ditta());
        assertEquals("A1", cella(1, 1));
        assertTrue(post(io, "GENERIC", "LOAD_NOMI_DITTE", "MANAGER", "", "0").contains("\nOMEGA\n"));
    }

    @Test
    public void cancellaSulServerEMostraLaSeguente() throws Exception {
        ditta("ALFA", 0, "A1");
        ditta("BETA", 0, "B1");
        apri();
        // Deleting the open company shows the next one, locks it for io, and leaves it on the
        // server.
        menu(R.id.cancelladitta);
        si();
        assertEquals("BETA", ditta());
        assertEquals("B1", cella(1, 1));
        assertEquals(io, blocco("BETA"));
        assertTrue(post(io, "GENERIC", "LOAD_NOMI_DITTE", "MANAGER", "", "0").contains("\nBETA\n"));

        // Deleting the last company shows the no-data view, and the server's list then has an
        // empty second line.
        menu(R.id.cancelladitta);
        si();
        assertEquals(View.VISIBLE, a.findViewById(R.id.nodataTV).getVisibility());
        assertEquals("", post(io, "GENERIC", "LOAD_NOMI_DITTE", "MANAGER", "", "0").split("\n")[1]);
    }

    @Test
    public void dittaBloccataDaAltriInSolaLettura() throws Exception {
        ditta("ALFA", 0, "A1");
        // The second user loads ALFA and keeps it, so the screen opens read-only with the holder's
        // address as subtitle.
        String altro = altro();
        post(altro, "SCHEDADITTA", "LOAD", "GUEST", io, "ALFA,," + altro);
        apri();
        assertEquals(a.getString(R.string.only_read_mcoa), titolo());
        assertEquals(altro, ((Toolbar) a.findViewById(R.id.toolbar)).getSubtitle().toString());
        assertEquals(View.GONE, a.findViewById(R.id.myFAB).getVisibility());
        ((TableRow) ((TableLayout) a.findViewById(R.id.datiTL)).getChildAt(1)).getChildAt(1).performClick();
        assertFalse(dialog() != null && dialog().isShowing());
        // Leaving a read-only company starts only the unlock service; no save is started.
        ctrl.pause().stop();
        assertEquals(unlockService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        assertEquals(null, shadowOf(a).getNextStartedService());
    }

    @Test
    public void dopoDieciMinutiSenzaAzioniSbloccaEChiude() throws Exception {
        ditta("ALFA", 0, "A1");
        apri();
        // Ten idle minutes alone do not close the screen; only when curDate is moved eleven
        // minutes into the past does the next ten minutes close it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(10));
        assertFalse(a.isFinishing());
        org.robolectric.util.ReflectionHelpers.setStaticField(MyCloudOrderActivity.class, "curDate",
                new java.util.Date(System.currentTimeMillis() - 11 * 60 * 1000L));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(10));
        assertTrue(a.isFinishing());
        // The timeout closes the screen the same way as leaving it: result code 999 and the unlock
        // service started.
        assertEquals(999, shadowOf(a).getResultCode());
        assertEquals(unlockService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aiutoBarcodeEData() throws Exception {
        ditta("ALFA", 0, "A1");
        apri();
        // With help mode on, the next menu item shows its help text instead of running. Help
        // applies to that one action, since the floating button afterwards opens the normal row
        // dialog.
        menu(R.id.aiutomod);
        menu(R.id.cercatesto);
        assertEquals(a.getString(R.string.cercatesto_am), ((TextView) dialog().findViewById(R.id.testo)).getText().toString());

        a.findViewById(R.id.myFAB).performClick();
        Dialog d = dialog();
        click(d, R.id.barcodeBT);
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        // Feeds a scan result back as if the scanner activity had returned it; the value lands in
        // the code field.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "123"));
        assertEquals("123", ((EditText) d.findViewById(R.id.codiceET)).getText().toString());

        d.findViewById(R.id.dataET).requestFocus();
        attendi();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) dialog();
        // DatePicker months count from 0, so month 11 is December and the field reads
        // "31/12/2027".
        picker.updateDate(2027, 11, 31);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        attendi();
        assertEquals("31/12/2027", ((EditText) d.findViewById(R.id.dataET)).getText().toString());

        type(d, R.id.qtET, "1");
        click(d, R.id.confermaBT);
        // From here on, Robolectric fails any start of an activity that nothing resolves. The scan
        // intent then fails, and the screen asks whether to download a scanner.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        a.findViewById(R.id.myFAB).performClick();
        click(dialog(), R.id.barcodeBT);
        assertEquals(a.getString(R.string.doyoudownloadbarcode), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // The row saved in the background is the scanned "123" one, added with quantity 1.
        esceSalvaESblocca("123");
    }
}
