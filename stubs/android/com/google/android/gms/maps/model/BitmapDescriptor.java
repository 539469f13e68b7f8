// Stand-in for Google Maps SDK (play-services-maps): refers to a drawable resource used as a marker icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Not in the real API: lets the stand-in GoogleMap decode the icon. */
    public int getResourceId() {
        return resourceId;
    }
}
