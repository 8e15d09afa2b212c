package dalladex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import dashcam.Dashcam;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

/** The camera's own access point is found, joined and its command port probed (DecoderThread's fallback). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WifiCameraConnectionTest {
    /** The phone has joined the Wi-Fi network ssid. */
    static void joinNetwork(WifiManager wifi, String ssid) {
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID(ssid);
        shadowOf(joined).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(joined);
    }

    private Dashcam camera;

    @Before
    public void setUp() throws Exception {
        camera = Dashcam.start(0);
        System.setProperty("dalladex.lib.cameraPort", Integer.toString(camera.port()));
        System.setProperty("dalladex.lib.cameraHostWifi", "127.0.0.1");
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("dalladex.lib.cameraPort");
        System.clearProperty("dalladex.lib.cameraHostWifi");
        WifiCameraService.cameraSsid = "RIDECAM";
        WifiCameraService.cameraName = "RIDECAM";
        camera.stop();
    }

    @Test
    public void cameraAccessPointIsJoinedWithItsKeyAndItsPortAnswers() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        ScanResult seen = new ScanResult();
        seen.SSID = "CAM-SSID";
        shadowOf(wifi).setScanResults(Collections.singletonList(seen));
        WifiCameraService.cameraSsid = "CAM-SSID";
        WifiCameraService.cameraName = "CAM-SSID";
        WifiCameraService.cameraKey = "secret";
        final WifiConnector connector = new WifiConnector(app, new WifiForcedConnectionStore(app, null), null, new WifiConnector2());
        final boolean[] found = new boolean[1];
        final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        Thread search = new Thread(() -> {
            try {
                WifiConnector2.scanAndConnect(app, new int[1], found, connector, false);
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        search.start();
        // the system joins the network once the connector has saved it
        WifiConfiguration saved = TripStoreTest.await(() -> {
            for (WifiConfiguration c : wifi.getConfiguredNetworks())
                if ("\"CAM-SSID\"".equals(c.SSID))
                    return c;
            return null;
        });
        assertNotNull("camera network saved", saved);
        assertEquals("\"secret\"", saved.preSharedKey);
        joinNetwork(wifi, "CAM-SSID");
        // the connector's receiver clears its wait flags from broadcasts on the main thread
        TripStoreTest.await(() -> !search.isAlive());
        assertEquals(null, failure.get());
        assertTrue(found[0]);
        assertEquals(1, connector.connectToDevice());
    }

    @Test
    public void decoderConnectsWhenThePhoneIsAlreadyOnTheCameraNetwork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        joinNetwork(wifi, "RIDECAM");
        final List<String> messages = new CopyOnWriteArrayList<String>();
        WifiPacketServiceImpl service = new WifiPacketServiceImpl();
        service.getCommonWifiConnectionModel().callback = new ICallbackToClient.Stub() {
            @Override
            public void notifyClient(String message, String[] args) {
                messages.add(message);
            }

            @Override
            public void sendWifiFrameData(wifiFrameData data) {
            }
        };
        DecoderThread decoder = new DecoderThread(app, service, null, (byte) 0, false, 0, false, 60000);
        decoder.start();
        try {
            assertEquals(Boolean.TRUE, TripStoreTest.await(() -> messages.contains("camera_connection_success")));
        } finally {
            decoder.release();
            decoder.join(20000);
        }
    }
}
