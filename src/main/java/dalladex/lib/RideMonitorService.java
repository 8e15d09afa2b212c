/*
 * Android service that clients bind to for a ride-monitoring session. onBind reads an
 * authentication name, a mode byte and a callback binder from the intent, applies the mode's
 * capture flags to an AppConfig object and to AppConfig statics, checks the name through
 * NativeLMLibFunc, builds stores, uploaders, overlays and a crash handler on success, then reports
 * the result to the client. Android calls onCreate before onBind, and onBind relies on the
 * AppConfig, message handler and Messenger it creates. onStartCommand handles stop and foreground
 * requests. releaseResources, reached from onDestroy and onTaskRemoved, tears everything down and
 * clears the static instance, context and wake lock that the static helpers share.
 */
package dalladex.lib;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import androidx.legacy.content.WakefulBroadcastReceiver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;

public class RideMonitorService extends Service {
    private boolean  enabled = false;
    private Context context;
    private  AppConfig controller = null;
    private ServiceMessageHandler messageHandler = null;
    private Messenger serviceMessenger = null;
    private Messenger clientMessenger = null;
    /**
     * Static soft reference to the running service, set in onCreate and cleared in
     * releaseResources; getInstance reads it, so callers must handle null.
     */
    private static SoftReference<RideMonitorService> instance = null;
    /**
     * Application context kept for acquireWakeLock, which prefers it over the caller's context;
     * cleared on release.
     */
    private static Context appContext = null;
    private static File logFile = null;
    private static FileOutputStream logStream = null;
    private int counter = 0;
    private byte state = -1;
    /**
     * One process-wide wake lock shared by acquireWakeLock and releaseWakeLock; null when none has
     * been made, after release, or after acquiring failed.
     */
    private static PowerManager.WakeLock wakeLock = null;
    /**
     * Last foreground notification built; onCreate and onStartCommand both post under id 4444, so
     * a later one replaces the earlier.
     */
    Notification notification = null;
    private WakefulBroadcastReceiver backgroundReceiver = null;




