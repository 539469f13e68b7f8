package f.c.b;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Moves a map marker.
 */
public class b_2 {

    /**
     * Places marker at to, turned to bearing; hide takes it off the view.
     */
    public static void a(GoogleMap map, Marker marker, LatLng to, boolean hide, float bearing) {
        marker.setPosition(to);
        marker.setRotation(bearing);
        marker.setVisible(!hide);
    }
}
