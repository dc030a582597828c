// Stand-in for Google Maps.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final CircleOptions options;
    private final List<Object> map;

    /**
     * Public here, unlike Google Maps, where a Circle comes only from GoogleMap.addCircle.
     */
    public Circle(CircleOptions options, List<Object> map) {
        this.options = options;
        this.map = map;
    }

    public LatLng getCenter() {
        return options.center;
    }

    public double getRadius() {
        return options.radius;
    }

    public void remove() {
        map.remove(this);
    }
}
