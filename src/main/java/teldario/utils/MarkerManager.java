/*
 * Collects map markers in the order they are added; getMarkers returns the live list itself, so
 * changes a caller makes show up here.
 */
package teldario.utils;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * The markers placed on the map.
 */
public class MarkerManager {
    private final List<Marker> markers = new ArrayList<>();

    public List<Marker> getMarkers() {
        return markers;
    }

    public void addMarker(Marker marker) {
        markers.add(marker);
    }
}
