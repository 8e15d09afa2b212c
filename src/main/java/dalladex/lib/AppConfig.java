package dalladex.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Configuration and controller behind RideMonitorService. The service creates one per process,
 * fills it from the bind intent and, once the licence check passed, calls initServices.
 * ServiceMessageHandler applies the client's commands to it; work that must run on the main
 * thread is posted to mainHandler as the nested runnables (the *Task classes). Flags read
 * across the library are static; what belongs to one bind is held by the instance.
 */
final class AppConfig {
    /* ---------- server addresses: a system property, else the default ---------- */
    static final String SERVER_URL_PROPERTY = "dalladex.lib.serverUrl";
    static final String BASE_URL_PROPERTY = "dalladex.lib.baseUrl";
    private static final String DEFAULT_SERVER_URL = "https://api-dev.fleet-service.example";
    private static final String DEFAULT_BASE_URL = "https://api-dev.fleet-service.example";

    /* ---------- detection and sensor flags ---------- */
    static boolean B = false;
    static boolean C = false;
    static boolean F = false;
    static boolean l = false;
    static boolean r = false;
    static boolean y = false;
    static boolean SDKauthorized = false;
    static float accelMaxRange = 0f;
    static float gyroMaxRange = 0f;
    static boolean gyroEnabled = true;
    static boolean magEnabled = true;
    static boolean mountSensorEnabled = false;
    static boolean altMountEnabled = false;
    static boolean calibrationDisabled = false;
    static boolean calibrationPreviewRequired = true;
    static boolean useHeadingCorrection = false;
    static boolean useHighSpeedLimit = false;
    static boolean logSensorFlag = false;
    static boolean sensorLogEnabled = false;
    static boolean sensorLoggingEnabled = false;
    static boolean motionEnabled = false;
    static boolean compactVehicle = false;
    static boolean thresholdsDirty = false;
    static boolean notifyEnabled = true;
    static boolean verboseMode = false;
    static String vehicleType = "car";
    static String vehicleMode = "car";

    /* ---------- alerts ---------- */
    static boolean alertEventReported = false;
    static boolean alertEventSent = false;
    static boolean alertPending = false;
    static boolean alertRaised = false;
    static int alertLevel = 0;
    static int alertState = 0;
    static boolean sendAlerts = true;
    static boolean speedAlertEnabled = false;
    static int speedAlertMode = 0;
    static int speedAlertOption = 0;
    static int speedUnit = 1;
    static boolean useMilesPerHour = true;
    static boolean useKilometersPerHour = false;

    /* ---------- capture, overlay and camera ---------- */
    static boolean blockingRead = false;
    static boolean altCamera = false;
    static boolean overlayEnabled = true;
    static boolean previewEnabled = true;
    static boolean extraCapture = false;
    static WindowManager.LayoutParams overlayParams = null;
    static WindowManager.LayoutParams altOverlayParams = null;
    static SurfaceView overlayView = null;
    static SurfaceView altOverlayView = null;
    static WindowManager windowManager = null;
    static WindowManager altWindowManager = null;
    static SoftReference<SurfaceView> cachedView = null;
    static boolean cameraFlagA = false;
    static boolean cameraFlagB = false;
    static int cameraFlags = 0;
    static boolean cameraLinkDisabled = false;
    static boolean cameraLocked = false;
    static boolean streamLocked = false;
    static byte cameraOption = 0;
    static boolean frontCamEnabled = false;
    static boolean isEnabledAutoDrivingView = false;
    static boolean isEnabledCameraFlagC = false;
    static boolean usesExternalBuffers = false;
    static boolean primaryDetectionEnabled = false;
    static boolean secondaryDetectionEnabled = false;
    static boolean primaryStreamEnabled = false;
    static boolean secondaryStreamEnabled = false;
    static boolean frameLoggingEnabled = false;
    static boolean auxFrameLoggingEnabled = false;
    static boolean fastPathDisabled = false;
    static boolean fastPathFlag = false;
    static boolean lowPowerMode = false;
    static boolean swapUv = false;
    static boolean eventVideoEnabled = false;
    static boolean videoEventsEnabled = false;
    static boolean videoEventsUpload = false;
    static int videoEncodingState = 0;
    static int lastStatusCode = 0;
    static int statusFlags = 0;
    static int usageLogCount = 0;
    static int mode = 0;
    static boolean debugEnabled = false;
    static boolean debugMode = false;
    static boolean debugOverlay = false;

