/*
 * Reads the device's last known position once per start call, trying the GPS provider before the
 * network provider, and stores it in fields that the getters return, so start must run before the
 * getters mean anything.
 */
package teldario.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads the device's current place from the GPS or network provider.
 */
public class GPSTracker {
    private boolean providerFound;
    private double latitude;
    private double longitude;

    @SuppressLint("MissingPermission")
    public void start(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Reset on every call, so it reads false when both providers are off; latitude and
        // longitude are not reset and keep their previous values, zero before any fix.
        providerFound = false;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!manager.isProviderEnabled(provider)) {
                continue;
            }
            providerFound = true;
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    // The first provider with a stored fix wins, so a network fix is used only
                    // when GPS is off or holds no fix.
                    return;
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isProviderFound() {
        return providerFound;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
