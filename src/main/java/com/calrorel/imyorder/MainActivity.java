package com.calrorel.imyorder;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

import com.calrorel.imyorder.util.MyUtil;
import com.calrorel.imyorder.util.WebUtil;
import com.calrorel.imyorder.util.WebUtil.comandi;
import com.calrorel.imyorder.util.WebUtil.comandiMode;
import com.calrorel.imyorder.util.WebUtil.comandiTipologia;
import com.calrorel.imyorder.util.lgUtil;

import java.util.ArrayList;

/**
 * The start screen: opens the local orders, the Google account, the own cloud orders and the
 * cloud users, and lists the databases that other owners share with this account. When signed in,
 * the customer data is loaded whenever this screen comes to the front; signed out, the list is
 * empty.
 */
public class MainActivity extends AppCompatActivity {

    private static final int LOGIN_CODE = 1;
    private static final int CLOUD_CODE = 2;
    private static final int UTENTI_CODE = 3;
    private MyUtil myUtil;
    private WebUtil webUtil;
    private String pkg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pkg = getPackageName();
        myUtil = new MyUtil(this);
        webUtil = new WebUtil(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        caricaDatiCliente();
    }

    private void caricaDatiCliente() {
        if (new lgUtil(this).isLogin())
            inviaDatiCliente(comandi.LOAD_OR_NEW, "", new WebUtil.WebUtilResponseListener() {
                @Override
                public void state(boolean result, String s, ArrayList<String> data) {
                    if (result)
                        ((ListView) findViewById(R.id.dbextLW)).setAdapter(new coextadapter(myUtil, webUtil));
                    else
                        MyUtil.alertDialog(R.string.ok, s, MainActivity.this);
                }
            });
        else
            ((ListView) findViewById(R.id.dbextLW)).setAdapter(null);
    }

    private void inviaDatiCliente(comandi cl, String param, WebUtil.WebUtilResponseListener rl) {
        webUtil.loaddata(comandiTipologia.DATICLIENTE, cl, comandiMode.MANAGER, "", param, myUtil, new lgUtil(this), rl);
    }

    public void ordiniLocali(View view) {
        startActivity(new Intent(this, MyOrderFreeActivity.class));
    }

    public void accountGoogle(View view) {
        startActivityForResult(new Intent(this, LoginActivity.class), LOGIN_CODE);
    }

    public void ordiniCloud(View view) {
        Intent intent = new Intent(this, MyCloudOrderActivity.class);
        intent.putExtra(pkg + ".dcstato", String.valueOf(webUtil.getStato(myUtil)));
        intent.putExtra(pkg + ".usertype", comandiMode.MANAGER.name());
        intent.putExtra(pkg + ".dbtoaccess", "");
        startActivityForResult(intent, CLOUD_CODE);
    }

    /**
     * The customer data keeps the users as email,rights pairs; the users screen takes the emails
     * and the rights as two lists.
     */
    public void utentiCloud(View view) {
        ArrayList<String> utenti = MyUtil.split(webUtil.getUtenti(myUtil), ",");
        ArrayList<String> email = new ArrayList<>();
        ArrayList<String> diritti = new ArrayList<>();
        for (int i = 0; i + 1 < utenti.size(); i += 2) {
            email.add(utenti.get(i));
            diritti.add(utenti.get(i + 1));
        }
        Intent intent = new Intent(this, impostazioni_cloudActivity.class);
        intent.putExtra(pkg + ".emailutenti", MyUtil.join(email, ","));
        intent.putExtra(pkg + ".dirittiutenti", MyUtil.join(diritti, ","));
        startActivityForResult(intent, UTENTI_CODE);
    }

    /**
     * Users confirmed on the users screen go to the server, then their PC passwords, then the
     * customer data is loaded again (onResume has loaded it already before the change).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == UTENTI_CODE && resultCode == RESULT_OK) {
            final String pwdpc = data.getStringExtra(pkg + ".pwdpc");
            inviaDatiCliente(comandi.UPDATE, data.getStringExtra(pkg + ".utenti"), new WebUtil.WebUtilResponseListener() {
                @Override
                public void state(boolean result, String s, ArrayList<String> resultdata) {
                    if (!result)
                        MyUtil.alertDialog(R.string.ok, s, MainActivity.this);
                    else
                        inviaDatiCliente(comandi.UPDATE_PWDPC, pwdpc, new WebUtil.WebUtilResponseListener() {
                            @Override
                            public void state(boolean result, String s, ArrayList<String> resultdata) {
                                if (result)
                                    caricaDatiCliente();
                                else
                                    MyUtil.alertDialog(R.string.ok, s, MainActivity.this);
                            }
                        });
                }
            });
        }
    }
}
