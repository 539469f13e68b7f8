// Stand-in for Google Maps SDK (play-services-maps): remembers the map's UI switches.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean compass = true, mapToolbar = true, scroll = true, myLocationButton = true,
            rotate = true, zoom = true;

    UiSettings() {
    }

    /**
     * Each setter here only stores its flag, while the real UiSettings applies it to the map's
     * controls or gestures.
     */
    public void setCompassEnabled(boolean enabled) { compass = enabled; }
    public void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }
    public void setScrollGesturesEnabled(boolean enabled) { scroll = enabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
    public void setRotateGesturesEnabled(boolean enabled) { rotate = enabled; }
    public void setZoomGesturesEnabled(boolean enabled) { zoom = enabled; }

    public boolean isCompassEnabled() { return compass; }
    public boolean isMapToolbarEnabled() { return mapToolbar; }
    public boolean isScrollGesturesEnabled() { return scroll; }
    public boolean isMyLocationButtonEnabled() { return myLocationButton; }
    public boolean isRotateGesturesEnabled() { return rotate; }
    public boolean isZoomGesturesEnabled() { return zoom; }
}
