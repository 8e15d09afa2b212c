/*
 * Client-side controller that checks app calls, keeps monitoring, calibration and configuration
 * state, and forwards commands as Messenger messages to RideMonitorService, which its constructor
 * starts and binds. Public methods check arguments and state and store values in fields. They then
 * call dispatchCommand at once if the service is bound, or else append a command number to
 * pendingCommands; RideServiceConnection.onServiceConnected drains that queue and replays each
 * entry only if the state that queued it still holds. One live instance is tracked in the static
 * instance field: building a new one destroys the previous one, and destroyDriverMonitorInstance
 * unbinds, asks the service to stop and resets the shared statics. Events for the app are posted
 * to the main looper through single static callback slots.
 */
package dalladex.lib;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Extends ArrayList<Parcelable>, but writeToParcel and the Parcel constructor handle only the
 * fields they list, so list elements do not survive a parcel round trip. Static fields and the
 * context, handler, connection and timer objects are not parcelled either.
 */
public class DriverMonitor extends ArrayList<Parcelable> implements Parcelable {
    /* class fields */
    private static DriverMonitor instance;
    /**
     * Placeholder until startMonitoring stores the caller's trip id; it is the first entry of the
     * string list sent with command 1.
     */
    private String tripId = "temp";
    /**
     * Set from driverRfId on a fresh start; sent in the command 1 string list and as DriverInfoId
     * with command 9.
     */
    private String driverInfoId = "temp";
    /**
     * Replaced by the constructor argument; it goes into the service intent and into the command 1
     * string list.
     */
    private String authenticationToken = "drvU";
    /**
     * The two event-info ids travel only with command 18 (message 22) and in the parcel. The text
     * "null" is the unset marker used by many string fields in this class.
     */
    private String eventInfoDriverId = "null";
    private String eventInfoTripId = "null";
    private boolean lowEndDevice = false;
    static String sessionTag = null;
    /**
     * startState and stopState together encode the monitoring phase: 0/-1 before any start, 1/0
     * while monitoring, 0/1 after a stop. Many methods treat startState == 1 && stopState == 0 as
     * "monitoring" and return -5, and queued replay tests the same pairs.
     */
    private int startState = 0;
    private int stopState = -1;
    static boolean isReady = false;
    /**
     * calibrating, rideActive and diagnosticRunning are static, so every instance and the rest of
     * the package see one value; both the constructor and destroyDriverMonitorInstance reset them
     * to false.
     */
    static boolean calibrating = false;
    static boolean rideActive = false;
    private static boolean diagnosticRunning = false;

    /**
     * 300000 ms is 300 s; sent as CONN_TO_VAL with commands 3 and 11 and as the last entry of the
     * command 1 int list.
     */
    private int connectTimeoutMs = 300000;

    /**
     * Guards fireEvent so that the check of eventCallback and the post that follows it happen as
     * one step.
     */
    private static final Object callbackLock = new Object();

    /**
     * Called by fireEvent with an event code and two integers, normally on the main thread.
     */
    public interface EventCallback {
        void evntCallBackFunc(int code, int info1,int info2);
    }

    /**
     * String-array variant, called by fireStringEvent under its own lock.
     */
    public interface EventCallbackString {
        void evntCallBackStringFunc(int code, int info1,String[] info);
    }

    public interface EventCallbackEventInfo {

    }

    public interface EventCallbackOrientation {
        void evntCallBackFunc(float yaw, float pitch);
    }

    /**
     * Application context taken in the constructor and set to null on destroy; rebindService and
     * onServiceDisconnected build intents from it.
     */
    private Context appContext = null;
    /**
     * Cleared and refilled from exploreMap on each fresh start; sent as a serialized map with
     * commands 1 and 9.
     */
    private HashMap<String,String> driverInfoMap = null;

    /**
     * Soft references, so the monitor does not keep a caller's SurfaceView alive; the static
     * getters return null once a view is collected or the reference is cleared.
     */
    private static SoftReference<SurfaceView> calibrationView = null;
    private static SoftReference<SurfaceView> diagnosticView = null;
    private static SoftReference<SurfaceView> cameraView = null;

    /**
     * -1 means unset; the constructor stores vehicleTypeInfo here and destroy sets it back to -1.
     */
    static int vehicleType = -1;

    /**
     * Static copy of the constructor's foreground flag; rebindService and the STOP intents read it
     * instead of a parameter.
     */
    static boolean foregroundMode = false;
    /**
     * Read by NetworkPolicy for an unknown mobile subtype in network mode 4; unknown subtypes are
     * refused there unless this is set.
     */
    static boolean allowUnknownMobileNetwork = false;
    /**
     * Notification texts, replaced by the constructor arguments and set to "null" on destroy.
     */
    static String foregroundTitle = "fg-title";
    static String foregroundText = "fg-text";

    /**
     * Reset to -1 right after commands 1, 3 and 11 send it, so a set orientation goes out with
     * only one message.
     */
    private byte cameraOrientation = -1;

    /**
     * These offsets fill slots 0 to 2 of the float array sent with command 1.
     */
    private float offsetX = -1;
    private float offsetY = -1;
    private float offsetZ = -1;

    /**
     * This flag and the other override and threshold flags below are sent as booleans in the
     * command 1 bundle.
     */
    private boolean clientThresholdSet = false;

    private boolean overrideBackendValues = false;

    /**
     * sampleRate, sensitivity and scaleFactor fill float slots 3, 4 and 5 of command 1, so the
     * ints are widened, for example 5 becomes 5.0f.
     */
    private int sampleRate = 1;
    private float scaleFactor = 1;
    private int sensitivity = 5;

    private boolean overrideBackendValuesVision = false;
    private boolean clientThresholdSetVision = false;
    /**
     * Default of 5 each; setThresholds overwrites all five, and the constructor and destroy
     * restore 5.
     */
    static float steerThreshold = 5;
    static float brakeThreshold = 5;
    static float accelThreshold = 5;
    static float swerveThreshold = 5;
    static float tiltThreshold = 5;

    /**
     * Set true on every fresh start that sends or queues command 1.
     */
    static boolean configPending = true;

    /**
     * Command numbers waiting for a binding, in call order. The list is synchronized and adds and
     * the drain in onServiceConnected also take queueLock, so the drain empties it in one step.
     * Created in the constructor; an object rebuilt from a Parcel has it null, which is why each
     * add is guarded by a null test.
     */
    private List<Byte> pendingCommands = null;
    private final Object queueLock = new Object();

    /**
     * Range 0 to 4, set by setDataTransferMode; sent only as index 6 of the command 1 int list, so
     * a change takes effect with the next start.
     */
    private byte dataTransferMode = 2;

    /**
     * Sent as index 9 of the command 1 int list.
     */
    private byte sensorType = 0;

    /**
     * This instance's own ADASParams, updated with copyFrom by setADASParams and sent with
     * commands 1 and 19.
     */
    private ADASParams adasParams = null;

    /**
     * Total length and tick interval for SessionTimer, 10000 ms each, so a started timer ticks
     * once and then finishes.
     */
    private long pollIntervalMs = 10000;
    private long retryIntervalMs = 10000;

    private File logFile = null;
    private FileOutputStream logStream = null;

    /**
     * Checked by the constructor, addCallBack and startMonitoring; false makes them fail, with -2
     * from the public methods.
     */
    private boolean configValid = true;

    /**
     * Formatted by checkExpiry as a yyyy-MM-dd text.
     */
    private int expiryYear = 2016;
    private int expiryMonth = 12;
    private int expiryDay = 31;

    boolean pendingReset = false;

    /**
     * True only after the constructor passes every check, false again after destroy; most public
     * methods return -3 while it is false.
     */
    boolean initialized = false;

    /**
     * Last command number that was queued, either by a public method or by the dead-binder path in
     * dispatchCommand.
     */
    private byte pendingCommand = 0;

