/*
 * Decides whether a fleet camera and its configured asset are currently valid, using values cached
 * in a private shared-preferences file and polling a remote API when the cache is missing,
 * inactive or older than seven days. startValidation launches a background thread that runs
 * checkCamera, and AssetValidationTask runs checkAsset in the same way. Each new thread joins the
 * one it replaces, so checks never overlap, and it clears its thread field under lock only if it
 * is still the registered thread. Results are left in instance fields such as cameraValid,
 * assetValid, hasVideo and checkDone, and each outcome is recorded through sendValidationEvent and
 * DriverMonitor event codes.
 */
package dalladex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

final class CameraValidator {

    private static CameraValidator instance = null;

    /**
     * Lazily creates one shared instance; the Context from the first call is kept, and contexts
     * passed in later calls are ignored.
     */
    static CameraValidator getInstance(Context context) {
        if(instance==null) {
            instance = new CameraValidator(context);
        }
        return instance;
    }

    private CameraValidator(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("LM_rememberInfo", Context.MODE_PRIVATE);
    }

    /**
     * Both identifiers are read from the LM_rememberInfo preferences and come back as an empty
     * string when unset; startValidation ends early when the org code is empty.
     */
    final String getOrgAccountCode() {
        return prefs.getString("pref_OrgAccountCode", "");
    }

    final String getVehicleId() {
        return prefs.getString("pref_vehicleId", "");
    }

    /**
     * Fetches the configuration remotely and, only when the result is not high priority, caches
     * its name under the config key and the current wall-clock time under the matching date key;
     * commit() writes synchronously. checkAsset later passes that date to isTimestampExpired.
     */
    final RemoteConfig fetchAndCacheAsset(final String orgCode,
                                          final String vehicleId) {
        final RemoteConfig config = ApiClient.fetchConfiguration(context,
                orgCode, vehicleId);
        if(!config.isHighPriority()) {
            prefs.edit().putString(MiscUtils.getConfigKey(orgCode, vehicleId),
                    config.name).commit();
            prefs.edit().putString(MiscUtils.getConfigDateKey(orgCode, vehicleId),
                    String.valueOf(System.currentTimeMillis())).commit();
        }
        return config;
    }

    /**
     * Once checkAsset has finished, this reports hasVideo. Before that, it reports whether less
     * than validityPeriodMillis has passed since lastValidationTime; while lastValidationTime is
     * still Long.MAX_VALUE the difference is negative, so the result is true.
     */
    final boolean isValidationFresh() {
        if(assetChecked) {
            return hasVideo;
        }
        return SystemClock.elapsedRealtime()-lastValidationTime < validityPeriodMillis;
    }

    /**
     * A timestamp older than seven days counts as expired, and so does a null or non-numeric one,
     * because parsing throws and the exception is caught.
     */
    static boolean isTimestampExpired(String timestampMsecs) {
        // 7 days × 1440 minutes × 60 s × 1000 = 604,800,000 ms, which fits in an int.
        final long maxAgeMsecs = 7*1440*60*1000;
        long millisec;
        try {
            millisec = Long.valueOf(timestampMsecs);
        } catch (Exception e) {
            return true;
        }
        return System.currentTimeMillis()-millisec > maxAgeMsecs;
    }

    /**
     * For org "A" and camera "7" this yields "cameraValidityA_7".
     */
    private static String cameraPrefKey(String orgCode, String camId) {
        return "cameraValidity"+orgCode+"_"+camId;
    }

    /**
     * Records a validation event in the default TripStore along with a snapshot of speed,
     * acceleration, orientation and stream status. Nothing is recorded when no TripStore exists,
     * and fallbackOffset is passed through unchanged.
     */
    private static void sendValidationEvent(String key, int fallbackOffset) {
        final TripStore ts = TripStore.getDefaultInstance();
        if(ts!=null) {
            // The one-element arrays act as out-parameters filled by the monitors below; when a
            // monitor is absent, its values stay zero.
            final float[] accelX = new float[1],
                    accelY = new float[1],
                    accelZ = new float[1],
                    curSpeed = new float[1],
                    sampleSpeed = new float[1],
                    gps_speed = new float[1],
                    gps_speedLimit = new float[1],
                    yaw = new float[3],
                    brakingLevel = new float[1],
                    turningLevel = new float[1];
            final boolean[] isSpeedValid = new boolean[1];
            final String datetime = TimeFormats.formatNow();
            // The stream status stays -2 and databaseStarted stays true unless a FrameTracker
            // exists to resolve them.
            int[] streamStatus = new int[] {-2};
            boolean[] databaseStarted= new boolean[1];
            databaseStarted[0] = true;
            if (FrameTracker.getInstance()!=null) {
                FrameTracker.resolveStatus(streamStatus, databaseStarted);
            }
            SpeedMonitor sm = SpeedMonitor.getInstance();
            if(sm!=null) {
                sm.readState(curSpeed, gps_speedLimit, gps_speed, sampleSpeed, isSpeedValid, accelX, accelY, accelZ, brakingLevel, turningLevel);
            }
            DrivingMotionTracker dmt = DrivingMotionTracker.getInstance();
            if(dmt!=null) {
                dmt.getOrientation(yaw);
            }

           ts.addEvent(true,
                    false,
                    datetime,
                    key,
                    "null",
                    "null",
                    fallbackOffset,
                    1,
                    1,
                    curSpeed[0],
                    gps_speedLimit[0],
                    accelX[0],
                    gps_speed[0],
                    accelY[0],
                    accelZ[0],
                    yaw[0],
                    yaw[1],
                    yaw[2],
                    1.0F,
                    streamStatus[0],
                    0.0F,
                    0.0F);
        }
    }

