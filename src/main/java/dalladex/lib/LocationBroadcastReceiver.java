package dalladex.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;

import com.google.android.gms.location.LocationResult;

public class LocationBroadcastReceiver extends BroadcastReceiver {
    /**
     * Kept on this instance across broadcasts, so a broadcast without a result resends the
     * previous fix.
     */
    private Location lastLocation = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            if (LocationResult.hasResult(intent)) {
                LocationResult result = LocationResult.extractResult(intent);
                if (result != null) {
                    lastLocation = result.getLastLocation();
                }
            }
        }
        // Nothing is sent until at least one location has been received.
        if(lastLocation != null) {

            Intent serviceIntent = new Intent(context, LocationService.class);
            serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The service receives event code 3 together with the location under the
            // LocationService.LOCATION key.
            serviceIntent.putExtra("LOCATION_EVENT", 3);
            serviceIntent.putExtra("LocationService.LOCATION", lastLocation);
            // From API 26, a background start needs startForegroundService. The service then
            // calls startForeground only in foreground mode, which a running monitor always has
            // there, so without it no location is sent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (DriverMonitor.foregroundMode)
                    context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
    }
}