    /* ---------- recording ---------- */
    static boolean isRecording = false;
    static boolean recording = false;
    static boolean recordingEnabled = false;
    static int recordingState = 0;
    static int recordLengthSec = 120;
    static boolean autoFlush = false;

    /* ---------- Wi-Fi dash camera ---------- */
    static String defaultWifiName = "null";
    static String defaultWifiPassword = "null";
    static String cameraSsid = "null";
    static String cameraPassword = "null";
    static byte cameraConnectionType = 0;
    static boolean wifiDashCameraMode = false;
    static boolean dashcamMode = false;
    static boolean dashcamOnly = false;
    static boolean wifiConnected = false;
    static int wifiStatus = 0;
    static int connectAttempts = 0;
    static boolean apMode = false;
    static boolean diagnosticsEnabled = false;
    static boolean diagnosticsPaused = false;

    /* ---------- statistics written with each trip ---------- */
    static boolean procStatsEnabled = false;
    static boolean procStatsFlag = false;
    static boolean memStatsEnabled = false;
    static boolean memStatsFlag = false;
    static boolean ucEnabled = false;
    static int signPackValue = 0;
    static int threadStateA = 0;
    static int threadStateB = 0;
    static int threadStateC = 0;
    static int threadStateD = 0;
    static int threadStateE = 0;
    static int timerState = 0;
    static int dataTxIntervalSeconds = 120;
    static boolean suppressCallback = false;
    static Locale locale = Locale.US;

    /* ---------- firmware ---------- */
    static boolean firmwareCheckRunning = false;
    static boolean firmwareTaskRunning = false;
    /** Preference keys fetchStatus reads; the first found value is handed back. */
    static String[] statusKeys = new String[] { "pref_storedLatestCamSwVersion" };

    /* ---------- folders, set from the context's storage by the constructor ---------- */
    static String basePath = null;
    static String dataDir = null;
    static String dataDirectory = null;
    static String eventDirectory = null;
    static String logDir = null;
    static String storageDir = null;
    static String storageRoot = null;
    static String diagnosticRoot = null;
    static String writeDir = null;
    static String s3Bucket = "null";

    /* ---------- external location (command 3): latitude, longitude, altitude, speed, bearing ---------- */
    private static final double[] externalLocation = new double[] { -1, -1, -1, -1, -1 };

    static SoftReference<AppConfig> controllerRef = null;

    /* ---------- per bind ---------- */
    Context appContext;
    Handler mainHandler;
    SharedPreferences prefs = null;
    SharedPreferences driverPrefs = null;
    SharedPreferences loginPrefs = null;
    Messenger clientMessenger = null;
    List pendingMessages = null;
    boolean ready = false;
    int initStep = 0;
    int state = 0;
    String authentication = "null";
    boolean authRequired = false;
    String writeDbName = "null";
    String activeDbName = "null";
    String bucketName = "null";
    String deviceKey = "null";
    String vehicleKey = "null";
    String customerId = "null";
    String loginName = "null";
    String driverToken = "null";
    String vehicleToken = "null";
    String fleetToken = "null";
    String driverId = "null";
    byte sensorModeFlag = 3;
    boolean audioEnabled = true;
    boolean gpsEnabled = true;
    boolean sensorEnabled = true;
    boolean videoEnabled = false;
    int captureMode = 0;
    AppInfoProvider appInfo = null;
    TripStore eventStore = null;
    TripStore diagnosticStore = null;
    SensorBufferRecorder sensorRecorder = null;
    UploadManager uploader = null;
    ErrorLogUploader errorUploader = null;
    NetworkPolicy networkPolicy = null;
    UserConfig userConfig = null;
    CrashReporter crashReporter = null;
    ADASParams adasSettings = null;
    SpeedSettings speedSettings = null;

    /* set by the client's commands */
    int camConnToVal = 300000;
    String configStr3 = "null";
    String configStr4 = "null";
    int configInt6 = 0;
    byte modeA = 1;
    byte modeB = -1;
    byte modeD = -1;
    byte modeE = 1;
    byte camOrientation = -1;
    byte networkTypeFlag = 2;
    byte captureTypeFlag = 0;
    boolean lowEndDevice = false;
    wifiConnectionModeInfoDetails connectionDetails = null;
    boolean firmwareChecked = false;
    boolean cameraReady = false;
    AppState cameraRecorder = null;
    Context recorderContext;
    ADASParams recorderSettings = null;
    private String orgAccountCode = "null";
    private String driverName = "null";
    private String deviceId = "null";
    private String vehicleId = "null";
    private byte serverId = 1;
    private String driverInfoId = "temp";
    private String tripId = "temp";
    private Map driverInfoMap = null;
    private final Set<Integer> grantedStates = new HashSet<Integer>();
    private SurfaceView attachedView = null;
    private SensorCollector sensorCollector = null;
    private VideoGenerator videoGenerator = null;
    private int pendingFiles = 0;
    private double progress = 0;

