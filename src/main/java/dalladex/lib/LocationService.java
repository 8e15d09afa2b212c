/*
 * Runs location tracking as a service driven by start commands carrying a LOCATION_EVENT extra.
 * onCreate builds a one-second, high-accuracy request and a broadcast PendingIntent. A start event
 * resets SpeedMonitor's limits and registers that request. Each location event copies fix fields
 * into the shared tracker and runs its warmup, limit, distance and alert steps. Location events
 * are ignored until a start event has set requestingUpdates. releaseResources is reached from
 * onDestroy, onTaskRemoved and stopService; it removes updates, drops the tracker and clears the
 * static instance.
 */
package dalladex.lib;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.lang.ref.SoftReference;

/**
 * Foreground service that requests fused location updates, delivered as broadcasts to
 * LocationBroadcastReceiver. Start commands carry a LOCATION_EVENT extra: start, stop and location
 * events are dispatched here and feed SpeedMonitor.
 */
public class LocationService extends Service {
    /**
     * These serve as switch case labels in onStartCommand, so they must stay final with constant
     * initialisers. The value 1 and any other unmatched value fall through with no action.
     */
    private final int eventInit = 1;
    private final int eventStart = 2;
    private final int eventLocation = 3;
    private final int eventStop = 4;
    /**
     * Held softly and set in onCreate only when null; releaseResources sets it back to null.
     */
    private static SoftReference<LocationService> instance;
    private boolean requestingUpdates = false;
    private String lastUpdatedTime;
    private Notification notification;
    private LocationRequest locationRequest;
    private Location lastLocation;
    private PendingIntent pendingIntent;
    private
    Bundle savedState;
    private byte serviceState = -1;
    /**
     * Created in onCreate from the application context, then released and nulled in
     * releaseResources. Every start and location event checks it for null.
     */
    private SpeedMonitor locationTracker = null;
    private FusedLocationProviderClient fusedClient = null;

    public LocationService() {
        super();
    }

