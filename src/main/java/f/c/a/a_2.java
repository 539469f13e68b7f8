package f.c.a;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * The markers placed on the map.
 */
public class a_2 {
    private final List<Marker> a = new ArrayList<>();

    public List<Marker> a() {
        return a;
    }

    public void b(Marker marker) {
        a.add(marker);
    }
}
