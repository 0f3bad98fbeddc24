// Stand-in for Google Play services LocationSettingsStates (not runnable here): reads a GPS-usable flag from the result.
package com.google.android.gms.location;

import android.content.Intent;

public class LocationSettingsStates {
    private final boolean gpsUsable;

    private LocationSettingsStates(boolean gpsUsable) {
        this.gpsUsable = gpsUsable;
    }

    public static LocationSettingsStates fromIntent(Intent intent) {
        return new LocationSettingsStates(intent.getBooleanExtra("com.google.android.gms.location.LOCATION_SETTINGS_STATES", false));
    }
}
