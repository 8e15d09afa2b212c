package dalladex.lib;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns one writable database handle and four thread pools: eventWriteExecutor runs EventWriteTask,
 * postExecutor runs PostTripTask, authExecutor runs AuthTask, and sharedExecutor is
 * package-visible. Each pool has 3 core threads, at most 4 threads and a queue of 4, so with 4
 * threads busy and 4 tasks queued the next submission throws RejectedExecutionException; every
 * executeOnExecutor call in this class catches it, either falling back to another path or dropping
 * the task. Up to three instances are kept in static soft references chosen by the kind passed to
 * the constructor.
 */
final class TripStore {
    /**
     * Fetches an access token off the main thread by calling authenticate on authExecutor; the
     * status it returns reaches onPostExecute, which only calls the superclass, so the outcome is
     * seen only through the stored token and owner.authRequired.
     */
    static final class AuthTask extends AsyncTask<Void, Void, Integer> {
        private TripStore tripStore = null;
        private boolean notifyOnSuccess = false;

        AuthTask(TripStore store, boolean notifyOnSuccess) {
            tripStore = store;
            this.notifyOnSuccess = notifyOnSuccess;
        }

        @Override
        protected final Integer doInBackground(Void... params) {
            // Names the pool thread for thread dumps; the name stays on the reused pool thread
            // until another task renames it.
            Thread.currentThread().setName("AuthenticationDBThread-CloudWrite");
            // With notifyOnSuccess true, a newly stored token makes authenticate call postTrip, so
            // uploads refused with 403 start again; the constructor passes false and the two 403
            // handlers pass true.
            return tripStore.authenticate(notifyOnSuccess);
        }

        @Override
        protected final void onPostExecute(Integer integerParam) {
            super.onPostExecute(integerParam);
        }
    }

    /**
     * Removes uploaded data in two steps: the static helpers set can_delete on rows that are old
     * enough or orphaned, and deleteMarkedRows then deletes every flagged row in the three data
     * tables.
     */
    static final class DeleteTask extends AsyncTask<Void, Void, Integer> {
        private TripStore tripStore = null;

        DeleteTask(TripStore tripStore) {
            this.tripStore = tripStore;
        }

        @Override
        protected final Integer doInBackground(Void... params) {
            Thread.currentThread().setName("DeleteAsyncThread-CloudWrite");
            int result;
            // Holding cloudLock, the monitor every PostTripTask body also holds, keeps an upload
            // pass from reading or marking rows between the flagging steps and the delete, and
            // keeps the delete from removing a document while it is being posted.
            synchronized (tripStore.cloudLock) {
                deleteUploadedTrips(tripStore);
                deleteUploadedMerges(tripStore);
                // deleteMarkedRows returns -1 if any of its three deletes threw and 0 otherwise;
                // the value goes only to onPostExecute.
                result = tripStore.deleteMarkedRows();
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Integer integerParam) {
            super.onPostExecute(integerParam);
        }
    }

    /**
     * Merges and uploads trip and event documents under cloudLock. Its only constructor sets
     * hasTrip and enabled to true, so the trip loop runs whenever the network check passes; which
     * rows are read depends on readLocalTrips, docName and sourceDocName as set up by
     * startPostTask.
     */
    static final class PostTripTask extends AsyncTask<Void, Void, Integer> {
        private boolean readLocalTrips = false;
        private boolean hasTrip = false;
        private String docName = null;
        private boolean readEvents = false;
        private boolean mergeTrips = false;
        private long sourceTimeMillis = 0L;
        private TripStore owner = null;
        private String sourceDocName = null;
        private boolean enabled = true;

        /**
         * docName receives the tripDetails JSON text from startPostTask, not a document name, and
         * is null when called from postTrip and closeTripInternal; sourceDocName is the trip whose
         * own rows are read when readLocalTrips is false.
         */
        PostTripTask(TripStore owner, boolean readLocalTrips, String docName, boolean readEvents, boolean mergeTrips, long sourceTimeMillis, String sourceDocName) {
            this.owner = owner;
            this.readLocalTrips = readLocalTrips;
            hasTrip = true;
            this.docName = docName;
            this.readEvents = readEvents;
            this.mergeTrips = mergeTrips;
            this.sourceTimeMillis = sourceTimeMillis;
            this.sourceDocName = sourceDocName;
            enabled = true;
        }

        @Override
        protected final Integer doInBackground(Void... params) {
            Thread.currentThread().setName("PostEventDataThread-CloudWrite");
            // postExecutor can run up to 4 of these tasks at once, but every body takes cloudLock,
            // so only one merge-and-upload pass or cleanup pass touches the tables at a time and
            // the others wait here in submission order of lock acquisition.
            synchronized (owner.cloudLock) {
                // uploadScratch[0] carries the continue flag ("1" or "-1") and uploadScratch[1]
                // the last JSON read; uploadTripDocs fills and returns the same array.
                // hasInternet[0] is set true before each call and cleared by the callee when
                // uploading must stop.
                String[] uploadScratch = new String[2];
                boolean[] hasInternet = new boolean[1];
                // With no trip JSON handed in, every trip row whose merged_status is 0 first has
                // its JSON rebuilt into its trip_event_merged row, so the upload below sends
                // current values; startTrip passes the JSON itself and skips this step.
                if (hasTrip && docName == null) {
                    markTripsMerged(owner);
                }
                // Events are batched into trip_event_merged before any upload; this runs even when
                // the network check below fails, so the batches wait in the database for a later
                // pass.
                if (readEvents) {
                    postUnmergedEventDocs(owner);
                }
                // Nothing is posted unless a NetworkPolicy exists and canUseMobileData(false)
                // returns true; uploadTripDocs and uploadEventDocs repeat that check, plus a token
                // check, before each post.
                if (enabled && owner.connectivityChecker != null && owner.connectivityChecker.canUseMobileData(false)) {
                    if (hasTrip) {
                        uploadScratch[0] = "1";
                        // Each pass uploads one trip document. uploadTripDocs sets
                        // uploadScratch[0] to "1" only when it read a pending row. It clears
                        // hasInternet[0] when there is no usable network, no access token, or the
                        // post does not succeed, and either case ends the loop. When trip JSON was
                        // handed in, uploadTripDocs posts it once and reports "-1".
                        do {
                            if (!uploadScratch[0].equalsIgnoreCase("1")) {
                                break;
                            }
                            hasInternet[0] = true;
                            uploadScratch = uploadTripDocs(owner, readLocalTrips, docName, uploadScratch, sourceDocName, hasInternet);
                        } while (hasInternet[0]);
                    }
                    // uploadEventDocs returns 1 while it found a pending event document and -1
                    // when none is left, and clears hasInternet[0] when the network, token or post
                    // fails; the loop ends on either. A successful post marks the document
                    // uploaded, so the next call picks another one.
                    if (readEvents) {
                        int uploadResult = 1;
                        do {
                            if (uploadResult != 1) {
                                break;
                            }
                            hasInternet[0] = true;
                            uploadResult = uploadEventDocs(owner, readLocalTrips, sourceDocName, hasInternet);
                        } while (hasInternet[0]);
                    }
                }
                // The task reports -1 whatever happened; the results live only in the database
                // flags.
                return -1;
            }
        }

        @Override
        protected final void onPostExecute(Integer integerParam) {
            integerParam.intValue();
            super.onPostExecute(integerParam);
        }
    }

    /**
     * Moves a buffer write or a trip close off the caller's thread onto eventWriteExecutor.
     * addEvent creates it with taskType 1 and closeTrip with taskType 2; closeTrip passes
     * bufferSelect -1, so no rows are copied for a close.
     */
    static final class EventWriteTask extends AsyncTask<Void, Void, Void> {
        private TripStore tripStore = null;
        private boolean startPostTask = false;
        private int eventCount = 0;
        private String stopTime = "";
        private long timestamp = 0L;
        // 1 writes a buffer of events, 2 closes the trip
        private int taskType = -1;
        // 0 selects the primary buffer, 1 the secondary buffer
        private int bufferSelect = -1;
        private String payload = "dummy";
        /**
         * Snapshot of the selected buffer for taskType 1; null for a close.
         */
        private List<ContentValues> rows = null;

        /**
         * For taskType 1 the first eventCount rows of the chosen buffer are copied here, on the
         * thread that called addEvent while it holds eventLock, because addEvent clears and
         * refills those same ContentValues objects once the buffers swap back; writing from the
         * copy keeps later events out of this batch. For example, a full secondaryEventRows gives
         * a 40-row copy while new events go to primaryEventRows.
         */
        EventWriteTask(TripStore tripStore, boolean startPostTask, int eventCount, String stopTime, long timestamp, int bufferSelect, int taskType, String payload) {
            this.tripStore = tripStore;
            this.startPostTask = startPostTask;
            this.eventCount = eventCount;
            this.stopTime = stopTime;
            this.timestamp = timestamp;
            this.taskType = taskType;
            this.bufferSelect = bufferSelect;
            this.payload = payload;
            if (taskType == 1) {
                this.rows = copyRows(bufferSelect == 0 ? tripStore.primaryEventRows : tripStore.secondaryEventRows, eventCount);
            }
        }

        @Override
        protected final Void doInBackground(Void... params) {
            Thread.currentThread().setName("WriteTask-CloudWrite");
            int type = taskType;
            if (type == 1) {
                // rows is the copy of the selected buffer, taken when the task was made
                if (bufferSelect == 0 || bufferSelect == 1) {
                    // addEvent passes startPostTask true, so flushEventBuffer also sets
                    // flushPending; this runs without eventLock, alongside new addEvent calls that
                    // fill the other buffer.
                    tripStore.flushEventBuffer(eventCount, rows, startPostTask, payload);
                }
            } else if (type == 2) {
                // Closing goes through closeTripDeferred so it waits for eventLock and cannot
                // interleave with an addEvent that is filling or committing a buffer.
                closeTripDeferred(tripStore, stopTime, timestamp);
            }
            return null;
        }
    }

