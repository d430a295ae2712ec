package com.calrorel.imyorder;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.calrorel.imyorder.util.lgUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The Google account screen (S1-S3), with the sign-in stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void accedeESalvaLAccount() {
        LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
        a.findViewById(R.id.btn_sign_in).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());

        a = Robolectric.setupActivity(LoginActivity.class);
        a.findViewById(R.id.btn_sign_in).performClick();
        picker = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, "mario.rossi@example.com")
                .putExtra("displayName", "Mario Rossi").putExtra("id", "1234567890"));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        lgUtil account = new lgUtil(RuntimeEnvironment.getApplication());
        assertTrue(account.isLogin());
        assertEquals("Mario Rossi", account.getNome());
        assertEquals("1234567890", account.getID());
    }

    @Test
    public void revocaDopoConfermaCancellaLAccount() {
        new lgUtil(RuntimeEnvironment.getApplication()).setData("Mario", "mario.rossi@example.com", "1234567890");
        LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
        a.findViewById(R.id.btn_revoke_access).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertFalse(new lgUtil(RuntimeEnvironment.getApplication()).isLogin());
    }

    @Test
    public void informativaApreIlBrowser() {
        LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
        a.findViewById(R.id.informativaTW).performClick();
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://www.appsite.example/documenti/termini_privacy_CO.html"), browser.getData());
    }
}