    @Override
    public boolean onUnbind(Intent intent)
    {
        super.onUnbind(intent);
        return  false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Defaults used when no intent arrives: the literal name "null" and mode 3.
        String authentication = "null";
        byte sensorModeFlag = 3;

        try {
            if (intent != null) {
                authentication = intent.getStringExtra("RideMonitorService.AUTHENTICATION");
                sensorModeFlag = intent.getByteExtra("RideMonitorService.SENSORMODEFLAG", (byte) 3);
                ParcelableBinder binderObj = intent.getParcelableExtra("RideMonitorService.CLIENTCALLBACK");
                // The callback binder is wrapped in a Messenger so status messages can go back to
                // the client; without this extra no status reply is sent.
                if (binderObj != null) clientMessenger = new Messenger(binderObj.binder);
            }

            // Everything below needs the AppConfig from onCreate; once releaseResources has nulled
            // it, a bind only returns the binder.
            if (controller != null) {
                //set sensor mode
                controller.sensorModeFlag = sensorModeFlag;
                // Each mode sets the same group of flags. For example, mode 1 turns on audio, GPS
                // and sensors with blocking reads and captureMode 3, while mode 0 keeps blocking
                // reads but turns those three off with captureMode 2. Any unlisted value gets the
                // same flags as mode 3.
                if (controller.sensorModeFlag == 0) {
                    AppConfig.blockingRead = true;
                    AppConfig.altCamera = false;
                    AppConfig.overlayEnabled = true;
                    AppConfig.previewEnabled = true;
                    controller.audioEnabled = false;
                    controller.gpsEnabled = false;
                    controller.sensorEnabled = false;
                    controller.videoEnabled = false;
                    AppConfig.extraCapture = false;
                    controller.captureMode = 2;
                }
                else if (controller.sensorModeFlag == 1) {
                    AppConfig.blockingRead = true;
                    AppConfig.altCamera = false;
                    AppConfig.overlayEnabled = true;
                    AppConfig.previewEnabled = true;
                    controller.audioEnabled = true;
                    controller.gpsEnabled = true;
                    controller.sensorEnabled = true;
                    controller.videoEnabled = false;
                    AppConfig.extraCapture = false;
                    controller.captureMode = 3;
                }
                else if (controller.sensorModeFlag == 2) {
                    AppConfig.blockingRead = false;
                    AppConfig.altCamera = false;
                    AppConfig.overlayEnabled = true;
                    AppConfig.previewEnabled = true;
                    controller.audioEnabled = false;
                    controller.gpsEnabled = false;
                    controller.sensorEnabled = false;
                    controller.videoEnabled = false;
                    AppConfig.extraCapture = false;
                    controller.captureMode = 1;
                }
                else if(controller.sensorModeFlag == 4) {
                    AppConfig.blockingRead = false;
                    AppConfig.altCamera = false;
                    AppConfig.overlayEnabled = false;
                    AppConfig.previewEnabled = false;
                    controller.audioEnabled = true;
                    controller.gpsEnabled = true;
                    controller.sensorEnabled = true;
                    controller.videoEnabled = false;
                    AppConfig.extraCapture = false;
                }
                else if (controller.sensorModeFlag == 3) {
                    AppConfig.blockingRead = false;
                    AppConfig.altCamera = false;
                    AppConfig.overlayEnabled = true;
                    AppConfig.previewEnabled = true;
                    controller.audioEnabled = true;
                    controller.gpsEnabled = true;
                    controller.sensorEnabled = true;
                    controller.videoEnabled = false;
                    AppConfig.extraCapture = false;
                    controller.captureMode = 0;
                }
                else if (controller.sensorModeFlag == 5) {
                    AppConfig.blockingRead = true;
                    AppConfig.altCamera = false;
                    AppConfig.altCamera = true;
                    AppConfig.overlayEnabled = true;
                    AppConfig.previewEnabled = true;
                    controller.audioEnabled = false;
                    controller.gpsEnabled = false;
                    controller.sensorEnabled = false;
                    controller.videoEnabled = false;
                    AppConfig.extraCapture = false;
                    controller.captureMode = 2;
                }
                else if (controller.sensorModeFlag == 6) {
                    AppConfig.blockingRead = true;
                    AppConfig.altCamera = false;
                    AppConfig.altCamera = true;
                    AppConfig.overlayEnabled = true;
                    AppConfig.previewEnabled = true;
                    controller.audioEnabled = true;
                    controller.gpsEnabled = true;
                    controller.sensorEnabled = true;
                    controller.videoEnabled = false;
                    AppConfig.extraCapture = false;
                    controller.captureMode = 3;
                }
                else if (controller.sensorModeFlag == 7) {
                    AppConfig.blockingRead = true;
                    AppConfig.altCamera = false;
                    AppConfig.overlayEnabled = true;
                    AppConfig.previewEnabled = true;
                    controller.audioEnabled = false;
                    controller.gpsEnabled = false;
                    controller.sensorEnabled = false;
                    controller.videoEnabled = false;
                    AppConfig.extraCapture = false;
                    AppConfig.extraCapture = true;
                    controller.captureMode = 3;
                }
                else if (controller.sensorModeFlag == 8) {
                    AppConfig.blockingRead = false;
                    AppConfig.altCamera = false;
                    AppConfig.altCamera = true;
                    AppConfig.overlayEnabled = true;
                    AppConfig.previewEnabled = true;
                    controller.audioEnabled = true;
                    controller.gpsEnabled = true;
                    controller.sensorEnabled = true;
                    controller.videoEnabled = false;
                    AppConfig.extraCapture = false;
                    AppConfig.extraCapture = true;
                    controller.captureMode = 6;
                } else {
                    AppConfig.blockingRead = false;
                    AppConfig.altCamera = false;
                    AppConfig.extraCapture = false;
                    AppConfig.overlayEnabled = true;
                    AppConfig.previewEnabled = true;
                    controller.audioEnabled = true;
                    controller.gpsEnabled = true;
                    controller.sensorEnabled = true;
                    controller.videoEnabled = false;
                    controller.captureMode = 0;
                }

                // The name is stored even when the check below rejects it.
                controller.authentication = authentication;
                // Output buffers of 500 bytes each for the native check. The decode below reads
                // vdLength[0] to [9] in the same order as these buffers, skipping [6], the
                // reserved one; authRet and vtyType each receive a single int.
                byte[] writeDb = new byte[500];
                byte[] bucketName = new byte[500];
                byte[] deviceKey = new byte[500];
                byte[] vehicleKey = new byte[500];
                byte[] customerId = new byte[500];
                byte[] loginName = new byte[500];
                byte[] reserved = new byte[500];
                byte[] driverToken = new byte[500];
                byte[] vehicleToken = new byte[500];
                byte[] fleetToken = new byte[500];
                int[] vdLength = new int[10];
                int[] authRet = new int[1];
                int[] vtyType = new int[1];
                // A nonzero return marks the session not ready and skips all setup, but the status
                // reply below is still sent.
                if (NativeLMLibFunc.checkValidAuthenticationName(authentication, authRet, vtyType, writeDb, bucketName, deviceKey, vehicleKey, customerId, loginName, reserved, driverToken, vehicleToken, fleetToken, vdLength) != 0) {
                    controller.ready = false;
                } else authSetup: {

                    try {
                        // Each field is built from only the first vdLength bytes of its buffer, so
                        // unused trailing bytes are ignored.
                        controller.writeDbName = new String(writeDb, 0, vdLength[0], "UTF-8");
                        controller.bucketName = new String(bucketName, 0, vdLength[1], "UTF-8");
                        controller.deviceKey = new String(deviceKey, 0, vdLength[2], "UTF-8");
                        controller.vehicleKey = new String(vehicleKey, 0, vdLength[3], "UTF-8");
                        controller.customerId = new String(customerId, 0, vdLength[4], "UTF-8");
                        controller.loginName = new String(loginName, 0, vdLength[5], "UTF-8");
                        controller.driverToken = new String(driverToken, 0, vdLength[7], "UTF-8");
                        controller.vehicleToken = new String(vehicleToken, 0, vdLength[8], "UTF-8");
                        controller.fleetToken = new String(fleetToken, 0, vdLength[9], "UTF-8");
                        // The bucket name feeds the static S3 bucket and the shared base URL. The
                        // system property dalladex.lib.s3BaseUrl overrides the default host, and
                        // the bucket plus a slash is appended, so bucket "abc" yields host +
                        // "abc/".
                        AppConfig.s3Bucket = controller.bucketName;
                        Defaults.baseUrl = System.getProperty("dalladex.lib.s3BaseUrl", "https://s3-us-west-2.amazonaws.com/") + AppConfig.s3Bucket + "/";
                    } catch (UnsupportedEncodingException e) {
                        controller.ready = false;
                        // the rest of the setup is skipped when decoding fails
                        break authSetup;
                    }

                    // Replaces the decoded login name with one built from the authentication name,
                    // so that is what the preferences, the crash reporter and later code see.
                    controller.loginName = authentication + "@fleet.example";
                    // The DB_login preferences are opened and the access-token name written only
                    // while loginPrefs is still null, so a later bind with a different name leaves
                    // the stored value as it was.
                    if (controller.loginPrefs == null) {
                        controller.loginPrefs = controller.appContext.getApplicationContext().getSharedPreferences("DB_login", Context.MODE_PRIVATE);
                        SharedPreferences.Editor loginEditor = controller.loginPrefs.edit();
                        if (loginEditor != null) {
                            loginEditor.putString("login_name_accessToken", controller.loginName);
                            loginEditor.commit();
                        }
                    }

                    controller.initServices();
                    controller.activeDbName = controller.writeDbName;
                    // vtyType 1 gives bike and 2 gives car; any other value leaves vehicleType as
                    // it was.
                    if (vtyType[0] == 1)
                        AppConfig.vehicleType = "bike";
                    else if (vtyType[0] == 2)
                        AppConfig.vehicleType = "car";

                    // Each put is committed synchronously on its own editor, so both keys are on
                    // disk before setup continues.
                    controller.prefs.edit().putString("authenticationName", authentication).commit();
                    controller.prefs.edit().putString("writeDbName", controller.writeDbName).commit();
                    // Each component below is built only if absent, so repeated binds on one
                    // AppConfig reuse existing stores and uploaders. The two TripStores share base
                    // path and customer id and differ in name and in the number passed: 1 for
                    // events, 10 for diagnostics.
                    if (controller.appInfo == null) controller.appInfo = AppInfoProvider.create(controller.appContext);
                    if (controller.eventStore == null)
                        controller.eventStore = new TripStore(AppConfig.basePath, "event", controller.appContext.getApplicationContext(), 1, controller.customerId, controller);
                    if (controller.sensorRecorder == null)
                        controller.sensorRecorder = new SensorBufferRecorder(controller.appContext.getApplicationContext());
                    if (controller.diagnosticStore == null)
                        controller.diagnosticStore = new TripStore(AppConfig.basePath, "diagnostic", controller.appContext.getApplicationContext(), 10, controller.customerId, controller);
                    if (controller.uploader == null)
                        controller.uploader = new UploadManager(controller.appContext.getApplicationContext(), controller.appInfo);
                    if (controller.errorUploader == null)
                        controller.errorUploader = new ErrorLogUploader(controller.appContext.getApplicationContext());
                    if (controller.networkPolicy == null)
                        controller.networkPolicy = new NetworkPolicy(controller.appContext.getApplicationContext());
                    // Thresholds are reset first, then filled from adasSettings.thresholds when
                    // adasSettings exists, and that same adasSettings object is attached to
                    // userConfig.
                    if (controller.userConfig == null) {
                        if (controller.userConfig == null) {
                            controller.userConfig = new UserConfig(controller.appContext.getApplicationContext(), authentication, controller.writeDbName);
                            controller.userConfig.resetThresholds();
                            if (controller.adasSettings != null) {
                                controller.userConfig.getThresholds(controller.adasSettings.thresholds);
                                controller.userConfig.adasParams = controller.adasSettings;
                            }
                        }
                    }


                    // The main overlay needs overlays on plus either non-blocking reads or the
                    // alternate camera. Modes 2, 3, 8 and unlisted values qualify through
                    // non-blocking reads, and modes 5 and 6 through altCamera. Modes 0, 1 and 7 do
                    // not qualify, and mode 4 has overlays off.
                    if (AppConfig.overlayEnabled && (AppConfig.blockingRead == false || (AppConfig.blockingRead && AppConfig.altCamera))) {
                        if (AppConfig.overlayParams == null) {

                            // A 1 by 1 pixel window anchored top-left that takes no focus and lets
                            // touches pass. API 26 and later need TYPE_APPLICATION_OVERLAY; older
                            // releases use TYPE_SYSTEM_OVERLAY. The params and view are only
                            // created here and kept in AppConfig statics for reuse across binds.
                            AppConfig.overlayParams = new WindowManager.LayoutParams(
                                    1,
                                    1,
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                                            WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                    PixelFormat.TRANSLUCENT);
                            AppConfig.overlayParams.gravity = Gravity.TOP | Gravity.LEFT;
                        }
                        AppConfig.windowManager = (WindowManager) controller.appContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                        if (AppConfig.overlayView == null) {
                            AppConfig.overlayView = new SurfaceView(controller.appContext.getApplicationContext());
                            AppConfig.overlayView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (AppConfig.overlayEnabled && AppConfig.altCamera){

                        // Second overlay for the alternate camera, with the same 1 by 1 layout but
                        // anchored top-right; only modes 5, 6 and 8 reach it.
                        if (AppConfig.altOverlayParams == null) {

                            AppConfig.altOverlayParams = new WindowManager.LayoutParams(
                                    1,
                                    1,
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                                            WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                    PixelFormat.TRANSLUCENT);
                            AppConfig.altOverlayParams.gravity = Gravity.TOP | Gravity.RIGHT;
                        }
                        AppConfig.altWindowManager = (WindowManager) controller.appContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                        if (AppConfig.altOverlayView == null) {
                            AppConfig.altOverlayView = new SurfaceView(controller.appContext.getApplicationContext());
                            AppConfig.altOverlayView.setVisibility(View.VISIBLE);
                        }

                    }

                    // Installed once. It becomes the handler for uncaught exceptions on every
                    // thread of the process, and it receives the decoded keys and the rewritten
                    // login name.
                    if (controller.crashReporter == null) {
                        controller.crashReporter = new CrashReporter(controller.appContext.getApplicationContext(), AppConfig.basePath, controller.writeDbName, controller.deviceKey, controller.vehicleKey, controller.customerId, controller.loginName, controller);
                        Thread.setDefaultUncaughtExceptionHandler(controller.crashReporter);
                    }

                    // The same 120 second value that onCreate sets.
                    AppConfig.recordLengthSec = 120;

                    // Synchronized list, so pending messages can be added and read from different
                    // threads.
                    if (controller.pendingMessages == null)
                        controller.pendingMessages = Collections.synchronizedList(new ArrayList());
                    // Global soft reference to this AppConfig. It is replaced only if unset or
                    // cleared by the collector, so it keeps pointing to an earlier AppConfig that
                    // is still reachable.
                    if (AppConfig.controllerRef == null || AppConfig.controllerRef.get() == null)
                        AppConfig.controllerRef = new SoftReference(controller);
                    // ready and initStep are set last, so they are true only after every step
                    // above has run.
                    controller.initStep = 1;
                    controller.ready = true;
                }
                // A message with what=1 and a Bundle holding RMOBJSTATUS, the ready flag, sent on
                // success and failure alike. A RemoteException, such as when the client process
                // has died, is printed and otherwise ignored.
                Message msg = Message.obtain(null, 1, 0, 0);
                Bundle data = new Bundle();
                data.putBoolean("RMOBJSTATUS", controller.ready);
                msg.setData(data);
                try {
                    if (clientMessenger != null)
                        clientMessenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // The controller keeps the client messenger, possibly null, for publishStatus and
                // later replies.
                controller.clientMessenger = clientMessenger;
                controller.publishStatus();

            }

        } finally {
        }
        // serviceMessenger comes from onCreate, which Android runs before any bind.
        return  serviceMessenger.getBinder();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        releaseResources();
        DriverMonitor.EventCallback callback = DriverMonitor.eventCallback;

        super.onTaskRemoved(rootIntent);
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (DriverMonitor.foregroundMode) {
            notification = NotificationHelper.buildRideNotification(getApplicationContext());
            startForeground(4444, notification);
        }

        context = this;
        appContext = getApplicationContext();
        if(controller == null)
            controller = new AppConfig(context.getApplicationContext());
        if(messageHandler == null) {
            messageHandler = new ServiceMessageHandler(controller, context.getApplicationContext());
            if (serviceMessenger == null)
                serviceMessenger = new Messenger(messageHandler);
        }
        // Only the first live instance is recorded. It is held softly, so getInstance() can return
        // null.
        if(instance == null || instance.get() == null)
            instance = new SoftReference(this);

        state = 1;
        AppConfig.recordLengthSec = 120;
        // The receiver for action dalladex.call.backgroundDatatx is registered, and its alarm
        // scheduled, once per service object; releaseResources unregisters it and nulls the field.
        if(backgroundReceiver == null) {
            backgroundReceiver = new backgroundDataTx();
            IntentFilter f = new IntentFilter();
            f.addAction("dalladex.call.backgroundDatatx");
            context.registerReceiver(backgroundReceiver, f);
            backgroundDataTx.scheduleAlarm(getApplicationContext());
        }
    }

    /**
     * Returns null before onCreate, after releaseResources, or once the collector clears the soft
     * reference.
     */
    static RideMonitorService getInstance() {
        RideMonitorService mc = null;
        if(instance != null)
            mc = instance.get();
        return mc;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        boolean stopService = false;
        boolean fgFlag = false;

        if (intent != null) {
            stopService = intent.getBooleanExtra("RideMonitorService.STOP", false);
            fgFlag = intent.getBooleanExtra("RideMonitorService.FGFLAG", false);
        }

        if (stopService) {
            // startId is captured, so stopSelfResult stops the service only if no later start
            // request has arrived since this one.
            final boolean leaveForeground = fgFlag;
            // stop on the main thread
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if(leaveForeground) {
                        stopForeground(true);
                    }
                    stopSelfResult(startId);
                }
            });
        } else if (fgFlag) {
            notification = NotificationHelper.buildRideNotification(getApplicationContext());
            startForeground(4444, notification);
        }
        return START_STICKY;
    }

