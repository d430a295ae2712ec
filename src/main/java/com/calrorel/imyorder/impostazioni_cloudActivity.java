/*
 * Screen for editing the external users of the cloud database and their rights. The
 * package-prefixed extras emailutenti and dirittiutenti fill a utentiextadapter, which holds the
 * list. aggiungiutente, which a layout can name as an onClick handler, opens a dialog. That dialog
 * checks the email and the optional PC password, rejects duplicates and adds the user to the
 * adapter. The done menu item returns the adapter's serialized users and passwords with RESULT_OK;
 * every other menu item gets the default handling.
 */
package com.calrorel.imyorder;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.calrorel.imyorder.util.MyUtil;
import com.calrorel.imyorder.util.daticliente;

public class impostazioni_cloudActivity extends AppCompatActivity {

    private final Context context = this;
    /**
     * The adapter and views belong to this instance of the screen.
     */
    private utentiextadapter la;
    /**
     * Prefix for every extra key read or written by this screen.
     */
    private String pkg;

    private Toolbar toolbar;
    private ActionBar ab;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        pkg = getPackageName();

        Intent data = getIntent();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_impostazioni_cloud);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ab = getSupportActionBar();
        if (ab == null) finish();

        ab.setTitle(R.string.app_name);
        ab.setSubtitle(R.string.impostazioni_cloud_subtitle_ic);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        listView = (ListView) findViewById(R.id.utentiextLW);
        // Both extras are trimmed and passed to the adapter, which parses them into the list
        // shown.
        listView.setAdapter(la = new utentiextadapter(context, data.getStringExtra(pkg + ".emailutenti").trim(), data.getStringExtra(pkg + ".dirittiutenti").trim()));

    }

    /**
     * Aggiunge un utente esterno al cloud
     *
     * @param view View corrente
     */
    public void aggiungiutente(View view) {

        // Once the list holds EXT_MAX_UTENTI users, the dialog is not opened and a toast explains
        // why.
        if (listView.getAdapter().getCount() >= daticliente.EXT_MAX_UTENTI) {
            MyUtil.showToast(R.string.errmaxutenti, context);
            return;
        }

        // The dialog has no title and a transparent window background, so only the layout's own
        // drawing shows. Back or a tap outside dismisses it without adding anything.
        final Dialog cdialog = new Dialog(context);
        cdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cdialog.setContentView(R.layout.utenteext_dialog);
        cdialog.setCancelable(true);
        cdialog.setCanceledOnTouchOutside(true);

        cdialog.show();

        cdialog.findViewById(R.id.annullaBT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cdialog.dismiss();
            }
        });

        cdialog.findViewById(R.id.confermaBT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The fields are read only when the user confirms, so the dialog holds no state
                // between attempts.
                String user = ((EditText) cdialog.findViewById(R.id.emailutenteET)).getText().toString().trim();
                // A checked read-write radio button gives STATO_READ_WRITE; otherwise the user
                // gets STATO_ONLY_READ.
                boolean diritti = ((RadioButton) cdialog.findViewById(R.id.letturascrittRB)).isChecked();
                String pwdpc = ((EditText) cdialog.findViewById(R.id.pwdpcET)).getText().toString().trim();
                String rppwdpc = ((EditText) cdialog.findViewById(R.id.rppwdpcET)).getText().toString().trim();

                // The email length must lie in [MINCHAR_USER, MAXCHAR_USER), with the upper bound
                // excluded. On any validation failure the dialog stays open so the input can be
                // corrected.
                if ((user.length() < daticliente.MINCHAR_USER) || (user.length() >= daticliente.MAXCHAR_USER)) {
                    MyUtil.showToast(R.string.erremail, context);
                    return;
                }

                // The PC password is optional. If it is empty, both checks are skipped; if not,
                // its length must lie in [MINCHAR_PWDPC, MAXCHAR_PWDPC) and it must match the
                // repeated entry.
                if (!pwdpc.isEmpty()) {
                    if (pwdpc.length() < daticliente.MINCHAR_PWDPC || pwdpc.length() >= daticliente.MAXCHAR_PWDPC) {
                        MyUtil.showToast(R.string.errpwdpc, context);
                        return;
                    }
                    if (!pwdpc.equals(rppwdpc)) {
                        MyUtil.showToast(R.string.errpwdpcdiv, context);
                        return;
                    }
                }

                // An email already in the list is rejected and the dialog stays open.
                if (la.containuser(user)) {
                    MyUtil.showToast(R.string.erruserpres, context);
                } else {
                    int vdiritti = (diritti ? daticliente.STATO_READ_WRITE : daticliente.STATO_ONLY_READ);
                    la.addUtente(user, vdiritti, pwdpc);
                    // Refreshes the ListView so that the new row appears at once.
                    la.notifyDataSetChanged();
                    cdialog.dismiss();
                    MyUtil.showToast(R.string.operazioneeseguita_ic, context);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_impostazioni_cloud, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret;

        switch (item.getItemId()) {
            case R.id.done:
                // Returns the list serialized by the adapter's UtentitoString and PwdpctoString,
                // under the package-prefixed keys utenti and pwdpc.
                Intent data = new Intent();
                data.putExtra(pkg + ".utenti", la.UtentitoString());
                data.putExtra(pkg + ".pwdpc", la.PwdpctoString());
                setResult(RESULT_OK, data);
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

}