    /**
     * fusedClient and pendingIntent are kept, so a second call removes updates again. The tracker
     * is released only once because it is nulled here.
     */
    private void releaseResources() {

        if (fusedClient != null) {
            if (pendingIntent != null) {
                try {
                    // Failures are printed and swallowed so that the tracker release and instance
                    // reset below still run.
                    fusedClient.removeLocationUpdates(pendingIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        requestingUpdates = false;

        // Pairs with the startForeground calls in onCreate and on start events, which are gated by
        // the same flag.
        if (DriverMonitor.foregroundMode)
            stopForeground(true);

        if (locationTracker != null) {
            locationTracker.release();
            locationTracker = null;
        }

        instance = null;
    }

    @Override
    public void onDestroy() {
        releaseResources();
        super.onDestroy();
        stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        releaseResources();
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (DriverMonitor.foregroundMode) {
            notification = NotificationHelper.buildDriverNotification(this);
            // 4444 is the notification id also used on start events, so both calls update the same
            // foreground notification.
            startForeground(4444, notification);
        }

        if (instance == null) {
            instance = new SoftReference(this);
        }

        serviceState = 1;
        fusedClient = LocationServices.getFusedLocationProviderClient(this);

        if (locationTracker == null)
            locationTracker = new SpeedMonitor(getApplicationContext());

        lastUpdatedTime = "";
        savedState = new Bundle();

        if (savedState != null) {
            savedState.keySet().contains("requesting-location-updates-key");

            if (savedState.keySet().contains("location-key")) {
                lastLocation = savedState.getParcelable("location-key");
            }

            if (savedState.keySet().contains("last-updated-time-string-key")) {
                lastUpdatedTime = savedState.getString("last-updated-time-string-key");
            }
        }

        if (locationRequest == null)
            locationRequest = new LocationRequest();

        // Fixes are requested every 1000 ms and accepted as often as every 500 ms. Every start
        // event reuses this request.
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(500);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        Intent intent = new Intent(this, LocationBroadcastReceiver.class);
        // Fixes arrive as broadcasts to LocationBroadcastReceiver, not as callbacks here.
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this intent, so this one is
        // what removeLocationUpdates later receives.
        pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);

        // A null intent arrives when the system restarts the sticky service; nothing is
        // dispatched.
        if (intent == null)
            return Service.START_STICKY;

        // A missing extra yields 0, which matches no case.
        int eventType = intent.getIntExtra("LOCATION_EVENT", 0);
        switch (eventType) {
            case eventStart: {

                if (DriverMonitor.foregroundMode) {
                    notification = NotificationHelper.buildDriverNotification(this);
                    startForeground(4444, notification);
                }

                if (locationTracker != null) {
                    locationTracker.reset();

                    locationTracker.lastSaveTime = SystemClock.elapsedRealtime();
                    // The default limit is 80, or 120 when useHighSpeedLimit is set. A non-null
                    // AppConfig instance overrides both below.
                    locationTracker.prevSpeedLimit = 80;

                    if (AppConfig.useHighSpeedLimit) {
                        locationTracker.prevSpeedLimit = 120;
                    }

                    locationTracker.speedLimit = locationTracker.prevSpeedLimit;
                    locationTracker.warmingUp = true;

                    AppConfig config = AppConfig.getInstance();
                    // With a config but no speedSettings, the limit becomes 120 and warmup stays
                    // on. With speedSettings at 50 mph, the limit is (int)(50 * 1.61 + 0.5) =
                    // (int)81.0 = 81.
                    if (config != null) {
                        // configured limit is converted from mph to km/h and rounded
                        locationTracker.prevSpeedLimit = config.speedSettings != null ? (int) ((config.speedSettings.speedLimitMph * 1.61f) + 0.5f) : 120;
                        locationTracker.speedLimit = locationTracker.prevSpeedLimit;
                        locationTracker.warmingUp = config.speedSettings != null ? config.speedSettings.warmupEnabled : true;
                    }

                    locationTracker.enabled = true;
                }

                if (fusedClient != null)
                    try {
                        // Without location permission this throws SecurityException. It is
                        // reported through DriverMonitor.fireEvent with -114 only when a callback
                        // is registered.
                        fusedClient.requestLocationUpdates(locationRequest, pendingIntent);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                        if (DriverMonitor.eventCallback != null)
                            DriverMonitor.fireEvent(-114, 0, 0);
                    }

                requestingUpdates = true;
                break;
            }
            case eventStop: {

                // The stop is posted to the main looper. stopSelfResult stops the service only if
                // startId is still the latest start id, so a start command arriving meanwhile
                // keeps it running.
                Handler handler = new Handler(getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopForeground(true);
                        stopSelfResult(startId);
                    }
                });
                break;
            }
            case eventLocation: {

                if (!requestingUpdates)
                    break;

                Location location = intent.getParcelableExtra("LocationService.LOCATION");

                SpeedMonitor tracker = locationTracker;
                if (tracker == null || location == null)
                    break;

                // The tracker is published as SpeedMonitor.instance whenever no live reference
                // exists, for example after the soft reference was cleared.
                if (SpeedMonitor.instance == null || SpeedMonitor.instance.get() == null)
                    SpeedMonitor.instance = new SoftReference(tracker);

                if (!tracker.enabled)
                    break;

                // One elapsed-realtime timestamp is taken per fix and reused for the peak times,
                // the speed buffer, lastLocationTime and activityTime.
                tracker.pendingPlateTime = SystemClock.elapsedRealtime();
                float longitude = 0, latitude = 0, bearing = 0, altitude = 0, speed = -1.0f, accuracy = 0;
                boolean accurate = false, hasSpeed = false;

                if (location != null) {
                    longitude = (float) location.getLongitude();
                    latitude = (float) location.getLatitude();
                    speed = location.getSpeed();
                    bearing = location.getBearing();
                    altitude = (float) location.getAltitude();
                    accuracy = location.getAccuracy();

                    // A fix is accurate only when it reports an accuracy of at most 50 m. An
                    // accuracy of 50.0 passes; 50.1 or no accuracy fails.
                    accurate = location.hasAccuracy() && accuracy <= 50.0f;
                    hasSpeed = location.hasSpeed();

                    tracker.peakStartTime = tracker.pendingPlateTime;

                    // Accurate fixes store latitude and longitude in maxYAccel and maxXAccel;
                    // other fixes set both to -1.
                    if (accurate) {
                        tracker.maxYAccel = latitude;
                        tracker.maxXAccel = longitude;
                    } else {
                        tracker.maxYAccel = -1.0f;
                        tracker.maxXAccel = -1.0f;
                    }

                    tracker.peakEndTime = tracker.peakStartTime;

                    // A fix without speed gets -1, so the fallback below swaps in the stored
                    // speed. After a fix at 12.5 m/s, a speedless fix reuses 12.5.
                    if (!hasSpeed)
                        speed = -1.0f;

                    // Warmup and the speed limit update only while neither moving nor stopped is
                    // confirmed.
                    if (!tracker.movingConfirmed && !tracker.stoppedConfirmed) {
                        tracker.updateWarmup(tracker.pendingPlateTime);
                        tracker.updateSpeedLimit(speed, tracker.pendingPlateTime);
                    }
                }

                // computeSpeedLimit runs only when DriverMonitor has an event callback.
                if (DriverMonitor.eventCallback != null)
                    SpeedMonitor.computeSpeedLimit();

                // without a reported speed, fall back to the last known one
                if (!hasSpeed && speed < 0.0f)
                    speed = tracker.maxXYAccel;
                else
                    tracker.maxXYAccel = speed;

                // Once motion is confirmed, this block is skipped; only the accurate-fix sensor
                // fields below still change.
                if (!tracker.movingConfirmed) {
                    if (!tracker.stoppedConfirmed) {
                        tracker.speedBuffer[tracker.speedBufferIndex] = speed;
                        tracker.speedBufferPos[tracker.speedBufferIndex] = tracker.pendingPlateTime;
                        // speedBuffer works as a ring of 10. The index wraps from 9 back to 0, so
                        // the oldest sample is overwritten, and both sample arrays need at least
                        // 10 slots.
                        tracker.speedBufferIndex = (tracker.speedBufferIndex + 1) % 10;
                    }

                    // These fields are written as one block under speedLock, and the same fields
                    // feed checkAlert below. gpsSpeed and hasGpsFix stop changing once stopping is
                    // confirmed.
                    synchronized (tracker.speedLock) {
                        tracker.currentSpeed = longitude;
                        tracker.currentHeading = latitude;
                        tracker.curLat = -1.0f;
                        tracker.curLon = bearing;
                        tracker.prevRawAccel = altitude;
                        tracker.smoothedAccel = accuracy;
                        if (!tracker.stoppedConfirmed) {
                            tracker.gpsSpeed = speed;
                            tracker.hasGpsFix = hasSpeed;
                        }
                    }

                    tracker.lastLocationTime = tracker.pendingPlateTime;
                    // activityTime advances only for fixes with speed while stopping is not
                    // confirmed.
                    if ((hasSpeed) && (!tracker.stoppedConfirmed))
                        tracker.activityTime = tracker.pendingPlateTime;

                    // Distance accumulates only on accurate fixes, using the timestamp just
                    // stored.
                    if (accurate)
                        tracker.accumulateDistance(tracker.lastLocationTime);

                    tracker.checkAlert(tracker.lastLocationTime, tracker.currentHeading, tracker.currentSpeed, tracker.gpsSpeed, tracker.curLon, tracker.smoothedAccel);
                }

                // This runs whatever the motion state. sendFirstLocation is called on every
                // accurate fix, after the sensor fields are set.
                if (accurate) {
                    tracker.sensorX = latitude;
                    tracker.sensorY = longitude;
                    tracker.sensorPrevY = accuracy;
                    tracker.sensorPrevX = bearing;
                    tracker.sensorPrevZ = altitude;
                    tracker.sensorZ = speed;

                    tracker.sendFirstLocation();
                }

                break;
            }
        }

        return Service.START_STICKY;
    }

    @Override
    public boolean stopService(Intent name) {
        releaseResources();
        // Resources are released before delegating. If the service is then destroyed, onDestroy
        // calls releaseResources again.
        return super.stopService(name);
    }
}
