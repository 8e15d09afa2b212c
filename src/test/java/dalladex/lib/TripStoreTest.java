package dalladex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import tripapi.TripApi;

/** The trip store behind the licence check uploads a trip and its events to the trip API stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TripStoreTest {
    private TripApi api;
    private TripStore store;

    @Before
    public void setUp() throws Exception {
        api = TripApi.start(0, "driver@fleet.example");
        System.setProperty("dalladex.lib.tripApiUrl", api.baseUrl());
    }

    @After
    public void tearDown() {
        if (store != null)
            store.releaseResources();
        AppConfig.controllerRef = null;
        System.clearProperty("dalladex.lib.tripApiUrl");
        api.stop();
    }

    /** A connected Wi-Fi network with background data on, as uploads need (NetworkPolicy). */
    static void online(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setBackgroundDataSetting(true);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Online, AppConfig as RideMonitorService builds it after a passed licence check. */
    static AppConfig passedConfig(Application app) {
        online(app);
        AppConfig.dashcamMode = false; // a camera named by an earlier ride would ask for its Wi-Fi
        AppConfig config = new AppConfig(app);
        config.initServices();
        AppConfig.controllerRef = new SoftReference<AppConfig>(config);
        return config;
    }

    /** Polls for up to 20 s until probe gives a value other than null or false. */
    static <T> T await(Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        T value = probe.call();
        while ((value == null || Boolean.FALSE.equals(value)) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle(); // callbacks posted to the main thread
            value = probe.call();
        }
        return value;
    }

    /** The trip store, made once the login name is stored as RideMonitorService stores it after a passed check, holds its access token. */
    private AppConfig authenticatedStore(Application app) throws Exception {
        app.getSharedPreferences("DB_login", Context.MODE_PRIVATE).edit()
                .putString("login_name_accessToken", "driver@fleet.example").commit();
        AppConfig config = passedConfig(app);
        store = new TripStore(AppConfig.basePath, "event", app, 1, "cust", config);
        assertNotNull("token", await(() -> app.getSharedPreferences("DB_access_token", 0).getString("x-access-token", null)));
        return config;
    }

    @Test
    public void tripAndEventsReachTheTripApiAfterAuthentication() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppConfig config = authenticatedStore(app);

        // Wi-Fi only (DriverMonitor.setDataTransferMode(0)), stored as the start command stores it; mobile data only
        config.prefs.edit().putInt("pref_networkTypeTripDataFlag", 0).commit();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        final SQLiteDatabase db = SQLiteDatabase.openDatabase(AppConfig.basePath + "/event_main/trip_db", null, SQLiteDatabase.OPEN_READONLY);
        try {
            store.startTrip(Collections.singletonMap("Trip-id", "trip-7"), "trip-7_doc", "data", "imei", (byte) 1,
                    "20261216", "2026-12-16 10:00:00", (byte) 0, (byte) 0, "driver@fleet.example", "1.0", 1, app.getPackageName(), 1, (byte) 0, null);
            // the start's post merges the trip document but sends nothing over mobile data
            assertTrue(await(() -> DatabaseUtils.queryNumEntries(db, "trip_event_merged", "c_trip_id = ?", new String[] { "trip-7_doc" }) > 0));
            Thread.sleep(1000); // the same post would send it now
            assertNull(api.trip("trip-7_doc"));

            online(app);
            store.addEvent(false, false, "2026-12-16 10:01:00", "HARSH_BRAKING", "v.mp4", "b.bin", 3, 0, 1,
                    new float[] { 1f, 2f, 3f, 40f, 5f, 6f, 7f, 8f, 9f, 10f, 11f });
            store.closeTrip("2026-12-16 10:02:00", System.currentTimeMillis(), false);
            JsonObject trip = await(() -> api.trip("trip-7_doc"));
            assertNotNull("trip details", trip);
            assertEquals("trip-7", trip.get("Trip-id").getAsString());
            assertEquals("0", trip.get("dataTransferMode").getAsString());
            Map<String, JsonObject> events = await(() -> api.events("trip-7_doc").isEmpty() ? null : api.events("trip-7_doc"));
            assertNotNull("events", events);
            assertEquals("HARSH_BRAKING", events.get("1").get("event").getAsString());
            assertTrue(await(() -> "1".equals(api.trip("trip-7_doc").get("tripEndFlag").getAsString())));
            // the accepted batch is marked uploaded, so nothing is posted again
            assertTrue(await(() -> DatabaseUtils.queryNumEntries(db, "event_table", "row_upload_status = 0") == 0));
        } finally {
            db.close();
        }
    }

    /** A trip server that drops each connection: a failed post ends the upload, and the trip stays pending. */
    @Test
    public void aFailedPostEndsTheUploadAndLeavesTheTripPending() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        authenticatedStore(app);

        final AtomicInteger posts = new AtomicInteger();
        final ServerSocket dropping = new ServerSocket(0);
        new Thread(() -> {
            try {
                while (true) {
                    dropping.accept().close();
                    posts.incrementAndGet();
                }
            } catch (IOException closed) {
            }
        }).start();
        System.setProperty("dalladex.lib.tripApiUrl", "http://127.0.0.1:" + dropping.getLocalPort());
        final SQLiteDatabase db = SQLiteDatabase.openDatabase(AppConfig.basePath + "/event_main/trip_db", null, SQLiteDatabase.OPEN_READONLY);
        try {
            store.startTrip(Collections.singletonMap("Trip-id", "trip-8"), "trip-8_doc", "data", "imei", (byte) 1,
                    "20261216", "2026-12-16 10:00:00", (byte) 0, (byte) 0, "driver@fleet.example", "1.0", 1, app.getPackageName(), 1, (byte) 0, null);
            assertTrue(await(() -> DatabaseUtils.queryNumEntries(db, "trip_event_merged", "c_trip_id = ?", new String[] { "trip-8_doc" }) > 0));
            // the pending-data upload, as AppConfig.onPendingData asks for it
            store.postTrip();
            assertTrue(await(() -> posts.get() > 0));
            Thread.sleep(2000);
            assertTrue("posts: " + posts.get(), posts.get() < 10);
            assertEquals(1, DatabaseUtils.queryNumEntries(db, "trip_event_merged", "c_trip_id = ? and row_upload_status = 0", new String[] { "trip-8_doc" }));
        } finally {
            db.close();
            dropping.close();
        }
    }
}
