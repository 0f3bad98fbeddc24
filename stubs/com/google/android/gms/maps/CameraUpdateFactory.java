// Stand-in for Google Maps (needs Play services, not runnable here): keeps what the app draws without rendering it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    // Size and padding only shape the real camera; the stand-in keeps the bounds.
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(bounds);
    }
}
