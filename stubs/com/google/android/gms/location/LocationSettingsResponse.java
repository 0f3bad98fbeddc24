// Stand-in for Google Play services LocationSettingsResponse (not runnable here).
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
