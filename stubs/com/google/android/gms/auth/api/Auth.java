/*
 * Stand-in for Google sign-in (Google Play services), which is not rebuilt here: only the members
 * LoginActivity calls. The account picker is the device's own (AccountManager); its answer names
 * the account, and revoking access always succeeds.
 */
package com.google.android.gms.auth.api;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {

    public static final String GOOGLE_SIGN_IN_API = "Auth.GOOGLE_SIGN_IN_API";
    public static final SignInApi GoogleSignInApi = new SignInApi();

    private Auth() {
    }

    public static final class SignInApi {

        /** The device's account picker, limited to Google accounts. */
        public Intent getSignInIntent(GoogleApiClient client) {
            return AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                    null, null, null, null);
        }

        public PendingResult<Status> revokeAccess(GoogleApiClient client) {
            return new PendingResult<>(new Status(Status.SUCCESS));
        }

        /**
         * The picker's answer carries the account's email (AccountManager.KEY_ACCOUNT_NAME), and
         * the extras "displayName" and "id"; without an email the sign-in failed.
         */
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (email == null) return new GoogleSignInResult(null);
            return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra("displayName"),
                    email, data.getStringExtra("id")));
        }
    }
}