    /**
     * Each step has its own try, so one failure does not skip the rest. The controller is stopped
     * before the wake lock goes and shut down only after the receiver and foreground state are
     * dropped. Fields are nulled as they are released, so a second call finds little left to do.
     */
    private void releaseResources() {
        try {
            if (controller != null)
                controller.stop();
        } catch(Exception e) {e.printStackTrace();}

        releaseWakeLock();
        try {
            if(backgroundReceiver != null && context != null) {
                context.unregisterReceiver(backgroundReceiver);
                backgroundReceiver = null;
            }
        } catch(Exception e) {e.printStackTrace();}
        try {
            if (DriverMonitor.foregroundMode)
                stopForeground(true);
        } catch(Exception e) {e.printStackTrace();}
        try {
            if(controller != null) {
                controller.shutdown();
                controller = null;
            }
        }catch(Exception e) {e.printStackTrace();}
        try {
            if(messageHandler != null) {
                messageHandler.release();
                messageHandler = null;
            }
        }catch(Exception e) {e.printStackTrace();}

        // Clearing the shared statics makes getInstance return null and makes acquireWakeLock use
        // its argument's context.
        instance = null;
        appContext = null;
        wakeLock = null;
    }

    @Override
    public void onDestroy() {
        releaseResources();
        super.onDestroy();
        stopSelf();
    }

