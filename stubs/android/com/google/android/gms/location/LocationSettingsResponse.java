// Stand-in for Google Play services location: result of a successful settings check.
package com.google.android.gms.location;

public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }

    @Override
    public String toString() {
        return "LocationSettingsResponse{gps=enabled}";
    }
}
