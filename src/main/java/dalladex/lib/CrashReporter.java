/*
 * Handles uncaught exceptions. Each crash writes device and package details plus a logcat dump to
 * a text file under logDir, records the exception through a TripStore, and then forwards the crash
 * to the handler that was the default when the reporter was constructed. Only the first crash in
 * the process also opens a TripStore entry, with driver, trip and package headers read from
 * SharedPreferences. A static soft reference exposes one reporter through getInstance, so other
 * threads can install it as their handler.
 */
package dalladex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

final class CrashReporter implements Thread.UncaughtExceptionHandler {
    /**
     * Because this is a soft reference, the registered reporter can be reclaimed under memory
     * pressure. After that, getInstance returns null and the next reporter constructed takes its
     * place.
     */
    static SoftReference<CrashReporter> instance;
    /**
     * This counter is static, so it counts crashes across every reporter in the process. It only
     * decides whether startTrip runs.
     */
    private static int crashCount;
    AppConfig uploadCallback = null;
    Thread.UncaughtExceptionHandler defaultHandler;
    private FrameRingBuffer2 logger = null;
    TripStore exceptionUploader = null;
    Context context = null;
    private String logDir;
    private int logSize = 0;
    private String appId = "null";
    private String appVersion = "null";
    private String tripId = "null";
    private String uploadBaseUrl = System.getProperty("dalladex.lib.crashStorageUrl", "https://crash-storage.example/exceptioninfobucket/");
    private byte initState = -1;
    private String driverId = "null";

    CrashReporter(Context context, String logDir, String appId, String appVersion, String tripId, String rootDir, String driverId, AppConfig uploadCallback) {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.context = null;
        this.logSize = 0;
        this.appId = "null";
        this.appVersion = "null";
        this.tripId = "null";
        this.uploadBaseUrl = System.getProperty("dalladex.lib.crashStorageUrl", "https://crash-storage.example/exceptioninfobucket/");
        this.initState = -1;
        this.driverId = "null";
        this.context = context;
        this.logDir = logDir;
        this.appId = appId;
        this.appVersion = appVersion;
        this.tripId = tripId;
        this.uploadCallback = uploadCallback;
        this.driverId = driverId;

        if (exceptionUploader == null) {
            // The uploader stores under logDir with the name exceptionInfo and is given the
            // application context.
            exceptionUploader = new TripStore(this.logDir, "exceptionInfo", this.context.getApplicationContext(), -1, rootDir, this.uploadCallback);
        }

        // Only the first live instance is registered. A later one replaces it only after the
        // reference has been cleared.
        if (instance == null || instance.get() == null) {
            instance = new SoftReference<CrashReporter>(this);
        }

        initState = 1;
    }

    static CrashReporter getInstance() {
        return (instance != null) ? instance.get() : null;
    }

