/*
 * Pulls H.264 NAL units from a VideoStreamBuffer, feeds them to an Android MediaCodec decoder, and
 * either renders the decoded pictures straight to a SurfaceView or, in software color-conversion
 * mode (held in `debug`), turns each output buffer into a frame that goes to recording, the two
 * detection processors and the alert slot table. The constructor stores the collaborators and
 * resets the static counters. run() then creates the decoder, blocks until setListener supplies a
 * listener, and loops: it reads and filters one input unit, queues it with flags and a timestamp,
 * and drains every ready output buffer. stopDecoding ends the loop from another thread, and
 * requestDump lets a caller wait for a copy of the next usable frame. An IllegalStateException
 * from the codec rebuilds it through restartDecoder, and the stream then skips ahead to the next
 * SPS or PPS.
 */
package dalladex.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs as its own thread. It registers as a SurfaceHolder.Callback only so the holder knows about
 * it, and its three callbacks are empty.
 */
final class VideoDecodeThread extends Thread implements SurfaceHolder.Callback {

    static Context appContext;
    /**
     * Static count of consecutive decoded frames whose pool status was 2. The constructor and
     * every usable frame set it back to 0, and once it passes 600 the buffers are restarted.
     */
    private static int errCount;
    /**
     * Static and shared by every instance, and handed out by reference through getEventCounts.
     * Index 0 counts backlog skips, 1 resync skips, 2 skips while waiting for SPS/PPS after a
     * restart, and 3 runs of slow frames. Each incrementEventCount call adds one here and adds its
     * packet count to sEventPkts at the same index.
     */
    private static int sEventCounts[] = new int[4];
    private static int sEventPkts[] = new int[4];
    /**
     * Static count of usable decoded frames. The constructor resets it and readDecodedFrames
     * reports it.
     */
    private static int codecOutputCount = 0;
    /**
     * Same value as MediaCodecInfo's YUV420 semi-planar color format. When the stream uses it, the
     * pool frame is used directly; any other format needs rawDataBuffer.
     */
    private static final int COLOR_FormatYUV420SemiPlanar = 21;

    /**
     * Timestamp of the last accepted output buffer, in units of 100 microseconds. A buffer is
     * accepted only if it is at least one unit later than this.
     */
    private long lastPts;
    private boolean haveNewData = false;
    private boolean haveMjpegFrame = false;
    private int vidWidth = 864;
    private int vidHeight = 480;
    private int outWidth;
    /**
     * Field initializers run in order, so this chained assignment sets both outWidth and outStride
     * to vidWidth (864) before the constructor runs. An output format change replaces them.
     */
    private int outStride = outWidth = this.vidWidth;
    private int outHeight = this.vidHeight;
    /**
     * Stays -1 until the decoder reports its output format.
     */
    private int colorFormat = -1;
    /**
     * Starts far in the past so the first incrementEventCall logs at once. With now at 5,000 ms
     * the difference is 10,000,005 s, well above the 120 s threshold.
     */
    private long lastEventSendTime = -10000000000L;
    private SlotPool slotPool = null;
    /**
     * One-element out parameter handed to slotPool.acquire.
     */
    private byte[] slotStatus = new byte[1];
    private final boolean isEnableDecodeLowLatency = false;
    private Bitmap bmp = null;
    private Canvas canvas = null;
    private byte[] ctrlPkt = null;
    private ByteBuffer mjpegByteBuffer = null;
    /**
     * Counts non-empty output buffers in software mode and wraps back to 0 if the int overflows.
     */
    private int partialCount = 0;
    /**
     * Guard of the decode loop. stopDecoding, a caught interrupt and a lost codec all set it, and
     * once set the loop ends after the current pass.
     */
    private boolean requestStop = false;
    /**
     * Holds the constructor's softwareColorConv. When true, the decoder gets no surface and output
     * buffers are read in Java. When false, they are rendered to the holder's surface.
     */
    private boolean debug = false;
    /**
     * Source of every input unit. run() sets its decodeThread to this thread, and readFrame fills
     * the one-element arrays below as out parameters.
     */
    private VideoStreamBuffer vBufSource = null;
    private int[] infoExArr = null;
    private float[] pResultArr = null;
    /**
     * Counts picture units queued to the decoder (not SPS, PPS or SEI). restartDecoder sets it to
     * 0, and it is clamped to 0 if it overflows.
     */
    private int decBufInFlight = 0;
    /**
     * After each readFrame, element 0 holds the byte length of the unit just read; it is used as
     * the queued size, and a negative value marks end of stream.
     */
    private int[] dtsArr = null;
    /**
     * Element 0 receives the first byte of the unit's H.264 NAL header.
     */
    private byte[] nuArray = null;
    /**
     * Element 0 receives a numeric timestamp string that is parsed as a long to build presentation
     * times.
     */
    private String[] utcArr = null;
    private byte[] auxiliaryInfo = null;
    private byte nuActive = 0;
    /**
     * Index given to each accepted output frame. It keys the pool, the slot table, recording and
     * the processors, and wraps to 0 on overflow.
     */
    private int frameCount = 0;
    private final boolean enableTimestamps = true;
    /**
     * Set by setListener. run() waits until it is non-null and then casts it to
     * WifiConnectionHolder.
     */
    private Object mListener = null;
    /**
     * Frame pool. acquire turns a decoded output buffer into the frame array used downstream and
     * reports a status; release returns a frame by index. When it is null, frames are never
     * usable.
     */
    private FramePool mTrevalidframepool = null;
    /**
     * Set by a caller in requestDump. It is cleared either by the decode loop after copying a
     * frame or by the caller on timeout, and both clears happen under mDumpLock so they cannot
     * race.
     */
    private volatile boolean requestDump = false;
    private final Object mDumpLock = new Object();
    private byte[] dumpBuffer = null;
    /**
     * Counts 20 ms polls inside requestDump.
     */
    private int idleCounter = 0;
    private final Object mListenerLock = new Object();
    /**
     * Maps frame index to the slot kept for alert or alarm consumers. A repeated index replaces
     * the earlier entry.
     */
    private SparseArray<BufferSlot> refDecBufIdTable = null;
    /**
     * Raised for every usable frame and lowered again when the frame is not kept in the slot
     * table, so it tracks frames still held.
     */
    private AtomicInteger refUnMaskedInImgCount = null;
    /**
     * Mode read once per frame. Only values 0 and 8 let the primary processor run.
     */
    private AtomicInteger refTrviselmode = null;
    private SdkCore sdkCore = null;
    private FrameRingBuffer2 recordingVideoFrameBuffer = null;
    private AppState mRefAppState = null;

    volatile boolean requestRecord = false;
    volatile boolean requestUpload = false;
    volatile boolean requestAlert = false;
    volatile boolean requestAlarm = false;
    volatile boolean requestRapidEvent = false;
    boolean displayNA = false;

