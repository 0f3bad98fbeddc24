// Stand-in for Google Maps (needs Play services, not runnable here): keeps what the app draws without rendering it.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private final LatLng position;

    // Made by GoogleMap.addMarker; owner is the map's list of markers.
    public Marker(List<Marker> owner, LatLng position) {
        this.owner = owner;
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        owner.remove(this);
    }
}
