/*
 * Receives callbacks from the camera connection service and turns each into updates of shared app
 * state, logged events and listener events. Frame callbacks go straight to the video stream buffer
 * on the calling thread. Named notifications are posted to the main looper, where one long name
 * dispatch updates AppConfig flags, the default and event TripStore records, the diagnostic
 * recording names and the driver monitor event callbacks. Two branches start background threads:
 * one for a two-step internet reachability check, the other for an endless camera socket probe.
 * Logged events reuse one set of one-element sensor arrays, filled afresh by AppState before each
 * event is written.
 */
package dalladex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

/**
 * Implements the service-side callback stub, so its public methods are invoked on the binder's
 * threads and must hand UI-affecting work to the main handler.
 */
final class CallbackToClientImpl extends ICallbackToClient.Stub {
    /**
     * Camera serial last read from preferences by checkMountingReset; null until the first
     * camera_connection_success, so that first call only records a value and never requests a
     * reset.
     */
    String serialNumber;
    private final String tag = "callbackToClientImpl";
    private final boolean debugEnabled = false;
    VideoStreamBuffer diagnostics = null;
    /**
     * Either null or a WifiConnectionHolder: the internet check and get_decoder_status cast it to
     * that type, so storing any other object here would throw ClassCastException inside those
     * branches.
     */
    Object decoder = null;
    private Context context = null;
    private Handler mainHandler = null;
    /**
     * Shared counter for the retry-style notifications; each one posts the current value and then
     * increments it, and nothing in this class resets it.
     */
    int attemptCount = 0;
    /**
     * When null, the sensor-snapshot events are skipped entirely and AppState.resetState and the
     * diagnostic counter updates are not performed.
     */
    AppState streamHolder = null;
    /**
     * When true, every TripStore write made to the default instance is mirrored to the event
     * instance, and diagnostic_file_name records a trip exception.
     */
    boolean dualMode = false;
    /**
     * One-element arrays serve as out-parameters for AppState.fillSensorArrays; they are reused
     * for every logged event, so each event reads whatever the latest fill left in index 0.
     */
    float[] signalStrength = new float[1];
    float[] linkSpeed = new float[1];
    float[] packetLoss = new float[1];
    float[] jitter = new float[1];
    boolean[] streaming = new boolean[1];
    float[] latency = new float[1];
    float[] bitrate = new float[1];
    float[] frameDrops = new float[1];
    float[] cpuLoad = new float[1];
    float[] memoryUsage = new float[1];
    /**
     * Three motion components, filled by AppState.fillMotion and written as slots 6 to 8 of each
     * event's value array.
     */
    float[] motionVector = new float[3];
    /**
     * Filled together by AppState.readCameraMode; only cameraMode[0] is forwarded into events,
     * next to the method's returned readiness value.
     */
    int[] cameraMode = new int[1];
    boolean[] decoderReady = new boolean[1];

    /**
     * The handler is bound to the main looper rather than the caller's thread, so notifications
     * from any binder thread are queued and handled one at a time, in arrival order, on the main
     * thread.
     */
    CallbackToClientImpl(Context context, AppState appState, boolean dualMode) {
        this.context = context;
        Looper mainLooper = Looper.getMainLooper();
        this.mainHandler = new Handler(mainLooper);
        this.attemptCount = 0;
        this.streamHolder = appState;
        this.dualMode = dualMode;
    }

    /**
     * Only frames whose storeStatus is 0 are forwarded, and only their frame index is passed, with
     * null bytes; any other status is dropped. This runs directly on the binder thread, not
     * through the main handler.
     */
    @Override
    public final void sendWifiFrameData(wifiFrameData wifiFrameData) {
        if (wifiFrameData.storeStatus == 0) {
            final VideoStreamBuffer i = VideoStreamBuffer.getInstance();
            if (i != null) {
                i.pushBytes(null, wifiFrameData.frameIndex);
            }
        }
    }

