package dalladex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import driverconfig.DriverConfigServer;
import fleetapi.FleetApi;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** The driver's and the fleet's configuration fetches against their stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigurationFetchTest {
    @After
    public void tearDown() {
        AppConfig config = AppConfig.getInstance();
        AppConfig.controllerRef = null; // threads still running find no controller to make trip stores for
        if (config != null)
            config.shutdown(); // as RideMonitorService releases it, with the trip stores it registered
        UserConfig.clearInstance();
    }

    @Test
    public void fleetDetailsReachTheDriversConfigurationAndTheDailyFetch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DriverConfigServer server = DriverConfigServer.start(0);
        FleetApi api = FleetApi.start(0);
        System.setProperty("dalladex.lib.baseUrl", server.baseUrl());
        System.setProperty("dalladex.lib.fleetConfigUrl", api.baseUrl());
        try {
            Map<String, String> conf = new HashMap<String, String>();
            conf.put("brakingThresh", "3.2");
            conf.put("upperspeedconf", "90");
            server.putFleet("ORG1", conf); // driver-9 has no configuration of its own
            api.putFleet("ORG1", true, "Video");
            AppConfig config = TripStoreTest.passedConfig(app);
            UserConfig.clearInstance();
            config.userConfig = new UserConfig(app, "auth", "writeDbFleet");
            ServiceMessageHandler handler = new ServiceMessageHandler(config, app);

            // DriverMonitor.setFleetDetails sends command 14, then the driver id comes (21)
            Bundle fleet = new Bundle();
            fleet.putString("ORGACCCODE", "ORG1");
            fleet.putString("DRIVERNAME", "Dana");
            fleet.putString("DEVICEID", "dev-1");
            fleet.putString("VEHICLEID", "VEH1");
            Message msg = Message.obtain(null, 14, 0, 0);
            msg.setData(fleet);
            handler.handleMessage(msg);
            Bundle data = new Bundle();
            data.putString("DRIVERID", "driver-9");
            msg = Message.obtain(null, 21, 0, 0);
            msg.setData(data);
            handler.handleMessage(msg);

            final UserConfig user = config.userConfig;
            assertTrue(TripStoreTest.await(() -> user.thresholds[0] == 3.2f));
            assertEquals(90f, user.thresholds[3], 0f);
            assertEquals(3.2f, user.thresholds[8], 0f);

            // the daily alarm of the licence pass fires; its receiver starts the fleet configuration fetch
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            shadowOf(Looper.getMainLooper()).idle();
            Intent fetch = shadowOf(app).getNextStartedService();
            assertEquals(ConfigFetchService.class.getName(), fetch.getComponent().getClassName());
            Robolectric.buildService(ConfigFetchService.class, fetch).create().startCommand(0, 1);
            final CameraValidator validator = CameraValidator.getInstance(app);
            assertNotNull(TripStoreTest.await(() -> validator.prefs.getString(MiscUtils.getConfigKey("ORG1", "VEH1"), null)));
        } finally {
            System.clearProperty("dalladex.lib.baseUrl");
            System.clearProperty("dalladex.lib.fleetConfigUrl");
            server.stop();
            api.stop();
        }
    }
}
