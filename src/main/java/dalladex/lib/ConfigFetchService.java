package dalladex.lib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class ConfigFetchService extends Service {
    /**
     * Guards against repeated start commands launching a second fetch thread in the same service
     * instance.
     */
    private boolean started = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (!started) {
            started = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs off the main thread because the fetch would otherwise block it.
                    CameraValidator validator = CameraValidator.getInstance(getApplicationContext());
                    String orgAcctCode = validator.getOrgAccountCode();
                    String deviceIdentifier = validator.getVehicleId();
                    // Fetches only when both the org account code and the vehicle id are non-null
                    // and non-empty.
                    if(!MiscUtils.isNullOrEmpty(orgAcctCode) && !MiscUtils.isNullOrEmpty(deviceIdentifier)){
                        validator.fetchAndCacheAsset(orgAcctCode,deviceIdentifier);
                    }
                    // Reached whether or not a fetch happened. It stops the service even if later
                    // start requests have arrived.
                    stopSelf();
                }
            }, "ConfigFetchService").start();
        }
        // If the process dies before stopSelf, the system redelivers the last intent and the fetch
        // is retried.
        return START_REDELIVER_INTENT;
    }

    static void start(Context context){
        context.startService(new Intent(context, ConfigFetchService.class));
    }
}
