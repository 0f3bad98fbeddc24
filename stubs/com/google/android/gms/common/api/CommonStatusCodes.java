// Stand-in for Google Play services CommonStatusCodes (not runnable here): the status code that the service reads.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int RESOLUTION_REQUIRED = 6;
}
