/*
 * Runs an Android service that keeps the device awake and Wi-Fi at full performance while a
 * DecoderThread reads a camera stream. Binding with an intent that carries a client callback and
 * connection settings fills the package-visible static fields, stores the callback in the binder's
 * connection model and starts one decoder thread. Unbinding, task removal or destruction stop that
 * thread and release every lock. The wake, Wi-Fi and keyguard locks live in static fields shared
 * by the static helpers, so resetWifiState and acquireServiceWakeLock can swap them from outside
 * any service instance.
 */
package dalladex.lib;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.ArrayList;

public class WifiCameraService extends Service {
    private final boolean isEnabled = false;
    static String cameraSsid = "RIDECAM";
    static String cameraName = cameraSsid;
    static boolean primaryFlag = true;
    static boolean secondaryFlag = false;
    static String secondaryAddress;
    static String cameraKey = "78932100";
    static String cameraHost;
    static byte connectionType;
    private static WifiManager.WifiLock wifiLock = null;
    private static PowerManager.WakeLock serviceWakeLock =null;
    private static PowerManager.WakeLock watchdogWakeLock =null;
    private static PowerManager.WakeLock frameworkWakeLock =null;
    /**
     * Set to 1 once watchdogKeyguardLock has disabled the keyguard and back to 0 when it is
     * re-enabled, so releaseKeyguard only acts after a disable.
     */
    private static int keyguardDisabled = 0;
    private static KeyguardManager.KeyguardLock watchdogKeyguardLock = null;
    /**
     * Counts watchdog acquisitions on the matching devices since the last acquireServiceWakeLock
     * reset; above 3, a locked keyguard alone is enough to ask the client for screen-on.
     */
    private static int keyguardRetryCount = 0;
    static boolean retryPending = false;
    /**
     * Elapsed-realtime milliseconds of the last screen-on request; -1 makes the first interval
     * huge, so the first request is never throttled.
     */
    private static long lastScreenWakeTime = -1L;
    private static final String frameworkLockTag = "dalladex:wifiCameraServiceFW";
    private static final String apLockTag = "dalladex:wifiCameraServiceAP";
    private static final String watchdogLockTag = "dalladex:wifiCameraServiceWD";
    private boolean diagnosticFlag = false, liveVideoFlag = false;
    private int diagnosticAttempt = 0;
    /**
     * -1 means no orientation was passed; initFromIntent uses the same default.
     */
    private byte cameraOrientation = -1;
    private DecoderThread extractor = null;
    private final static String serviceLockTag="dalladex:wifiCameraService";
    /**
     * Holds a WifiPacketServiceImpl; onBind overwrites it with whatever initFromIntent returns.
     */
    private Object binder=null;
    private ICallbackToClient clientCallback=null;
    private Notification notification;

    public WifiCameraService(){
    }