    /**
     * Runs on a background thread and blocks until the asset configuration is settled, retrying
     * every 60 seconds while the server answer is high priority.
     */
    static void checkAsset(CameraValidator val,
                                    String orgCode, String vehicleId) throws InterruptedException {
        // Cleared first, so isValidationFresh falls back to its time check while this method runs.
        val.assetChecked = false;
        long monitorStart = SystemClock.elapsedRealtime();
        final String configKey = MiscUtils.getConfigKey(orgCode, vehicleId);
        final String cfgBody = val.prefs.getString(configKey, "");
        LMConfig lmConfig = LMConfig.fromJsonString(cfgBody);
        // The cached entry counts only if it parses, is active and its date is at most seven days
        // old; otherwise the loop below contacts the server.
        boolean isValid = (lmConfig!=null) && lmConfig.active &&
                (!isTimestampExpired(val.prefs.getString(MiscUtils.getConfigDateKey(orgCode, vehicleId), null)));

        // Stays true only when the cache was accepted and the loop never ran, which makes the
        // final event's offset 1 even for a valid asset.
        boolean curSyncFailed = true;
        while(!isValid) {
            final RemoteConfig config = val.fetchAndCacheAsset(orgCode, vehicleId);
            lmConfig = config.config;
            // A non-high-priority answer is final: fetchAndCacheAsset has already cached it, its
            // active flag decides validity, and the loop ends.
            if(!config.isHighPriority()) {
                curSyncFailed = false;
                isValid = (lmConfig!=null) && lmConfig.active;
                if(!isValid) {
                    DriverMonitor.fireEvent(-9007,
                            config.priority, 0);
                } else {
                    DriverMonitor.fireEvent(-9008,
                            0,0);
                }
                break;
            } else {
                // A high-priority answer means retry after one minute; an interrupt from a newer
                // check ends the method here with InterruptedException.
                Thread.sleep(60000L);
                curSyncFailed = false;
            }

            // fallbackMode
            if(SystemClock.elapsedRealtime()-monitorStart > val.validityPeriodMillis) {
                sendValidationEvent("invalidatedAsset", 0);
                // Setting the start to Long.MAX_VALUE makes the elapsed difference negative, so
                // this fallback event fires at most once per call while polling continues.
                monitorStart = Long.MAX_VALUE;
                DriverMonitor.fireEvent(-9007,
                        config.priority, 0);
                curSyncFailed = false;
            }
        }
        val.assetChecked = true;
        val.assetValid = isValid;
        // hasVideo is true only when the configuration lists a "Video" package.
        val.hasVideo = lmConfig!=null && lmConfig.packages != null && MiscUtils.toArrayList(lmConfig.packages).contains("Video");
        // The offset is 0 only for a valid result fetched in this call; an invalid answer gives 1,
        // and so does a valid cached one.
        sendValidationEvent(isValid?"validatedAsset":"invalidatedAsset",
                (!isValid||curSyncFailed)?1:0);
    }

