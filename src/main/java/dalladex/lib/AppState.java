package dalladex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;

import java.lang.ref.SoftReference;

/**
 * The camera recorder of a monitoring session (ServiceMessageHandler creates it on resume, as
 * config.cameraRecorder). The preview threads, frame processors, ring buffers and the stream
 * buffer share it: it holds the camera and its lens parameters, takes the frames they hand on,
 * and writes the session's events, with a snapshot of the speed, motion and stream state, into
 * the default trip store. The preview and encoder parts also call it under the name
 * CameraRecorder; those callers use this class.
 */
final class AppState {
    private static SoftReference<AppState> instance = null;
    private static long lastEventTime = 0L;
    private static int eventCount = 0;

    Context context;
    /** Recorder arguments (RecorderService.* keys) and the ADAS settings it was made with. */
    private final Bundle arguments;
    private ADASParams settings;
    CameraContainer camera = null;
    /**
     * Lens parameters: [0] 1 when the camera reported them, -1 or -2 when not, then focal length,
     * angles and sizes. SensorRingBuffer reads them as sensorValues.
     */
    final float[] deviceParams = new float[10];
    final float[] sensorValues = deviceParams;
    boolean readyFlag = false;
    boolean streamReady = false;
    boolean previewActive = false;
    VideoStreamBuffer sequenceSource = null;
    int convertMode = -1;
    YuvFrameConverter frameConverter = null;
    byte lastOrientation = 0;
    final Session driverSession = new Session();
    final Session rideSession = new Session();

    private int retainCount = 0;
    private int colorFormat = -1;
    private int diagState = 0;
    private String lastSnapshotTime = null;
    private byte[] lastFrame = null;
    private int lastFrameKind = 0;
    private int lastFrameIndex = -1;
    private long frameCount = 0L;
    private final float[] driverState = new float[8];
    private long driverStateFrame = -1L;

    static final class Session {
        boolean active = false;
    }

    AppState(Context context, Bundle arguments, ADASParams settings) {
        this.context = context;
        this.arguments = arguments;
        this.settings = settings;
        this.deviceParams[0] = -2;
        this.driverSession.active = true;
        this.rideSession.active = true;
        instance = new SoftReference<AppState>(this);
    }

    static AppState getInstance() {
        return instance != null ? instance.get() : null;
    }

    /** Ends the session: the preview and sessions stop and the recorder is no longer current. */
    final void release() {
        this.previewActive = false;
        this.driverSession.active = false;
        this.rideSession.active = false;
        this.lastFrame = null;
        if (instance != null && instance.get() == this)
            instance = null;
    }

    /* ---------- snapshots written with each event ---------- */

    /** Speed, location and acceleration as SpeedMonitor last read them; zeros without one. */
    static void fillSensorArrays(float[] speed, float[] speedLimit, float[] gpsSpeed, float[] sampleSpeed,
                                 boolean[] speedValid, float[] accelX, float[] accelY, float[] accelZ,
                                 float[] braking, float[] turning) {
        SpeedMonitor monitor = SpeedMonitor.getInstance();
        if (monitor != null)
            monitor.readState(speed, speedLimit, gpsSpeed, sampleSpeed, speedValid, accelX, accelY, accelZ, braking, turning);
    }

    /**
     * The same snapshot for the frame processors, which run on the camera's callback thread: an
     * interrupt of that thread ends the handling of the current frame.
     */
    static void readSensorValues(float[] speed, float[] speedLimit, float[] gpsSpeed, float[] sampleSpeed,
                                 boolean[] speedValid, float[] accelX, float[] accelY, float[] accelZ,
                                 float[] braking, float[] turning) throws InterruptedException {
        if (Thread.interrupted())
            throw new InterruptedException();
        fillSensorArrays(speed, speedLimit, gpsSpeed, sampleSpeed, speedValid, accelX, accelY, accelZ, braking, turning);
    }

    static void fillSensorSnapshot(float[] speed, float[] speedLimit, float[] gpsSpeed, float[] sampleSpeed,
                                   boolean[] speedValid, float[] accelX, float[] accelY, float[] accelZ,
                                   float[] braking, float[] turning) {
        fillSensorArrays(speed, speedLimit, gpsSpeed, sampleSpeed, speedValid, accelX, accelY, accelZ, braking, turning);
    }

    /** Stream status of the camera link; see SpeedMonitor.fetchStatus. */
    static int readCameraMode(int[] status, boolean[] ready) {
        return SpeedMonitor.fetchStatus(status, ready);
    }

    static int readFlags(int[] status, boolean[] ready) {
        return readCameraMode(status, ready);
    }

    /** Yaw, pitch and roll of the phone; zeros without a motion tracker. */
    static void fillMotion(float[] orientation) {
        DrivingMotionTracker tracker = DrivingMotionTracker.getInstance();
        if (tracker != null)
            tracker.getOrientation(orientation);
    }

    static void fillGyroSnapshot(float[] orientation) {
        fillMotion(orientation);
    }

    /* ---------- events ---------- */

