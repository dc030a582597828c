// Stand-in for Google Maps.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    LatLng center;
    double radius;
    /**
     * Stays 0 when unset, unlike Google Maps, whose default stroke color is black.
     */
    int strokeColor;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }
}
