// Stand-in for Google Maps SDK (play-services-maps): web-mercator conversion between LatLng and
// screen pixels (256 px tiles), for a fixed camera target/zoom and view size.
package com.google.android.gms.maps;

import android.graphics.Point;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final LatLng target;
    private final float zoom;
    private final int width, height;

    Projection(LatLng target, float zoom, int width, int height) {
        this.target = target;
        this.zoom = zoom;
        this.width = width;
        this.height = height;
    }

    static double worldX(double lng) {
        return (lng + 180.0) / 360.0 * 256.0;
    }

    static double worldY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * 256.0;
    }

    /**
     * Only target and zoom are used, so camera bearing and tilt are ignored, unlike the real
     * Projection, which takes them into account.
     */
    public Point toScreenLocation(LatLng location) {
        double scale = Math.pow(2, zoom);
        double x = (worldX(location.longitude) - worldX(target.longitude)) * scale + width / 2.0;
        double y = (worldY(location.latitude) - worldY(target.latitude)) * scale + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double scale = Math.pow(2, zoom);
        double wx = worldX(target.longitude) + (point.x - width / 2.0) / scale;
        double wy = worldY(target.latitude) + (point.y - height / 2.0) / scale;
        double lng = wx / 256.0 * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / 256.0))));
        return new LatLng(lat, lng);
    }
}