    // polls the server until the camera's validity is known
    static void checkCamera(CameraValidator val,
                                     String orgCode, String vehicleId) throws InterruptedException {
        String camPrefKey = cameraPrefKey(orgCode, vehicleId);
        // The cached flag counts only if it is true and its date key (the camera key plus "_date")
        // is at most seven days old.
        boolean isValid = val.prefs.getBoolean(camPrefKey, false) &&
                (!isTimestampExpired(val.prefs.getString(cameraPrefKey(orgCode, vehicleId)+"_date", null)));
        long monitorStart = SystemClock.elapsedRealtime();

        boolean curSyncFailed = true;
        while(!isValid) {
            // The base URL comes from the dalladex.lib.fleetApiUrl system property, with a default
            // used when the property is unset.
            final String endPoint = System.getProperty("dalladex.lib.fleetApiUrl", "https://api-dev.example") + "/v1/fleets/" + orgCode + "/cameras/" + vehicleId;
            final PriorityItem item = ApiClient.sendGetRequest(val.context, endPoint);

            ActiveSettings response = new ActiveSettings(item);
            if(!response.isHighPriority()) {
                curSyncFailed = false;
                if(!response.active) {
                    DriverMonitor.fireEvent(-9005,
                            response.priority, 0);
                } else {
                    DriverMonitor.fireEvent(-9006,
                            0,0);
                }
                // Only a non-high-priority answer is persisted; a high-priority answer loops after
                // a 60-second wait, as in checkAsset.
                val.prefs.edit().putBoolean(camPrefKey, response.active).commit();
                isValid = response.active;
                break;
            } else {
                Thread.sleep(60000L);
                curSyncFailed = false;
            }

            // fallbackMode
            if(SystemClock.elapsedRealtime()-monitorStart > val.validityPeriodMillis) {
                sendValidationEvent("invalidatedCamera", 0);
                monitorStart = Long.MAX_VALUE;
                DriverMonitor.fireEvent(-9005,
                        response.priority, 0);
                curSyncFailed = false;
            }
        }

        sendValidationEvent(isValid?"validatedCamera":"invalidatedCamera",
                (!isValid||curSyncFailed)?1:0);
        // cameraValid and checkDone are set after the event is sent, so checkDone marks full
        // completion.
        val.cameraValid = isValid;
        val.checkDone = true;
    }

    /**
     * Resets the camera state and starts a fresh checkCamera run on a named background thread.
     */
    final void startValidation(final String entityId) {
        lastStartTime = SystemClock.elapsedRealtime();
        cameraValid = false;
        checkDone = false;

        final String orgCode = this.getOrgAccountCode();
        // Without an org code no thread starts; the result is marked invalid and done at once, and
        // event -9004 is fired.
        if(MiscUtils.isNullOrEmpty(orgCode)) {
            cameraValid = false;
            checkDone = true;
            DriverMonitor.fireEvent(-9004,0 ,0);
        } else {
            // Interrupting the running check wakes it from its 60-second sleep, and the new thread
            // joins it before starting, so two checks never write the shared fields at the same
            // time.
            if(validationThread!=null) {
                validationThread.interrupt();
            }
            final Thread oldThread = validationThread;
            synchronized (lock) {
                validationThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(oldThread!=null) {
                                oldThread.join();
                            }
                            checkCamera(CameraValidator.this, orgCode, entityId);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        synchronized (lock) {
                            // Only the thread that is still registered clears the field, so a
                            // finished older thread cannot erase a newer thread's reference.
                            if(Thread.currentThread()==validationThread) {
                                validationThread = null;
                            }
                        }
                    }
                }, "CameraValidator:" + TimeFormats.fileStamp());
                validationThread.start();
            }
        }
    }

    // checks the asset once the previous thread has finished
    static final class AssetValidationTask implements Runnable {
        private CameraValidator validator;
        private Thread previousThread;

        AssetValidationTask(CameraValidator validator, Thread previousThread) {
            this.validator = validator;
            this.previousThread = previousThread;
        }

        @Override
        public final void run() {
            try {
                if(previousThread!=null) {
                    previousThread.join();
                }
                // The identifiers are read when the task runs, not when it is constructed.
                checkAsset(validator, validator.getOrgAccountCode(), validator.getVehicleId());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Uses the same guarded clearing as startValidation, here applied to activeThread.
            synchronized (validator.lock) {
                if(Thread.currentThread()==validator.activeThread) {
                    validator.activeThread = null;
                }
            }
        }
    }

    /**
     * Guards the handoff of validationThread and activeThread between the code starting a thread
     * and the thread that is finishing.
     */
    final Object lock = new Object();

    private boolean cameraValid;
    boolean assetValid = false;
    /**
     * Sets how long polling may run before the fallback event fires, and the freshness window used
     * by isValidationFresh; 1,200,000 ms is 20 minutes.
     */
    long validityPeriodMillis = 1200000L;
    private long lastStartTime = Long.MAX_VALUE;
    private Thread validationThread;
    Thread activeThread;
    boolean hasVideo;
    boolean assetChecked;
    private boolean checkDone;
    /**
     * Starts at Long.MAX_VALUE, which makes the time check in isValidationFresh pass.
     */
    long lastValidationTime = Long.MAX_VALUE;
    final SharedPreferences prefs;
    Context context;
}
