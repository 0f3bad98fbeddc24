// Stand-in for Google Maps (needs Play services, not runnable here): keeps what the app draws without rendering it.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
