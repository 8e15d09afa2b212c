/*
 * Keeps a nine-slot float array of driving-event thresholds plus one mode flag, seeded with
 * built-in defaults and overridden by values persisted in the "UserConfigPref" SharedPreferences.
 * requestFetch decides, from elapsed-realtime timestamps, whether to start a background
 * UserConfigTask. That task reads the one published instance through a soft reference and
 * serialises fetches on a one-permit semaphore. It downloads the driver configuration as JSON,
 * stores any recognised keys in preferences, calls loadPreferences to rebuild the array, and
 * reports the strings through DriverMonitor. Callers read the result with getThresholds, and
 * AppState is refreshed through notifyListeners after each decision or fetch.
 */
package dalladex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

/**
 * Holds the user configurable thresholds for driving behavior detection
 * and fetches them from the configuration server.
 */
final class UserConfig {
    /**
     * Static and shared with the background task, which reaches the configuration only through
     * this reference and does nothing once it is null or cleared.
     */
    static SoftReference<UserConfig> instance = null;
    private int corePoolSize = 3;
    private int maxPoolSize = 4;
    /**
     * Base fetch period of 30 minutes (30 × 60 × 1000 = 1,800,000 ms), scaled by the
     * delayIntervals argument of requestFetch.
     */
    private final long fetchIntervalMs = (long) 30 * 60 * 1000;
    private int keepAliveSeconds = 10;
    /**
     * All three times are SystemClock.elapsedRealtime milliseconds. lastRunTime starts at -10000 ×
     * 1000000L = -10,000,000,000 ms, so the first run-gap check passes. minFetchGapMs is 2 minutes
     * (120,000 ms) between started tasks.
     */
    private long lastCheckTime = 0, lastRunTime = -10000 * 1000000L, minFetchGapMs = 2 * 60 * 1000;