    /**
     * One slot per kind group, filled by the constructor or the register methods only when empty
     * or cleared, so the first live instance of each group is the one the static getters return.
     * The collector may clear a soft reference under memory pressure, after which the getters
     * return null.
     */
    private static SoftReference<TripStore> negativeInstanceRef;
    private static SoftReference<TripStore> defaultInstanceRef;
    private static SoftReference<TripStore> eventInstanceRef;
    /**
     * Static, so every instance writes the same vehicle_type and engine_type; setVehicleInfo
     * stores null for the text "null".
     */
    private static String vehicleType;
    private static String engineType = "a";
    /**
     * Shared across instances and reset to 0 by each startTrip; written as tg_events_count at
     * start, on each buffer flush and at close.
     */
    private static int tgEventsCount;
    /**
     * Set in the constructor to filePath plus the event_main directory; openDatabase creates that
     * directory and the database file trip_db lives inside it.
     */
    private String dataDirectory = null;
    private final String eventDirName = "event_main";
    /**
     * Name of the current trip; event rows carry it and trip-row updates are keyed by it. It stays
     * set after the trip closes until the next startTrip.
     */
    String docName = null;
    /**
     * Set only when startTrip is called with initiateMode 10; recordTripException with
     * initiateMode 10 writes to this trip even after a later trip has started or this one has
     * closed.
     */
    private String pendingDocName = null;
    Context context = null;
    private final int maxEventCount = 800;
    private boolean flushPending = false;
    /**
     * Per-trip count of accepted events, reset by startTrip. Each event row stores it as
     * event_counter, so counters within a trip run 1, 2, 3 and are what the server echoes back;
     * reaching 800 makes every later event commit its buffer.
     */
    private int eventCounter = 0;
    /**
     * Defaults are the text "null"; setDriverInfo replaces them, and startTrip, flushEventBuffer
     * and closeTripInternal copy them into the trip row.
     */
    private String organizationAccountCode = "null";
    private String driverName = "null";
    private String deviceId = "null";
    private String vehicleId = "null";
    /**
     * Package-visible, written as trip_device_mount_mode on each flush and close; startTrip stores
     * its deviceMountMode argument instead.
     */
    byte deviceMountMode = 0;
    /**
     * Held for the whole of addEvent and around each closeTripInternal call. The asynchronous
     * writes do not take it.
     */
    private final Object eventLock = new Object();
    private final Object secondaryLock = new Object();
    // Events are collected in two buffers that swap each time one is written out.
    private List<ContentValues> primaryEventRows = new ArrayList<>();
    private List<ContentValues> secondaryEventRows = new ArrayList<>();
    private final int eventBufferSize = 40;
    /**
     * Next free slot in the buffer addEvent is filling, from 0 to 40; reaching 40 forces a commit,
     * after which it returns to 0.
     */
    private int eventBufferIndex = 0;
    /**
     * Events written since the last reset; every flushEventBuffer call in this class passes
     * startPostTask true, so it is cleared on each flush, and closeTripInternal clears it too.
     */
    private int unflushedCount = 0;
    private final int flushThreshold = 40;
    /**
     * Selects which list addEvent fills: true fills primaryEventRows and false fills
     * secondaryEventRows. Each commit and each closeTripInternal flips it, so the list just handed
     * to a writer is not refilled until the other one has been committed.
     */
    private boolean useSecondaryBuffer = false;
    /**
     * Count of event rows written for the current trip, stored in the trip row's event_counter
     * column; startTrip resets it to 0 and releaseResources sets it to null.
     */
    private AtomicInteger eventSequence = null;
    /**
     * Tuning values set by setUcScaling and setUcThresholds or by package-visible assignment;
     * startTrip restores these defaults, except ucModeFlag, which it sets to -1, and they reach
     * the database only through ucValues.
     */
    private float ucScaleFactor = 10.0f;
    private float ucMultiplier = 1.0f;
    private int ucModeFlag = 1;
    float ucThresholdA = 10.0f;
    float ucThresholdB = 5.0f;
    private float ucThresholdC = 4.5f;
    private float ucThresholdD = 4.5f;
    float ucThresholdE = 75.0f;
    /**
     * Packed in a fixed order before each write: thresholds C, D, B and E, sensorScore,
     * ucScaleFactor, threshold A, AppConfig.ucEnabled, ucMultiplier and ucModeFlag;
     * Arrays.toString turns it into text such as "[4.5, 4.5, 5.0, 75.0, ...]".
     */
    private String[] ucValues = new String[10];
    /**
     * Package-visible; startTrip sets all eight entries to "0" and each write stores the array as
     * sensor_long_term_val.
     */
    String[] sensorLongTermValues = new String[8];
    /**
     * setRearCamParams fills all 15 slots and startTrip sets slots 0 to 9 to "0"; the array is
     * written only when wifi dash camera mode is off.
     */
    private String[] rearCamParams = new String[15];
    /**
     * Filled by collectStats from the five sensorCounts as text.
     */
    private String[] signLongTermValues = new String[5];
    /**
     * Slots 0, 1, 2 and 5 come from TailgatingStats through collectStats; slots 3 and 4 receive
     * targetWidth and targetHeight just before each write.
     */
    private String[] tgLongTermValues = new String[6];
    /**
     * Each is set to 1 by the constructor branch that matches the kind argument and otherwise
     * stays -1.
     */
    private byte negativeKind = -1;
    private byte defaultKind = -1;
    private byte eventKind = -1;
    /**
     * Package-visible; startTrip resets both to -1 and each write stores them as text.
     */
    int encoderColorFormat = -1;
    int decoderColorFormat = -1;
    private byte pendingStatus = 0;
    private boolean enabled = true;
    private boolean dirtyFlag = false;
    /**
     * Package-visible scores, reset to 5.0 at each trip start and copied as text into each flush
     * and close.
     */
    float bumpinessScore = 5.0f;
    float abcScore = 5.0f;
    float speedRating = 5.0f;
    float tripRating = 5.0f;
    float distractionRating = 5.0f;
    /**
     * True from startTrip until a non-stopNative close or releaseResources; while false, addEvent
     * drops events and recordTripException ignores calls unless initiateMode is 10.
     */
    private boolean tripActive = false;
    private NetworkPolicy connectivityChecker = null;
    String wifiCamInfo1 = "null";
    String wifiCamInfo2 = "null";
    /**
     * The wifi camera fields start at "-10" (info 1 and 2 at "null") and startTrip resets them to
     * these values; setWifiCamStatus, setWifiCamInfo and setWifiCamDetails fill some of them, and
     * all are written only in wifi dash camera mode.
     */
    private String wifiCamParamR = "-10";
    private String wifiCamParamS = "-10";
    String wifiCamInfo3 = "-10";
    String wifiCamInfo4 = "-10";
    String wifiCamInfo5 = "-10";
    private String wifiCamInfo6 = "-10";
    private String wifiCamInfo7 = "-10";
    String wifiCamInfo8 = "-10";
    private String wifiCamInfo9 = "-10";
    private String wifiCamInfo10 = "-10";
    private String wifiCamInfo11 = "-10";
    private String wifiCamInfo12 = "-10";
    private String wifiCamInfo13 = "-10";
    /**
     * Package-visible; startTrip sets every entry to "null" for each trip.
     */
    String[] wifiStreamEncParams = new String[6];
    private String[] wifiCamSerialArr = new String[1];
    private String[] wifiCamSerialNumArr = new String[1];
    /**
     * Written as event_video_params in the order mode, width, height, bitrate; startTrip restores
     * these defaults.
     */
    int eventVideoMode = 1;
    int eventVideoWidth = 640;
    int eventVideoHeight = 360;
    int eventVideoBitrate = 1000000;
    /**
     * Written as frontCamEventVideoParams in the same order, only when AppConfig.frontCamEnabled
     * is set.
     */
    int frontCamMode = 1;
    int frontCamWidth = 640;
    int frontCamHeight = 360;
    int frontCamBitrate = 1000000;
    private final int corePoolSize = 3;
    private final int maxPoolSize = 4;
    private final int queueCapacity = 4;
    private final int keepAliveSeconds = 10;
    /**
     * Bounded queues make executeOnExecutor throw RejectedExecutionException once 4 tasks wait and
     * 4 threads are busy; an idle fourth thread ends after 10 seconds, and core threads do so only
     * after releaseResources allows it.
     */
    private BlockingQueue<Runnable> eventWriteQueue = new LinkedBlockingQueue<>(queueCapacity);
    private Executor eventWriteExecutor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS, eventWriteQueue);
    private BlockingQueue<Runnable> postQueue = new LinkedBlockingQueue<>(queueCapacity);
    private Executor postExecutor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS, postQueue);
    private BlockingQueue<Runnable> sharedQueue = new LinkedBlockingQueue<>(queueCapacity);
    Executor sharedExecutor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS, sharedQueue);
    private BlockingQueue<Runnable> authQueue = new LinkedBlockingQueue<>(queueCapacity);
    private Executor authExecutor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS, authQueue);
    private int targetWidth = -1;
    private int targetHeight = -1;
    /**
     * The AppConfig passed at construction: startAuth and authenticate set its authRequired flag,
     * and flushEventBuffer calls onPendingData once a trip passes 800 events.
     */
    private AppConfig owner = null;
    private String customerName = "null";
    private float tripDistance = 0.0f;
    /**
     * Filled by collectStats: sensorCounts feeds sign_long_term_val, imuValues feeds
     * tg_long_term_val and frameValues is written as frm_value.
     */
    private int[] sensorCounts = new int[5];
    private int[] imuValues = new int[4];
    private int[] frameValues = new int[1];
    private float sensorScore = 0.0f;
    private String[] wifiStreamSkipInstance = new String[4];
    private String[] wifiStreamStats = new String[3];
    private String[] wifiTotalStreamSkip = new String[4];
    private long attachmentCounter = 0L;
    /**
     * Most recent upload task; each startPostTask replaces it while earlier tasks keep running.
     */
    private PostTripTask postTask = null;
    private SensorDbHelper tripDb = null;
    private SQLiteDatabase database = null;
    /**
     * Serializes PostTripTask and DeleteTask bodies; the event write path never takes it.
     */
    private final Object cloudLock = new Object();
    /**
     * Nothing in this class assigns it; when set, deleteMarkedRows records the time of each fully
     * successful delete pass under processed_date.
     */
    SharedPreferences processedDatePrefs = null;
    private final int initialState = 1;
    /**
     * Maximum events per JSON document built by postUnmergedEventDocs.
     */
    private int batchFlushThreshold = 50;
    private SharedPreferences loginPrefs = null;
    private SharedPreferences tokenPrefs = null;
    private AuthTask authTask = null;
    private String inputFileName;

    /**
     * Runs the close on an EventWriteTask thread with stopNative false, so the trip is ended;
     * eventLock makes it wait for any addEvent in progress.
     */
    static void closeTripDeferred(TripStore tripStore, String stopTime, long timestamp) {
        synchronized (tripStore.eventLock) {
            tripStore.closeTripInternal(stopTime, timestamp, false);
        }
    }

    /**
     * dutyType must not be null: the text "null" in any case maps to a real null, so vehicle_type
     * is stored as SQL NULL and left out of the trip JSON.
     */
    static void setVehicleInfo(String dutyType, String engineType) {
        vehicleType = dutyType;
        if (dutyType.equalsIgnoreCase("null")) {
            vehicleType = null;
        }
        TripStore.engineType = engineType;
    }

    static void setTgEventCount(int count) {
        tgEventsCount = count;
    }

    /**
     * The order matters: dataDirectory must be set before openDatabase builds paths from it, and
     * tokenPrefs and connectivityChecker must exist before getAccessToken and startAuth run. kind
     * below 0 registers the negative slot, kind 10 the event slot and any other value, for example
     * 0 or 11, the default slot.
     */
    TripStore(String filePath, String inputFileName, Context context, int kind, String customerName, AppConfig owner) {
        this.enabled = true;
        this.owner = owner;
        this.customerName = customerName;
        this.context = context;
        this.inputFileName = inputFileName;
        this.flushPending = false;
        this.dataDirectory = filePath + File.separator + this.eventDirName;
        // A failure to open is reported as event -86 and retried on a background thread, so the
        // constructor returns even if the database is not yet usable.
        openDatabase();
        if (this.loginPrefs == null) {
            this.loginPrefs = this.context.getApplicationContext().getSharedPreferences("DB_login", Context.MODE_PRIVATE);
        }
        if (this.tokenPrefs == null) {
            this.tokenPrefs = this.context.getApplicationContext().getSharedPreferences("DB_access_token", Context.MODE_PRIVATE);
        }
        // startAuth runs the task only once the network check exists.
        if (this.connectivityChecker == null) {
            this.connectivityChecker = new NetworkPolicy(this.context.getApplicationContext());
        }
        // No stored token: ask for one now without re-posting afterwards; startAuth submits the
        // task only when the network check passes.
        if (getAccessToken() == null) {
            startAuth(false);
        }
        // Starts the per-event row counter at 0; startTrip resets it again for each trip.
        if (this.eventSequence == null) {
            AtomicInteger atomicInteger = new AtomicInteger(0);
            this.eventSequence = atomicInteger;
            atomicInteger.set(0);
        }
        // Preallocates 40 reusable ContentValues per buffer; addEvent clears and refills them by
        // index and never adds, so both lists must hold at least 40 entries.
        for (int i = 0; i < 40; i++) {
            this.primaryEventRows.add(new ContentValues());
            this.secondaryEventRows.add(new ContentValues());
        }
        if (kind < 0) {
            if (negativeInstanceRef == null || negativeInstanceRef.get() == null) {
                negativeInstanceRef = new SoftReference<>(this);
            }
            this.negativeKind = (byte) 1;
            return;
        }
        if (kind == 10) {
            if (eventInstanceRef == null || eventInstanceRef.get() == null) {
                eventInstanceRef = new SoftReference<>(this);
            }
            this.eventKind = (byte) 1;
            return;
        }
        if (defaultInstanceRef == null || defaultInstanceRef.get() == null) {
            defaultInstanceRef = new SoftReference<>(this);
        }
        this.defaultKind = (byte) 1;
    }

    /**
     * Pulls counters from the sensor, tailgating, camera, speed and recorder components into
     * fields that the next flush or close writes into the trip row; addEvent calls it on each
     * buffer commit and closeTrip calls it before closing.
     */
    private void collectStats() {
        this.sensorScore = getSensorScore();
        if (AppConfig.procStatsEnabled && AppConfig.procStatsFlag) {
            ProcStats.collect(this.sensorCounts);
        } else if (AppConfig.memStatsEnabled && AppConfig.memStatsFlag) {
            ProcStats.collect(this.sensorCounts);
        }
        this.signLongTermValues[0] = Integer.toString(this.sensorCounts[0]);
        this.signLongTermValues[1] = Integer.toString(this.sensorCounts[1]);
        this.signLongTermValues[2] = Integer.toString(this.sensorCounts[2]);
        this.signLongTermValues[3] = Integer.toString(this.sensorCounts[3]);
        this.signLongTermValues[4] = Integer.toString(this.sensorCounts[4]);
        TailgatingStats.collect(this.imuValues);
        // TailgatingStats fills four values; the fourth goes to slot 5, leaving slots 3 and 4 for
        // the target size.
        this.tgLongTermValues[0] = Integer.toString(this.imuValues[0]);
        this.tgLongTermValues[1] = Integer.toString(this.imuValues[1]);
        this.tgLongTermValues[2] = Integer.toString(this.imuValues[2]);
        this.tgLongTermValues[5] = Integer.toString(this.imuValues[3]);
        // The frame count comes from the decoder in wifi dash camera mode and from the camera
        // frame processor otherwise.
        if (AppConfig.wifiDashCameraMode) {
            VideoDecodeThread.readDecodedFrames(this.frameValues);
        } else {
            CameraFrameProcessor.copyFrameCount(this.frameValues);
        }
        SpeedMonitor info = SpeedMonitor.getInstance();
        // A missing SpeedMonitor records a distance of 0, overwriting the previous value.
        this.tripDistance = info != null ? info.tripDistance : 0.0f;
        SensorBufferRecorder rb = SensorBufferRecorder.getInstance();
        if (rb != null) {
            // Without a SensorBufferRecorder the previous attachment count is kept.
            this.attachmentCounter = rb.bufferedRecordCount;
        }
        // Stream statistics are collected only in wifi dash camera mode, the same condition under
        // which they are written.
        if (AppConfig.wifiDashCameraMode) {
            int[] streamEstimates = VideoDecodeThread.getEventCounts();
            this.wifiStreamSkipInstance[0] = Integer.toString(streamEstimates[0]);
            this.wifiStreamSkipInstance[1] = Integer.toString(streamEstimates[1]);
            this.wifiStreamSkipInstance[2] = Integer.toString(streamEstimates[2]);
            this.wifiStreamSkipInstance[3] = Integer.toString(streamEstimates[3]);
            VideoStreamBuffer videoStreamBuffer = VideoStreamBuffer.getInstance();
            if (videoStreamBuffer != null) {
                int[] estimates = {videoStreamBuffer.keyFrameCount, (int) (videoStreamBuffer.sampleCounter >> 1)};
                // Adding one second keeps the division below from being by zero during the
                // stream's first second. Worked example: 5,000,000 bytes after 39 seconds gives
                // 5,000,000 << 3 = 40,000,000, divided by 40 is 1,000,000 and by 1000 is 1000,
                // stored as "1000.0"; the long divisions truncate before the float is made.
                int elapsedSeconds = (int) ((SystemClock.elapsedRealtime() - videoStreamBuffer.streamStartTime) / 1000L);
                // average stream rate in kilobits per second
                float[] speeds = {(videoStreamBuffer.totalBytesReceived << 3) / (elapsedSeconds + 1) / 1000L};
                this.wifiStreamStats[0] = Integer.toString(estimates[0]);
                this.wifiStreamStats[1] = Integer.toString(estimates[1]);
                this.wifiStreamStats[2] = Float.toString(speeds[0]);
            }
            int[] totalStreamEstimates = VideoDecodeThread.getEventPkts();
            this.wifiTotalStreamSkip[0] = Integer.toString(totalStreamEstimates[0]);
            this.wifiTotalStreamSkip[1] = Integer.toString(totalStreamEstimates[1]);
            this.wifiTotalStreamSkip[2] = Integer.toString(totalStreamEstimates[2]);
            this.wifiTotalStreamSkip[3] = Integer.toString(totalStreamEstimates[3]);
        }
    }

    /**
     * authRequired is set before the network check, so it stays true when no task is started; only
     * a successful authenticate clears it.
     */
    final void startAuth(boolean notifyOnSuccess) {
        this.owner.authRequired = true;
        NetworkPolicy networkPolicy = this.connectivityChecker;
        if (networkPolicy != null && networkPolicy.canUseMobileData(false)) {
            AuthTask task = new AuthTask(this, notifyOnSuccess);
            this.authTask = task;
            try {
                task.executeOnExecutor(this.authExecutor, new Void[0]);
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes any open handle and helper before reopening so the retry path starts from a fresh
     * connection; the directory is created first because the database file is placed inside it.
     */
    private void openDatabase() {
        SQLiteDatabase db = this.database;
        if (db != null) {
            db.close();
            this.database = null;
        }
        SensorDbHelper sensorDbHelper = this.tripDb;
        if (sensorDbHelper != null) {
            sensorDbHelper.close();
            this.tripDb = null;
        }
        new File(this.dataDirectory + File.separator).mkdirs();
        try {
            ensureDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            // The -86 event goes out only when DriverMonitor has a callback registered; the
            // background retry starts either way.
            if (DriverMonitor.eventCallback != null) {
                DriverMonitor.fireEvent(-86, 0, 0);
            }
            retryOpenDatabase();
        }
    }

    /**
     * Lazily creates the helper and the writable database; almost every database method calls it
     * first, so a handle cleared by openDatabase or releaseResources is reopened on next use. It
     * can throw, and callers either catch that or let it propagate.
     */
    private void ensureDatabase() {
        if (this.tripDb == null) {
            // Defines four tables. In trip_event_merged a trip document row has c_event_id and
            // c_event_json set to the text "null" and its JSON in c_trip_json, while an event
            // document row has c_trip_json "null", c_event_id set to its first event counter and
            // its JSON in c_event_json; every query on that table relies on this convention.
            this.tripDb = new SensorDbHelper(this.context.getApplicationContext(), this.dataDirectory + File.separator + "trip_db", "trip_db", "CREATE TABLE IF NOT EXISTS trip_table(id INTEGER PRIMARY KEY ,doc_name TEXT,sensor_val TEXT,input_file_name TEXT,trip_date TEXT,and_version TEXT,dev_model TEXT,car_make TEXT,code_version TEXT,device_imei TEXT,event_counter TEXT,start_time TEXT,stop_time TEXT,dvr_rating TEXT,data_file TEXT,event_file TEXT,processing_stage TEXT,c_tripEndFlag TEXT,trip_duration TEXT,trip_distance TEXT,skipped_processing TEXT,trip_rating TEXT,abc_score TEXT,bumpiness_score TEXT,speed_rating TEXT,distraction_rating TEXT,vehicle_mode TEXT,customer_name TEXT,login_name TEXT,app_version_name TEXT,app_version_Id TEXT,camera_option TEXT,app_package_name TEXT,function_mode INTEGER,trip_device_mount_mode INTEGER,time_zone_val INTEGER,tg_events_count TEXT,rec_serv_thread_state_at_initiate FLOAT,rec_serv_thread_state TEXT,trip_continuation_val TEXT,last_reboot TEXT,sim_serial_number TEXT,android_device_ID TEXT,uc_values TEXT,wifi_dash_camera_mode TEXT,vehicle_type TEXT,engine_type TEXT,wifi_cam_connection_params TEXT,wifi_cam_serial_num TEXT,wifi_stream_enc_params TEXT,wifi_stream_skipInstance TEXT,wifi_stream_stats TEXT,wifi_total_stream_skip_val TEXT,encoder_color_format TEXT,decoder_color_format TEXT,data_transfer_mode TEXT,trip_capture_mode TEXT,event_video_params TEXT,organization_account_code TEXT,driver_name TEXT,device_id TEXT,vehicle_id TEXT,sensor_long_term_val TEXT,rearCamSensorParams TEXT,sign_pack_value TEXT,num_attachment_counter TEXT,bin_to_amazon TEXT,auto_start_mode TEXT,sign_long_term_val TEXT,tg_long_term_val TEXT,driver_id TEXT,frame_set TEXT,c_frameSet_driver_details TEXT,frm_value TEXT,time_of_exception TEXT,exception_details TEXT,time_of_h264_file_gen TEXT,raw_stream_details TEXT,time_of_diagnostic_file_gen TEXT,row_upload_status INTEGER,merged_status INTEGER,hb_adas_param TEXT,ha_adas_params TEXT,cornering_adas_params TEXT,ldw_adas_params TEXT,ld_adas_params TEXT,tg_adas_params TEXT,traffic_sign_adas_params TEXT,stop_sign_adas_params TEXT,eva_adas_params TEXT,ei_adas_params TEXT,fc_adas_params TEXT,anomaly_adas_params TEXT,app_install_time TEXT,app_update_time TEXT,data_pending_to_tx INTEGER,can_delete INTEGER,frontCamEventVideoParams TEXT,diagnostic_file_details TEXT)", "CREATE TABLE IF NOT EXISTS event_table(event_id INTEGER PRIMARY KEY,doc_name TEXT,time_stamp TEXT,event_info TEXT,event_video_filename TEXT,event_bin_filename TEXT,detected_event_value TEXT,detected_violation_value TEXT,longitude TEXT,latitude TEXT,bearing TEXT,speed TEXT,altitude TEXT,accuracy TEXT,azimuth TEXT,pitch TEXT,roll TEXT,best_activity TEXT,filtered_activity TEXT,blob_x TEXT,blob_y TEXT,blob_width TEXT,blob_height TEXT,vehicle_depth TEXT,extern_past_duration TEXT,extern_event_duration TEXT,cam_serial_num TEXT,event_counter TEXT,media_link_status TEXT,row_upload_status INTEGER,merged_status INTEGER,videoEncodingState TEXT,event_external_str_info TEXT,can_delete INTEGER,local_file_name TEXT)", "CREATE TABLE IF NOT EXISTS trip_event_merged(c_merged_id INTEGER PRIMARY KEY,c_trip_id TEXT,c_event_id TEXT,c_trip_json TEXT,c_event_json TEXT,can_delete INTEGER,row_upload_status INTEGER)", "CREATE TABLE IF NOT EXISTS temp_table(temp_ID INTEGER PRIMARY KEY,temp_json TEXT)", "trip_table", "event_table", "trip_event_merged", "temp_table");
        }
        if (this.database == null) {
            this.database = this.tripDb.getWritableDatabase();
        }
    }

    /**
     * Retries ensureDatabase up to 10 times, 500 ms apart, on a new thread, about 5 seconds in
     * all; it stops at the first success or at an interrupt, and after 10 failures it gives up
     * without reporting.
     */
    private void retryOpenDatabase() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                int loopCnt = 0;
                while (loopCnt < 10) {
                    try {
                        Thread.sleep(500L);
                        TripStore.this.ensureDatabase();
                        return;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        loopCnt++;
                    }
                }
            }
        }).start();
    }

    /**
     * Claims the default slot if it is empty or cleared, for instances constructed with another
     * kind; a live holder is never replaced.
     */
    final void registerDefaultInstance() {
        if (defaultInstanceRef == null || defaultInstanceRef.get() == null) {
            defaultInstanceRef = new SoftReference<>(this);
        }
    }

    final void registerEventInstance() {
        if (eventInstanceRef == null || eventInstanceRef.get() == null) {
            eventInstanceRef = new SoftReference<>(this);
        }
    }

    /**
     * A slot never set, or nulled by releaseResources, makes AppConfig reload its defaults and the
     * slot is read again; a slot holding a cleared soft reference returns null without reloading.
     */
    static TripStore getDefaultInstance() {
        SoftReference<TripStore> softReference = defaultInstanceRef;
        TripStore ref;
        if (softReference != null) {
            ref = softReference.get();
        } else {
            ref = null;
            AppConfig configuration = AppConfig.getInstance();
            if (configuration != null) {
                configuration.loadDefaults();
                SoftReference<TripStore> reloadedRef = defaultInstanceRef;
                if (reloadedRef != null) {
                    ref = reloadedRef.get();
                }
            }
        }
        return ref;
    }

    /**
     * Same lookup as getDefaultInstance for the instance registered with kind 10.
     */
    static TripStore getEventInstance() {
        SoftReference<TripStore> softReference = eventInstanceRef;
        TripStore ref;
        if (softReference != null) {
            ref = softReference.get();
        } else {
            ref = null;
            AppConfig configuration = AppConfig.getInstance();
            if (configuration != null) {
                configuration.loadDefaults();
                SoftReference<TripStore> reloadedRef = eventInstanceRef;
                if (reloadedRef != null) {
                    ref = reloadedRef.get();
                }
            }
        }
        return ref;
    }

    /**
     * wifiCamParams[1] must parse as a byte: 0 stores wifiCamParams[0] as parameter R and any
     * other value as parameter S; non-numeric text throws NumberFormatException.
     */
    final void setWifiCamStatus(String[] wifiCamParams) {
        if (Byte.parseByte(wifiCamParams[1]) == 0) {
            this.wifiCamParamR = wifiCamParams[0];
        } else {
            this.wifiCamParamS = wifiCamParams[0];
        }
    }

    final void setWifiCamSerialA(String[] serialA) {
        this.wifiCamSerialArr[0] = serialA[0];
    }

    final void setWifiCamSerialNum(String[] serialNum) {
        this.wifiCamSerialNumArr[0] = serialNum[0];
    }

    /**
     * Writes info 9 to 11 just as setWifiCamDetails does, so whichever of the two runs last
     * decides them.
     */
    final void setWifiCamInfo(String[] wifiCamParams) {
        this.wifiCamInfo6 = wifiCamParams[0];
        this.wifiCamInfo9 = wifiCamParams[1];
        this.wifiCamInfo10 = wifiCamParams[2];
        this.wifiCamInfo11 = wifiCamParams[3];
        this.wifiCamInfo12 = wifiCamParams[4];
        this.wifiCamInfo13 = wifiCamParams[5];
    }

    final void setWifiCamDetails(String[] wifiCamParams) {
        this.wifiCamInfo7 = wifiCamParams[0];
        this.wifiCamInfo9 = wifiCamParams[1];
        this.wifiCamInfo10 = wifiCamParams[2];
        this.wifiCamInfo11 = wifiCamParams[3];
    }

    /**
     * Stored into slots 3 and 4 of tg_long_term_val at each write; startTrip resets both to -1.
     */
    final void setTargetSize(int w, int h) {
        this.targetWidth = w;
        this.targetHeight = h;
    }

    final void setUcScaling(float heightScale, float stretch, int mode) {
        this.ucScaleFactor = heightScale;
        this.ucMultiplier = stretch;
        this.ucModeFlag = mode;
    }

    final void setUcThresholds(float tg, float eva) {
        this.ucThresholdC = tg;
        this.ucThresholdD = eva;
    }

    /**
     * Reads slot 4 of UserConfig's thresholds, or 1.0 when UserConfig has no instance; the value
     * becomes the fifth entry of uc_values.
     */
    private static float getSensorScore() {
        UserConfig cfg = UserConfig.getInstance();
        return cfg != null ? cfg.thresholds[4] : 1.0f;
    }

    /**
     * Resets every per-trip field, then, if enabled, builds the full trip row, inserts it, stores
     * its JSON as the trip's document row and queues a post of that JSON. The resets run before
     * the enabled check; an exception while building the row skips setting tripActive so addEvent
     * keeps dropping events, whereas a failed insert is caught inside and the trip still starts.
     */
    final void startTrip(Map<String, String> frameKeys, String docName, String dataFile, String deviceIMEI, byte sensorVal,
                         String tripDate, String startTime, byte functionMode, byte deviceMountMode, String loginName,
                         String appVersionName, int appVersionId, String appPackageName, int initiateMode,
                         byte tripContinualVal, ADASParams adasParams) {
        bumpinessScore = 5.0f;
        abcScore = 5.0f;
        speedRating = 5.0f;
        tripRating = 5.0f;
        distractionRating = 5.0f;
        ucScaleFactor = 10.0f;
        ucMultiplier = 1.0f;
        // ucModeFlag starts at 1 for a new object but -1 for each trip, so a trip without a later
        // setUcScaling records -1 as the last uc_values entry.
        ucModeFlag = -1;
        ucThresholdA = 10.0f;
        ucThresholdB = 5.0f;
        ucThresholdC = 4.5f;
        ucThresholdD = 4.5f;
        ucThresholdE = 75.0f;
        encoderColorFormat = -1;
        decoderColorFormat = -1;
        tgEventsCount = 0;
        wifiCamInfo1 = "null";
        wifiCamInfo2 = "null";
        wifiCamParamR = "-10";
        wifiCamParamS = "-10";
        wifiCamInfo3 = "-10";
        wifiCamInfo4 = "-10";
        wifiCamInfo5 = "-10";
        wifiCamInfo6 = "-10";
        wifiCamInfo7 = "-10";
        wifiCamInfo8 = "-10";
        wifiCamInfo9 = "-10";
        wifiCamInfo10 = "-10";
        wifiCamInfo11 = "-10";
        wifiCamInfo12 = "-10";
        wifiCamInfo13 = "-10";
        int i = 0;
        while (true) {
            String[] encParams = this.wifiStreamEncParams;
            if (i >= encParams.length) {
                break;
            }
            encParams[i] = "null";
            i++;
        }
        this.wifiCamSerialArr[0] = "null";
        this.wifiCamSerialNumArr[0] = "null";
        this.eventVideoMode = 1;
        this.eventVideoWidth = 640;
        this.eventVideoHeight = 360;
        this.eventVideoBitrate = 1000000;
        this.frontCamMode = 1;
        this.frontCamWidth = 640;
        this.frontCamHeight = 360;
        this.frontCamBitrate = 1000000;
        this.targetWidth = -1;
        this.targetHeight = -1;
        int[] counts = this.sensorCounts;
        counts[0] = 0;
        counts[1] = 0;
        counts[2] = 0;
        counts[3] = 0;
        int[] imu = this.imuValues;
        imu[0] = 0;
        imu[1] = 0;
        imu[2] = 0;
        this.frameValues[0] = 0;
        this.tripDistance = 0.0f;
        this.sensorScore = 0.0f;
        this.attachmentCounter = 0L;
        if (!this.enabled) {
            return;
        }
        // temp_table is emptied at each trip start; a failure here is printed and the start
        // continues.
        try {
            ensureDatabase();
            this.database.delete("temp_table", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            this.flushPending = false;
            this.sensorLongTermValues[0] = "0";
            this.sensorLongTermValues[1] = "0";
            this.sensorLongTermValues[2] = "0";
            this.sensorLongTermValues[3] = "0";
            this.sensorLongTermValues[4] = "0";
            this.sensorLongTermValues[5] = "0";
            this.sensorLongTermValues[6] = "0";
            this.sensorLongTermValues[7] = "0";
            this.rearCamParams[0] = "0";
            this.rearCamParams[1] = "0";
            this.rearCamParams[2] = "0";
            this.rearCamParams[3] = "0";
            this.rearCamParams[4] = "0";
            this.rearCamParams[5] = "0";
            this.rearCamParams[6] = "0";
            this.rearCamParams[7] = "0";
            this.rearCamParams[8] = "0";
            this.rearCamParams[9] = "0";
            this.bumpinessScore = 5.0f;
            this.abcScore = 5.0f;
            this.speedRating = 5.0f;
            this.tripRating = 5.0f;
            this.distractionRating = 5.0f;
            // Prefixes the manufacturer unless the model already starts with it; manufacturer "M"
            // and model "X1" give "M X1", while model "M X1" is kept as is.
            String deviceModel = Build.MODEL;
            if (!deviceModel.startsWith(Build.MANUFACTURER)) {
                deviceModel = Build.MANUFACTURER + " " + deviceModel;
            }
            this.dirtyFlag = true;
            AtomicInteger atomicInteger = this.eventSequence;
            if (atomicInteger != null) {
                atomicInteger.set(0);
            }
            this.pendingStatus = 0;
            this.docName = docName;
            ContentValues contentValues = new ContentValues();
            contentValues.put("doc_name", docName);
            contentValues.put("sensor_val", Byte.toString(sensorVal));
            contentValues.put("input_file_name", this.inputFileName);
            contentValues.put("trip_date", tripDate);
            contentValues.put("and_version", String.valueOf(Build.VERSION.SDK_INT));
            contentValues.put("dev_model", deviceModel);
            contentValues.put("car_make", "");
            contentValues.put("code_version", "1.44_11");
            contentValues.put("device_imei", deviceIMEI);
            // eventSequence was just reset, so a new trip row starts with event_counter "0".
            contentValues.put("event_counter", String.format(AppConfig.locale, "%d", Integer.valueOf(this.eventSequence.get())));
            contentValues.put("start_time", startTime);
            // stop_time starts equal to start_time; each flush overwrites it with the current time
            // and the close with its stopTime argument.
            contentValues.put("stop_time", startTime);
            contentValues.put("dvr_rating", "-1");
            contentValues.put("data_file", dataFile);
            contentValues.put("event_file", docName);
            contentValues.put("processing_stage", Byte.toString((byte) 0));
            contentValues.put("c_tripEndFlag", Byte.toString((byte) 0));
            contentValues.put("trip_duration", "-1");
            contentValues.put("trip_distance", "-1");
            contentValues.put("skipped_processing", "-1");
            contentValues.put("trip_rating", String.valueOf(this.tripRating));
            contentValues.put("abc_score", String.valueOf(this.abcScore));
            contentValues.put("bumpiness_score", String.valueOf(this.bumpinessScore));
            contentValues.put("speed_rating", String.valueOf(this.speedRating));
            contentValues.put("distraction_rating", String.valueOf(this.distractionRating));
            contentValues.put("vehicle_mode", AppConfig.vehicleMode);
            contentValues.put("customer_name", this.customerName);
            contentValues.put("login_name", loginName);
            contentValues.put("app_version_name", appVersionName);
            contentValues.put("app_version_Id", String.valueOf(appVersionId));
            contentValues.put("camera_option", Byte.toString(AppConfig.cameraOption));
            contentValues.put("app_package_name", appPackageName);
            contentValues.put("function_mode", Byte.valueOf(functionMode));
            contentValues.put("trip_device_mount_mode", Byte.valueOf(deviceMountMode));
            contentValues.put("time_zone_val", Integer.valueOf(TimeFormats.isUtcMode()));
            contentValues.put("tg_events_count", Integer.toString(tgEventsCount));
            // The same thread-state snapshot goes into both columns at start; flushes and the
            // close update only rec_serv_thread_state, so the two hold the state at start and the
            // latest state.
            String[] stateStrings = {Integer.toString(AppConfig.threadStateA), Integer.toString(AppConfig.threadStateB), Integer.toString(AppConfig.threadStateC), Integer.toString(AppConfig.threadStateD), Integer.toString(AppConfig.threadStateE)};
            contentValues.put("rec_serv_thread_state_at_initiate", Arrays.toString(stateStrings));
            contentValues.put("rec_serv_thread_state", Arrays.toString(stateStrings));
            contentValues.put("trip_continuation_val", Byte.valueOf(tripContinualVal));
            // Boot time is wall-clock now minus time since boot; for example 90,000 ms since boot
            // gives a moment 90 seconds before now. If formatting fails last_reboot stays "0".
            String rebootTime = "0";
            try {
                long elapsedRealtime = SystemClock.elapsedRealtime();
                rebootTime = TimeFormats.formatTimestamp(System.currentTimeMillis() - elapsedRealtime);
            } catch (Exception e) {
                e.printStackTrace();
            }
            contentValues.put("last_reboot", rebootTime);
            // Reading the SIM serial can throw SecurityException without phone permission; the
            // column is then left out of the row and of the JSON.
            try {
                contentValues.put("sim_serial_number", ((TelephonyManager) this.context.getSystemService("phone")).getSimSerialNumber());
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                contentValues.put("android_device_ID", Settings.Secure.getString(this.context.getContentResolver(), "android_id"));
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            appPackageName.equalsIgnoreCase("null");
            // The installed package's values replace the appVersionName, appVersionId and
            // appPackageName arguments whenever the lookup succeeds.
            try {
                PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
                if (packageInfo != null) {
                    contentValues.put("app_version_Id", String.valueOf(packageInfo.versionCode));
                    contentValues.put("app_version_name", packageInfo.versionName);
                    contentValues.put("app_package_name", packageInfo.packageName);
                    contentValues.put("app_install_time", TimeFormats.formatTimestamp(packageInfo.firstInstallTime));
                    contentValues.put("app_update_time", TimeFormats.formatTimestamp(packageInfo.lastUpdateTime));
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // data_pending_to_tx is -1 unless the numDataToTxPref flag is set, in which case its
            // stored count, also defaulting to -1, is used.
            int pushPackItemsRem;
            SharedPreferences sharedPreferences;
            if (this.context != null && (sharedPreferences = this.context.getSharedPreferences("numDataToTxPref", Context.MODE_PRIVATE)) != null
                    && sharedPreferences.getBoolean("pref_numDataToTxFlag", false)) {
                pushPackItemsRem = sharedPreferences.getInt("pref_NumDataToTx", -1);
            } else {
                pushPackItemsRem = -1;
            }
            contentValues.put("data_pending_to_tx", Integer.valueOf(pushPackItemsRem));
            this.ucValues[0] = Float.toString(this.ucThresholdC);
            this.ucValues[1] = Float.toString(this.ucThresholdD);
            this.ucValues[2] = Float.toString(this.ucThresholdB);
            this.ucValues[3] = Float.toString(this.ucThresholdE);
            this.ucValues[4] = Float.toString(this.sensorScore);
            this.ucValues[5] = Float.toString(this.ucScaleFactor);
            this.ucValues[6] = Float.toString(this.ucThresholdA);
            this.ucValues[7] = Boolean.toString(AppConfig.ucEnabled);
            this.ucValues[8] = Float.toString(this.ucMultiplier);
            this.ucValues[9] = Integer.toString(this.ucModeFlag);
            contentValues.put("uc_values", Arrays.toString(this.ucValues));
            contentValues.put("wifi_dash_camera_mode", Boolean.toString(AppConfig.wifiDashCameraMode));
            contentValues.put("vehicle_type", vehicleType);
            contentValues.put("engine_type", engineType);
            // Each ADAS group becomes an int array stored as Arrays.toString text, with booleans
            // as 1 or 0 and float thresholds multiplied by 100 and truncated. For example, harsh
            // braking enabled with threshold 1.25f and no-media off gives "[1, 125, 0, ...]".
            // Without adasParams these columns are absent from the row and from the JSON.
            if (adasParams != null) {
                int[] hbParamArray = new int[8];
                hbParamArray[0] = 0;
                if (adasParams.enableHarshBraking) {
                    hbParamArray[0] = 1;
                }
                hbParamArray[1] = (int) (adasParams.brakingThreshold * 100.0f);
                hbParamArray[2] = 0;
                if (adasParams.harshBrakingNoMediaFlag) {
                    hbParamArray[2] = 1;
                }
                hbParamArray[3] = adasParams.harshBrakingResolution;
                hbParamArray[4] = adasParams.harshBrakingVideoQuality;
                hbParamArray[5] = adasParams.harshBrakingVideoIndex;
                hbParamArray[6] = adasParams.harshBrakingEVPastDuration;
                hbParamArray[7] = adasParams.harshBrakingEVFutureDuration;
                contentValues.put("hb_adas_param", Arrays.toString(hbParamArray));
                int[] haParamArray = new int[8];
                haParamArray[0] = 0;
                if (adasParams.enableHarshAcceleration) {
                    haParamArray[0] = 1;
                }
                haParamArray[1] = (int) (adasParams.accelerationThreshold * 100.0f);
                haParamArray[2] = 0;
                if (adasParams.harshAccelerationNoMediaFlag) {
                    haParamArray[2] = 1;
                }
                haParamArray[3] = adasParams.harshAccelerationResolution;
                haParamArray[4] = adasParams.harshAccelerationVideoQuality;
                haParamArray[5] = adasParams.harshAccelerationVideoIndex;
                haParamArray[6] = adasParams.harshAccelerationEVPastDuration;
                haParamArray[7] = adasParams.harshAccelerationEVFutureDuration;
                contentValues.put("ha_adas_params", Arrays.toString(haParamArray));
                int[] hcParamArray = new int[8];
                hcParamArray[0] = 0;
                if (adasParams.enableHarshCornering) {
                    hcParamArray[0] = 1;
                }
                hcParamArray[1] = (int) (adasParams.corneringThreshold * 100.0f);
                hcParamArray[2] = 0;
                if (adasParams.corneringNoMediaFlag) {
                    hcParamArray[2] = 1;
                }
                hcParamArray[3] = adasParams.corneringResolution;
                hcParamArray[4] = adasParams.corneringVideoQuality;
                hcParamArray[5] = adasParams.corneringVideoIndex;
                hcParamArray[6] = adasParams.corneringEVPastDuration;
                hcParamArray[7] = adasParams.corneringEVFutureDuration;
                contentValues.put("cornering_adas_params", Arrays.toString(hcParamArray));
                // Lane departure and the groups after it put the durations first, unlike the three
                // harsh-driving arrays; readers must use each group's own order.
                int[] ldwParamArray = new int[7];
                ldwParamArray[0] = adasParams.laneDepartureEVPastDuration;
                ldwParamArray[1] = adasParams.laneDepartureEVFutureDuration;
                ldwParamArray[2] = 0;
                if (adasParams.enableLDWDetection) {
                    ldwParamArray[2] = 1;
                }
                ldwParamArray[3] = 0;
                if (adasParams.laneDepartureNoMediaFlag) {
                    ldwParamArray[3] = 1;
                }
                ldwParamArray[4] = adasParams.laneDepartureResolution;
                ldwParamArray[5] = adasParams.laneDepartureVideoQuality;
                ldwParamArray[6] = adasParams.laneDepartureVideoIndex;
                contentValues.put("ldw_adas_params", Arrays.toString(ldwParamArray));
                int[] ldParamArray = new int[8];
                ldParamArray[0] = adasParams.laneDriftEVPastDuration;
                ldParamArray[1] = adasParams.laneDriftEVFutureDuration;
                ldParamArray[2] = 0;
                if (adasParams.enableLDDetection) {
                    ldParamArray[2] = 1;
                }
                ldParamArray[3] = adasParams.ldSeverity;
                ldParamArray[4] = 0;
                if (adasParams.laneDriftNoMediaFlag) {
                    ldParamArray[4] = 1;
                }
                ldParamArray[5] = adasParams.laneDriftResolution;
                ldParamArray[6] = adasParams.laneDriftVideoQuality;
                ldParamArray[7] = adasParams.laneDriftVideoIndex;
                contentValues.put("ld_adas_params", Arrays.toString(ldParamArray));
                int[] tgParamArray = new int[11];
                tgParamArray[0] = adasParams.tailGatingEVPastDuration;
                tgParamArray[1] = adasParams.tailGatingEVFutureDuration;
                tgParamArray[2] = 0;
                if (adasParams.enableTailGatingDetection) {
                    tgParamArray[2] = 1;
                }
                tgParamArray[3] = adasParams.vehicleDutyType;
                tgParamArray[4] = (int) (adasParams.tgSensitivityThreshold * 100.0f);
                tgParamArray[5] = 0;
                if (adasParams.tailGateWarningImageFlag) {
                    tgParamArray[5] = 1;
                }
                tgParamArray[6] = 0;
                if (adasParams.usePreviousCalibFlag) {
                    tgParamArray[6] = 1;
                }
                tgParamArray[7] = 0;
                if (adasParams.tailGatingNoMediaFlag) {
                    tgParamArray[7] = 1;
                }
                tgParamArray[8] = adasParams.tailGatingResolution;
                tgParamArray[9] = adasParams.tailGatingVideoQuality;
                tgParamArray[10] = adasParams.tailGatingVideoIndex;
                contentValues.put("tg_adas_params", Arrays.toString(tgParamArray));
                int[] tsParamArray = new int[9];
                tsParamArray[0] = adasParams.speedSignViolationEVFutureDuration;
                tsParamArray[1] = 0;
                if (adasParams.enableTrafficSignDetection) {
                    tsParamArray[1] = 1;
                }
                tsParamArray[2] = 0;
                if (adasParams.speedSignViolationImageFlag) {
                    tsParamArray[2] = 1;
                }
                tsParamArray[3] = (int) (adasParams.upperSpeedLimitThreshold * 100.0f);
                tsParamArray[4] = (int) (adasParams.graceOverPostedSpeedLimitThreshold * 100.0f);
                tsParamArray[5] = 0;
                if (adasParams.speedSignNoMediaFlag) {
                    tsParamArray[5] = 1;
                }
                tsParamArray[6] = adasParams.speedSignResolution;
                tsParamArray[7] = adasParams.speedSignVideoQuality;
                tsParamArray[8] = adasParams.speedSignVideoIndex;
                contentValues.put("traffic_sign_adas_params", Arrays.toString(tsParamArray));
                int[] ssParamArray = new int[7];
                ssParamArray[0] = adasParams.stopSignViolationEVFutureDuration;
                ssParamArray[1] = 0;
                if (adasParams.enableStopSignDetection) {
                    ssParamArray[1] = 1;
                }
                ssParamArray[2] = (int) (adasParams.stopSignMinSpeedLimit * 100.0f);
                ssParamArray[3] = 0;
                if (adasParams.stopSignNoMediaFlag) {
                    ssParamArray[3] = 1;
                }
                ssParamArray[4] = adasParams.stopSignResolution;
                ssParamArray[5] = adasParams.stopSignVideoQuality;
                ssParamArray[6] = adasParams.stopSignVideoIndex;
                contentValues.put("stop_sign_adas_params", Arrays.toString(ssParamArray));
                // The event video and image arrays mix ADAS settings with Defaults values; their
                // last slot is a 1 or 0 flag.
                int[] evParamArray = {adasParams.externalMaxEVPastDuration, adasParams.externalMaxEVFutureDuration, adasParams.eventVideoResolution, adasParams.eventVideoQuality, Defaults.bufferLimit, Defaults.chunkSize, 0};
                if (adasParams.enableUserConfigFetch) {
                    evParamArray[6] = 1;
                }
                contentValues.put("eva_adas_params", Arrays.toString(evParamArray));
                int[] eiParamArray = {adasParams.eventImageResolution, adasParams.eventImageQuality, Defaults.quality, 0};
                if (Defaults.enabled) {
                    eiParamArray[3] = 1;
                }
                contentValues.put("ei_adas_params", Arrays.toString(eiParamArray));
                int[] fcParamArray = {adasParams.frontCamEventVideoResolution, adasParams.frontCamEventVideoQuality, 0};
                if (adasParams.frontCamEnableFlag) {
                    fcParamArray[2] = 1;
                }
                contentValues.put("fc_adas_params", Arrays.toString(fcParamArray));
                int[] aParamArray = new int[7];
                aParamArray[0] = adasParams.anomalyPastDuration;
                aParamArray[1] = adasParams.anomalyFutureDuration;
                aParamArray[2] = 0;
                if (adasParams.enableAnomaly) {
                    aParamArray[2] = 1;
                }
                aParamArray[3] = 0;
                if (adasParams.anomalyNoMediaFlag) {
                    aParamArray[3] = 1;
                }
                aParamArray[4] = adasParams.anomalyResolution;
                aParamArray[5] = adasParams.anomalyVideoQuality;
                aParamArray[6] = adasParams.anomalyVideoIndex;
                contentValues.put("anomaly_adas_params", Arrays.toString(aParamArray));
            }
            // Wifi camera details are written only in wifi dash camera mode, as 17 entries in this
            // fixed order: info 5 comes before info 4, and R, S, info 3 and the two serials close
            // the list.
            if (AppConfig.wifiDashCameraMode) {
                contentValues.put("wifi_cam_connection_params", Arrays.toString(new String[]{this.wifiCamInfo1, this.wifiCamInfo2, this.wifiCamInfo5, this.wifiCamInfo4, this.wifiCamInfo6, this.wifiCamInfo7, this.wifiCamInfo8, this.wifiCamInfo9, this.wifiCamInfo10, this.wifiCamInfo11, this.wifiCamInfo12, this.wifiCamInfo13, this.wifiCamParamR, this.wifiCamParamS, this.wifiCamInfo3, this.wifiCamSerialArr[0], this.wifiCamSerialNumArr[0]}));
                contentValues.put("wifi_cam_serial_num", this.wifiCamSerialNumArr[0]);
                contentValues.put("wifi_stream_enc_params", Arrays.toString(this.wifiStreamEncParams));
                contentValues.put("wifi_stream_skipInstance", Arrays.toString(this.wifiStreamSkipInstance));
                contentValues.put("wifi_stream_stats", Arrays.toString(this.wifiStreamStats));
                contentValues.put("wifi_total_stream_skip_val", Arrays.toString(this.wifiTotalStreamSkip));
            }
            contentValues.put("trip_distance", Float.toString(this.tripDistance));
            contentValues.put("encoder_color_format", Integer.toString(this.encoderColorFormat));
            contentValues.put("decoder_color_format", Integer.toString(this.decoderColorFormat));
            // With no stored preference, data transfer mode defaults to 2 and capture mode to 0.
            SharedPreferences sp = this.context.getApplicationContext().getSharedPreferences("LM_rememberInfo", Context.MODE_PRIVATE);
            int Trip_DataTransferMode = 2;
            int Trip_CaptureMode = 0;
            if (sp != null) {
                Trip_DataTransferMode = sp.getInt("pref_networkTypeTripDataFlag", 2);
                Trip_CaptureMode = sp.getInt("pref_captureTypeTripDataFlag", 0);
            }
            contentValues.put("data_transfer_mode", Integer.toString(Trip_DataTransferMode));
            contentValues.put("trip_capture_mode", Integer.toString(Trip_CaptureMode));
            contentValues.put("event_video_params", Arrays.toString(new String[]{Integer.toString(this.eventVideoMode), Integer.toString(this.eventVideoWidth), Integer.toString(this.eventVideoHeight), Integer.toString(this.eventVideoBitrate)}));
            contentValues.put("organization_account_code", this.organizationAccountCode);
            contentValues.put("driver_name", this.driverName);
            contentValues.put("device_id", this.deviceId);
            contentValues.put("vehicle_id", this.vehicleId);
            contentValues.put("sensor_long_term_val", Arrays.toString(this.sensorLongTermValues));
            if (AppConfig.frontCamEnabled) {
                contentValues.put("frontCamEventVideoParams", Arrays.toString(new String[]{Integer.toString(this.frontCamMode), Integer.toString(this.frontCamWidth), Integer.toString(this.frontCamHeight), Integer.toString(this.frontCamBitrate)}));
            }
            if (!AppConfig.wifiDashCameraMode) {
                contentValues.put("rearCamSensorParams", Arrays.toString(this.rearCamParams));
            }
            contentValues.put("sign_pack_value", String.valueOf(AppConfig.signPackValue));
            // num_attachment_counter starts at 0; flushes and the close store attachmentCounter
            // instead.
            contentValues.put("num_attachment_counter", Long.valueOf(0L));
            contentValues.put("bin_to_amazon", "1");
            contentValues.put("auto_start_mode", "0");
            contentValues.put("sign_long_term_val", Arrays.toString(this.signLongTermValues));
            // Slots 3 and 4 take the target size, just reset to -1 above.
            this.tgLongTermValues[3] = Integer.toString(this.targetWidth);
            this.tgLongTermValues[4] = Integer.toString(this.targetHeight);
            contentValues.put("tg_long_term_val", Arrays.toString(this.tgLongTermValues));
            contentValues.put("frm_value", Arrays.toString(this.frameValues));
            // frame_set is stored as the entry set's text, for example "[a=1, b=2]"; tripToJson
            // and cursorToTripJson parse it back and add each pair as a top-level JSON key.
            if (frameKeys != null) {
                contentValues.put("frame_set", String.valueOf(frameKeys.entrySet()));
            }
            // New rows start not uploaded, not deletable and not merged; merged_status 0 lets
            // markTripsMerged refresh the JSON on a later full pass.
            contentValues.put("row_upload_status", 0);
            contentValues.put("can_delete", 0);
            contentValues.put("merged_status", 0);
            try {
                ensureDatabase();
                // On a successful insert the JSON is built from the same ContentValues, saved as
                // the trip's document row, and handed straight to the post task, which posts it
                // once without reading the merged table because readLocalTrips and readEvents are
                // false.
                if (this.database.insertOrThrow("trip_table", null, contentValues) != -1L) {
                    JSONObject tripObject = tripToJson(contentValues);
                    insertMergedJson(this.docName, "null", "null", tripObject.toString());
                    startPostTask(false, tripObject.toString(), false, false, 0L, this.docName);
                } else {
                    new StringBuilder("Trip creation doc insert to db failed [@initiateCloudPush] : ").append(this.docName);
                }
            } catch (Exception e) {
                e.printStackTrace();
                openDatabase();
                try {
                    ensureDatabase();
                    if (this.database.insertOrThrow("trip_table", null, contentValues) != -1L) {
                        JSONObject tripObject = tripToJson(contentValues);
                        insertMergedJson(this.docName, "null", "null", tripObject.toString());
                        startPostTask(false, tripObject.toString(), false, false, 0L, this.docName);
                    } else {
                        new StringBuilder("Trip creation doc failed [@restartDBAndAdd] : ").append(this.docName);
                    }
                } catch (Exception retryEx) {
                    retryEx.printStackTrace();
                }
            }
            // Buffer indices and the event counter start from zero, and setting tripActive opens
            // the trip to addEvent.
            this.eventBufferIndex = 0;
            this.unflushedCount = 0;
            this.eventCounter = 0;
            this.useSecondaryBuffer = false;
            this.tripActive = true;
            if (initiateMode == 10) {
                this.pendingDocName = this.docName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!this.enabled && DriverMonitor.eventCallback != null && getSensorScore() == 1.0d) {
            DriverMonitor.fireEvent(-97, 0, 0);
        }
    }

    /**
     * Maps trip_table column names to the API's JSON keys from in-memory values; a column absent
     * from the ContentValues yields null, and org.json removes a key put with null, so absent
     * columns are simply omitted. cursorToTripJson builds the same keys from a stored row, and the
     * two must stay in step.
     */
    private static JSONObject tripToJson(ContentValues values) {
        JSONObject json = new JSONObject();
        try {
            json.put("_id", values.get("doc_name"));
            json.put("DecoderColorFormat", values.get("decoder_color_format"));
            json.put("numOfTGEventCallbacks", values.get("tg_events_count"));
            json.put("signLongTermVal", values.get("sign_long_term_val"));
            // Only wifiCamConnectionParams becomes a JSON array; the other list columns stay as
            // their Arrays.toString text. Outside wifi mode the column is absent, parseJsonArray
            // returns null and the key is left out.
            json.put("wifiCamConnectionParams", parseJsonArray((String) values.get("wifi_cam_connection_params")));
            json.put("cameraOption", values.get("camera_option"));
            json.put("speedRating", values.get("speed_rating"));
            json.put("AppVersionId", values.get("app_version_Id"));
            json.put("Driver-id", values.get("driver_id"));
            json.put("arrayLength", values.get("event_counter"));
            json.put("frmValue_0", values.get("frm_value"));
            json.put("DeviceMounted", values.get("trip_device_mount_mode"));
            json.put("signPackValue", values.get("sign_pack_value"));
            json.put("StopTime", values.get("stop_time"));
            json.put("tripDuration", values.get("trip_duration"));
            json.put("numAttachmentCounter", values.get("num_attachment_counter"));
            json.put("androidDeviceID", values.get("android_device_ID"));
            json.put("description", values.get("input_file_name"));
            json.put("Android-Version", values.get("and_version"));
            json.put("deviceId", values.get("device_id"));
            json.put("functionMode", values.get("function_mode"));
            json.put("OrganizationAccountCode", values.get("organization_account_code"));
            json.put("tripDistance", values.get("trip_distance"));
            json.put("wifiDashCameraMode", values.get("wifi_dash_camera_mode"));
            json.put("UCValues", values.get("uc_values"));
            json.put("EncoderColorFormat", values.get("encoder_color_format"));
            json.put("skippedProcessing", values.get("skipped_processing"));
            json.put("binToAmazon", values.get("bin_to_amazon"));
            json.put("distractionRating", values.get("distraction_rating"));
            json.put("wifiStreamSkipInstance", values.get("wifi_stream_skipInstance"));
            json.put("EventVideoParams", values.get("event_video_params"));
            json.put("AppVersionName", values.get("app_version_name"));
            // vehicle_id is sent twice, as vehicleId and as assetID.
            json.put("vehicleId", values.get("vehicle_id"));
            json.put("assetID", values.get("vehicle_id"));
            json.put("Date", values.get("trip_date"));
            json.put("sensorLongTermVal", values.get("sensor_long_term_val"));
            json.put("tripDeviceMountMode", values.get("trip_device_mount_mode"));
            json.put("dataFile", values.get("data_file"));
            json.put("autoStartMode", values.get("auto_start_mode"));
            json.put("wifiStreamEncParams", values.get("wifi_stream_enc_params"));
            json.put("dutyType", values.get("vehicle_type"));
            json.put("Car-Make", values.get("car_make"));
            json.put("bumpinessRating", values.get("bumpiness_score"));
            json.put("eventFile", values.get("event_file"));
            json.put("wifiCamSerialNum", values.get("wifi_cam_serial_num"));
            json.put("ABCRating", values.get("abc_score"));
            json.put("StartTime", values.get("start_time"));
            json.put("tgLongTermVal", values.get("tg_long_term_val"));
            json.put("engineType", values.get("engine_type"));
            json.put("tripEndFlag", values.get("c_tripEndFlag"));
            json.put("tripCaptureMode", values.get("trip_capture_mode"));
            json.put("vehicleMode", values.get("vehicle_mode"));
            json.put("sensorVal", values.get("sensor_val"));
            json.put("processingStage", values.get("processing_stage"));
            json.put("DriverRating", values.get("dvr_rating"));
            json.put("Device-IMEI", values.get("device_imei"));
            json.put("timeZoneVal", values.get("time_zone_val"));
            json.put("wifiStreamStats", values.get("wifi_stream_stats"));
            json.put("dataTransferMode", values.get("data_transfer_mode"));
            json.put("HBADASParams", values.get("hb_adas_param"));
            json.put("HAADASParams", values.get("ha_adas_params"));
            json.put("HCADASParams", values.get("cornering_adas_params"));
            json.put("LDWADASParams", values.get("ldw_adas_params"));
            json.put("LDADASParams", values.get("ld_adas_params"));
            json.put("TGADASParams", values.get("tg_adas_params"));
            json.put("TrafficSignADASParams", values.get("traffic_sign_adas_params"));
            json.put("STOPSignADASParams", values.get("stop_sign_adas_params"));
            json.put("EVADASParams", values.get("eva_adas_params"));
            json.put("EIADASParams", values.get("ei_adas_params"));
            json.put("FCADASParams", values.get("fc_adas_params"));
            json.put("AppPackageName", values.get("app_package_name"));
            json.put("AppInstallTime", values.get("app_install_time"));
            json.put("AppUpdateTime", values.get("app_update_time"));
            json.put("dataPendingToTx", values.get("data_pending_to_tx"));
            json.put("FrontCamEventVideoParams", values.get("frontCamEventVideoParams"));
            json.put("Code-Version", values.get("code_version"));
            json.put("wifiTotalStreamSkipVal", values.get("wifi_total_stream_skip_val"));
            json.put("TripRating", values.get("trip_rating"));
            json.put("Device-Model", values.get("dev_model"));
            json.put("customerName", values.get("customer_name"));
            json.put("loginName", values.get("login_name"));
            json.put("recServThreadStateAtInitiate", values.get("rec_serv_thread_state_at_initiate"));
            json.put("recServThreadState", values.get("rec_serv_thread_state"));
            json.put("tripContinuationVal", values.get("trip_continuation_val"));
            json.put("lastReboot", values.get("last_reboot"));
            json.put("simSerialNumber", values.get("sim_serial_number"));
            json.put("DriverName", values.get("driver_name"));
            json.put("rearCamSensorParams", values.get("rearCamSensorParams"));
            // Frame-set pairs are added as top-level keys and can overwrite any key written above;
            // startTrip never puts c_frameSet_driver_details into the row, so that second call
            // gets null and adds nothing.
            Map<String, String> fsKeys = parseKeyValueMap((String) values.get("frame_set"));
            if (fsKeys != null) {
                putAllFields(json, fsKeys);
            }
            Map<String, String> bsrKeys = parseKeyValueMap((String) values.get("c_frameSet_driver_details"));
            if (bsrKeys != null) {
                putAllFields(json, bsrKeys);
            }
            json.put("timeOfException", values.get("time_of_exception"));
            json.put("exceptionDetails", values.get("exception_details"));
            json.put("timeOfH264FileGen", values.get("time_of_h264_file_gen"));
            json.put("rawStreamDetails", values.get("raw_stream_details"));
            json.put("timeOfDiagnosticFileGen", values.get("time_of_diagnostic_file_gen"));
            json.put("AnomalyADASParams", values.get("anomaly_adas_params"));
            json.put("diagnosticFileDetails", values.get("diagnostic_file_details"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * A pair that org.json rejects is printed and skipped; the remaining pairs are still added.
     */
    private static void putAllFields(JSONObject json, Map<String, String> keyValues) {
        for (Map.Entry<String, String> entry : keyValues.entrySet()) {
            try {
                json.put(entry.getKey(), entry.getValue());
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
    }

    // Parses the "[key=value, ...]" form produced by String.valueOf(map.entrySet()).
    private static Map<String, String> parseKeyValueMap(String text) {
        // Example: "[a=1, b=2]" gives a=1 and b=2 after trimming. Entries without '=' are skipped,
        // a value containing '=' keeps only its first part, and a value containing a comma is
        // split across entries. "[]" gives an empty map; null or text shorter than two characters
        // gives null.
        Map<String, String> fsMap = null;
        if (text != null) {
            try {
                String[] keyValues = text.substring(1, text.length() - 1).split(",");
                fsMap = new HashMap<>();
                for (String kv : keyValues) {
                    String[] kvSplit = kv.split("=");
                    if (kvSplit.length > 1) {
                        fsMap.put(kvSplit[0].trim(), kvSplit[1].trim());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return fsMap;
    }

    // Parses the "[a, b, ...]" form produced by Arrays.toString.
    private static JSONArray parseJsonArray(String text) {
        // Example: "[a, b]" gives ["a", " b"]; items are not trimmed and stay strings. "[]" gives
        // an array holding one empty string, text shorter than two characters gives an empty
        // array, and null gives null.
        JSONArray jsa = null;
        if (text != null) {
            try {
                jsa = new JSONArray();
                String[] jsItems = text.substring(1, text.length() - 1).split(",");
                for (String jsi : jsItems) {
                    jsa.put(jsi);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jsa;
    }

    /**
     * rearCamCalibParams needs at least 10 values and rearCamVehicleDatum at least 4, or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    final void setRearCamParams(float[] rearCamCalibParams, float[] rearCamVehicleDatum, int eventFps) {
        for (int i = 0; i < 10; i++) {
            this.rearCamParams[i] = Float.toString(rearCamCalibParams[i]);
        }
        this.rearCamParams[10] = Float.toString(rearCamVehicleDatum[0]);
        this.rearCamParams[11] = Float.toString(rearCamVehicleDatum[1]);
        this.rearCamParams[12] = Float.toString(rearCamVehicleDatum[2]);
        this.rearCamParams[13] = Float.toString(rearCamVehicleDatum[3]);
        this.rearCamParams[14] = Integer.toString(eventFps);
    }

    /**
     * The subquery picks a single id for docName, so one row is updated even if several share the
     * name. With no match and retry true the values are inserted as a new row and its row id is
     * returned, or 0 if the insert throws; with retry false 0 is returned.
     */
    final long updateTripTable(String docName, ContentValues contentValues, boolean retry) {
        ensureDatabase();
        long numRows = this.database.update("trip_table", contentValues, "id = (SELECT id FROM trip_table where doc_name = ?)", new String[]{String.valueOf(docName)});
        if (numRows == 0 && retry) {
            try {
                numRows = this.database.insertOrThrow("trip_table", null, contentValues);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (numRows == 0) {
            new StringBuilder().append(docName).append(" is not present, cannot update[@updateTripTable]???");
        }
        return numRows;
    }

    /**
     * Touches only the trip document row of that trip, never its event documents.
     */
    private long updateMergedTable(String docName, ContentValues contentValues) {
        ensureDatabase();
        long numRows = this.database.update("trip_event_merged", contentValues, "c_event_id = \"null\" and c_trip_id = ?", new String[]{String.valueOf(docName)});
        if (numRows == 0) {
            new StringBuilder().append(docName).append(" is not present, cannot update[@updateMergedTblTripEntry]???");
        }
        return numRows;
    }

    /**
     * appendMode 1 fills the time_of_h264_file_gen pair, 2 the diagnostic pair, and -1 or any
     * other value the exception pair. The row is reset to unuploaded and unmerged so the next full
     * upload pass rebuilds and resends its JSON, and a missing row is created holding just these
     * columns.
     */
    final void recordTripException(String timeStamp, String description, int appendMode, int initiateMode) {
        if (this.enabled) {
            if (this.tripActive || initiateMode == 10) {
                String docName = this.docName;
                if (initiateMode == 10) {
                    docName = this.pendingDocName;
                }
                ContentValues values = new ContentValues();
                values.put("doc_name", docName);
                if (appendMode == -1) {
                    values.put("time_of_exception", timeStamp);
                    values.put("exception_details", description);
                } else if (appendMode == 1) {
                    values.put("time_of_h264_file_gen", timeStamp);
                    values.put("raw_stream_details", description);
                } else if (appendMode == 2) {
                    values.put("time_of_diagnostic_file_gen", timeStamp);
                    values.put("diagnostic_file_details", description);
                } else {
                    values.put("time_of_exception", timeStamp);
                    values.put("exception_details", description);
                }
                values.put("row_upload_status", 0);
                values.put("can_delete", 0);
                values.put("merged_status", 0);
                updateTripTable(docName, values, true);
            }
        }
    }

    /**
     * A null argument keeps the previous value; new values reach the database at the next
     * startTrip, flush or close. Always returns 0.
     */
    final int setDriverInfo(String organizationAccountCode, String driverName, String deviceId, String vehicleId) {
        if (organizationAccountCode != null) {
            this.organizationAccountCode = organizationAccountCode;
        }
        if (driverName != null) {
            this.driverName = driverName;
        }
        if (deviceId != null) {
            this.deviceId = deviceId;
        }
        if (vehicleId != null) {
            this.vehicleId = vehicleId;
        }
        return 0;
    }

    /**
     * Records one event in the active buffer slot under eventLock. floatMeasurements needs at
     * least 11 values, 16 when callbackType is 2 and 13 when it is 3. The buffer is committed when
     * its 40th slot fills, when payload is exactly "binFile", once eventCounter reaches 800, or
     * when flushEventDoc is set; committing collects stats, hands the buffer to a writer, flips to
     * the other buffer and resets the index.
     */
    final void addEvent(boolean syncWrite, boolean flushEventDoc, String timeStamp, String payload, String videoFile, String clusteredFile, int detectedEvent, int detectedViolation, int callbackType, float... floatMeasurements) {
        boolean commitBuffer;
        synchronized (this.eventLock) {
            if (this.enabled) {
                // Events arriving outside a trip are dropped without error and do not advance
                // eventCounter.
                if (this.tripActive) {
                    this.eventCounter++;
                    // When useSecondaryBuffer is true the slot comes from primaryEventRows,
                    // otherwise from secondaryEventRows; both branches fill the same columns.
                    if (this.useSecondaryBuffer) {
                        // clear() removes the slot's earlier values, so columns not set for this
                        // event, such as blob fields for a non-blob callback, are absent rather
                        // than left over from an older event.
                        this.primaryEventRows.get(this.eventBufferIndex).clear();
                        this.primaryEventRows.get(this.eventBufferIndex).put("time_stamp", timeStamp);
                        this.primaryEventRows.get(this.eventBufferIndex).put("event_info", payload);
                        this.primaryEventRows.get(this.eventBufferIndex).put("event_video_filename", videoFile);
                        this.primaryEventRows.get(this.eventBufferIndex).put("event_bin_filename", clusteredFile);
                        this.primaryEventRows.get(this.eventBufferIndex).put("detected_event_value", String.format(AppConfig.locale, "%d", Integer.valueOf(detectedEvent)));
                        this.primaryEventRows.get(this.eventBufferIndex).put("detected_violation_value", String.format(AppConfig.locale, "%d", Integer.valueOf(detectedViolation)));
                        this.primaryEventRows.get(this.eventBufferIndex).put("longitude", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[0])));
                        this.primaryEventRows.get(this.eventBufferIndex).put("latitude", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[1])));
                        this.primaryEventRows.get(this.eventBufferIndex).put("bearing", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[2])));
                        this.primaryEventRows.get(this.eventBufferIndex).put("speed", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[3])));
                        this.primaryEventRows.get(this.eventBufferIndex).put("altitude", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[4])));
                        this.primaryEventRows.get(this.eventBufferIndex).put("accuracy", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[5])));
                        this.primaryEventRows.get(this.eventBufferIndex).put("azimuth", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[6])));
                        this.primaryEventRows.get(this.eventBufferIndex).put("pitch", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[7])));
                        this.primaryEventRows.get(this.eventBufferIndex).put("roll", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[8])));
                        this.primaryEventRows.get(this.eventBufferIndex).put("best_activity", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[9])));
                        this.primaryEventRows.get(this.eventBufferIndex).put("filtered_activity", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[10])));
                        if (callbackType == 2) {
                            this.primaryEventRows.get(this.eventBufferIndex).put("blob_x", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[11])));
                            this.primaryEventRows.get(this.eventBufferIndex).put("blob_y", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[12])));
                            this.primaryEventRows.get(this.eventBufferIndex).put("blob_width", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[13])));
                            this.primaryEventRows.get(this.eventBufferIndex).put("blob_height", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[14])));
                            this.primaryEventRows.get(this.eventBufferIndex).put("vehicle_depth", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[15])));
                        } else if (callbackType == 3) {
                            this.primaryEventRows.get(this.eventBufferIndex).put("extern_past_duration", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[11])));
                            this.primaryEventRows.get(this.eventBufferIndex).put("extern_event_duration", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[12])));
                            // External events replace event_info with "External-Event" and keep
                            // the payload text in event_external_str_info.
                            this.primaryEventRows.get(this.eventBufferIndex).put("event_info", "External-Event");
                            this.primaryEventRows.get(this.eventBufferIndex).put("event_external_str_info", payload);
                        }
                        // For the payload C_TO_WIFICAM, in any case, the stored ride camera serial
                        // is recorded, defaulting to "0".
                        if (payload.equalsIgnoreCase("C_TO_WIFICAM")) {
                            String rideCamSerial = "0";
                            Context ctx = this.context;
                            if (ctx != null) {
                                SharedPreferences rideCamInfo = ctx.getSharedPreferences("rideCamSerialNum", Context.MODE_PRIVATE);
                                if (rideCamInfo != null) {
                                    rideCamSerial = rideCamInfo.getString("rideCamSerialNum", "0");
                                }
                            }
                            this.primaryEventRows.get(this.eventBufferIndex).put("cam_serial_num", rideCamSerial);
                        }
                        // event_counter is the trip's 1-based event number; upload replies and
                        // event document ids use it.
                        this.primaryEventRows.get(this.eventBufferIndex).put("event_counter", String.format(AppConfig.locale, "%d", Integer.valueOf(this.eventCounter)));
                        this.primaryEventRows.get(this.eventBufferIndex).put("media_link_status", String.format(AppConfig.locale, "%d", Integer.valueOf(0)));
                        this.primaryEventRows.get(this.eventBufferIndex).put("videoEncodingState", String.valueOf(AppConfig.videoEncodingState));
                        this.primaryEventRows.get(this.eventBufferIndex).put("doc_name", this.docName);
                    } else {
                        // Same columns as the branch above, written into secondaryEventRows.
                        this.secondaryEventRows.get(this.eventBufferIndex).clear();
                        this.secondaryEventRows.get(this.eventBufferIndex).put("time_stamp", timeStamp);
                        this.secondaryEventRows.get(this.eventBufferIndex).put("event_info", payload);
                        this.secondaryEventRows.get(this.eventBufferIndex).put("event_video_filename", videoFile);
                        this.secondaryEventRows.get(this.eventBufferIndex).put("event_bin_filename", clusteredFile);
                        this.secondaryEventRows.get(this.eventBufferIndex).put("detected_event_value", String.format(AppConfig.locale, "%d", Integer.valueOf(detectedEvent)));
                        this.secondaryEventRows.get(this.eventBufferIndex).put("detected_violation_value", String.format(AppConfig.locale, "%d", Integer.valueOf(detectedViolation)));
                        this.secondaryEventRows.get(this.eventBufferIndex).put("longitude", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[0])));
                        this.secondaryEventRows.get(this.eventBufferIndex).put("latitude", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[1])));
                        this.secondaryEventRows.get(this.eventBufferIndex).put("bearing", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[2])));
                        this.secondaryEventRows.get(this.eventBufferIndex).put("speed", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[3])));
                        this.secondaryEventRows.get(this.eventBufferIndex).put("altitude", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[4])));
                        this.secondaryEventRows.get(this.eventBufferIndex).put("accuracy", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[5])));
                        this.secondaryEventRows.get(this.eventBufferIndex).put("azimuth", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[6])));
                        this.secondaryEventRows.get(this.eventBufferIndex).put("pitch", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[7])));
                        this.secondaryEventRows.get(this.eventBufferIndex).put("roll", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[8])));
                        this.secondaryEventRows.get(this.eventBufferIndex).put("best_activity", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[9])));
                        this.secondaryEventRows.get(this.eventBufferIndex).put("filtered_activity", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[10])));
                        if (callbackType == 2) {
                            this.secondaryEventRows.get(this.eventBufferIndex).put("blob_x", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[11])));
                            this.secondaryEventRows.get(this.eventBufferIndex).put("blob_y", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[12])));
                            this.secondaryEventRows.get(this.eventBufferIndex).put("blob_width", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[13])));
                            this.secondaryEventRows.get(this.eventBufferIndex).put("blob_height", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[14])));
                            this.secondaryEventRows.get(this.eventBufferIndex).put("vehicle_depth", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[15])));
                        } else if (callbackType == 3) {
                            this.secondaryEventRows.get(this.eventBufferIndex).put("extern_past_duration", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[11])));
                            this.secondaryEventRows.get(this.eventBufferIndex).put("extern_event_duration", String.format(AppConfig.locale, "%f", Float.valueOf(floatMeasurements[12])));
                            this.secondaryEventRows.get(this.eventBufferIndex).put("event_info", "External-Event");
                            this.secondaryEventRows.get(this.eventBufferIndex).put("event_external_str_info", payload);
                        }
                        if (payload.equalsIgnoreCase("C_TO_WIFICAM")) {
                            String rideCamSerial = "0";
                            Context ctx = this.context;
                            if (ctx != null) {
                                SharedPreferences rideCamInfo = ctx.getSharedPreferences("rideCamSerialNum", Context.MODE_PRIVATE);
                                if (rideCamInfo != null) {
                                    rideCamSerial = rideCamInfo.getString("rideCamSerialNum", "0");
                                }
                            }
                            this.secondaryEventRows.get(this.eventBufferIndex).put("cam_serial_num", rideCamSerial);
                        }
                        this.secondaryEventRows.get(this.eventBufferIndex).put("event_counter", String.format(AppConfig.locale, "%d", Integer.valueOf(this.eventCounter)));
                        this.secondaryEventRows.get(this.eventBufferIndex).put("media_link_status", String.format(AppConfig.locale, "%d", Integer.valueOf(0)));
                        this.secondaryEventRows.get(this.eventBufferIndex).put("videoEncodingState", String.valueOf(AppConfig.videoEncodingState));
                        this.secondaryEventRows.get(this.eventBufferIndex).put("doc_name", this.docName);
                    }
                    this.eventBufferIndex++;
                    // Case-sensitive match on "binFile". Once eventCounter reaches 800, for
                    // example, event 800 commits whatever the buffer holds and event 801 then
                    // commits a buffer of one, so every later event is written on its own.
                    if (payload.compareTo("binFile") != 0 && this.eventCounter < 800) {
                        commitBuffer = false;
                    } else {
                        commitBuffer = true;
                    }
                    // Any of the three reasons commits; otherwise the event simply waits in its
                    // slot.
                    if (this.eventBufferIndex == 40 || commitBuffer || flushEventDoc) {
                        commitBuffer = true;
                    } else {
                        commitBuffer = false;
                    }
                    if (commitBuffer) {
                        collectStats();
                        if (this.useSecondaryBuffer) {
                            // A synchronous write uses the live list on the caller's thread while
                            // eventLock is held; this list is refilled only after the other buffer
                            // has been committed, by which time the write has finished.
                            if (syncWrite) {
                                flushEventBuffer(this.eventBufferIndex, this.primaryEventRows, true, payload);
                            } else {
                                try {
                                    int i = this.eventBufferIndex;
                                    // bufferSelect 0 makes the task copy primaryEventRows; the
                                    // copy is taken in the constructor, before useSecondaryBuffer
                                    // flips below.
                                    new EventWriteTask(this, true, i, "", -1L, 0, 1, payload).executeOnExecutor(this.eventWriteExecutor, new Void[0]);
                                } catch (RejectedExecutionException e) {
                                    e.printStackTrace();
                                    writeEventsInBackground(this.eventBufferIndex, copyRows(this.primaryEventRows, this.eventBufferIndex), payload);
                                }
                            }
                            // Flip so the next event fills secondaryEventRows.
                            this.useSecondaryBuffer = false;
                        } else {
                            if (syncWrite) {
                                flushEventBuffer(this.eventBufferIndex, this.secondaryEventRows, true, payload);
                            } else {
                                try {
                                    int bufferIndex = this.eventBufferIndex;
                                    // bufferSelect 1 copies secondaryEventRows; the next events
                                    // fill primaryEventRows.
                                    new EventWriteTask(this, true, bufferIndex, "", -1L, 1, 1, payload).executeOnExecutor(this.eventWriteExecutor, new Void[0]);
                                } catch (RejectedExecutionException e) {
                                    e.printStackTrace();
                                    writeEventsInBackground(this.eventBufferIndex, copyRows(this.secondaryEventRows, this.eventBufferIndex), payload);
                                }
                            }
                            this.useSecondaryBuffer = true;
                        }
                        // The index restarts at 0 for the buffer just switched to.
                        this.eventBufferIndex = 0;
                    }
                }
            }
        }
    }

    /**
     * Runnable for the fallback thread: writes a copied batch with startPostTask true, as the
     * EventWriteTask it replaces would.
     */
    private final class WriteEventsTaskCT implements Runnable {
        private List<ContentValues> listObjToWrite = null;
        private int numEvents = 0;
        private String payload = null;
        private boolean stopTask = true;

        WriteEventsTaskCT(int number, List<ContentValues> rows, String binFileOrEvent) {
            this.listObjToWrite = rows;
            this.numEvents = number;
            this.payload = binFileOrEvent;
        }

        @Override
        public final void run() {
            TripStore.this.flushEventBuffer(this.numEvents, this.listObjToWrite, this.stopTask, this.payload);
        }
    }

    /**
     * Starts an unpooled thread named cloudWriteEventDoc and returns 0 at once; the write runs
     * without eventLock.
     */
    private int writeEventsInBackground(int length, List<ContentValues> rows, String binFileOrEvent) {
        new Thread(new WriteEventsTaskCT(length, rows, binFileOrEvent), "cloudWriteEventDoc").start();
        return 0;
    }

    /**
     * Copies each of the first count entries with the ContentValues copy constructor, so later
     * clear() and put() calls on the buffer leave the copy unchanged; count must not exceed
     * rows.size(), and 0 gives an empty list.
     */
    private static List<ContentValues> copyRows(List<ContentValues> rows, int count) {
        List<ContentValues> copy = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            copy.add(new ContentValues(rows.get(i)));
        }
        return copy;
    }

    /**
     * Queues a full pass over all trips: merge every unmerged trip and event, then post pending
     * trip documents and event documents from any trip until none is left or a post stops.
     * authenticate calls it after storing a token when asked to.
     */
    final void postTrip() {
        startPostTask(true, null, true, false, 0L, this.docName);
    }

    /**
     * Returns the JSON of one unuploaded trip document from any trip, or null when there is none
     * or on error; with LIMIT 1 and no ORDER BY, SQLite decides which one.
     */
    private String findPendingTripJson() {
        String json = null;
        Cursor rs = null;
        String selectQuery = "SELECT * FROM trip_event_merged where c_event_json = \"null\" and row_upload_status == 0 LIMIT 1 ";
        try {
            ensureDatabase();
            rs = this.database.rawQuery(selectQuery, null);
            if (rs.getCount() > 0) {
                rs.moveToFirst();
                json = getCursorString(rs, "c_trip_json");
            }
            closeCursor(rs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(rs);
        }
        return json;
    }

    /**
     * Counterpart of findPendingTripJson for event documents: returns one unuploaded c_event_json
     * from any trip, or null.
     */
    private String findPendingEventJson() {
        String json = null;
        Cursor rs = null;
        String selectQuery = "SELECT * FROM trip_event_merged where c_trip_json = \"null\" and row_upload_status == 0 LIMIT 1 ";
        try {
            ensureDatabase();
            rs = this.database.rawQuery(selectQuery, null);
            if (rs.getCount() > 0) {
                rs.moveToFirst();
                json = getCursorString(rs, "c_event_json");
            }
            closeCursor(rs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(rs);
        }
        return json;
    }

    /**
     * Update-or-insert for the merged table, returning rows updated or the new row id. The update
     * matches only a row with c_trip_json "null" and the same trip and event ids, which is an
     * event document, so a trip call such as startTrip's (event id "null", trip JSON set) always
     * inserts, while re-batching events from the same first counter replaces the old document and
     * resets it to unuploaded. If the insert throws, 0 is returned.
     */
    private long insertMergedJson(String tripId, String eventId, String eventJson, String tripJson) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("c_trip_id", tripId);
        contentValues.put("c_event_id", eventId);
        contentValues.put("c_event_json", eventJson);
        contentValues.put("c_trip_json", tripJson);
        contentValues.put("row_upload_status", 0);
        contentValues.put("can_delete", 0);
        ensureDatabase();
        long numRows = this.database.update("trip_event_merged", contentValues, "c_trip_json = \"null\" and c_event_id = \"" + eventId + "\" and c_trip_id = \"" + tripId + "\"", null);
        if (numRows <= 0) {
            new StringBuilder().append(tripId).append(" is not present with eventId ").append(eventId).append(" cannot update[@insertMergedJson]???");
            try {
                numRows = this.database.insertOrThrow("trip_event_merged", null, contentValues);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return numRows;
    }

    /**
     * Closing an already closed or null cursor does nothing, so callers close in the body and
     * again in finally.
     */
    private static void closeCursor(Cursor cur) {
        if (cur != null && !cur.isClosed()) {
            cur.close();
        }
    }

    /**
     * Deletes every row flagged can_delete in the three data tables, attempting each delete even
     * if an earlier one failed. Returns -1 if any threw; otherwise records the current time in
     * milliseconds as processed_date when that preference is set, and returns 0.
     */
    private int deleteMarkedRows() {
        ensureDatabase();
        int tripRows = -1;
        try {
            tripRows = this.database.delete("trip_table", "can_delete == 1", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int eventRows = -1;
        try {
            eventRows = this.database.delete("event_table", "can_delete == 1", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int mergedRows = -1;
        try {
            mergedRows = this.database.delete("trip_event_merged", "can_delete == 1", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (eventRows == -1 || tripRows == -1 || mergedRows == -1) {
            return -1;
        }
        SharedPreferences sharedPreferences = this.processedDatePrefs;
        if (sharedPreferences != null) {
            Calendar sysDate = Calendar.getInstance();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                try {
                    editor.putString("processed_date", String.valueOf(sysDate.getTimeInMillis()));
                    editor.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    /**
     * Returns 0 on error as well as when every trip row is uploaded.
     */
    final int countUnuploadedTrips() {
        Cursor cur = null;
        int ret = 0;
        String selectQuery = "SELECT COUNT(row_upload_status) FROM trip_table where row_upload_status == 0";
        try {
            ensureDatabase();
            cur = this.database.rawQuery(selectQuery, null);
            cur.moveToFirst();
            ret = cur.getInt(0);
            closeCursor(cur);
        } catch (Exception e) {
            e.printStackTrace();
            closeCursor(cur);
        } finally {
            closeCursor(cur);
        }
        return ret;
    }

    final int countUnuploadedEvents() {
        Cursor cur = null;
        int ret = 0;
        String selectQuery = "SELECT COUNT(row_upload_status) FROM event_table where row_upload_status == 0";
        try {
            ensureDatabase();
            cur = this.database.rawQuery(selectQuery, null);
            cur.moveToFirst();
            ret = cur.getInt(0);
            closeCursor(cur);
        } catch (Exception e) {
            e.printStackTrace();
            closeCursor(cur);
        } finally {
            closeCursor(cur);
        }
        return ret;
    }

    /**
     * Sum of unmerged trip rows and unmerged event rows; if the second query fails only the trip
     * count is returned, and 0 if the first fails.
     */
    final int countUnmergedRows() {
        Cursor cur = null;
        int ret = 0;
        try {
            ensureDatabase();
            cur = this.database.rawQuery("SELECT COUNT(merged_status) FROM trip_table where merged_status == 0", null);
            cur.moveToFirst();
            ret = cur.getInt(0);
            closeCursor(cur);
            cur = this.database.rawQuery("SELECT COUNT(merged_status) FROM event_table where merged_status == 0", null);
            cur.moveToFirst();
            ret = cur.getInt(0) + ret;
            closeCursor(cur);
        } catch (Exception e) {
            e.printStackTrace();
            closeCursor(cur);
        } finally {
            closeCursor(cur);
        }
        return ret;
    }

    /**
     * Inserts the first length rows of the given list into event_table, then refreshes the current
     * trip row with the latest scores, stats and stop time and resets its merged and upload flags,
     * so the next full upload pass rebuilds its JSON. It runs on the caller's thread, an
     * EventWriteTask thread or a fallback thread, never under eventLock, and each failed insert is
     * printed and skipped.
     */
    private void flushEventBuffer(int length, List<ContentValues> rows, boolean startPostTask, String binFileOrEvent) {
        ensureDatabase();
        for (int i = 0; i < length; i++) {
            // eventSequence advances once per row attempted, before the insert, and becomes the
            // trip's event_counter below.
            this.eventSequence.incrementAndGet();
            ContentValues contentValues = rows.get(i);
            // The flags go onto the given ContentValues themselves, which for a synchronous write
            // is the live buffer slot; the slot's next clear() removes them.
            contentValues.put("row_upload_status", 0);
            contentValues.put("can_delete", 0);
            contentValues.put("merged_status", 0);
            try {
                if (this.database.insertOrThrow("event_table", null, contentValues) == -1L) {
                    new StringBuilder("Trip insert doc failed [@updateEventDoc] : ").append(this.docName);
                }
            } catch (Exception e) {
                e.printStackTrace();
                new StringBuilder("***************[@updateEventDoc event insert Failed]").append(contentValues.get("event_counter"));
            }
        }
        ContentValues tripContentValues = new ContentValues();
        tripContentValues.put("event_counter", String.format(AppConfig.locale, "%d", Integer.valueOf(this.eventSequence.get())));
        // stop_time is the moment of the flush, so a trip's stop time moves forward with each
        // batch until the close sets its final value.
        tripContentValues.put("stop_time", TimeFormats.formatNow());
        tripContentValues.put("trip_rating", String.valueOf(this.tripRating));
        tripContentValues.put("abc_score", String.valueOf(this.abcScore));
        tripContentValues.put("bumpiness_score", String.valueOf(this.bumpinessScore));
        tripContentValues.put("speed_rating", String.valueOf(this.speedRating));
        tripContentValues.put("distraction_rating", String.valueOf(this.distractionRating));
        tripContentValues.put("num_attachment_counter", Long.valueOf(this.attachmentCounter));
        tripContentValues.put("trip_device_mount_mode", Byte.toString(this.deviceMountMode));
        tripContentValues.put("camera_option", Byte.toString(AppConfig.cameraOption));
        // Same ten-entry order as in startTrip, rebuilt from the current thresholds.
        this.ucValues[0] = Float.toString(this.ucThresholdC);
        this.ucValues[1] = Float.toString(this.ucThresholdD);
        this.ucValues[2] = Float.toString(this.ucThresholdB);
        this.ucValues[3] = Float.toString(this.ucThresholdE);
        this.ucValues[4] = Float.toString(this.sensorScore);
        this.ucValues[5] = Float.toString(this.ucScaleFactor);
        this.ucValues[6] = Float.toString(this.ucThresholdA);
        this.ucValues[7] = Boolean.toString(AppConfig.ucEnabled);
        this.ucValues[8] = Float.toString(this.ucMultiplier);
        this.ucValues[9] = Integer.toString(this.ucModeFlag);
        tripContentValues.put("uc_values", Arrays.toString(this.ucValues));
        tripContentValues.put("tg_events_count", Integer.toString(tgEventsCount));
        tripContentValues.put("rec_serv_thread_state", Arrays.toString(new String[]{Integer.toString(AppConfig.threadStateA), Integer.toString(AppConfig.threadStateB), Integer.toString(AppConfig.threadStateC), Integer.toString(AppConfig.threadStateD), Integer.toString(AppConfig.threadStateE)}));
        if (AppConfig.wifiDashCameraMode) {
            tripContentValues.put("wifi_cam_connection_params", Arrays.toString(new String[]{this.wifiCamInfo1, this.wifiCamInfo2, this.wifiCamInfo5, this.wifiCamInfo4, this.wifiCamInfo6, this.wifiCamInfo7, this.wifiCamInfo8, this.wifiCamInfo9, this.wifiCamInfo10, this.wifiCamInfo11, this.wifiCamInfo12, this.wifiCamInfo13, this.wifiCamParamR, this.wifiCamParamS, this.wifiCamInfo3, this.wifiCamSerialArr[0], this.wifiCamSerialNumArr[0]}));
            tripContentValues.put("wifi_cam_serial_num", this.wifiCamSerialNumArr[0]);
            tripContentValues.put("wifi_stream_enc_params", Arrays.toString(this.wifiStreamEncParams));
            tripContentValues.put("wifi_stream_skipInstance", Arrays.toString(this.wifiStreamSkipInstance));
            tripContentValues.put("wifi_stream_stats", Arrays.toString(this.wifiStreamStats));
            tripContentValues.put("wifi_total_stream_skip_val", Arrays.toString(this.wifiTotalStreamSkip));
        }
        tripContentValues.put("organization_account_code", this.organizationAccountCode);
        tripContentValues.put("driver_name", this.driverName);
        tripContentValues.put("device_id", this.deviceId);
        tripContentValues.put("vehicle_id", this.vehicleId);
        tripContentValues.put("trip_distance", Float.toString(this.tripDistance));
        tripContentValues.put("encoder_color_format", Integer.toString(this.encoderColorFormat));
        tripContentValues.put("decoder_color_format", Integer.toString(this.decoderColorFormat));
        // Transfer and capture modes are read again, so a preference changed during the trip shows
        // up in the next write.
        SharedPreferences sp = this.context.getApplicationContext().getSharedPreferences("LM_rememberInfo", Context.MODE_PRIVATE);
        int Trip_DataTransferMode = 2;
        int Trip_CaptureMode = 0;
        if (sp != null) {
            Trip_DataTransferMode = sp.getInt("pref_networkTypeTripDataFlag", 2);
            Trip_CaptureMode = sp.getInt("pref_captureTypeTripDataFlag", 0);
        }
        tripContentValues.put("data_transfer_mode", Integer.toString(Trip_DataTransferMode));
        tripContentValues.put("trip_capture_mode", Integer.toString(Trip_CaptureMode));
        tripContentValues.put("event_video_params", Arrays.toString(new String[]{Integer.toString(this.eventVideoMode), Integer.toString(this.eventVideoWidth), Integer.toString(this.eventVideoHeight), Integer.toString(this.eventVideoBitrate)}));
        tripContentValues.put("sensor_long_term_val", Arrays.toString(this.sensorLongTermValues));
        if (AppConfig.frontCamEnabled) {
            tripContentValues.put("frontCamEventVideoParams", Arrays.toString(new String[]{Integer.toString(this.frontCamMode), Integer.toString(this.frontCamWidth), Integer.toString(this.frontCamHeight), Integer.toString(this.frontCamBitrate)}));
        }
        if (!AppConfig.wifiDashCameraMode) {
            tripContentValues.put("rearCamSensorParams", Arrays.toString(this.rearCamParams));
        }
        tripContentValues.put("sign_long_term_val", Arrays.toString(this.signLongTermValues));
        this.tgLongTermValues[3] = Integer.toString(this.targetWidth);
        this.tgLongTermValues[4] = Integer.toString(this.targetHeight);
        tripContentValues.put("tg_long_term_val", Arrays.toString(this.tgLongTermValues));
        tripContentValues.put("frm_value", Arrays.toString(this.frameValues));
        tripContentValues.put("row_upload_status", 0);
        tripContentValues.put("can_delete", 0);
        tripContentValues.put("merged_status", 0);
        // retry false: if the trip row is missing, nothing is inserted.
        updateTripTable(this.docName, tripContentValues, false);
        // Every call in this class passes startPostTask true, so unflushedCount is cleared and
        // flushPending set on each flush.
        this.unflushedCount += length;
        if (startPostTask || this.unflushedCount == 40) {
            this.unflushedCount = 0;
            this.flushPending = true;
        }
        // The owner is told about pending data only after a trip has 800 or more events and the
        // payload is not "binFile" in any case; a flush at eventCounter 799, for example, returns
        // here. Without an owner, event -3000 is fired when a callback is registered.
        if (binFileOrEvent.equalsIgnoreCase("binFile") || this.eventCounter < 800) {
            return;
        }
        if (notifyOwner() != 0 && DriverMonitor.eventCallback != null) {
            DriverMonitor.fireEvent(-3000, 0, 0);
        }
    }

    /**
     * collectStats runs first on the caller's thread. stopNative true closes synchronously and
     * leaves tripActive set, so events keep arriving; otherwise the close is queued on
     * eventWriteExecutor, and done synchronously under eventLock if the pool rejects it.
     */
    final void closeTrip(String stopTime, long timestamp, boolean stopNative) {
        collectStats();
        if (stopNative) {
            synchronized (this.eventLock) {
                closeTripInternal(stopTime, timestamp, true);
            }
            return;
        }
        try {
            new EventWriteTask(this, false, 0, stopTime, timestamp, -1, 2, "close").executeOnExecutor(this.eventWriteExecutor, new Void[0]);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
            synchronized (this.eventLock) {
                closeTripInternal(stopTime, timestamp, false);
            }
        }
    }

    /**
     * Returns -1 without an owner and 0 after calling onPendingData.
     */
    private int notifyOwner() {
        AppConfig appConfig = this.owner;
        if (appConfig == null) {
            return -1;
        }
        appConfig.onPendingData();
        return 0;
    }

    /**
     * Writes the buffered events of the buffer being filled, flips the buffer, and stores the
     * final trip values with processing_stage and c_tripEndFlag set to 1; if that update changed a
     * row, it queues an upload of this trip. The two branches build the same values, but only the
     * one that wrote events updates event_counter.
     */
    private void closeTripInternal(String stopTime, long timestamp, boolean stopNative) {
        int eventIndex;
        List<ContentValues> eventRows;
        long updatedRows;
        if (this.enabled) {
            // stopNative true keeps tripActive, so the trip goes on after this checkpoint.
            if (!stopNative) {
                this.tripActive = false;
                this.dirtyFlag = true;
            }
            // The buffer currently being filled is the one written here; flipping makes the next
            // addEvent use the other list.
            if (this.useSecondaryBuffer) {
                eventIndex = this.eventBufferIndex;
                eventRows = this.primaryEventRows;
                this.useSecondaryBuffer = false;
            } else {
                eventIndex = this.eventBufferIndex;
                eventRows = this.secondaryEventRows;
                this.useSecondaryBuffer = true;
            }
            // Without a docName, as before any startTrip, nothing is written and no upload is
            // queued; unflushedCount is still cleared below.
            if (this.docName != null) {
                ContentValues tripContentValues = new ContentValues();
                ensureDatabase();
                // The loop reads eventBufferIndex, which equals eventIndex here because every
                // caller holds eventLock.
                if (eventIndex > 0) {
                    int eventCount = this.eventBufferIndex;
                    for (int i = 0; i < eventCount; i++) {
                        this.eventSequence.incrementAndGet();
                        ContentValues contentValues = eventRows.get(i);
                        contentValues.put("row_upload_status", 0);
                        contentValues.put("can_delete", 0);
                        contentValues.put("merged_status", 0);
                        try {
                            if (this.database.insertOrThrow("event_table", null, contentValues) == -1L) {
                                new StringBuilder("Trip insert doc failed [@closeTrip] : ").append(this.docName);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            new StringBuilder("***************[@closeTrip event insert Failed]").append(contentValues.get("event_counter"));
                        }
                    }
                    tripContentValues.put("event_counter", String.format(AppConfig.locale, "%d", Integer.valueOf(this.eventSequence.get())));
                    // Unlike a flush, the close stores the stopTime argument rather than the
                    // current time.
                    tripContentValues.put("stop_time", stopTime);
                    tripContentValues.put("trip_rating", String.valueOf(this.tripRating));
                    tripContentValues.put("abc_score", String.valueOf(this.abcScore));
                    tripContentValues.put("bumpiness_score", String.valueOf(this.bumpinessScore));
                    tripContentValues.put("speed_rating", String.valueOf(this.speedRating));
                    tripContentValues.put("distraction_rating", String.valueOf(this.distractionRating));
                    // processing_stage and c_tripEndFlag become 1 only at a close; flushes leave
                    // the 0 written at start.
                    tripContentValues.put("processing_stage", Byte.toString((byte) 1));
                    tripContentValues.put("c_tripEndFlag", Byte.toString((byte) 1));
                    tripContentValues.put("num_attachment_counter", Long.valueOf(this.attachmentCounter));
                    tripContentValues.put("trip_device_mount_mode", Byte.toString(this.deviceMountMode));
                    tripContentValues.put("camera_option", Byte.toString(AppConfig.cameraOption));
                    this.ucValues[0] = Float.toString(this.ucThresholdC);
                    this.ucValues[1] = Float.toString(this.ucThresholdD);
                    this.ucValues[2] = Float.toString(this.ucThresholdB);
                    this.ucValues[3] = Float.toString(this.ucThresholdE);
                    this.ucValues[4] = Float.toString(this.sensorScore);
                    this.ucValues[5] = Float.toString(this.ucScaleFactor);
                    this.ucValues[6] = Float.toString(this.ucThresholdA);
                    this.ucValues[7] = Boolean.toString(AppConfig.ucEnabled);
                    this.ucValues[8] = Float.toString(this.ucMultiplier);
                    this.ucValues[9] = Integer.toString(this.ucModeFlag);
                    tripContentValues.put("uc_values", Arrays.toString(this.ucValues));
                    tripContentValues.put("tg_events_count", Integer.toString(tgEventsCount));
                    if (AppConfig.wifiDashCameraMode) {
                        tripContentValues.put("wifi_cam_connection_params", Arrays.toString(new String[]{this.wifiCamInfo1, this.wifiCamInfo2, this.wifiCamInfo5, this.wifiCamInfo4, this.wifiCamInfo6, this.wifiCamInfo7, this.wifiCamInfo8, this.wifiCamInfo9, this.wifiCamInfo10, this.wifiCamInfo11, this.wifiCamInfo12, this.wifiCamInfo13, this.wifiCamParamR, this.wifiCamParamS, this.wifiCamInfo3, this.wifiCamSerialArr[0], this.wifiCamSerialNumArr[0]}));
                        tripContentValues.put("wifi_cam_serial_num", this.wifiCamSerialNumArr[0]);
                        tripContentValues.put("wifi_stream_enc_params", Arrays.toString(this.wifiStreamEncParams));
                        tripContentValues.put("wifi_stream_skipInstance", Arrays.toString(this.wifiStreamSkipInstance));
                        tripContentValues.put("wifi_stream_stats", Arrays.toString(this.wifiStreamStats));
                        tripContentValues.put("wifi_total_stream_skip_val", Arrays.toString(this.wifiTotalStreamSkip));
                    }
                    tripContentValues.put("organization_account_code", this.organizationAccountCode);
                    tripContentValues.put("driver_name", this.driverName);
                    tripContentValues.put("device_id", this.deviceId);
                    tripContentValues.put("vehicle_id", this.vehicleId);
                    tripContentValues.put("trip_distance", Float.toString(this.tripDistance));
                    tripContentValues.put("encoder_color_format", Integer.toString(this.encoderColorFormat));
                    tripContentValues.put("decoder_color_format", Integer.toString(this.decoderColorFormat));
                    // data_pending_to_tx is refreshed at the close, which flushes do not do.
                    int pushPackItemsRem = -1;
                    Context ctx = this.context;
                    if (ctx != null) {
                        SharedPreferences sharedPreferences = ctx.getSharedPreferences("numDataToTxPref", Context.MODE_PRIVATE);
                        if (sharedPreferences == null || !sharedPreferences.getBoolean("pref_numDataToTxFlag", false)) {
                            pushPackItemsRem = -1;
                        } else {
                            pushPackItemsRem = sharedPreferences.getInt("pref_NumDataToTx", -1);
                        }
                    }
                    tripContentValues.put("data_pending_to_tx", Integer.valueOf(pushPackItemsRem));
                    SharedPreferences sp = this.context.getApplicationContext().getSharedPreferences("LM_rememberInfo", Context.MODE_PRIVATE);
                    int Trip_DataTransferMode = 2;
                    int Trip_CaptureMode = 0;
                    if (sp != null) {
                        Trip_DataTransferMode = sp.getInt("pref_networkTypeTripDataFlag", 2);
                        Trip_CaptureMode = sp.getInt("pref_captureTypeTripDataFlag", 0);
                    }
                    tripContentValues.put("data_transfer_mode", Integer.toString(Trip_DataTransferMode));
                    tripContentValues.put("trip_capture_mode", Integer.toString(Trip_CaptureMode));
                    tripContentValues.put("event_video_params", Arrays.toString(new String[]{Integer.toString(this.eventVideoMode), Integer.toString(this.eventVideoWidth), Integer.toString(this.eventVideoHeight), Integer.toString(this.eventVideoBitrate)}));
                    tripContentValues.put("sensor_long_term_val", Arrays.toString(this.sensorLongTermValues));
                    if (AppConfig.frontCamEnabled) {
                        tripContentValues.put("frontCamEventVideoParams", Arrays.toString(new String[]{Integer.toString(this.frontCamMode), Integer.toString(this.frontCamWidth), Integer.toString(this.frontCamHeight), Integer.toString(this.frontCamBitrate)}));
                    }
                    if (!AppConfig.wifiDashCameraMode) {
                        tripContentValues.put("rearCamSensorParams", Arrays.toString(this.rearCamParams));
                    }
                    tripContentValues.put("sign_long_term_val", Arrays.toString(this.signLongTermValues));
                    this.tgLongTermValues[3] = Integer.toString(this.targetWidth);
                    this.tgLongTermValues[4] = Integer.toString(this.targetHeight);
                    tripContentValues.put("tg_long_term_val", Arrays.toString(this.tgLongTermValues));
                    tripContentValues.put("frm_value", Arrays.toString(this.frameValues));
                    tripContentValues.put("rec_serv_thread_state", Arrays.toString(new String[]{Integer.toString(AppConfig.threadStateA), Integer.toString(AppConfig.threadStateB), Integer.toString(AppConfig.threadStateC), Integer.toString(AppConfig.threadStateD), Integer.toString(AppConfig.threadStateE)}));
                    tripContentValues.put("row_upload_status", 0);
                    tripContentValues.put("can_delete", 0);
                    tripContentValues.put("merged_status", 0);
                    updatedRows = updateTripTable(this.docName, tripContentValues, false);
                    // Only this branch resets the index; in the other one it is already 0.
                    this.eventBufferIndex = 0;
                } else {
                    tripContentValues.put("stop_time", stopTime);
                    tripContentValues.put("trip_rating", String.valueOf(this.tripRating));
                    tripContentValues.put("abc_score", String.valueOf(this.abcScore));
                    tripContentValues.put("bumpiness_score", String.valueOf(this.bumpinessScore));
                    tripContentValues.put("speed_rating", String.valueOf(this.speedRating));
                    tripContentValues.put("distraction_rating", String.valueOf(this.distractionRating));
                    tripContentValues.put("processing_stage", Byte.toString((byte) 1));
                    tripContentValues.put("c_tripEndFlag", Byte.toString((byte) 1));
                    tripContentValues.put("num_attachment_counter", Long.valueOf(this.attachmentCounter));
                    tripContentValues.put("trip_device_mount_mode", Byte.toString(this.deviceMountMode));
                    tripContentValues.put("camera_option", Byte.toString(AppConfig.cameraOption));
                    this.ucValues[0] = Float.toString(this.ucThresholdC);
                    this.ucValues[1] = Float.toString(this.ucThresholdD);
                    this.ucValues[2] = Float.toString(this.ucThresholdB);
                    this.ucValues[3] = Float.toString(this.ucThresholdE);
                    this.ucValues[4] = Float.toString(this.sensorScore);
                    this.ucValues[5] = Float.toString(this.ucScaleFactor);
                    this.ucValues[6] = Float.toString(this.ucThresholdA);
                    this.ucValues[7] = Boolean.toString(AppConfig.ucEnabled);
                    this.ucValues[8] = Float.toString(this.ucMultiplier);
                    this.ucValues[9] = Integer.toString(this.ucModeFlag);
                    tripContentValues.put("uc_values", Arrays.toString(this.ucValues));
                    tripContentValues.put("tg_events_count", Integer.toString(tgEventsCount));
                    if (AppConfig.wifiDashCameraMode) {
                        tripContentValues.put("wifi_cam_connection_params", Arrays.toString(new String[]{this.wifiCamInfo1, this.wifiCamInfo2, this.wifiCamInfo5, this.wifiCamInfo4, this.wifiCamInfo6, this.wifiCamInfo7, this.wifiCamInfo8, this.wifiCamInfo9, this.wifiCamInfo10, this.wifiCamInfo11, this.wifiCamInfo12, this.wifiCamInfo13, this.wifiCamParamR, this.wifiCamParamS, this.wifiCamInfo3, this.wifiCamSerialArr[0], this.wifiCamSerialNumArr[0]}));
                        tripContentValues.put("wifi_cam_serial_num", this.wifiCamSerialNumArr[0]);
                        tripContentValues.put("wifi_stream_enc_params", Arrays.toString(this.wifiStreamEncParams));
                        tripContentValues.put("wifi_stream_skipInstance", Arrays.toString(this.wifiStreamSkipInstance));
                        tripContentValues.put("wifi_stream_stats", Arrays.toString(this.wifiStreamStats));
                        tripContentValues.put("wifi_total_stream_skip_val", Arrays.toString(this.wifiTotalStreamSkip));
                    }
                    tripContentValues.put("organization_account_code", this.organizationAccountCode);
                    tripContentValues.put("driver_name", this.driverName);
                    tripContentValues.put("device_id", this.deviceId);
                    tripContentValues.put("vehicle_id", this.vehicleId);
                    tripContentValues.put("trip_distance", Float.toString(this.tripDistance));
                    tripContentValues.put("encoder_color_format", Integer.toString(this.encoderColorFormat));
                    tripContentValues.put("decoder_color_format", Integer.toString(this.decoderColorFormat));
                    int pushPackItemsRem = -1;
                    Context ctx = this.context;
                    if (ctx != null) {
                        SharedPreferences sharedPreferences = ctx.getSharedPreferences("numDataToTxPref", Context.MODE_PRIVATE);
                        if (sharedPreferences == null || !sharedPreferences.getBoolean("pref_numDataToTxFlag", false)) {
                            pushPackItemsRem = -1;
                        } else {
                            pushPackItemsRem = sharedPreferences.getInt("pref_NumDataToTx", -1);
                        }
                    }
                    tripContentValues.put("data_pending_to_tx", Integer.valueOf(pushPackItemsRem));
                    SharedPreferences sp = this.context.getApplicationContext().getSharedPreferences("LM_rememberInfo", Context.MODE_PRIVATE);
                    int Trip_DataTransferMode = 2;
                    int Trip_CaptureMode = 0;
                    if (sp != null) {
                        Trip_DataTransferMode = sp.getInt("pref_networkTypeTripDataFlag", 2);
                        Trip_CaptureMode = sp.getInt("pref_captureTypeTripDataFlag", 0);
                    }
                    tripContentValues.put("data_transfer_mode", Integer.toString(Trip_DataTransferMode));
                    tripContentValues.put("trip_capture_mode", Integer.toString(Trip_CaptureMode));
                    tripContentValues.put("event_video_params", Arrays.toString(new String[]{Integer.toString(this.eventVideoMode), Integer.toString(this.eventVideoWidth), Integer.toString(this.eventVideoHeight), Integer.toString(this.eventVideoBitrate)}));
                    tripContentValues.put("sensor_long_term_val", Arrays.toString(this.sensorLongTermValues));
                    if (AppConfig.frontCamEnabled) {
                        tripContentValues.put("frontCamEventVideoParams", Arrays.toString(new String[]{Integer.toString(this.frontCamMode), Integer.toString(this.frontCamWidth), Integer.toString(this.frontCamHeight), Integer.toString(this.frontCamBitrate)}));
                    }
                    if (!AppConfig.wifiDashCameraMode) {
                        tripContentValues.put("rearCamSensorParams", Arrays.toString(this.rearCamParams));
                    }
                    tripContentValues.put("sign_long_term_val", Arrays.toString(this.signLongTermValues));
                    this.tgLongTermValues[3] = Integer.toString(this.targetWidth);
                    this.tgLongTermValues[4] = Integer.toString(this.targetHeight);
                    tripContentValues.put("tg_long_term_val", Arrays.toString(this.tgLongTermValues));
                    tripContentValues.put("frm_value", Arrays.toString(this.frameValues));
                    tripContentValues.put("rec_serv_thread_state", Arrays.toString(new String[]{Integer.toString(AppConfig.threadStateA), Integer.toString(AppConfig.threadStateB), Integer.toString(AppConfig.threadStateC), Integer.toString(AppConfig.threadStateD), Integer.toString(AppConfig.threadStateE)}));
                    tripContentValues.put("row_upload_status", 0);
                    tripContentValues.put("can_delete", 0);
                    tripContentValues.put("merged_status", 0);
                    updatedRows = updateTripTable(this.docName, tripContentValues, false);
                }
                // The post uses readLocalTrips false and no JSON, so PostTripTask merges unmerged
                // trips and events, then posts only this trip's document and its event documents.
                if (updatedRows > 0) {
                    startPostTask(false, null, true, stopNative, timestamp, this.docName);
                }
            }
            this.unflushedCount = 0;
        }
    }

    /**
     * Returns c_trip_json of the given trip's unuploaded trip document, or null; uploadTripDocs
     * uses it after a close.
     */
    private String findPendingEventJsonForTrip(String tripDoc) {
        String json = null;
        Cursor rs = null;
        String selectQuery = "SELECT * FROM trip_event_merged where c_event_json = \"null\" and row_upload_status == 0 and c_trip_id = \"" + tripDoc + "\"";
        try {
            ensureDatabase();
            rs = this.database.rawQuery(selectQuery, null);
            if (rs.getCount() > 0) {
                rs.moveToFirst();
                json = getCursorString(rs, "c_trip_json");
            }
            closeCursor(rs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(rs);
        }
        return json;
    }

    /**
     * Returns c_event_json of one unuploaded event document of the given trip, or null;
     * uploadEventDocs uses it after a close.
     */
    private String findPendingTripJsonForTrip(String tripDoc) {
        String json = null;
        Cursor rs = null;
        String selectQuery = "SELECT * FROM trip_event_merged where c_trip_json = \"null\" and row_upload_status == 0 and c_trip_id = \"" + tripDoc + "\" LIMIT 1 ";
        try {
            ensureDatabase();
            rs = this.database.rawQuery(selectQuery, null);
            if (rs.getCount() > 0) {
                rs.moveToFirst();
                String eventJson = getCursorString(rs, "c_event_json");
                if (eventJson != null) {
                    json = eventJson.toString();
                }
            }
            closeCursor(rs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(rs);
        }
        return json;
    }

    /**
     * Argument mapping: postTrip becomes readLocalTrips, tripDetails the JSON text, postEvents
     * readEvents, closeTrip mergeTrips and timestamp sourceTimeMillis. If postExecutor rejects the
     * task this pass is skipped and the rows stay pending for a later one.
     */
    private void startPostTask(boolean postTrip, String tripDetails, boolean postEvents, boolean closeTrip, long timestamp, String sourceDocName) {
        this.postTask = new PostTripTask(this, postTrip, tripDetails, postEvents, closeTrip, timestamp, sourceDocName);
        try {
            this.postTask.executeOnExecutor(this.postExecutor, new Void[0]);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same key mapping as tripToJson, read from the cursor's current row; getString returns
     * INTEGER columns as text and NULL columns as null, which leaves the key out.
     */
    private static JSONObject cursorToTripJson(Cursor rs) {
        JSONObject json = new JSONObject();
        try {
            json.put("_id", getCursorString(rs, "doc_name"));
            json.put("DecoderColorFormat", getCursorString(rs, "decoder_color_format"));
            json.put("numOfTGEventCallbacks", getCursorString(rs, "tg_events_count"));
            json.put("signLongTermVal", getCursorString(rs, "sign_long_term_val"));
            json.put("wifiCamConnectionParams", parseJsonArray(getCursorString(rs, "wifi_cam_connection_params")));
            json.put("cameraOption", getCursorString(rs, "camera_option"));
            json.put("speedRating", getCursorString(rs, "speed_rating"));
            json.put("AppVersionId", getCursorString(rs, "app_version_Id"));
            json.put("Driver-id", getCursorString(rs, "driver_id"));
            json.put("arrayLength", getCursorString(rs, "event_counter"));
            json.put("frmValue_0", getCursorString(rs, "frm_value"));
            json.put("DeviceMounted", getCursorString(rs, "trip_device_mount_mode"));
            json.put("signPackValue", getCursorString(rs, "sign_pack_value"));
            json.put("StopTime", getCursorString(rs, "stop_time"));
            json.put("tripDuration", getCursorString(rs, "trip_duration"));
            json.put("numAttachmentCounter", getCursorString(rs, "num_attachment_counter"));
            json.put("androidDeviceID", getCursorString(rs, "android_device_ID"));
            json.put("description", getCursorString(rs, "input_file_name"));
            json.put("Android-Version", getCursorString(rs, "and_version"));
            json.put("deviceId", getCursorString(rs, "device_id"));
            json.put("functionMode", getCursorString(rs, "function_mode"));
            json.put("OrganizationAccountCode", getCursorString(rs, "organization_account_code"));
            json.put("tripDistance", getCursorString(rs, "trip_distance"));
            json.put("wifiDashCameraMode", getCursorString(rs, "wifi_dash_camera_mode"));
            json.put("UCValues", getCursorString(rs, "uc_values"));
            json.put("EncoderColorFormat", getCursorString(rs, "encoder_color_format"));
            json.put("skippedProcessing", getCursorString(rs, "skipped_processing"));
            json.put("binToAmazon", getCursorString(rs, "bin_to_amazon"));
            json.put("distractionRating", getCursorString(rs, "distraction_rating"));
            json.put("wifiStreamSkipInstance", getCursorString(rs, "wifi_stream_skipInstance"));
            json.put("EventVideoParams", getCursorString(rs, "event_video_params"));
            json.put("AppVersionName", getCursorString(rs, "app_version_name"));
            json.put("vehicleId", getCursorString(rs, "vehicle_id"));
            json.put("assetID", getCursorString(rs, "vehicle_id"));
            json.put("Date", getCursorString(rs, "trip_date"));
            json.put("sensorLongTermVal", getCursorString(rs, "sensor_long_term_val"));
            json.put("tripDeviceMountMode", getCursorString(rs, "trip_device_mount_mode"));
            json.put("dataFile", getCursorString(rs, "data_file"));
            json.put("autoStartMode", getCursorString(rs, "auto_start_mode"));
            json.put("wifiStreamEncParams", getCursorString(rs, "wifi_stream_enc_params"));
            json.put("dutyType", getCursorString(rs, "vehicle_type"));
            json.put("Car-Make", getCursorString(rs, "car_make"));
            json.put("bumpinessRating", getCursorString(rs, "bumpiness_score"));
            json.put("eventFile", getCursorString(rs, "event_file"));
            json.put("wifiCamSerialNum", getCursorString(rs, "wifi_cam_serial_num"));
            json.put("ABCRating", getCursorString(rs, "abc_score"));
            json.put("StartTime", getCursorString(rs, "start_time"));
            json.put("tgLongTermVal", getCursorString(rs, "tg_long_term_val"));
            json.put("engineType", getCursorString(rs, "engine_type"));
            json.put("tripEndFlag", getCursorString(rs, "c_tripEndFlag"));
            json.put("tripCaptureMode", getCursorString(rs, "trip_capture_mode"));
            json.put("vehicleMode", getCursorString(rs, "vehicle_mode"));
            json.put("sensorVal", getCursorString(rs, "sensor_val"));
            json.put("processingStage", getCursorString(rs, "processing_stage"));
            json.put("DriverRating", getCursorString(rs, "dvr_rating"));
            json.put("Device-IMEI", getCursorString(rs, "device_imei"));
            json.put("timeZoneVal", getCursorString(rs, "time_zone_val"));
            json.put("wifiStreamStats", getCursorString(rs, "wifi_stream_stats"));
            json.put("dataTransferMode", getCursorString(rs, "data_transfer_mode"));
            json.put("HBADASParams", getCursorString(rs, "hb_adas_param"));
            json.put("HAADASParams", getCursorString(rs, "ha_adas_params"));
            json.put("HCADASParams", getCursorString(rs, "cornering_adas_params"));
            json.put("LDWADASParams", getCursorString(rs, "ldw_adas_params"));
            json.put("LDADASParams", getCursorString(rs, "ld_adas_params"));
            json.put("TGADASParams", getCursorString(rs, "tg_adas_params"));
            json.put("TrafficSignADASParams", getCursorString(rs, "traffic_sign_adas_params"));
            json.put("STOPSignADASParams", getCursorString(rs, "stop_sign_adas_params"));
            json.put("EVADASParams", getCursorString(rs, "eva_adas_params"));
            json.put("EIADASParams", getCursorString(rs, "ei_adas_params"));
            json.put("FCADASParams", getCursorString(rs, "fc_adas_params"));
            json.put("AppPackageName", getCursorString(rs, "app_package_name"));
            json.put("AppInstallTime", getCursorString(rs, "app_install_time"));
            json.put("AppUpdateTime", getCursorString(rs, "app_update_time"));
            json.put("dataPendingToTx", getCursorString(rs, "data_pending_to_tx"));
            json.put("FrontCamEventVideoParams", getCursorString(rs, "frontCamEventVideoParams"));
            json.put("Code-Version", getCursorString(rs, "code_version"));
            json.put("wifiTotalStreamSkipVal", getCursorString(rs, "wifi_total_stream_skip_val"));
            json.put("TripRating", getCursorString(rs, "trip_rating"));
            json.put("Device-Model", getCursorString(rs, "dev_model"));
            json.put("customerName", getCursorString(rs, "customer_name"));
            json.put("loginName", getCursorString(rs, "login_name"));
            json.put("recServThreadStateAtInitiate", getCursorString(rs, "rec_serv_thread_state_at_initiate"));
            json.put("recServThreadState", getCursorString(rs, "rec_serv_thread_state"));
            json.put("tripContinuationVal", getCursorString(rs, "trip_continuation_val"));
            json.put("lastReboot", getCursorString(rs, "last_reboot"));
            json.put("simSerialNumber", getCursorString(rs, "sim_serial_number"));
            json.put("DriverName", getCursorString(rs, "driver_name"));
            json.put("rearCamSensorParams", getCursorString(rs, "rearCamSensorParams"));
            Map<String, String> fsKeys = parseKeyValueMap(getCursorString(rs, "frame_set"));
            if (fsKeys != null) {
                putAllFields(json, fsKeys);
            }
            Map<String, String> bsrKeys = parseKeyValueMap(getCursorString(rs, "c_frameSet_driver_details"));
            if (bsrKeys != null) {
                putAllFields(json, bsrKeys);
            }
            json.put("timeOfException", getCursorString(rs, "time_of_exception"));
            json.put("exceptionDetails", getCursorString(rs, "exception_details"));
            json.put("timeOfH264FileGen", getCursorString(rs, "time_of_h264_file_gen"));
            json.put("rawStreamDetails", getCursorString(rs, "raw_stream_details"));
            json.put("timeOfDiagnosticFileGen", getCursorString(rs, "time_of_diagnostic_file_gen"));
            json.put("AnomalyADASParams", getCursorString(rs, "anomaly_adas_params"));
            json.put("diagnosticFileDetails", getCursorString(rs, "diagnostic_file_details"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * getColumnIndex returns -1 for a column missing from the result set, and getString then
     * throws; callers select every column they read.
     */
    private static String getCursorString(Cursor rs, String columnName) {
        return rs.getString(rs.getColumnIndex(columnName));
    }

    /**
     * Stops the trip, empties the three static slots so the getters fall back to AppConfig, drops
     * the event buffers and counter, lets the pools' core threads end after 10 idle seconds, and
     * closes the database. Tasks still queued keep running, and ensureDatabase reopens the
     * database for any that touch it.
     */
    final void releaseResources() {
        if (this.enabled) {
            this.tripActive = false;
            negativeInstanceRef = null;
            defaultInstanceRef = null;
            eventInstanceRef = null;
            this.eventSequence = null;
            for (int i = 0; i < 40; i++) {
                this.primaryEventRows.add(null);
                this.secondaryEventRows.add(null);
            }
            this.primaryEventRows = null;
            this.secondaryEventRows = null;
            ((ThreadPoolExecutor) this.eventWriteExecutor).allowCoreThreadTimeOut(true);
            ((ThreadPoolExecutor) this.postExecutor).allowCoreThreadTimeOut(true);
            ((ThreadPoolExecutor) this.sharedExecutor).allowCoreThreadTimeOut(true);
            ((ThreadPoolExecutor) this.authExecutor).allowCoreThreadTimeOut(true);
            // The handle is closed before its helper, and both are nulled so ensureDatabase can
            // build them again.
            SQLiteDatabase db = this.database;
            if (db != null) {
                db.close();
                this.database = null;
            }
            SensorDbHelper sensorDbHelper = this.tripDb;
            if (sensorDbHelper != null) {
                sensorDbHelper.close();
                this.tripDb = null;
            }
        }
    }

    // Returns 1 on success, -1 on failure and -2 when uploading should pause.
    private int postTripDetails(String mJson) {
        // Posts one trip document with the stored token. A 201 reply with ok true marks the trip's
        // document row and then its trip_table row uploaded and returns 1; ok false returns -1,
        // 403 starts a token request that re-posts on success and returns -2, any other status
        // returns -2, and any exception returns -1.
        HttpURLConnection urlConnection = null;
        int status;
        try {
            // The base address comes from the system property dalladex.lib.tripApiUrl, with a
            // built-in default.
            URL url = new URL(System.getProperty("dalladex.lib.tripApiUrl", "https://api.tripsync.example") + "/trip/details");
            // On KITKAT and older, TlsSocketFactory is installed as the process-wide default for
            // every HttpsURLConnection created afterwards, not just this one.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
            }
            urlConnection = (HttpURLConnection) url.openConnection();
            // Reads time out after 10 seconds and connects after 15; either surfaces as an
            // exception and returns -1.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("x-access-token", getAccessToken());
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            // getOutputStream connects implicitly, so the body is sent before the explicit
            // connect, which then has nothing left to do.
            OutputStream fStream = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fStream, "UTF-8"));
            writer.write(mJson);
            writer.flush();
            writer.close();
            fStream.close();
            urlConnection.connect();
            status = urlConnection.getResponseCode();
            switch (status) {
                case HttpURLConnection.HTTP_CREATED:
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    try {
                        while (true) {
                            String line = reader.readLine();
                            if (line == null) {
                                break;
                            }
                            sb.append(line);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Throwable th) {
                        reader.close();
                        throw th;
                    }
                    reader.close();
                    // The reply must be a JSON object; unparsable text throws and returns -1 even
                    // though the server answered 201.
                    JSONObject resJson = new JSONObject(sb.toString());
                    if (resJson.getBoolean("ok")) {
                        String uploadedDocName = resJson.getString("id");
                        if (uploadedDocName != null) {
                            ContentValues cv = new ContentValues();
                            cv.put("row_upload_status", 1);
                            long tripRows = -1L;
                            // The trip row is marked only after its document row was, so
                            // trip_table never shows a trip uploaded while its document still
                            // waits.
                            long mergedRows = updateMergedTable(uploadedDocName, cv);
                            if (mergedRows > 0) {
                                tripRows = updateTripTable(uploadedDocName, cv, false);
                            }
                            if (tripRows != 1 || mergedRows != 1) {
                                new StringBuilder("Something is wrong at upDateTripTableOnSuccess[???] : ").append(tripRows).append("; ").append(mergedRows);
                            }
                        }
                        status = 1;
                    } else {
                        status = -1;
                    }
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    // A refused token is replaced in the background and this pass stops; the new
                    // token then triggers postTrip.
                    startAuth(true);
                    status = -2;
                    break;
                default:
                    status = -2;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = -1;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return status;
    }

    /**
     * null when no token has been stored; the upload helpers skip posting in that case.
     */
    private String getAccessToken() {
        SharedPreferences sharedPreferences = this.tokenPrefs;
        if (sharedPreferences != null) {
            return sharedPreferences.getString("x-access-token", null);
        }
        return null;
    }

    /**
     * Builds IN-list placeholders for bound arguments: 3 gives "?,?,?", whose length 2 × 3 − 1 = 5
     * is the initial capacity. count 0 or less throws RuntimeException; markEventsMerged checks
     * for an empty list first, and from markEventsUploaded the throw ends postEventDetails with
     * -1.
     */
    private static String buildPlaceholders(int count) {
        if (count <= 0) {
            throw new RuntimeException("No placeholders");
        }
        StringBuilder sb = new StringBuilder((count << 1) - 1);
        sb.append("?");
        for (int index = 1; index < count; index++) {
            sb.append(",?");
        }
        return sb.toString();
    }

    /**
     * Sets merged_status 1 on the listed event rows of one trip; a null or empty list returns -1
     * without touching the database. Lists hold at most 50 counters, well within SQLite's
     * bound-argument limit.
     */
    private long markEventsMerged(ArrayList<String> eventCountersList, String tripDocName) {
        long numRows = -1L;
        if (eventCountersList != null && eventCountersList.size() > 0) {
            ContentValues cv = new ContentValues();
            cv.put("merged_status", 1);
            int totalEvents = eventCountersList.size();
            String[] eventCounters = eventCountersList.toArray(new String[totalEvents]);
            numRows = this.database.update("event_table", cv, "event_counter IN (" + buildPlaceholders(totalEvents) + ") and doc_name = \"" + tripDocName + "\"", eventCounters);
        }
        return numRows;
    }

    // Returns 1 on success, -1 on failure and -2 when uploading should pause.
    private int postEventDetails(String mJson) {
        HttpURLConnection urlConnection = null;
        int status;
        try {
            URL url = new URL(System.getProperty("dalladex.lib.tripApiUrl", "https://api.tripsync.example") + "/trip/events");
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
            }
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("x-access-token", getAccessToken());
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            OutputStream fStream = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fStream, "UTF-8"));
            writer.write(mJson);
            writer.flush();
            writer.close();
            fStream.close();
            urlConnection.connect();
            status = urlConnection.getResponseCode();
            switch (status) {
                case HttpURLConnection.HTTP_CREATED:
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    try {
                        while (true) {
                            String line = reader.readLine();
                            if (line == null) {
                                break;
                            }
                            sb.append(line);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Throwable th) {
                        reader.close();
                        throw th;
                    }
                    reader.close();
                    JSONObject resJson = new JSONObject(sb.toString());
                    if (resJson.getBoolean("ok")) {
                        // getJSONArray and getString throw when the keys are missing, which ends
                        // in the catch below with -1.
                        JSONArray eventCounters = resJson.getJSONArray("eventCounters");
                        String tripDocName = resJson.getString("id");
                        if (eventCounters != null && tripDocName != null) {
                            markEventsUploaded(eventCounters, tripDocName);
                        }
                        status = 1;
                    } else {
                        status = -1;
                    }
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    startAuth(true);
                    status = -2;
                    break;
                default:
                    status = -2;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = -1;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return status;
    }

    /**
     * Marks the acknowledged event document rows, then the event rows, uploaded. whereArgs holds
     * the counters followed by the trip name; counters "41" and "42" of trip T give ["41", "42",
     * "T"], matching a document whose first counter is 41 and both event rows. Event rows are
     * marked only if a document row matched, and a JSONException on any element marks nothing.
     */
    private void markEventsUploaded(JSONArray eventCountersArray, String tripDocName) {
        if (eventCountersArray != null) {
            int totalEvents = eventCountersArray.length();
            String[] eventCounters = new String[totalEvents];
            int status = 1;
            for (int index = 0; index < totalEvents; index++) {
                try {
                    eventCounters[index] = (String) eventCountersArray.get(index);
                } catch (JSONException e) {
                    e.printStackTrace();
                    status = -1;
                }
            }
            if (status == 1) {
                ContentValues cv = new ContentValues();
                cv.put("row_upload_status", 1);
                String[] whereArgs = Arrays.copyOf(eventCounters, totalEvents + 1);
                whereArgs[totalEvents] = tripDocName;
                if (this.database.update("trip_event_merged", cv, "c_trip_json = \"null\" and c_event_id IN (" + buildPlaceholders(totalEvents) + ") and c_trip_id = ?", whereArgs) > 0) {
                    this.database.update("event_table", cv, "event_counter IN (" + buildPlaceholders(totalEvents) + ") and doc_name = ?", whereArgs);
                }
            }
            eventCountersArray.length();
        }
    }

    /**
     * Requests a token for the login name stored in DB_login; a null name is dropped by org.json,
     * so the body is {}. 200 stores the token, clears authRequired and, when retryPost is set,
     * calls postTrip; 401 returns 0 and leaves the flag startAuth set; 500 sets the flag and
     * returns 0; any other status returns -1 with the flag set, and an exception returns -1.
     * Without login preferences it returns -1 at once.
     */
    private int authenticate(boolean retryPost) {
        SharedPreferences sharedPreferences = this.loginPrefs;
        if (sharedPreferences == null) {
            return -1;
        }
        String userName = sharedPreferences.getString("login_name_accessToken", null);
        JSONObject createAuthJson = new JSONObject();
        try {
            createAuthJson.put("username", userName);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        HttpURLConnection urlConnection = null;
        int status;
        try {
            URL url = new URL(System.getProperty("dalladex.lib.tripApiUrl", "https://api.tripsync.example") + "/authenticate");
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
            }
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            OutputStream fStream = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fStream, "UTF-8"));
            writer.write(createAuthJson.toString());
            writer.flush();
            writer.close();
            fStream.close();
            urlConnection.connect();
            switch (urlConnection.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    try {
                        while (true) {
                            String line = reader.readLine();
                            if (line == null) {
                                break;
                            }
                            sb.append(line);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Throwable th) {
                        reader.close();
                        throw th;
                    }
                    reader.close();
                    // getString throws if the reply lacks x-access-token; the exception returns -1
                    // without storing anything.
                    String access_token = new JSONObject(sb.toString()).getString("x-access-token");
                    if (this.tokenPrefs != null) {
                        SharedPreferences.Editor editor = this.tokenPrefs.edit();
                        if (editor != null) {
                            editor.putString("x-access-token", access_token);
                            editor.commit();
                            this.owner.authRequired = false;
                            if (retryPost) {
                                // postTrip only queues a PostTripTask, so this auth thread is not
                                // held by the uploads.
                                postTrip();
                            }
                        }
                    }
                    status = 0;
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    status = 0;
                    break;
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    this.owner.authRequired = true;
                    status = 0;
                    break;
                default:
                    this.owner.authRequired = true;
                    status = -1;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = -1;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return status;
    }

    /**
     * For each trip row with merged_status 0, rebuilds the JSON from the stored row and writes it
     * over the trip's document row, resetting that row to unuploaded; merged_status becomes 1 only
     * if the document row existed. A trip whose document row is missing is tried again on every
     * pass, since this method never inserts one.
     */
    static void markTripsMerged(TripStore tripStore) {
        Cursor rs = null;
        try {
            tripStore.ensureDatabase();
            rs = tripStore.database.rawQuery("SELECT * FROM trip_table where merged_status == 0", null);
            if (rs.getCount() > 0) {
                rs.moveToFirst();
                do {
                    String docName = getCursorString(rs, "doc_name");
                    String tripJson = cursorToTripJson(rs).toString();
                    ContentValues cv = new ContentValues();
                    cv.put("c_trip_id", docName);
                    cv.put("c_event_id", "null");
                    cv.put("c_event_json", "null");
                    cv.put("c_trip_json", tripJson);
                    cv.put("row_upload_status", 0);
                    cv.put("can_delete", 0);
                    if (tripStore.updateMergedTable(docName, cv) > 0) {
                        ContentValues mergedValues = new ContentValues();
                        mergedValues.put("merged_status", 1);
                        tripStore.updateTripTable(docName, mergedValues, false);
                    }
                } while (rs.moveToNext());
                closeCursor(rs);
            }
        } catch (Exception e) {
            e.printStackTrace();
            closeCursor(rs);
        } finally {
            closeCursor(rs);
        }
    }

    // Groups unmerged events per trip into JSON documents of at most batchFlushThreshold events.
    static void postUnmergedEventDocs(TripStore tripStore) {
        String[] docNamesUnique = null;
        Cursor rs = null;
        try {
            tripStore.ensureDatabase();
            // First collects the distinct trips that have unmerged events, then builds documents
            // trip by trip.
            rs = tripStore.database.rawQuery("SELECT DISTINCT doc_name from event_table where merged_status == 0", null);
            int totalDocs = rs.getCount();
            if (totalDocs > 0) {
                docNamesUnique = new String[totalDocs];
                rs.moveToFirst();
                int index = 0;
                do {
                    docNamesUnique[index] = getCursorString(rs, "doc_name");
                    index++;
                } while (rs.moveToNext());
            }
            closeCursor(rs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(rs);
        }
        if (docNamesUnique != null) {
            JSONObject eventsRootJson = null;
            // eventsRootJson outlives each iteration but is null again at each trip's end, so a
            // document never mixes trips.
            for (int index = 0; index < docNamesUnique.length; index++) {
                Cursor eventRs = null;
                try {
                    String docName = docNamesUnique[index];
                    eventRs = tripStore.database.rawQuery("SELECT * FROM event_table where merged_status == 0 and doc_name = \"" + docName + "\"", null);
                    if (eventRs.getCount() > 0) {
                        eventRs.moveToFirst();
                        String tripDocName = getCursorString(eventRs, "doc_name");
                        String eventCounterForDoc = null;
                        // Each document is {"_id": trip, "<counter>": {event fields}, ...};
                        // eventCounterForDoc holds the first counter of the current document and
                        // becomes its c_event_id. For example, 120 unmerged events give documents
                        // of 50, 50 and 20 events.
                        int batchCount = 0;
                        ArrayList<String> eventCountersList = null;
                        while (true) {
                            if (eventCountersList == null) {
                                eventCountersList = new ArrayList<>();
                            }
                            if (eventsRootJson == null) {
                                eventCounterForDoc = getCursorString(eventRs, "event_counter");
                                eventsRootJson = new JSONObject();
                                eventsRootJson.put("_id", tripDocName);
                            }
                            String rowEventCounter = getCursorString(eventRs, "event_counter");
                            JSONObject eventJson = new JSONObject();
                            eventJson.put("timeStamp", getCursorString(eventRs, "time_stamp"));
                            eventJson.put("event", getCursorString(eventRs, "event_info"));
                            eventJson.put("externalEventName", getCursorString(eventRs, "event_external_str_info"));
                            eventJson.put("eventVideoFilename", getCursorString(eventRs, "event_video_filename"));
                            eventJson.put("eventBinFilename", getCursorString(eventRs, "event_bin_filename"));
                            eventJson.put("detectedEventValue", getCursorString(eventRs, "detected_event_value"));
                            eventJson.put("detectedViolationValue", getCursorString(eventRs, "detected_violation_value"));
                            eventJson.put("longitude", getCursorString(eventRs, "longitude"));
                            eventJson.put("latitude", getCursorString(eventRs, "latitude"));
                            eventJson.put("bearing", getCursorString(eventRs, "bearing"));
                            eventJson.put("speed", getCursorString(eventRs, "speed"));
                            eventJson.put("altitude", getCursorString(eventRs, "altitude"));
                            eventJson.put("accuracy", getCursorString(eventRs, "accuracy"));
                            eventJson.put("azimuth", getCursorString(eventRs, "azimuth"));
                            eventJson.put("pitch", getCursorString(eventRs, "pitch"));
                            eventJson.put("roll", getCursorString(eventRs, "roll"));
                            eventJson.put("bestActivity", getCursorString(eventRs, "best_activity"));
                            eventJson.put("filteredActivity", getCursorString(eventRs, "filtered_activity"));
                            eventJson.put("eventCounter", getCursorString(eventRs, "event_counter"));
                            eventJson.put("mediaLinkStatus", getCursorString(eventRs, "media_link_status"));
                            eventJson.put("localFileName", getCursorString(eventRs, "local_file_name"));
                            eventJson.put("externEventDuration", getCursorString(eventRs, "extern_event_duration"));
                            eventJson.put("externPastDuration", getCursorString(eventRs, "extern_past_duration"));
                            eventJson.put("camSerialNum", getCursorString(eventRs, "cam_serial_num"));
                            eventJson.put("vehicleDepth", getCursorString(eventRs, "vehicle_depth"));
                            eventJson.put("blobHeight", getCursorString(eventRs, "blob_height"));
                            eventJson.put("blobWidth", getCursorString(eventRs, "blob_width"));
                            eventJson.put("blobX", getCursorString(eventRs, "blob_x"));
                            eventJson.put("blobY", getCursorString(eventRs, "blob_y"));
                            eventJson.put("videoEncodingState", getCursorString(eventRs, "videoEncodingState"));
                            // Keys are event counters, so two rows with the same counter in one
                            // document leave only the later one.
                            eventsRootJson.put(rowEventCounter, eventJson);
                            eventCountersList.add(getCursorString(eventRs, "event_counter"));
                            batchCount++;
                            if (batchCount >= tripStore.batchFlushThreshold) {
                                String eventJsonString = eventsRootJson.toString();
                                if (eventsRootJson != null) {
                                    // The events are marked merged only if the document was
                                    // stored, so a failed insert leaves them for the next pass;
                                    // either way a new document starts.
                                    if (tripStore.insertMergedJson(docName, eventCounterForDoc, eventJsonString, "null") > 0) {
                                        tripStore.markEventsMerged(eventCountersList, tripDocName);
                                    }
                                    eventCountersList = null;
                                    eventsRootJson = null;
                                }
                                batchCount = 0;
                            }
                            // At the last row the partial document is stored; a document just
                            // flushed at exactly 50 events leaves nothing here.
                            if (!eventRs.moveToNext()) {
                                if (eventsRootJson != null) {
                                    if (tripStore.insertMergedJson(docName, eventCounterForDoc, eventsRootJson.toString(), "null") > 0) {
                                        tripStore.markEventsMerged(eventCountersList, tripDocName);
                                    }
                                    eventsRootJson = null;
                                }
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    closeCursor(eventRs);
                }
            }
        }
    }

    /**
     * Picks one trip document to post. readLocalTrips true takes any pending one and sets the flag
     * to "1" when found; otherwise a non-null docName is the trip JSON itself, posted once with
     * the flag "-1"; otherwise the given trip's pending document is taken, with the flag "1" when
     * found. A successful post marks the row uploaded, so the next call finds another document or
     * none, which ends the caller's loop.
     */
    static String[] uploadTripDocs(TripStore tripStore, boolean readLocalTrips, String docName, String[] remSize, String sourceDocName, boolean[] pauseTask) {
        String json = docName;
        remSize[0] = "-1";
        if (readLocalTrips) {
            json = tripStore.findPendingTripJson();
            if (json != null) {
                remSize[0] = "1";
            }
        } else if (json != null) {
            remSize[0] = "-1";
        } else {
            json = tripStore.findPendingEventJsonForTrip(sourceDocName);
            if (json != null) {
                remSize[0] = "1";
            }
        }
        remSize[1] = json;
        boolean wasRunning = pauseTask[0];
        NetworkPolicy networkPolicy = tripStore.connectivityChecker;
        boolean canUpload = networkPolicy != null && networkPolicy.canUseMobileData(false) && tripStore.getAccessToken() != null;
        // pauseTask[0] stays true only while it was already true and network and token both allow.
        // A post that does not return 1 then clears it; true means the caller may continue.
        pauseTask[0] = canUpload & wasRunning;
        if (json != null && pauseTask[0] && tripStore.postTripDetails(json) != 1) {
            pauseTask[0] = false;
        }
        return remSize;
    }

    /**
     * Same scheme as uploadTripDocs for event documents: any trip's pending one when
     * readLocalTrips is true, otherwise the given trip's. Returns 1 when a document was found,
     * posted or not, and -1 when none; pauseTask[0] decides whether the caller continues.
     */
    static int uploadEventDocs(TripStore tripStore, boolean readLocalTrips, String sourceDocName, boolean[] pauseTask) {
        String json;
        if (readLocalTrips) {
            json = tripStore.findPendingEventJson();
        } else {
            json = tripStore.findPendingTripJsonForTrip(sourceDocName);
        }
        boolean wasRunning = pauseTask[0];
        NetworkPolicy networkPolicy = tripStore.connectivityChecker;
        boolean canUpload = networkPolicy != null && networkPolicy.canUseMobileData(false) && tripStore.getAccessToken() != null;
        pauseTask[0] = wasRunning & canUpload;
        if (json != null && pauseTask[0] && tripStore.postEventDetails(json) != 1) {
            pauseTask[0] = false;
        }
        if (json == null) {
            return -1;
        }
        return 1;
    }

    // Marks uploaded trips older than a day, whose events are all uploaded, for deletion.
    static void deleteUploadedTrips(TripStore tripStore) {
        tripStore.ensureDatabase();
        Cursor rs = null;
        try {
            // Only trips already uploaded are candidates.
            rs = tripStore.database.rawQuery("SELECT trip_date,doc_name from trip_table where row_upload_status == 1", null);
            if (rs.getCount() > 0) {
                Calendar sysDate = Calendar.getInstance();
                // trip_date is read as yyyy-MM-dd, and SimpleDateFormat.parse ignores any text
                // after the date.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Calendar incomingTripDate = Calendar.getInstance();
                rs.moveToFirst();
                do {
                    String tripDate = getCursorString(rs, "trip_date");
                    String tripDocName = getCursorString(rs, "doc_name");
                    boolean dateParsed = false;
                    try {
                        incomingTripDate.setTime(simpleDateFormat.parse(tripDate));
                        dateParsed = true;
                    } catch (ParseException e) {
                        // an unparsable date counts as zero days old
                    }
                    int days = 0;
                    if (dateParsed) {
                        // The age is whole days between now and local midnight of the trip date,
                        // truncated: 36 hours past that midnight gives 1 and is kept, 50 hours
                        // gives 2 and qualifies. abs() makes a date in the future count by its
                        // distance too.
                        days = (int) Math.abs((sysDate.getTimeInMillis() - incomingTripDate.getTimeInMillis()) / 86400000L);
                    }
                    if (days > 1) {
                        int count;
                        Cursor countRs = null;
                        try {
                            // A trip qualifies only when none of its events is still unuploaded; a
                            // failed count becomes -1 and keeps the trip.
                            countRs = tripStore.database.rawQuery("SELECT COUNT(row_upload_status) FROM event_table where row_upload_status == 0 and doc_name = \"" + tripDocName + "\"", null);
                            countRs.moveToFirst();
                            count = countRs.getInt(0);
                        } catch (Exception e) {
                            count = -1;
                        } finally {
                            closeCursor(countRs);
                        }
                        if (count == 0) {
                            ContentValues cv = new ContentValues();
                            cv.put("can_delete", 1);
                            // Each table flags only rows already uploaded, so pending events or
                            // documents of the trip stay.
                            tripStore.database.update("trip_table", cv, "row_upload_status == 1 and doc_name = \"" + tripDocName + "\"", null);
                            tripStore.database.update("event_table", cv, "row_upload_status == 1 and doc_name = \"" + tripDocName + "\"", null);
                            tripStore.database.update("trip_event_merged", cv, "row_upload_status == 1 and c_trip_id = \"" + tripDocName + "\"", null);
                        }
                    }
                } while (rs.moveToNext());
            }
        } catch (Exception e) {
            // a database error ends this cleanup pass
        } finally {
            closeCursor(rs);
        }
    }

    // Marks uploaded merged rows whose trip no longer exists for deletion.
    static void deleteUploadedMerges(TripStore tripStore) {
        tripStore.ensureDatabase();
        Cursor rs = null;
        try {
            // Looks at uploaded document rows not yet flagged; if their trip row is gone they are
            // flagged.
            rs = tripStore.database.rawQuery("SELECT DISTINCT c_trip_id from trip_event_merged where row_upload_status == 1 and can_delete == 0", null);
            if (rs.getCount() > 0) {
                rs.moveToFirst();
                do {
                    String docName = getCursorString(rs, "c_trip_id");
                    boolean isFound = true;
                    Cursor tripRs = null;
                    try {
                        // This catches documents that were still pending when their trip was
                        // deleted in an earlier pass and uploaded since; a trip flagged by
                        // deleteUploadedTrips in this same pass still has its row here, but its
                        // uploaded documents were flagged then.
                        tripRs = tripStore.database.rawQuery("SELECT doc_name from trip_table where doc_name = \"" + docName + "\"", null);
                        tripRs.moveToFirst();
                        if (tripRs.getCount() == 0) {
                            isFound = false;
                        }
                    } catch (Exception e) {
                        // a failed lookup keeps the merged rows
                    } finally {
                        closeCursor(tripRs);
                    }
                    if (!isFound) {
                        ContentValues cv = new ContentValues();
                        cv.put("can_delete", 1);
                        tripStore.database.update("trip_event_merged", cv, "row_upload_status == 1 and c_trip_id = \"" + docName + "\"", null);
                    }
                } while (rs.moveToNext());
            }
        } catch (Exception e) {
            // a database error ends this cleanup pass
        } finally {
            closeCursor(rs);
        }
    }
}