    /**
     * Copied from ADASParams.frontCamEnableFlag and sent as FRONTCAMENABLEFLAG in command 1.
     */
    private boolean frontCamEnabled = true;

    private boolean[] boolArray = null;
    private int[] intArray = null;

    private boolean paused = false;

    /**
     * Serializes dispatchCommand, so messages are built and sent one at a time and the dead-binder
     * requeue cannot interleave with another send.
     */
    private final Object messageLock=new Object();

    /**
     * Wraps the service binder from onServiceConnected; null after a disconnect or destroy.
     */
    private Messenger serviceMessenger = null;

    /**
     * serviceConnected is true from onServiceConnected until a disconnect, a dead binder or
     * destroy. commandDelivered becomes true after a send and false when a command is queued;
     * onServiceConnected replays the queue only while it is false.
     */
    private boolean serviceConnected = false,commandDelivered = false;

    /**
     * Constructor argument in 0 to 8; startMonitoring uses it to decide which modeFlag values are
     * allowed.
     */
    private byte sensorModeFlag = 3;
    /**
     * modeFlag of the last accepted startMonitoring call, 0 to 6; index 1 of the command 1 int
     * list.
     */
    private byte monitoringMode = 0;
    /**
     * Defaults come from AppConfig; setWifiCameraCredentials replaces both, and they are sent with
     * commands 1, 3, 11 and 13 to 16.
     */
    private String wifiName = AppConfig.defaultWifiName;
    private String wifiPassword = AppConfig.defaultWifiPassword;
    /**
     * The constructor builds this from the token plus a fixed domain suffix; while it is "null", a
     * queued command 7 is not replayed.
     */
    private String driverEmail = "null";

    /**
     * Sent as DRIVERID with command 17.
     */
    private String driverId = "null";
    private String groupId = "null";
    private String regionId = "null";

    /**
     * Sent as index 5 of the command 1 int list.
     */
    private int sessionCount = 0;

    /**
     * Range 0 to 2, set by setWifiCameraCredentials; sent with commands 1, 3 and 13 to 16.
     */
    private byte dashcamConnectionType = 0;

    private String customerId = "null";
    private String customerName = "null";

    /**
     * Filled from ADASParams by setADASParams and sent as indices 2, 3, 4 and 7 of the command 1
     * int list.
     */
    private byte adasPreset = 1;
    private byte adasSpeedLimit = -1;
    private byte adasMountType = -1;
    private byte adasOption = 1;

    /**
     * Set by setFleetDetails and sent with both command 1 and command 10.
     */
    private String orgAccountCode = "null";
    private String driverName = "null";
    private String deviceId = "null";
    private String vehicleId = "null";
    private byte serverId = 1;

    /**
     * Replaced by rebindService and set to null by destroy.
     */
    private RideServiceConnection serviceConnection = null;
    private Intent serviceIntent = null;

    byte connectionMode = 0;

    /**
     * Built once in the constructor. The binder of clientMessenger is handed to the service as the
     * CLIENTCALLBACK extra, so messages sent to it are handled by MonitorHandler; destroy detaches
     * both.
     */
    private MonitorHandler handler = null;
    private Messenger clientMessenger = null;

    /**
     * Sent as ConnectionModeDetails with commands 1 and 3 and edited in place by
     * setWifiDirectDetails; null after destroy.
     */
    private wifiConnectionModeInfoDetails wifiDetails = null;

    /**
     * firmwareVersion goes out with command 13 and firmwareFileName with command 15.
     */
    private String firmwareVersion = null;
    private String firmwareFileName = null;


    /**
     * Binding callbacks for RideMonitorService; connecting replays queued commands and
     * disconnecting asks the service to stop.
     */
    final class RideServiceConnection implements ServiceConnection {
        /**
         * Alias for the enclosing monitor, used for the fields it updates.
         */
        private DriverMonitor owner = DriverMonitor.this;

