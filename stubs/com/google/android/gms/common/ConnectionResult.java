/* Stand-in for Google Play services' connection result (see Auth): the stand-in never fails. */
package com.google.android.gms.common;

public class ConnectionResult {
}