    /**
     * Bounded to maxPoolSize (4) entries. Once 4 threads are busy and 4 tasks are queued, a
     * further submission throws RejectedExecutionException, which requestFetch catches.
     */
    private BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>(maxPoolSize);
    /**
     * Up to 3 core threads and 4 in total, with idle extra threads kept for 10 seconds. Running
     * tasks still fetch one at a time because of the semaphore.
     */
    private Executor executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds,
            TimeUnit.SECONDS, taskQueue);
    /**
     * One-permit semaphore, created only by the Context constructor. With the no-argument
     * constructor it stays null, and the task then skips acquire and release.
     */
    private Semaphore semaphore = null;
    /**
     * lastFetchTime is stamped by requestFetch, and the task copies it into lastSuccessTime on an
     * HTTP 200/201. Every failure path puts lastSuccessTime back to the -10,000,000,000 ms
     * sentinel, so the next interval check passes at once.
     */
    private long lastFetchTime = 0, lastSuccessTime = -10000 * 1000000L;

    private NetworkPolicy networkAvailability = null;
    private Context context = null;
    ADASParams adasParams = null;
    boolean enabled = true;
    private String configVersion="";
    private String pendingCode;

    private String customerName = "";

    private String customerId = "";

    /**
     * While this is still "temp" (compared ignoring case), requestFetch never starts a network
     * task and only notifies listeners.
     */
    String driverId = "temp";

    /**
     * Keys looked up, ignoring case, inside the "userconf" object of the server response.
     */
    private String brakingKey = "brakingThresh";
    private String corneringKey = "corneringThresh";
    private String upperSpeedKey = "upperspeedconf";
    private String speedKey = "speedThresh";
    private String modeKey = "modeofoperation";

    private String voiceKey = "voicenotification";

    private String tgSeverityKey = "tgseverity";
    private String laneDriftKey = "lanedriftseverity";
    private String tgSensitivityKey = "tgsensitivity";


    private static final String defaultValue = "default";
    private static final String yesValue = "Yes";

    /**
     * Slot meanings follow loadPreferences and getThresholds: 0 braking, 1 cornering, 2 grace over
     * the posted speed limit, 3 upper speed limit, 4 voice notification level, 5 tg severity, 6
     * lane drift severity, 7 tg sensitivity, 8 acceleration. Only indices 0–8 are used.
     */
    float[] thresholds = new float[10];

    /**
     * flags[0] holds the mode of operation: true for a stored "Yes", false for "No".
     */
    private boolean[] flags = new boolean[1];

    private SharedPreferences prefs = null;
    /**
     * Guards both writing the preferences in the task and reading them in loadPreferences, so a
     * reload never sees a half-written set.
     */
    private final Object lock = new Object();

    /**
     * Sticky request to fetch regardless of timing. It is OR-ed in by requestFetch and cleared
     * only by the task, which reports through the callback's update argument whether the fetch was
     * forced.
     */
    boolean forceFetch = false;
    private byte state = -1;


    /**
     * Holds no Context, preferences, semaphore or network policy, and does not publish itself. It
     * only loads defaults and marks them dirty through resetThresholds.
     */
    UserConfig() {
        resetThresholds();
    }

    /**
     * Sets up the shared semaphore, network policy and preference store, loads the default
     * thresholds, and publishes this object as the instance if no live one exists.
     */
    UserConfig(Context context, String customerId, String customerName) {
        this.context = context;
        this.customerId = customerId;
        // Drops the first 7 characters. customerName must be at least 7 characters long, or
        // substring throws StringIndexOutOfBoundsException.
        this.customerName = customerName.substring(7, customerName.length());

        if (semaphore == null)
            semaphore = new Semaphore(1);

        if (networkAvailability == null)
            networkAvailability = new NetworkPolicy(this.context.getApplicationContext());

        if (prefs == null)
            prefs = this.context.getApplicationContext().getSharedPreferences("UserConfigPref", Context
                    .MODE_PRIVATE);

        // Default Thresholds
        thresholds[0] = 4.5f;
        thresholds[1] = 4.5f;
        thresholds[2] = 5.0f;
        thresholds[3] = 75.0f;

        // A compact vehicle replaces the 75.0 upper speed default with 49.68944. The same override
        // is repeated in every place the defaults are written.
        if (AppConfig.compactVehicle == true)
            thresholds[3] = 49.68944f;

        thresholds[4] = 1.0f;
        thresholds[5] = 10.0f;
        thresholds[6] = 30.0f;
        thresholds[7] = 1.0f;
        thresholds[8] = 4.5f;
        flags[0] = false;
        // yesValue is the constant "Yes", so this comparison always holds and the mode flag starts
        // out true.
        if ("Yes".equalsIgnoreCase(yesValue)) {
            flags[0] = true;
        }

        // Only the first live instance is published. The soft reference may be cleared by
        // the GC, so getInstance can return null and the task then does nothing.
        if (instance == null || instance.get() == null)
            instance = new SoftReference<UserConfig>(this);

        state = 1;
    }

    /**
     * After this, getInstance returns null and any task that starts later exits without fetching.
     */
    static void clearInstance() {
        instance = null;
    }

    /**
     * Returns null either when nothing was published or when the garbage collector has cleared the
     * soft reference.
     */
    static UserConfig getInstance() {
        if (instance != null)
            return instance.get();

        return null;
    }

    /**
     * Copies the nine thresholds into the caller's array, which must have at least 9 slots. While
     * enabled, they come from the stored array. When disabled, they come from adasParams, or from
     * the hard-coded defaults if adasParams is null. The return value is always 1.
     */
    final int getThresholds(float[] thresholds) {
        if (this.thresholds != null && this.enabled == true) {
            if (AppConfig.verboseMode == true) {

            }

            thresholds[0] = this.thresholds[0];
            thresholds[1] = this.thresholds[1];
            thresholds[2] = this.thresholds[2];
            thresholds[3] = this.thresholds[3];
            thresholds[4] = this.thresholds[4];
            thresholds[5] = this.thresholds[5];
            thresholds[6] = this.thresholds[6];
            thresholds[7] = this.thresholds[7];
            // Slot 8 receives the braking value, slot 0, rather than this.thresholds[8].
            // loadPreferences keeps the two equal anyway.
            thresholds[8] = this.thresholds[0];
        } else {

            // Disabled path. The stored array is ignored entirely, even if preferences were loaded
            // earlier.
            if (adasParams == null) {
                thresholds[0] = 4.5f;
                thresholds[1] = 4.5f;
                thresholds[2] = 5.0f;

                thresholds[3] = 75.0f;

                if (AppConfig.compactVehicle == true)
                    thresholds[3] = 49.68944f;

                thresholds[4] = 1.0f;
                thresholds[5] = 10.0f;
                thresholds[6] = 30.0f;
                thresholds[7] = 1.0f;
                thresholds[8] = 4.5f;

            } else {
                thresholds[0] = adasParams.brakingThreshold;
                thresholds[1] = adasParams.corneringThreshold;
                thresholds[2] = adasParams.graceOverPostedSpeedLimitThreshold;

                thresholds[3] = adasParams.upperSpeedLimitThreshold;
                thresholds[4] = 1.0f;
                // Duty type and lane-drift severity are scaled by 10. For example, a
                // vehicleDutyType of 2 becomes 20.0 and an ldSeverity of 3 becomes 30.0.
                thresholds[5] = adasParams.vehicleDutyType * 10;
                thresholds[6] = adasParams.ldSeverity * 10;
                thresholds[7] = adasParams.tgSensitivityThreshold;
                thresholds[8] = adasParams.accelerationThreshold;

            }
        }


        return 1;
    }

    /**
     * Restores the built-in defaults, clears the mode flag to false, and sets
     * AppConfig.thresholdsDirty so that consumers pick up the change.
     */
    final void resetThresholds() {
        if (this.thresholds != null) {
            thresholds[0] = 4.5f;
            thresholds[1] = 4.5f;
            thresholds[2] = 5.0f;


            thresholds[3] = 75.0f;

            if (AppConfig.compactVehicle == true)
                thresholds[3] = 49.68944f;
            thresholds[4] = 1.0f;
            thresholds[5] = 10.0f;
            thresholds[6] = 30.0f;
            thresholds[7] = 1.0f;
            thresholds[8] = 4.5f;

            flags[0] = false;

            AppConfig.thresholdsDirty = true;
        }
    }


    final void setEnabled(boolean enabled) {
        if (enabled == true) {
            if (AppConfig.verboseMode == true) {

            }
        }

        this.enabled = enabled;
    }

    /**
     * Starts a background fetch when both timing gates pass or a forced fetch is pending. It also
     * needs mobile data to be usable and a real driver id. In every other case it just refreshes
     * listeners. Does nothing at all while disabled.
     */
    final void requestFetch(int delayIntervals, boolean force) {
        if (this.enabled == false)
            return;

        boolean fetch = false;
        // The same clock reading is used for both the success-interval check and the run-gap
        // check.
        lastFetchTime = SystemClock.elapsedRealtime();
        // If a stored time is ahead of now, it is pulled back to now. The difference then becomes
        // 0 and cannot trigger a fetch.
        if (lastFetchTime - lastSuccessTime < 0)
            lastSuccessTime = lastFetchTime;

        lastCheckTime = lastFetchTime;
        if (lastCheckTime - lastRunTime < 0)
            lastRunTime = lastCheckTime;

        // Example with delayIntervals = 1: a fetch starts only if more than 1,800,000 ms have
        // passed since the last success and more than 120,000 ms since the last started task. With
        // delayIntervals = 0, any positive gap since the last success is enough.
        if ((lastFetchTime - lastSuccessTime > (delayIntervals * fetchIntervalMs)) &&
                ((lastCheckTime - lastRunTime > minFetchGapMs)))
            fetch = true;

        // The force flag is OR-ed in, so a forced request that could not run, for example with no
        // network, stays pending for the next call.
        forceFetch |= force;
        if (fetch == true || forceFetch == true) {
            // The network check passes false to canUseMobileData, and "temp" marks a driver that
            // has not been identified yet.
            if (networkAvailability.canUseMobileData(false) == true && (!driverId.equalsIgnoreCase("temp"))) {
                try {
                    // From Honeycomb on, the task runs on this class's own pool instead of
                    // AsyncTask's default executor. The byte 1 selects the only request type.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        new UserConfigTask(customerId, customerName, driverId).executeOnExecutor(executor, (byte) 1);
                    else
                        new UserConfigTask(customerId, customerName, driverId).execute((byte) 1);
                } catch (RejectedExecutionException re) {
                    re.printStackTrace();
                }

                // The run time is stamped even if submission was rejected, so the next attempt
                // still waits for the 2-minute gap.
                lastRunTime = lastCheckTime;
            } else
                notifyListeners();
        } else
            notifyListeners();
    }

    /**
     * Rebuilds the thresholds from the defaults and then overrides each slot whose stored string
     * is not "default". Afterwards it copies braking into slot 8, hands the array to adasParams,
     * and marks the thresholds dirty. Does nothing while disabled.
     */
    final void loadPreferences() {
        if (this.enabled == false)
            return;

        // Takes the same lock the task holds while writing, so the stored strings are read as one
        // consistent set.
        synchronized (lock) {
            String brakingTh = defaultValue, corneringTh = defaultValue, speedTh = defaultValue,
                    speedThOverPostLimit = defaultValue,
                    modeofoperationTh = defaultValue, notificationLevelTh = defaultValue, tgSeverityTh = defaultValue,
                    ldSeverityTh = defaultValue, tgSensitivityTh = defaultValue;

            boolean storeflag = false;
            thresholds[0] = 4.5f;
            thresholds[1] = 4.5f;
            thresholds[2] = 5.0f;
            thresholds[3] = 75.0f;

            if (AppConfig.compactVehicle == true)
                thresholds[3] = 49.68944f;

            thresholds[4] = 1.0f;
            thresholds[5] = 10.0f;
            thresholds[6] = 30.0f;
            thresholds[7] = 1.0f;
            thresholds[8] = 4.5f;

            flags[0] = false;
            if ("Yes".equalsIgnoreCase(yesValue)) {
                flags[0] = true;
            }


            // pref_storeFlag is written only by the task after a response with at least one
            // recognised key. Until then the defaults stand.
            storeflag = prefs.getBoolean("pref_storeFlag", false);

            if (storeflag == true) {
                brakingTh = prefs.getString("pref_brakingTh", defaultValue);
                corneringTh = prefs.getString("pref_cornerTh", defaultValue);
                speedTh = prefs.getString("pref_speedTh", defaultValue);
                // The mode defaults to "Yes" instead of "default". Any value other than yes or no,
                // ignoring case, leaves flags[0] at the true set above.
                modeofoperationTh = prefs.getString("pref_modeRT", yesValue);
                speedThOverPostLimit = prefs.getString("pref_speedThOverPostLimit", defaultValue);
                notificationLevelTh = prefs.getString("pref_vNotify", defaultValue);
                tgSeverityTh = prefs.getString("pref_tgSeverity", defaultValue);
                ldSeverityTh = prefs.getString("pref_ldSeverity", defaultValue);
                tgSensitivityTh = prefs.getString("pref_tgSensitivity", defaultValue);
            }


            // Float.valueOf throws on a non-numeric string such as "null". The catch then leaves
            // earlier slots parsed and later slots at their defaults, and adasParams is not
            // updated.
            if (storeflag == true) {
                try {
                    if (!brakingTh.equalsIgnoreCase(defaultValue))
                        thresholds[0] = Float.valueOf(brakingTh);

                    if (!corneringTh.equalsIgnoreCase(defaultValue))
                        thresholds[1] = Float.valueOf(corneringTh);

                    if (!speedThOverPostLimit.equalsIgnoreCase(defaultValue))
                        thresholds[2] = Float.valueOf(speedThOverPostLimit);

                    if (!speedTh.equalsIgnoreCase(defaultValue))
                        thresholds[3] = Float.valueOf(speedTh);


                    if (!notificationLevelTh.equalsIgnoreCase(defaultValue)) {
                        thresholds[4] = Float.valueOf(notificationLevelTh);


                    }


                    if (!tgSeverityTh.equalsIgnoreCase(defaultValue))
                        thresholds[5] = Float.valueOf(tgSeverityTh);

                    if (!ldSeverityTh.equalsIgnoreCase(defaultValue))
                        thresholds[6] = Float.valueOf(ldSeverityTh);

                    if (!tgSensitivityTh.equalsIgnoreCase(defaultValue))
                        thresholds[7] = Float.valueOf(tgSensitivityTh);


                    // The slot mapping is cross-wired by name: pref_speedThOverPostLimit feeds
                    // slot 2 and pref_speedTh feeds slot 3. This matches what the task stores
                    // under each key.
                    if (modeofoperationTh.equalsIgnoreCase(yesValue))
                        flags[0] = true;
                    else if (modeofoperationTh.equalsIgnoreCase("No"))
                        flags[0] = false;

                    // The acceleration slot always mirrors braking after a load, whether or not
                    // parsing succeeded.
                    thresholds[8] = thresholds[0];
                    if (adasParams != null) {
                        // pass the stored configuration on to adasParams
                        adasParams.applyThresholds(thresholds);
                    }
                } catch (Exception e) {
                    // The exception is only logged. The slots assigned before the failing value
                    // keep their parsed numbers.
                    e.printStackTrace();
                    thresholds[8] = thresholds[0];
                }
            }
            // Set on every pass through the lock, even when nothing was stored and only the
            // defaults were loaded.
            AppConfig.thresholdsDirty = true;
        }
    }

    /**
     * Refreshes the shared AppState if notifications are enabled and an AppState exists, and
     * otherwise does nothing.
     */
    private static void notifyListeners() {
        if (AppConfig.notifyEnabled == false)
            return;

        AppState appState = AppState.getInstance();
        if (appState != null)
            appState.refresh();
    }

    /**
     * Background task that fetches the driver configuration
     * from the configuration server.
     */
    static final class UserConfigTask extends AsyncTask<Byte, Void, Void> {
        private String TAG = "";
        private String driverId = "";
        private String customerId = "";
        private String customerName = "";
        /**
         * Sent as the clientid query value when no fleet information is stored. It is the
         * four-character text "null", not a null reference.
         */
        private String orgAccountCode = "null";

        /**
         * Captures the identifiers at submission time, so later changes to driverId on the
         * configuration do not affect a task already created.
         */
        UserConfigTask(String customerId, String customerName, String driverId) {
            this.customerId = customerId;
            this.customerName = customerName;
            this.driverId = driverId;

        }

        /**
         * Runs one fetch with the semaphore held. It builds the query URL, requests it, and on a
         * 200/201 parses the "userconf" object, stores recognised keys, reloads them and fires the
         * string event. Any failure resets lastSuccessTime to the sentinel. The semaphore is
         * released in the outer finally, and only after a successful acquire.
         */
        @Override
        protected final Void doInBackground(Byte... params) {
            Thread.currentThread().setName("UserConfigTask");
            // Everything except the identifiers is read from the published instance, so the task
            // exits early once that instance is gone.
            UserConfig thisClass = UserConfig.getInstance();
            if (thisClass == null)
                return null;

            HttpURLConnection urlConnection = null;
            String requestResult = "", URL = "";
            // Blocks until any other fetch finishes. If interrupted, the task returns without a
            // permit, which is why it returns before the try whose finally releases it.
            if (thisClass.semaphore != null) {
                try {
                    thisClass.semaphore.acquire();
                } catch (InterruptedException ie) {
                    ie.printStackTrace();

                    return null;
                }
            }


            try {

                // Request types 1 and anything else share one branch, so the byte argument does
                // not change the request.
                switch (params[0].byteValue()) {
                    case 1:
                    default:
                        String prefixURL = "/sdk/GetDriverConfiguration?driverid=";
                        prefixURL = dalladex.lib.AppConfig.getBaseUrl() + prefixURL;

                        SharedPreferences rememberRef = thisClass.context.getApplicationContext()
                                .getSharedPreferences("LM_rememberInfo", Context.MODE_PRIVATE);
                        // The driver id, customer name and customer id are URL-encoded as UTF-8.
                        // The stored org account code is appended as it is read.
                        if (rememberRef.getBoolean("pref_fleetInfoPresentFlag", false)) {
                            orgAccountCode = rememberRef.getString("pref_OrgAccountCode", "null");
                            URL = prefixURL + URLEncoder.encode(driverId, "UTF-8") + "&customername="
                                    + URLEncoder.encode(customerName, "UTF-8") + "&customerid="
                                    + URLEncoder.encode(customerId, "UTF-8")
                                    + "&clientid=" +
                                    orgAccountCode;
                        } else {
                            URL = prefixURL + URLEncoder.encode(driverId, "UTF-8") + "&customername="
                                    + URLEncoder.encode(customerName, "UTF-8") + "&customerid="
                                    + URLEncoder.encode(customerId, "UTF-8") +
                                    "&clientid=null";
                        }
                        break;

                }


                try {

                    URL url = new URL(URL);

                    // HttpsURLConnection.setDefaultSSLSocketFactory changes the default for every
                    // HTTPS connection opened afterwards in the process, not only this one. A
                    // failure here is logged and the request still goes ahead.
                    if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
                        // Up to KitKat, install the custom TLS socket factory as the default
                        try {
                            HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
                        } catch (
                                Exception e) {
                            e.printStackTrace();
                        }

                    }

                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("pass_string", "FROM_SDK");

                    urlConnection.connect();

                    // Only 201 and 200 count as success. Every other status resets
                    // lastSuccessTime, so the next requestFetch retries without waiting for the
                    // interval.
                    switch (urlConnection.getResponseCode()) {
                        case HttpURLConnection.HTTP_CREATED:
                        case HttpURLConnection.HTTP_OK:
                            // The success time is the moment requestFetch ran, not the moment the
                            // response arrived.
                            thisClass.lastSuccessTime = thisClass.lastFetchTime;
                            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection
                                    .getInputStream()));
                            StringBuilder result = new StringBuilder();
                            try {
                                String line = "";

                                while ((line = reader.readLine()) != null) {
                                    result.append(line);
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    reader.close();
                                }
                                catch (Exception e) {
                                    // An exception from close is rethrown to the surrounding catch
                                    // blocks, which reset lastSuccessTime even though it was just
                                    // set.
                                    throw e;
                                }
                            }

                            String bthreshold = defaultValue, cthreshold = defaultValue, postedSpeedThreshold =
                                    defaultValue, upperSpeedThreshold = defaultValue, modeofoperation = yesValue,
                                    notificationLevel = defaultValue, tgSeverity = defaultValue, ldSeverity =
                                    defaultValue, tgSensitivity = defaultValue;
                            boolean received = false;

                            //parsing JSON
                            requestResult = result.toString();
                            // A body that is not a JSON object makes getAsJsonObject throw, and
                            // that is handled as a failed fetch.
                            JsonElement jelement = new JsonParser().parse(requestResult);
                            JsonObject jobject = jelement.getAsJsonObject();
                            Set<Map.Entry<String, JsonElement>> entitySet = jobject.entrySet();
                            for (Map.Entry<String, JsonElement> elements : entitySet) {
                                // The top-level key is matched ignoring case, and every matching
                                // "userconf" object is scanned. Keys that are not recognised are
                                // ignored.
                                if (elements.getKey().equalsIgnoreCase("userconf")) {
                                    JsonObject os = elements.getValue().getAsJsonObject();

                                    Set<Map.Entry<String, JsonElement>> confEntries = os.entrySet();
                                    for (Map.Entry<String, JsonElement> confEntry : confEntries) {
                                        if (confEntry.getKey().equalsIgnoreCase(thisClass.brakingKey)) {
                                            received = true;
                                            bthreshold = confEntry.getValue().toString();
                                            // toString gives the JSON text, so a string value
                                            // keeps its quotes until this strip. For example
                                            // "\"5.5\"" becomes 5.5, and a JSON null becomes the
                                            // text "null".
                                            bthreshold = bthreshold.replaceAll("\"", "");

                                        } else if (confEntry.getKey().equalsIgnoreCase(thisClass.speedKey)) {
                                            received = true;
                                            postedSpeedThreshold = confEntry.getValue().toString();
                                            postedSpeedThreshold = postedSpeedThreshold.replaceAll("\"", "");

                                        } else if (confEntry.getKey().equalsIgnoreCase(thisClass.corneringKey)) {
                                            received = true;
                                            cthreshold = confEntry.getValue().toString();
                                            cthreshold = cthreshold.replaceAll("\"", "");

                                        } else if (confEntry.getKey().equalsIgnoreCase(thisClass.upperSpeedKey)) {
                                            received = true;
                                            upperSpeedThreshold = confEntry.getValue().toString();
                                            upperSpeedThreshold = upperSpeedThreshold.replaceAll("\"", "");
                                        } else if (confEntry.getKey().equalsIgnoreCase(thisClass.modeKey)) {
                                            received = true;
                                            modeofoperation = confEntry.getValue().toString();
                                            modeofoperation = modeofoperation.replaceAll("\"", "");
                                        } else if (confEntry.getKey().equalsIgnoreCase(thisClass.voiceKey)) {
                                            received = true;
                                            notificationLevel = confEntry.getValue().toString();
                                            notificationLevel = notificationLevel.replaceAll("\"", "");
                                        } else if (confEntry.getKey().equalsIgnoreCase(thisClass.tgSeverityKey)) {
                                            received = true;
                                            tgSeverity = confEntry.getValue().toString();
                                            tgSeverity = tgSeverity.replaceAll("\"", "");
                                        } else if (confEntry.getKey().equalsIgnoreCase(thisClass.laneDriftKey)) {
                                            received = true;
                                            ldSeverity = confEntry.getValue().toString();
                                            ldSeverity = ldSeverity.replaceAll("\"", "");
                                        } else if (confEntry.getKey().equalsIgnoreCase(thisClass
                                                .tgSensitivityKey)) {
                                            received = true;
                                            tgSensitivity = confEntry.getValue().toString();
                                            tgSensitivity = tgSensitivity.replaceAll("\"", "");
                                        }
                                    }

                                }
                            }


                            // Stores and reports only when at least one recognised key arrived. A
                            // response with an empty or missing "userconf" leaves the stored
                            // values unchanged.
                            if (received == true) {
                                // Store the received values and notify the SDK client

                                synchronized (thisClass.lock) {
                                    // Fields missing from the response are written as "default"
                                    // ("Yes" for the mode). This overwrites any earlier stored
                                    // value for them, so loadPreferences falls back to the
                                    // built-in number.
                                    SharedPreferences.Editor editor = thisClass.prefs.edit();

                                    if (editor != null) {
                                        editor.putBoolean("pref_storeFlag", true);
                                        editor.putString("pref_brakingTh", bthreshold);
                                        editor.putString("pref_cornerTh", cthreshold);
                                        editor.putString("pref_speedTh", upperSpeedThreshold);
                                        editor.putString("pref_speedThOverPostLimit", postedSpeedThreshold);
                                        editor.putString("pref_modeRT", modeofoperation);
                                        editor.putString("pref_vNotify", notificationLevel);
                                        editor.putString("pref_tgSeverity", tgSeverity);
                                        editor.putString("pref_ldSeverity", ldSeverity);
                                        editor.putString("pref_tgSensitivity", tgSensitivity);

                                        // commit writes synchronously, so the loadPreferences call
                                        // below reads the new values.
                                        editor.commit();
                                    }
                                }

                                // Reloads the thresholds outside the lock, since loadPreferences
                                // takes the lock itself. If the configuration has been disabled
                                // meanwhile, the reload is skipped.
                                thisClass.loadPreferences();
                                if (DriverMonitor.stringEventCallback != null) {
                                    String temp[] = new String[6];
                                    temp[0] = bthreshold;
                                    temp[1] = cthreshold;
                                    temp[2] = upperSpeedThreshold;
                                    temp[3] = postedSpeedThreshold;
                                    // The vehicle class starts as "LCV" and changes only for a tg
                                    // severity of exactly "20" (MCV) or "30" (HCV). "default" and
                                    // any other value stay "LCV".
                                    temp[4] = "LCV";

                                    if (tgSeverity.equalsIgnoreCase("10"))
                                        temp[4] = "LCV";
                                    else if (tgSeverity.equalsIgnoreCase("20"))
                                        temp[4] = "MCV";
                                    else if (tgSeverity.equalsIgnoreCase("30"))
                                        temp[4] = "HCV";

                                    // defaultValue is static and is reached here through the
                                    // instance. A sensitivity that was not sent is reported as
                                    // "1.0".
                                    if (!tgSensitivity.equalsIgnoreCase(thisClass.defaultValue))
                                        temp[5] = tgSensitivity;
                                    else
                                        temp[5] = "1.0";
                                    // update is 1 only when this fetch satisfied a pending forced
                                    // request. Clearing forceFetch here keeps the later check from
                                    // seeing it.
                                    int update = 0;

                                    if (thisClass.forceFetch == true) {
                                        thisClass.forceFetch = false;
                                        update = 1;
                                    }

                                    // The six strings go out in the order braking, cornering,
                                    // upper speed, posted-speed grace, vehicle class and
                                    // sensitivity.
                                    DriverMonitor.fireStringEvent(-8001, update, temp);

                                }

                            }
                            break;

                        default:
                            thisClass.lastSuccessTime = -10000 * 1000000L;
                            break;
                    }
                }
                catch (Exception e) {
                    // Malformed URLs, I/O errors and JSON errors all end here, and so does any
                    // Throwable below. Each one only resets the success time, which lets the next
                    // request retry.
                    thisClass.lastSuccessTime = -10000 * 1000000L;
                } catch (NoClassDefFoundError n) {
                    n.printStackTrace();
                    thisClass.lastSuccessTime = -10000 * 1000000L;

                } catch (Throwable t) {
                    t.printStackTrace();
                    thisClass.lastSuccessTime = -10000 * 1000000L;
                }
                finally {
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }

                // A pending forced request is dropped after any completed attempt, whether it
                // succeeded or failed.
                if (thisClass.forceFetch == true)
                    thisClass.forceFetch = false;

                // Listeners are refreshed after every attempt that got past URL building, whatever
                // the HTTP outcome.
                notifyListeners();
            } catch (
                    Exception e) {
                e.printStackTrace();
                thisClass.lastSuccessTime = -10000 * 1000000L;
            } finally {
                // Reached on both the normal and the exception path after a successful acquire, so
                // the next queued task can take the permit.
                if (thisClass.semaphore != null)
                    thisClass.semaphore.release();
            }

            return null;
        }


    }


}
