package dalladex.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.os.Message;

import cognitostub.Cognito;
import com.google.gson.JsonObject;
import tripapi.TripApi;
import s3storage.S3Storage;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Event videos and error logs go to the S3 stand-in with credentials from the Cognito stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UploadsTest {
    private S3Storage s3;
    private Cognito cognito;

    @Before
    public void setUp() throws Exception {
        TestKeyStore.install();
        s3 = S3Storage.start(0, "videobucket", "exceptioninfobucket");
        cognito = Cognito.start(0, S3Storage.ACCESS_KEY_ID, S3Storage.SECRET_KEY, Cognito.LIBRARY_POOL_ID);
        System.setProperty("dalladex.lib.s3Endpoint", s3.baseUrl().replace("localhost", "127.0.0.1"));
        System.setProperty("dalladex.lib.cognitoEndpoint", cognito.baseUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty("dalladex.lib.s3Endpoint");
        System.clearProperty("dalladex.lib.cognitoEndpoint");
        AppConfig config = AppConfig.getInstance();
        AppConfig.controllerRef = null; // threads still running find no controller to make trip stores for
        if (config != null)
            config.shutdown(); // as RideMonitorService releases it, with the trip stores it registered
        UploadManager.instance = null;
        s3.stop();
        cognito.stop();
    }

    @Test
    public void generatedEventVideoIsUploadedMarkedAndDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TripStoreTest.passedConfig(app);
        AppConfig.s3Bucket = "videobucket";
        AppInfoProvider records = AppInfoProvider.create(app);
        UploadManager.instance = null;
        UploadManager uploads = new UploadManager(app, records);

        final byte[] video = "mp4 bytes".getBytes("UTF-8");
        new File(AppConfig.eventDirectory).mkdirs();
        final File file = new File(AppConfig.eventDirectory, "event_trip7_1.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(video);
        }
        records.insertVideoRecord("event_trip7_1.mp4", "1", 0, 0, "HARSH_BRAKING", "10:00:00", "10:00:10",
                37f, -122f, 40f, 0, 1, 1000000, "trip7");
        // as VideoGenerator marks a record once its video is made
        ContentValues generated = new ContentValues();
        generated.put("event_vid_generated", 1);
        records.database.update("videoDataDB_v0", generated, "vidid=?", new String[] { "event_trip7_1.mp4" });

        uploads.triggerUpload();
        byte[] stored = TripStoreTest.await(() -> s3.object("videobucket", "event_trip7_1.mp4"));
        assertNotNull("uploaded", stored);
        assertArrayEquals(video, stored);
        assertTrue(TripStoreTest.await(() -> !file.exists()));
        assertTrue(TripStoreTest.await(() -> records.getPendingCount() == 0));
    }

    @Test
    public void crashLogIsUploadedOnTheNextDataTransferAndRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppConfig config = TripStoreTest.passedConfig(app);
        ErrorLogUploader.instance = null;
        config.errorUploader = new ErrorLogUploader(app); // as RideMonitorService makes it after the pass
        // the log CrashReporter writes where RideMonitorService points it (its logcat text is not on this host)
        final File log = new File(AppConfig.basePath, "errorLog_dev1_20261216.txt");
        try (FileOutputStream out = new FileOutputStream(log)) {
            out.write("stack trace".getBytes("UTF-8"));
        }
        // DriverMonitor's data transfer (command 10)
        new ServiceMessageHandler(config, app).handleMessage(Message.obtain(null, 10, 0, 0));
        assertNotNull(TripStoreTest.await(() -> s3.object("exceptioninfobucket", "errorLog_dev1_20261216.txt")));
        assertTrue(TripStoreTest.await(() -> !log.exists()));
        ErrorLogUploader.instance = null;
    }

    @Test
    public void crashIsReportedAsAnExceptionDocument() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TripStoreTest.online(app);
        AppConfig.dashcamMode = false;
        TripApi api = TripApi.start(0, "driver@fleet.example");
        System.setProperty("dalladex.lib.tripApiUrl", api.baseUrl());
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(null);
        try {
            app.getSharedPreferences("DB_login", 0).edit().putString("login_name_accessToken", "driver@fleet.example").commit();
            app.getSharedPreferences("sharedPrefRideInfo", 0).edit().putString("sharedPrefTripID", "trip-7").commit();
            AppConfig config = new AppConfig(app);
            config.ready = true;
            new File(AppConfig.logDir).mkdirs();
            CrashReporter reporter = new CrashReporter(app, AppConfig.logDir, "app", "1.0", "trip-7", "cust", "driver-9", config);
            assertNotNull(TripStoreTest.await(() -> app.getSharedPreferences("DB_access_token", 0).getString("x-access-token", null)));
            reporter.uncaughtException(new Thread("worker"), new IllegalStateException("boom"));
            java.lang.reflect.Field store = CrashReporter.class.getDeclaredField("exceptionUploader");
            store.setAccessible(true);
            final String docName = ((TripStore) store.get(reporter)).docName;
            JsonObject doc = TripStoreTest.await(() -> api.trip(docName));
            assertNotNull("exception document", doc);
            assertTrue(doc.get("_id").getAsString(), doc.get("_id").getAsString().startsWith("exception_"));
            assertEquals("trip-7", doc.get("Trip-id").getAsString());
            assertEquals("worker", doc.get("threadName").getAsString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
            System.clearProperty("dalladex.lib.tripApiUrl");
            api.stop();
        }
    }
}