    private int decodeTimeout = 15;
    /**
     * Package-visible value copied at each accepted frame and passed to the pool's acquire.
     */
    byte carDet = 0;
    /**
     * Sensor arrays below are refreshed together by AppState.fillSensorSnapshot at most once per
     * sensorPollIntervalMs of frame time. They go to the recorder and both processors, and
     * in3DMs[0] is also read as speed for the snapshot and detection gates.
     */
    private float[] pInCms = null;
    private float[] yInMs = null;
    private float[] in3DMs = null;
    private boolean[] pBrkOn = null;
    private float[] pInKph = null;
    private float[] rInDps = null;
    private float[] yInG = null;
    private float[] yInGy = null;
    private float[] rInGY = null;
    private float[] dAccTh = null;
    /**
     * Secondary processing needs speed strictly above this. 10.0 fails and 12.5 passes.
     */
    private final float minDetectionSpeed = 10.0F;
    private final byte maxQueuedFrames = 15;
    private final byte slowQueueThreshold = 15;
    private final byte queueDrainTarget = 10;
    private final boolean useElapsedClock = false;
    private final byte maxFps = 30;
    /**
     * Starts 20 s in the past so the first usable frame polls sensors. With a frame time of 5,000
     * ms the gap is 25,000, above 1,000.
     */
    private long lastSensorPollTime = -20000L;
    private long lastFrameTime = 0L;
    private final long sensorPollIntervalMs = 1000L;
    /**
     * Timestamp string refreshed with each sensor poll and attached to recorded frames, slots,
     * processor calls and the snapshot check.
     */
    private String currentUtc = "";
    private long aalTsUsec = 0L;
    private long lastSnapShot = -20000L;
    private long firstpropagaing = 0L;
    private long lastAlertTime = -20000L;
    /**
     * Set in the constructor as 1000 / fps, which is 100 ms for 10 fps.
     */
    private int frameIntervalMs = 100;
    private boolean running = false;
    private int frameQueueCount = 10;
    /**
     * Ensures the ready event (-78) fires only once per instance, on the first usable frame or on
     * the pass-through path.
     */
    private boolean isFirstEntry = true;
    /**
     * Length of the current run of usable frames that arrived with more than 15 units queued. When
     * the queue recovers, a run longer than 1 is logged as event 3 with its length.
     */
    private int mSlowCount = 0;
    private int detectionSkip = 3;
    /**
     * Drives recording decimation. At 30, every third frame is recorded; at 15, two of every
     * three; at any other value, every frame. The constructor only ever sets 10.
     */
    private int fps = 10;
    /**
     * Once set, no further snapshot checks run for this instance.
     */
    private boolean snapshotTaken = false;
    private long lastSnapshotTime = 0L;
    /**
     * 600,000 ms, which is ten minutes of frame time before a snapshot is considered while not
     * moving.
     */
    private final long snapshotIntervalMs = 600000L;
    /**
     * Starts as the constructor's format argument. In software mode it is replaced by the color
     * format the decoder reports.
     */
    private int vidQuality;
    /**
     * YUV 4:2:0 sized buffer, width * height * 3 / 2; for 864x480 that is 622,080 bytes. It exists
     * only for formats other than 21 without external buffers, is passed to acquire, and is
     * recorded in place of the frame.
     */
    private byte[] rawDataBuffer = null;
    private final String mimeType = "video/avc";
    private final boolean isEnableDecodeLowLatencyForG = false;
    /**
     * Null until restartDecoder succeeds. A failed creation or configure leaves it null, which
     * run() treats as fatal.
     */
    private MediaCodec codec = null;
    private boolean enableTraining = false;
    /**
     * True only when training is enabled and a surface view was given.
     */
    private boolean trainingPreview = false;
    private ADASParams abrProps = null;
    /**
     * Defaults to true and is replaced by the stop sign, traffic sign or speed-sign image flags
     * when ADAS params are given. It gates secondary processing and keeps run() off the
     * pass-through path.
     */
    private boolean syncImtodecwithspeedsensor = true;
    /**
     * Defaults to true and is replaced by the tailgating flags when ADAS params are given. It
     * gates primary processing and, together with the camera or auto-driving flags, keeps run()
     * off the pass-through path.
     */
    private boolean alterDrivingEnabled = true;
    /**
     * Set only when rendering to a surface. Its presence decides whether the decoder is configured
     * with an output surface.
     */
    private SurfaceHolder holder;
    private ProcStats mProcStats;
    private MemStats mMemStats;

    /**
     * Only stores collaborators, resets counters and sizes buffers; decoding starts in run().
     * appState must be non-null because its readyFlag is cleared here.
     */
    VideoDecodeThread(VideoStreamBuffer frameSource, boolean softwareColorConv, SurfaceView surfaceView
            , int w, int h, ProcStats mProcStats, MemStats mMemStats, AtomicInteger Trviselmode
            , FrameRingBuffer2 recordingVideoFrameBuffer, int decodeTimeout, int frameQueueCount, FramePool Trevalidframepool
            , AtomicInteger framesSentForDecode, SparseArray<BufferSlot> decBufIdTable
            , AppState appState, int format, boolean enableTraining, SlotPool outputPool
            , ADASParams abrPreferenceParams) {
        this.enableTraining = enableTraining;
        // A surface is used only for hardware rendering; in software mode the holder stays null
        // and the decoder outputs to memory.
        if( !softwareColorConv && surfaceView !=null  ) {
            holder = surfaceView.getHolder();
            holder.addCallback(this);
        }

        this.abrProps = abrPreferenceParams;
        if(this.abrProps !=null) {
            // Plain | evaluates both flags; either one enables the tailgating path.
            this.alterDrivingEnabled = this.abrProps.enableTailGatingDetection | this.abrProps.tailGateWarningImageFlag ;
            this.syncImtodecwithspeedsensor = this.abrProps.enableStopSignDetection | this.abrProps.enableTrafficSignDetection | this.abrProps.speedSignViolationImageFlag;
        }

        // Global AppConfig flags are set for every new instance, and software conversion clears
        // cameraFlagB.
        AppConfig.cameraFlagA = false;
        AppConfig.cameraFlagB = true;
        if (softwareColorConv) {
            AppConfig.cameraFlagB = false;
        }

        // errCount is static, so a new instance clears any count left by an earlier one.
        errCount = 0;
        //reset the event counters for each thread
        if (sEventCounts != null) {
            for (int i = 0; i < sEventCounts.length; i++) {
                sEventCounts[i] = 0;
            }
        }
        if (sEventPkts != null) {
            for (int i = 0; i < sEventPkts.length; i++) {
                sEventPkts[i] = 0;
            }
        }

        trainingPreview = false;
        if (this.enableTraining && surfaceView != null) {
            trainingPreview = true;
        }
        this.slotPool = outputPool;
        this.frameQueueCount = frameQueueCount;
        vBufSource = frameSource;
        infoExArr = new int[1];
        dtsArr= new int[1];
        nuArray = new byte[1];
        utcArr = new String[1];
        pResultArr = new float[1];
        // From here on, `debug` means software color conversion, not logging.
        this.debug = softwareColorConv;
        codecOutputCount = 0;
        haveNewData = false;
        vidWidth = w;
        vidHeight= h;
        haveMjpegFrame = false;
        isFirstEntry =true;
        vidQuality = format;
        // The conversion buffer is needed only when the pool cannot hand out format-21 frames
        // directly and external buffers are off.
        if( vidQuality != COLOR_FormatYUV420SemiPlanar && !AppConfig.usesExternalBuffers) {
            rawDataBuffer = new byte[vidWidth * vidHeight * 3 >> 1];
        }
        frameCount = 0;
        this.mRefAppState = appState;
        // Cleared here and set again in run() once a listener is present.
        this.mRefAppState.readyFlag = false;
        this.refUnMaskedInImgCount= framesSentForDecode;
        this.refDecBufIdTable = decBufIdTable;
        this.mProcStats = mProcStats;
        this.mMemStats = mMemStats;
        this.refTrviselmode = Trviselmode;
        this.recordingVideoFrameBuffer = recordingVideoFrameBuffer;
        this.decodeTimeout = decodeTimeout;
        this.mTrevalidframepool = Trevalidframepool;
        pInCms= new float[1];
        yInMs=new float[1];
        in3DMs= new float[1];
        pInKph=new float[1];
        pBrkOn=new boolean[1];
        rInDps= new float[1];
        yInG=new float[1];
        yInGy=new float[1];
        rInGY=new float[1];
        dAccTh=new float[1];
        // Both detection branches choose the same values, so the interval below is 1000 / 10 = 100
        // ms.
        if (AppConfig.primaryDetectionEnabled) {
            detectionSkip = 3;
            fps = 10;
        } else if (AppConfig.secondaryDetectionEnabled) {
            detectionSkip = 3;
            fps = 10;
        }
        frameIntervalMs = 1000 / fps;
    }

