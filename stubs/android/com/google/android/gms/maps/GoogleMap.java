// Stand-in for Google Maps SDK (play-services-maps): an in-memory map keeping markers, camera,
// UI settings, style and my-location flag; nothing is rendered.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;

public final class GoogleMap {
    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    private static final float MAX_ZOOM = 21f;

    private final Context context;
    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private final Map<Marker, Bitmap> icons = new IdentityHashMap<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0f, 0f, 0f);
    private boolean myLocationEnabled;
    private OnCameraMoveListener cameraMoveListener;

    GoogleMap(Context context, View view) {
        this.context = context;
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker[] holder = new Marker[1];
        Marker marker = new Marker(options, () -> {
            markers.remove(holder[0]);
            icons.remove(holder[0]);
        });
        holder[0] = marker;
        Bitmap icon = null;
        if (options.getIcon() != null) {
            icon = BitmapFactory.decodeResource(context.getResources(), options.getIcon().getResourceId());
        }
        markers.add(marker);
        icons.put(marker, icon);
        return marker;
    }

    public void clear() {
        for (Marker m : new ArrayList<>(markers)) {
            m.remove();
        }
    }

    public void moveCamera(CameraUpdate update) {
        apply(update);
    }

    /**
     * Jumps at once and notifies the listener a single time, whereas the SDK animates over time
     * and reports camera moves as it goes.
     */
    public void animateCamera(CameraUpdate update) {
        apply(update);
    }

    private void apply(CameraUpdate update) {
        LatLng target = camera.target;
        float zoom = camera.zoom;
        if (update.bounds != null) {
            target = update.bounds.getCenter();
            int w = width() - 2 * update.padding;
            int h = height() - 2 * update.padding;
            // Before layout, the target moves and the zoom is kept; the SDK instead throws
            // IllegalStateException for a bounds update on a map of size 0.
            if (width() > 0 && height() > 0) {
                double dx = Projection.worldX(update.bounds.northeast.longitude)
                        - Projection.worldX(update.bounds.southwest.longitude);
                if (dx < 0) dx += 256.0;
                double dy = Projection.worldY(update.bounds.southwest.latitude)
                        - Projection.worldY(update.bounds.northeast.latitude);
                double zx = dx > 0 ? log2(Math.max(1, w) / dx) : MAX_ZOOM;
                double zy = dy > 0 ? log2(Math.max(1, h) / dy) : MAX_ZOOM;
                zoom = (float) Math.max(0, Math.min(MAX_ZOOM, Math.min(zx, zy)));
            }
        } else {
            if (update.target != null) target = update.target;
            if (update.zoom != null) zoom = Math.max(0, Math.min(MAX_ZOOM, update.zoom));
        }
        camera = new CameraPosition(target, zoom, camera.tilt, camera.bearing);
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }

    private int width() {
        return view == null ? 0 : view.getWidth();
    }

    private int height() {
        return view == null ? 0 : view.getHeight();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera.target, camera.zoom, width(), height());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Stores the flag without any check, whereas the SDK throws SecurityException when
        // location permission is missing.
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public boolean setMapStyle(MapStyleOptions style) {
        if (style == null) {
            return true;
        }
        try {
            new JSONArray(style.getJson());
            return true;
        } catch (JSONException | NullPointerException e) {
            return false;
        }
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }
}
