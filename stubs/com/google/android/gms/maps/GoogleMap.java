// Stand-in for Google Maps.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.*;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    final List<Object> shapes = new ArrayList<>();

    public void setMapType(int type) {
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, shapes);
        shapes.add(circle);
        return circle;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, shapes);
        shapes.add(marker);
        return marker;
    }

    /**
     * Does nothing here; Google Maps moves the view.
     */
    public void moveCamera(CameraUpdate update) {
    }
}