    /** Writes an event into the default trip store; dropped when there is none. */
    static void addEvent(boolean syncWrite, boolean flushEventDoc, String timeStamp, String payload, String videoFile,
                         String clusteredFile, int detectedEvent, int detectedViolation, int callbackType, float... values) {
        TripStore store = TripStore.getDefaultInstance();
        if (store != null)
            store.addEvent(syncWrite, flushEventDoc, timeStamp, payload, videoFile, clusteredFile, detectedEvent,
                    detectedViolation, callbackType, values);
    }

    static void logEvent(boolean syncWrite, boolean flushEventDoc, String timeStamp, String payload, String videoFile,
                         String clusteredFile, int detectedEvent, int detectedViolation, int callbackType, float... values) {
        addEvent(syncWrite, flushEventDoc, timeStamp, payload, videoFile, clusteredFile, detectedEvent,
                detectedViolation, callbackType, values);
    }

    /** Notes that an event is about to reach the client: its time and the running count. */
    static synchronized void resetState() {
        lastEventTime = SystemClock.elapsedRealtime();
        eventCount++;
    }

    /** A camera opened, started or failed: noted like any other client event. */
    static void reportCameraEvent() {
        resetState();
    }

    /** A frame processor failed: the decoder's status becomes the error code. */
    static void handleProcessingError() {
        AppConfig.lastStatusCode = -87;
    }

    /* ---------- frames ---------- */

    final void Retain() {
        synchronized (this) {
            this.retainCount++;
        }
    }

    /** Takes a frame from a decoder or a preview; kind tells which streams it is for. */
    final synchronized void pushFrame(byte[] frame, int kind, int frameIndex) {
        this.lastFrame = frame;
        this.lastFrameKind = kind;
        this.lastFrameIndex = frameIndex;
        this.frameCount++;
    }

    final void writeFrame(byte[] frame, int kind, int frameIndex) {
        pushFrame(frame, kind, frameIndex);
    }

    /** A ring buffer gives a frame back; the recorder lets go of it if it still held it. */
    final synchronized void recycle(byte[] frame, int kind, int offset) {
        if (this.lastFrame == frame)
            this.lastFrame = null;
    }

    final synchronized void restartBuffers() {
        this.lastFrame = null;
        this.lastFrameIndex = -1;
        this.frameCount = 0L;
    }

    final void setColorFormat(int colorFormat) {
        this.colorFormat = colorFormat;
    }

    /** One snapshot per time stamp. */
    final synchronized boolean shouldCaptureSnapshot(String utc) {
        if (utc == null || utc.equals(this.lastSnapshotTime))
            return false;
        this.lastSnapshotTime = utc;
        return true;
    }

    /** Sets the diagnostic state of the stream and returns the one before. */
    final synchronized int updateDiagState(int value, byte mode) {
        int previous = this.diagState;
        this.diagState = mode == 1 ? previous + 1 : value;
        return previous;
    }

    /** The ADAS settings changed (UserConfig): later events use the new ones. */
    final void refresh() {
        UserConfig uConfig = UserConfig.getInstance();
        if (uConfig != null && uConfig.adasParams != null)
            this.settings = uConfig.adasParams;
    }

    /** A decoder's usage note for the trip's exception log. */
    final void logUsage(String tag, String trace, int count) {
        TripStore store = TripStore.getDefaultInstance();
        if (store != null)
            store.recordTripException(TimeFormats.formatNow(), tag + "_" + count + ":" + trace, 2, 10);
    }

    /** The driver state SensorThread found for a frame. */
    final synchronized void recordSample(boolean valid, long frameId, float a, float b, float c, float d, float e,
                                         float driverStateValue, float confidence, float[] detectionValues,
                                         float[] stats, byte renderFlag, byte drivingMode, boolean stable, boolean moving) {
        if (!valid)
            return;
        this.driverStateFrame = frameId;
        this.driverState[0] = a;
        this.driverState[1] = b;
        this.driverState[2] = c;
        this.driverState[3] = d;
        this.driverState[4] = e;
        this.driverState[5] = driverStateValue;
        this.driverState[6] = confidence;
        this.driverState[7] = drivingMode;
    }

    /* ---------- event videos ---------- */

    /** Ride identity for event names: IMEI, driver, trip, trip start and date. */
    final void fillEventInfo(String[] info) {
        SharedPreferences rideInfo = this.context.getSharedPreferences("sharedPrefRideInfo", 0);
        info[0] = rideInfo.getString("sharedPrefIMEI", "0");
        info[1] = rideInfo.getString("sharedPrefDriverID", "0");
        info[2] = rideInfo.getString("sharedPrefTripID", "0");
        info[3] = rideInfo.getString("sharedPrefTripStartTime", "0");
        info[4] = rideInfo.getString("sharedPrefTripDate", "0");
    }

    /**
     * Names the event video cut around the current frame: the prefix, the frame the event starts at
     * and the time stamp. "null" while the ride session is not active.
     */
    final String startEventVideo(int seconds, String namePrefix, int pastSeconds, boolean immediate, String timestamp,
                                 String props, String type, int value1, int value2, float x, float y, float z,
                                 boolean upload, byte resolution, int videoIndex) {
        if (!this.rideSession.active)
            return "null";
        int startFrame;
        synchronized (this) {
            startFrame = this.lastFrameIndex;
        }
        return namePrefix + startFrame + "_" + timestamp + ".mp4";
    }
}
