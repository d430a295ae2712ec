/*
 * Shows and edits one ditta card held on a web server: a table of up to 100 rows of five text
 * fields, a note and a state. The names come from local storage for MANAGER users and from the
 * server for GUEST users. Picking a name sends a request through webUtil.loaddata that fills
 * webUtil.sd, and refreshWebData copies sd into the rows, the lock look, the toolbar and the state
 * spinner. Edits set a modified flag through dbModify, and saveDati sends rows, note and state
 * back, either directly or through saveschedaService. The open name is kept in preferences so that
 * sbloccadittaprec can ask unlockService to release it. onStop saves pending edits, releases the
 * card and finishes, and an idle timer closes the screen.
 */
package com.calrorel.imyorder;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.calrorel.imyorder.util.MyUtil;
import com.calrorel.imyorder.util.WebUtil;
import com.calrorel.imyorder.util.WebUtil.comandi;
import com.calrorel.imyorder.util.WebUtil.comandiMode;
import com.calrorel.imyorder.util.WebUtil.comandiTipologia;
import com.calrorel.imyorder.util.daticliente;
import com.calrorel.imyorder.util.lgUtil;
import com.calrorel.imyorder.util.schedaditta;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Every field except context, menu and disconnectCallback is static, so its value belongs to the
 * class, not to one instance. onCreate resets the counters, flags and name before use, and onStop
 * resets the first-event flags before finishing. Most methods use views bound in onCreate's last
 * branch, so they only work after setContentView there has run.
 */
public class MyCloudOrderActivity extends AppCompatActivity {
    /**
     * Used as the Context for dialogs, adapters and intents built inside anonymous listeners,
     * where this would name the listener and not the activity.
     */
    private Context context = this;
    /**
     * Forced to MANAGER at the start of onCreate and then replaced by the intent's value. It is
     * passed to every server request and written into the extras of both services.
     */
    private static WebUtil.comandiMode usertype; //tipologia di accesso utente
    
    /**
     * Fires once per timer period and closes the activity only when more than INACTIVITY_TIMEOUT (10
     * minutes) has passed since curDate, which every user action refreshes. Otherwise it re-arms.
     * So closing happens 10 to 20 minutes after the last action: with an action at minute 1, the
     * check at minute 10 sees 9 minutes and re-arms, and the check at minute 20 sees 19 minutes
     * and closes.
     */
    private Runnable disconnectCallback = new Runnable() {
        @Override
        public void run() {
            // resumeDate only serves here as the current time for the idle comparison.
            resumeDate = new Date();
            if (resumeDate.getTime() - curDate.getTime() > MyUtil.INACTIVITY_TIMEOUT) {
                // The open card is released and its stored name cleared before closing. Result
                // code 999 is the same code set on every other path in this class that ends the
                // screen.
                sbloccadittaprec();
                setResult(999);
                finish();
            }
            else
                resetDisconnectTimer();
        }
    };

    /**
     * The name last opened is stored under this key. loadDitta and add_ditta send it as the
     * previous name, sbloccadittaprec reads it to know what to release, and an empty value or "-"
     * counts as none.
     */
    private final static String LDPRF_NOMEDITTA = "mcoanomeditta"; //load preferences
    /**
     * Set to MyUtil.getStrTime() whenever a card is opened, created, renamed or chosen after a
     * delete, and cleared together with the name key.
     */
    private final static String LDPRF_TIMERDITTA = "mcoatimerditta"; //load preferences

    /**
     * Holds the loaded card in its sd field. refreshWebData, saveDati, the notes dialog,
     * svuotatabella and the state spinner all read or change that same object.
     */
    private static WebUtil webUtil;
    private static MyUtil myutil;
    private static lgUtil lgutil;
    private static Resources resources;
    /**
     * Database name taken from the intent. A GUEST may only use one that appears in
     * webUtil.getMyExtDB, and every request and both services carry it.
     */
    private static String dbtoaccess;
    /**
     * Access state from the intent. STATO_ONLY_READ forces read-only in refreshWebData, and
     * nuovaditta refuses anything other than STATO_READ_WRITE.
     */
    private static int dcstato;

    /**
     * Number of filled rows at the top of the table, from 0 to 100. refreshWebData sets it from
     * sd, new_order adds one up to 100, a row delete subtracts one, and click_tablerow opens the
     * editor only for rows up to it.
     */
    private static int nlinee;
    /**
     * Sorted list shown by ditteSP. Each adapter wraps this very list, so spinner positions and
     * list indices match. For MANAGER it starts from local storage, and every add, rename and
     * delete writes it back through webUtil.setNomeDitte.
     */
    private static ArrayList<String> nomeditte = new ArrayList<>();
    /**
     * Upper-case name of the open card, or empty when none is open. loadDitta and add_ditta set it
     * before their request returns, so a later spinner event for the same name finds it and only
     * shows the table.
     */
    private static String nomeditta;

    /**
     * Idle timing: nearly every handler and every server answer writes the current time here, and
     * disconnectCallback measures inactivity against it.
     */
    private static Date curDate; //auto timeout
    private static Date resumeDate;
    /**
     * While true, refreshWebData leaves rows past the loaded ones alone, since they are still
     * blank from inflation. After the first fill, those rows are blanked on every refresh.
     */
    private static boolean isFirstTable;
    /**
     * While true, the next statoSP selection event is swallowed. It is set before each
     * programmatic setSelection so that only a user's choice changes the card's state.
     */
    private static boolean isFirstStato;
    /**
     * While true, the next filtroSP selection event is swallowed. searchtesto and add_ditta set it
     * before moving the filter back to position 0, so no reload follows.
     */
    private static boolean isFirtsFiltro;

    /**
     * islock makes the card read-only: the editors, saves and most menu actions refuse to act
     * while it is set. isFirtsDitte makes the ditteSP listener skip one event without loading.
     */
    private static boolean islock, isFirtsDitte;
    /**
     * True when the rows, note or state differ from what was last loaded or saved. Outside
     * onCreate's reset, only dbModify changes it, keeping the title mark and the third menu item
     * in step.
     */
    private static boolean isModify = false;
    /**
     * The one custom dialog shown at a time. Each of its closing buttons also sets it to null.
     * onActivityResult and mDateSetListener write into whichever dialog it holds.
     */
    private static Dialog cdialog;
    
    //proprietà barcode scanner
    private static boolean waitResult;

    private static Toolbar toolbar;
    private static ActionBar ab;
    private static TextView aiutoBarTV;
    private static RelativeLayout ll1RL;
    private static TableLayout datiTL;
    private static FloatingActionButton fab;
    private static ProgressBar wuPB;
    private static TextView nodataTV;
    /**
     * Starts as the toolbar's menu and is replaced by the inflated options menu in
     * onCreateOptionsMenu. refreshWebData, dbModify and the note dialog look items up in it.
     */
    private Menu menu;
    /**
     * filtroSP gives the filter sent for the name list, ditteSP picks the card to open, and
     * statoSP shows the card's state. The state spinner's position is stored directly as the state
     * value.
     */
    private static Spinner filtroSP, ditteSP, statoSP;

    //variabili utilizzabili nel listener
    private static String day, month, year;