    /** Speed limit settings read by LocationService at each start. */
    static final class SpeedSettings {
        float speedLimitMph;
        boolean warmupEnabled;
    }

    AppConfig(Context context) {
        this.appContext = context;
        this.recorderContext = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.prefs = context.getApplicationContext().getSharedPreferences("LM_rememberInfo", Context.MODE_PRIVATE);
        this.driverPrefs = context.getApplicationContext().getSharedPreferences("sharedPrefRideInfo", Context.MODE_PRIVATE);
        this.driverId = this.driverPrefs.getString("sharedPrefDriverID", "null");
        basePath = getBaseDir(context);
        dataDir = basePath + File.separator + "data";
        dataDirectory = dataDir;
        eventDirectory = basePath + File.separator + "event";
        logDir = basePath;
        storageDir = basePath + File.separator + "images";
        storageRoot = basePath + File.separator + "diagnostic";
        diagnosticRoot = storageRoot;
        writeDir = basePath + File.separator + "raw_recording";
    }

    /** The controller of the current service, or null before the first successful bind. */
    static AppConfig getInstance() {
        return controllerRef != null ? controllerRef.get() : null;
    }

    static String getServerUrl() {
        return System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
    }

    static String getBaseUrl() {
        return System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
    }

    /** The app's external files folder, or its internal one when no external storage is mounted. */
    static String getBaseDir(Context context) {
        File dir = context.getApplicationContext().getExternalFilesDir(null);
        if (dir == null)
            dir = context.getApplicationContext().getFilesDir();
        return dir.getAbsolutePath();
    }

