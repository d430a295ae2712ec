/*
 * Keeps a list of order rows for each company in a fixed table of 100 rows and edits it through
 * the ordinioperations database helper. The filter spinner chooses which company names
 * loadnomiditte fetches. Choosing a company in ditteSP runs loadDitta, which loads that company's
 * record and fills the table through refreshWebData. Row edits, state changes and note changes
 * mark the screen as modified through dbModify(true), and saveDati writes the table back and
 * clears the mark. Before a filter change, a search or a new company, unsaved changes prompt the
 * user to save or discard. All dialogs share the static cdialog, and scanner results and picked
 * dates are written into it.
 */
package com.calrorel.imyorder;

import android.annotation.SuppressLint;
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
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

@SuppressWarnings("FieldCanBeLocal")

@SuppressLint("RtlHardcoded")public class MyOrderFreeActivity extends AppCompatActivity {
  /**
   * Holds the dialog that is open now. Each dialog's buttons close it and set this back to null.
   * onActivityResult and mDateSetListener write into whichever dialog it holds when they run.
   */
  private static Dialog cdialog;
  private static MyUtil myutil;
  private static Resources resources;
  private Context context = this;
  private ordinioperations ordiniDBoperation;
  private static TextView aiutoBarTV,nodataTV;
  private static RelativeLayout ll1RL;
  private static Spinner ditteSP, filtroSP,statoSP;
  private static TableLayout datiTL;
  private static FloatingActionButton fab;
  private static Toolbar toolbar;
  private static ActionBar ab;
  private Menu menu;
  private static ProgressBar wuPB;

  /**
   * Company names shown in ditteSP, in adapter order. Each method that replaces this reference
   * builds a new adapter over the new list right after. add_ditta and rename_ditta sort the list
   * in place before rebinding it.
   */
  private static ArrayList<String> nomeditte = new ArrayList<>();

  /**
   * These fields are static, so they outlive a single activity instance. onCreate resets the
   * counters, the first-callback flags and the modified flag before any view is set up.
   */
  private static String nomeditta  ;
  /**
   * isFirstTable skips blanking rows on the first fill, since those rows were just inflated empty.
   * Each other first-flag makes its spinner listener ignore one callback: either the callback from
   * setting up the spinner or one caused by setSelection from code. isModify matches the " (*)"
   * title marker.
   */
  private static boolean isFirstTable, isFirstStato, isFirtsFiltro, isFirtsDitte, isModify= false;
  /**
   * nlinee counts the filled rows, which sit at the top of the table starting at child 1.
   * click_tablerow lets the user edit only those rows.
   */
  private static int nlinee,precStato;

  /**
   * Filled by mDateSetListener with zero-padded text each time a date is picked.
   */
  private static String year, month, day;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    nlinee=0;nomeditta = "";
    resources = getResources();myutil = new MyUtil(context);
    isFirstTable = true; isFirstStato = true; isFirtsFiltro= true; isFirtsDitte= true; isModify = false;
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_my_order_free);
    // The screen stays on while this activity is shown. onResume adds the flag again and onStop
    // clears it.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    aiutoBarTV = (TextView) findViewById(R.id.aiutobarTV);
    wuPB = (ProgressBar) findViewById(R.id.wuPB);
    ll1RL = (RelativeLayout) findViewById(R.id.ll1);
    datiTL = (TableLayout) findViewById(R.id.datiTL);
    nodataTV = (TextView) findViewById(R.id.nodataTV);
    filtroSP = (Spinner) findViewById(R.id.filtroSP);
    ditteSP = (Spinner) findViewById(R.id.ditteSP);
    statoSP= (Spinner) findViewById(R.id.statoSP);
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ab = getSupportActionBar();
    menu = toolbar.getMenu() ;
    if(ab==null){finish();}
    ab.setDisplayHomeAsUpEnabled(true);
    ab.setDisplayShowHomeEnabled(true);
    // In help mode (help bar visible), a tap only hides the bar and shows this button's help text.
    // Otherwise it opens the new-row dialog, and only when at least one company exists.
    fab = (FloatingActionButton) findViewById(R.id.myFAB);if(fab!=null)
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (aiutoBarTV.getVisibility() == View.VISIBLE) {
          aiutoBarTV.setVisibility(View.GONE);
          MyUtil.showinfoDialog(context, "", getString(R.string.fab_am));
        } else {
          if(!nomeditte.isEmpty())add_orderrow();
        }
      }
    });
    // Positions in filtro_array are passed unchanged to getNomiDitte as the filter value.
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.spinnersmall, resources.getStringArray(R.array.filtro_array));
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    filtroSP.setAdapter(adapter);
    filtroSP.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
        if (aiutoBarTV.getVisibility() == View.VISIBLE)aiutoBarTV.setVisibility(View.GONE);
        // The first callback, whether from setup or from add_ditta resetting to position 0, is
        // ignored. A real change switches the bar colours to the unlocked colour and reloads the
        // names, passing through the unsaved-changes prompt in loadFilterND.
        if (isFirtsFiltro) {
          isFirtsFiltro = false;
        }else {
          toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.colorbar_unlock));
          ll1RL.setBackgroundColor(ContextCompat.getColor(context, R.color.colorbar_unlock));
          loadFilterND(position);
        }
      }
      @Override public void onNothingSelected(AdapterView<?> parent) {}
    });
    ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,R.layout.spinnermedium, nomeditte);
    adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    ditteSP.setAdapter(adapter1);
    ditteSP.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
        if (aiutoBarTV.getVisibility() == View.VISIBLE)aiutoBarTV.setVisibility(View.GONE);
        // nomeditta is updated on every callback, the ignored first one included.
        nomeditta= ditteSP.getSelectedItem().toString();
        // After the first callback, picking a company loads its rows and replaces the table
        // contents. The isEmpty check skips loading while no company exists.
        if (!isFirtsDitte){ if(! nomeditte.isEmpty()){
            toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.colorbar_unlock));
            ll1RL.setBackgroundColor(ContextCompat.getColor(context, R.color.colorbar_unlock));
            loadDitta(nomeditta);
        }}
        isFirtsDitte= false;
      }
      @Override public void onNothingSelected(AdapterView<?> parent) {}
    });
    ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, R.layout.spinnersmall, resources.getStringArray(R.array.stati_array));
    adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    statoSP.setAdapter(adapter2);
    statoSP.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
        if (aiutoBarTV.getVisibility() == View.VISIBLE)aiutoBarTV.setVisibility(View.GONE);
        // setSelection from code also fires this listener. isFirstStato is set just before such
        // calls so that a state read from the database does not count as a user change. The first
        // report clears the flag even with no companies yet.
        if (isFirstStato) {
          isFirstStato = false;
        }else if (! nomeditte.isEmpty()){
          // A user change marks the data modified and passes the new position to the helper as the
          // state value.
          dbModify(true);ordiniDBoperation.setStato(position);
        }
      }
      @Override public void onNothingSelected(AdapterView<?> parent) {}
    });
    // Exactly 100 blank rows are added here, once. Later code only refills, moves or swaps rows
    // one for one, so the count stays at 100. Other loops read children 1 to 100, which expects
    // one child in the layout ahead of these rows.
    for (int i = 1; i <= 100; i++) {
      datiTL.addView(View.inflate(MyOrderFreeActivity.this, R.layout.tabella_item_row, null));
    }
    // The database must be open before names are loaded; onDestroy closes it.
    ordiniDBoperation = new ordinioperations(context);ordiniDBoperation.open();
    // Loads the names for filter position 0 and selects one. If no names come back, the no-data
    // text shows and the direct load below is skipped.
    filtroSP.setSelection(0);loadnomiditte(filtroSP.getSelectedItemPosition());
    if (!nomeditte.isEmpty()) {
      // Clearing the flag lets later company choices reload the table; the first company is then
      // loaded directly.
      isFirtsDitte=false;
      loadDitta(nomeditte.get(0));
    }
  }

  /**
   * With unsaved changes, Yes saves the current company and, on success, calls this method again.
   * No clears the modified flag and calls it again. The second pass then loads the list.
   */
  private void loadFilterND(final int filtro) {
    if(isModify){
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
      alertDialogBuilder.setMessage(getString(R.string.warndatimodificati));
      alertDialogBuilder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) { if (saveDati()) loadFilterND(filtro);} });
      alertDialogBuilder.setNegativeButton(getString(R.string.no),  new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {dbModify(false);loadFilterND(filtro);} });
      alertDialogBuilder.create();
      alertDialogBuilder.show();
    }else{
      loadnomiditte(filtro);
    }
  }

  /**
   * Serializes all 100 rows in table order through parse_str_row and passes the joined string to
   * the helper. Returns true only when the helper's save succeeds, and then also clears the
   * modified mark. With no companies or no current name it returns false and saves nothing.
   */
  private boolean saveDati() {
    boolean result = false;
    if (!nomeditte.isEmpty() && !nomeditta.isEmpty()) {
      String rows = "";
      String rowStr, rowqt,rowcodice,rowdescrizione,rowdata,rowrichiedente;
      TableRow tr ;
      for (int i = 1; i <= 100; i++) {
        tr = (TableRow) datiTL.getChildAt(i);
        rowqt= ((TextView) tr.getChildAt(0)).getText().toString();
        rowcodice= ((TextView) tr.getChildAt(1)).getText().toString();
        rowdescrizione=((TextView) tr.getChildAt(2)).getText().toString();
        rowdata= ((TextView) tr.getChildAt(3)).getText().toString();
        rowrichiedente= ((TextView) tr.getChildAt(4)).getText().toString();
        rowStr = ordiniDBoperation.parse_str_row(rowqt,rowcodice,rowdescrizione,rowdata,rowrichiedente);
        // A row whose serialized form equals this fixed string is left out. Every other row is
        // appended as returned, with no separator added here.
        if (! rowStr.equals("^A^,,^B^,,^C^,,^D^,,^E^,,")) {rows += rowStr;}
      }
      rows = rows.trim();
      ordiniDBoperation.setDati(rows);
      // When no row has data, the empty string is saved too: an emptied table stays empty.
      if (! ordiniDBoperation.saveDati()){
        result = false;
      }else {
        dbModify(false);
        result = true;
      }
    }
    return result;
  }

  /**
   * Opens the name dialog empty. Confirm upper-cases the trimmed text and closes the dialog only
   * when add_ditta accepts the name, so a rejected name leaves the dialog open for correction.
   */
  private void nuovaditta() {
    cdialog = new Dialog(context);
    cdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    cdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    cdialog.setContentView(R.layout.ditta_dialog);
    cdialog.setCancelable(true);
    cdialog.setCanceledOnTouchOutside(true);
    cdialog.show();
    cdialog.findViewById(R.id.annullaBT).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {cdialog.dismiss(); cdialog = null; } });
    cdialog.findViewById(R.id.confermaBT).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        String nome = ((EditText) cdialog.findViewById(R.id.nomeET)).getText().toString().trim().toUpperCase();
        if(add_ditta(nome)){
          cdialog.dismiss();cdialog = null;
        }
      }
    });
  }

  /**
   * Rejects, with a toast, a name already in the list or one whose length is outside 2 to 19
   * characters. For example, "AB" passes and a 20-character name fails. An accepted name is added
   * to the list and the database, the list is sorted and rebound, and the new name is selected.
   */
  private boolean add_ditta(final String nome) {
    boolean result = false;
    String nomeUpper = nome.toUpperCase() ;
      if (nomeditte.contains(nomeUpper)) {
        myutil.showToast(R.string.infonomepresente_mcoa);
      } else {
        if (nomeUpper.length() >= 2 && nomeUpper.length() < 20 ) {
          nomeditta = nomeUpper;
          nomeditte.add(nomeditta);
          ordiniDBoperation.addDitta(nomeditta);Collections.sort(nomeditte);
          ArrayAdapter<String> adapter = new ArrayAdapter<>(MyOrderFreeActivity.this, R.layout.spinnermedium, nomeditte);
          adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
          ditteSP.setAdapter(adapter);
          if (nomeditte.isEmpty()) {
            nodataTV.setVisibility(View.VISIBLE);
            datiTL.setVisibility(View.GONE);
          } else {
            // Filter and state go back to position 0 with their first-flags set. The listeners
            // then skip the reload and the modified mark these resets would otherwise cause.
            if (filtroSP.getSelectedItemPosition()!= 0){
              isFirtsFiltro = true ; filtroSP.setSelection(0);
            }
            if (statoSP.getSelectedItemPosition()!= 0){
              isFirstStato = true ; statoSP.setSelection(0);
            }
            dbModify(false);
            isFirtsDitte=false;
            // indexOf is needed because sorting may have moved the new name.
            int i = nomeditte.indexOf(nomeditta);
            // With isFirtsDitte cleared, this selection makes the ditteSP listener load the new
            // company's rows.
            ditteSP.setSelection(i);
            nodataTV.setVisibility(View.GONE);
            datiTL.setVisibility(View.VISIBLE);
            result = true ;
          }
        }else {myutil.showToast(R.string.infonomenvalido_mcoa);}
      }
      return result ;
  }

  // m/n o c/a ricerca testo
  private void cercatesto() {
    cdialog = new Dialog(context);
    cdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    cdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    cdialog.setContentView(R.layout.search_dialog);
    cdialog.setCancelable(true);
    cdialog.setCanceledOnTouchOutside(true);
    cdialog.show();
    cdialog.findViewById(R.id.annullaBT).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {cdialog.dismiss(); cdialog = null; } });
    cdialog.findViewById(R.id.confermaBT).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        String testo = ((EditText) cdialog.findViewById(R.id.testoET)).getText().toString();
        ArrayList<String> al = ordiniDBoperation.search(testo);
        if (al.size() > 0) {
          // The list reference is replaced, so the adapter built next is bound to the search
          // result.
          nomeditte.clear();nomeditte= al;
          ArrayAdapter<String> adapter = new ArrayAdapter<>(MyOrderFreeActivity.this, R.layout.spinnermedium, nomeditte);
          adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
          ditteSP.setAdapter(adapter);
          if (nomeditte.isEmpty()) {
            nodataTV.setVisibility(View.VISIBLE);datiTL.setVisibility(View.GONE);
          } else {
            isFirtsDitte= false;
            if (nomeditte.contains(nomeditta)) {
              int i = nomeditte.indexOf(nomeditta);
              if (ditteSP.getSelectedItem().toString().equals(nomeditta)){
                cdialog.dismiss();cdialog = null ;
                return ;
              }else {
                ditteSP.setSelection(i);
              }
            }else {
              ditteSP.setSelection(0);
            }
            cdialog.dismiss();cdialog = null ;
          }
        }else {myutil.showToast(R.string.infonessunacorr_mcoa);}
      } });
  }

  /**
   * Tap handler for the row cells: v is the tapped cell and its parent is the row. Only rows 1 to
   * nlinee open the editor; for example, with nlinee 3 a tap on row 5 does nothing. The editor is
   * prefilled from the row and focuses the field of the tapped column.
   */
  public void click_tablerow(View v) {
    final TableRow tableRow = (TableRow) v.getParent();
    // index is the row's position in the table. The delete button, which runs later, needs it.
    final int index = datiTL.indexOfChild(tableRow);
    int rowindex = tableRow.indexOfChild(v);
    if (aiutoBarTV.getVisibility() == View.VISIBLE) {
      aiutoBarTV.setVisibility(View.GONE);
      MyUtil.showinfoDialog(context, "", getString(R.string.table_am));
    } else {
      if (index <= nlinee && nlinee > 0) {
        cdialog = new Dialog(context);
        cdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cdialog.setContentView(R.layout.order_dialog);
        cdialog.setCancelable(true);
        cdialog.setCanceledOnTouchOutside(true);
        cdialog.findViewById(R.id.iconbarLL).setVisibility(View.VISIBLE);
        cdialog.show();
        cdialog.findViewById(R.id.annullaBT).setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {cdialog.dismiss();cdialog = null; } });
        cdialog.findViewById(R.id.confermaBT).setOnClickListener(new View.OnClickListener() {
          // Writes the five fields back into the same row. If every field is empty it only warns;
          // the dialog closes either way.
          @Override public void onClick(View v) {
            String quantita = ((EditText) cdialog.findViewById(R.id.qtET)).getText().toString().trim();
            String codice = ((EditText) cdialog.findViewById(R.id.codiceET)).getText().toString().trim();
            String descrizione = ((EditText) cdialog.findViewById(R.id.descrizioneET)).getText().toString().trim();
            String data = ((EditText) cdialog.findViewById(R.id.dataET)).getText().toString().trim();
            String  richiedente = ((EditText) cdialog.findViewById(R.id.richeidenteET)).getText().toString().trim();
            if (quantita.isEmpty() && codice.isEmpty() && descrizione.isEmpty() && data.isEmpty() && richiedente.isEmpty()) {
              myutil.showToast(R.string.infonessundato_mcoa);
            } else {
              ((TextView)tableRow.getChildAt(0)).setText(quantita);
              ((TextView)tableRow.getChildAt(1)).setText(codice);
              ((TextView)tableRow.getChildAt(2)).setText(descrizione);
              ((TextView)tableRow.getChildAt(3)).setText(data);
              ((TextView)tableRow.getChildAt(4)).setText(richiedente);
              dbModify(true);
              Snackbar.make(findViewById(android.R.id.content), R.string.modificatoordine_mcoa, Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
            }
            cdialog.dismiss(); cdialog = null; } });
        cdialog.findViewById(R.id.ripetiordineBT).setOnClickListener(new View.OnClickListener() {
          // Adds the dialog's values as a new top row through new_order and leaves the tapped row
          // unchanged.
          @Override public void onClick(View v) {
            String quantita = ((EditText) cdialog.findViewById(R.id.qtET)).getText().toString().trim();
            String codice = ((EditText) cdialog.findViewById(R.id.codiceET)).getText().toString().trim();
            String descrizione = ((EditText) cdialog.findViewById(R.id.descrizioneET)).getText().toString().trim();
            String data = ((EditText) cdialog.findViewById(R.id.dataET)).getText().toString().trim();
            String  richiedente = ((EditText) cdialog.findViewById(R.id.richeidenteET)).getText().toString().trim();
            if (quantita.isEmpty() && codice.isEmpty() && descrizione.isEmpty() && data.isEmpty() && richiedente.isEmpty()) {
              myutil.showToast(R.string.infonessundato_mcoa);
            } else {
              new_order(quantita,codice,descrizione,data,richiedente);
              Snackbar.make(findViewById(android.R.id.content), R.string.inseritoordine_mcoa, Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
            }
            cdialog.dismiss(); cdialog = null; } });
        cdialog.findViewById(R.id.cancellaordineBT).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setMessage(getString(R.string.warnseisicuro_mcoa));
            alertDialogBuilder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                // The row is removed at its saved index and a blank row is appended at position
                // 100, so the table keeps 100 rows. For example, deleting row 2 of 4 filled rows
                // moves the old rows 3 and 4 to 2 and 3, and nlinee becomes 3.
                datiTL.removeViewAt(index);
                datiTL.addView(View.inflate(MyOrderFreeActivity.this, R.layout.tabella_item_row, null), 100);
                Snackbar.make(findViewById(android.R.id.content), R.string.cancellatoordine_mcoa, Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
                nlinee--;
                dbModify(true);
                cdialog.dismiss();cdialog = null;
              }
            });
            alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {}
            });
            alertDialogBuilder.create();
            alertDialogBuilder.show();
          }
        });
        // Focusing the date field opens a picker set to today; the picked date replaces the field
        // text through mDateSetListener.
        cdialog.findViewById(R.id.dataET).setOnFocusChangeListener(new View.OnFocusChangeListener() {
          @Override public void onFocusChange(View v, boolean hasFocus) {
            Calendar c = Calendar.getInstance();
            if (hasFocus) {
              int myear = c.get(Calendar.YEAR);
              int mmonth = c.get(Calendar.MONTH);
              int mday = c.get(Calendar.DAY_OF_MONTH);
              DatePickerDialog dialog = new DatePickerDialog(
                  MyOrderFreeActivity.this,
                  new mDateSetListener(),
                  myear, mmonth,mday );
              dialog.show();
            }
          }
        });
        cdialog.findViewById(R.id.barcodeBT).setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) { add_barcode_orderrow();} });
        ((EditText) cdialog.findViewById(R.id.qtET)).setText(((TextView)tableRow.getChildAt(0)).getText());
        ((EditText) cdialog.findViewById(R.id.codiceET)).setText(((TextView)tableRow.getChildAt(1)).getText());
        ((EditText) cdialog.findViewById(R.id.descrizioneET)).setText(((TextView)tableRow.getChildAt(2)).getText());
        ((EditText) cdialog.findViewById(R.id.dataET)).setText(((TextView)tableRow.getChildAt(3)).getText());
        ((EditText) cdialog.findViewById(R.id.richeidenteET)).setText(((TextView)tableRow.getChildAt(4)).getText());
        // rowindex is the tapped cell's place in the row. Cells 0 to 4 map to quantity, code,
        // description, date and requester.
        switch (rowindex) {
          case 0: cdialog.findViewById(R.id.qtET).requestFocus();break;
          case 1: cdialog.findViewById(R.id.codiceET).requestFocus(); break;
          case 2: cdialog.findViewById(R.id.descrizioneET).requestFocus();break;
          case 3: cdialog.findViewById(R.id.dataET).requestFocus();break;
          case 4: cdialog.findViewById(R.id.richeidenteET).requestFocus(); break;
        }
      }
    }
  }

  /**
   * Same order dialog as in click_tablerow, but with the icon bar hidden. Confirm adds a new top
   * row unless every field is empty.
   */
  private void add_orderrow() {
    cdialog = new Dialog(context);
    cdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    cdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    cdialog.setContentView(R.layout.order_dialog);
    cdialog.setCancelable(true);
    cdialog.setCanceledOnTouchOutside(true);
    cdialog.findViewById(R.id.iconbarLL).setVisibility(View.GONE);
    cdialog.show();
    cdialog.findViewById(R.id.annullaBT).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {cdialog.dismiss(); cdialog = null; } });
    cdialog.findViewById(R.id.confermaBT).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        String quantita  = ((EditText) cdialog.findViewById(R.id.qtET)).getText().toString().trim();
        String codice  = ((EditText) cdialog.findViewById(R.id.codiceET)).getText().toString().trim();
        String descrizione  = ((EditText) cdialog.findViewById(R.id.descrizioneET)).getText().toString().trim();
        String data  = ((EditText) cdialog.findViewById(R.id.dataET)).getText().toString().trim();
        String  richiedente= ((EditText) cdialog.findViewById(R.id.richeidenteET)).getText().toString().trim();
        if (quantita.isEmpty() && codice.isEmpty() && descrizione.isEmpty() && data.isEmpty() && richiedente.isEmpty()) {
          myutil.showToast(R.string.infonessundato_mcoa);
        } else {
          new_order(quantita,codice,descrizione,data,richiedente);
          Snackbar.make(findViewById(android.R.id.content), R.string.inseritoordine_mcoa, Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
        }
        cdialog.dismiss(); cdialog = null; } });
    cdialog.findViewById(R.id.dataET).setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View v, boolean hasFocus) {
        Calendar c = Calendar.getInstance();
        if (hasFocus) {
          int myear = c.get(Calendar.YEAR);
          int mmonth = c.get(Calendar.MONTH);
          int mday = c.get(Calendar.DAY_OF_MONTH);
          DatePickerDialog dialog = new DatePickerDialog(
              MyOrderFreeActivity.this,
              new mDateSetListener(),
              myear, mmonth,mday );
          dialog.show();
        }
      }
    });
    cdialog.findViewById(R.id.barcodeBT).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { add_barcode_orderrow();} });
  }

  /**
   * Drops the last row (child 100) and inserts the new row at child 1, so the newest entry comes
   * first and the table keeps 100 rows. nlinee rises by one, up to 100. At 100 filled rows nlinee
   * stays 100 and the row that was last is dropped.
   */
  private void new_order(String rowqt, String rowicodice, String rowdescrizione, String rowdata, String rowrichiedente) {
    datiTL.removeViewAt(100);
    TableRow tr = (TableRow) View.inflate(MyOrderFreeActivity.this, R.layout.tabella_item_row, null);
    ((TextView) tr.getChildAt(0)).setText(rowqt);
    ((TextView) tr.getChildAt(1)).setText(rowicodice);
    ((TextView) tr.getChildAt(2)).setText(rowdescrizione);
    ((TextView) tr.getChildAt(3)).setText(rowdata);
    ((TextView) tr.getChildAt(4)).setText(rowrichiedente);
    datiTL.addView(tr, 1);if ( nlinee< 100) nlinee++;
    dbModify(true);
  }

  /**
   * Asks an external scanner app for a product code with request code 1; onActivityResult puts the
   * code into the open dialog. If no app handles the intent, the dialog closes and a prompt offers
   * to open the scanner's store listing.
   */
  private void add_barcode_orderrow() {
    try {
      Intent intent = new Intent("com.google.zxing.client.android.SCAN");
      intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
      startActivityForResult(intent, 1);
    } catch (ActivityNotFoundException anfe) {
      if (cdialog != null) {cdialog.dismiss();cdialog = null;}
      showDownloadDialog(MyOrderFreeActivity.this, getString(R.string.doyoudownloadbarcode), getString(R.string.si), getString(R.string.no));
    }
  }

  /**
   * Only request code 1 with RESULT_OK and a non-empty SCAN_RESULT changes anything. The text goes
   * into the code field of whichever dialog cdialog holds when the result arrives.
   */
  @Override public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    switch (requestCode) {
      case 1:
        if (resultCode == RESULT_OK) {
          String contents = intent.getStringExtra("SCAN_RESULT");
          if (contents != null && !contents.isEmpty()) {
            ((EditText) cdialog.findViewById(R.id.codiceET)).setText(contents);
          }
        }
        break;
    }
  }

  /**
   * Yes opens the fixed URI with ACTION_VIEW in a new task and ignores the case where nothing can
   * open it. No only closes the prompt. It uses only the context passed in.
   */
  private static AlertDialog showDownloadDialog(final Context context, CharSequence stringMessage,
                                                CharSequence stringButtonYes, CharSequence stringButtonNo) {
    AlertDialog.Builder downloadDialog = new AlertDialog.Builder(context);
    downloadDialog.setMessage(stringMessage);
    downloadDialog.setPositiveButton(stringButtonYes,new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialogInterface, int i) {
        try {
          Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.google.zxing.client.android");
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.setData(uri);
          context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
        }
      }
    });
    downloadDialog.setNegativeButton(stringButtonNo,new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialogInterface, int i) {
      }
    });
    return downloadDialog.show();
  }

  /**
   * Note editor for the current company, opened only while the table is shown. A stored note opens
   * in view mode in noteTW; an empty one opens in edit mode. Confirm writes the note only when its
   * text differs from the loaded text, then sets the menu icon by whether the helper's note is
   * empty.
   */
  private void vedinote(){
    if (datiTL.getVisibility() != View.GONE){
      cdialog = new Dialog(context);
      cdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      cdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      cdialog.setTitle(R.string.noteditta_mcoa);
      cdialog.setContentView(R.layout.note_dialog);
      cdialog.setCancelable(true);
      cdialog.setCanceledOnTouchOutside(true);
      cdialog.show();
      final EditText noteET = (EditText) cdialog.findViewById(R.id.noteET);
      final TextView noteTW = (TextView) cdialog.findViewById(R.id.noteTW);
      if (!ordiniDBoperation.getNote().isEmpty()) {
        noteET.setText(ordiniDBoperation.getNote());noteTW.setText(noteET.getText()); }
      // Taken after prefill, so confirm compares against the stored note. Template and delete
      // write to the helper at once, apart from this check.
      final String originalNote = noteET.getText().toString();
      boolean notevoid = noteET.getText().toString().equals("");
      noteET.setVisibility(notevoid ? View.VISIBLE : View.GONE);
      noteTW.setVisibility(notevoid ? View.GONE : View.VISIBLE);
      myutil.showToast(notevoid ? "edit mode" : "view mode");
      cdialog.findViewById(R.id.confermaBT).setOnClickListener(new View.OnClickListener() { @Override
      public void onClick(View v) {
          boolean isModifiedNote = !noteET.getText().toString().equals(originalNote);
          if(isModifiedNote) {
            ordiniDBoperation.setNote(noteET.getText().toString());dbModify(true);
          }
          MenuItem mivedinote = menu.findItem(R.id.vedinote);
          if (mivedinote!= null)mivedinote.setIcon(ordiniDBoperation.getNote().isEmpty()? R.drawable.ic_note_black_24dp: R.drawable.ic_note_white_24dp);
          cdialog.dismiss();cdialog = null; }
      });
      cdialog.findViewById(R.id.templateBT).setOnClickListener(new View.OnClickListener() { @Override
      public void onClick(View v) {
        final String deftemplate= getString(R.string.def_note_template);
        // Template and delete act only in edit mode. Replacing or clearing non-empty text asks
        // first, while an empty field takes the template at once.
        if (noteET.getVisibility() != View.GONE){
          if(!noteET.getText().toString().equals("")) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setMessage(getString(R.string.warnseisicuromodificato_mcoa));
            alertDialogBuilder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
              @Override  public void onClick(DialogInterface dialog, int id) {
                noteET.setText(deftemplate); ordiniDBoperation.setNote(deftemplate);dbModify(true);
              } });
            alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() { @Override
            public void onClick(DialogInterface dialog, int id) { } });
            alertDialogBuilder.create();
            alertDialogBuilder.show();
          }else{
            noteET.setText(deftemplate);ordiniDBoperation.setNote(deftemplate);dbModify(true); }
        }
      } });
      cdialog.findViewById(R.id.deleteBT).setOnClickListener(new View.OnClickListener() { @Override
      public void onClick(View v) {
        if(noteET.getVisibility() != View.GONE){
          if(!noteET.getText().toString().equals("")) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setMessage(getString(R.string.warnseisicurocanctutto_mcoa));
            alertDialogBuilder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
              @Override  public void onClick(DialogInterface dialog, int id) {
                noteET.setText(""); ordiniDBoperation.setNote("");dbModify(true);
              } });
            alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() { @Override
            public void onClick(DialogInterface dialog, int id) { } });
            alertDialogBuilder.create();
            alertDialogBuilder.show();
          }
        }
      } });
      cdialog.findViewById(R.id.annullaBT).setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {cdialog.dismiss(); cdialog = null; } });
      // Switching mode first copies the edited text into noteTW, and does nothing while the text
      // is empty.
      cdialog.findViewById(R.id.viewmodeBT).setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
                if (!noteET.getText().toString().equals("")) {
                  noteTW.setText(noteET.getText());
                  noteET.setVisibility(noteET.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                  noteTW.setVisibility(noteET.getVisibility() != View.GONE ? View.GONE : View.VISIBLE);
                  myutil.showToast(noteET.getVisibility() == View.GONE ? "view mode" : "edit mode");
                }
              } });
    }
  }

  /**
   * Sets isModify and shows or hides the " (*)" title marker and the done item to match. The
   * marker is stripped before it is added again, so repeated calls do not stack it. Until the menu
   * has items, the call changes nothing, isModify included.
   */
  private void dbModify(boolean modify) {
    if (menu != null && menu.size()> 0) {
      String s = toolbar.getTitle().toString().replace(" (*)", "");
      isModify = modify;
      if (isModify) {
        toolbar.setTitle(s.concat(" (*)"));
        menu.findItem(R.id.done).setVisible(true);
      } else {
        toolbar.setTitle(s);
        menu.findItem(R.id.done).setVisible(false);
      }
    }
  }

  /**
   * Replaces the company list with the names for this filter position and binds a new adapter. The
   * remembered company is selected, or the first one when it is missing, with isFirtsDitte cleared
   * so the listener loads the table. An empty result shows the no-data text instead.
   */
  private void loadnomiditte(int filtro) {
    nomeditte.clear();
    nomeditte= ordiniDBoperation.getNomiDitte(filtro);
    ArrayAdapter<String> adapter = new ArrayAdapter<>(MyOrderFreeActivity.this,R.layout.spinnermedium, nomeditte);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    ditteSP.setAdapter(adapter);
    if (nomeditte.isEmpty()){
      nodataTV.setVisibility(View.VISIBLE);      datiTL.setVisibility(View.GONE);
    } else {
      isFirtsDitte=false;
      if (nomeditte.contains(nomeditta)){
        int i = nomeditte.indexOf(nomeditta);
        ditteSP.setSelection(i);
      }else {
        ditteSP.setSelection(0);
      }
    }
  }

  /**
   * Upper-cases the name. "-" or a blank name falls back to the first company. An unknown name
   * shows the no-data text and returns false, leaving nomeditta empty. A known name is fetched,
   * drawn into the table and marked unmodified; for example, "abc" loads "ABC" when the list holds
   * it.
   */
  private boolean loadDitta(String nd) {
    boolean result = false ;
    nd= nd.toUpperCase();
    nomeditta= "";
    if (nomeditte.size() <= 0) {
      nodataTV.setVisibility(View.VISIBLE);      datiTL.setVisibility(View.GONE);
    }else {
      if(nd.equals("-") || nd.trim().isEmpty()){
        nd= nomeditte.get(0);
      }else {
        if (!nomeditte.contains(nd)){
            nodataTV.setVisibility(View.VISIBLE);      datiTL.setVisibility(View.GONE);
            return result;
        }
      }
      nomeditta= nd;
      ordiniDBoperation.getDitta(nomeditta);refreshWebData();dbModify(false);
      nodataTV.setVisibility(View.GONE);      datiTL.setVisibility(View.VISIBLE);
      result= true;
    }
    return result;
  }

  @SuppressWarnings("StatementWithEmptyBody")
  private void refreshWebData() {
    MenuItem miviewnote = menu.findItem(R.id.vedinote);
    if (miviewnote!= null) {
      miviewnote.setIcon(ordiniDBoperation.getNote().isEmpty()? R.drawable.ic_note_black_24dp : R.drawable.ic_note_white_24dp);
    }
    // Precondition: len is at most 100, the number of rows in the table.
    int i = 1, len = ordiniDBoperation.getsizeDati();
    TableRow tr;nlinee = 0 ;
    if (len > 0) {
      ordiniDBoperation.setRow(0);
      for (int j = 0; j < len; j++) {
        tr = (TableRow) datiTL.getChildAt(i);
        ((TextView) tr.getChildAt(0)).setText(ordiniDBoperation.getRowQt());
        ((TextView) tr.getChildAt(1)).setText(ordiniDBoperation.getRowCodice());
        ((TextView) tr.getChildAt(2)).setText(ordiniDBoperation.getRowDescrizione());
        ((TextView) tr.getChildAt(3)).setText(ordiniDBoperation.getRowData());
        ((TextView) tr.getChildAt(4)).setText(ordiniDBoperation.getRowRichiedente());
        ordiniDBoperation.nextRow(); i++; nlinee++;
      }
    }
    if (!isFirstTable) {
      for (int j = i; j <= 100; j++) {
        tr = (TableRow) datiTL.getChildAt(j);
        ((TextView) tr.getChildAt(0)).setText("");
        ((TextView) tr.getChildAt(1)).setText("");
        ((TextView) tr.getChildAt(2)).setText("");
        ((TextView) tr.getChildAt(3)).setText("");
        ((TextView) tr.getChildAt(4)).setText("");
      }
    }
    isFirstTable = false;
    ((ScrollView) findViewById(R.id.scrollView)).smoothScrollTo(0, 0);

    i= ordiniDBoperation.getStato();
    // Only a real change sets isFirstStato, since setting an unchanged position may fire no
    // callback to clear the flag again.
    if (statoSP.getSelectedItemPosition()!= i){
        isFirstStato = true ; statoSP.setSelection(i);
    }
  }

  /**
   * Opens the name dialog prefilled with the current name; rename_ditta decides whether it closes.
   */
  private void rinominaditta() {
    cdialog = new Dialog(context);
    cdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    cdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    cdialog.setContentView(R.layout.ditta_dialog);
    cdialog.setCancelable(true);
    cdialog.setCanceledOnTouchOutside(true);
    cdialog.show();
    ((EditText) cdialog.findViewById(R.id.nomeET)).setText(nomeditta);
    cdialog.findViewById(R.id.annullaBT).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {cdialog.dismiss(); cdialog = null;} });
    cdialog.findViewById(R.id.confermaBT).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        String nome = ((EditText) cdialog.findViewById(R.id.nomeET)).getText().toString().trim().toUpperCase();
        if(rename_ditta(nome)) {
          cdialog.dismiss();cdialog = null;
        }
      } });
  }

  /**
   * Same duplicate check and 2-to-19 length rule as add_ditta, so confirming the unchanged name
   * shows the name-present toast. After the database renames the current company, its entry is
   * replaced, the list is sorted and rebound, and the renamed entry is selected.
   */
  private boolean rename_ditta(String snome) {
    boolean result = false ;
    String nome = snome.toUpperCase();
      if (nomeditte.contains(nome))  {
        myutil.showToast(R.string.infonomepresente_mcoa);
      } else {
        if (nome.length() >= 2  && nome.length() < 20) {
          if (!ordiniDBoperation.renameDitta(nome)) {
            myutil.showToast(R.string.warnnonpossibile_mcoa);
          }else {
            // indexOf finds the old name, which nomeditta still holds at this point.
            nomeditte.set(nomeditte.indexOf(nomeditta), nome);
            nomeditta = nome;Collections.sort(nomeditte);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(MyOrderFreeActivity.this,R.layout.spinnermedium, nomeditte);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ditteSP.setAdapter(adapter);
            if (nomeditte.isEmpty()) {
              nodataTV.setVisibility(View.VISIBLE);datiTL.setVisibility(View.GONE);
            } else {
              // Setting the flag makes this selection only record the name, without reloading
              // rows, so unsaved edits stay on screen.
              isFirtsDitte=true;     int i = nomeditte.indexOf(nomeditta);
              ditteSP.setSelection(i);
              nodataTV.setVisibility(View.GONE);      datiTL.setVisibility(View.VISIBLE);
              result = true ;
            }
          }
        }else {myutil.showToast(R.string.infonomenvalido_mcoa);}
      }
      return result ;
  }

  /**
   * Deletes the current company from the database and picks the one to show next: the next in the
   * list, or the previous one when the deleted one is last. Deleting the only company empties the
   * table and the helper's data and shows the no-data text. Any refusal or failed delete returns
   * false with nothing changed.
   */
  private boolean delete_ditta() {
    boolean result;
    if (nomeditte.size() <= 0 || nomeditta.trim().isEmpty()) {
      myutil.showToast(R.string.warnnonpossibile_mcoa);result = false;
    }else{
      String ndprec = nomeditta;
      if (ditteSP.getAdapter().isEmpty()){
        result = false;
      }else {
        if (! ordiniDBoperation.deleteDitta()){
          result = false;
        }else {
          int i,selectedIndex;
          int index = ditteSP.getSelectedItemPosition();
          int size = nomeditte.size();
          // index becomes the position to select after removal. For example, in [A, B, C] deleting
          // B keeps index 1, which holds C once B is gone; deleting C sets index 1, which is B.
          if (size<=1){
              nomeditta="";
          } else if (index >= size -1){
              index = size -2;
              nomeditta= nomeditte.get(index);
          }else{
              nomeditta= nomeditte.get((index+1));
          }
          selectedIndex = index;
          // The deleted name is found by its saved copy, since nomeditta already holds the next
          // one.
          i= nomeditte.indexOf(ndprec);
          nomeditte.remove(i);
          ArrayAdapter<String> adapter = new ArrayAdapter<>(MyOrderFreeActivity.this,R.layout.spinnermedium, nomeditte);
          adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
          ditteSP.setAdapter(adapter);
          dbModify(false);
          if (nomeditte.isEmpty()){
            svuotatabella();
            // svuotatabella does not touch nlinee, so it is reset here.
            nlinee = 0 ;
            nodataTV.setVisibility(View.VISIBLE);datiTL.setVisibility(View.GONE);
            result=true;
          }else {
            isFirtsDitte=false;
            ditteSP.setSelection(selectedIndex);
            nodataTV.setVisibility(View.GONE);      datiTL.setVisibility(View.VISIBLE);
            result=true;
          }
        }
      }
    }
    return result;
  }

  /**
   * Blanks all 100 rows and resets the helper's data. The progress bar shows only around this
   * work, and callers reset nlinee themselves.
   */
  private void svuotatabella() {
    wuPB.setVisibility(View.VISIBLE);
    TableRow tr;
    for (int j = 1; j <= 100; j++) {
      tr = (TableRow) datiTL.getChildAt(j);
      ((TextView) tr.getChildAt(0)).setText("");
      ((TextView) tr.getChildAt(1)).setText("");
      ((TextView) tr.getChildAt(2)).setText("");
      ((TextView) tr.getChildAt(3)).setText("");
      ((TextView) tr.getChildAt(4)).setText("");
    }
    ordiniDBoperation.resetDati();
    wuPB.setVisibility(View.GONE);
  }

  @Override public void onStop() {
    super.onStop();
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Override protected void onResume() {
    super.onResume();
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * Closes the database opened in onCreate before the superclass teardown.
   */
  @Override public void onDestroy() {ordiniDBoperation.close(); super.onDestroy(); }

  /**
   * Tapping the help bar leaves help mode. The bar is hidden before the check, so the toast
   * reports help mode as off.
   */
  public void aiutoBar(View v) {
    switch (v.getId()) {
      case R.id.aiutobarTV:{v.setVisibility(View.GONE);
        myutil.showToast((aiutoBarTV.getVisibility() == View.VISIBLE) ? R.string.modalitaaiutoattivata_am : R.string.modalitaaiutodisattivata_am);
        break;}
    }
  }

  /**
   * Keeps the menu for dbModify and refreshWebData. It then applies isModify to the title and the
   * done item, since dbModify acts only once the menu has items.
   */
  @Override  public boolean onCreateOptionsMenu(Menu menu) {
    this.menu= menu;
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_activity_my_order_free, menu);
    String s = toolbar.getTitle().toString().replace(" (*)", "");
    if (isModify) {
      toolbar.setTitle(s.concat(" (*)"));
      toolbar.getMenu().findItem(R.id.done).setVisible(true);
    } else {
      toolbar.setTitle(s);
      toolbar.getMenu().findItem(R.id.done).setVisible(false);
    }
    return true;
  }

  /**
   * Each item first checks help mode: a tap then only leaves help mode and shows that item's help
   * text. Search and new company first ask to save or discard unsaved changes, and a failed save
   * cancels the action.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
    switch (item.getItemId()){
      case R.id.done: {
        if (aiutoBarTV.getVisibility() == View.VISIBLE) {
          aiutoBarTV.setVisibility(View.GONE);MyUtil.showinfoDialog(context, "", getString(R.string.done_am));
        }else{
          if (!nomeditte.isEmpty()){
            // Saving applies only when a company exists, and a snackbar reports the result.
            if(saveDati()) {
              Snackbar.make(findViewById(android.R.id.content), R.string.infodatisalvati_mcoa, Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
              dbModify(false);
            } else {
              Snackbar.make(findViewById(android.R.id.content), R.string.warndatinonsalvati_mcoa, Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
            }
          }
        }
        return true;
      }
      case R.id.vedinote: {        if (aiutoBarTV.getVisibility() == View.VISIBLE) {
        aiutoBarTV.setVisibility(View.GONE);MyUtil.showinfoDialog(context, "", getString(R.string.vedinote_am));return true;
      }else{        if (!nomeditte.isEmpty()) { vedinote(); return true;  }   }       break; }
      case R.id.cercatesto: {
        if (aiutoBarTV.getVisibility() == View.VISIBLE) {
          aiutoBarTV.setVisibility(View.GONE);MyUtil.showinfoDialog(context, "", getString(R.string.cercatesto_am));return true;
        }else{
          if(isModify) {
            AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(context);
            alertDialogBuilder1.setMessage(getString(R.string.warndatimodificati));
            // Only a successful save opens the search; a failed one leaves the current company and
            // its edits as they are.
            alertDialogBuilder1.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                if (saveDati()) {
                  cercatesto();
                  Snackbar.make(findViewById(android.R.id.content), R.string.infodatisalvati_mcoa, Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
                } else {
                  Snackbar.make(findViewById(android.R.id.content), R.string.warndatinonsalvati_mcoa, Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
                }
              }
            });
            alertDialogBuilder1.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                dbModify(false);
                cercatesto();
              }
            });
            alertDialogBuilder1.create();
            alertDialogBuilder1.show();
          }else{
            cercatesto();
          }
          break;
        }
      }
      case R.id.resettabella: {
        if (aiutoBarTV.getVisibility() == View.VISIBLE) {
          aiutoBarTV.setVisibility(View.GONE);MyUtil.showinfoDialog(context, "", getString(R.string.resettabella_am)); return true;
        }else{
          if (!nomeditte.isEmpty()) {
            alertDialogBuilder.setMessage(getString(R.string.warnseisicurocanc_mcoa)) ;
            alertDialogBuilder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog,int id) {
                // The reset blanks the rows and the helper's data and marks the company modified,
                // so the emptied table is written on the next save.
                svuotatabella();dbModify(true);nlinee = 0 ;
               }
            });
            alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
              @Override  public void onClick(DialogInterface dialog, int id) { }
            });
            alertDialogBuilder.create();
            alertDialogBuilder.show();
          }
          break;
        }
      }
      case R.id.nuovaditta: {              if (aiutoBarTV.getVisibility() == View.VISIBLE) {
        aiutoBarTV.setVisibility(View.GONE);MyUtil.showinfoDialog(context, "", getString(R.string.nuovaditta_am));return true;
      }
        if(isModify) {
          alertDialogBuilder = new AlertDialog.Builder(context);
          alertDialogBuilder.setMessage(getString(R.string.warndatimodificati));
          alertDialogBuilder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              if (saveDati()) {
                nuovaditta();
                Snackbar.make(findViewById(android.R.id.content), R.string.infodatisalvati_mcoa, Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
              } else {
                Snackbar.make(findViewById(android.R.id.content), R.string.warndatinonsalvati_mcoa, Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).show();
              }
            }
          });
          alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              dbModify(false);
              nuovaditta();
            }
          });
          alertDialogBuilder.create();
          alertDialogBuilder.show();
        }else{
          nuovaditta();
        }
        break;              }
      case R.id.modificaditta:{        if (aiutoBarTV.getVisibility() == View.VISIBLE)
        { aiutoBarTV.setVisibility(View.GONE);MyUtil.showinfoDialog(context, "", getString(R.string.modificaditta_am));return true;
        }else{        if (! nomeditte.isEmpty()){
          rinominaditta();
        }
        break; }     }
      case R.id.cancelladitta:{              if (aiutoBarTV.getVisibility() == View.VISIBLE) {
        aiutoBarTV.setVisibility(View.GONE);MyUtil.showinfoDialog(context, "", getString(R.string.cancelladitta_am));return true;
      }else{
        if (! nomeditte.isEmpty()) {
          alertDialogBuilder.setMessage(getString(R.string.warnseisicurocancditta_mcoa)) ;
          alertDialogBuilder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
            @Override  public void onClick(DialogInterface dialog,int id) {
              // delete_ditta shows its own toast when it refuses; its return value is not used
              // here.
              delete_ditta();
            }
          });
          alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override  public void onClick(DialogInterface dialog, int id) { }
          });
          alertDialogBuilder.create();
          alertDialogBuilder.show();
        }
        break;}               }
      case R.id.aiutomod: {
        // Shows the help bar, which switches every handler that checks it into help mode for the
        // next tap.
        aiutoBarTV.setVisibility(View.VISIBLE);
        if (aiutoBarTV.getVisibility()== View.GONE)   myutil.showToast(R.string.modalitaaiutodisattivata_am);
        return true;
      }
      default: return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * Formats the picked date as day/month/year with zero padding. monthOfYear counts from 0, so it
   * is incremented: day 5 with month index 2 gives "05/03" before the year. The text goes into the
   * date field of the dialog cdialog holds.
   */
  class mDateSetListener implements DatePickerDialog.OnDateSetListener {
    @Override public void onDateSet(DatePicker view, int myear, int monthOfYear, int dayOfMonth) {
      day = String.format(Locale.ITALY, "%02d", dayOfMonth);
      month = String.format(Locale.ITALY, "%02d", ++monthOfYear);
      year = String.format(Locale.ITALY, "%04d",myear);
      String dateText = day+"/"+month+"/"+year;
      ((TextView) cdialog.findViewById(R.id.dataET)).setText(dateText);
    }
  }
}