    /**
     * Resets the static state, then checks login, network and the intent extras, finishing with
     * result 999 when a check fails. Otherwise it binds views and listeners, inflates the blank
     * rows, releases any card left open, and loads either the GUEST name list or the first local
     * name.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Prefix of every intent extra key read here and written for the services.
        final String pkg = getPackageName();
        super.onCreate(savedInstanceState);

        // usertype starts as MANAGER, so the local list of ditta names is always read here. The
        // real type from the intent replaces it further down, and a GUEST drops the list then.
        usertype = comandiMode.MANAGER;
        nlinee = 0;
        dbtoaccess = "";
        nomeditta = "";

        resources = this.getResources();
        myutil = new MyUtil(this.context);
        lgutil = new lgUtil(this.context);
        webUtil = new WebUtil(this.context);
        if (usertype == comandiMode.MANAGER)
            nomeditte = MyUtil.split(webUtil.getNomeDitte(myutil),",");
        else
            nomeditte.clear();
        // All first-event flags start true, so the selection event each spinner raises when its
        // adapter is set is ignored.
        islock = false;
        isModify = false;
        isFirstTable = true;
        isFirstStato = true;
        isFirtsFiltro = true;
        isFirtsDitte = true;

        // finish() does not end onCreate. Only the else chain keeps the rest of the setup from
        // running after a failed check.
        if (!lgutil.isLogin()) {
            setResult(999);
            finish();
        }
        else if (!myutil.checkInternetConnection()) {
            Snackbar.make(findViewById(android.R.id.content), R.string.errcheckinternet,
                    Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
            setResult(999);
            finish();
        }
        else {
            final Intent intent = getIntent();
            // Integer.valueOf, comandiMode.valueOf and trim all throw when their extra is missing
            // or malformed, so the caller must supply dcstato, usertype and dbtoaccess as text.
            dcstato = Integer.valueOf(intent.getStringExtra(pkg + ".dcstato"));
            usertype = comandiMode.valueOf(intent.getStringExtra(pkg + ".usertype").trim());
            dbtoaccess = intent.getStringExtra(pkg + ".dbtoaccess").trim();
            // A GUEST ignores the local list read above, and its names come from the server
            // through loadnomiditte further down.
            if (usertype == comandiMode.GUEST) nomeditte.clear();
            if (usertype.toString().isEmpty()) {
                setResult(999);
                finish();
            }
            else if (usertype == comandiMode.GUEST && (dbtoaccess.isEmpty() || !webUtil.getMyExtDB(myutil).contains(dbtoaccess))) {
                setResult(999);
                finish();
            }
            else {
                setContentView(R.layout.activity_my_cloud_order);

                aiutoBarTV = (TextView) findViewById(R.id.aiutobarTV);
                ll1RL = (RelativeLayout) findViewById(R.id.ll1);
                datiTL = (TableLayout) findViewById(R.id.datiTL);
                wuPB = (ProgressBar) findViewById(R.id.wuPB);
                nodataTV = (TextView) findViewById(R.id.nodataTV);
                filtroSP = (Spinner) findViewById(R.id.filtroSP);
                ditteSP = (Spinner) findViewById(R.id.ditteSP);
                statoSP = (Spinner) findViewById(R.id.statoSP);

                toolbar = (Toolbar) findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);
                ab = getSupportActionBar();
                // Placeholder until onCreateOptionsMenu stores the inflated menu.
                menu = toolbar.getMenu();
                if (ab == null) {
                    setResult(999);
                    finish();
                }
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setDisplayShowHomeEnabled(true);

                //pulsanti...

                fab = (FloatingActionButton) findViewById(R.id.myFAB);
                // In help mode, the first tap hides the help bar and explains the button instead
                // of acting. Otherwise the new-row dialog opens, but only when at least one name
                // exists.
                if (fab != null) {
                    fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (aiutoBarTV.getVisibility() == View.VISIBLE) {
                                aiutoBarTV.setVisibility(View.GONE);
                                MyUtil.showinfoDialog(context, "", getString(R.string.fab_am));
                            }
                            else if (!nomeditte.isEmpty())
                                add_orderrow();
                        }
                    });
                }

                //inizio milticheckbox filtro
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinnersmall, resources.getStringArray(R.array.filtro_array));
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                filtroSP.setAdapter(adapter);
                // Position 0 raises one selection event, which the isFirtsFiltro flag swallows.
                filtroSP.setSelection(0);
                filtroSP.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (aiutoBarTV.getVisibility() == View.VISIBLE)
                            aiutoBarTV.setVisibility(View.GONE);
                        if (isFirtsFiltro)
                            isFirtsFiltro = false;
                        else {
                            // Every later choice reloads the name list with this position as
                            // filter. loadFilterND first offers to save pending edits.
                            loadFilterND(position);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }

                });
                //fine multicheckbox spinner

                //inizio milticheckbox nomi ditte
                if (!nomeditte.isEmpty())
                    Collections.sort(nomeditte);
                // The adapter wraps nomeditte itself, so sorting the list just before makes the
                // spinner show names in sorted order at matching positions.
                ArrayAdapter<String> adapter1 = new ArrayAdapter<>(this, R.layout.spinnermedium, nomeditte);
                adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                ditteSP.setAdapter(adapter1);
                ditteSP.setSelection(0);
                ditteSP.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (aiutoBarTV.getVisibility() == View.VISIBLE)
                            aiutoBarTV.setVisibility(View.GONE);
                        // The first event only clears the flag. Later picks paint the bars in the
                        // unlocked colour before loadDitta, and refreshWebData sets the final
                        // colour once the card arrives.
                        if (!isFirtsDitte && !nomeditte.isEmpty()) {
                            toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.colorbar_unlock));
                            ll1RL.setBackgroundColor(ContextCompat.getColor(context, R.color.colorbar_unlock));

                            loadDitta(ditteSP.getSelectedItem().toString());
                        }
                        isFirtsDitte = false;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                //fine multicheckbox spinner
                ArrayAdapter<String> adapter2 = new ArrayAdapter<>(this, R.layout.spinnersmall,
                        resources.getStringArray(R.array.stati_array));
                adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                statoSP.setAdapter(adapter2);
                statoSP.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        if (aiutoBarTV.getVisibility() == View.VISIBLE)
                            aiutoBarTV.setVisibility(View.GONE);
                        // Ignores the first stato selection event, which comes from setting
                        // the adapter or from a programmatic setSelection, locked or with no
                        // companies too. After that, picking a different state marks the card
                        // modified and stores the position as the new state.
                        if (isFirstStato) isFirstStato = false;
                        else if (!islock && !nomeditte.isEmpty()) {
                            // Without a card object there is nothing to update, and choosing the
                            // position already stored leaves the card unmodified.
                            if (webUtil.sd != null && position != webUtil.sd.getStato()) {
                                dbModify(true); //forza modifica per nuovo stato
                                // refreshWebData selects sd's state value as a position, so the
                                // order of stati_array must line up with the stored state values.
                                webUtil.sd.setStato(position);
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });

                //prima istanza tabella
                for (int i = 0; i < 100; i++)
                    datiTL.addView(View.inflate(this, R.layout.tabella_item_row, null));

                //sblocca la ditta precedente, poi carica i nomi ditte (GUEST) o la ditta selezionata
                sbloccadittaprec();
                // With no names, a GUEST fetches them from the server using the filter's current
                // position, while a MANAGER with an empty local list only sees the no-data text.
                if (nomeditte.isEmpty()) {
                    if (usertype == comandiMode.GUEST)
                        loadnomiditte(filtroSP.getSelectedItemPosition());
                    else {
                        wuPB.setVisibility(View.GONE);
                        nodataTV.setVisibility(View.VISIBLE);
                        datiTL.setVisibility(View.GONE);
                    }
                }
                else {
                    //flag impostato a false e ditta selezionata caricata subito
                    isFirtsDitte = false;
                    // loadDitta sets nomeditta at once, so the spinner's own first event for this
                    // same name later finds it equal and only shows the table.
                    loadDitta(ditteSP.getSelectedItem().toString());
                }

                curDate = new Date(); //avvia timeout
            }
        }
    }

    /**
     * Opens the search dialog. Confirming passes the typed text, untrimmed, to searchtesto, which
     * replaces the name list with the matches; cancel only closes the dialog.
     */
    private void cercatesto() {
        cdialog = new Dialog(context);
        cdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        cdialog.setContentView(R.layout.search_dialog); //imposta il layout del dialog

        cdialog.setCancelable(true);
        cdialog.setCanceledOnTouchOutside(true);

        cdialog.show();

        cdialog.findViewById(R.id.annullaBT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cdialog.dismiss();
                cdialog = null;
            }
        });

        cdialog.findViewById(R.id.confermaBT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String testo = ((EditText) cdialog.findViewById(R.id.testoET)).getText().toString();
                searchtesto(testo);
                cdialog.dismiss();
                cdialog = null;
            }
        });

    }

    //inizio pulsanti tabella
    @SuppressWarnings("deprecation")
    public void click_tablerow(View view) {
        // index is the tapped row's position in the table, and rowindex is the cell's position in
        // its row, used below to focus the matching field. row is captured by the confirm listener
        // and changed in place.
        TableRow row = (TableRow) view.getParent();
        final int index = datiTL.indexOfChild(row);
        final int rowindex = row.indexOfChild(view);

        // Any row tap counts as activity for the idle timer, even when the tap is refused.
        curDate = new Date();

        if (aiutoBarTV.getVisibility() == View.VISIBLE) {
            aiutoBarTV.setVisibility(View.GONE);
            MyUtil.showinfoDialog(context, "", getString(R.string.table_am));
        }
        else if (index <= nlinee && nlinee > 0) {
            if (islock) Snackbar.make(findViewById(android.R.id.content), R.string.infoonlyread,
                    Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
            else {
                cdialog = new Dialog(context);
                cdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                cdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                cdialog.setContentView(R.layout.order_dialog); //imposta il layout del dialog

                cdialog.setCancelable(true);
                cdialog.setCanceledOnTouchOutside(true);

                // The icon bar is shown only when editing an existing row. add_orderrow hides it
                // when the same layout is used for a new row.
                cdialog.findViewById(R.id.iconbarLL).setVisibility(View.VISIBLE);

                cdialog.show();

                cdialog.findViewById(R.id.annullaBT).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cdialog.dismiss();
                        cdialog = null;
                    }
                });

                // Writes the five trimmed fields back into the tapped row in place. If every field
                // is empty, a toast refuses the change and the row stays as it was, but the dialog
                // still closes.
                cdialog.findViewById(R.id.confermaBT).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String quantita = ((EditText) cdialog.findViewById(R.id.qtET)).getText().toString().trim();
                        String codice = ((EditText) cdialog.findViewById(R.id.codiceET)).getText().toString().trim();
                        String descrizione = ((EditText) cdialog.findViewById(R.id.descrizioneET)).getText().toString().trim();
                        String data = ((EditText) cdialog.findViewById(R.id.dataET)).getText().toString().trim();
                        String richiedente = ((EditText) cdialog.findViewById(R.id.richeidenteET)).getText().toString().trim();

                        if (quantita.isEmpty() && codice.isEmpty() && descrizione.isEmpty() && data.isEmpty() &&
                                richiedente.isEmpty())
                            myutil.showToast(R.string.infonessundato_mcoa);
                        else {
                            ((TextView) row.getChildAt(0)).setText(quantita);
                            ((TextView) row.getChildAt(1)).setText(codice);
                            ((TextView) row.getChildAt(2)).setText(descrizione);
                            ((TextView) row.getChildAt(3)).setText(data);
                            ((TextView) row.getChildAt(4)).setText(richiedente);

                            // An in-place edit leaves nlinee unchanged and only marks the card
                            // modified.
                            dbModify(true);
                            Snackbar.make(findViewById(android.R.id.content), R.string.modificatoordine_mcoa,
                                    Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
                        }

                        cdialog.dismiss();
                        cdialog = null;
                    }
                });

                // Adds the dialog's values as a new row at the top through new_order, leaving the
                // tapped row untouched, with the same all-empty refusal as confirm.
                cdialog.findViewById(R.id.ripetiordineBT).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String quantita = ((EditText) cdialog.findViewById(R.id.qtET)).getText().toString().trim();
                        String codice = ((EditText) cdialog.findViewById(R.id.codiceET)).getText().toString().trim();
                        String descrizione = ((EditText) cdialog.findViewById(R.id.descrizioneET)).getText().toString().trim();
                        String data = ((EditText) cdialog.findViewById(R.id.dataET)).getText().toString().trim();
                        String richiedente = ((EditText) cdialog.findViewById(R.id.richeidenteET)).getText().toString().trim();

                        if (quantita.isEmpty() && codice.isEmpty() && descrizione.isEmpty() && data.isEmpty() &&
                                richiedente.isEmpty())
                            myutil.showToast(R.string.infonessundato_mcoa);
                        else {
                            new_order(quantita, codice, descrizione, data, richiedente);

                            Snackbar.make(findViewById(android.R.id.content), R.string.inseritoordine_mcoa,
                                    Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
                        }

                        cdialog.dismiss();
                        cdialog = null;
                    }
                });

                // Asks for confirmation, and only the yes answer removes the row.
                cdialog.findViewById(R.id.cancellaordineBT).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                        alertDialogBuilder.setMessage(getString(R.string.warnseisicuro_mcoa));
                        alertDialogBuilder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
                            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                            public void onClick(DialogInterface dialog, int id) {
                                // After the removal 100 children remain, so inserting at index 100
                                // appends a blank row at the end and restores 101 children.
                                // Example: deleting row 3 with nlinee 5 moves rows 4 and 5 up to 3
                                // and 4, and nlinee becomes 4.
                                datiTL.removeViewAt(index);
                                datiTL.addView(View.inflate(context, R.layout.tabella_item_row, null), 100);
                                Snackbar.make(findViewById(android.R.id.content), R.string.cancellatoordine_mcoa,
                                        Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
                                nlinee--;
                                dbModify(true);

                                // The editor closes too, since the row it was showing is gone.
                                cdialog.dismiss();
                                cdialog = null;
                            }
                        });
                        alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }
                        );

                        alertDialogBuilder.create();
                        alertDialogBuilder.show();
                    }
                });

                // Each time the date field gains focus, a date picker opens on today's date. The
                // chosen date replaces the field's text through mDateSetListener.
                cdialog.findViewById(R.id.dataET).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        final Calendar c = Calendar.getInstance();
                        if (hasFocus) {
                            int myear = c.get(Calendar.YEAR);
                            int mmonth = c.get(Calendar.MONTH);
                            int mday = c.get(Calendar.DAY_OF_MONTH);
                            DatePickerDialog dialog = new DatePickerDialog(context,
                                    new mDateSetListener(),
                                    myear, mmonth, mday);
                            dialog.show();
                        }
                    }
                });

                // Starts the external scanner. A scan returns into this dialog's code field
                // through onActivityResult, because cdialog still holds this dialog.
                cdialog.findViewById(R.id.barcodeBT).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        add_barcode_orderrow();
                    }
                });

                //copia valori dalla tabella al dialog
                ((EditText) cdialog.findViewById(R.id.qtET)).setText(((TextView) row.getChildAt(0)).getText());
                ((EditText) cdialog.findViewById(R.id.codiceET)).setText(((TextView) row.getChildAt(1)).getText());
                ((EditText) cdialog.findViewById(R.id.descrizioneET)).setText(((TextView) row.getChildAt(2)).getText());
                ((EditText) cdialog.findViewById(R.id.dataET)).setText(((TextView) row.getChildAt(3)).getText());
                ((EditText) cdialog.findViewById(R.id.richeidenteET)).setText(((TextView) row.getChildAt(4)).getText());

                //scroller automatico su campo
                switch (rowindex) {
                    // rowindex runs from 0 to 4 in the same order as the fields, so the tapped
                    // column's field gets focus. Focusing dataET this way opens the date picker at
                    // once, because its listener is already set.
                    case 0: cdialog.findViewById(R.id.qtET).requestFocus();        break;
                    case 1: cdialog.findViewById(R.id.codiceET).requestFocus();    break;
                    case 2: cdialog.findViewById(R.id.descrizioneET).requestFocus();break;
                    case 3: cdialog.findViewById(R.id.dataET).requestFocus();      break;
                    case 4: cdialog.findViewById(R.id.richeidenteET).requestFocus();break;
                    default:
                }

            }
        }
    }
    //fine pulsanti tabella

    private void add_orderrow() {
        // Opens the row dialog for a new entry, without the icon bar, and a confirmed entry goes
        // to the top of the table through new_order. A read-only card only shows a notice.
        curDate = new Date();

        if (islock) Snackbar.make(findViewById(android.R.id.content), R.string.infoonlyread,
                Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
        else {
            cdialog = new Dialog(context);
            cdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            cdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            cdialog.setContentView(R.layout.order_dialog); //imposta il layout del dialog

            cdialog.setCancelable(true);
            cdialog.setCanceledOnTouchOutside(true);

            cdialog.findViewById(R.id.iconbarLL).setVisibility(View.GONE);

            cdialog.show();

            cdialog.findViewById(R.id.annullaBT).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cdialog.dismiss();
                    cdialog = null;
                }
            });

            // As in the row editor, input with every field empty is refused with a toast, and the
            // dialog still closes.
            cdialog.findViewById(R.id.confermaBT).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String quantita = ((EditText) cdialog.findViewById(R.id.qtET)).getText().toString().trim();
                    String codice = ((EditText) cdialog.findViewById(R.id.codiceET)).getText().toString().trim();
                    String descrizione = ((EditText) cdialog.findViewById(R.id.descrizioneET)).getText().toString().trim();
                    String data = ((EditText) cdialog.findViewById(R.id.dataET)).getText().toString().trim();
                    String richiedente = ((EditText) cdialog.findViewById(R.id.richeidenteET)).getText().toString().trim();

                    if (quantita.isEmpty() && codice.isEmpty() && descrizione.isEmpty() && data.isEmpty() &&
                            richiedente.isEmpty())
                        myutil.showToast(R.string.infonessundato_mcoa);
                    else {
                        new_order(quantita, codice, descrizione, data, richiedente);

                        Snackbar.make(findViewById(android.R.id.content), R.string.inseritoordine_mcoa,
                                Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
                    }

                    cdialog.dismiss();
                    cdialog = null;
                }
            });

            // Same date picker behaviour as in the row editor.
            cdialog.findViewById(R.id.dataET).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    final Calendar c = Calendar.getInstance();
                    if (hasFocus) {
                        int myear = c.get(Calendar.YEAR);
                        int mmonth = c.get(Calendar.MONTH);
                        int mday = c.get(Calendar.DAY_OF_MONTH);
                        DatePickerDialog dialog = new DatePickerDialog(context,
                                new mDateSetListener(),
                                myear, mmonth, mday);
                        dialog.show();
                    }
                }
            });

            // The scan result fills this dialog's code field, as in the row editor.
            cdialog.findViewById(R.id.barcodeBT).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    add_barcode_orderrow();
                }
            });

        }
    }

    //inizio barcodereader
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any returning activity clears waitResult, so the next onStop acts normally again.
        // Request code 1 is the scan started by add_barcode_orderrow. On RESULT_OK its SCAN_RESULT
        // text replaces the open dialog's code field, and a null or empty scan changes nothing.
        super.onActivityResult(requestCode, resultCode, intent);
        waitResult = false;
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    String contents = intent.getStringExtra("SCAN_RESULT");
                    if (contents != null && !contents.isEmpty())
                        ((EditText) cdialog.findViewById(R.id.codiceET)).setText(contents);
                }
                break;

        }
    }

    /**
     * Offers to open the scanner's store page. FLAG_ACTIVITY_NEW_TASK lets startActivity run from
     * any Context. If no app handles the link, only a warning is logged. No just closes, and the
     * method returns the dialog it already showed.
     */
    private static AlertDialog showDownloadDialog(final Context context, CharSequence stringMessage, CharSequence stringButtonYes, CharSequence stringButtonNo) {
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(context);
        downloadDialog.setMessage(stringMessage);
        downloadDialog.setPositiveButton(stringButtonYes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.google.zxing.client.android");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                catch (ActivityNotFoundException anfe) {
                    Log.w("imyorder not", "Android Market is not installed; cannot install Barcode Scanner");
                }
            }
        });
        downloadDialog.setNegativeButton(stringButtonNo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        return downloadDialog.show();
    }
    //fine barcodereader

    //inizio cambiaditta
    @SuppressWarnings("deprecation")
    private void add_barcode_orderrow() {
        // Set before starting the scanner so that the onStop it triggers does not close the
        // activity. onActivityResult clears it again, or the catch below when no scanner starts.
        waitResult = true;
        try {
            // Asks for the ZXing scan action in product mode. Request code 1 is the value
            // onActivityResult matches.
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
            startActivityForResult(intent, 1);
        }
        catch (ActivityNotFoundException anfe) {
            // When no app answers the scan action, the flag is cleared, the open row dialog is
            // closed and a download offer is shown. Values typed into that dialog are dropped.
            Log.e("add_barcode_orderrow", "Scanner Not Found", anfe);
            waitResult = false;
            if (cdialog != null) {
                cdialog.dismiss();
                cdialog = null;
            }
            showDownloadDialog(this.context, getString(R.string.doyoudownloadbarcode),
                    getString(R.string.si), getString(R.string.no));
        }
    }

    private void new_order(String quantita, String codice, String descrizione, String data, String richiedente) {
        // Puts the values in a new row just after index 0, so the newest entry comes first.
        // Example: with nlinee 3, rows 1 to 3 move to 2 to 4, the new row becomes row 1, and
        // nlinee becomes 4.
        curDate = new Date();

        // Drops the bottom row first so the table keeps 101 children. When all 100 rows are
        // filled, that row's data is discarded.
        datiTL.removeViewAt(100);

        TableRow trr = (TableRow) View.inflate(this.context, R.layout.tabella_item_row, null);
        ((TextView) trr.getChildAt(0)).setText(quantita);
        ((TextView) trr.getChildAt(1)).setText(codice);
        ((TextView) trr.getChildAt(2)).setText(descrizione);
        ((TextView) trr.getChildAt(3)).setText(data);
        ((TextView) trr.getChildAt(4)).setText(richiedente);

        datiTL.addView(trr, 1);

        // Capped at 100, since only 100 rows exist. When the table was full, one row was lost and
        // the count stays at 100.
        if (nlinee < 100) nlinee++;

        dbModify(true);
    }

    private void svuotatabella() {
        // Blanks the text of all 100 rows without removing any, then resets the card data in sd.
        // nlinee is left for the caller to reset, and a read-only card is refused.
        if (islock) Snackbar.make(findViewById(android.R.id.content), R.string.infoonlyread,
                Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
        else {
            wuPB.setVisibility(View.VISIBLE);
            // resetta tabella
            for (int i = 1; i <= 100; i++) {
                final TableRow trr = (TableRow) datiTL.getChildAt(i);
                ((TextView) trr.getChildAt(0)).setText("");
                ((TextView) trr.getChildAt(1)).setText("");
                ((TextView) trr.getChildAt(2)).setText("");
                ((TextView) trr.getChildAt(3)).setText("");
                ((TextView) trr.getChildAt(4)).setText("");
            }
            //resetta variabili
            webUtil.sd.resetDati();
            wuPB.setVisibility(View.GONE);
            curDate = new Date();
        }
    }

    private void nuovaditta() {
        // Only STATO_READ_WRITE access may create a card. The dialog stays open until add_ditta
        // accepts the name, so an invalid or duplicate name can be corrected in place.
        curDate = new Date();
        if (dcstato != daticliente.STATO_READ_WRITE) {
            myutil.showToast(R.string.warnnonpossibile_mcoa);
        }
        else {
            cdialog = new Dialog(context);
            cdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            cdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            cdialog.setContentView(R.layout.ditta_dialog); //imposta il layout del dialog

            cdialog.setCancelable(true);
            cdialog.setCanceledOnTouchOutside(true);

            cdialog.show();

            cdialog.findViewById(R.id.annullaBT).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cdialog.dismiss();
                    cdialog = null;
                }
            });

            cdialog.findViewById(R.id.confermaBT).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The name is trimmed and upper-cased before checks, so names differing only
                    // in case count as duplicates.
                    String nome = ((EditText) cdialog.findViewById(R.id.nomeET)).getText().toString().trim().toUpperCase();
                    if (add_ditta(nome)) {
                        cdialog.dismiss();
                        cdialog = null;
                    }
                }
            });
        }
    }

    private boolean add_ditta(String nome) {
        // Returns true once the request has been sent, not when it has succeeded. That tells the
        // dialog to close, and the server's answer arrives later in the listener.
        boolean result = false;
        final String nomeUpper = nome.toUpperCase();

        // A duplicate is refused before the network is checked.
        if (nomeditte.contains(nomeUpper))
            myutil.showToast(R.string.infonomepresente_mcoa);
        else if (!myutil.checkInternetConnection())
            Snackbar.make(findViewById(android.R.id.content), R.string.errcheckinternet,
                    Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
        else if (nomeUpper.length() >= 2 && nomeUpper.length() < 20) {
            // Accepted names have 2 to 19 characters: "AB" passes, while "A" or a 20-character
            // name gets the invalid-name toast.
            curDate = new Date();

            // nomeditta takes the new name now, so the success handler and the later spinner event
            // both refer to it.
            nomeditta = nomeUpper;
            // The request text is the new name, the previously stored name (empty if none or "-")
            // and the user's email, joined by commas.
            String ndprec = myutil.loadPrefs(LDPRF_NOMEDITTA).trim();
            if (ndprec.isEmpty() || ndprec.equals("-")) ndprec = "";
            String parquery = nomeUpper + "," + ndprec + "," + lgutil.getEmail();

            wuPB.setVisibility(View.VISIBLE);

            // On failure, the server's message is shown if there is one, the previous card is
            // released and the no-data view appears.
            webUtil.loaddata(comandiTipologia.SCHEDADITTA, comandi.NEW, usertype, dbtoaccess, parquery,
                    myutil, lgutil,
                    new WebUtil.WebUtilResponseListener() {
                        @Override
                        public void state(boolean result, String s, ArrayList<String> resultdata) {
                            curDate = new Date();
                            if (!result) {
                                if (!s.trim().isEmpty())
                                    MyUtil.alertDialog(R.string.ok, s, context);

                                sbloccadittaprec();

                                wuPB.setVisibility(View.GONE);
                                nodataTV.setVisibility(View.VISIBLE);
                                datiTL.setVisibility(View.GONE);
                            }
                            else {
                                // On success the name joins the list, the list is saved locally as
                                // comma-joined text, then sorted and bound to a new ditteSP
                                // adapter.
                                nomeditte.add(nomeditta);
                                webUtil.setNomeDitte(myutil, MyUtil.join(nomeditte, ","));

                                Collections.sort(nomeditte);
                                ArrayAdapter<String> adapter = new ArrayAdapter<>(MyCloudOrderActivity.this, R.layout.spinnermedium, nomeditte);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                ditteSP.setAdapter(adapter);

                                if (nomeditte.isEmpty()) {
                                    sbloccadittaprec();

                                    wuPB.setVisibility(View.GONE);
                                    nodataTV.setVisibility(View.VISIBLE);
                                    datiTL.setVisibility(View.GONE);
                                }
                                else {
                                    // Filter and state go back to position 0 with their flags set,
                                    // so the listeners ignore these programmatic moves.
                                    if (filtroSP.getSelectedItemPosition() != 0) {
                                        isFirtsFiltro = true;
                                        filtroSP.setSelection(0);
                                    }
                                    if (statoSP.getSelectedItemPosition() != 0) {
                                        isFirstStato = true;
                                        statoSP.setSelection(0);
                                    }

                                    dbModify(false);

                                    isFirtsDitte = false;
                                    if (filtroSP.getSelectedItemPosition() != 0) {
                                        isFirtsFiltro = true;
                                        filtroSP.setSelection(0);
                                    }
                                    if (statoSP.getSelectedItemPosition() != 0) {
                                        isFirstStato = true;
                                        statoSP.setSelection(0);
                                    }

                                    // Storing the name and time makes the new card the one
                                    // sbloccadittaprec will release later.
                                    myutil.setPrefs(LDPRF_NOMEDITTA, nomeditta);
                                    myutil.setPrefs(LDPRF_TIMERDITTA, MyUtil.getStrTime());

                                    // The answer is the new, empty card. The spinner's callback
                                    // for it meets the name already set and loads nothing.
                                    refreshWebData();
                                    dbModify(false);
                                    isFirtsDitte = false;
                                    ditteSP.setSelection(nomeditte.indexOf(nomeditta));
                                    wuPB.setVisibility(View.GONE);
                                    nodataTV.setVisibility(View.GONE);
                                    datiTL.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
            result = true;
        }
        else myutil.showToast(R.string.infonomenvalido_mcoa);
        return result;
    }

    private void rinominaditta() {
        // Renames the open card. The dialog starts with the current name and stays open until
        // rename_ditta accepts the new one, and a read-only card only shows a notice.
        curDate = new Date();
        if (islock) Snackbar.make(findViewById(android.R.id.content), R.string.infoonlyread,
                Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
        else {
            cdialog = new Dialog(context);
            cdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            cdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            cdialog.setContentView(R.layout.ditta_dialog); //imposta il layout del dialog

            cdialog.setCancelable(true);
            cdialog.setCanceledOnTouchOutside(true);

            cdialog.show();

            ((EditText) cdialog.findViewById(R.id.nomeET)).setText(nomeditta);

            cdialog.findViewById(R.id.annullaBT).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cdialog.dismiss();
                    cdialog = null;
                }
            });

            cdialog.findViewById(R.id.confermaBT).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String nome = ((EditText) cdialog.findViewById(R.id.nomeET)).getText().toString().trim().toUpperCase();
                    if (rename_ditta(nome)) {
                        cdialog.dismiss();
                        cdialog = null;
                    }
                }
            });

        }
    }

    private boolean rename_ditta(String snome) {
        // Same rules as add_ditta: duplicates and lengths outside 2 to 19 are refused, and true
        // means the request was sent.
        boolean result = false;
        String nome = snome.toUpperCase();

        if (nomeditte.contains(nome))
            myutil.showToast(R.string.infonomepresente_mcoa);
        else if (!myutil.checkInternetConnection())
            Snackbar.make(findViewById(android.R.id.content), R.string.errcheckinternet,
                    Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
        else if (nome.length() >= 2 && nome.length() < 20) {
            curDate = new Date();

            String ndprec = nomeditta;
            // The request text is the new name followed by the old one, comma-separated.
            String parquery = nome + "," + ndprec;

            wuPB.setVisibility(View.VISIBLE);

            webUtil.loaddata(comandiTipologia.SCHEDADITTA, comandi.RENAME, usertype, dbtoaccess, parquery,
                    myutil, lgutil,
                    new WebUtil.WebUtilResponseListener() {
                        @Override
                        public void state(boolean result, String s, ArrayList<String> resultdata) {
                            curDate = new Date();
                            if (!result) {
                                if (!s.trim().isEmpty())
                                    MyUtil.alertDialog(R.string.ok, s, context);

                                wuPB.setVisibility(View.GONE);
                                nodataTV.setVisibility(View.VISIBLE);
                                datiTL.setVisibility(View.GONE);
                            }
                            else {
                                // The old name is replaced at its current index before sorting, so
                                // the list never holds both names.
                                nomeditte.set(nomeditte.indexOf(nomeditta), nome);
                                webUtil.setNomeDitte(myutil, MyUtil.join(nomeditte, ","));
                                nomeditta = nome;

                                Collections.sort(nomeditte);
                                final ArrayAdapter<String> adapter = new ArrayAdapter<>(MyCloudOrderActivity.this, R.layout.spinnermedium, nomeditte);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                ditteSP.setAdapter(adapter);

                                if (nomeditte.isEmpty()) {
                                    sbloccadittaprec();

                                    wuPB.setVisibility(View.GONE);
                                    nodataTV.setVisibility(View.VISIBLE);
                                    datiTL.setVisibility(View.GONE);
                                }
                                else {
                                    // The flag makes the listener skip the event from
                                    // setSelection, since the card is already loaded and only its
                                    // name changed.
                                    isFirtsDitte = true;
                                    ditteSP.setSelection(nomeditte.indexOf(nomeditta));
                                    // The loaded card in sd and the stored open name both take the
                                    // new name, so later saves and the release use it.
                                    webUtil.sd.setNome(nomeditta);

                                    myutil.setPrefs(LDPRF_NOMEDITTA, nomeditta);
                                    myutil.setPrefs(LDPRF_TIMERDITTA, MyUtil.getStrTime());

                                    wuPB.setVisibility(View.GONE);
                                    nodataTV.setVisibility(View.GONE);
                                    datiTL.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
            result = true;
        }
        else myutil.showToast(R.string.infonomenvalido_mcoa);
        return result;
    }

    private boolean delete_ditta() {
        // Picks the name to show next before sending the request, so the server receives both
        // names. Returns false when offline, read-only, with no names, no open name or an empty
        // adapter; true only means the request was sent.
        boolean ok;
        if (!myutil.checkInternetConnection()) {
            Snackbar.make(findViewById(android.R.id.content), R.string.errcheckinternet,
                    Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
            ok = false;
        }
        else if (islock) {
            Snackbar.make(findViewById(android.R.id.content), R.string.infoonlyread,
                    Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
            ok = false;
        }
        else if (nomeditte.size() > 0 && !nomeditta.trim().isEmpty()) {
            //qualdi nomeditta presente, perchè un prima volta non è ancora settata
            if (ditteSP.getAdapter().isEmpty())
                ok = false;
            else {
                curDate = new Date();

                int pos = ditteSP.getSelectedItemPosition();
                final int count = nomeditte.size();
                final int selectedIndex;
                final String ndprec = nomeditta;

                // Chooses the name after the deleted one in sorted order. With [A, B, C], deleting
                // B (pos 1) picks C and keeps index 1, which is C's index once B is gone. Deleting
                // C (pos 2, the last) sets pos to 1 and picks B, still index 1 afterwards. With
                // one name, nomeditta becomes empty.
                if (count <= 1) nomeditta = "";
                else if (pos >= count - 1) {
                    pos = count - 2;
                    nomeditta = nomeditte.get(pos);
                }
                else nomeditta = nomeditte.get(pos + 1);

                selectedIndex = pos;

                // The request text is the next name, the deleted name and the email,
                // comma-separated.
                String parquery = nomeditta + "," + ndprec + "," + lgutil.getEmail();

                wuPB.setVisibility(View.VISIBLE);

                webUtil.loaddata(comandiTipologia.SCHEDADITTA, comandi.DELETE, usertype, dbtoaccess, parquery,
                        myutil, lgutil,
                        new WebUtil.WebUtilResponseListener() {
                            @Override
                            public void state(boolean result, String s, ArrayList<String> resultdata) {
                                curDate = new Date();
                                if (!result) {
                                    if (!s.trim().isEmpty())
                                        MyUtil.alertDialog(R.string.ok, s, context);

                                    wuPB.setVisibility(View.GONE);
                                    nodataTV.setVisibility(View.VISIBLE);
                                    datiTL.setVisibility(View.GONE);
                                }
                                else {
                                    // The deleted name is found through the saved ndprec, because
                                    // nomeditta already holds the next name.
                                    nomeditte.remove(nomeditte.indexOf(ndprec));
                                    webUtil.setNomeDitte(myutil, MyUtil.join(nomeditte, ","));

                                    Collections.sort(nomeditte);
                                    final ArrayAdapter<String> adapter = new ArrayAdapter<>(MyCloudOrderActivity.this, R.layout.spinnermedium, nomeditte);
                                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    ditteSP.setAdapter(adapter);

                                    // Pending edits belonged to the deleted card, so the modified
                                    // flag is cleared.
                                    dbModify(false);

                                    // When the last name is gone, the table is blanked, the row
                                    // count reset and the stored open name cleared, so nothing is
                                    // left to release.
                                    if (nomeditte.isEmpty()) {
                                        svuotatabella();

                                        nlinee = 0;
                                        myutil.setPrefs(LDPRF_NOMEDITTA, "");
                                        myutil.setPrefs(LDPRF_TIMERDITTA, "");

                                        wuPB.setVisibility(View.GONE);
                                        nodataTV.setVisibility(View.VISIBLE);
                                        datiTL.setVisibility(View.GONE);
                                    }
                                    else {
                                        // The answer is the card of the name chosen above, already
                                        // locked, so the spinner's callback loads nothing.
                                        webUtil.sd.setNote(MyUtil.convertSPin(webUtil.sd.getNote()));
                                        refreshWebData();
                                        isFirtsDitte = false;
                                        ditteSP.setSelection(selectedIndex);

                                        myutil.setPrefs(LDPRF_NOMEDITTA, nomeditta);
                                        myutil.setPrefs(LDPRF_TIMERDITTA, MyUtil.getStrTime());

                                        wuPB.setVisibility(View.GONE);
                                        nodataTV.setVisibility(View.GONE);
                                        datiTL.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        });
                ok = true;
            }
        }
        else {
            myutil.showToast(R.string.warnnonpossibile_mcoa);
            ok = false;
        }
        return ok;
    }
    //fine cambiaditta

    //inizio vedinote
    @SuppressWarnings("deprecation")
    private void vedinote() {
        // Opens only while the table is visible, that is while a card is shown. s keeps the
        // starting text, so confirm marks the card modified only when the text changed.
        if (datiTL.getVisibility() != View.GONE) {
            curDate = new Date();
            cdialog = new Dialog(context);
            cdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            cdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            cdialog.setTitle(R.string.noteditta_mcoa);
            cdialog.setContentView(R.layout.note_dialog); //imposta il layout del dialog
            cdialog.setCancelable(true);
            cdialog.setCanceledOnTouchOutside(true);

            cdialog.show();

            final EditText noteET = (EditText) cdialog.findViewById(R.id.noteET);
            final TextView noteTW = (TextView) cdialog.findViewById(R.id.noteTW);
            if (!webUtil.sd.getNote().isEmpty()) {
                noteET.setText(webUtil.sd.getNote());
                noteTW.setText(noteET.getText());
            }

            final String s = noteET.getText().toString();

            // A read-only card disables every button except cancel and shows the note as plain
            // text.
            if (islock) {
                cdialog.findViewById(R.id.confermaBT).setEnabled(false);
                cdialog.findViewById(R.id.deleteBT).setEnabled(false);
                cdialog.findViewById(R.id.templateBT).setEnabled(false);
                cdialog.findViewById(R.id.viewmodeBT).setEnabled(false);
                noteET.setVisibility(View.GONE);
                noteTW.setVisibility(View.VISIBLE);
                myutil.showToast("view mode");
            }
            else {
                // An empty note opens in edit mode and a non-empty one in view mode, and a toast
                // names the mode.
                boolean notevoid = noteET.getText().toString().equals("");
                noteET.setVisibility(notevoid ? View.VISIBLE : View.GONE);
                noteTW.setVisibility(notevoid ? View.GONE : View.VISIBLE);
                myutil.showToast(notevoid ? "edit mode" : "view mode");

                cdialog.findViewById(R.id.confermaBT).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Unchanged text stores nothing. The note icon is refreshed either way to
                        // show whether a note exists.
                        if (!noteET.getText().toString().equals(s)) {
                            webUtil.sd.setNote(noteET.getText().toString());
                            dbModify(true);
                        }

                        final MenuItem menuItem =  menu.findItem(R.id.vedinote);
                        if (menuItem != null && webUtil.sd != null)
                            menuItem.setIcon(webUtil.sd.getNote().isEmpty() ? R.drawable.ic_note_black_24dp : R.drawable.ic_note_white_24dp);

                        cdialog.dismiss();
                        cdialog = null;
                    }
                });

                // Template and delete act only in edit mode. The template replaces non-empty text
                // only after a yes. Both change the note in sd and mark the card modified at once,
                // before confirm is pressed.
                cdialog.findViewById(R.id.templateBT).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String deftemplate = getString(R.string.def_note_template);
                        if (noteET.getVisibility() != View.GONE) {
                            if (!noteET.getText().toString().equals("")) {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                                alertDialogBuilder.setMessage(getString(R.string.warnseisicuromodificato_mcoa));
                                alertDialogBuilder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
                                    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                                    public void onClick(DialogInterface dialog, int id) {
                                        noteET.setText(deftemplate);
                                        webUtil.sd.setNote(deftemplate);
                                        dbModify(true);
                                    }
                                });
                                alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                }
                                );

                                alertDialogBuilder.create();
                                alertDialogBuilder.show();
                            }
                            else {
                                noteET.setText(deftemplate);
                                webUtil.sd.setNote(deftemplate);
                                dbModify(true);
                            }
                        }
                    }
                });

                // Clears the note after a yes. With an empty note, or in view mode, the button
                // does nothing.
                cdialog.findViewById(R.id.deleteBT).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (noteET.getVisibility() != View.GONE && !noteET.getText().toString().equals("")) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                            alertDialogBuilder.setMessage(getString(R.string.warnseisicurocanctutto_mcoa));
                            alertDialogBuilder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
                                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                                public void onClick(DialogInterface dialog, int id) {
                                    noteET.setText("");
                                    webUtil.sd.setNote("");
                                    dbModify(true);
                                }
                            });
                            alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            }
                            );

                            alertDialogBuilder.create();
                            alertDialogBuilder.show();
                        }
                    }
                });
            }

            cdialog.findViewById(R.id.annullaBT).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cdialog.dismiss();
                    cdialog = null;
                }
            });

            // Switches between edit and view mode, copying the edited text into the view first.
            // With an empty note it does nothing, so edit mode is never left while empty.
            cdialog.findViewById(R.id.viewmodeBT).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!noteET.getText().toString().equals("")) {
                        noteTW.setText(noteET.getText());

                        if (noteET.getVisibility() == View.GONE) {
                            noteET.setVisibility(View.VISIBLE);
                            noteTW.setVisibility(View.GONE);
                        }
                        else {
                            noteET.setVisibility(View.GONE);
                            noteTW.setVisibility(View.VISIBLE);
                        }

                        myutil.showToast(noteET.getVisibility() == View.GONE ? "view mode" : "edit mode");
                    }
                }
            });

        }
    }
    //fine vedinote

    //inizio load filtri e store
    private boolean loadDitta(String sNomeDitta) {
        // Opens the named card. A name equal to the open one only shows the table, "-" or empty
        // picks the first name, and an unknown name releases the previous card and shows no data.
        // Otherwise a LOAD request is sent and true is returned. The answer fills sd, and
        // refreshWebData shows it.
        boolean result = false;

        if (!myutil.checkInternetConnection()) {
            Snackbar.make(findViewById(android.R.id.content), R.string.errcheckinternet,
                    Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
        }
        else {
            curDate = new Date();

            wuPB.setVisibility(View.VISIBLE);

            String nd = sNomeDitta.toUpperCase();

            if (nd.equals(nomeditta)) {
                wuPB.setVisibility(View.GONE);
                nodataTV.setVisibility(View.GONE);
                datiTL.setVisibility(View.VISIBLE);
            }
            else {
                // Cleared first, so a name outside the list or a failed load leaves no open name.
                nomeditta = "";
                if (nomeditte.size() > 0) {
                    if (nd.equals("-") || nd.trim().isEmpty())
                        nd = nomeditte.get(0);
                    else if (!nomeditte.contains(nd)) {
                        sbloccadittaprec();

                        wuPB.setVisibility(View.GONE);
                        nodataTV.setVisibility(View.VISIBLE);
                        datiTL.setVisibility(View.GONE);

                        return result;
                    }
                    nomeditta = nd;

                    // The request text is the name, the previously stored open name (empty if none
                    // or "-") and the email.
                    String ndprec = myutil.loadPrefs(LDPRF_NOMEDITTA).trim();
                    if (ndprec.isEmpty() || ndprec.equals("-")) ndprec = "";
                    String parquery = nd + "," + ndprec + "," + lgutil.getEmail();

                    webUtil.loaddata(comandiTipologia.SCHEDADITTA, comandi.LOAD, usertype, dbtoaccess, parquery,
                            myutil, lgutil,
                            new WebUtil.WebUtilResponseListener() {
                                @Override
                                public void state(boolean result, String s, ArrayList<String> resultdata) {
                                    curDate = new Date();
                                    if (!result) {
                                        if (!s.trim().isEmpty())
                                            MyUtil.alertDialog(R.string.ok, s, context);

                                        // A failed load clears the stored name, so no release is
                                        // sent for it later.
                                        myutil.setPrefs(LDPRF_NOMEDITTA, "");
                                        myutil.setPrefs(LDPRF_TIMERDITTA, "");

                                        wuPB.setVisibility(View.GONE);
                                        nodataTV.setVisibility(View.VISIBLE);
                                        datiTL.setVisibility(View.GONE);

                                        nomeditta = "";
                                    }
                                    else {
                                        // The note is converted with convertSPin on load; saveDati
                                        // applies convertSCout before sending.
                                        webUtil.sd.setNote(MyUtil.convertSPin(webUtil.sd.getNote()));
                                        myutil.setPrefs(LDPRF_NOMEDITTA, nomeditta);
                                        myutil.setPrefs(LDPRF_TIMERDITTA, MyUtil.getStrTime());
                                        refreshWebData();
                                        // Data just loaded counts as unmodified.
                                        dbModify(false);

                                        wuPB.setVisibility(View.GONE);
                                        nodataTV.setVisibility(View.GONE);
                                        datiTL.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                    result = true;
                }
                else {
                    sbloccadittaprec();

                    wuPB.setVisibility(View.GONE);
                    nodataTV.setVisibility(View.VISIBLE);
                    datiTL.setVisibility(View.GONE);
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Reports a direct save to its caller. saveDati passes an empty dataresult in both outcomes.
     */
    public interface saveResponseListener {
        void state(boolean result, String dataresult);
    }

    //con srl null il salvataggio avviene in background tramite servizio
    private boolean saveDati(final saveResponseListener srl) {
        // Checks run in this order: read-only returns true without saving, no open card returns
        // false, offline returns false. The notices are shown only when srl is present, except the
        // toast for no open card. The rest encodes rows 1 to 100 and sends them.
        boolean ok;
        if (islock) {
            if (srl != null)
                Snackbar.make(findViewById(android.R.id.content), R.string.infoonlyread,
                        Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
            ok = true;
        }
        else if (nomeditte.isEmpty() || nomeditta.trim().isEmpty()) {
            myutil.showToast(R.string.warnnonpossibile_mcoa);
            ok = false;
        }
        else if (!myutil.checkInternetConnection()) {
            if (srl != null)
                Snackbar.make(findViewById(android.R.id.content), R.string.errcheckinternet,
                        Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
            ok = false;
        }
        else {
            if (srl != null) wuPB.setVisibility(View.VISIBLE);

            String s = "";
            for (int i = 1; i <= 100; i++) {
                final TableRow trr = (TableRow) datiTL.getChildAt(i);
                final String qt = ((TextView) trr.getChildAt(0)).getText().toString();
                final String code = ((TextView) trr.getChildAt(1)).getText().toString();
                final String descr = ((TextView) trr.getChildAt(2)).getText().toString();
                final String data = ((TextView) trr.getChildAt(3)).getText().toString();
                final String rich = ((TextView) trr.getChildAt(4)).getText().toString();

                final String row = ordinioperations.parse_str_row(qt, code, descr, data, rich);
                // Each row is encoded by ordinioperations.parse_str_row and kept only when its
                // encoding differs from this fixed pattern. Kept rows are appended in table order.
                if (!row.equals("^A^,,^B^,,^C^,,^D^,,^E^,,"))
                    s += row;
            }

            final String user = lgutil.getEmail();
            final String id = lgutil.getID();
            final String dati = s.trim();
            // The note is converted with convertSCout, and the state is sent as the number's text.
            final String note = MyUtil.convertSCout(webUtil.sd.getNote());
            final String stato = String.valueOf(webUtil.sd.getStato());

            // An empty dati is sent too, so an emptied table is saved empty.
            if (user.trim().isEmpty() || id.trim().isEmpty() || stato.trim().isEmpty())
                ok = false; //nessun dato
            else {
                // A null listener means a background save through saveschedaService: only the
                // service reports a failed save, and the modified flag is cleared at once without
                // waiting for any result. The extras carry the same values as the direct request.
                if (srl == null) {
                    //INVIO DATI SCHEDALAVORI AL WEBSERVER in BACKGROUND
                    final String pkg = getPackageName();

                    //preparazione servizio asincrono passare a saveschedaService tutte le variabili del db locale
                    Intent intent = new Intent(context, saveschedaService.class);

                    intent.putExtra(pkg + ".user", user);
                    intent.putExtra(pkg + ".id", id);
                    intent.putExtra(pkg + ".dati", dati);
                    intent.putExtra(pkg + ".note", note);
                    intent.putExtra(pkg + ".stato", stato);
                    intent.putExtra(pkg + ".nomeditta", nomeditta);
                    intent.putExtra(pkg + ".usertype", usertype.name());
                    intent.putExtra(pkg + ".dbtoaccess", dbtoaccess);

                    startService(intent);

                    dbModify(false);
                    ok = true;
                }
                else {
                    //invio su webserver normale
                    curDate = new Date();

                    // The direct request puts name, rows, note and state on separate lines.
                    String parquery = nomeditta + '\n' + dati + '\n' + note + '\n' + stato;

                    webUtil.loaddata(comandiTipologia.SCHEDADITTA, comandi.SAVE, usertype, dbtoaccess, parquery,
                            myutil, lgutil,
                            new WebUtil.WebUtilResponseListener() {
                                @Override
                                public void state(boolean result, String s, ArrayList<String> resultdata) {
                                    curDate = new Date();
                                    if (!result) {
                                        wuPB.setVisibility(View.GONE);
                                        curDate = new Date();
                                        srl.state(false, "");
                                    } else {
                                        // Only a confirmed save clears the modified flag. After a
                                        // failure it stays set, so onStop tries again in the
                                        // background.
                                        dbModify(false);

                                        curDate = new Date();
                                        wuPB.setVisibility(View.GONE);
                                        srl.state(true, "");
                                    }
                                }
                            });
                    // true here only means the request was sent; the outcome reaches srl.
                    ok = true;
                }
            }
        }
        return ok;
    }
    //fine load filtri e store

    //inizio funzioni
    private void loadFilterND(final int filtro) {
        // With pending edits it asks first. Yes saves, and only after a successful save, which
        // clears the flag, calls itself again to load. No drops the edits and calls itself again.
        // Without edits it goes straight to loadnomiditte.
        if (!myutil.checkInternetConnection())
            Snackbar.make(findViewById(android.R.id.content), R.string.errcheckinternet,
                    Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
        else {
            curDate = new Date(); //aggiorna timeout
            if (isModify) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setMessage(getString(R.string.warndatimodificati));
                alertDialogBuilder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        saveDati(new saveResponseListener() {
                            @Override
                            public void state(boolean result, String dataresult) {
                                if (result) {
                                    //richiama il caricamento con il filtro
                                    loadFilterND(filtro);
                                    Snackbar.make(findViewById(android.R.id.content), R.string.infodatisalvati_mcoa,
                                            Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
                                }
                                else
                                    Snackbar.make(findViewById(android.R.id.content), R.string.warndatinonsalvati_mcoa,
                                            Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
                            }
                        });
                    }
                });
                alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dbModify(false);
                        loadFilterND(filtro);
                    }
                });

                alertDialogBuilder.create();
                alertDialogBuilder.show();
            }
            else
                loadnomiditte(filtro);
        }
    }

    /**
     * The filter position is sent as text. On success the names come from webUtil.getFormat1Data and
     * replace the whole list. The previously open name stays selected if it is still present, and
     * the first entry is selected otherwise.
     */
    private void loadnomiditte(final int filtro) {
        if (!myutil.checkInternetConnection())
            Snackbar.make(findViewById(android.R.id.content), R.string.errcheckinternet,
                    Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
        else {
            wuPB.setVisibility(View.VISIBLE);

            // GENERIC LOAD_NOMI_DITTE, with the filter position as the only parameter.
            webUtil.loaddata(comandiTipologia.GENERIC, comandi.LOAD_NOMI_DITTE, usertype, dbtoaccess,
                    String.valueOf(filtro),
                    myutil, lgutil,
                    new WebUtil.WebUtilResponseListener() {
                        @Override
                        public void state(boolean result, String s, ArrayList<String> resultdata) {
                            curDate = new Date();
                            if (!result) {
                                if (!s.trim().isEmpty()) {
                                    // When resultdata's second entry is "16", the message is shown
                                    // as a toast and the screen closes. Other errors show a dialog
                                    // and leave the no-data view.
                                    if (resultdata.get(1).equals("16")) {
                                        myutil.showToast(s);
                                        setResult(999);
                                        finish();
                                        return;
                                    }
                                    else MyUtil.alertDialog(R.string.ok, s, context);
                                }

                                sbloccadittaprec();

                                wuPB.setVisibility(View.GONE);
                                nodataTV.setVisibility(View.VISIBLE);
                                datiTL.setVisibility(View.GONE);
                            }
                            else {
                                nomeditte.clear();
                                // The field now points to a new list object, so the adapter below
                                // is rebuilt around it.
                                nomeditte = MyUtil.split(webUtil.getFormat1Data(), ",");

                                Collections.sort(nomeditte);
                                final ArrayAdapter<String> adapter = new ArrayAdapter<>(MyCloudOrderActivity.this, R.layout.spinnermedium, nomeditte);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                ditteSP.setAdapter(adapter);

                                if (nomeditte.isEmpty()) {
                                    sbloccadittaprec();

                                    wuPB.setVisibility(View.GONE);
                                    nodataTV.setVisibility(View.VISIBLE);
                                    datiTL.setVisibility(View.GONE);
                                } else {
                                    wuPB.setVisibility(View.GONE);

                                    // For a GUEST the selection below must reach loadDitta, so the
                                    // skip flag is cleared first.
                                    if (usertype == comandiMode.GUEST)
                                        isFirtsDitte = false;
                                    if (nomeditte.contains(nomeditta))
                                        ditteSP.setSelection(nomeditte.indexOf(nomeditta));
                                    else
                                        ditteSP.setSelection(0);
                                }
                            }
                        }
                    });
        }
    }
    //fine funzioni

    private void searchtesto(final String testo) {
        // When offline, the screen closes instead of only warning.
        if (!myutil.checkInternetConnection()) {
            Snackbar.make(findViewById(android.R.id.content), R.string.errcheckinternet,
                    Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
            setResult(999);
            finish();
        }
        else {
            wuPB.setVisibility(View.VISIBLE);

            // Sends the search text as the only parameter. The matches replace the names exactly
            // as in loadnomiditte.
            webUtil.loaddata(comandiTipologia.GENERIC, comandi.SEARCH_TESTO, usertype, dbtoaccess, testo,
                    myutil, lgutil,
                    new WebUtil.WebUtilResponseListener() {
                        @Override
                        public void state(boolean result, String s, ArrayList<String> resultdata) {
                            curDate = new Date();
                            if (!result) {
                                if (!s.trim().isEmpty())
                                    MyUtil.alertDialog(R.string.ok, s, context);

                                sbloccadittaprec();

                                wuPB.setVisibility(View.GONE);
                                nodataTV.setVisibility(View.VISIBLE);
                                datiTL.setVisibility(View.GONE);
                            }
                            else {
                                nomeditte.clear();
                                nomeditte = MyUtil.split(webUtil.getFormat1Data(), ",");

                                Collections.sort(nomeditte);
                                final ArrayAdapter<String> adapter = new ArrayAdapter<>(MyCloudOrderActivity.this, R.layout.spinnermedium, nomeditte);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                ditteSP.setAdapter(adapter);

                                if (nomeditte.isEmpty()) {
                                    sbloccadittaprec();

                                    wuPB.setVisibility(View.GONE);
                                    nodataTV.setVisibility(View.VISIBLE);
                                    datiTL.setVisibility(View.GONE);
                                } else {
                                    wuPB.setVisibility(View.GONE);

                                    if (usertype == comandiMode.GUEST)
                                        isFirtsDitte = false;
                                    if (nomeditte.contains(nomeditta))
                                        ditteSP.setSelection(nomeditte.indexOf(nomeditta));
                                    else
                                        ditteSP.setSelection(0);

                                    // The filter returns to its first position with the skip flag
                                    // set, so the filter listener does not replace the search
                                    // result.
                                    isFirtsFiltro = true;
                                    filtroSP.setSelection(0);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Releases the card named in preferences. The stored name, the time and nomeditta are cleared
     * first, whatever follows. With no stored name, "-" or an INVISIBLE table, only islock is
     * reset. Otherwise, if online, unlockService gets the user's email as both user fields, the
     * id, the name, the user type and the database.
     */
    private void sbloccadittaprec() {
        final String pkg = getPackageName();
        final String s = myutil.loadPrefs(LDPRF_NOMEDITTA).trim();

        myutil.setPrefs(LDPRF_NOMEDITTA, "");
        myutil.setPrefs(LDPRF_TIMERDITTA, "");
        nomeditta = "";

        if (s.equals("-") || s.isEmpty() || datiTL.getVisibility() == View.INVISIBLE)
            islock = false;
        else if (!myutil.checkInternetConnection())
            Snackbar.make(findViewById(android.R.id.content), R.string.errcheckinternet,
                    Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
        else {
            Intent intent = new Intent(context, unlockService.class);
            intent.putExtra(pkg + ".user", lgutil.getEmail());
            intent.putExtra(pkg + ".curruser", lgutil.getEmail());
            intent.putExtra(pkg + ".id", lgutil.getID());
            intent.putExtra(pkg + ".nd", s);
            intent.putExtra(pkg + ".usertype", usertype.name());
            intent.putExtra(pkg + ".dbtoaccess", dbtoaccess);
            startService(intent);
        }
    }

    @SuppressWarnings("deprecation")
    private void refreshWebData() {
        // Copies sd onto the screen: note icon, lock state and colours, rows, and state spinner.
        MenuItem menuItem =  menu.findItem(R.id.vedinote);
        if (menuItem != null && webUtil.sd != null)
            menuItem.setIcon(webUtil.sd.getNote().isEmpty() ? R.drawable.ic_note_black_24dp : R.drawable.ic_note_white_24dp);

        menuItem = menu.findItem(R.id.lockicon);
        // Read-only access always locks. A card whose datalock is 0 is open. Otherwise the card is
        // locked unless this user's email holds the lock, and the subtitle shows the holder's
        // email only when it is someone else.
        if (dcstato == daticliente.STATO_ONLY_READ) {
            islock = true;
            toolbar.setSubtitle("");
            if (menuItem != null) {
                menuItem.setIcon(R.drawable.ic_lock_outline_white_24dp);
                menuItem.setVisible(true);
            }
        }
        else if (webUtil.sd.getDatalock() == 0L) {
            islock = false;
            if (menuItem != null) {
                menuItem.setIcon(R.drawable.ic_lock_open_white_24dp);
                menuItem.setVisible(true);
            }
            toolbar.setSubtitle("");
        }
        else {
            islock = !webUtil.sd.getUtentelock().equals(lgutil.getEmail());
            if (menuItem != null) {
                menuItem.setIcon(webUtil.sd.getUtentelock().equals(lgutil.getEmail()) ?
                        R.drawable.ic_lock_open_white_24dp : R.drawable.ic_lock_outline_white_24dp);
                menuItem.setVisible(true);
            }
            toolbar.setSubtitle(islock ? webUtil.sd.getUtentelock() : "");
        }

        toolbar.setTitle(getString(islock ? R.string.only_read_mcoa : R.string.modificable_mcoa));
        toolbar.setBackgroundColor(ContextCompat.getColor(context,
                islock ? R.color.colorbar_lock : R.color.colorbar_unlock));
        ll1RL.setBackgroundColor(ContextCompat.getColor(context,
                islock ? R.color.colorbar_lock : R.color.colorbar_unlock));
        // The add button is hidden while the card is read-only.
        fab.setVisibility(islock ? View.GONE : View.VISIBLE);

        // Rows are read through sd's cursor: setRow(0) first, then nextRow after each row.
        // Example: 3 loaded rows fill rows 1 to 3, nlinee becomes 3, and rows 4 to 100 are blanked
        // unless this is the first fill.
        int len = webUtil.sd.getsizeDati();

        nlinee = 0;
        int i = 1;

        if (len > 0) {
            webUtil.sd.setRow(0);
            for (; i <= len; i++) {
                final TableRow trr = (TableRow) datiTL.getChildAt(i);
                ((TextView) trr.getChildAt(0)).setText(webUtil.sd.getRowQt());
                ((TextView) trr.getChildAt(1)).setText(webUtil.sd.getRowCodice());
                ((TextView) trr.getChildAt(2)).setText(webUtil.sd.getRowDescrizione());
                ((TextView) trr.getChildAt(3)).setText(webUtil.sd.getRowData());
                ((TextView) trr.getChildAt(4)).setText(webUtil.sd.getRowRichiedente());

                webUtil.sd.nextRow();
                nlinee++;
            }
        }

        if (!isFirstTable)
            for (; i <= 100; i++) { //resetta solo al secondo giro
                final TableRow trr = (TableRow) datiTL.getChildAt(i);
                ((TextView) trr.getChildAt(0)).setText("");
                ((TextView) trr.getChildAt(1)).setText("");
                ((TextView) trr.getChildAt(2)).setText("");
                ((TextView) trr.getChildAt(3)).setText("");
                ((TextView) trr.getChildAt(4)).setText("");
            }

        isFirstTable = false;

        ((ScrollView) findViewById(R.id.scrollView)).smoothScrollTo(0,0);

        // i is reused for the state. The skip flag is set before setSelection so the listener does
        // not treat this as a user change.
        i = webUtil.sd.getStato();
        if (statoSP.getSelectedItemPosition() != i) {
            isFirstStato = true;
            statoSP.setSelection(i);
        }

    }

    /**
     * " (*)" is stripped before being added, so repeated calls never stack it: a title "X" becomes
     * "X (*)" when modified and "X" again when cleared. The third options menu item is visible
     * only while the card is modified.
     */
    private void dbModify(boolean modify) {
        // A read-only card can never be marked as modified. A call while locked clears the flag,
        // the title's suffix and the save item.
        if (islock) modify = false;
        if (modify != isModify) {
            String s = toolbar.getTitle().toString().replace(" (*)","");
            isModify = modify;
            if (modify) {
                toolbar.setTitle(s.concat(" (*)"));
                menu.getItem(2).setVisible(true);
            }
            else {
                toolbar.setTitle(s);
                menu.getItem(2).setVisible(false);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!waitResult) {
            if (cdialog != null) {
                cdialog.dismiss();
                cdialog = null;
            }

            //reset flag
            isFirstTable = true;
            isFirstStato = true;
            isFirtsDitte = true;
            isFirtsFiltro = true;

            stopDisconnectTimer();

            // The save runs before sbloccadittaprec because the release clears nomeditta, and
            // saveDati needs it.
            if (isModify && !islock) saveDati(null);
            sbloccadittaprec();
            setResult(999);
            finish();

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onResume() {
        // Restarts the idle clock and keeps the screen on. Both steps are skipped while waitResult
        // is set.
        super.onResume();
        if (!waitResult) {

            curDate = new Date();
            resetDisconnectTimer();

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void resetDisconnectTimer() {
        // Removing any pending check before posting keeps only one disconnectCallback queued on
        // the shared static handler.
        curDate = new Date();
        MyBaseActivity.disconnectHandler.removeCallbacks(disconnectCallback);
        MyBaseActivity.disconnectHandler.postDelayed(disconnectCallback, MyUtil.INACTIVITY_TIMEOUT);
    }

    public void stopDisconnectTimer() {
        // With the check removed, the idle timer cannot close the screen until
        // resetDisconnectTimer runs again.
        MyBaseActivity.disconnectHandler.removeCallbacks(disconnectCallback);
    }

    public void aiutoBar(View view) {
        // Hides the help bar when it is tapped, which ends help mode.
        switch (view.getId()) {
            case R.id.aiutobarTV: {
                view.setVisibility(View.GONE);
                myutil.showToast(aiutoBarTV.getVisibility() == View.VISIBLE ? R.string.modalitaaiutoattivata_am : R.string.modalitaaiutodisattivata_am);
                break;
            }
        }
    }

    //inizio menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //menu
        this.menu = menu;
        // Replaces the toolbar menu stored in onCreate with the inflated one, which refreshWebData
        // and dbModify use.
        getMenuInflater().inflate(R.menu.menu_activity_my_cloud_order, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shared builder for the reset and delete confirmations; the other cases build their own.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        switch (item.getItemId()) {
            // In help mode, each item hides the bar and explains itself instead of acting. Done
            // saves directly and reports the outcome in a snackbar.
            case R.id.done: {
                if (aiutoBarTV.getVisibility() == View.VISIBLE) {
                    aiutoBarTV.setVisibility(View.GONE);
                    MyUtil.showinfoDialog(context, "", getString(R.string.done_am));
                }
                else if (!islock)
                    saveDati(new saveResponseListener() {
                        @Override
                        public void state(boolean result, String dataresult) {
                            if (result)
                                Snackbar.make(findViewById(android.R.id.content), R.string.infodatisalvati_mcoa,
                                        Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
                            else
                                Snackbar.make(findViewById(android.R.id.content), R.string.warndatinonsalvati_mcoa,
                                        Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
                        }
                    });
                break;
            }
            case R.id.vedinote: {
                if (aiutoBarTV.getVisibility() == View.VISIBLE) {
                    aiutoBarTV.setVisibility(View.GONE);
                    MyUtil.showinfoDialog(context, "", getString(R.string.vedinote_am));
                }
                else vedinote();
                break;
            }
            // The lock icon only displays the state, so a tap does nothing.
            case R.id.lockicon: {
                //ignore
                break;
            }
            case R.id.cercatesto: {
                if (aiutoBarTV.getVisibility() == View.VISIBLE) {
                    aiutoBarTV.setVisibility(View.GONE);
                    MyUtil.showinfoDialog(context, "", getString(R.string.cercatesto_am));
                } else {
                    // Search replaces the name list, so pending edits are offered for saving
                    // first. The search dialog opens only after a successful save or after the
                    // edits are dropped.
                    if (isModify) {
                        AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(context);
                        alertDialogBuilder1.setMessage(getString(R.string.warndatimodificati));
                        alertDialogBuilder1.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
                            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                            public void onClick(DialogInterface dialog, int id) {
                                saveDati(new saveResponseListener() {
                                    @Override
                                    public void state(boolean result, String dataresult) {
                                        if (result) {
                                            cercatesto();
                                            Snackbar.make(findViewById(android.R.id.content), R.string.infodatisalvati_mcoa,
                                                    Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
                                        }
                                        else
                                            Snackbar.make(findViewById(android.R.id.content), R.string.warndatinonsalvati_mcoa,
                                                    Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
                                    }
                                });
                            }
                        });
                        alertDialogBuilder1.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dbModify(false);
                                cercatesto();
                            }
                        });

                        alertDialogBuilder1.create();
                        alertDialogBuilder1.show();
                    }
                    else cercatesto();
                }
                break;
            }
            // Blanks the table, then marks it modified, so the empty table is stored on the next
            // save.
            case R.id.resettabella: {
                if (aiutoBarTV.getVisibility() == View.VISIBLE) {
                    aiutoBarTV.setVisibility(View.GONE);
                    MyUtil.showinfoDialog(context, "", getString(R.string.resettabella_am));
                }
                else if (!nomeditte.isEmpty() && !islock) {
                    alertDialogBuilder.setMessage(getString(R.string.warnseisicurocanc_mcoa));
                    alertDialogBuilder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
                        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                        public void onClick(DialogInterface dialog, int id) {
                            svuotatabella();
                            dbModify(true);
                            nlinee = 0;
                        }
                    });
                    alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }
                    );

                    alertDialogBuilder.create();
                    alertDialogBuilder.show();
                }
                break;
            }
            case R.id.nuovaditta: {
                if (aiutoBarTV.getVisibility() == View.VISIBLE) {
                    aiutoBarTV.setVisibility(View.GONE);
                    MyUtil.showinfoDialog(context, "", getString(R.string.nuovaditta_am));
                }
                else if (!islock) {
                    // Pending edits get the same save-or-drop question before the new-card dialog
                    // opens.
                    if (isModify) {
                        alertDialogBuilder = new AlertDialog.Builder(context);
                        alertDialogBuilder.setMessage(getString(R.string.warndatimodificati));
                        alertDialogBuilder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
                            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                            public void onClick(DialogInterface dialog, int id) {
                                saveDati(new saveResponseListener() {
                                    @Override
                                    public void state(boolean result, String dataresult) {
                                        if (result) {
                                            nuovaditta();
                                            Snackbar.make(findViewById(android.R.id.content), R.string.infodatisalvati_mcoa,
                                                    Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
                                        }
                                        else
                                            Snackbar.make(findViewById(android.R.id.content), R.string.warndatinonsalvati_mcoa,
                                                    Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
                                    }
                                });
                            }
                        });
                        alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dbModify(false);
                                nuovaditta();
                            }
                        });

                        alertDialogBuilder.create();
                        alertDialogBuilder.show();
                    }
                    else nuovaditta();
                }
                break;
            }
            case R.id.modificaditta: {
                if (aiutoBarTV.getVisibility() == View.VISIBLE) {
                    aiutoBarTV.setVisibility(View.GONE);
                    MyUtil.showinfoDialog(context, "", getString(R.string.modificaditta_am));
                }
                else if (!nomeditte.isEmpty() && !islock) {
                    rinominaditta();
                }
                break;
            }
            // Deleting a card needs a yes before delete_ditta runs.
            case R.id.cancelladitta: {
                if (aiutoBarTV.getVisibility() == View.VISIBLE) {
                    aiutoBarTV.setVisibility(View.GONE);
                    MyUtil.showinfoDialog(context, "", getString(R.string.cancelladitta_am));
                }
                else if (!nomeditte.isEmpty() && !islock) {
                    alertDialogBuilder.setMessage(getString(R.string.warnseisicurocancditta_mcoa));
                    alertDialogBuilder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
                        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                        public void onClick(DialogInterface dialog, int id) {
                            delete_ditta();
                        }
                    });
                    alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }
                    );

                    alertDialogBuilder.create();
                    alertDialogBuilder.show();
                }
                break;
            }
            case R.id.aiutomod: {
                aiutoBarTV.setVisibility(View.VISIBLE);
                if (aiutoBarTV.getVisibility() == View.GONE) myutil.showToast(R.string.modalitaaiutodisattivata_am);
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
    //fine menu

    public static class MyBaseActivity extends Activity {
        /**
         * Created when the class initialises, using that thread's Looper. handleMessage is empty,
         * so the handler only serves the posted disconnectCallback.
         */
        public static Handler disconnectHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            }
        };
    }

    //inizio multidatepicker
    class mDateSetListener implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker view, int myear, int monthOfYear,
                              int dayOfMonth) {
            // DatePicker months count from 0, so 1 is added. Example: day 5 with monthOfYear 2
            // gives "05/03/" followed by the year padded to four digits.
            day = String.format(Locale.ITALY, "%02d", dayOfMonth);
            month = String.format(Locale.ITALY, "%02d", monthOfYear + 1);
            year = String.format(Locale.ITALY, "%04d", myear);

            String fullDate = day + "/" + month + "/" + year;

            ((TextView) cdialog.findViewById(R.id.dataET)).setText(fullDate);
        }
    }
    //fine multidatepicker
}
