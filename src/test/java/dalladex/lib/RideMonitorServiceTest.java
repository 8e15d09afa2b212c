package dalladex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.SurfaceView;
import android.view.WindowManager;

import dashcam.Dashcam;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * DriverMonitor binds RideMonitorService, whose licence check refuses; behind the check, the
 * commands ServiceMessageHandler applies to AppConfig.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RideMonitorServiceTest {
    private Application app;
    private Dashcam camera;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric creates and binds the manifest's service itself, as Android would.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("robolectric.bindRealServices");
        AppConfig config = AppConfig.getInstance();
        AppConfig.controllerRef = null; // threads still running find no controller to make trip stores for
        if (config != null) {
            config.stop();
            config.shutdown(); // as RideMonitorService releases it, with the trip stores it registered
        }
        AppConfig.overlayView = AppConfig.altOverlayView = null;
        System.clearProperty("dalladex.lib.cameraPort");
        System.clearProperty("dalladex.lib.cameraHostWifi");
        if (camera != null)
            camera.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void licenceCheckRefusesAndTheClientIsTold() {
        final List<Integer> codes = new ArrayList<Integer>();
        DriverMonitor monitor = new DriverMonitor(app, "fleet-key", (byte) 3, 0, true, 1, "title", "text");
        assertEquals(0, monitor.addCallBack(new DriverMonitor.EventCallback() {
            @Override
            public void evntCallBackFunc(int code, int info1, int info2) {
                codes.add(code);
            }
        }));
        idle();

        assertTrue(monitor.initialized);
        assertFalse(monitor.pendingReset);
        assertTrue(codes.toString(), codes.contains(-90));
        assertTrue(codes.toString(), codes.contains(-97));
        assertNull(AppConfig.getInstance());
    }

    /** AppConfig and its handler as RideMonitorService has them after a passed check. */
    private AppConfig passedConfig() {
        AppConfig config = new AppConfig(app);
        config.initServices();
        AppConfig.controllerRef = new SoftReference<AppConfig>(config);
        return config;
    }

    private static void send(ServiceMessageHandler handler, int what, Bundle data) {
        Message msg = Message.obtain(null, what, 0, 0);
        if (data != null)
            msg.setData(data);
        handler.handleMessage(msg);
        idle();
    }

    /** The sensor-processing threads (DrivingMotionTracker's) alive now. */
    private static List<Thread> sensorThreads() {
        List<Thread> threads = new ArrayList<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("sensorProcThreadInstance") && thread.isAlive())
                threads.add(thread);
        return threads;
    }

    @Test
    public void startCommandSetsTheConfigurationAndTheRideRunsUntilStop() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD })
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        // the phone is on the network of the camera (the dashcam stand-in), which connects during the ride
        camera = Dashcam.start(0);
        System.setProperty("dalladex.lib.cameraPort", Integer.toString(camera.port()));
        System.setProperty("dalladex.lib.cameraHostWifi", "127.0.0.1");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiCameraConnectionTest.joinNetwork(wifi, "CAM-SSID");
        List<Thread> sensorThreads = sensorThreads();
        AppConfig config = passedConfig();
        ServiceMessageHandler handler = new ServiceMessageHandler(config, app);
        Bundle data = new Bundle();
        data.putStringArrayList("AllStringList", new ArrayList<String>(Arrays.asList(
                "trip-7", "driver-info", "key", "group", "region", "CAM-SSID", "secret", "mail", "cust", "name")));
        data.putIntegerArrayList("AllIntList", new ArrayList<Integer>(Arrays.asList(3, 0, 2, 55, 1, 4, 1, 2, 1, 1, 60000)));
        data.putByte("CAMORIENTATIONVAL", (byte) 2);
        data.putString("DEVICEID", "dev-1");
        data.putString("VEHICLEID", "veh-1");
        send(handler, 1, data);

        assertEquals(60000, config.camConnToVal);
        assertEquals(2, config.modeA);
        assertEquals(55, config.modeB);
        assertEquals(2, config.camOrientation);
        assertEquals(1, config.networkTypeFlag);
        assertEquals(1, config.prefs.getInt("pref_networkTypeTripDataFlag", -1));
        assertEquals("CAM-SSID", AppConfig.cameraSsid);
        assertTrue(AppConfig.wifiDashCameraMode);
        // the posted start ran: the ride is on and its trip id is stored for event names
        assertEquals(1, config.state);
        assertTrue(AppConfig.recordingEnabled);
        assertEquals("trip-7", config.driverPrefs.getString("sharedPrefTripID", null));
        // its parts: location and activity services, the sensors, and the recorder whose decoder
        // reads the stream that WifiCameraService, bound with the camera link, brings in
        assertEquals("[2, 2]", startedServiceCommands().toString());
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        List<Thread> rideSensorThreads = sensorThreads();
        rideSensorThreads.removeAll(sensorThreads);
        assertEquals(1, rideSensorThreads.size());
        AppState recorder = config.cameraRecorder;
        assertNotNull(recorder);
        assertTrue(recorder.decodeThread.isAlive());
        assertSame(recorder.sequenceSource, VideoStreamBuffer.getInstance());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertEquals("CAM-SSID", WifiCameraService.cameraSsid);
        assertEquals(1, WifiCameraService.connectionType);
        // the service's stream extractor hands its connection holder to the decoder, which waits for it
        for (long end = System.currentTimeMillis() + 5000; !recorder.readyFlag && System.currentTimeMillis() < end; )
            Thread.yield();
        assertTrue(recorder.readyFlag);
        // configured by the decoder (its MAC among the details handed to the main thread), the camera records
        assertTrue(TripStoreTest.await(camera::isRecording));
        idle();

        send(handler, 2, null);
        assertEquals(0, config.state);
        assertFalse(AppConfig.recordingEnabled);
        assertEquals("[4, 4]", startedServiceCommands().toString());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertFalse(rideSensorThreads.get(0).isAlive());
        assertNull(config.cameraRecorder);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertNull(VideoStreamBuffer.getInstance());
        try {
            recorder.decodeThread.join(5000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        assertFalse(recorder.decodeThread.isAlive());
        // the closed trip's camera details hold the MAC (the 13th of wifi_cam_connection_params)
        SQLiteDatabase db = SQLiteDatabase.openDatabase(AppConfig.basePath + "/event_main/trip_db", null, SQLiteDatabase.OPEN_READONLY);
        try {
            String params = TripStoreTest.await(() -> {
                try (Cursor trip = db.rawQuery("SELECT wifi_cam_connection_params FROM trip_table WHERE c_tripEndFlag = '1'", null)) {
                    return trip.moveToFirst() ? trip.getString(0) : null;
                }
            });
            assertEquals("02:00:00:00:02:02", params.split(", ")[12]);
        } finally {
            db.close();
        }
    }

    /** The LOCATION_EVENT and ACTIVITY_EVENT commands of the services started since the last call. */
    private List<Integer> startedServiceCommands() {
        List<Integer> commands = new ArrayList<Integer>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            for (String key : new String[] { "LOCATION_EVENT", "ACTIVITY_EVENT" })
                if (intent.hasExtra(key))
                    commands.add(intent.getIntExtra(key, -1));
        return commands;
    }

    @Test
    public void rideWithoutWifiCameraPreviewsThePhoneCamerasOnTheOverlayViews() throws InterruptedException {
        // the phone's back (0) and front (1) cameras, both with 1280x720 previews
        for (int facing : new int[] { Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT }) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
            Camera camera = Camera.open(facing);
            shadowOf(camera.getParameters()).addSupportedPreviewSize(1280, 720);
            camera.release();
        }
        // the 1x1 overlay windows that RideMonitorService builds after a pass
        AppConfig.windowManager = AppConfig.altWindowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        AppConfig.overlayParams = new WindowManager.LayoutParams(1, 1, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        AppConfig.altOverlayParams = new WindowManager.LayoutParams(1, 1, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        AppConfig.overlayView = new SurfaceView(app);
        AppConfig.altOverlayView = new SurfaceView(app);
        for (byte mode : new byte[] { 3, 5, 4 }) {
            // the service's bind sets the mode's capture flags before its licence check refuses
            Intent intent = new Intent(app, RideMonitorService.class).putExtra("RideMonitorService.AUTHENTICATION", "fleet-key")
                    .putExtra("RideMonitorService.SENSORMODEFLAG", mode).putExtra("RideMonitorService.CLIENTCALLBACK",
                            new ParcelableBinder(new Messenger(new Handler(Looper.getMainLooper())).getBinder()));
            Robolectric.buildService(RideMonitorService.class, intent).create().bind().destroy();
            AppConfig config = passedConfig();
            ServiceMessageHandler handler = new ServiceMessageHandler(config, app);
            send(handler, 1, null);
            AppState recorder = config.cameraRecorder;
            assertEquals(mode != 4, AppConfig.overlayView.isAttachedToWindow());
            assertEquals(mode == 5, AppConfig.altOverlayView.isAttachedToWindow());
            if (mode == 4) {
                assertNull(recorder); // no camera opens
                config.shutdown();
                continue;
            }
            // the back camera previews on the overlay view and its frames reach the recorder
            shadowOf(recorder.preview.getLooper()).idle();
            ShadowCamera back = shadowOf((Camera) ReflectionHelpers.getField(recorder.frames.camera, "camera"));
            assertSame(AppConfig.overlayView.getHolder(), back.getPreviewDisplay());
            assertTrue(back.isPreviewing());
            back.invokePreviewCallback(new byte[1280 * 720 * 3 / 2]);
            assertEquals("ev1_t.mp4", config.uploadEvent(10, "ev", 5, "t", "", "Harsh-Braking", 0, 0, 0, 0, 0, (byte) 0, 0));
            // mode 5: the front camera on the alt overlay view through CameraPreviewThread2
            ShadowCamera front = null;
            if (mode == 5) {
                shadowOf(recorder.altPreview.getLooper()).idle();
                front = shadowOf((Camera) ReflectionHelpers.getField(recorder.altFrames.camera, "camera"));
                assertSame(AppConfig.altOverlayView.getHolder(), front.getPreviewDisplay());
                assertTrue(front.isPreviewing());
            }

            send(handler, 2, null);
            recorder.preview.join(5000);
            assertTrue(back.isReleased());
            if (front != null) {
                recorder.altPreview.join(5000);
                assertTrue(front.isReleased());
            }
            assertFalse(AppConfig.overlayView.isAttachedToWindow());
            assertFalse(AppConfig.altOverlayView.isAttachedToWindow());
            config.shutdown(); // as RideMonitorService releases it, with the trip stores it registered
        }
    }

    @Test
    public void driverIdChangeIsStoredAndTheSameIdIgnoringCaseIsNot() {
        AppConfig config = passedConfig();
        ServiceMessageHandler handler = new ServiceMessageHandler(config, app);
        Bundle data = new Bundle();
        data.putString("DRIVERID", "Driver-9");
        send(handler, 21, data);
        assertEquals("Driver-9", config.driverPrefs.getString("sharedPrefDriverID", null));

        data.putString("DRIVERID", "DRIVER-9");
        send(handler, 21, data);
        assertEquals("Driver-9", config.driverId);
    }
}
