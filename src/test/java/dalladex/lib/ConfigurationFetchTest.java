package dalladex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import driverconfig.DriverConfigServer;
import fleetapi.FleetApi;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The driver configuration fetch and the fleet and camera validation against their stand-ins. */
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

    @Test
    public void fleetConfigurationAndCameraAreValidatedWithHawkSignedRequests() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TripStoreTest.online(app);
        FleetApi api = FleetApi.start(0);
        System.setProperty("dalladex.lib.fleetConfigUrl", api.baseUrl());
        System.setProperty("dalladex.lib.fleetApiUrl", api.baseUrl());
        try {
            api.putFleet("ORG1", true, "Video");
            api.putCamera("ORG1", "VEH1", true);
            api.putCamera("ORG1", "VEH2", false);
            app.getSharedPreferences("LM_rememberInfo", Context.MODE_PRIVATE).edit()
                    .putString("pref_OrgAccountCode", "ORG1").putString("pref_vehicleId", "VEH1").commit();
            CameraValidator validator = CameraValidator.getInstance(app);

            CameraValidator.checkAsset(validator, validator.getOrgAccountCode(), validator.getVehicleId());
            assertTrue(validator.assetValid);
            assertTrue(validator.isValidationFresh()); // the fleet has the Video package

            CameraValidator.checkCamera(validator, "ORG1", "VEH1");
            assertTrue(validator.prefs.getBoolean("cameraValidityORG1_VEH1", false));
            CameraValidator.checkCamera(validator, "ORG1", "VEH2");
            assertFalse(validator.prefs.getBoolean("cameraValidityORG1_VEH2", true));
        } finally {
            System.clearProperty("dalladex.lib.fleetConfigUrl");
            System.clearProperty("dalladex.lib.fleetApiUrl");
            api.stop();
        }
    }
}
