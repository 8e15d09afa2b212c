package dalladex.lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.SurfaceView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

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

    /* the parts this recorder runs (see start) */
    private static final int streamWidth = 864;
    private static final int streamHeight = 480;
    VideoDecodeThread decodeThread = null;
    FrameRingBuffer2 alertFrames = null;
    CallbackToClientImpl cameraCallback = null;
    CameraPreviewThread preview = null;
    CameraFrameProcessor frames = null;
    /** The second (front) camera of the modes with altCamera, on the alt overlay view. */
    CameraPreviewThread2 altPreview = null;
    BasicFrameProcessor altFrames = null;
    VideoRecorder videoRecorder = null;
    private ServiceConnection cameraConnection = null;

    static final class Session {
        boolean active = false;
    }

    /** The resume command's recorder: its view finder is the cached diagnostic view. */
    AppState(Context context, Bundle arguments, ADASParams settings) {
        this(context, arguments, settings, arguments != null && arguments.getBoolean("RecorderService.VIEWFINDER_VIEW_PRESENT")
                && AppConfig.cachedView != null ? AppConfig.cachedView.get() : null);
    }

    AppState(Context context, Bundle arguments, ADASParams settings, SurfaceView view) {
        this.context = context;
        this.arguments = arguments;
        this.settings = settings;
        this.deviceParams[0] = -2;
        this.driverSession.active = true;
        this.rideSession.active = true;
        instance = new SoftReference<AppState>(this);
        start(view);
    }

    /**
     * A view finder gets the phone camera's preview. Otherwise a Wi-Fi dash camera streams through
     * WifiCameraService into the stream buffer, which the decoder reads (onto the view when there
     * is one); the decoder's frames fill the alert frame ring.
     */
    private void start(SurfaceView view) {
        if (this.arguments != null && this.arguments.getBoolean("RecorderService.VIEWFINDER_VIEW_PRESENT")) {
            if (view != null)
                startPreview(view);
            return;
        }
        if (!AppConfig.wifiDashCameraMode)
            return;
        int frameSize = streamWidth * streamHeight * 3 >> 1;
        this.sequenceSource = new VideoStreamBuffer(this, AppConfig.recordingEnabled, false, this.settings);
        this.alertFrames = new FrameRingBuffer2(10, frameSize, this, 0);
        new AlertManager(this.alertFrames);
        this.videoRecorder = new VideoRecorder(this.context, this.sequenceSource,
                this.context.getSharedPreferences("sharedPrefRideInfo", 0).getString("sharedPrefTripID", "0"));
        this.decodeThread = new VideoDecodeThread(this.sequenceSource, view == null, view, streamWidth, streamHeight,
                new ProcStats(new FrameRingBuffer(10)), new MemStats(new FrameRingBuffer(10)), new AtomicInteger(0),
                this.alertFrames, 15, 10, new FramePool(4, frameSize, streamWidth, streamHeight), new AtomicInteger(0),
                new SparseArray<BufferSlot>(), this, this.colorFormat, false, new SlotPool((byte) 10), this.settings);
        this.decodeThread.start();
        // WifiCameraService reads the camera link from the bind intent; its stream extractor gives
        // its connection holder to this callback (as decoder) and to this decoder (as listener).
        this.cameraCallback = new CallbackToClientImpl(this.context, this, false);
        this.cameraCallback.diagnostics = this.sequenceSource;
        Intent intent = new Intent(this.context, WifiCameraService.class);
        if (this.arguments != null)
            intent.putExtras(this.arguments);
        intent.putExtra("callback", new ParcelableBinder(this.cameraCallback));
        // ssid, key and host; no host, so the stream extractor takes its connection mode's address
        intent.putStringArrayListExtra("AllStringToStreamExtractor", new ArrayList<String>(
                Arrays.asList(AppConfig.cameraSsid, AppConfig.cameraPassword, "null")));
        intent.putExtra("AllBooleanArrayToStreamExtractor", new boolean[] { true, false });
        intent.putExtra("DASHCAMCONNECTIONTYPE", AppConfig.cameraConnectionType);
        if (this.arguments != null) {
            intent.putExtra("WIFI_CAM_DIAGNOSTIC_FLAG", this.arguments.getBoolean("RecorderService.WIFI_CAM_DIAGNOSTIC"));
            intent.putExtra("WIFI_CAM_CONN_TO_VAL", this.arguments.getInt("RecorderService.CAM_CONN_TO_VAL", 300000));
        }
        intent.putExtra("WIFI_CAM_LIVEVIDEO_FLAG", view != null);
        this.cameraConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        this.context.getApplicationContext().bindService(intent, this.cameraConnection, Context.BIND_AUTO_CREATE);
    }

    /** The phone's camera previews on the view; its frames go to the alert frame ring. */
    private void startPreview(SurfaceView view) {
        this.alertFrames = new FrameRingBuffer2(10, 1280 * 720 * 3 >> 1, this, 0);
        new AlertManager(this.alertFrames);
        this.frames = new CameraFrameProcessor(1280, 720, this, new SparseArray<BufferSlot>(),
                new AtomicInteger(0), new FrameRingBuffer(10), new FrameRingBuffer(10), new AtomicInteger(0),
                this.alertFrames, 0, 1, new SlotPool((byte) 10), this.settings);
        this.preview = new CameraPreviewThread(1280, 720, this, this.frames, 20, 15, false);
        this.preview.semaphore.acquireUninterruptibly();
        this.preview.handler.post(new CameraPreviewThread.StartPreviewTask(this.preview, view.getHolder(), this));
        this.previewActive = true;
    }

    /** The second camera previews on its view with CameraPreviewThread2, as startPreview does. */
    void startAltPreview(SurfaceView view) {
        this.altFrames = new BasicFrameProcessor(1280, 720, this, new SparseArray<BufferSlot>(), new AtomicInteger(0),
                new AtomicInteger(0), this.alertFrames, 0, 1, new SlotPool((byte) 10));
        this.altPreview = new CameraPreviewThread2(1280, 720, this, this.altFrames, 20, 15, false);
        this.altPreview.semaphore.acquireUninterruptibly();
        this.altPreview.handler.post(new CameraPreviewThread2.OpenCameraTask(this.altPreview, view.getHolder(), this));
    }

    /** On the preview's thread, which gets the camera's frames: the camera stops giving them and is let go. */
    private static void releaseCamera(Handler handler, final CameraContainer camera) {
        if (camera != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    camera.setPreviewCallbackWithBuffer(null);
                    camera.release();
                }
            });
    }

    static AppState getInstance() {
        return instance != null ? instance.get() : null;
    }

    /** Ends the session: the preview and sessions stop and the recorder is no longer current. */
    final void release() {
        if (this.cameraConnection != null) {
            try {
                this.context.getApplicationContext().unbindService(this.cameraConnection);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            this.cameraConnection = null;
        }
        if (this.decodeThread != null)
            this.decodeThread.stopDecoding();
        if (this.videoRecorder != null)
            this.videoRecorder.stop();
        if (this.sequenceSource != null && VideoStreamBuffer.getInstance() == this.sequenceSource)
            VideoStreamBuffer.sharedInstance = null;
        if (this.preview != null) {
            this.preview.semaphore.acquireUninterruptibly();
            releaseCamera(this.preview.handler, this.frames.camera);
            this.preview.handler.post(new CameraPreviewThread.ReleaseWakeLockTask(this.preview));
            this.preview.quitSafely();
        }
        if (this.altPreview != null) {
            this.altPreview.semaphore.acquireUninterruptibly();
            releaseCamera(this.altPreview.handler, this.altFrames.camera);
            this.altPreview.handler.post(new CameraPreviewThread2.ReleaseWakeLockTask(this.altPreview));
            this.altPreview.quitSafely();
        }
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
        // The Wi-Fi camera's stream is cut by the video recorder, which stores the event video's record.
        if (this.videoRecorder != null)
            return this.videoRecorder.captureEvent(seconds, namePrefix, pastSeconds, immediate, timestamp,
                    this.videoRecorder.tripId, type, value1, value2, x, y, z, resolution, 0, null);
        int startFrame;
        synchronized (this) {
            startFrame = this.lastFrameIndex;
        }
        return namePrefix + startFrame + "_" + timestamp + ".mp4";
    }
}
