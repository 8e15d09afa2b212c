package dalladex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Message;

import driverconfig.DriverConfigServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The driver configuration fetch against its stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigurationFetchTest {
    @After
    public void tearDown() {
        AppConfig.controllerRef = null;
        UserConfig.clearInstance();
    }

    @Test
    public void driverIdCommandFetchesTheDriversThresholds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DriverConfigServer server = DriverConfigServer.start(0);
        System.setProperty("dalladex.lib.baseUrl", server.baseUrl());
        try {
            Map<String, String> conf = new HashMap<String, String>();
            conf.put("brakingThresh", "3.2");
            conf.put("upperspeedconf", "90");
            server.putDriver("driver-9", conf);
            AppConfig config = TripStoreTest.passedConfig(app);
            UserConfig.clearInstance();
            config.userConfig = new UserConfig(app, "auth", "writeDbFleet");

            Bundle data = new Bundle();
            data.putString("DRIVERID", "driver-9");
            Message msg = Message.obtain(null, 21, 0, 0);
            msg.setData(data);
            new ServiceMessageHandler(config, app).handleMessage(msg);

            final UserConfig user = config.userConfig;
            assertTrue(TripStoreTest.await(() -> user.thresholds[0] == 3.2f));
            assertEquals(90f, user.thresholds[3], 0f);
            assertEquals(3.2f, user.thresholds[8], 0f);
        } finally {
            System.clearProperty("dalladex.lib.baseUrl");
            server.stop();
        }
    }
}