    /**
     * Asks the decoder thread to stop and waits up to three 100 ms joins, about 300 ms in total.
     * The thread is then switched to mode 1 and released even if it is still alive. Because
     * isEnabled is a constant false, the lock release below always runs.
     */
    private void releaseResources(){
        try {
            CommonWifiConnectionModel connModel = null;
            if (binder != null) {
                connModel = ((WifiPacketServiceImpl) binder).getCommonWifiConnectionModel();
            }
        }catch(RemoteException e){
        }
        // Exceptions while stopping the thread are swallowed, so the flag reset and the lock
        // release still happen.
        try {
            if (extractor != null) {
                extractor.requestStop();
                int co = 0;
                while (extractor.isAlive()) {
                    extractor.requestStop();
                    co++;
                    try {
                        extractor.interrupt();
                        extractor.join(100);
                    } catch (InterruptedException ie) {
                    }
                    if (co >= 3)
                        break;
                }
                extractor.setMode(1);
                extractor.release();
                extractor = null;
            }
        }catch(Exception e){}
        // Cleared so the next bind takes these values only from its own intent.
        diagnosticFlag = false; liveVideoFlag = false; diagnosticAttempt = 0;
        if (!isEnabled)
            releaseResourcesIntern();
    }
    /**
     * Each release sits in its own try block, so a failure in one still lets the next lock be
     * freed.
     */
    private void releaseResourcesIntern(){
        try {
            releaseWakeLocks(this.getApplicationContext());
        } catch (Exception e) {
            if (e != null)
                e.printStackTrace();
        }
        try {
            releaseFrameworkWakeLock();
        } catch (Exception e) {
            if (e != null)
                e.printStackTrace();
        }
        try {
            releaseWifiLock();
        } catch (Exception e) {
            if (e != null)
                e.printStackTrace();
        }
        // Only leaves the foreground, dropping the notification, when onCreate or onStartCommand
        // entered it.
        if (DriverMonitor.foregroundMode)
            stopForeground(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification id 4444 is shared with onStartCommand, so a later start replaces this
        // notification instead of adding a second one.
        if (DriverMonitor.foregroundMode) {
            notification = NotificationHelper.buildDriverNotification(this);
            startForeground(4444, notification);
        }
        if(binder==null)
            binder=new WifiPacketServiceImpl();
        Context ctx=this.getApplicationContext();
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){
            Settings.System.putInt(ctx.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
            Settings.System.putInt(ctx.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.Global.WIFI_SLEEP_POLICY_NEVER);
        }else{
            Settings.System.putInt(ctx.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
            Settings.System.putInt(ctx.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
        }
        // The -1 arguments and null holder keep the watchdog retry path and the screen-on request
        // out of this initial acquisition.
        if (!isEnabled) {
            acquireWakeLocks(this.getApplicationContext(), -1, -1, null);
            acquireWifiLock(this.getApplicationContext());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The foreground notification is rebuilt on every start so each start command refreshes
        // it.
        super.onStartCommand(intent, flags, startId);
        if (DriverMonitor.foregroundMode) {
            notification = NotificationHelper.buildDriverNotification(this);
            startForeground(4444, notification);
        }
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    /**
     * Returns null when the "callback" extra is missing or the connection model lookup throws;
     * otherwise it returns the existing binder. A null intent skips all setup. The boolean array
     * needs at least 2 entries and the string list at least 3, in the order used below.
     */
    private Object initFromIntent(Intent i){
        if(i!=null) {
                ParcelableBinder parcelable = i.getParcelableExtra("callback");
                if(parcelable==null)
                    return null;
                ArrayList<String> stringCont=i.getStringArrayListExtra("AllStringToStreamExtractor");
                boolean[] boolCont=i.getBooleanArrayExtra("AllBooleanArrayToStreamExtractor");
                wifiConnectionModeInfoDetails multiWiFiConnObj=i.getParcelableExtra("RecorderService.CONNECTION_MODE_DETAILS");
                cameraOrientation = i.getByteExtra("RecorderService.CAM_ORIENTATION_VAL", (byte)-1);
                WifiCameraService.primaryFlag = boolCont[0];
                WifiCameraService.secondaryFlag = boolCont[1];
                WifiCameraService.cameraSsid = cameraName = stringCont.get(0);
                WifiCameraService.cameraKey = stringCont.get(1);
                WifiCameraService.cameraHost = stringCont.get(2);
                WifiCameraService.connectionType = i.getByteExtra("DASHCAMCONNECTIONTYPE", (byte) 0);
                this.diagnosticFlag = i.getBooleanExtra("WIFI_CAM_DIAGNOSTIC_FLAG", false);
                this.liveVideoFlag = i.getBooleanExtra("WIFI_CAM_LIVEVIDEO_FLAG", false);
                this.diagnosticAttempt = i.getIntExtra("WIFI_CAM_DIAGNOSTIC_ATTEMPT", 0);
                // The default of 300000 is passed unchanged to the decoder thread.
                int wifiDisableConnErrorTimeout = i.getIntExtra(
                        "WIFI_CAM_CONN_TO_VAL", 300000);
                // Stored in the connection model as well, so acquireWatchdogLock can reach the
                // client through that model's callback.
                this.clientCallback=ICallbackToClient.Stub.asInterface(parcelable.binder);
                CommonWifiConnectionModel connModel=null;
                try {
                    connModel = ((WifiPacketServiceImpl) binder).getCommonWifiConnectionModel();
                }catch(RemoteException e){
                    e.printStackTrace();
                    return null;
                }
                if(connModel!=null) {
                    connModel.callback=this.clientCallback;
                }
                // Only one decoder thread is created. A later bind while it exists updates the
                // callback and static fields but not the thread's own settings.
                if (extractor == null){
                    extractor=new DecoderThread(getApplicationContext(),binder, multiWiFiConnObj, cameraOrientation,
                            diagnosticFlag, diagnosticAttempt, liveVideoFlag, wifiDisableConnErrorTimeout);
                    // The binder gets its thread reference before start(), so calls through the
                    // binder can reach the thread from its first run.
                    WifiPacketServiceImpl binderObj=(WifiPacketServiceImpl)binder;
                    if(binderObj!=null)
                        binderObj.decoderThread=extractor;
                    extractor.start();
                    extractor.setName("wifiStreamExtractorInstance");
                }
          }
        return binder;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Releases the thread and the locks before the service stops itself, since removing the
        // task does not call onUnbind.
        releaseResources();
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A null result from initFromIntent is stored and returned, so the client gets no binder.
        binder=initFromIntent(intent);
        return (WifiPacketServiceImpl)binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        releaseResources();
        return super.onUnbind(intent);
    }
    @Override
    public void onDestroy(){
        releaseResources();
        super.onDestroy();
        stopSelf();
    }
    /**
     * Uses the same KeyguardLock that disabled the keyguard.
     */
    private static void releaseKeyguard(Context context){
        // The lock object is kept after re-enabling, so acquireWatchdogLock reuses the same
        // instance next time.
        if(keyguardDisabled == 1){
            KeyguardManager.KeyguardLock keyguardLock = watchdogKeyguardLock;
            if(keyguardLock != null){
                keyguardLock.reenableKeyguard();
                keyguardDisabled = 0;
            }
        }
    }
    /**
     * The fields are nulled even if release throws, so the next acquire builds a fresh lock. The
     * keyguard is re-enabled only when the watchdog lock was still held.
     */
    static void releaseWakeLocks(Context context){
        if (serviceWakeLock != null) {
            if (serviceWakeLock.isHeld()) {
                try {
                    serviceWakeLock.release();
                } catch (Exception e) {
                    if (e != null)
                        e.printStackTrace();
                }
            }
            serviceWakeLock = null;
        }
        if (watchdogWakeLock != null) {
            if (watchdogWakeLock.isHeld()) {
                try {
                    watchdogWakeLock.release();
                } catch (Exception e) {
                    if (e != null)
                        e.printStackTrace();
                }
                releaseKeyguard(context);
            }
            watchdogWakeLock = null;
        }
    }

    /**
     * Acquires a screen wake lock that wakes the device and disables the keyguard.
     * On Samsung devices running Nougat or later, when a Wi-Fi camera retry happens while
     * the device stays locked, the client is asked (at most every 10 seconds) to switch the screen on.
     */
    private static void acquireWatchdogLock(Context context, int connectionType, int retryCount, Object that) {
        // Does nothing while a held watchdog lock exists, so repeated calls do not stack locks or
        // repeat keyguard disables.
        if (watchdogWakeLock == null || (watchdogWakeLock != null && !watchdogWakeLock.isHeld())) {
            try {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                boolean watchdogRetry = false;
                // Only connection type 2 with retryCount -2 counts as a retry. resetWifiState
                // passes -2 only when that value is stored in its preferences.
                if (connectionType == 2 && retryCount == -2)
                    watchdogRetry = true;
                String manufacturer = Build.MANUFACTURER.toLowerCase();
                boolean isSamsungDevice = manufacturer.contains("samsung");
                boolean versionCheck = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
                if (isSamsungDevice && versionCheck) {
                    try {
                        pm.isInteractive();
                    }catch(Exception e){
                    }
                    boolean isLocked;
                    try {
                        KeyguardManager km = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE));
                        isLocked = km.isDeviceLocked();
                    } catch (Exception e) {
                        // A failed query is treated as locked, so the screen-on path is taken when
                        // the state is unknown.
                        isLocked = true;
                    }
                    boolean isKeyguardLocked;
                    try{
                        KeyguardManager km = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE));
                        isKeyguardLocked = km.isKeyguardLocked();
                    }catch (Exception e){
                        isKeyguardLocked = true;
                    }
                    try{
                        KeyguardManager km = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE));
                        km.isDeviceSecure();
                    }catch (Exception e){}
                    keyguardRetryCount++;
                    // For example, on the fourth call (count 4) with only the keyguard locked, the
                    // device qualifies even though isDeviceLocked returned false.
                    if(isSamsungDevice && watchdogRetry && (isLocked || (keyguardRetryCount>3 && isKeyguardLocked))) {
                        if (that != null){
                            long currTime = SystemClock.elapsedRealtime();
                            // For example, a last request at 50,000 ms and now 58,000 ms gives 8
                            // s, so no request is sent; at 61,500 ms it gives 11 s, so one is
                            // sent.
                            int diffSec=(int)((currTime-lastScreenWakeTime)/1000L);
                            if(diffSec > 10){
                                try {
                                    // The holder must implement WifiConnectionHolder. A
                                    // ClassCastException falls to the outer catch, which leaves
                                    // watchdogWakeLock null and skips the keyguard and acquire
                                    // steps.
                                    CommonWifiConnectionModel connModel = ((WifiConnectionHolder)that).getCommonWifiConnectionModel();
                                    if(connModel!=null && connModel.callback!=null)
                                        connModel.callback.notifyClient("switch_screen_on", null);
                                    // The timestamp advances even when no callback is set, so the
                                    // 10-second window still applies.
                                    lastScreenWakeTime = currTime;
                                }catch(RemoteException e){
                                }
                            }
                        }
                        // All three branches create the same full wake-up lock; the branches
                        // differ only in whether the client may be notified.
                        watchdogWakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
                                        | PowerManager.FULL_WAKE_LOCK,
                                watchdogLockTag);
                    }else
                        watchdogWakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
                                        | PowerManager.FULL_WAKE_LOCK,
                                watchdogLockTag);
                } else
                    watchdogWakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
                                | PowerManager.FULL_WAKE_LOCK,
                        watchdogLockTag);

                // The keyguard lock is created once and reused, so releaseKeyguard re-enables with
                // the instance that disabled it.
                KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                if(watchdogKeyguardLock == null)
                    watchdogKeyguardLock = keyguardManager.newKeyguardLock(watchdogLockTag);
                KeyguardManager.KeyguardLock keyguardLock = watchdogKeyguardLock;
                if(keyguardLock != null){
                    keyguardLock.disableKeyguard();
                    keyguardDisabled = 1;
                }

                // Acquired without a timeout; it stays held until releaseWakeLocks runs.
                if (watchdogWakeLock != null && !watchdogWakeLock.isHeld())
                    watchdogWakeLock.acquire();
            } catch (Exception e) {
                e.printStackTrace();
                watchdogWakeLock = null;
            }
        }
    }
    private static void acquireFrameworkWakeLock(Context context){
        // Skipped while a held framework lock exists; otherwise a new full wake-up lock replaces
        // any unheld one.
        if (frameworkWakeLock == null || (frameworkWakeLock != null && !frameworkWakeLock.isHeld())) {
            try {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                frameworkWakeLock = pm.newWakeLock(
                        PowerManager.ACQUIRE_CAUSES_WAKEUP
                                | PowerManager.FULL_WAKE_LOCK,
                        frameworkLockTag);
                if (frameworkWakeLock != null && !frameworkWakeLock.isHeld())
                    frameworkWakeLock.acquire();
            } catch (Exception e) {
                e.printStackTrace();
                frameworkWakeLock = null;
            }
        }
    }
    /**
     * The field is nulled even when release throws, so acquireFrameworkWakeLock always builds a
     * new lock next time.
     */
    static void releaseFrameworkWakeLock(){
        if(frameworkWakeLock != null) {
            if(frameworkWakeLock.isHeld()) {
                try {
                    frameworkWakeLock.release();
                } catch (Exception e) {
                    if(e!=null)
                        e.printStackTrace();
                }
            }
            frameworkWakeLock = null;
        }
    }

    /**
     * On Samsung devices running Nougat or later the watchdog wake lock is used,
     * otherwise a screen wake lock; the framework wake lock is acquired in both cases.
     */
    static void acquireWakeLocks(Context context, int connectionType, int retryCount, Object that) {
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        boolean isSamsungDevice = manufacturer.contains("samsung");
        boolean versionCheck = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        if(isSamsungDevice && versionCheck) {
            acquireWatchdogLock(context, connectionType, retryCount, that);
        }else {
            // serviceWakeLock is shared with acquireServiceWakeLock. If that partial lock is still
            // held, no full screen lock is created here.
            if (serviceWakeLock == null || (serviceWakeLock != null && !serviceWakeLock.isHeld())) {
                try {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    serviceWakeLock = pm.newWakeLock(
                            PowerManager.ACQUIRE_CAUSES_WAKEUP
                                    | PowerManager.FULL_WAKE_LOCK,
                            apLockTag);
                    if (serviceWakeLock != null && !serviceWakeLock.isHeld())
                        serviceWakeLock.acquire();
                } catch (Exception e) {
                    e.printStackTrace();
                    serviceWakeLock = null;
                }
            }
        }
        // The framework lock is taken on every path, whichever screen lock was chosen above.
        acquireFrameworkWakeLock(context);
    }
    /**
     * The field is nulled after release so acquireWifiLock creates a new lock rather than reusing
     * a released one.
     */
    static void releaseWifiLock() {
            if (wifiLock != null) {
                if (wifiLock.isHeld()) {
                    try {
                        wifiLock.release();
                    } catch (Exception e) {
                        if (e != null)
                            e.printStackTrace();
                    }
                }
                wifiLock = null;
            }
    }
    static void acquireWifiLock(Context context) {
            if (wifiLock == null || (wifiLock != null && !wifiLock.isHeld())) {
                    try {
                        // The WifiManager is fetched from the application context. The
                        // high-performance mode keeps Wi-Fi at full throughput while the lock is
                        // held.
                        WifiManager w = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        wifiLock = w.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "dalladex:wifiCameraServiceWifiLock");
                        if (wifiLock != null && !wifiLock.isHeld())
                            wifiLock.acquire();
                    }catch (Exception e) {
                        e.printStackTrace();
                        wifiLock = null;
                    }
            }
    }
    /**
     * Drops the screen and framework locks, which re-enables any disabled keyguard, and resets the
     * retry counter. It then holds only a partial wake lock that keeps the CPU running with the
     * screen allowed off. The Wi-Fi lock is left untouched.
     */
    static void acquireServiceWakeLock(Context context) {
        keyguardRetryCount = 0;
        try {
            releaseWakeLocks(context.getApplicationContext());
        } catch (Exception e) {
            if (e != null)
                e.printStackTrace();
        }
        try {
            releaseFrameworkWakeLock();
        } catch (Exception e) {
            if (e != null)
                e.printStackTrace();
        }
        try {
            if (serviceWakeLock == null || (serviceWakeLock != null && !serviceWakeLock.isHeld())) {
                try {
                    PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
                    serviceWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            serviceLockTag);
                    if (serviceWakeLock != null && !serviceWakeLock.isHeld())
                        serviceWakeLock.acquire();
                } catch (Exception e) {
                    e.printStackTrace();
                    serviceWakeLock = null;
                }
            }
        }catch(Exception e) {
            if (e != null)
                e.printStackTrace();
        }
    }
    /**
     * Releasing before acquiring matters: the acquire helpers skip any lock that is still held.
     * For connection type 2, retryCount comes from preferences only when the varying flag is set;
     * otherwise it stays -1. For example, a stored value of -2 enables the watchdog retry path,
     * while -1 or any other value does not.
     */
    static void resetWifiState(Context context, int connectionType, Object that) {
        SharedPreferences pref=null;
        int retryCount=-1;
        if(connectionType==2){
            pref=context.getSharedPreferences("cameraConfPref", Context.MODE_PRIVATE);
            boolean diff=pref.getBoolean("pref_storeWDSSIDVaryingFlag", false);
            if(diff)
                retryCount=pref.getInt("pref_storeWDSSIDVaryingValue", -1);
        }
        try{
            releaseWakeLocks(context.getApplicationContext());
        }catch(Exception e){
            e.printStackTrace();
        }
        try{
            acquireWakeLocks(context.getApplicationContext(), connectionType, retryCount, that);
        }catch(Exception e){
            e.printStackTrace();
        }
        try{
            // The Wi-Fi lock is recreated the same way, release then acquire, so a stale but held
            // lock is replaced by a fresh one.
            releaseWifiLock();
        }catch(Exception e){
            e.printStackTrace();
        }
        try{
            acquireWifiLock(context.getApplicationContext());
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
