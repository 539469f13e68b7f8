package teldario.utils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Moves a map marker.
 */
public class MarkerMover {

    /**
     * Places marker at to, turned to bearing; hide takes it off the view.
     */
    public static void move(GoogleMap map, Marker marker, LatLng to, boolean hide, float bearing) {
        marker.setPosition(to);
        marker.setRotation(bearing);
        marker.setVisible(!hide);
    }
}
