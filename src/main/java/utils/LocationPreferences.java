/*
 * Reads and writes one boolean flag in the default shared preferences, false until first set, so
 * it survives process restarts.
 */
package utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Whether location updates are requested, kept in the app's shared preferences.
 */
public class LocationPreferences {
    private static final String KEY_REQUESTING_UPDATES = "requesting_location_updates";

    public static boolean requestingUpdates(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_REQUESTING_UPDATES, false);
    }

    public static void setRequestingUpdates(Context context, boolean requesting) {
        // apply writes to disk asynchronously, while the in-memory value changes at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_REQUESTING_UPDATES, requesting).apply();
    }
}
