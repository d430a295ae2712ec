/* Stand-in for Google sign-in's account (see Auth): name, email and id of the chosen account. */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String displayName;
    private final String email;
    private final String id;

    public GoogleSignInAccount(String displayName, String email, String id) {
        this.displayName = displayName;
        this.email = email;
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getId() {
        return id;
    }
}