    @Override
    public final void notifyClient(final String name, final String[] args) {
        // Posting means notifyClient returns to the service at once; the work below runs later, so
        // args must not be changed by the caller after the call.
        this.mainHandler.post(new Runnable() {
            public final void run() {
                // Both reloads run before any name is checked, so every notification, including
                // unknown names, refreshes the configuration.
                final AppConfig instance = AppConfig.getInstance();
                if (instance != null) {
                    instance.reload();
                }
                final AppConfig instance2 = AppConfig.getInstance();
                if (instance2 != null) {
                    instance2.reload();
                }
                // Fetched once per notification and captured by the nested check runnable; either
                // may be null, which is why every write below tests it first.
                final TripStore defaultInstance = TripStore.getDefaultInstance();
                final TripStore eventInstance = TripStore.getEventInstance();
                // Runs for every notification whenever streamHolder is set, before the
                // name-specific handling.
                if (CallbackToClientImpl.this.streamHolder != null) {
                    AppState.resetState();
                }
                // Cleared only by the diagnostic_end retry path, where it stops
                // config.setState(70) from running at the end of that branch.
                int diagnosticDone = 1;
                if (name.equalsIgnoreCase("number_of_attempts")) {
                    // Expects two numeric entries: args[0] becomes the third argument of fireEvent
                    // and args[1] the second. A non-numeric entry throws NumberFormatException out
                    // of the posted runnable.
                    if (DriverMonitor.eventCallback == null || args == null || args.length <= 0) {
                        return;
                    }
                    final int int1 = Integer.parseInt(args[0]);
                    DriverMonitor.fireEvent(-6050, Integer.parseInt(args[1]), int1);
                }
                else if (name.equalsIgnoreCase("unable_to_connect_to_wifi_in_ap")) {
                    if (DriverMonitor.eventCallback == null) {
                        return;
                    }
                    DriverMonitor.fireEvent(-75, 0, 0);
                    // Post-increment means the first retry logs "0": with attemptCount at 2 this
                    // logs event code -2 - 10000 = -10002 under the name W_AP_C_A_2, and leaves
                    // the counter at 3.
                    final String[] values = { String.valueOf(CallbackToClientImpl.this.attemptCount++), "0" };
                    logConnectionEvent(values, 10000, "W_AP_C_A");
                }
                else if (name.equalsIgnoreCase("forced_only_wd_attempting_again")) {
                    if (DriverMonitor.eventCallback == null) {
                        return;
                    }
                    DriverMonitor.fireEvent(-65, 0, 0);
                    final String[] values = { String.valueOf(CallbackToClientImpl.this.attemptCount++), "0" };
                    logConnectionEvent(values, 10000, "W_AP_C_A_ONLYWD");
                }
                else if (name.equalsIgnoreCase("connection_progress_end")) {
                    if (DriverMonitor.eventCallback == null) {
                        return;
                    }
                    DriverMonitor.fireEvent(-85, 0, 0);
                    final String[] values = { String.valueOf(CallbackToClientImpl.this.attemptCount++), "0" };
                    logConnectionEvent(values, 100000, "W_C_A_END");
                }
                else if (name.equalsIgnoreCase("disable_enable_wifi")) {
                    if (DriverMonitor.eventCallback == null) {
                        return;
                    }
                    // Unlike the neighbouring branches no fireEvent is made; the optional args[0]
                    // replaces the second value, so it is logged negated as the violation field,
                    // for example "4" becomes -4.
                    final String[] values = { String.valueOf(CallbackToClientImpl.this.attemptCount++), "0" };
                    if (args != null && args.length > 0) {
                        values[1] = args[0];
                    }
                    logConnectionEvent(values, 100000, "W_Ena_Dis");
                }
                else if (name.equalsIgnoreCase("disable_hotspot")) {
                    if (DriverMonitor.eventCallback == null) {
                        return;
                    }
                    DriverMonitor.fireEvent(-5007, 0, 0);
                    final String[] values = { String.valueOf(CallbackToClientImpl.this.attemptCount++), "0" };
                    logConnectionEvent(values, 100000, "W_Disable_HS");
                }
                else if (name.equalsIgnoreCase("cannot_enable_wifi")) {
                    if (DriverMonitor.eventCallback == null) {
                        return;
                    }
                    DriverMonitor.fireEvent(-5008, 0, 0);
                    final String[] values = { String.valueOf(CallbackToClientImpl.this.attemptCount++), "0" };
                    logConnectionEvent(values, 100000, "CannotEnableWifi");
                }
                else if (name.equalsIgnoreCase("connected_to_wifi")) {
                    if (DriverMonitor.eventCallback != null) {
                        DriverMonitor.fireEvent(-76, 0, 0);
                    }
                }
                else if (name.equalsIgnoreCase("wifi_connection_lost")) {
                    // Order matters: the status and flags are changed first, then the loss event
                    // is logged with the current sensor snapshot, then threads waiting on the
                    // alert frame buffer are woken, and finally the stream sequence is stopped.
                    AppConfig.wifiStatus = -2;
                    if (DriverMonitor.eventCallback != null) {
                        DriverMonitor.fireEvent(-179, 0, 0);
                    }
                    AppConfig.wifiConnected = false;
                    AppConfig.connectAttempts = 0;
                    // apMode is cleared only when an event callback is registered; with no
                    // callback it stays true across the loss.
                    if (AppConfig.apMode && DriverMonitor.eventCallback != null) {
                        DriverMonitor.fireEvent(-351, 0, 0);
                        AppConfig.apMode = false;
                    }
                    logConnectionLost();
                    notifyFrameBuffer();
                    if (CallbackToClientImpl.this.streamHolder != null) {
                        final VideoStreamBuffer sequenceSource = CallbackToClientImpl.this.streamHolder.sequenceSource;
                        // The counter is read into count before running is cleared, so the
                        // stored value is the last one issued while running.
                        sequenceSource.count = sequenceSource.counter.get();
                        sequenceSource.running = false;
                        sequenceSource.stopped = false;
                    }
                }
                else if (name.equalsIgnoreCase("data_connection_off_callback")) {
                    if (DriverMonitor.eventCallback != null) {
                        DriverMonitor.fireEvent(-108, 0, 0);
                    }
                }
                else if (name.equalsIgnoreCase("wifi_connect_to_hot_spot")) {
                    if (DriverMonitor.eventCallback != null) {
                        DriverMonitor.fireEvent(-110, 0, 0);
                    }
                }
                else if (name.equalsIgnoreCase("check_internet_connection")) {
                    // Network calls are not allowed on the Android main thread, so the
                    // reachability check runs on its own thread, as the socket probe below does;
                    // the result reaches TripStore and the holder's listener from that thread.
                    final Runnable runnable = new Runnable() {
                        private FrameRingBuffer2 frameBuffer = null;

                        // 1 when connected to the camera's network, -1 otherwise
                        private int isWifiConnectedTo() {
                            // Wi-Fi SSIDs from WifiInfo are normally wrapped in double quotes, so
                            // the camera name is tested both with and without quotes below.
                            final String quotedSsid = String.format("\"%s\"", AppConfig.cameraSsid);
                            final WifiManager wifiManager = (WifiManager)CallbackToClientImpl.this.context.getApplicationContext().getSystemService("wifi");
                            String ssid = "";
                            // The SSID is read only while Wi-Fi is enabled and the supplicant is
                            // fully connected or still obtaining an IP address; otherwise ssid
                            // keeps its initial value.
                            if (wifiManager.isWifiEnabled()) {
                                final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                                if (connectionInfo != null) {
                                    final NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(connectionInfo.getSupplicantState());
                                    if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                                        ssid = connectionInfo.getSSID();
                                    }
                                }
                            }
                            final boolean hasQuotedSsid = ssid.contains(quotedSsid);
                            boolean connected = true;
                            // A substring match, so any network whose name contains the configured
                            // camera SSID counts as the camera network.
                            final boolean ssidMatches = hasQuotedSsid || ssid.contains(AppConfig.cameraSsid);
                            if (!ssidMatches) {
                                connected = false;
                            }
                            return connected ? 1 : -1;
                        }

                        // 1 when the host answers, -3 otherwise
                        private int pingUrl(final String urlString) {
                            // Any exception (unknown host, timeout, I/O or a malformed URL) leaves
                            // the result at -3.
                            int result = -3;
                            HttpURLConnection httpURLConnection = null;
                            try {
                                final URL url = new URL(urlString);
                                // On KitKat and older a custom TLS socket factory is installed as
                                // the process-wide default for HTTPS connections before opening; a
                                // failure there is printed and the ping still proceeds.
                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                                    try {
                                        HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
                                    }
                                    catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                httpURLConnection = (HttpURLConnection)url.openConnection();
                                // HEAD avoids downloading a body, and the 500 ms connect and read
                                // limits keep a full two-ping check to roughly two seconds at
                                // most.
                                httpURLConnection.setRequestMethod("HEAD");
                                httpURLConnection.setConnectTimeout(500);
                                httpURLConnection.setReadTimeout(500);
                                final int responseCode = httpURLConnection.getResponseCode();
                                // Any response code at all, including -1 for an unparseable
                                // response, counts as reachable; only an exception yields -3.
                                if (responseCode == -1 || responseCode >= 0) {
                                    result = 1;
                                }
                            }
                            catch (UnknownHostException ex) {
                            }
                            catch (Exception ex) {
                            }
                            finally {
                                // Runs on success and failure alike, so no connection is left
                                // open.
                                if (httpURLConnection != null) {
                                    httpURLConnection.disconnect();
                                }
                            }
                            return result;
                        }

                        public final void run() {
                            final int wifiConnectedTo = this.isWifiConnectedTo();
                            final Object currentDecoder = CallbackToClientImpl.this.decoder;
                            // Outcome table: -4 when not on the camera network or when it is lost
                            // before the second ping; -3 when on it with no holder set, or when a
                            // ping fails; 1 when both pings get any response.
                            int internetStatus = -4;
                            if (currentDecoder != null && wifiConnectedTo == 1) {
                                final int firstPing = pingUrl(System.getProperty("dalladex.lib.internetCheckUrl1", "http://google.com"));
                                if (firstPing != -3) {
                                    // Wi-Fi is checked again between the pings so a network switch
                                    // during the first ping leaves the status at -4 rather than
                                    // testing some other network.
                                    if (this.isWifiConnectedTo() == 1) {
                                        internetStatus = pingUrl(System.getProperty("dalladex.lib.internetCheckUrl2", "http://www.amazon.com"));
                                    }
                                }
                                else {
                                    internetStatus = firstPing;
                                }
                            }
                            else if (wifiConnectedTo != -1) {
                                internetStatus = -3;
                            }
                            int connectionMode;
                            // Mode 1 selects wifiCamInfo5 as the target; a missing or non-numeric
                            // args[0] falls back to mode 0, which uses wifiCamInfo4.
                            if (args != null && args.length > 0) {
                                try {
                                    connectionMode = Integer.parseInt(args[0]);
                                }
                                catch (Exception ex) {
                                    connectionMode = 0;
                                }
                            }
                            else {
                                connectionMode = 0;
                            }
                            if (defaultInstance != null) {
                                final String[] values = { Integer.toString(internetStatus) };
                                if (connectionMode == 1) {
                                    defaultInstance.wifiCamInfo5 = values[0];
                                }
                                else {
                                    defaultInstance.wifiCamInfo4 = values[0];
                                }
                            }
                            try {
                                if (false) {
                                    throw (RemoteException) null;
                                }
                                final int[] result = { connectionMode, internetStatus };
                                // The listener receives {connectionMode, internetStatus}, for
                                // example {1, -3} when on the camera network in mode 1 with no
                                // internet.
                                final WifiConnectionHolder holder = (WifiConnectionHolder)CallbackToClientImpl.this.decoder;
                                if (holder != null && holder.listener != null) {
                                    holder.listener.onResult(result);
                                }
                            }
                            catch (RemoteException ex) {
                                ex.printStackTrace();
                            }
                        }
                    };
                    new Thread(runnable).start();
                }
                else if (name.equalsIgnoreCase("write_wifi_internet_connection")) {
                    // Stores the status string as given, with no parsing; the event instance is
                    // updated only in dual mode.
                    if (args != null && args.length > 0 && defaultInstance != null) {
                        defaultInstance.wifiCamInfo4 = args[0];
                    }
                    if (CallbackToClientImpl.this.dualMode && args != null && args.length > 0 && eventInstance != null) {
                        eventInstance.wifiCamInfo4 = args[0];
                    }
                }
                else if (name.equalsIgnoreCase("write_wifi_direct_connection")) {
                    // The default and event records get the same args array; the setter decides
                    // which entries it reads.
                    if (args != null && args.length > 0 && defaultInstance != null) {
                        defaultInstance.setWifiCamInfo(args);
                    }
                    if (CallbackToClientImpl.this.dualMode && args != null && args.length > 0 && eventInstance != null) {
                        eventInstance.setWifiCamInfo(args);
                    }
                }
                else if (name.equalsIgnoreCase("write_hot_spot_connection")) {
                    if (args != null && args.length > 0 && defaultInstance != null) {
                        defaultInstance.setWifiCamDetails(args);
                    }
                    if (CallbackToClientImpl.this.dualMode && args != null && args.length > 0 && eventInstance != null) {
                        eventInstance.setWifiCamDetails(args);
                    }
                }
                else if (name.equalsIgnoreCase("write_final_connection_mode")) {
                    if (args != null && args.length > 0 && defaultInstance != null) {
                        // Only args[0] is stored as the final connection mode; the parse that
                        // follows does not change any state.
                        defaultInstance.wifiCamInfo8 = args[0];
                    }
                    if (CallbackToClientImpl.this.dualMode && args != null && args.length > 0 && eventInstance != null) {
                        eventInstance.wifiCamInfo8 = args[0];
                    }
                    try {
                        int finalMode;
                        if (args != null && args.length > 0) {
                            finalMode = Integer.parseInt(args[0]);
                        }
                        else {
                            finalMode = -10;
                        }
                        if (finalMode == -1) {
                            final DriverMonitor.EventCallback eventCallback = DriverMonitor.eventCallback;
                        }
                    }
                    catch (Exception ex) {}
                }
                else if (name.equalsIgnoreCase("attempt_to_connect_camera")) {
                    if (DriverMonitor.eventCallback != null) {
                        DriverMonitor.fireEvent(-5000, 0, 0);
                    }
                }
                else if (name.equalsIgnoreCase("cannot_get_camera_netid")) {
                    if (DriverMonitor.eventCallback != null) {
                        DriverMonitor.fireEvent(-88, 0, 0);
                    }
                }
                else if (name.equalsIgnoreCase("camera_connection_success")) {
                    if (DriverMonitor.eventCallback != null && args != null && args.length > 0) {
                        // args[0] must be numeric, and it is forwarded as the event's second
                        // argument.
                        DriverMonitor.fireEvent(-5001, Integer.parseInt(args[0]), 0);
                    }
                    AppConfig.wifiStatus = 0;
                    // Refreshes the alert manager heartbeat so a successful connection counts as
                    // fresh activity.
                    updateLastHeartbeat();
                    // The camera details need at least four entries: args[1] is the SSID, args[2]
                    // the camera info and args[3] a numeric value logged as a negative violation.
                    if (args != null && args.length > 3) {
                        onCameraConnected(args[1], args[2], args[3]);
                    }
                    // Runs after any SSID update, and compares the saved serial with the one seen
                    // at the previous successful connection.
                    checkMountingReset();
                }
                else if (name.equalsIgnoreCase("switching_camera_to_sta")) {
                    if (DriverMonitor.eventCallback != null) {
                        DriverMonitor.fireEvent(-5002, 0, 0);
                        final String[] values = { "0", "0" };
                        logConnectionEvent(values, 10000, "SWI_CAM_TO_STA");
                    }
                }
                else if (name.equalsIgnoreCase("current_camera_mode")) {
                    if (DriverMonitor.eventCallback != null && args != null && args.length > 0) {
                        DriverMonitor.fireEvent(-5003, Integer.parseInt(args[0]), 0);
                    }
                }
                else if (name.equalsIgnoreCase("camera_mac_address")) {
                    if (args != null && args.length > 0 && defaultInstance != null) {
                        defaultInstance.setWifiCamStatus(args);
                    }
                    if (CallbackToClientImpl.this.dualMode && args != null && args.length > 0 && eventInstance != null) {
                        eventInstance.setWifiCamStatus(args);
                    }
                }
                else if (name.equalsIgnoreCase("camera_stream_params")) {
                    if (args != null && args.length > 0) {
                        // Expects six entries: args[4] must parse as a byte for the axis mode, and
                        // args[0] to args[5] are copied in order into the default record's encoder
                        // parameters.
                        DrivingMotionTracker.setAxisMode(Byte.valueOf(args[4]).byteValue());
                        if (defaultInstance != null) {
                            defaultInstance.wifiStreamEncParams[0] = args[0];
                            defaultInstance.wifiStreamEncParams[1] = args[1];
                            defaultInstance.wifiStreamEncParams[2] = args[2];
                            defaultInstance.wifiStreamEncParams[3] = args[3];
                            defaultInstance.wifiStreamEncParams[4] = args[4];
                            defaultInstance.wifiStreamEncParams[5] = args[5];
                        }
                    }
                }
                else if (name.equalsIgnoreCase("camera_firmware_ver")) {
                    if (args != null && args.length > 0) {
                        if (defaultInstance != null) {
                            defaultInstance.setWifiCamSerialA(args);
                        }
                        final AppConfig config = AppConfig.getInstance();
                        if (config != null) {
                            // The firmware version string is args[0]; the other three version
                            // values are fixed here.
                            config.setVersionInfo(args[0], "2", null, null);
                        }
                    }
                    if (CallbackToClientImpl.this.dualMode && args != null && args.length > 0 && eventInstance != null) {
                        eventInstance.setWifiCamSerialA(args);
                    }
                    if (args != null && args.length > 0 && DriverMonitor.stringEventCallback != null) {
                        DriverMonitor.fireStringEvent(-6006, 0, args);
                    }
                }
                else if (name.equalsIgnoreCase("camera_serial_number")) {
                    if (args != null && args.length > 0 && defaultInstance != null) {
                        defaultInstance.setWifiCamSerialNum(args);
                    }
                    if (args != null && args.length > 0) {
                        final Context ctx = CallbackToClientImpl.this.context;
                        if (ctx != null) {
                            // The serial is saved under the same preferences file and key that
                            // checkMountingReset reads; commit writes synchronously before the
                            // string event is fired.
                            final SharedPreferences prefs = ctx.getSharedPreferences("rideCamSerialNum", Context.MODE_PRIVATE);
                            if (prefs != null) {
                                final SharedPreferences.Editor edit = prefs.edit();
                                if (edit != null) {
                                    edit.putString("rideCamSerialNum", args[0]);
                                    edit.commit();
                                }
                            }
                        }
                        if (DriverMonitor.stringEventCallback != null) {
                            DriverMonitor.fireStringEvent(-8002, 0, args);
                        }
                    }
                    if (CallbackToClientImpl.this.dualMode && args != null && args.length > 0 && eventInstance != null) {
                        eventInstance.setWifiCamSerialNum(args);
                    }
                    if (args != null && args.length > 0) {
                        final VideoStreamBuffer streamBuffer = VideoStreamBuffer.getInstance();
                        if (streamBuffer != null) {
                            streamBuffer.sourceLabel = args[0];
                            // With diagnosticLabel "D" and serial "S" this gives
                            // storageRoot/diagnostic_D_S.h264a as the file name,
                            // diagnostic_D_S.h264 as the upload name and
                            // storageRoot/diagnostic_D_S.h264 as the path.
                            if (streamBuffer.recordingEnabled) {
                                streamBuffer.diagFileName = AppConfig.storageRoot + File.separator + "diagnostic_" + streamBuffer.diagnosticLabel + "_" + streamBuffer.sourceLabel + ".h264a";
                                streamBuffer.uploadName = "diagnostic_" + streamBuffer.diagnosticLabel + "_" + streamBuffer.sourceLabel + ".h264";
                                streamBuffer.diagFilePath = AppConfig.storageRoot + File.separator + streamBuffer.uploadName;
                            }
                        }
                    }
                }
                else if (name.equalsIgnoreCase("diagnostic_file_date")) {
                    if (args != null && args.length > 0) {
                        final VideoStreamBuffer streamBuffer = VideoStreamBuffer.getInstance();
                        if (streamBuffer != null) {
                            streamBuffer.diagnosticLabel = args[0];
                            if (streamBuffer.recordingEnabled) {
                                // Names are rebuilt only when no diagnostic file is open, so a
                                // recording already in progress keeps its names; the serial branch
                                // above has no such check.
                                if (streamBuffer.activeDiagFile == null) {
                                    streamBuffer.diagFileName = AppConfig.storageRoot + File.separator + "diagnostic_" + streamBuffer.diagnosticLabel + "_" + streamBuffer.sourceLabel + ".h264a";
                                    streamBuffer.uploadName = "diagnostic_" + streamBuffer.diagnosticLabel + "_" + streamBuffer.sourceLabel + ".h264";
                                    streamBuffer.diagFilePath = AppConfig.storageRoot + File.separator + streamBuffer.uploadName;
                                }
                            }
                        }
                    }
                }
                else if (name.equalsIgnoreCase("check_sta_in_main_process")) {
                    // Every 10 seconds opens a TCP connection to the camera host and port from
                    // system properties with a 2-second timeout, then closes it. Any failure waits
                    // 2 more seconds and the loop continues, so the thread runs for the life of
                    // the process, and each notification starts another one.
                    final Runnable probe = new Runnable() {
                        public final void run() {
                            while (true) {
                                try {
                                    while (true) {
                                        Thread.sleep(10000L);
                                        final InetSocketAddress address = new InetSocketAddress(System.getProperty("dalladex.lib.cameraHostDirect", "192.168.49.202"), Integer.getInteger("dalladex.lib.cameraPort", 5677));
                                        final Socket socket = new Socket();
                                        try {
                                            socket.connect(address, 2000);
                                        }
                                        finally {
                                            socket.close();
                                        }
                                    }
                                }
                                catch (Exception ex) {
                                    try {
                                        Thread.sleep(2000L);
                                    }
                                    catch (InterruptedException interrupted) {}
                                }
                            }
                        }
                    };
                    new Thread(probe).start();
                }
                else if (name.equalsIgnoreCase("camera_connection_progress_level")) {
                    if (args != null && args.length > 0) {
                        // The progress level is passed as the first value, so logConnectionEvent
                        // derives the code and the _CONNECTING or _CAM_ suffix from it.
                        logConnectionEvent(args, 10000, "W_C_In_P");
                    }
                }
                else if (name.equalsIgnoreCase("diagnostic_end")) {
                    // A missing argument gives -1, which follows the same path as 0; a non-numeric
                    // argument throws NumberFormatException.
                    int level = -1;
                    if (args != null && args.length > 0) {
                        level = Integer.valueOf(args[0]);
                    }
                    if (level <= 0) {
                        int updateDiagState;
                        if (CallbackToClientImpl.this.streamHolder != null) {
                            // Without a streamHolder the count is taken as 0, so the retry path is
                            // chosen, but nothing is stored.
                            updateDiagState = CallbackToClientImpl.this.streamHolder.updateDiagState(0, (byte)1);
                        }
                        else {
                            updateDiagState = 0;
                        }
                        // A returned 0 or 1 is written back as 1 or 2 and the -6009 event is
                        // fired; at 2 or above the count is reset to 0 and -6004 is fired.
                        if (updateDiagState < 2) {
                            if (CallbackToClientImpl.this.streamHolder != null) {
                                CallbackToClientImpl.this.streamHolder.updateDiagState(updateDiagState + 1, (byte)0);
                            }
                            if (DriverMonitor.eventCallback != null) {
                                DriverMonitor.fireEvent(-6009, level, 0);
                            }
                            // Only this retry path clears the flag, which skips setState(70) below
                            // while still stopping the recording and committing the config.
                            diagnosticDone = 0;
                        }
                        else {
                            if (CallbackToClientImpl.this.streamHolder != null) {
                                CallbackToClientImpl.this.streamHolder.updateDiagState(0, (byte)0);
                            }
                            if (DriverMonitor.eventCallback != null) {
                                DriverMonitor.fireEvent(-6004, level, 0);
                            }
                        }
                    }
                    else {
                        if (CallbackToClientImpl.this.streamHolder != null) {
                            CallbackToClientImpl.this.streamHolder.updateDiagState(0, (byte)0);
                        }
                        if (DriverMonitor.eventCallback != null) {
                            DriverMonitor.fireEvent(-6004, level, 0);
                        }
                    }
                    // Every diagnostic_end outcome stops the recording and commits the config,
                    // whether or not a retry was chosen.
                    final VideoStreamBuffer streamBuffer = VideoStreamBuffer.getInstance();
                    if (streamBuffer != null) {
                        streamBuffer.stopRecording();
                    }
                    final AppConfig config = AppConfig.getInstance();
                    if (config != null) {
                        config.commit();
                        if (diagnosticDone != 0) {
                            config.setState(70);
                        }
                    }
                }
                else if (name.equalsIgnoreCase("diagnostic_stop_streaming")) {
                    final VideoStreamBuffer streamBuffer = VideoStreamBuffer.getInstance();
                    if (streamBuffer != null) {
                        streamBuffer.stopRecording();
                    }
                }
                else if (!name.equalsIgnoreCase("camera_info")) {
                    if (name.equalsIgnoreCase("diagnostic_file_name")) {
                        if (CallbackToClientImpl.this.dualMode && args != null && args.length > 0 && eventInstance != null) {
                            // The entry holds the current time and a URL made from the base URL
                            // system property (or its default), a fixed bucket path and args[0].
                            eventInstance.recordTripException(TimeFormats.formatNow(), System.getProperty("dalladex.lib.s3BaseUrl", "https://s3-us-west-2.amazonaws.com/") + "diagnosticdatabucket/" + args[0], 2, 10);
                        }
                    }
                    else if (name.equalsIgnoreCase("camera_mac_addr_cam")) {
                        if (args != null && args.length > 0 && defaultInstance != null) {
                            defaultInstance.wifiCamInfo3 = args[0];
                        }
                    }
                    else if (name.equalsIgnoreCase("get_decoder_status")) {
                        // The holder is notified only once the stream is ready; before that the
                        // request is silently ignored.
                        if (CallbackToClientImpl.this.streamHolder != null && CallbackToClientImpl.this.streamHolder.streamReady) {
                            try {
                                if (false) {
                                    throw (RemoteException) null;
                                }
                                final WifiConnectionHolder holder = (WifiConnectionHolder)CallbackToClientImpl.this.decoder;
                                if (holder != null) {
                                    holder.setReady();
                                }
                            }
                            catch (RemoteException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    else if (name.equalsIgnoreCase("switch_screen_on") && DriverMonitor.eventCallback != null) {
                        DriverMonitor.fireEvent(-8004, 0, 0);
                        final String[] values = { "0", "0" };
                        logConnectionEvent(values, 10000, "SCREEN_ON");
                    }
                }
            }
        });
    }

    // Records a wifi connection event together with the current sensor snapshot.
    private void logConnectionEvent(final String[] values, final int offset, final String eventName) {
        // The logged name starts as eventName and only the W_C_In_P and W_AP_C_A families get a
        // suffix.
        String s = eventName;
        if (this.streamHolder != null) {
            // The sensor, camera-mode and motion fills run before the event is built so its values
            // are current; nothing is logged without a streamHolder.
            AppState.fillSensorArrays(this.signalStrength, this.linkSpeed, this.packetLoss, this.jitter, this.streaming, this.latency, this.bitrate, this.frameDrops, this.cpuLoad, this.memoryUsage);
            final int readiness = AppState.readCameraMode(this.cameraMode, this.decoderReady);
            AppState.fillMotion(this.motionVector);
            final String now = TimeFormats.formatNow();
            // values[0] must be numeric: for "51" and an offset of 10000 the code is -51 - 10000 =
            // -10051.
            final int eventCode = Integer.valueOf(values[0]) * -1 - offset;
            // Each suffix corresponds to one progress value: 0 gives _CONNECTING, 51 to 53 give
            // _CAM_IN_, 101 to 103 _CAM_CMDS_, 151 to 153 _CAM_CONN_IN_ and 201 to 203 the _1
            // forms. Any other value keeps the plain name.
            if (eventName.equalsIgnoreCase("W_C_In_P")) {
                final int base = -offset;
                if (eventCode == base) {
                    s = eventName + "_CONNECTING";
                }
                else if (eventCode == base - 51) {
                    s = eventName + "_CAM_IN_AP";
                }
                else if (eventCode == base - 52) {
                    s = eventName + "_CAM_IN_WD";
                }
                else if (eventCode == base - 53) {
                    s = eventName + "_CAM_IN_HS";
                }
                else if (eventCode == base - 101) {
                    s = eventName + "_CAM_CMDS_AP";
                }
                else if (eventCode == base - 102) {
                    s = eventName + "_CAM_CMDS_WD";
                }
                else if (eventCode == base - 103) {
                    s = eventName + "_CAM_CMDS_HS";
                }
                else if (eventCode == base - 151) {
                    s = eventName + "_CAM_CONN_IN_AP";
                }
                else if (eventCode == base - 152) {
                    s = eventName + "_CAM_CONN_IN_WD";
                }
                else if (eventCode == base - 153) {
                    s = eventName + "_CAM_CONN_IN_HS";
                }
                else if (eventCode == base - 201) {
                    s = eventName + "_CAM_CONN_IN_AP_1";
                }
                else if (eventCode == base - 202) {
                    s = eventName + "_CAM_CONN_IN_WD_1";
                }
                else if (eventCode == base - 203) {
                    s = eventName + "_CAM_CONN_IN_HS_1";
                }
            }
            else if (eventName.equalsIgnoreCase("W_AP_C_A")) {
                // Appends the raw attempt number, for example W_AP_C_A_2.
                s = eventName + "_" + values[0];
            }
            // values[1] must also be numeric; it is stored negated, so "0" gives 0.
            final int detectedViolation = Integer.valueOf(values[1]) * -1;
            // The eleven floats are, in order: signal strength, link speed, latency, packet loss,
            // bitrate, frame drops, the three motion components, readiness and camera mode; the
            // other two logging methods pass the same layout.
            AppState.addEvent(false, false, now, s, "null", "null", eventCode, detectedViolation, 1, new float[] { this.signalStrength[0], this.linkSpeed[0], this.latency[0], this.packetLoss[0], this.bitrate[0], this.frameDrops[0], this.motionVector[0], this.motionVector[1], this.motionVector[2], (float)readiness, (float)this.cameraMode[0] });
        }
    }

    /**
     * Logs a fixed W_C_LOST event with code -999 and violation 0, using the same snapshot steps
     * and value layout as logConnectionEvent.
     */
    private void logConnectionLost() {
        if (this.streamHolder != null) {
            AppState.fillSensorArrays(this.signalStrength, this.linkSpeed, this.packetLoss, this.jitter, this.streaming, this.latency, this.bitrate, this.frameDrops, this.cpuLoad, this.memoryUsage);
            final int readiness = AppState.readCameraMode(this.cameraMode, this.decoderReady);
            AppState.fillMotion(this.motionVector);
            final String now = TimeFormats.formatNow();
            AppState.addEvent(false, false, now, "W_C_LOST", "null", "null", -999, 0, 1, new float[] { this.signalStrength[0], this.linkSpeed[0], this.latency[0], this.packetLoss[0], this.bitrate[0], this.frameDrops[0], this.motionVector[0], this.motionVector[1], this.motionVector[2], (float)readiness, (float)this.cameraMode[0] });
        }
    }

    // Wakes up threads waiting on the alert frame buffer.
    private static void notifyFrameBuffer() {
        // Does nothing unless diagnostics are enabled and not paused. notifyAll must be called
        // while holding the lock's monitor, otherwise it throws IllegalMonitorStateException.
        if (AppConfig.diagnosticsEnabled && !AppConfig.diagnosticsPaused) {
            final AlertManager alertManager = AlertManager.getInstance();
            if (alertManager != null) {
                final FrameRingBuffer2 frameBuffer = alertManager.frameBuffer;
                synchronized (frameBuffer.lock) {
                    frameBuffer.lock.notifyAll();
                }
            }
        }
    }

    /**
     * Same diagnostics gate as notifyFrameBuffer; elapsedRealtime is monotonic and keeps counting
     * during deep sleep, so wall-clock changes do not affect heartbeat gaps.
     */
    private static void updateLastHeartbeat() {
        if (AppConfig.diagnosticsEnabled && !AppConfig.diagnosticsPaused) {
            final AlertManager alertManager = AlertManager.getInstance();
            if (alertManager != null) {
                alertManager.lastHeartbeat = SystemClock.elapsedRealtime();
            }
        }
    }

    private void onCameraConnected(final String ssid, final String cameraInfo, final String value) {
        // Skipped entirely while the camera or the stream is locked, or without a streamHolder; in
        // that case the SSID used by the internet check is not updated either.
        if (!AppConfig.cameraLocked && !AppConfig.streamLocked && this.streamHolder != null) {
            final TripStore defaultInstance = TripStore.getDefaultInstance();
            if (defaultInstance != null) {
                defaultInstance.wifiCamInfo1 = ssid;
                defaultInstance.wifiCamInfo2 = cameraInfo;
            }
            // Sets the name that the internet check compares against the current Wi-Fi SSID.
            AppConfig.cameraSsid = ssid;
            AppState.fillSensorArrays(this.signalStrength, this.linkSpeed, this.packetLoss, this.jitter, this.streaming, this.latency, this.bitrate, this.frameDrops, this.cpuLoad, this.memoryUsage);
            final int readiness = AppState.readCameraMode(this.cameraMode, this.decoderReady);
            AppState.fillMotion(this.motionVector);
            final String now = TimeFormats.formatNow();
            // value must be numeric; it is logged negated with the fixed code -998, for example
            // "3" gives a violation of -3.
            final int detectedViolation = Integer.valueOf(value) * -1;
            AppState.addEvent(false, false, now, "C_TO_WIFICAM", "null", "null", -998, detectedViolation, 1, new float[] { this.signalStrength[0], this.linkSpeed[0], this.latency[0], this.packetLoss[0], this.bitrate[0], this.frameDrops[0], this.motionVector[0], this.motionVector[1], this.motionVector[2], (float)readiness, (float)this.cameraMode[0] });
        }
    }

    // Requests a sensor reset when the stored camera serial differs from the last one seen.
    private void checkMountingReset() {
        final Context context = this.context;
        if (context != null) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("rideCamSerialNum", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                // A missing preference reads as "0", which the test below treats as unknown, just
                // like a stored "0".
                final String storedSerial = sharedPreferences.getString("rideCamSerialNum", "0");
                // A reset is requested only when both serials are known and they differ ignoring
                // case: a previous "A1" and a stored "B2" trigger it, while "A1" and "a1" do not.
                if (this.serialNumber != null && this.serialNumber.length() > 0 && !storedSerial.equalsIgnoreCase("0") && !this.serialNumber.equalsIgnoreCase("0") && !this.serialNumber.equalsIgnoreCase(storedSerial)) {
                    SensorThread.requestLtReset();
                    final StringBuilder sb = new StringBuilder("****************Mounting reset : ");
                    sb.append(this.serialNumber);
                    sb.append(" ");
                    sb.append(storedSerial);
                }
                // The stored value is recorded whether or not a reset happened, so the next
                // comparison uses the serial seen now.
                this.serialNumber = storedSerial;
            }
        }
    }
}
