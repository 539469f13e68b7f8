// Stand-in for Google Maps SDK (play-services-maps): a marker placed on a GoogleMap.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private float rotation;
    private final String title;
    private boolean visible = true;
    private Object tag;
    private final Runnable onRemove;

    /** Called by GoogleMap.addMarker; onRemove takes the marker off its map. */
    public Marker(MarkerOptions options, Runnable onRemove) {
        this.position = options.getPosition();
        this.rotation = options.getRotation();
        this.title = options.getTitle();
        this.onRemove = onRemove;
    }

    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }
    public LatLng getPosition() { return position; }

    public void setPosition(LatLng latLng) {
        if (latLng == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        position = latLng;
    }

    public float getRotation() { return rotation; }
    public void setRotation(float rotation) { this.rotation = rotation; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public String getTitle() { return title; }

    public void remove() {
        onRemove.run();
    }
}
