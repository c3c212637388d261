// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common): the two
// result codes the plug-in compares against.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
