/*
 * Lets the user sign in with a Google account or revoke the app's access, and reports the outcome
 * to the calling screen as RESULT_OK or RESULT_CANCELED. onCreate reads the stored login state
 * through lgUtil to show either the sign-in button or the revoke button. It also builds an
 * auto-managed GoogleApiClient that requests the account id and email. Sign-in launches the Google
 * sign-in intent, and onActivityResult hands the SIGN_IN_CODE result to handleSignInResult, which
 * saves the account through lgUtil. Revoking asks for confirmation first and clears the stored
 * login only when the revoke call succeeds.
 */
package com.calrorel.imyorder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrorel.imyorder.util.MyUtil;
import com.calrorel.imyorder.util.lgUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";
    /**
     * Request code that lets onActivityResult tell the sign-in reply apart from any other result.
     */
    private static final int SIGN_IN_CODE = 9001;
    /**
     * Built in the constructor so that it already exists in every callback; here it is only used
     * to show toasts.
     */
    private MyUtil myUtil;

    private Context context;

    private GoogleApiClient mGoogleApiClient;

    private SignInButton btnSignIn;
    private Button btnRevokeAccess;
    private ProgressBar progressbar;
    private TextView informativaTW;
    /**
     * Read once in onCreate and used only to choose which of the two buttons is visible.
     */
    private boolean isUserLogin;

    public LoginActivity(){
        myUtil = new MyUtil(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // context is set before super.onCreate. The lgUtil instances created later
        // inside callbacks read it.
        context = this;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // A signed-in user sees only the revoke button; anyone else sees only the sign-in button.
        isUserLogin = (new lgUtil(context)).isLogin();

        btnSignIn = (SignInButton) findViewById(R.id.btn_sign_in);
        btnRevokeAccess = (Button) findViewById(R.id.btn_revoke_access);
        progressbar = (ProgressBar) findViewById(R.id.progressBar);
        informativaTW = (TextView) findViewById(R.id.informativaTW);

        btnSignIn.setVisibility(isUserLogin ? View.GONE : View.VISIBLE);
        btnRevokeAccess.setVisibility(isUserLogin ? View.VISIBLE : View.GONE);

        // Asks for the id and email on top of the default sign-in, because handleSignInResult
        // stores getDisplayName, getEmail and getId.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestId()
                .requestEmail()
                .build();

        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle.
        // If the connection fails, the listener shows a toast, reports RESULT_CANCELED and closes
        // the screen.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

                        myUtil.showToast(R.string.common_google_play_services_api_unavailable_text);
                        LoginActivity.this.setResult(RESULT_CANCELED);
                        finish();

                    }
                })
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress bar is shown before the sign-in screen opens. On the sign-in path
                // it is never hidden again, because handleSignInResult always finishes the
                // activity.
                progressbar.setVisibility(View.VISIBLE);
                signIn();
            }
        });

        btnRevokeAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                revokeAccess();
            }
        });

    }

    public void signIn() {
        // The intent comes from the client configured with gso, so the returned account carries
        // the id and email.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, SIGN_IN_CODE);
    }

    private void revokeAccess() {

        // Only the positive button revokes access. The negative button does nothing, and
        // cancelling the dialog leaves the activity open without setting a result.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setInverseBackgroundForced(true);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setMessage(R.string.warnrevoke);
        alertDialogBuilder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                progressbar.setVisibility(View.VISIBLE);
                // The callback runs asynchronously. Local login data is cleared with
                // lgUtil.signout only when the server-side revoke succeeds; a failure keeps it and
                // reports RESULT_CANCELED.
                Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
                        new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {


                                if (status.isSuccess()) {

                                    (new lgUtil(context)).signout();
                                    myUtil.showToast(R.string.infoituoidaticanc);
                                    LoginActivity.this.setResult(RESULT_OK);
                                } else {

                                    myUtil.showToast(R.string.errservicenot);
                                    LoginActivity.this.setResult(RESULT_CANCELED);

                                }
                                // The screen closes whether the revoke succeeded or failed.
                                finish();
                            }

                        });


            }
        });
        alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id){
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for any other request code only hide the progress bar and leave the activity
        // open.
        if (requestCode == SIGN_IN_CODE) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else {
            progressbar.setVisibility(View.GONE);
        }

    }

    @Override
    public void onBackPressed(){
        // Pressing back counts as a cancellation, so the caller always receives RESULT_CANCELED
        // here.
        setResult(RESULT_CANCELED);
        finish();
    }

    private void handleSignInResult(GoogleSignInResult result) {

        // On success, the display name, email and id are stored through lgUtil.setData and the
        // result is RESULT_OK. Otherwise the screen reports RESULT_CANCELED; both branches then
        // finish.
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            lgUtil mylgUtil = new lgUtil(context);
            mylgUtil.setData(acct.getDisplayName(),acct.getEmail(),acct.getId());
            myUtil.showToast(R.string.infoaccountok);
            LoginActivity.this.setResult(RESULT_OK);
        } else {
            myUtil.showToast(R.string.common_google_play_services_api_unavailable_text);
            LoginActivity.this.setResult(RESULT_CANCELED);
        }
        finish();
    }


    /**
     * Apre link fisico
     * @param view View
     */
    public void linkPrivacy(View view)
    {
        // Public and taking a View so that a layout can name it as an onClick handler; it opens
        // the privacy page with ACTION_VIEW.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appsite.example/documenti/termini_privacy_CO.html"));
        startActivity(intent);
    }
}
