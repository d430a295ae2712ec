/* Stand-in for Google Play services' status (see com.google.android.gms.auth.api.Auth). */
package com.google.android.gms.common.api;

public class Status {

    public static final int SUCCESS = 0;
    private final int code;

    public Status(int code) {
        this.code = code;
    }

    public boolean isSuccess() {
        return code == SUCCESS;
    }
}
