// Stand-in for Google Play services location: checks the device location settings through
// LocationManager; GPS off yields a ResolvableApiException opening the system location settings.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        TaskCompletionSource<LocationSettingsResponse> source = new TaskCompletionSource<>();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The request is ignored here: only the GPS provider decides, while Play services checks
        // what the given requests need. The task also completes at once.
        if (lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            source.setResult(new LocationSettingsResponse());
        } else {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            Status status = new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location settings are not satisfied", pi);
            source.setException(new ResolvableApiException(status));
        }
        return source.getTask();
    }
}
