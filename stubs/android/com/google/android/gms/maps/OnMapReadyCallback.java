// Stand-in for Google Maps SDK (play-services-maps): callback receiving the map once it is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
