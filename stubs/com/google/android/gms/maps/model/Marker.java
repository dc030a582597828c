// Stand-in for Google Maps.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Object> map;
    private LatLng position;

    public Marker(MarkerOptions options, List<Object> map) {
        this.map = map;
        // Drops the options' icon, which Google Maps would draw the marker with.
        position = options.position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        map.remove(this);
    }
}