    /**
     * Returns the full path of the written file, or null on IOException. fileName[0] is assigned
     * before the try, so the caller gets a name even when writing fails. buffer must hold at least
     * 10000 chars, which is the chunk size read from logcat.
     */
    private String writeLogFile(char[] buffer, String[] fileName, String deviceId) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;

        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
        }

        String model = Build.MODEL;
        // For example, manufacturer "Maker" and model "M1" give "Maker M1". A model that already
        // starts with the manufacturer is kept as is.
        if (!model.startsWith(Build.MANUFACTURER)) {
            model = Build.MANUFACTURER + " " + model;
        }

        fileName[0] = "errorLog_" + deviceId + "_" + TimeFormats.formatNow() + ".txt";
        String outName = logDir + File.separator + fileName[0];
        File outFile = new File(outName);
        InputStreamReader reader = null;
        FileWriter writer = null;
        try {
            int sdkVersion = Build.VERSION.SDK_INT;
            Process logcatProcess = null;
            // With -d, logcat dumps the current buffer and exits. The filter keeps MyApp and
            // System.err at verbose and silences every other tag.
            logcatProcess = Runtime.getRuntime().exec("logcat -d -v time MyApp:v System.err:v *:s");
            reader = new InputStreamReader(logcatProcess.getInputStream());
            writer = new FileWriter(outFile);
            writer.write("Android-Version: " + Build.VERSION.SDK_INT + "\n");
            writer.write("Device-Model: " + model + "\n");
            writer.write("AppVersionId: " + (packageInfo == null ? "(null)" : packageInfo.versionCode) + "\n");
            writer.write("AppVersionName: " + (packageInfo == null ? "(null)" : packageInfo.versionName) + "\n");
            writer.write("AppPackageName: " + (packageInfo == null ? "(null)" : packageInfo.packageName) + "\n");
            writer.write("LMSDKVersion: 1.44_11" + "\n");

            int count = 0;
            while ((count = reader.read(buffer, 0, 10000)) != -1) {
                writer.write(buffer, 0, count);
                // logSize accumulates over every crash this reporter handles.
                logSize += count;
            }
            reader.close();
            writer.close();
        } catch (IOException ex) {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException closeEx) {
                }
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException closeEx) {
                }
            }
            return null;
        }
        return outName;
    }

    /**
     * Synchronized, so crashes on different threads are written and reported one at a time.
     */
    public final synchronized void uncaughtException(Thread thread, Throwable throwable) {
        String[] fileName;
        char[] buffer;
        fileName = new String[1];
        buffer = new char[10000];
        String deviceId = "null";
        throwable.printStackTrace();
        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager)context.getApplicationContext().getSystemService("phone");

        try {
            // Without permission this throws. deviceId then keeps the text "null", which is
            // non-empty, so the fallback chain below is skipped.
            deviceId = telephonyManager.getDeviceId();
        } catch (SecurityException securityException) {
            securityException.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        if (CrashReporter.crashCount != 0) {
            // Nothing to do here
        } else {
            try {

                // Fallback order is the SIM serial, then the Settings.Secure android_id, then the
                // literal "imeiNull".
                if (deviceId == null || deviceId.length() == 0) {
                    deviceId = telephonyManager.getSimSerialNumber();
                    if (deviceId == null || deviceId.length() == 0) {
                        deviceId = Settings.Secure.getString(context.getContentResolver(), "android_id");
                        if (deviceId == null || deviceId.length() == 0) {
                            deviceId = "imeiNull";
                        }
                    }
                }
            } catch (SecurityException securityException) {
                securityException.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }
            String tripStartTs = TimeFormats.formatNow();
            String dateStamp = TimeFormats.dateStamp();
            // For example, device "abc" gives "exception_abc_" followed by the current formatted
            // time.
            String eventId = ("exception_" + deviceId) + "_" + tripStartTs;
            Map<String, String> headerMap = new HashMap<String, String>();
            SharedPreferences preference = context.getSharedPreferences("sharedPrefRideInfo", Context.MODE_PRIVATE);
            String driversId = "temp";
            String tripId = "temp";
            String tripStartTime = "temp";
            if (preference != null) {
                // Missing keys read as "0". The "temp" values remain only if getSharedPreferences
                // returned null.
                driversId = preference.getString("sharedPrefDriverID", "0");
                tripId = preference.getString("sharedPrefTripID", "0");
                tripStartTime = preference.getString("sharedPrefTripStartTime", "0");
            }
            headerMap.put("Driver-id", driversId);
            headerMap.put("Trip-id", tripId);
            headerMap.put("threadName", thread.getName());


            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = null;

            try {
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
            }
            headerMap.put("AppVerCode",String.valueOf(packageInfo.versionCode));
            headerMap.put("AppVerName",packageInfo.versionName);
            headerMap.put("AppPkgName",packageInfo.packageName);

            // The driverId argument is the constructor's value, while the Driver-id header carries
            // the value read from preferences.
            exceptionUploader.startTrip(headerMap, eventId, "Unknown", deviceId, (byte)0, dateStamp, tripStartTime, (byte)0, (byte)0, driverId,packageInfo.versionName, packageInfo.versionCode, packageInfo.packageName,-1,(byte)0,null);
            // The count is raised only after startTrip returns, so if a step above throws, the
            // next crash makes the first-crash attempt again.
            ++CrashReporter.crashCount;
        }


            // This runs on every crash, repeats included.
            String nameStr = writeLogFile(buffer, fileName, deviceId);
            String tripStartTs = TimeFormats.formatNow();
            // The link is uploadBaseUrl plus fileName[0], which writeLogFile set even when it
            // returned null.
            exceptionUploader.recordTripException(tripStartTs, uploadBaseUrl + fileName[0], -1, -1);
            // Forwarding last keeps the previous handler's behavior after the report has been
            // written.
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, throwable);
            }

    }
}
