// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common): the served library only asks the signed Play services host, which cannot exist here.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
