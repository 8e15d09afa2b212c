package dalladex.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

/** Sensor and speed processing: the mount angles from the accelerometer, and the speeding alert. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MotionAndSpeedTest {
    @After
    public void tearDown() {
        DriverMonitor.eventCallback = null;
        UserConfig.clearInstance();
        SpeedMonitor.instance = null;
    }

    private static SensorEvent accel(SensorManager sensors, float x, float y, float z) {
        return SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] { x, y, z }).setTimestamp(SystemClock.elapsedRealtimeNanos()).build();
    }

    @Test
    public void accelerometerSamplesGiveTheMountAnglesAndItsStability() {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensors);
        shadow.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Bundle extras = new Bundle();
        extras.putInt("SensorService.SENSORENABLE", 1);
        extras.putInt("SensorService.FOR_DRIVING_DETECT", 1);
        extras.putInt("SensorService.FORCALIBRATION", 1);
        SensorCollector collector = new SensorCollector(app, extras);
        DrivingMotionTracker tracker = collector.sampler;
        try {
            // a phone standing upright in its mount (gravity along x): 600 samples at 50 Hz
            for (int i = 0; i < 600; i++) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(20));
                shadow.sendSensorEventToListeners(accel(sensors, 9.81f, 0f, 0f));
            }
            assertEquals(600, tracker.sampleCount);
            float[] angles = new float[3];
            tracker.getOrientation(angles);
            assertArrayEquals(new float[] { 0f, 0f, -90f }, angles, 0f);
            assertTrue(tracker.isStable(12));
            // lying flat, it no longer counts as stable
            for (int i = 0; i < 600; i++) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(20));
                shadow.sendSensorEventToListeners(accel(sensors, 0f, 0f, 9.81f));
            }
            assertFalse(tracker.isStable(1));
        } finally {
            tracker.shutdown();
        }
    }

    private static Intent locationEvent(Context context, float speedMps) {
        Location location = new Location("gps");
        location.setLatitude(37.0);
        location.setLongitude(-122.0);
        location.setAccuracy(5f);
        location.setSpeed(speedMps);
        return new Intent(context, LocationService.class).putExtra("LOCATION_EVENT", 3)
                .putExtra("LocationService.LOCATION", location);
    }

    @Test
    public void speedingOverTheLimitAfterWarmupFiresOneAlert() {
        Application app = RuntimeEnvironment.getApplication();
        final List<int[]> events = new ArrayList<int[]>();
        DriverMonitor.eventCallback = new DriverMonitor.EventCallback() {
            @Override
            public void evntCallBackFunc(int code, int info1, int info2) {
                if (code == -12)
                    events.add(new int[] { info1, info2 });
            }
        };
        UserConfig.clearInstance();
        new UserConfig(app, "auth", "writeDbFleet"); // upper speed 75 mph
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        try {
            service.onStartCommand(new Intent(app, LocationService.class).putExtra("LOCATION_EVENT", 2), 0, 1);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(150));
            // 36 m/s = 130 km/h against 75 mph = 120 km/h: 6 mph over
            service.onStartCommand(locationEvent(app, 36f), 0, 2);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
            service.onStartCommand(locationEvent(app, 36f), 0, 3); // within two minutes: no repeat
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, events.size());
            assertArrayEquals(new int[] { 120, 6 }, events.get(0));
        } finally {
            service.onDestroy();
        }
    }
}