    static String getVideoDirectory(Context context) {
        File dir = new File(getBaseDir(context), "video");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /* ---------- commands from ServiceMessageHandler ---------- */

    static void applyWifiConfig(String wifiName, String wifiPassword) {
        cameraSsid = wifiName;
        cameraPassword = wifiPassword;
        // A named camera means the phone works with a Wi-Fi dash camera, whose hotspot is no
        // usable Wi-Fi (NetworkPolicy).
        wifiDashCameraMode = wifiName != null && !wifiName.equalsIgnoreCase("null");
        dashcamMode = wifiDashCameraMode;
    }

    /** The connection type travels to the camera service with the recorder's bind intent. */
    static void applyWifiConfig(String wifiName, String wifiPassword, byte connectionType) {
        applyWifiConfig(wifiName, wifiPassword);
        cameraConnectionType = connectionType;
    }

    static void applyDeviceConfig(String deviceId, String vehicleId) {
        AppConfig config = getInstance();
        if (config != null)
            config.applyOrgConfig(config.orgAccountCode, config.driverName, deviceId, vehicleId, config.serverId);
    }

    /** Stores the fleet identity and writes it into the trip store's driver info. */
    void applyOrgConfig(String orgAccountCode, String driverName, String deviceId, String vehicleId, byte serverId) {
        this.orgAccountCode = orgAccountCode;
        this.driverName = driverName;
        this.deviceId = deviceId;
        this.vehicleId = vehicleId;
        this.serverId = serverId;
        // UserConfig's and CameraValidator's configuration fetches read the fleet from the preferences.
        if (orgAccountCode != null && !orgAccountCode.equals("null"))
            this.prefs.edit().putString("pref_OrgAccountCode", orgAccountCode).putString("pref_vehicleId", vehicleId)
                    .putBoolean("pref_fleetInfoPresentFlag", true).commit();
        TripStore store = TripStore.getDefaultInstance();
        if (store != null)
            store.setDriverInfo(orgAccountCode, driverName, deviceId, vehicleId);
    }

    /** The settings reach the user configuration and every recorder created afterwards. */
    void applyAdasParams(ADASParams params) {
        this.adasSettings = params;
        this.recorderSettings = params;
        if (params != null && this.userConfig != null)
            this.userConfig.adasParams = params;
    }

    static void applyLocation(byte mode, double latitude, double longitude, double altitude, float speed, float bearing) {
        synchronized (externalLocation) {
            externalLocation[0] = latitude;
            externalLocation[1] = longitude;
            externalLocation[2] = altitude;
            externalLocation[3] = speed;
            externalLocation[4] = bearing;
        }
    }

    /** An event the client triggers: stored with its past and future durations (callback type 3). */
    void triggerEvent(String type, int severity, int pastSeconds, int futureSeconds, String timestamp, byte resolution, byte quality) {
        TripStore store = TripStore.getDefaultInstance();
        if (store == null)
            return;
        float[] values = new float[13];
        synchronized (externalLocation) {
            values[0] = (float) externalLocation[1];
            values[1] = (float) externalLocation[0];
            values[2] = (float) externalLocation[4];
            values[3] = (float) externalLocation[3];
            values[4] = (float) externalLocation[2];
        }
        values[9] = resolution;
        values[10] = quality;
        values[11] = pastSeconds;
        values[12] = futureSeconds;
        store.addEvent(true, false, timestamp, type, "null", "null", severity, 0, 3, values);
    }

    void triggerExternEvent(String type, int severity, String timestamp) {
        triggerEvent(type, severity, 0, 0, timestamp, (byte) -1, (byte) -1);
    }

    void updateDriverInfo(String driverInfoId, HashMap driverInfoMap) {
        this.driverInfoId = driverInfoId;
        this.driverInfoMap = driverInfoMap;
    }

    /** Asks for the driver's configuration again. */
    void notifyDriver(int delayIntervals, boolean force, String driverId) {
        if (this.userConfig != null) {
            // UserConfig fetches nothing while its driver id is still "temp".
            this.userConfig.driverId = driverId;
            this.userConfig.requestFetch(delayIntervals, force);
        }
    }

    /**
     * The event codes -97 and -96 are reported only while this is 1: the scale of the user
     * thresholds, 1 when there is no user configuration.
     */
    int getStatusValue() {
        UserConfig uConfig = UserConfig.getInstance();
        return uConfig != null ? (int) uConfig.thresholds[4] : 1;
    }

    /** A state reached (setState) grants the commands that wait for it; unrequired ones pass. */
    boolean checkPermission(int stateCode, boolean required) {
        synchronized (this.grantedStates) {
            return !required || this.grantedStates.contains(stateCode);
        }
    }

    void setState(int stateCode) {
        synchronized (this.grantedStates) {
            this.grantedStates.add(stateCode);
        }
    }

    /** Puts the first stored value among keys into out[0]; returns its index, or -1. */
    int fetchStatus(String[] out, String[] keys) {
        if (this.prefs == null)
            return -1;
        for (int i = 0; i < keys.length; i++) {
            String value = this.prefs.getString(keys[i], null);
            if (value != null) {
                out[0] = value;
                return i;
            }
        }
        return -1;
    }

    /** Records the camera firmware a client or the camera reported. */
    void setVersionInfo(String version, String source, String fileName, String size) {
        recordFirmware(version, source, fileName, size);
    }

    void recordFirmware(String version, String source, String fileName, String size) {
        if (this.prefs == null)
            return;
        this.prefs.edit().putString("pref_camSwVersion", version).putString("pref_camSwSource", source)
                .putString("pref_camSwFileName", fileName).putString("pref_camSwFileSize", size).commit();
        this.firmwareChecked = true;
    }

    static void refreshFirmwareState() {
        firmwareCheckRunning = false;
    }

    static void refreshInstallState() {
        firmwareTaskRunning = false;
    }

    /** Writes the states reached so far. */
    void commit() {
        if (this.prefs == null)
            return;
        StringBuilder sb = new StringBuilder();
        synchronized (this.grantedStates) {
            for (Integer code : this.grantedStates)
                sb.append(code).append(',');
        }
        this.prefs.edit().putString("pref_states", sb.toString()).commit();
    }

    /** Command 10: sends whatever waits for upload; event videos still to be made are made first. */
    void handleAction(int action) {
        if (action != 10 || !this.ready)
            return;
        // A generator runs once; its thread is dropped when it finished.
        if ((this.videoGenerator == null || this.videoGenerator.thread == null)
                && VideoGenerator.hasPendingVideos(this.appContext)) {
            this.videoGenerator = new VideoGenerator(this.appContext);
            this.videoGenerator.start();
        }
        onPendingData();
    }

    /** Stores ask for an upload when enough data has piled up. */
    void onPendingData() {
        UploadManager manager = UploadManager.getInstance();
        if (manager != null)
            manager.triggerUpload();
        TripStore store = TripStore.getDefaultInstance();
        if (store != null)
            store.postTrip();
        if (this.errorUploader != null)
            this.errorUploader.pushErrorLogs();
    }

    static void flushStorage() {
        AppConfig config = getInstance();
        if (config != null)
            config.onPendingData();
    }

    /** The alarm chain of backgroundDataTx: sends what is pending while a ride runs. */
    void sendBackgroundData() {
        if (this.ready)
            onPendingData();
    }

    /**
     * Fills the trip store slots (TripStore.getDefaultInstance/getEventInstance) with this
     * controller's stores, creating those that are missing.
     */
    void loadDefaults() {
        if (!this.ready || this.appContext == null)
            return;
        Context context = this.appContext.getApplicationContext();
        if (this.eventStore == null)
            this.eventStore = new TripStore(basePath, "event", context, 1, this.customerId, this);
        if (this.diagnosticStore == null)
            this.diagnosticStore = new TripStore(basePath, "diagnostic", context, 10, this.customerId, this);
        this.eventStore.registerDefaultInstance();
        this.diagnosticStore.registerEventInstance();
    }

    void reload() {
        loadDefaults();
    }

    /** Command 16: the diagnostic view is given up. */
    void refreshState() {
        SurfaceView view = DriverMonitor.getCameraView();
        DriverMonitor.clearCameraView();
        if (view != null && this.mainHandler != null)
            this.mainHandler.post(new DetachSurfaceTask(this, view));
    }

    /** Sends the client the messages queued for it while it was not bound. */
    void publishStatus() {
        if (this.pendingMessages == null || this.clientMessenger == null)
            return;
        synchronized (this.pendingMessages) {
            for (Object msg : this.pendingMessages) {
                try {
                    this.clientMessenger.send((android.os.Message) msg);
                } catch (android.os.RemoteException e) {
                    e.printStackTrace();
                }
            }
            this.pendingMessages.clear();
        }
    }

    /* ---------- speed events from SensorThread ---------- */

    /**
     * Harsh braking, from the motion sensors (type 0) or from a speed drop (type 1): reported to
     * the client with SensorThread's code -40 and stored as a trip event.
     */
    void sendSpeedEvent(int type, float value, float peak, int direction, int magnitude) {
        if (DriverMonitor.eventCallback != null)
            DriverMonitor.fireEvent(-40, type, magnitude);
        storeSpeedEvent("Harsh-Braking", -40, value, peak, magnitude);
    }

    /** Harsh acceleration (code -43), from the motion sensors (type 0) or a speed rise (type 1). */
    void sendSpeedEventTimed(int type, float value, float peak, int direction, int magnitude) {
        if (DriverMonitor.eventCallback != null)
            DriverMonitor.fireEvent(-43, type, magnitude);
        storeSpeedEvent("Harsh-Acceleration", -43, value, peak, magnitude);
    }

    private static void storeSpeedEvent(String name, int code, float value, float peak, int magnitude) {
        TripStore store = TripStore.getDefaultInstance();
        if (store == null)
            return;
        float[] values = new float[11];
        values[0] = value;
        values[1] = peak;
        values[2] = magnitude;
        store.addEvent(true, false, TimeFormats.formatNow(), name, "null", "null", code, 0, 1, values);
    }

    /**
     * Names the event video that the recorder cuts around the event; "null" when no recorder runs,
     * so the caller reports the event without media.
     */
    String uploadEvent(int playbackSeconds, String namePrefix, int pastSeconds, String timestamp, String props,
                       String type, int value1, int value2, float x, float y, float z, byte resolution, int videoIndex) {
        AppState recorder = this.cameraRecorder;
        if (recorder == null || !isRecording)
            return "null";
        return recorder.startEventVideo(playbackSeconds, namePrefix, pastSeconds, false, timestamp, props, type,
                value1, value2, x, y, z, true, resolution, videoIndex);
    }

    /* ---------- recorder ---------- */

    /**
     * A new recorder on the view (null during a Wi-Fi dash camera ride): it streams from the Wi-Fi
     * dash camera, or previews the phone's camera on the view.
     */
    void startRecorder(SurfaceView view) {
        stopRecorder();
        Bundle arguments = new Bundle();
        arguments.putString("RecorderService.WRITEDIR", writeDir);
        arguments.putBoolean("RecorderService.WIFI_VIEW_PRESENT", wifiDashCameraMode && view != null);
        arguments.putBoolean("RecorderService.WIFI_CAM_DIAGNOSTIC", false);
        arguments.putBoolean("RecorderService.VIEWFINDER_VIEW_PRESENT", !wifiDashCameraMode && view != null);
        arguments.putInt("RecorderService.CAM_CONN_TO_VAL", this.camConnToVal);
        arguments.putParcelable("RecorderService.CONNECTION_MODE_DETAILS", this.connectionDetails);
        arguments.putByte("RecorderService.CAM_ORIENTATION_VAL", this.camOrientation);
        this.cameraRecorder = new AppState(this.recorderContext, arguments, this.recorderSettings, view);
        isRecording = true;
    }

    void stopRecorder() {
        AppState recorder = this.cameraRecorder;
        this.cameraRecorder = null;
        if (recorder != null)
            recorder.release();
        // the ride's overlay views leave their windows with its recorder
        if (overlayView != null && overlayView.getParent() != null)
            windowManager.removeView(overlayView);
        if (altOverlayView != null && altOverlayView.getParent() != null)
            altWindowManager.removeView(altOverlayView);
    }

    static void releaseRecorder() {
        RideMonitorService.releaseWakeLock();
    }

    /* ---------- start and stop ---------- */

    /** Called by RideMonitorService once the licence check passed. */
    void initServices() {
        new File(dataDir).mkdirs();
        new File(eventDirectory).mkdirs();
        new File(logDir).mkdirs();
        new File(storageDir).mkdirs();
        new File(storageRoot).mkdirs();
        new File(writeDir).mkdirs();
        // State 10: the service runs behind a passed check, so driver id changes (command 21) are
        // taken; state 70 (a finished camera diagnostic) comes later through setState.
        this.grantedStates.add(10);
        this.ready = true;
        SDKauthorized = true;
        // The fleet's camera configuration is fetched once a day (DailyAlarmReceiver).
        DailyAlarmReceiver.scheduleDaily(this.appContext.getApplicationContext());
    }

    /** Command 1, on the main thread: a ride starts; the pipeline starts once state is 1. */
    private void startMonitoring(String driverInfoId, String tripId, Map props, byte frontCamFlag) {
        this.driverInfoId = driverInfoId;
        this.tripId = tripId;
        if (props != null)
            this.driverInfoMap = props;
        // The ride's identity, read back by SensorThread and the recorder for event names.
        if (this.driverPrefs != null) {
            String now = TimeFormats.formatNow();
            this.driverPrefs.edit().putString("sharedPrefTripID", tripId).putString("sharedPrefTripStartTime", now)
                    .putString("sharedPrefTripDate", now).commit();
        }
        this.state = this.ready ? 1 : 0;
        this.mainHandler.post(new StartPipelineTask(this));
    }

    void initPipeline() {
        if (this.gpsEnabled)
            sendServiceCommand(LocationService.class, "LOCATION_EVENT", 2);
        if (this.sensorEnabled)
            sendServiceCommand(ActivityService.class, "ACTIVITY_EVENT", 2);
        if (this.sensorEnabled && this.sensorCollector == null) {
            try {
                Bundle extras = new Bundle();
                extras.putString("SensorService.WRITEDIR", dataDir);
                extras.putInt("SensorService.SENSORENABLE", 4);
                extras.putParcelable("SensorService.ADASPARAMS", this.adasSettings);
                this.sensorCollector = new SensorCollector(this.appContext.getApplicationContext(), extras);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Recording starts and the default trip store opens the ride's trip. */
    void startPipeline() {
        recordingEnabled = true;
        recording = true;
        recordingState = 1;
        RideMonitorService.acquireWakeLock(this.appContext);
        if (wifiDashCameraMode && this.cameraRecorder == null)
            startRecorder(null);
        // Without a Wi-Fi dash camera, in a mode with overlay and preview, the phone's camera
        // previews on the service's overlay view, and with altCamera the second one on the alt view.
        else if (this.cameraRecorder == null && overlayEnabled && previewEnabled && overlayView != null) {
            startRecorder(overlayView);
            windowManager.addView(overlayView, overlayParams);
            if (altCamera && altOverlayView != null) {
                altWindowManager.addView(altOverlayView, altOverlayParams);
                this.cameraRecorder.startAltPreview(altOverlayView);
            }
        }
        TripStore store = TripStore.getDefaultInstance();
        if (store == null)
            return;
        String versionName = "null";
        int versionCode = -1;
        try {
            android.content.pm.PackageInfo info = this.appContext.getPackageManager().getPackageInfo(this.appContext.getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String, String> keys = new HashMap<String, String>();
        if (this.driverInfoMap != null)
            keys.putAll(this.driverInfoMap);
        keys.put("Driver-id", this.driverId);
        keys.put("Trip-id", this.tripId);
        String startTime = TimeFormats.formatNow();
        store.startTrip(keys, this.tripId + "_" + startTime, dataDir, this.deviceId, this.sensorModeFlag,
                TimeFormats.dateStamp(), startTime, (byte) this.captureMode, this.modeD, this.loginName,
                versionName, versionCode, this.appContext.getPackageName(), 1, (byte) 0, this.adasSettings);
    }

    /** Command 2: the ride ends; sensors and location stop and the trip is closed. */
    void stopMonitoring() {
        this.state = 0;
        recordingEnabled = false;
        recording = false;
        recordingState = 0;
        stopRecorder();
        isRecording = false;
        if (this.sensorCollector != null) {
            this.sensorCollector.sensorManager.unregisterListener(this.sensorCollector);
            this.sensorCollector.sampler.shutdown();
            this.sensorCollector = null;
        }
        if (this.gpsEnabled)
            sendServiceCommand(LocationService.class, "LOCATION_EVENT", 4);
        if (this.sensorEnabled)
            sendServiceCommand(ActivityService.class, "ACTIVITY_EVENT", 4);
        TripStore store = TripStore.getDefaultInstance();
        if (store != null)
            store.closeTrip(TimeFormats.formatNow(), System.currentTimeMillis(), false);
        RideMonitorService.releaseWakeLock();
    }

    /** Start (2) and stop (4) of LocationService and ActivityService. */
    private void sendServiceCommand(Class<?> service, String key, int command) {
        if (this.appContext == null)
            return;
        try {
            Intent intent = new Intent(this.appContext, service);
            intent.putExtra(key, command);
            this.appContext.getApplicationContext().startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** RideMonitorService.releaseResources: the ride and the recorder stop. */
    void stop() {
        if (this.state == 1)
            stopMonitoring();
        stopRecorder();
        isRecording = false;
    }

    /** After stop(): the parts initServices and the bind created are released. */
    void shutdown() {
        if (this.mainHandler != null)
            this.mainHandler.removeCallbacksAndMessages(null);
        if (this.eventStore != null)
            this.eventStore.releaseResources();
        if (this.diagnosticStore != null)
            this.diagnosticStore.releaseResources();
        this.eventStore = null;
        this.diagnosticStore = null;
        this.ready = false;
        SDKauthorized = false;
        if (controllerRef != null && controllerRef.get() == this)
            controllerRef = null;
    }

    /* ---------- the posted tasks (what the *Task classes run) ---------- */

    /** The calibration or camera view gets the camera preview. */
    static void attachSurface(AppConfig config, SurfaceView view) {
        config.attachedView = view;
        // Camera commands and the recorder are work behind the licence check: only a controller
        // that passed it takes them.
        if (!config.ready)
            return;
        config.cameraReady = true;
        if (view != null || wifiDashCameraMode)
            config.startRecorder(view);
    }

    static void detachSurface(AppConfig config, SurfaceView view) {
        if (config.attachedView == view)
            config.attachedView = null;
        config.stopRecorder();
        isRecording = false;
    }

    /** Calibration ends: its view is let go and capture returns to the ride's settings. */
    static void restartCapture(AppConfig config) {
        if (config.attachedView != null)
            detachSurface(config, config.attachedView);
        if (config.state == 1) {
            config.initPipeline();
            config.startPipeline();
        }
    }

    static void postEvent(AppConfig config, String driverInfoId, String tripId, Map props, byte frontCamFlag) {
        config.startMonitoring(driverInfoId, tripId, props, frontCamFlag);
    }

    /** Number of trip documents still to send. */
    int getEventCode() {
        return this.pendingFiles;
    }

    double getProgress() {
        return this.progress;
    }

    /** Counts the trip and event documents not yet uploaded. */
    private void countPendingFiles() {
        this.progress = 0;
        int count = 0;
        TripStore store = TripStore.getDefaultInstance();
        if (store != null)
            count = store.countUnuploadedTrips() + store.countUnuploadedEvents();
        this.pendingFiles = count;
        this.progress = 1.0D;
    }

    /** Runs one of the *Task runnables under the name ServiceMessageHandler posts it by. */
    private static class PostedTask implements Runnable {
        private final Runnable task;

        PostedTask(Runnable task) {
            this.task = task;
        }

        @Override
        public void run() {
            this.task.run();
        }
    }

    /** Command 1: the ride starts with the trip and driver info. */
    static final class ConfigPostRunnable extends PostedTask {
        ConfigPostRunnable(AppConfig config, String driverInfoId, String tripId, HashMap<String, String> props, byte frontCamFlag) {
            super(new StartMonitoringTask(config, driverInfoId, tripId, props, frontCamFlag));
        }
    }

    /** Command 5: calibration starts on the calibration view. */
    static final class ViewAttachRunnable extends PostedTask {
        ViewAttachRunnable(AppConfig config, SurfaceView view) {
            super(new AttachSurfaceTask(config, view));
        }
    }

    /** Command 15: the diagnostic camera view. */
    static final class CameraViewAttachRunnable extends PostedTask {
        CameraViewAttachRunnable(AppConfig config, SurfaceView view) {
            super(new AttachSurfaceTask(config, view));
        }
    }

    /** Command 6: calibration stops. */
    static final class StopRunnable extends PostedTask {
        StopRunnable(AppConfig config) {
            super(new RestartCaptureTask(config));
        }
    }

    /** Command 9: counts the files waiting for transfer and reports the count (event -79). */
    static final class ResetRunnable implements Runnable {
        private final AppConfig config;

        ResetRunnable(AppConfig config) {
            this.config = config;
        }

        @Override
        public void run() {
            this.config.countPendingFiles();
            new ReportPendingFilesTask(this.config).run();
        }
    }

    /**
     * Posted task that runs attachSurface with the captured config and view.
     */
    static final class AttachSurfaceTask implements Runnable {
        private AppConfig ac;
        private SurfaceView sv;

        AttachSurfaceTask(AppConfig config, SurfaceView view) {
            this.ac = config;
            this.sv = view;
        }

        @Override
        public final void run() {
            AppConfig.attachSurface(this.ac, this.sv);
        }
    }

    /**
     * Posted task that runs detachSurface with the captured config and view.
     */
    static final class DetachSurfaceTask implements Runnable {
        private AppConfig ac;
        private SurfaceView sv;

        DetachSurfaceTask(AppConfig config, SurfaceView view) {
            this.ac = config;
            this.sv = view;
        }

        @Override
        public final void run() {
            AppConfig.detachSurface(this.ac, this.sv);
        }
    }

    /**
     * Posted task that runs restartCapture on the captured config.
     */
    static final class RestartCaptureTask implements Runnable {
        private AppConfig ac;

        RestartCaptureTask(AppConfig config) {
            this.ac = config;
        }

        @Override
        public final void run() {
            AppConfig.restartCapture(this.ac);
        }
    }

    /**
     * Fires event -79 only when a callback is registered and progress is exactly 1.0.
     */
    static final class ReportPendingFilesTask implements Runnable {
        private AppConfig ac;

        ReportPendingFilesTask(AppConfig config) {
            this.ac = config;
        }

        @Override
        public final void run() {
            int eventCode = this.ac.getEventCode();
            if (DriverMonitor.eventCallback != null) {
                if (this.ac.getProgress() == 1.0D) {
                    DriverMonitor.fireEvent((byte)-79, eventCode, 0);
                }

            }
        }
    }

    /**
     * Checks state when the task runs; both pipeline steps are skipped unless it is 1.
     */
    static final class StartPipelineTask implements Runnable {
        private AppConfig ac;

        StartPipelineTask(AppConfig config) {
            this.ac = config;
        }

        @Override
        public final void run() {
            if (this.ac.state == 1) {
                this.ac.initPipeline();
                this.ac.startPipeline();
            }

        }
    }

    /**
     * Keeps references to the arguments until the task runs. props is not copied, so changes made
     * before then reach postEvent.
     */
    static final class StartMonitoringTask implements Runnable {
        private AppConfig ac;
        private String driverInfoId;
        private String tripId;
        private Map props;
        private byte frontCamFlag;

        StartMonitoringTask(AppConfig config, String driverInfoId, String tripId, Map props, byte frontCamFlag) {
            this.ac = config;
            this.driverInfoId = driverInfoId;
            this.tripId = tripId;
            this.props = props;
            this.frontCamFlag = frontCamFlag;
        }

        @Override
        public final void run() {
            AppConfig.postEvent(this.ac, this.driverInfoId, this.tripId, this.props, this.frontCamFlag);
        }
    }
}