    /**
     * Releases only a held lock, then always drops the reference, so calling it twice or with no
     * lock does nothing more; a failed release is printed and the reference is still cleared.
     */
    static void  releaseWakeLock() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                try {
                    wakeLock.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            wakeLock = null;
        }

    }

    /**
     * Makes a new partial wake lock whenever none exists or the current one is not held, keeping
     * the CPU running with the screen off. It uses the service's application context if set and
     * the caller's otherwise. acquire has no timeout, so the lock lasts until releaseWakeLock. Any
     * exception, such as from a null context, leaves wakeLock null.
     */
    static void acquireWakeLock(Context ctx) {
        if (wakeLock == null || (wakeLock != null && !wakeLock.isHeld())) {
            try {
                PowerManager pm = null;
                if(appContext != null) {
                    pm = (PowerManager) appContext.getSystemService(POWER_SERVICE);
                } else {
                    pm = (PowerManager) ctx.getSystemService(POWER_SERVICE);
                }
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ridemonitor:RideMonitorService");

                if (wakeLock != null && !wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
                if (wakeLock.isHeld()) {
                }
            } catch (Exception e) {
                e.printStackTrace();
                wakeLock = null;
            }
        }
    }

    synchronized static void writeDebugLog(String line) {
        if("release".equalsIgnoreCase("debug")) {
            String now = TimeFormats.formatNow();
            if (AppConfig.basePath == null)
                return;
            line = now + "," + line + "\n";
            try {
                if (logFile == null) {
                    String fn = "/sdcard/DataLogs_" + now + ".txt";
                    fn = AppConfig.basePath + File.separator + "DataLogs_" + now + ".txt";
                    logFile = new File(fn);
                }
                if (logStream == null) {
                    logStream = new FileOutputStream(logFile, true);
                }
                if (logStream != null) {
                    logStream.write(line.getBytes());
                    logStream.flush();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