    /**
     * The notify wakes run() if it is waiting. A notify that comes before the wait is not lost for
     * long, because run() waits at most 2 s and then rechecks mListener.
     */
    final void setListener(Object listener) {
        mListener = listener;
        synchronized (mListenerLock) {
            mListenerLock.notify();
        }
    }

    /**
     * Writes into element 0 of the caller's array, which must have at least one element.
     */
    static void readDecodedFrames(int[] number){
        number[0] = codecOutputCount;
    }

    /**
     * Blocks the caller until the decode loop copies the next usable frame into dst, returning 0,
     * or until more than 20 polls pass with no copy, returning -1. The copy is width * height * 3
     * / 2 bytes, so dst must hold at least 622,080 bytes at 864x480. Copies happen only in
     * software mode.
     */
    final int requestDump(byte[] dst) {
        dumpBuffer = dst;
        requestDump = true;
        idleCounter = 0;
        int r = 0;
        // wait up to about 20 * 20 ms for the decode loop to fill the buffer
        while (requestDump) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            idleCounter++;
            if (idleCounter > 20) {
                // requestDump is checked again under the lock because the decode thread may have
                // copied and cleared it after the loop test; without this the caller could report
                // -1 for a finished copy.
                synchronized (mDumpLock) {
                    if (requestDump) {
                        requestDump = false;
                        r = -1;
                    }
                }
            }
        }
        // dumpBuffer is dropped after every request so a later frame cannot write into this
        // caller's array.
        dumpBuffer = null;
        idleCounter = 0;
        return r;
    }

    /**
     * Tears the decoder down and builds a new one. Flush, stop and release each sit in their own
     * try so one failure does not skip the rest. The argument is a pause in ms before creation:
     * run() passes -1 at start for no pause and 1000 after an IllegalStateException. On any
     * failure codec ends as null.
     */
    private void restartDecoder(int checkSendUtilizationFlag) {
        decBufInFlight = 0;
        if (codec != null) {
            try {
                codec.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                codec.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                codec.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        codec = null;

        if (checkSendUtilizationFlag > 0) {
            // An interrupt during this pause is swallowed, and throwing it clears the thread's
            // interrupted status.
            try {
                Thread.sleep(checkSendUtilizationFlag);
            } catch (InterruptedException e) {
            }
        }

        try {
            codec = MediaCodec.createDecoderByType(mimeType);
            // An interrupt during this one-second wait reaches the catch below, which releases the
            // decoder just created and leaves codec null.
            Thread.sleep(1000);
        } catch (Exception e) {
            if (codec != null)
                codec.release();
            codec = null;
        }

        // If creation failed, codec is null here, so configure throws; the catch then keeps codec
        // null.
        try {
            MediaFormat format = MediaFormat.createVideoFormat(mimeType, vidWidth, vidHeight);

            // In software mode, or without a holder, no surface is given, so output buffers come
            // back as readable ByteBuffers.
            if (!debug && holder != null) {
                codec.configure(format, holder.getSurface(), null, 0);
            } else {
                codec.configure(format, null, null, 0);
            }
            codec.start();
        } catch (Exception e) {
            if (codec != null)
                codec.release();
            codec = null;
        }
    }

    /**
     * Unregisters the surface callback and drops the holder before freeing the decoder. A later
     * restartDecoder would therefore configure without a surface.
     */
    final void releaseCodec() {
        try {
            if (holder != null) {
                holder.removeCallback(this);
                holder = null;
            }
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (codec != null) {
            try {
                codec.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                codec.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                codec.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        codec = null;
    }

    static int[] getEventCounts() {
        return sEventCounts;
    }

    static int[] getEventPkts() {
        return sEventPkts;
    }

    /**
     * type selects the counter slot (0 to 3) and value is the number of skipped packets. Counters
     * always grow, but a log entry goes out at most once every 120 s and carries only this call's
     * type and value. Example: a log at 1,000,000 ms blocks a call at 1,075,000 (75 s) but not one
     * at 1,125,000 (125 s).
     */
    private void incrementEventCount(int type, int value){
        sEventCounts[type] = sEventCounts[type]+1;
        sEventPkts[type] = sEventPkts[type] + value;

        long now = SystemClock.elapsedRealtime();
        // Integer seconds since the last log entry. A negative value resets the base so logging
        // can resume.
        int deltaT = (int)((now-lastEventSendTime)/1000);
        if(deltaT < 0){
            //this can happen if the monotonic clock restarted
            lastEventSendTime = now;
        }
        if(deltaT > 120){
            float[] lonlat = new float[1];
            float[] yRate = new float[1];
            float[] yAngle = new float[1];
            float[] speed = new float[1];
            boolean brk[] = new boolean[1];
            float[] leadingGap = new float[1];
            float[] fLat = new float[1];
            float[] fLon_G = new float[1];
            float[] brakePress = new float[1];
            float[] fAccn = new float[1];
            float[] g_val =new float[3];
            int size[] = new int[1];
            boolean flags[] = new boolean[1];

            // Fresh sensor, flag and gyro readings fill the fields of the log entry below.
            AppState.fillSensorSnapshot(lonlat, yRate, yAngle, speed, brk, leadingGap,fLat, fLon_G, brakePress, fAccn);
            int csq = AppState.readFlags(size, flags);

            AppState.fillGyroSnapshot(g_val);

            AppState.logEvent(true, false, TimeFormats.formatNow(), "SKIP_PKTS_IN_WIFI_DEC_".concat(String.valueOf(type)),
                    "null", "null",value, -1000, 1,  lonlat[0], yRate[0], leadingGap[0], yAngle[0],fLat[0],
                    fLon_G[0], g_val[0],g_val[1],g_val[2], csq,size[0]);
            lastEventSendTime = now;
        }
    }

    /**
     * Logs an ERROR_FOUND_EVENT with value -87 and the current sensor readings, with no
     * throttling. run() calls it when the decoder cannot be created, when codec is found null in
     * the loop, and on every tenth failed restart before any output.
     */
    private static void createErrorEvent(){
        float[] lonlat = new float[1];
        float[] yRate = new float[1];
        float[] yAngle = new float[1];
        float[] speed = new float[1];
        boolean brk[] = new boolean[1];
        float[] leadingGap = new float[1];
        float[] fLat = new float[1];
        float[] fLon_G = new float[1];
        float[] brakePress = new float[1];
        float[] fAccn = new float[1];
        float[] g_val = new float[3];
        int size[] = new int[1];
        boolean flags[] = new boolean[1];

        AppState.fillSensorSnapshot(lonlat, yRate, yAngle, speed, brk, leadingGap,fLat, fLon_G, brakePress, fAccn);
        int csq = AppState.readFlags(size, flags);

        AppState.fillGyroSnapshot(g_val);

        AppState.logEvent(true, false, TimeFormats.formatNow(), "ERROR_FOUND_EVENT",
                "null", "null",-87, -1000, 1,  lonlat[0], yRate[0], leadingGap[0], yAngle[0],fLat[0],
                fLon_G[0], g_val[0],g_val[1],g_val[2], csq,size[0]);
    }

    /**
     * Has two paths. The pass-through path never creates a decoder. The main path creates the
     * decoder, waits for a listener, then loops until requestStop or end of stream, and finally
     * releases the codec.
     */
    @Override
    public final void run() {
        int frameStatus[] = new int[1];
        boolean resyncRequested[] = new boolean[1];
        boolean waitForConfig[] = new boolean[1];
        int frameInfo[] = new int[1];
        int queuedFrames[] = new int[1];
        // Pass-through applies only in software mode with external buffers when no feature needs
        // decoded frames. Those features are camera flag C or the auto-driving view with
        // tailgating enabled, or any sign detection.
        if (this.debug && AppConfig.usesExternalBuffers
                && !(AppConfig.isEnabledCameraFlagC && this.alterDrivingEnabled
                || AppConfig.isEnabledAutoDrivingView && this.alterDrivingEnabled || syncImtodecwithspeedsensor)) {
            // no decoding needed here: wait for the listener, hand over and leave
            while (mListener == null) {
                synchronized (mListenerLock) {
                    try {
                        if (mRefAppState != null) {
                            // Retain is called on the app state once per 2 s wait while no
                            // listener is present.
                            mRefAppState.Retain();
                        }
                        // The timed wait means a missed notify only delays the recheck of
                        // mListener by up to 2 s.
                        mListenerLock.wait(2 * 1000);
                    } catch (InterruptedException e) {
                        requestStop = true;
                        e.printStackTrace();
                        break;
                    }
                }
            }

            mRefAppState.readyFlag = true;
            try {
                WifiConnectionHolder listener = (WifiConnectionHolder) mListener;
                if (listener != null)
                    listener.disconnect();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            try {
                if (vBufSource != null) {
                    // Blocks once until the source has data, and then the pass-through path fires
                    // the ready event.
                    vBufSource.waitForData();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (isFirstEntry) {
                isFirstEntry = false;
                if (DriverMonitor.eventCallback != null && mRefAppState != null) {
                    AppState.resetState();
                    // The second argument is 1 on this path; the main path passes 0 for the same
                    // -78 event.
                    DriverMonitor.fireEvent(-78, 1, 0);
                    AppConfig.lastStatusCode = 7;
                }
            }
            return;
        }

        // Android thread priorities use nice values, so -1 is slightly above the default of 0.
        android.os.Process.setThreadPriority(-1);
        int sdkInt = Build.VERSION.SDK_INT;
        // Counters are cleared again at the start of run, in case another instance changed the
        // shared arrays after this one was constructed.
        for (int i = 0; i < sEventCounts.length; i++) {
            sEventCounts[i] = 0;
        }
        for (int i = 0; i < sEventPkts.length; i++) {
            sEventPkts[i] = 0;
        }

        // With -1 there is no pause before creation. A null codec afterwards means creation or
        // configure failed.
        restartDecoder(-1);
        if (codec == null) {
            createErrorEvent();
            if (DriverMonitor.eventCallback != null && mRefAppState != null) {
                AppState.resetState();
                DriverMonitor.fireEvent(-87, 0, 0);
                AppConfig.lastStatusCode = -87;
                releaseCodec();
                return;
            }
        }

        running = true;
        ByteBuffer[] decoderInputBuffers = null;
        ByteBuffer[] decoderOutputBuffers = null;
        MediaCodec.BufferInfo info;
        try {
            // The buffer arrays are used only below API 21, where the per-index getters do not
            // exist.
            decoderInputBuffers = codec.getInputBuffers();
            decoderOutputBuffers = codec.getOutputBuffers();
            info = new MediaCodec.BufferInfo();
        } catch (Exception e) {
            createErrorEvent();
            if (DriverMonitor.eventCallback != null && mRefAppState != null) {
                AppState.resetState();
                DriverMonitor.fireEvent(-87, 0, 0);
                AppConfig.lastStatusCode = -87;
                releaseCodec();
                return;
            }
            info = null;
        }

        // Records that the stop came from an interrupt. If the loop ends any other way,
        // requestStop is forced true at the end.
        boolean stopped = false;
        while (mListener == null) {
            synchronized (mListenerLock) {
                try {
                    if (mRefAppState != null) {
                        mRefAppState.Retain();
                    }
                    mListenerLock.wait(2 * 1000);
                } catch (InterruptedException e) {
                    requestStop = true;
                    e.printStackTrace();
                    stopped = true;
                    break;
                }
            }
        }

        // Same handoff as the pass-through path: mark ready and disconnect the listener before
        // decoding starts.
        mRefAppState.readyFlag = true;
        try {
            WifiConnectionHolder listener = (WifiConnectionHolder) mListener;
            if (listener != null)
                listener.disconnect();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        resyncRequested[0] = false;
        waitForConfig[0] = false;
        // Frame time starts here, and the snapshot interval is measured from it.
        lastSnapshotTime = SystemClock.elapsedRealtime();
        if (vBufSource != null) {
            vBufSource.decodeThread = this;
        }
        // Timestamp of the first unit read. Each picture's presentation time is (timestamp -
        // basePts) / 1000; for example basePts 5,000,000 and timestamp 5,033,000 give 33. A
        // timestamp below the base moves the base there and yields 0.
        long basePts = 0L;
        boolean firstUtc = true;
        boolean firstPts = true;
        boolean awaitingFirstFrame = true;
        // Counts IllegalStateException restarts that happen before any output buffer was seen.
        // Every tenth one raises an error event.
        int failedRestarts = 0;

        decodeLoop:
        while (!requestStop) {
            try {
                // Thread.interrupted clears the flag, so the stop is recorded in requestStop and
                // stopped before the loop exits.
                if (Thread.interrupted()) {
                    requestStop = true;
                    stopped = true;
                    continue;
                }

                // A restart that failed leaves codec null; this is reported once and ends the
                // loop.
                if (codec == null) {
                    createErrorEvent();
                    if (DriverMonitor.eventCallback != null && mRefAppState != null) {
                        AppState.resetState();
                        DriverMonitor.fireEvent(-87, 0, 0);
                        AppConfig.lastStatusCode = -87;
                    }
                    requestStop = true;
                    stopped = true;
                    continue;
                }

                // Waits up to 20,000 microseconds (20 ms) for an input slot. If none is free, this
                // pass skips input and only drains output.
                int index = codec.dequeueInputBuffer(20000);
                if (index >= 0) {
                    ByteBuffer inputBuf;
                    if (sdkInt >= 21)
                        inputBuf = codec.getInputBuffer(index);
                    else
                        inputBuf = decoderInputBuffers[index];
                    // The slot is cleared so readFrame writes from position 0 and the queued size
                    // matches dtsArr[0].
                    inputBuf.clear();
                    if (vBufSource == null)
                        break decodeLoop;

                    // readFrame returns null when nothing is ready, and the inner loop keeps
                    // calling it until a buffer comes back or the source becomes null.
                    ByteBuffer byteBufferRef = vBufSource.readFrame(inputBuf, infoExArr, utcArr, dtsArr, resyncRequested, frameInfo, queuedFrames, pResultArr, nuArray);
                    while (byteBufferRef == null) {
                        if (vBufSource == null)
                            break;
                        byteBufferRef = vBufSource.readFrame(byteBufferRef, infoExArr, utcArr, dtsArr, resyncRequested, frameInfo, queuedFrames, pResultArr, nuArray);
                    }

                    // The first unit read, of any type, sets the presentation-time base.
                    if (firstPts) {
                        firstPts = false;
                        basePts = Long.valueOf(utcArr[0]);
                    }
                    if (firstUtc) {
                        firstUtc = false;
                        Long.valueOf(utcArr[0]).longValue();
                    }

                    int packetSize = dtsArr[0];
                    nuActive = nuArray[0];
                    // forbidden_zero_bit and nal_unit_type of the H.264 NAL header
                    byte forbiddenBit = (byte) (nuActive >> 7);
                    byte nuCode = (byte) (nuActive & 0x1f);
                    // drop invalid and reserved NAL units
                    while (forbiddenBit != 0 || nuCode == 0 || nuCode == 17 || nuCode == 18 || (nuCode >= 22 && nuCode <= 31)) {
                        byteBufferRef.clear();
                        if (vBufSource == null)
                            break;
                        byteBufferRef = vBufSource.readFrame(byteBufferRef, infoExArr, utcArr, dtsArr, resyncRequested, frameInfo, queuedFrames, pResultArr, nuArray);
                        while (byteBufferRef == null && vBufSource != null) {
                            byteBufferRef = vBufSource.readFrame(byteBufferRef, infoExArr, utcArr, dtsArr, resyncRequested, frameInfo, queuedFrames, pResultArr, nuArray);
                        }
                        packetSize = dtsArr[0];
                        nuActive = nuArray[0];
                        forbiddenBit = (byte) (nuActive >> 7);
                        nuCode = (byte) (nuActive & 0x1f);
                    }

                    // too many frames queued: skip ahead to the next IDR frame
                    if (queuedFrames[0] > 15) {
                        int ilen = 0;
                        while (queuedFrames[0] > 10) {
                            byteBufferRef.clear();
                            if (vBufSource == null)
                                break;
                            byteBufferRef = vBufSource.readFrame(byteBufferRef, infoExArr, utcArr, dtsArr, resyncRequested, frameInfo, queuedFrames, pResultArr, nuArray);
                            while (byteBufferRef == null && vBufSource != null) {
                                byteBufferRef = vBufSource.readFrame(byteBufferRef, infoExArr, utcArr, dtsArr, resyncRequested, frameInfo, queuedFrames, pResultArr, nuArray);
                            }
                            ilen++;
                            packetSize = dtsArr[0];
                            nuActive = nuArray[0];
                            nuCode = (byte) (nuActive & 0x1f);
                        }
                        while (nuCode != 5) {
                            byteBufferRef.clear();
                            if (vBufSource == null)
                                break;
                            byteBufferRef = vBufSource.readFrame(byteBufferRef, infoExArr, utcArr, dtsArr, resyncRequested, frameInfo, queuedFrames, pResultArr, nuArray);
                            while (byteBufferRef == null && vBufSource != null) {
                                byteBufferRef = vBufSource.readFrame(byteBufferRef, infoExArr, utcArr, dtsArr, resyncRequested, frameInfo, queuedFrames, pResultArr, nuArray);
                            }
                            ilen++;
                            packetSize = dtsArr[0];
                            nuActive = nuArray[0];
                            nuCode = (byte) (nuActive & 0x1f);
                        }
                        if (vBufSource == null)
                            break decodeLoop;
                        // The IDR reached here also cancels any pending wait for SPS/PPS.
                        vBufSource.dropFlag = false;
                        waitForConfig[0] = false;
                        incrementEventCount(0, ilen);
                    }

                    // resync: skip to the next IDR frame, SPS or PPS
                    if (resyncRequested[0]) {
                        int ilen = 0;
                        // Types 5, 7 and 8 are IDR, SPS and PPS. The number of units skipped is
                        // logged as event 1.
                        while (nuCode != 5 && nuCode != 7 && nuCode != 8) {
                            byteBufferRef.clear();
                            if (vBufSource == null)
                                break;
                            byteBufferRef = vBufSource.readFrame(byteBufferRef, infoExArr, utcArr, dtsArr, resyncRequested, frameInfo, queuedFrames, pResultArr, nuArray);
                            while (byteBufferRef == null && vBufSource != null) {
                                byteBufferRef = vBufSource.readFrame(byteBufferRef, infoExArr, utcArr, dtsArr, resyncRequested, frameInfo, queuedFrames, pResultArr, nuArray);
                            }
                            ilen++;
                            packetSize = dtsArr[0];
                            nuActive = nuArray[0];
                            nuCode = (byte) (nuActive & 0x1f);
                        }
                        if (vBufSource == null)
                            break decodeLoop;
                        vBufSource.dropFlag = false;
                        incrementEventCount(1, ilen);
                    }

                    // after a decoder restart: skip to the next SPS or PPS
                    if (waitForConfig[0]) {
                        int ilen = 0;
                        while (nuCode != 7 && nuCode != 8) {
                            byteBufferRef.clear();
                            if (vBufSource == null)
                                break;
                            byteBufferRef = vBufSource.readFrame(byteBufferRef, infoExArr, utcArr, dtsArr, resyncRequested, frameInfo, queuedFrames, pResultArr, nuArray);
                            while (byteBufferRef == null && vBufSource != null) {
                                byteBufferRef = vBufSource.readFrame(byteBufferRef, infoExArr, utcArr, dtsArr, resyncRequested, frameInfo, queuedFrames, pResultArr, nuArray);
                            }
                            ilen++;
                            packetSize = dtsArr[0];
                            nuActive = nuArray[0];
                            nuCode = (byte) (nuActive & 0x1f);
                        }
                        waitForConfig[0] = false;
                        incrementEventCount(2, ilen);
                    }

                    // A negative length queues an empty end-of-stream buffer. The loop ends once
                    // the decoder returns that flag on output.
                    if (packetSize < 0) {
                        codec.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    } else {
                        switch (nuCode) {
                            // BUFFER_FLAG_KEY_FRAME exists from API 21, so older devices queue the
                            // IDR with no flags.
                            case 5: {
                                // IDR frame
                                decBufInFlight++;
                                if (decBufInFlight < 0)
                                    decBufInFlight = 0;
                                // Divides by 1000 to get the presentation time from the source
                                // timestamp.
                                long pts = (Long.valueOf(utcArr[0]) - basePts) / 1000L;
                                if (pts < 0L) {
                                    basePts = Long.valueOf(utcArr[0]);
                                    pts = 0L;
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    codec.queueInputBuffer(index, 0, packetSize, pts, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                                    break;
                                }
                                codec.queueInputBuffer(index, 0, packetSize, pts, 0);
                                break;
                            }
                            // SEI, SPS and PPS are all queued as codec-config data with time 0, so
                            // they are not counted as frames in flight.
                            case 6:
                                // SEI
                                codec.queueInputBuffer(index, 0, packetSize, 0L, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                                break;
                            case 7:
                                // SPS
                                codec.queueInputBuffer(index, 0, packetSize, 0L, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                                break;
                            case 8:
                                // PPS
                                codec.queueInputBuffer(index, 0, packetSize, 0L, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                                break;
                            // Any other slice type is queued as a plain picture with its
                            // presentation time.
                            default: {
                                decBufInFlight++;
                                if (decBufInFlight < 0)
                                    decBufInFlight = 0;
                                long pts = (Long.valueOf(utcArr[0]) - basePts) / 1000L;
                                if (pts < 0L) {
                                    basePts = Long.valueOf(utcArr[0]);
                                    pts = 0L;
                                }
                                codec.queueInputBuffer(index, 0, packetSize, pts, 0);
                                break;
                            }
                        }
                        // Cleared so the header byte of this unit is not reused.
                        nuActive = 0;
                    }
                }

                // Waits up to 1,000 microseconds. Negative results are try-again or the info codes
                // handled below.
                int outIndex = codec.dequeueOutputBuffer(info, 1000L);
                if (outIndex < 0) {
                    // A 20 ms pause happens only when 5 or fewer units are queued, so a backlog is
                    // drained without delay.
                    if (queuedFrames[0] <= 5)
                        Thread.sleep(20);
                }
                // Below API 21 the cached output array must be refreshed when the decoder replaces
                // its buffers.
                if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    decoderOutputBuffers = codec.getOutputBuffers();
                }
                // Reads size, stride and color format from the new output format. Stride comes
                // from KEY_STRIDE on API 23 and later, and falls back to the width when missing or
                // not positive. Example: width 864 with stride 896 makes acquire read rows 896
                // bytes apart.
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = codec.getOutputFormat();
                    outWidth = newFormat.getInteger(MediaFormat.KEY_WIDTH);
                    outStride = outWidth;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && newFormat.containsKey(MediaFormat.KEY_STRIDE)) {
                        outStride = newFormat.getInteger(MediaFormat.KEY_STRIDE);
                    }
                    outHeight = newFormat.getInteger(MediaFormat.KEY_HEIGHT);
                    colorFormat = newFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                    if (outStride <= 0)
                        outStride = outWidth;
                    // Only in software mode is a different color format adopted. The app state is
                    // told, vidQuality follows, and the conversion buffer is allocated if the new
                    // format needs it and none exists.
                    if (colorFormat != vidQuality && debug) {
                        mRefAppState.setColorFormat(colorFormat);
                        vidQuality = colorFormat;
                        if (vidQuality != COLOR_FormatYUV420SemiPlanar && rawDataBuffer == null && !AppConfig.usesExternalBuffers) {
                            rawDataBuffer = new byte[vidWidth * vidHeight * 3 >> 1];
                        }
                    }
                    // The reported color format is also stored on the default TripStore, when one
                    // exists.
                    TripStore ts = TripStore.getDefaultInstance();
                    if (ts != null) {
                        ts.decoderColorFormat = colorFormat;
                    }
                }

                // Drains every ready output buffer before the next input is read.
                while (outIndex >= 0) {
                    if (debug) {
                        ByteBuffer decOutputBuf;
                        if (sdkInt >= 21)
                            decOutputBuf = codec.getOutputBuffer(outIndex);
                        else
                            decOutputBuf = decoderOutputBuffers[outIndex];
                        // Position and limit bound the valid bytes the decoder wrote into this
                        // buffer.
                        decOutputBuf.position(info.offset);
                        decOutputBuf.limit(info.offset + info.size);

                        // Empty buffers are released without producing a frame.
                        if (info.size != 0) {
                            partialCount++;
                            if (partialCount < 0)
                                partialCount = 0;
                            // Timestamps are compared in units of 100 microseconds. For example
                            // 33,300 us becomes 333 and 66,600 us becomes 666, a difference of
                            // 333, so the frame is accepted. A repeated timestamp gives 0 and is
                            // skipped, and a smaller one resets lastPts without producing a frame.
                            long dmsPts = info.presentationTimeUs / 100;
                            long trpts = dmsPts - lastPts;
                            if (trpts < 0L)
                                lastPts = dmsPts;
                            if (trpts >= 1L) {
                                lastPts = dmsPts;
                                frameCount++;
                                if (frameCount < 0)
                                    frameCount = 0;
                                // carDet may be written from another thread, so one read is taken
                                // and passed on.
                                byte carDetValue = this.carDet;
                                frameStatus[0] = 0;
                                byte[] frame;
                                if (mTrevalidframepool != null) {
                                    // acquire reports through frameStatus[0]: 1 means the frame
                                    // is usable, and 2 counts toward the buffer restart below. Any
                                    // other value only returns the frame to the pool.
                                    frame = mTrevalidframepool.acquire(decOutputBuf, frameCount, String.valueOf(info.presentationTimeUs),
                                            frameStatus, info.size, rawDataBuffer, outStride, outHeight, carDetValue);
                                } else {
                                    frame = null;
                                }

                                // Status 1 is the only case where the frame reaches the dump,
                                // recording, slots and processors.
                                if (frameStatus[0] == 1) {
                                    errCount = 0;
                                    awaitingFirstFrame = false;
                                    long presentationTimeUs = info.presentationTimeUs;
                                    int frameIndex = frameCount;
                                    int queued = queuedFrames[0];
                                    codecOutputCount++;
                                    // The first usable frame of this instance fires the ready
                                    // event -78 and sets status code 7.
                                    if (isFirstEntry) {
                                        isFirstEntry = false;
                                        if (DriverMonitor.eventCallback != null && mRefAppState != null) {
                                            AppState.resetState();
                                            DriverMonitor.fireEvent(-78, 0, 0);
                                            AppConfig.lastStatusCode = 7;
                                        }
                                    }
                                    // Checked again under mDumpLock so a caller that already timed
                                    // out does not receive a late copy. The flag is cleared even
                                    // if no buffer is present.
                                    if (requestDump) {
                                        synchronized (mDumpLock) {
                                            if (requestDump && dumpBuffer != null) {
                                                System.arraycopy(frame, 0, dumpBuffer, 0, vidWidth * vidHeight * 3 >> 1);
                                            }
                                            requestDump = false;
                                        }
                                    }
                                    refUnMaskedInImgCount.incrementAndGet();
                                    // With external buffers, frame time is the decoder's
                                    // presentation time and the first frame sets the snapshot
                                    // base. Otherwise it is elapsed real time in ms.
                                    if (AppConfig.usesExternalBuffers) {
                                        lastFrameTime = presentationTimeUs;
                                        if (frameIndex == 1)
                                            lastSnapshotTime = presentationTimeUs;
                                    } else {
                                        lastFrameTime = SystemClock.elapsedRealtime();
                                    }

                                    // A negative gap resets the base. A gap above 1,000 refreshes
                                    // the timestamp string and all sensor arrays for this and
                                    // later frames.
                                    long sincePoll = lastFrameTime - lastSensorPollTime;
                                    if (sincePoll < 0L)
                                        lastSensorPollTime = lastFrameTime;
                                    if (sincePoll > sensorPollIntervalMs) {
                                        currentUtc = TimeFormats.formatNow();
                                        AppState.fillSensorSnapshot(pInCms, yInMs, in3DMs, pInKph, pBrkOn, rInDps, yInG, yInGy, rInGY, dAccTh);
                                        lastSensorPollTime = lastFrameTime;
                                    }

                                    // Checked only in software mode until a snapshot is taken. It
                                    // is due after snapshotIntervalMs of frame time, or as soon as
                                    // speed exceeds 9, and then only if the app state agrees.
                                    if (!snapshotTaken && this.debug) {
                                        long sinceSnapshot = lastFrameTime - lastSnapshotTime;
                                        boolean moving = this.in3DMs[0] > 9.0F;
                                        if ((sinceSnapshot > snapshotIntervalMs || moving) && mRefAppState.shouldCaptureSnapshot(currentUtc)) {
                                            if (!moving && "acmeTelematics".equalsIgnoreCase("globex")) {
                                                lastSnapshotTime = Long.MAX_VALUE;
                                            } else {
                                                snapshotTaken = true;
                                                lastSnapshotTime = lastFrameTime;
                                            }
                                        }
                                    }

                                    // Recording happens only without external buffers. With fps
                                    // 30, frames 3, 6 and 9 are kept; with fps 15, frames 1, 2, 4
                                    // and 5; at the configured 10 fps, every frame.
                                    if (!AppConfig.usesExternalBuffers && AppConfig.recordingEnabled) {
                                        boolean recordThisFrame = fps == 30 ? frameIndex % 3 == 0
                                                : fps == 15 ? frameIndex % 3 != 0 : true;
                                        // For formats other than 21, the converted rawDataBuffer
                                        // is recorded; for format 21, the pool frame is recorded.
                                        byte[] recordBuffer = vidQuality != COLOR_FormatYUV420SemiPlanar ? this.rawDataBuffer : frame;
                                        if (recordThisFrame) {
                                            recordingVideoFrameBuffer.write(recordBuffer, frameIndex, currentUtc, this.pInCms[0],
                                                    this.yInMs[0], this.in3DMs[0], this.pInKph[0],
                                                    this.pBrkOn[0], this.rInDps[0], this.yInG[0],
                                                    this.yInGy[0], lastFrameTime, vidQuality, frame, 3);
                                        }
                                    }
                                    if (!AppConfig.isEnabledCameraFlagC) {
                                        boolean autoDrivingView = AppConfig.isEnabledAutoDrivingView;
                                    }

                                    // Processing needs 15 or fewer queued units. Frames over that
                                    // limit are counted in the slow run and are not processed or
                                    // kept.
                                    boolean queueOk = 15 >= queued;
                                    if (!queueOk) {
                                        mSlowCount++;
                                    } else {
                                        if (mSlowCount > 1)
                                            incrementEventCount(3, mSlowCount);
                                        mSlowCount = 0;
                                    }
                                    boolean processFrame = queueOk;
                                    if (processFrame) {
                                        boolean record = this.requestRecord;
                                        boolean rapidEvent = this.requestRapidEvent;
                                        boolean upload = this.requestUpload;
                                    }
                                    // A frame is kept in the slot table only when it is processed
                                    // and an alert or alarm is requested. The slot comes from the
                                    // pool, or is a new BufferSlot when the pool yields none.
                                    // Otherwise the frame returns to the pool and the held-frame
                                    // count drops back.
                                    if (processFrame && (requestAlert || requestAlarm)) {
                                        // keep the frame for the alert / alarm consumers
                                        BufferSlot slot = slotPool.acquire(frame, currentUtc, frameIndex, slotStatus);
                                        if (slot != null) {
                                            refDecBufIdTable.put(frameIndex, slot);
                                        } else {
                                            refDecBufIdTable.put(frameIndex, new BufferSlot(frame, currentUtc));
                                        }
                                    } else {
                                        if (mTrevalidframepool != null) {
                                            try {
                                                mTrevalidframepool.release(frameIndex, false);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        refUnMaskedInImgCount.decrementAndGet();
                                    }

                                    // Without detection enabled, the frame is pushed with code 15
                                    // and nothing else runs. With detection, it is pushed with 7,
                                    // then primary processing runs when an alert is requested, the
                                    // mode is 0 or 8 and tailgating is enabled; otherwise it is
                                    // pushed with 8.
                                    if (processFrame) {
                                        float speed = this.in3DMs[0];
                                        int primaryResult;
                                        if (!AppConfig.secondaryDetectionEnabled && !AppConfig.primaryDetectionEnabled) {
                                            mRefAppState.pushFrame(frame, 15, frameIndex);
                                            primaryResult = 0;
                                        } else {
                                            mRefAppState.pushFrame(frame, 7, frameIndex);
                                            boolean alterDriving = this.alterDrivingEnabled;
                                            int mode = refTrviselmode.get();
                                            if (requestAlert && (mode == 0 || mode == 8) && alterDriving) {
                                                primaryResult = mProcStats.processFrame(frame, frameIndex, currentUtc, this.pInCms[0],
                                                        this.yInMs[0], this.in3DMs[0], this.pInKph[0],
                                                        this.pBrkOn[0], this.rInDps[0], this.yInG[0],
                                                        this.yInGy[0], lastFrameTime);
                                            } else {
                                                mRefAppState.pushFrame(frame, 8, frameIndex);
                                                primaryResult = 0;
                                            }
                                        }
                                        int secondaryResult;
                                        // Plain & evaluates both sides. Secondary processing runs
                                        // only with an alarm request and speed above 10; otherwise
                                        // the frame is pushed with code 16.
                                        boolean fastEnough = speed > minDetectionSpeed & syncImtodecwithspeedsensor;
                                        if (requestAlarm && fastEnough) {
                                            secondaryResult = mMemStats.processFrame(frame, frameIndex, currentUtc, this.pInCms[0],
                                                    this.yInMs[0], this.in3DMs[0], this.pInKph[0],
                                                    this.pBrkOn[0], this.rInDps[0], this.yInG[0],
                                                    this.yInGy[0], lastFrameTime);
                                        } else {
                                            mRefAppState.pushFrame(frame, 16, frameIndex);
                                            secondaryResult = 0;
                                        }
                                        // A negative result from either processor resets the app
                                        // state and hands the error to it.
                                        if ((secondaryResult < 0 || primaryResult < 0)
                                                && (DriverMonitor.eventCallback != null && mRefAppState != null)) {
                                            AppState.resetState();
                                            AppState.handleProcessingError();
                                        }
                                    }
                                } else {
                                    // Frames that are not usable go back to the pool by index,
                                    // whatever their status.
                                    if (mTrevalidframepool != null) {
                                        try {
                                            mTrevalidframepool.release(frameCount, false);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Only status 2 counts. Because any usable frame resets
                                    // errCount, the 601st consecutive status-2 frame logs
                                    // BUFFER_RESTART_10 and restarts the app state's buffers.
                                    if (frameStatus[0] == 2) {
                                        errCount++;
                                        if (errCount > 600) {
                                            int frameIndex = frameCount;
                                            float[] lonlat = new float[1];
                                            float[] yRate = new float[1];
                                            float[] yAngle = new float[1];
                                            float[] speed = new float[1];
                                            boolean brk[] = new boolean[1];
                                            float[] leadingGap = new float[1];
                                            float[] fLat = new float[1];
                                            float[] fLon_G = new float[1];
                                            float[] brakePress = new float[1];
                                            float[] fAccn = new float[1];
                                            float[] g_val = new float[3];
                                            int size[] = new int[1];
                                            boolean flags[] = new boolean[1];

                                            AppState.fillSensorSnapshot(lonlat, yRate, yAngle, speed, brk, leadingGap, fLat, fLon_G, brakePress, fAccn);
                                            int csq = AppState.readFlags(size, flags);
                                            AppState.fillGyroSnapshot(g_val);
                                            String now = TimeFormats.formatNow();
                                            // Fixed order of the log fields: location, yaw rate,
                                            // leading gap, yaw angle, the two position values,
                                            // three gyro axes, then csq and size.
                                            float[] values = new float[11];
                                            values[0] = lonlat[0];
                                            values[1] = yRate[0];
                                            values[2] = leadingGap[0];
                                            values[3] = yAngle[0];
                                            values[4] = fLat[0];
                                            values[5] = fLon_G[0];
                                            values[6] = g_val[0];
                                            values[7] = g_val[1];
                                            values[8] = g_val[2];
                                            values[9] = csq;
                                            values[10] = size[0];
                                            AppState.logEvent(true, false, now, "BUFFER_RESTART_10", "null",
                                                    "null", frameIndex, -1000, 1, values);
                                            mRefAppState.restartBuffers();
                                            errCount = 0;
                                        }
                                    }
                                    // Even a failed frame proves the decoder produces output, so
                                    // later IllegalStateExceptions no longer count toward
                                    // failedRestarts.
                                    awaitingFirstFrame = false;
                                }
                            }
                        }
                        // In software mode the buffer is returned without rendering, since its
                        // bytes were already taken.
                        decOutputBuf.clear();
                        codec.releaseOutputBuffer(outIndex, false);
                    } else {
                        awaitingFirstFrame = false;
                        // Passing true renders the buffer to the configured surface.
                        codec.releaseOutputBuffer(outIndex, true);
                    }

                    // The same 20 ms rule as above, so an empty output queue does not spin while
                    // few units are queued.
                    outIndex = codec.dequeueOutputBuffer(info, 1000L);
                    if (outIndex < 0 && queuedFrames[0] <= 5) {
                        Thread.sleep(20);
                    }
                }

                // info holds the flags of the last dequeued output, so an end-of-stream buffer
                // ends decoding.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break decodeLoop;
                }
            } catch (InterruptedException e) {
                requestStop = true;
                e.printStackTrace();
                stopped = true;
            } catch (NullPointerException ne) {
                // Stack traces are logged only while AppConfig.usageLogCount is at most 5, and it
                // is incremented each time. The loop then carries on with the next pass.
                if (AppConfig.usageLogCount <= 5) {
                    StringWriter writer = new StringWriter();
                    ne.printStackTrace(new PrintWriter(writer));
                    String trace = writer.toString();
                    mRefAppState.logUsage("wSD_N", trace, AppConfig.usageLogCount++);
                }
            } catch (ArrayIndexOutOfBoundsException ae) {
                if (AppConfig.usageLogCount <= 5) {
                    StringWriter writer = new StringWriter();
                    ae.printStackTrace(new PrintWriter(writer));
                    String trace = writer.toString();
                    mRefAppState.logUsage("wSD_A", trace, AppConfig.usageLogCount++);
                }
            } catch (IllegalStateException ie) {
                // Codec state errors are logged only in software mode, under the same shared
                // limit.
                if (AppConfig.usageLogCount <= 5 && this.debug) {
                    StringWriter writer = new StringWriter();
                    ie.printStackTrace(new PrintWriter(writer));
                    String trace = writer.toString();
                    mRefAppState.logUsage("wSD_I", trace, AppConfig.usageLogCount++);
                }
                if (!requestStop) {
                    // Failures before any output are counted. Failures 10, 20, 30 and so on each
                    // emit an error event and the -87 status.
                    if (awaitingFirstFrame) {
                        failedRestarts++;
                        if (failedRestarts % 10 == 0) {
                            createErrorEvent();
                            if (DriverMonitor.eventCallback != null && mRefAppState != null) {
                                AppState.resetState();
                                DriverMonitor.fireEvent(-87, 0, 0);
                                AppConfig.lastStatusCode = -87;
                            }
                        }
                    }
                    if (!requestStop) {
                        // the decoder must see SPS/PPS again after the restart
                        waitForConfig[0] = true;
                        // The one-second pause comes before the decoder is created again. If that
                        // fails, the null check at the top of the loop ends decoding.
                        restartDecoder(1000);
                    }
                }
                ie.printStackTrace();
            }
        }

        // Runs however the loop ended. The codec and surface callback are released, and `running`
        // drops to false.
        releaseCodec();
        if (!stopped) {
            requestStop = true;
        }
        running = false;
    }

    /**
     * The interrupt wakes a listener wait or a sleep, or is seen by Thread.interrupted at the top
     * of the loop. Together with the flag, the loop ends within one pass.
     */
    final void stopDecoding() {
        requestStop = true;
        interrupt();
    }

    /**
     * Surface changes are not tracked; the surface is read only when the decoder is configured.
     */
    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
    }
}