        /**
         * Stores the messenger, marks the binding live, replays any queued commands whose state
         * still holds, then fires event -90 if an event callback is set.
         */
        @Override
        public final void onServiceConnected(ComponentName name, final IBinder service) {

            RideMonitorService.writeDebugLog("************************* onServiceConnected");
            owner.serviceMessenger = new Messenger(service);
            owner.serviceConnected = true;
            // Replay runs only when the last command was queued rather than sent.
            if (!commandDelivered) {
                // The whole shared queue is moved into a local list under queueLock and dispatched
                // after the lock is released. A command that dispatchCommand requeues on a dead
                // binder therefore lands in the now empty shared queue for the next connection,
                // not in this loop.
                List<Byte> localQueue = new ArrayList<Byte>();
                synchronized (queueLock) {
                    try {
                        for (Iterator<Byte> iter = pendingCommands.iterator(); iter.hasNext(); ) {
                            localQueue.add(iter.next());
                            iter.remove();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Example: startMonitoring and then stopMonitoring while unbound leave [1, 2] in
                // the queue and the states at 0/1. On connect, entry 1 needs startState == 1 and
                // is skipped; entry 2 needs 0/1 and is sent, so only the stop reaches the service.
                for (Iterator<Byte> iter = localQueue.iterator(); iter.hasNext(); ) {
                    // Commands 1 to 7 are replayed only if the state that queued them still holds;
                    // 8 to 19 always go out, and any other number is dropped.
                    switch (iter.next()) {
                        case 1:
                            if (startState == 1 && stopState == 0)
                                dispatchCommand(1);
                            break;
                        case 2:
                            if (startState == 0 && stopState == 1)
                                dispatchCommand(2);
                            break;
                        case 3:
                            if (calibrating)
                                dispatchCommand(3);
                            break;
                        case 4:
                            if (!calibrating)
                                dispatchCommand(4);
                            break;
                        case 5:
                            if (rideActive)
                                dispatchCommand(5);
                            break;
                        case 6:
                            if (!rideActive)
                                dispatchCommand(6);
                            break;
                        case 7:
                            // Command 7 needs a real driverEmail; "null" is the unset marker.
                            if (!owner.driverEmail.equals("null"))
                                dispatchCommand(7);
                            break;
                        case 8:
                            dispatchCommand(8);
                            break;
                        case 9:
                            dispatchCommand(9);
                            break;
                        case 10:
                            dispatchCommand(10);
                            break;
                        case 11:
                            dispatchCommand(11);
                            break;
                        case 12:
                            dispatchCommand(12);
                            break;
                        case 13:
                            dispatchCommand(13);
                            break;
                        case 14:
                            dispatchCommand(14);
                            break;
                        case 15:
                            dispatchCommand(15);
                            break;
                        case 16:
                            dispatchCommand(16);
                            break;
                        case 17:
                            dispatchCommand(17);
                            break;
                        case 18:
                            dispatchCommand(18);
                            break;
                        case 19:
                            dispatchCommand(19);
                            break;
                    }
                    // Only the local list shrinks here; the shared queue was emptied above.
                    iter.remove();
                }
            }
            // Sent on every connection, after the replay, if an event callback is set.
            if (eventCallback != null) {
                fireEvent(-90, 0, 0);
            }

        }

        /**
         * Sends a STOP request to the service through startService and drops the messenger; queued
         * commands stay in pendingCommands and replay on the next connection.
         */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            RideMonitorService.writeDebugLog("************************* onServiceDisconnected");
            try {
                Intent serviceIntent = new Intent(appContext, RideMonitorService.class);
                serviceIntent.putExtra("RideMonitorService.STOP", true);
                serviceIntent.putExtra("RideMonitorService.FGFLAG", foregroundMode);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    appContext.getApplicationContext().startService(serviceIntent);
                else
                    appContext.getApplicationContext().startService(serviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            owner.serviceMessenger = null;
            owner.serviceConnected = false;
        }

        /**
         * A dead binding does not recover on its own, so the service is started and bound again.
         */
        @Override
        public final void onBindingDied(ComponentName name) {
            RideMonitorService.writeDebugLog("************************* onBindingDied");
            rebindService();
        }
    }

    private SessionTimer sessionTimer = null;

    /**
     * Count-down timer whose onTick does nothing; onFinish sets AppConfig.timerState back to 0.
     */
    final class SessionTimer extends CountDownTimer {
        private DriverMonitor owner = DriverMonitor.this;

        SessionTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public final void onTick(long millisUntilFinished) {

        }

        @Override
        public final void onFinish() {
            AppConfig.timerState = 0;
            owner.sessionTimer.cancel();
        }
    }

    /**
     * Unbinds the old connection if there is one (errors are printed) and starts and binds the
     * service again with a fresh connection and intent. It needs appContext and clientMessenger,
     * which are set only between the constructor and destroy.
     */
    private void rebindService() {
        try {
            if (serviceConnection != null)
                appContext.getApplicationContext().unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clearing these first makes the branch below always build a new intent with the current
        // token, sensor mode, client messenger and the static foregroundMode.
        serviceConnection = null;
        serviceConnected = false;
        serviceIntent = null;
        serviceConnection = new RideServiceConnection();
        if (serviceIntent == null) {
            serviceIntent = new Intent(appContext, RideMonitorService.class);
            serviceIntent.putExtra("RideMonitorService.AUTHENTICATION", authenticationToken);
            serviceIntent.putExtra("RideMonitorService.SENSORMODEFLAG", sensorModeFlag);
            serviceIntent.putExtra("RideMonitorService.CLIENTCALLBACK", new ParcelableBinder(clientMessenger.getBinder()));
            serviceIntent.putExtra("RideMonitorService.FGFLAG", foregroundMode);
            // On Android 8.0 (O) and later the service is started with startForegroundService, on
            // older versions with startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                appContext.getApplicationContext().startForegroundService(serviceIntent);
            else
                appContext.getApplicationContext().startService(serviceIntent);
            // BIND_AUTO_CREATE makes the system create the service if it is not running when the
            // bind happens.
            appContext.getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Checks its arguments in order: utcMode 0 or 1, sensorMode 0 to 8, a usable token, a context,
     * the device maker, notification texts in foreground mode, and foreground mode on Android 8.0
     * and later. Any failure returns at once with initialized false, no service started and the
     * previous instance untouched; callers must check initialized.
     */
    public DriverMonitor(Context context,String authenticationTxt,
                         byte sensorMode,int utcMode,boolean runInForegroundMode,
                         int vehicleTypeInfo,String notificationTitle,String notificationText) {
        // utcMode is later passed to TimeFormats.setUtcMode, which is only reached for 0 or 1.
        if (utcMode != 0 && utcMode != 1) {
            initialized = false;
            return;
        }
        if ( (sensorMode < 0) || (sensorMode > 8)) {
            initialized = false;
            return;
        }


        // An empty token or the word "null" in any letter case counts as missing.
        if (authenticationTxt == null || authenticationTxt.equals("") || authenticationTxt.equalsIgnoreCase("null")) {
            initialized = false;
            return;
        }
        if (context == null ) {
            initialized = false;
            return;
        }
        // Devices whose manufacturer string contains one fixed name are refused.
        if(android.os.Build.MANUFACTURER.toLowerCase().contains("asus")) {
            initialized = false;
            return;
        }

        // Foreground mode needs both notification texts to be non-empty.
        if(  runInForegroundMode == true  ) {
            if(notificationTitle == null || notificationTitle.equals("") || notificationText == null || notificationText.equals(""))  {
                initialized = false;
                return;
            }
        }

        // On Android 8.0 (O) and later only foreground mode is accepted; those versions start the
        // service with startForegroundService below.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!runInForegroundMode) {
                initialized = false;
                return;
            }
        }

        // checkExpiry runs before configValid is read.
        checkExpiry();

        if (configValid == false) {
            initialized = false;
            return;
        }

        // The previous instance is torn down first. Its destroy clears the static callbacks, so
        // callbacks must be added after this constructor returns.
        if (instance != null)
            instance.destroyDriverMonitorInstance(context);

        // Shared statics go back to defaults before the new arguments are applied at the end.
        DriverMonitor.vehicleType = -1;
        DriverMonitor.foregroundMode = false;
        DriverMonitor.foregroundTitle = "null";
        DriverMonitor.foregroundText = "null";

        DriverMonitor.steerThreshold = 5;
        DriverMonitor.brakeThreshold = 5;
        DriverMonitor.accelThreshold = 5;
        DriverMonitor.swerveThreshold = 5;
        DriverMonitor.tiltThreshold = 5;
        DriverMonitor.calibrating = false;
        DriverMonitor.rideActive = false;
        DriverMonitor.diagnosticRunning = false;

        // Only the application context is kept, so the monitor does not hold an Activity.
        appContext = context.getApplicationContext();

        // These objects are created once per instance; the null tests matter only because the
        // fields start null.
        if (pendingCommands == null)
            pendingCommands = Collections.synchronizedList(new ArrayList<Byte>());
        if (driverInfoMap == null)
            driverInfoMap = new HashMap<String, String>();

        if (adasParams == null)
            adasParams = new ADASParams();

        if (wifiDetails == null)
            wifiDetails = new wifiConnectionModeInfoDetails();

        // Token followed by a fixed domain suffix, so it is never "null" after a successful
        // construction.
        driverEmail = authenticationTxt + "@sdk-driver.example";

        if (serviceConnection == null)
            serviceConnection = new RideServiceConnection();

        // Created here but not started in this constructor.
        if (sessionTimer == null) {
            sessionTimer = new SessionTimer(pollIntervalMs, retryIntervalMs);
        }

        // clientMessenger wraps the handler, so replies from the service reach MonitorHandler.
        if (handler == null) {
            handler = new MonitorHandler(this, appContext.getApplicationContext());
            if (clientMessenger == null)
                clientMessenger = new Messenger(handler);
        }

        authenticationToken = authenticationTxt;
        sensorModeFlag = sensorMode;

        // Here FGFLAG comes from the parameter; the static foregroundMode is set only at the end
        // of the constructor.
        if (serviceIntent == null) {
            serviceIntent = new Intent(appContext, RideMonitorService.class);
            serviceIntent.putExtra("RideMonitorService.AUTHENTICATION", authenticationToken);
            serviceIntent.putExtra("RideMonitorService.SENSORMODEFLAG", sensorModeFlag);
            serviceIntent.putExtra("RideMonitorService.CLIENTCALLBACK", new ParcelableBinder(clientMessenger.getBinder()));
            serviceIntent.putExtra("RideMonitorService.FGFLAG", runInForegroundMode);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                appContext.getApplicationContext().startForegroundService(serviceIntent);
            else
                appContext.getApplicationContext().startService(serviceIntent);
            appContext.getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        TimeFormats.setUtcMode(utcMode);

        DriverMonitor.vehicleType = vehicleTypeInfo;

        DriverMonitor.foregroundMode = runInForegroundMode;
        DriverMonitor.foregroundTitle = notificationTitle;
        DriverMonitor.foregroundText = notificationText;

        // instance and initialized are set last, so they are set only when every check above has
        // passed.
        instance = this;
        initialized = true;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one side must be
     * made to the other. An exception is printed and leaves the remaining fields at their
     * defaults. Fields not read here, such as appContext, pendingCommands, driverInfoMap, handler,
     * serviceConnection and sessionTimer, stay null.
     */
    protected DriverMonitor(Parcel in) {
        try {
            tripId = in.readString();
            driverInfoId = in.readString();
            authenticationToken = in.readString();
            eventInfoDriverId = in.readString();
            eventInfoTripId = in.readString();
            lowEndDevice = in.readByte() != 0;
            startState = in.readInt();
            stopState = in.readInt();
            connectTimeoutMs = in.readInt();
            cameraOrientation = in.readByte();
            offsetX = in.readFloat();
            offsetY = in.readFloat();
            offsetZ = in.readFloat();
            clientThresholdSet = in.readByte() != 0;
            overrideBackendValues = in.readByte() != 0;
            sampleRate = in.readInt();
            scaleFactor = in.readFloat();
            sensitivity = in.readInt();
            overrideBackendValuesVision = in.readByte() != 0;
            clientThresholdSetVision = in.readByte() != 0;
            dataTransferMode = in.readByte();
            sensorType = in.readByte();
            pollIntervalMs = in.readLong();
            retryIntervalMs = in.readLong();
            configValid = in.readByte() != 0;
            expiryYear = in.readInt();
            expiryMonth = in.readInt();
            expiryDay = in.readInt();
            pendingReset = in.readByte() != 0;
            initialized = in.readByte() != 0;
            pendingCommand = in.readByte();
            frontCamEnabled = in.readByte() != 0;
            // createBooleanArray and createIntArray return null when a null array was written.
            boolArray = in.createBooleanArray();
            intArray = in.createIntArray();
            paused = in.readByte() != 0;
            // Nested parcelables are read with the class loader of their own type.
            serviceMessenger = in.readParcelable(Messenger.class.getClassLoader());
            serviceConnected = in.readByte() != 0;
            commandDelivered = in.readByte() != 0;
            sensorModeFlag = in.readByte();
            monitoringMode = in.readByte();
            driverEmail = in.readString();
            driverId = in.readString();
            groupId = in.readString();
            regionId = in.readString();
            sessionCount = in.readInt();
            wifiName = in.readString();
            wifiPassword = in.readString();
            dashcamConnectionType = in.readByte();
            customerId = in.readString();
            customerName = in.readString();
            adasPreset = in.readByte();
            adasSpeedLimit = in.readByte();
            adasMountType = in.readByte();
            orgAccountCode = in.readString();
            driverName = in.readString();
            deviceId = in.readString();
            vehicleId = in.readString();
            serverId = in.readByte();
            adasOption = in.readByte();
            serviceIntent = in.readParcelable(Intent.class.getClassLoader());
            connectionMode = in.readByte();
            clientMessenger = in.readParcelable(Messenger.class.getClassLoader());
            wifiDetails = in.readParcelable(wifiConnectionModeInfoDetails.class.getClassLoader());
            firmwareVersion = in.readString();
            firmwareFileName = in.readString();
            adasParams = in.readParcelable(ADASParams.class.getClassLoader());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes fields in the order the Parcel constructor reads them; flags are passed on to the
     * nested parcelables. Exceptions are printed, which can leave a partly written parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeString(tripId);
            dest.writeString(driverInfoId);
            dest.writeString(authenticationToken);
            dest.writeString(eventInfoDriverId);
            dest.writeString(eventInfoTripId);
            dest.writeByte((byte) (lowEndDevice ? 1 : 0));
            dest.writeInt(startState);
            dest.writeInt(stopState);
            dest.writeInt(connectTimeoutMs);
            dest.writeByte(cameraOrientation);
            dest.writeFloat(offsetX);
            dest.writeFloat(offsetY);
            dest.writeFloat(offsetZ);
            dest.writeByte((byte) (clientThresholdSet ? 1 : 0));
            dest.writeByte((byte) (overrideBackendValues ? 1 : 0));
            dest.writeInt(sampleRate);
            dest.writeFloat(scaleFactor);
            dest.writeInt(sensitivity);
            dest.writeByte((byte) (overrideBackendValuesVision ? 1 : 0));
            dest.writeByte((byte) (clientThresholdSetVision ? 1 : 0));
            dest.writeByte(dataTransferMode);
            dest.writeByte(sensorType);
            dest.writeLong(pollIntervalMs);
            dest.writeLong(retryIntervalMs);
            dest.writeByte((byte) (configValid ? 1 : 0));
            dest.writeInt(expiryYear);
            dest.writeInt(expiryMonth);
            dest.writeInt(expiryDay);
            dest.writeByte((byte) (pendingReset ? 1 : 0));
            dest.writeByte((byte) (initialized ? 1 : 0));
            dest.writeByte(pendingCommand);
            dest.writeByte((byte) (frontCamEnabled ? 1 : 0));
            dest.writeBooleanArray(boolArray);
            dest.writeIntArray(intArray);
            dest.writeByte((byte) (paused ? 1 : 0));
            dest.writeParcelable(serviceMessenger, flags);
            dest.writeByte((byte) (serviceConnected ? 1 : 0));
            dest.writeByte((byte) (commandDelivered ? 1 : 0));
            dest.writeByte(sensorModeFlag);
            dest.writeByte(monitoringMode);
            dest.writeString(driverEmail);
            dest.writeString(driverId);
            dest.writeString(groupId);
            dest.writeString(regionId);
            dest.writeInt(sessionCount);
            dest.writeString(wifiName);
            dest.writeString(wifiPassword);
            dest.writeByte(dashcamConnectionType);
            dest.writeString(customerId);
            dest.writeString(customerName);
            dest.writeByte(adasPreset);
            dest.writeByte(adasSpeedLimit);
            dest.writeByte(adasMountType);
            dest.writeString(orgAccountCode);
            dest.writeString(driverName);
            dest.writeString(deviceId);
            dest.writeString(vehicleId);
            dest.writeByte(serverId);
            dest.writeByte(adasOption);
            dest.writeParcelable(serviceIntent, flags);
            dest.writeByte(connectionMode);
            dest.writeParcelable(clientMessenger, flags);
            dest.writeParcelable(wifiDetails, flags);
            dest.writeString(firmwareVersion);
            dest.writeString(firmwareFileName);
            dest.writeParcelable(adasParams, flags);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No file descriptors are written, so 0 is returned.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Standard Parcelable factory; createFromParcel uses the field-by-field constructor above.
     */
    public static final Creator<DriverMonitor> CREATOR
            = new Creator<DriverMonitor>() {
        public DriverMonitor createFromParcel(Parcel in) {
            return new DriverMonitor(in);
        }

        public DriverMonitor[] newArray(int size) {
            return new DriverMonitor[size];
        }
    };

    /**
     * Does not check initialized. Returns -1 for a null, empty or "null" id and -4 for a flag
     * outside 0 to 2; otherwise stores the id, a fixed password string and the flag, and returns
     * 0. The values reach the service with later commands such as 1, 3 and 11.
     */
    public int setWifiCameraCredentials(String wifiId,byte connectedViaFlag) {

        if (wifiId == null || wifiId.equals("") || wifiId.equalsIgnoreCase("null"))
            return -1;

        if( (connectedViaFlag < 0) || (connectedViaFlag > 2)) {
            return -4;
        }

        wifiName = wifiId;
        // A fixed string is stored, not one supplied by the caller.
        wifiPassword = "CAMERA_WIFI_PASSWORD";
        dashcamConnectionType = connectedViaFlag;

        return 0;
    }

    /**
     * Single shared slot: addCallBack replaces it and destroy clears it.
     */
    static EventCallback eventCallback = null;

    private static final Object stringCallbackLock = new Object();

    static EventCallbackString stringEventCallback = null;

    static EventCallbackEventInfo eventInfoCallback = null;

    static EventCallbackOrientation orientationCallback = null;

    /**
     * Returns -2 when configValid is false and -1 for null; otherwise replaces the one shared
     * callback and returns 0.
     */
    public int addCallBack(EventCallback cb) {
        if (configValid == false)
            return -2;
        if (cb == null)
            return -1;
        eventCallback = cb;
        return 0;
    }

    /**
     * Null before the first successful construction and after destroy.
     */
    public static DriverMonitor getCurrentInstance() {
        return instance;
    }

    /**
     * Posts the callback to the main looper with a new Handler. The posted runnable checks for
     * null again because destroy may clear the callback before it runs.
     */
    static void fireEvent(final int code, final int param1, final int param2) {
        boolean ret = true;
        synchronized (callbackLock) {
            if (eventCallback != null) {
                try {
                    final Handler m_handler = new Handler(Looper.getMainLooper());
                    m_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (eventCallback != null)
                                eventCallback.evntCallBackFunc(code, param1, param2);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    ret = false;
                }
                // Direct call on the current thread, taken only if building the Handler or posting
                // threw; a false return from post is not checked.
                if (ret == false) {
                    eventCallback.evntCallBackFunc(code, param1, param2);
                }
            }
        }
    }

    /**
     * Same path as fireEvent, but for the string-array callback and under stringCallbackLock.
     */
    static void fireStringEvent(final int code, final int param1, final String[] data) {
        boolean ret = true;
        synchronized (stringCallbackLock) {
            if (stringEventCallback != null) {
                try {
                    final Handler m_handler = new Handler(Looper.getMainLooper());
                    m_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (stringEventCallback != null)
                                stringEventCallback.evntCallBackStringFunc(code, param1, data);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    ret = false;
                }
                if (ret == false) {
                    stringEventCallback.evntCallBackStringFunc(code, param1, data);
                }
            }
        }
    }

    /**
     * Returns thresholds[4] of UserConfig, or 1 when there is no UserConfig instance. The -97
     * events below fire only when this equals 1.0.
     */
    private static float getScale() {
        float ret = 1;
        UserConfig uConfig = UserConfig.getInstance();
        if (uConfig != null)
            ret = uConfig.thresholds[4];
        return ret;
    }

    /**
     * Turns a command number into a service message: 1→1, 2→2, 3→5, 4→6, 5→7, 6→8, 9→13, 10→14,
     * 11→15, 12→16, 13→17, 14→18, 15→19, 16→20, 17→21, 18→22, 19→24, 20→25. Nothing is sent while
     * unbound. Commands 3 to 6 and 11 to 17 are also skipped while monitoring (startState 1,
     * stopState 0).
     */
    private void dispatchCommand(int command) {
        synchronized (messageLock) {
            try {
                switch (command) {
                    case 1:   {
                        if (serviceConnected) {
                            Message msg = Message.obtain(null, 1, 0, 0);
                            Bundle data = new Bundle();
                            // The service reads these by position, so the order of indices 0 to 9
                            // is fixed: tripId, driverInfoId, token, groupId, regionId, wifiName,
                            // wifiPassword, driverEmail, customerId, customerName.
                            ArrayList<String> stringInfoList = new ArrayList<String>(10);
                            stringInfoList.add(tripId);
                            stringInfoList.add(driverInfoId);
                            stringInfoList.add(authenticationToken);
                            stringInfoList.add(groupId);
                            stringInfoList.add(regionId);
                            stringInfoList.add(wifiName);
                            stringInfoList.add(wifiPassword);
                            stringInfoList.add(driverEmail);
                            stringInfoList.add(customerId);
                            stringInfoList.add(customerName);
                            // Positional as well: 0 sensorModeFlag, 1 monitoringMode, 2 to 4 ADAS
                            // bytes, 5 sessionCount, 6 dataTransferMode, 7 adasOption, 8
                            // dashcamConnectionType, 9 sensorType, 10 connectTimeoutMs.
                            ArrayList<Integer> intInfoList = new ArrayList<Integer>(15);
                            intInfoList.add((int) sensorModeFlag);
                            intInfoList.add((int) monitoringMode);

                            intInfoList.add((int) adasPreset);
                            intInfoList.add((int) adasSpeedLimit);
                            intInfoList.add((int) adasMountType);

                            intInfoList.add(sessionCount);
                            intInfoList.add((int) dataTransferMode);
                            intInfoList.add((int) adasOption);
                            intInfoList.add((int) dashcamConnectionType);
                            intInfoList.add((int) sensorType);
                            intInfoList.add(connectTimeoutMs);
                            // Ten slots, of which only 0 to 5 are filled; slots 6 to 9 stay 0.
                            float[] floatList = new float[10];
                            floatList[0] = offsetX;
                            floatList[1] = offsetY;
                            floatList[2] = offsetZ;
                            floatList[3] = sampleRate;
                            floatList[4] = sensitivity;
                            floatList[5] = scaleFactor;
                            data.putBoolean("OVERRIDE_BACKEND_VALUES", overrideBackendValues);
                            data.putBoolean("CLIENT_THRESH_SET", clientThresholdSet);
                            data.putBoolean("FRONTCAMENABLEFLAG", frontCamEnabled);
                            data.putBoolean("LOWENDDEVICEFLAG", lowEndDevice);
                            data.putBoolean("OVERRIDE_BACKEND_VALUES_VISION", overrideBackendValuesVision);
                            data.putBoolean("CLIENT_THRESH_SET_VISION", clientThresholdSetVision);
                            data.putByte("CAMORIENTATIONVAL", cameraOrientation);
                            data.putParcelable("ADASParams", adasParams);
                            data.putSerializable("HashMap", driverInfoMap);
                            data.putStringArrayList("AllStringList", stringInfoList);
                            data.putIntegerArrayList("AllIntList", intInfoList);
                            data.putFloatArray("AllFloatArray", floatList);
                            data.putString("ORGACCCODE", orgAccountCode);
                            data.putString("DRIVERNAME", driverName);
                            data.putString("DEVICEID", deviceId);
                            data.putString("VEHICLEID", vehicleId);
                            data.putByte("SERVERID", serverId);
                            data.putParcelable("ConnectionModeDetails", wifiDetails);
                            msg.setData(data);
                            // A dead binder throws DeadObjectException here, which the handler
                            // below turns into a requeue.
                            serviceMessenger.send(msg);
                            commandDelivered = true;
                            // The orientation goes out once; later messages carry -1 until it is
                            // set again.
                            cameraOrientation = -1;
                        }
                        break;
                    }
                    case 2:   {
                        if (serviceConnected) {
                            Message msg = Message.obtain(null, 2, 0, 0);
                            serviceMessenger.send(msg);
                            commandDelivered = true;
                        }
                        break;
                    }
                    case 3:   {
                        if (serviceConnected) {
                            // Calibration, ride and camera commands are not sent while monitoring
                            // is active.
                            if(startState != 1 || stopState != 0) {
                                Message msg = Message.obtain(null, 5, 0, 0);
                                Bundle data = new Bundle();
                                data.putString("WIFINAME", wifiName);
                                data.putString("WIFIPASSWD", wifiPassword);
                                data.putByte("CAMORIENTATIONVAL", cameraOrientation);
                                data.putByte("DASHCAMCONNECTIONTYPE", dashcamConnectionType);
                                data.putParcelable("ConnectionModeDetails", wifiDetails);
                                data.putInt("CONN_TO_VAL", connectTimeoutMs);
                                msg.setData(data);
                                serviceMessenger.send(msg);
                                commandDelivered = true;
                                cameraOrientation = -1;
                            }
                        }
                        break;
                    }
                    case 4:   {
                        if (serviceConnected){
                            if(startState != 1 || stopState != 0) {
                                Message msg = Message.obtain(null, 6, 0, 0);
                                serviceMessenger.send(msg);
                                commandDelivered = true;
                            }
                        }
                        break;
                    }
                    case 5:  {
                        if (serviceConnected){
                            if(startState != 1 || stopState != 0) {
                                Message msg = Message.obtain(null, 7, 0, 0);
                                serviceMessenger.send(msg);
                                commandDelivered = true;
                            }
                        }
                        break;
                    }
                    case 6:  {
                        if (serviceConnected){
                            if(startState != 1 || stopState != 0) {
                                Message msg = Message.obtain(null, 8, 0, 0);
                                serviceMessenger.send(msg);
                                commandDelivered = true;
                            }
                        }
                        break;
                    }
                    case 7:  {
                        if (serviceConnected){
                            //do nothing
                        }
                        break;
                    }
                    case 8:   {
                        if (serviceConnected){
                            //do nothing
                        }
                        break;
                    }
                    case 9: {
                        if (serviceConnected) {
                            Message msg = Message.obtain(null, 13, 0, 0);
                            Bundle data = new Bundle();
                            data.putSerializable("HashMapInfo", driverInfoMap);
                            data.putString("DriverInfoId", driverInfoId);
                            msg.setData(data);
                            serviceMessenger.send(msg);
                            commandDelivered = true;
                        }
                        break;
                    }
                    case 10: {
                        if (serviceConnected) {
                            Message msg = Message.obtain(null, 14, 0, 0);
                            Bundle data = new Bundle();
                            data.putString("ORGACCCODE", orgAccountCode);
                            data.putString("DRIVERNAME", driverName);
                            data.putString("DEVICEID", deviceId);
                            data.putString("VEHICLEID", vehicleId);
                            data.putByte("SERVERID", serverId);
                            msg.setData(data);
                            serviceMessenger.send(msg);
                            commandDelivered = true;
                        }
                        break;
                    }
                    case 11: {
                        if (serviceConnected) {
                            if(startState != 1 || stopState != 0) {
                                Message msg = Message.obtain(null, 15, 0, 0);
                                Bundle data = new Bundle();
                                data.putString("WIFINAME", wifiName);
                                data.putString("WIFIPASSWD", wifiPassword);
                                data.putByte("CAMORIENTATIONVAL", cameraOrientation);
                                data.putInt("CONN_TO_VAL", connectTimeoutMs);
                                msg.setData(data);
                                serviceMessenger.send(msg);
                                commandDelivered = true;
                                cameraOrientation = -1;
                            }
                        }
                        break;
                    }
                    case 12: {
                        if (serviceConnected){
                            if(startState != 1 || stopState != 0) {
                                Message msg = Message.obtain(null, 16, 0, 0);
                                serviceMessenger.send(msg);
                                commandDelivered = true;
                            }
                        }
                        break;
                    }
                    case 13: {
                        if (serviceConnected){
                            if(startState != 1 || stopState != 0) {
                                Message msg = Message.obtain(null, 17, 0, 0);
                                Bundle data=new Bundle();
                                data.putString("CURRCAMFIRMWAREVER", firmwareVersion);
                                data.putString("WIFINAME",wifiName);
                                data.putString("WIFIPASSWD",wifiPassword);
                                data.putByte("DASHCAMCONNECTIONTYPE",dashcamConnectionType);
                                msg.setData(data);
                                serviceMessenger.send(msg);
                                commandDelivered = true;
                            }
                        }
                        break;
                    }
                    case 14: {
                        if (serviceConnected){
                            if(startState != 1 || stopState != 0) {
                                Message msg = Message.obtain(null, 18, 0, 0);
                                Bundle data=new Bundle();
                                data.putString("WIFINAME",wifiName);
                                data.putString("WIFIPASSWD",wifiPassword);
                                data.putByte("DASHCAMCONNECTIONTYPE",dashcamConnectionType);
                                msg.setData(data);
                                serviceMessenger.send(msg);
                                commandDelivered = true;
                            }
                        }
                        break;
                    }
                    case 15: {
                        if (serviceConnected){
                            if(startState != 1 || stopState != 0) {
                                Message msg = Message.obtain(null, 19, 0, 0);
                                Bundle data=new Bundle();
                                data.putString("WIFINAME",wifiName);
                                data.putString("WIFIPASSWD",wifiPassword);
                                data.putByte("DASHCAMCONNECTIONTYPE", dashcamConnectionType);
                                data.putString("DOWNLOADEDFWFILENAME", firmwareFileName);
                                msg.setData(data);
                                serviceMessenger.send(msg);
                                commandDelivered = true;
                            }
                        }
                        break;
                    }
                    case 16: {
                        if (serviceConnected){
                            if(startState != 1 || stopState != 0) {
                                Message msg = Message.obtain(null, 20, 0, 0);
                                Bundle data=new Bundle();
                                data.putString("WIFINAME",wifiName);
                                data.putString("WIFIPASSWD",wifiPassword);
                                data.putByte("DASHCAMCONNECTIONTYPE", dashcamConnectionType);
                                msg.setData(data);
                                serviceMessenger.send(msg);
                                commandDelivered = true;
                            }
                        }
                        break;
                    }
                    case 17: {
                        if (serviceConnected){
                            if(startState != 1 || stopState != 0) {
                                Message msg = Message.obtain(null, 21, 0, 0);
                                Bundle data=new Bundle();
                                data.putString("DRIVERID", driverId);
                                msg.setData(data);
                                serviceMessenger.send(msg);
                                commandDelivered = true;
                            }
                        }
                        break;
                    }
                    case 18:   {
                        if (serviceConnected) {
                            Message msg = Message.obtain(null, 22, 0, 0);
                            Bundle data = new Bundle();
                            data.putString("EVENTINFODRIVERID", eventInfoDriverId);
                            data.putString("EVENTINFOTRIPID", eventInfoTripId);
                            msg.setData(data);
                            serviceMessenger.send(msg);
                            commandDelivered = true;
                        }
                        break;
                    }
                    case 19: {
                        if (serviceConnected) {
                                Message msg = Message.obtain(null, 24, 0, 0);
                                Bundle data = new Bundle();
                                data.putParcelable("ADASParams", adasParams);
                                msg.setData(data);
                                serviceMessenger.send(msg);
                                commandDelivered = true;
                            }
                        break;
                    }
                    case 20: {
                        if (serviceConnected) {
                            Message msg = Message.obtain(null, 25, 0, 0);
                            serviceMessenger.send(msg);
                            commandDelivered = true;
                        }
                        break;
                    }
                    // Numbers not listed send nothing but count as delivered, so no replay
                    // follows.
                    default:
                        commandDelivered = true;
                }
            } catch (DeadObjectException e) {
                e.printStackTrace();
                RideMonitorService.writeDebugLog("******** dead object! -- " + e.toString());
                serviceConnected = false;
                rebindService();
                pendingCommand = (byte) command;
                if (pendingCommands != null) {
                    synchronized (queueLock) {
                        pendingCommands.add(pendingCommand);
                    }
                }
                commandDelivered = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns -3 when not initialized, -2 when configValid is false, -4 for a bad or unsupported
     * mode, -1 for an empty driver or trip id, and 0 otherwise. A fresh start stores the ids and
     * map, then sends or queues command 1; when already monitoring, only monitoringMode changes.
     */
    public int startMonitoring(String driverRfId,String tripIdString,Map<String,String> exploreMap,byte modeFlag) {

        if(initialized == false) {
            // Event -97 is fired only when a callback is set and getScale() returns 1.0.
            if (eventCallback != null && getScale() == 1.0) {
                fireEvent(-97, 0, 0);
            }
            return -3;
        }

        checkExpiry();

        if (configValid == false)
            return -2;

        // Calibration and diagnostics are stopped before the checks below, so they stay stopped
        // even when this call then fails.
        calibrationStop();
        stopDiagnostic();

        if (modeFlag < 0  || modeFlag > 6)
            return -4;

        boolean invalidForWeatherMonitoring  = false;
        boolean invalidForBasicMonitoring = false;
        boolean invalidForStdMonitoring = false;
        boolean invalidForFBTMonitoring = false;
        boolean invalidForDMSMonitoring = false;
        boolean invalidForDSMMonitoring = false;
        boolean invalidForWMSMonitoring = false;

        // Modes allowed for each sensorModeFlag: 0 needs 3 or 8; 1 needs 2, 3 or 8; 2 needs 1, 3,
        // 4, 6 or 8; 3 needs 1 or 6; 4 needs 0, 1, 5, 6 or 7; 5 needs 7; 6 needs 8. For example
        // modeFlag 3 with sensorModeFlag 2 returns -4.
        if (modeFlag == 0) {
            if (!(sensorModeFlag == 3 || sensorModeFlag == 8))
                invalidForWeatherMonitoring = true;
        }
        if (modeFlag == 1) {
            if (!(sensorModeFlag == 3 || sensorModeFlag == 2 || sensorModeFlag == 8))
                invalidForBasicMonitoring = true;
        }
        if (modeFlag == 2) {
            if (!(sensorModeFlag == 3 || sensorModeFlag == 4 || sensorModeFlag == 1 || sensorModeFlag == 6 || sensorModeFlag == 8))
                invalidForStdMonitoring = true;
        }

        if (modeFlag == 3) {
            if (!(sensorModeFlag == 1 || sensorModeFlag == 6))
                invalidForFBTMonitoring = true;
        }

        if (modeFlag == 4) {
            if (!(sensorModeFlag == 0 || sensorModeFlag == 1 || sensorModeFlag == 5 || sensorModeFlag == 6 || sensorModeFlag == 7))
                invalidForDMSMonitoring = true;
        }

        if (modeFlag == 5) {
            if (!(sensorModeFlag == 7))
                invalidForDSMMonitoring = true;
        }

        if (modeFlag == 6) {
            if (!(sensorModeFlag == 8))
                invalidForWMSMonitoring = true;
        }

        if (invalidForWeatherMonitoring == true || invalidForBasicMonitoring == true || invalidForStdMonitoring == true ||
                invalidForFBTMonitoring == true || invalidForDMSMonitoring == true || invalidForDSMMonitoring == true || invalidForWMSMonitoring == true) {
            return -4;
        }

        if (driverRfId == null || driverRfId.equals(""))
            return -1;
        if (tripIdString == null || tripIdString.equals("")) {
            return -1;
        }
        // Stored before the state check, so a repeated start during monitoring still changes the
        // mode, but the change is sent only with a later command 1.
        monitoringMode = modeFlag;
        // Only startState 0 (never started, or stopped) begins a new session; the map is rebuilt
        // from exploreMap, so keys from an earlier trip do not remain.
        if (startState == 0) {
            tripId = tripIdString;
            driverInfoId = driverRfId;
            configPending = true;

            if (driverInfoMap != null) {
                driverInfoMap.clear();
                if (exploreMap != null) {
                    for (Map.Entry<String, String> entry : exploreMap.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        driverInfoMap.put(key,value);
                    }
                }
            }

            if (serviceConnected) {
                dispatchCommand(1);
            } else {
                pendingCommand = 1;
                if (pendingCommands != null) {
                    synchronized (queueLock) {
                        pendingCommands.add(pendingCommand);
                    }
                }
                commandDelivered = false;
            }
            // The state flips even when command 1 is only queued, so replay sends it only if no
            // stop came in between.
            startState = 1;
            stopState = 0;
        }
        return 0;
    }

    /**
     * Does nothing unless monitoring was started (stopState 0); before any start stopState is -1.
     * Clears the calibrating and ride flags, sends or queues command 2 and moves to the stopped
     * state 0/1.
     */
    public void stopMonitoring() {
        if(initialized == false) {
            if (eventCallback != null && getScale() == 1.0) {
                fireEvent(-97, 0, 0);
            }
            return;
        }
        if (stopState == 0) {
            calibrating = false;
            rideActive = false;
            if (serviceConnected) {
                dispatchCommand(2);
            } else {
                pendingCommand = 2;
                if (pendingCommands != null) {
                    synchronized (queueLock) {
                        pendingCommands.add(pendingCommand);
                    }
                }
                commandDelivered = false;
            }
            stopState = 1;
            startState = 0;
        }
    }

    /**
     * Edits index 0 of the flag arrays in wifiDetails and copies two names only when isSpaceApp is
     * true and at least two are given. It does nothing once destroy has cleared wifiDetails and
     * returns 0 in every case. The changes reach the service with commands 1 and 3.
     */
    public int setWifiDirectDetails(boolean isSpaceApp,String spaceApps[]) {
        if (wifiDetails != null) {
            wifiDetails.secondValid[0] = isSpaceApp;
            wifiDetails.secondPresent[0] = true;
            if(isSpaceApp == true && (spaceApps != null) && (spaceApps.length >= 2)) {
                wifiDetails.secondNames[0] = spaceApps[0];
                wifiDetails.secondNames[1] = spaceApps[1];
            }
            if(isSpaceApp == false) {
                wifiDetails.fourthValid[0] = isSpaceApp;
                wifiDetails.fourthPresent[0] = true;
            }
        }
        return 0;
    }

    /**
     * Builds a calendar for today's stamp from TimeFormats and one for the expiry fields, both
     * parsed as yyyy-MM-dd; a parse failure is printed and leaves that calendar at the current
     * time.
     */
    private void checkExpiry() {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");
        String todayDate = TimeFormats.dateStamp();
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(myFormat.parse(todayDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Year, month and day are zero-padded to four, two and two digits to match the yyyy-MM-dd
        // pattern.
        String givenDate = String.format("%04d-%02d-%02d",expiryYear,expiryMonth,expiryDay);
        Calendar expCal = Calendar.getInstance();
        try {
            expCal.setTime(myFormat.parse(givenDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * Returns -3 when not initialized and -1 if any of the four strings is null or empty;
     * otherwise stores all five values, sends or queues command 10 and returns 0.
     */
    public int setFleetDetails(String orgCode,String driverName,String deviceId,String vehicleId,byte serverId) {

        if (!initialized) {
            if (eventCallback != null && getScale() == 1.0) {
                fireEvent(-97, 0, 0);
            }
            return -3;
        }

        if( null == orgCode || orgCode.equals("") || null == driverName || driverName.equals("") || null == deviceId || deviceId.equals("") ||
                null == vehicleId || vehicleId.equals("")){
            return -1;
        }

        if (orgCode != null)
            orgAccountCode = orgCode;
        if (driverName != null)
            this.driverName = driverName;
        if (deviceId != null)
            this.deviceId = deviceId;
        if (vehicleId != null)
            this.vehicleId = vehicleId;

        this.serverId = serverId;

        if (serviceConnected) {
            dispatchCommand(10);
        } else {
            pendingCommand = 10;
            if (pendingCommands != null) {
                synchronized (queueLock) {
                    pendingCommands.add(pendingCommand);
                }
            }
            commandDelivered = false;
        }
        return 0;
    }

    /**
     * Returns -3 when not initialized, -1 for null and -5 while monitoring. Otherwise copies the
     * ADAS values into the byte fields and adasParams, then sends or queues command 19 and returns
     * 0.
     */
    public  int setADASParams(ADASParams adasInfo) {

        if (!initialized) {
            if (eventCallback != null && getScale() == 1.0) {
                fireEvent(-97, 0, 0);
            }
            return -3;
        }

        if(adasInfo == null)
            return -1;
        if (startState == 1 && stopState == 0)
            return -5;

        adasPreset = adasInfo.eventVideoResolution;
        // Narrowing to byte wraps values outside -128 to 127, for example 200 becomes -56.
        adasSpeedLimit = (byte) adasInfo.upperSpeedLimitThreshold;
        adasMountType = adasInfo.mountType;
        frontCamEnabled  = adasInfo.frontCamEnableFlag;
        adasOption = adasInfo.frontCamEventVideoResolution;
        // This sets the flag on the caller's object before it is copied.
        adasInfo.enableAdas = true;

        if (adasParams != null) {
            adasParams.copyFrom(adasInfo);
        }

        if (serviceConnected) {
            dispatchCommand(19);
        } else {
            pendingCommand = 19;
            if (pendingCommands != null) {
                synchronized (queueLock) {
                    pendingCommands.add(pendingCommand);
                }
            }
            commandDelivered = false;
        }

        return 0;
    }

    /**
     * Not queued: returns -8 when unbound. A failed send is only printed and still returns 0.
     */
    public int pendingFilesToTransfer() {

        if (!initialized) {
            if (eventCallback != null && getScale() == 1.0) {
                fireEvent(-97, 0, 0);
            }
            return -3;
        }

        if (serviceConnected) {
            Message msg = Message.obtain(null, 9, 0, 0);
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            return -8;
        }

        return 0;
    }

    /**
     * Same rules as pendingFilesToTransfer, but sends message 10.
     */
    public int initiateDataTransfer() {

        if (!initialized) {
            if (eventCallback != null && getScale() == 1.0) {
                fireEvent(-97, 0, 0);
            }
            return -3;
        }

        if (serviceConnected) {
            Message msg = Message.obtain(null, 10, 0, 0);
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            return -8;
        }

        return 0;
    }

    /**
     * Returns -4 outside 0 to 4; otherwise stores the mode, which is sent only with the next
     * command 1.
     */
    public int setDataTransferMode(byte transferModeFlag) {
        if ( transferModeFlag < 0 || transferModeFlag > 4) {
            return -4;
        }
        dataTransferMode = transferModeFlag;
        return 0;
    }

    /**
     * These static getters return null when no view was given or the soft reference was cleared.
     */
    static SurfaceView getCalibrationView() {
        if (calibrationView != null)
            return calibrationView.get();
        return null;
    }

    static SurfaceView getDiagnosticView() {
        if( diagnosticView != null)
            return diagnosticView.get();
        return null;
    }

    static SurfaceView getCameraView() {
        if( cameraView != null)
            return cameraView.get();
        return null;
    }

    /**
     * Returns -8 if calibration is already on (checked before initialized), -3 when not
     * initialized, -5 while monitoring, and -1 when a preview is required but no view is given.
     * Otherwise it sends or queues command 3 and sets calibrating, even while unbound.
     */
    public int calibrationStart(SurfaceView cameraSurfaceView) {

        if (calibrating)
            return -8;

        if (!initialized) {
            if (eventCallback != null && getScale() == 1.0) {
                fireEvent(-97, 0, 0);
            }
            return -3;
        }

        if (startState == 1 && stopState == 0)
            return -5;

        // The previous view is dropped first, so no old preview is kept when none is required.
        calibrationView = null;

        if (AppConfig.calibrationPreviewRequired == true) {
            if (cameraSurfaceView == null)
                return -1;
            calibrationView = new SoftReference<SurfaceView>(cameraSurfaceView);
        }

        if (serviceConnected) {
            dispatchCommand(3);
        } else {
            pendingCommand = 3;
            if (pendingCommands != null) {
                synchronized (queueLock) {
                    pendingCommands.add(pendingCommand);
                }
            }
            commandDelivered = false;
        }

        calibrating = true;
        return 0;
    }

    /**
     * Every return path clears calibrationView. Returns -8 when not calibrating, -3 when not
     * initialized and -5 while monitoring; otherwise sends or queues command 4 and clears
     * calibrating.
     */
    public int calibrationStop() {

        if (calibrating == false) {
            calibrationView = null;
            return -8;
        }

        if (!initialized) {
            calibrationView = null;
            if (eventCallback != null && getScale() == 1.0) {
                fireEvent(-97, 0, 0);
            }
            return -3;
        }

        if (startState == 1 && stopState == 0) {
            calibrationView = null;
            return -5;
        }

        if (serviceConnected) {
            dispatchCommand(4);
        } else {
            pendingCommand = 4;
            if (pendingCommands != null) {
                synchronized (queueLock) {
                    pendingCommands.add(pendingCommand);
                }
            }
            commandDelivered = false;
        }
        calibrating = false;
        calibrationView = null;
        return 0;
    }

    /**
     * Drops the camera view and marks diagnostics as not running.
     */
    static void clearCameraView() {
        cameraView = null;
        diagnosticRunning = false;
    }

    /**
     * Returns -8 when no diagnostic is running, -3 when not initialized and -5 while monitoring;
     * otherwise sends or queues command 12. diagnosticRunning stays set here; clearCameraView
     * resets it.
     */
    public int stopDiagnostic() {

        if (!diagnosticRunning)
            return -8;
        if (!initialized) {
            if (eventCallback != null && getScale() == 1.0) {
                fireEvent(-97, 0, 0);
            }
            return -3;
        }

        if (startState == 1 && stopState == 0) {
            return -5;
        }

        if (serviceConnected) {
            dispatchCommand(12);
        } else {
            pendingCommand = 12;
            if (pendingCommands != null) {
                synchronized (queueLock) {
                    pendingCommands.add(pendingCommand);
                }
            }
            commandDelivered = false;
        }
        return 0;
    }

    /**
     * Returns -3 when not initialized and -1 without a context. Another instance than the current
     * one returns 0 without tearing anything down. Otherwise stops monitoring, unbinds, asks the
     * service to stop, and clears this object and the shared statics.
     */
    public int destroyDriverMonitorInstance(Context context) {

        if (!initialized) {
            if (eventCallback != null && getScale() == 1.0) {
                fireEvent(-97, 0, 0);
            }
            return -3;
        }

        if (context == null)
            return -1;

        // Prefer the stored application context for unbinding
        if (appContext != null || context == null)
            context = appContext;

        if (context == null)
            return -1;

        // Only the instance stored in the static instance field tears down the shared service.
        if (instance != this)
            return 0;

        // The stop goes out while the binding is still live, before the unbind below.
        if (startState == 1 && stopState == 0) {
            stopMonitoring();
        }

        try {
            if (serviceConnection != null)
                context.getApplicationContext().unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }

        serviceConnection = null;
        serviceConnected = false;

        // The STOP extra asks the running service to shut down; failures are printed and teardown
        // continues.
        try {
            Intent serviceIntent = new Intent(appContext, RideMonitorService.class);
            serviceIntent.putExtra("RideMonitorService.STOP", true);
            serviceIntent.putExtra("RideMonitorService.FGFLAG", foregroundMode);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                appContext.getApplicationContext().startService(serviceIntent);
            else
                appContext.getApplicationContext().startService(serviceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (wifiDetails != null) {
            try {
                wifiDetails = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (sessionTimer != null) {
            try {
                sessionTimer.cancel();
                sessionTimer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The handler's links to the context and to this monitor are cleared so that messages
        // still in flight do not reach a destroyed instance.
        if (handler != null) {
            try {
                handler.context = null;
                handler.monitor = null;
                handler.removeCallbacksAndMessages(handler);
                handler = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Queued commands are dropped so nothing is replayed after destroy.
        if (pendingCommands != null)
            pendingCommands.clear();

        clientMessenger = null;

        boolArray = null;
        intArray = null;
        serviceMessenger = null;

        serviceIntent = null;
        driverInfoMap = null;

        // The static callbacks and views are shared, so clearing them here affects any other
        // instance that still exists.
        eventCallback = null;
        stringEventCallback = null;
        orientationCallback = null;
        eventInfoCallback = null;
        calibrationView = null;
        diagnosticView = null;
        cameraView = null;

        appContext = null;
        // Shared statics return to the same defaults the constructor sets before applying its
        // arguments.
        DriverMonitor.vehicleType = -1;
        DriverMonitor.foregroundMode = false;
        DriverMonitor.foregroundTitle = "null";
        DriverMonitor.foregroundText = "null";

        DriverMonitor.steerThreshold = 5;
        DriverMonitor.brakeThreshold = 5;
        DriverMonitor.accelThreshold = 5;
        DriverMonitor.swerveThreshold = 5;
        DriverMonitor.tiltThreshold = 5;
        DriverMonitor.calibrating = false;
        DriverMonitor.rideActive = false;
        DriverMonitor.diagnosticRunning = false;

        // After this, getCurrentInstance returns null and most public methods on this object
        // return -3.
        instance = null;
        initialized = false;

        return 0;
    }

    /**
     * Overwrites all five shared thresholds at once with no range check; the constructor and
     * destroy put them back to 5.
     */
    static void setThresholds(float steerTh,float brakeTh,float accelTh,float swerveTh,float tiltTh) {
        DriverMonitor.steerThreshold = steerTh;
        DriverMonitor.brakeThreshold = brakeTh;
        DriverMonitor.accelThreshold = accelTh;
        DriverMonitor.swerveThreshold = swerveTh;
        DriverMonitor.tiltThreshold = tiltTh;
    }
}
