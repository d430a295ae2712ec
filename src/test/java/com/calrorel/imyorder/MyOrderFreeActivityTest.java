/*
 * Drives the local order screen under Robolectric the way a user does. Each test opens it fresh
 * from MainActivity's local button, then uses menu items, dialogs, spinners and the table, idling
 * the main looper briefly after each action so posted work runs. Companies, rows, notes and
 * statuses are stored on the device through ordinioperations, and riapri destroys and rebuilds the
 * screen to show what was saved survives. Two tests call ordinioperations directly to read or
 * check stored data without the screen.
 */
package com.calrorel.imyorder;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The local order screen (jobs L1-L15), opened from MainActivity and driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class MyOrderFreeActivityTest {

    /**
     * Kept so riapri can take the current screen through pause, stop and destroy before a new one
     * is built.
     */
    private ActivityController<MyOrderFreeActivity> ctrl;
    private Activity a;

    /** Opens the screen as the launcher's button does. */
    @Before
    public void open() {
        // A new MainActivity is built on every open, and the intent it starts is what builds the
        // screen.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.ordiniLocali(null);
        ctrl = Robolectric.buildActivity(MyOrderFreeActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        a = ctrl.get();
        idle();
    }

    static void idle() {
        // Advances the main looper by 100 ms, running posted tasks and short delays; longer timers
        // stay pending.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    void menu(int id) {
        shadowOf(a).clickMenuItem(id);
        idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        idle();
    }

    static void answer(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        idle();
    }

    void nuovaDitta(String nome) {
        menu(R.id.nuovaditta);
        Dialog d = dialog();
        type(d, R.id.nomeET, nome);
        click(d, R.id.confermaBT);
    }

    void riga(String qt, String codice, String descrizione) {
        a.findViewById(R.id.myFAB).performClick();
        // Idles before reading the latest dialog, so the one the floating button opens has been
        // created.
        idle();
        Dialog d = dialog();
        type(d, R.id.qtET, qt);
        type(d, R.id.codiceET, codice);
        type(d, R.id.descrizioneET, descrizione);
        click(d, R.id.confermaBT);
    }

    TextView cella(int row, int col) {
        // Returns the view rather than its text, so tests can click it as well as read it; column
        // 0 is quantity, 1 code, 2 description.
        return (TextView) ((TableRow) ((TableLayout) a.findViewById(R.id.datiTL)).getChildAt(row)).getChildAt(col);
    }

    Spinner spinner(int id) {
        return (Spinner) a.findViewById(id);
    }

    String ditta() {
        return String.valueOf(spinner(R.id.ditteSP).getSelectedItem());
    }

    void scegli(int spinner, int position) {
        spinner(spinner).setSelection(position);
        idle();
    }

    void salva() {
        menu(R.id.done);
    }

    void riapri() {
        // With no screen left in memory, the new one reads rows, notes and statuses from the
        // device database.
        ctrl.pause().stop().destroy();
        open();
    }

    @Test
    public void nuovaDittaMaiuscolaValidaEUnica() {
        // The name is upper-cased and the dialog closes. "x" is refused as invalid with the dialog
        // left open, and "Acme" counts as a duplicate of ACME, so only one company is listed.
        nuovaDitta("acme");
        assertEquals("ACME", ditta());
        assertFalse(dialog().isShowing());

        nuovaDitta("x");
        assertEquals(a.getString(R.string.infonomenvalido_mcoa), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());

        nuovaDitta("Acme");
        assertEquals(a.getString(R.string.infonomepresente_mcoa), ShadowToast.getTextOfLatestToast());
        assertEquals(1, spinner(R.id.ditteSP).getCount());
    }

    @Test
    public void scegliereUnaDittaNeMostraRigheNotaEStato() {
        // ALFA is saved with a row and status 2. The new BETA starts empty, and choosing ALFA
        // again brings back its row and status.
        nuovaDitta("alfa");
        riga("1", "A1", "viti");
        scegli(R.id.statoSP, 2);
        salva();
        nuovaDitta("beta");
        assertEquals("", cella(1, 1).getText().toString());

        scegli(R.id.ditteSP, 0);
        assertEquals("ALFA", ditta());
        assertEquals("A1", cella(1, 1).getText().toString());
        assertEquals(2, spinner(R.id.statoSP).getSelectedItemPosition());
    }

    @Test
    public void aggiungeRigheInCimaERifiutaLaRigaVuota() {
        nuovaDitta("alfa");
        // Later rows go on top: B2 on row 1, A1 on row 2.
        riga("1", "A1", "viti");
        riga("2", "B2", "dadi");
        assertEquals("B2", cella(1, 1).getText().toString());
        assertEquals("A1", cella(2, 1).getText().toString());

        // An all-empty row is refused with the no-data toast and adds nothing at row 3.
        riga("", "", "");
        assertEquals(a.getString(R.string.infonessundato_mcoa), ShadowToast.getTextOfLatestToast());
        assertEquals("", cella(3, 1).getText().toString());
    }

    @Test
    public void unaRigaSiModificaSiRipeteESiCancella() {
        nuovaDitta("alfa");
        riga("1", "A1", "viti");
        riga("2", "B2", "dadi");

        // Clicking a quantity cell opens that row for editing, pre-filled with its code.
        cella(2, 0).performClick();
        Dialog d = dialog();
        assertEquals("A1", ((EditText) d.findViewById(R.id.codiceET)).getText().toString());
        type(d, R.id.qtET, "5");
        click(d, R.id.confermaBT);
        assertEquals("5", cella(2, 0).getText().toString());

        cella(2, 0).performClick();
        // Repeat puts a copy of A1 on top, so the order becomes A1, B2, A1.
        click(dialog(), R.id.ripetiordineBT);
        assertEquals("A1", cella(1, 1).getText().toString());
        assertEquals("B2", cella(2, 1).getText().toString());
        assertEquals("A1", cella(3, 1).getText().toString());

        cella(2, 0).performClick();
        // Deleting row 2 (B2) leaves A1 on rows 1 and 2 with row 3 blank, while the table still
        // holds 101 children.
        click(dialog(), R.id.cancellaordineBT);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("A1", cella(2, 1).getText().toString());
        assertEquals("", cella(3, 1).getText().toString());
        assertEquals(101, ((TableLayout) a.findViewById(R.id.datiTL)).getChildCount());
    }

    @Test
    public void salvaRigheENotaCheTornanoRiaprendo() {
        nuovaDitta("alfa");
        // The quantity, code and description contain commas and a backslash, to check they are
        // stored and reloaded unchanged.
        riga("1,5", "C\\7", "viti, dadi");
        menu(R.id.vedinote);
        type(dialog(), R.id.noteET, "chiamare");
        click(dialog(), R.id.confermaBT);
        salva();

        riapri();
        assertEquals("1,5", cella(1, 0).getText().toString());
        assertEquals("C\\7", cella(1, 1).getText().toString());
        assertEquals("viti, dadi", cella(1, 2).getText().toString());
        menu(R.id.vedinote);
        // After reopening, the saved note is shown in the read-only view.
        assertEquals("chiamare", ((TextView) dialog().findViewById(R.id.noteTW)).getText().toString());
    }

    @Test
    public void modificheNonSalvateSonoOffertePrimaDiFiltroRicercaENuovaDitta() {
        nuovaDitta("alfa");
        riga("1", "A1", "viti");
        // With an unsaved row, changing the filter first asks about the modified data. After the
        // positive answer the filter leaves no companies, yet reopening shows A1, so the row was
        // kept.
        scegli(R.id.filtroSP, 1);
        assertEquals(a.getString(R.string.warndatimodificati), messaggio());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, spinner(R.id.ditteSP).getCount());

        riapri();
        assertEquals("A1", cella(1, 1).getText().toString());

        riga("2", "B2", "dadi");
        // Search and new company ask the same question while a new row is unsaved.
        menu(R.id.cercatesto);
        assertEquals(a.getString(R.string.warndatimodificati), messaggio());
        menu(R.id.nuovaditta);
        assertEquals(a.getString(R.string.warndatimodificati), messaggio());
    }

    String messaggio() {
        // Text of the latest AlertDialog's message view.
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void laNotaVuotaSiApreInModificaQuellaSalvataInLettura() {
        nuovaDitta("alfa");
        menu(R.id.vedinote);
        Dialog d = dialog();
        // An empty note opens editable; the template button fills in the default text, and the
        // view-mode button switches to the read-only view.
        assertEquals(View.VISIBLE, d.findViewById(R.id.noteET).getVisibility());
        click(d, R.id.templateBT);
        assertEquals(a.getString(R.string.def_note_template), ((EditText) d.findViewById(R.id.noteET)).getText().toString());
        click(d, R.id.viewmodeBT);
        assertEquals(View.VISIBLE, d.findViewById(R.id.noteTW).getVisibility());
        click(d, R.id.confermaBT);
        riga("1", "A1", "viti");
        salva();

        menu(R.id.vedinote);
        d = dialog();
        // Once saved, the note opens read-only. Switching to edit and deleting after confirmation
        // empties the editor.
        assertEquals(View.GONE, d.findViewById(R.id.noteET).getVisibility());
        click(d, R.id.viewmodeBT);
        click(d, R.id.deleteBT);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", ((EditText) d.findViewById(R.id.noteET)).getText().toString());
    }

    @Test
    public void cercaIlTestoNelleRighe() {
        nuovaDitta("alfa");
        riga("1", "C\\7", "viti, dadi");
        salva();
        nuovaDitta("beta");
        riga("1", "B1", "dadi");
        salva();

        menu(R.id.cercatesto);
        // Searching description text with a comma narrows the list to ALFA alone and shows its
        // row.
        type(dialog(), R.id.testoET, "viti, dadi");
        click(dialog(), R.id.confermaBT);
        assertEquals(1, spinner(R.id.ditteSP).getCount());
        assertEquals("ALFA", ditta());
        assertEquals("C\\7", cella(1, 1).getText().toString());

        menu(R.id.cercatesto);
        Dialog ricerca = dialog();
        // A code with a backslash is found too, and the search dialog closes.
        type(ricerca, R.id.testoET, "C\\7");
        click(ricerca, R.id.confermaBT);
        assertFalse(ricerca.isShowing());

        menu(R.id.cercatesto);
        // Text in no row keeps the list and shows the no-match toast.
        type(dialog(), R.id.testoET, "bulloni");
        click(dialog(), R.id.confermaBT);
        assertEquals(a.getString(R.string.infonessunacorr_mcoa), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filtraLeDittePerStato() {
        nuovaDitta("alfa");
        riga("1", "A1", "viti");
        scegli(R.id.statoSP, 3);
        salva();
        nuovaDitta("beta");
        riga("1", "B1", "dadi");
        scegli(R.id.statoSP, 6);
        salva();

        // Filter position 3 keeps only ALFA, saved with status 3; position 4 only BETA, saved with
        // status 6; position 0 lists both.
        scegli(R.id.filtroSP, 3);
        assertEquals(1, spinner(R.id.ditteSP).getCount());
        assertEquals("ALFA", ditta());
        scegli(R.id.filtroSP, 4);
        assertEquals("BETA", ditta());
        scegli(R.id.filtroSP, 0);
        assertEquals(2, spinner(R.id.ditteSP).getCount());
    }

    @Test
    public void loStatoScelto() {
        nuovaDitta("alfa");
        riga("1", "A1", "viti");
        // Status 5 is saved and comes back on status position 5 after reopening.
        scegli(R.id.statoSP, 5);
        salva();
        riapri();
        assertEquals(5, spinner(R.id.statoSP).getSelectedItemPosition());
    }

    /** A device's spinner reports a pick once: the first pick after opening with no companies is stored too. */
    @Test
    public void loStatoSceltoPerPrimoSenzaDitteAllApertura() {
        // Real single selection reports apply only here and are cleared in finally, so the other
        // tests keep Robolectric's default reporting.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            nuovaDitta("officina gialli");
            riga("1", "O1", "viti");
            salva();
            nuovaDitta("vetreria");
            riga("1", "V1", "vetri");
            salva();
            // The first status pick in this session goes to VETRERIA, the company still open after
            // creating it.
            scegli(R.id.statoSP, 5);
            salva();
            // Reads the stored status straight from the database, bypassing the screen, and closes
            // it afterwards.
            ordinioperations db = new ordinioperations(a);
            db.open();
            assertEquals(5, db.getDitta("VETRERIA").getStato());
            db.close();
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    @Test
    public void svuotaLaTabellaDopoConferma() {
        nuovaDitta("alfa");
        riga("1", "A1", "viti");
        salva();
        menu(R.id.resettabella);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("A1", cella(1, 1).getText().toString());
        menu(R.id.resettabella);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", cella(1, 1).getText().toString());
        salva();
        riapri();
        assertEquals("", cella(1, 1).getText().toString());
    }

    @Test
    public void unNomeSenzaRigaNonSiCaricaNeSiSalva() {
        ordinioperations op = new ordinioperations(a);
        op.open();
        // An unknown company name yields a record with id -1.
        assertEquals(-1, op.getDitta("NESSUNA").getId());
        // With no company loaded, saving rows reports false.
        op.setDati(ordinioperations.parse_str_row("1", "A1", "viti", "", ""));
        assertFalse(op.saveDati());
        op.close();
    }

    @Test
    public void rinominaLaDitta() {
        nuovaDitta("alfa");
        riga("1", "A1", "viti");
        salva();
        menu(R.id.modificaditta);
        // The rename is upper-cased and survives reopening together with the company's row.
        type(dialog(), R.id.nomeET, "gamma");
        click(dialog(), R.id.confermaBT);
        assertEquals("GAMMA", ditta());
        riapri();
        assertEquals("GAMMA", ditta());
        assertEquals("A1", cella(1, 1).getText().toString());
    }

    @Test
    public void cancellaLaDittaEMostraLaSeguente() {
        nuovaDitta("alfa");
        riga("1", "A1", "viti");
        salva();
        nuovaDitta("beta");
        riga("1", "B1", "dadi");
        salva();
        // ALFA is chosen first so that deleting it shows the next company, BETA.
        scegli(R.id.ditteSP, 0);

        menu(R.id.cancelladitta);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("BETA", ditta());
        assertEquals("B1", cella(1, 1).getText().toString());

        // Deleting the last company shows the no-data view, and after reopening the list is empty.
        menu(R.id.cancelladitta);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.nodataTV).getVisibility());
        riapri();
        assertEquals(0, spinner(R.id.ditteSP).getCount());
    }

    @Test
    public void inModalitaAiutoLAzioneMostraIlSuoTesto() {
        nuovaDitta("alfa");
        // In help mode the floating button shows its help text instead of the row dialog. The help
        // bar is hidden afterwards and no row is added.
        menu(R.id.aiutomod);
        a.findViewById(R.id.myFAB).performClick();
        idle();
        assertEquals(a.getString(R.string.fab_am), ((TextView) dialog().findViewById(R.id.testo)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.aiutobarTV).getVisibility());
        assertEquals("", cella(1, 1).getText().toString());
    }

    @Test
    public void ilBarcodeLettoFinisceNelCodice() {
        nuovaDitta("alfa");
        a.findViewById(R.id.myFAB).performClick();
        idle();
        Dialog d = dialog();
        click(d, R.id.barcodeBT);
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        // The scan is requested through the ZXing scan action; the SCAN_RESULT extra fills the
        // code field.
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "8001234567890"));
        assertEquals("8001234567890", ((EditText) d.findViewById(R.id.codiceET)).getText().toString());
    }

    @Test
    public void laDataSceltaVaNelCampoData() {
        nuovaDitta("alfa");
        a.findViewById(R.id.myFAB).performClick();
        idle();
        Dialog d = dialog();
        d.findViewById(R.id.dataET).requestFocus();
        idle();
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // DatePicker months count from 0, so month 2 is March and the field shows day/month/year:
        // "05/03/2026".
        picker.updateDate(2026, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("05/03/2026", ((EditText) d.findViewById(R.id.dataET)).getText().toString());
    }
}
