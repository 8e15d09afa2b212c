/*
 * Handles camera preview frames with the same bucket throttle and status refresh as the basic
 * processor, and also feeds accepted NV21 frames onward. A frame may be copied into a buffer for
 * awaitFrameCopy, rotated 180 degrees, logged to detectionListener, stored in encodedFrames, and
 * pushed to frameDispatcher with codes chosen from the enabled streams and the primary and
 * secondary scorer results. awaitFrameCopy must run off the preview thread; it meets the callback
 * through copyLock and the volatile waitingForCopy flag. camera, previewFormat and the volatile
 * scoring flags are set from outside, and the static frameCount is shared by all instances.
 */
package dalladex.lib;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.SystemClock;
import android.util.SparseArray;

import java.util.concurrent.atomic.AtomicInteger;

final class CameraFrameProcessor implements Camera.PreviewCallback {
    private boolean started;
    private boolean active;
    private int previewWidth;
    private int previewHeight;
    private int frameNumber;
    private SparseArray<BufferSlot> encodedFrames;
    private AtomicInteger pendingFrames;
    private AtomicInteger stateCode;
    private SensorRingBuffer frameSink;
    FrameRingBuffer2 detectionListener;
    private AppState frameDispatcher;
    CameraContainer camera;
    private FrameRingBuffer primaryScorer;
    private FrameRingBuffer secondaryScorer;
    private FrameRingBuffer auxScorer;
    int previewFormat;
    /**
     * Volatile because these flags are written from outside and read by the preview callback.
     */
    volatile boolean running;
    volatile boolean alertsEnabled;
    volatile boolean scoringEnabled;
    volatile boolean secondaryScoring;
    volatile boolean flagged;
    boolean ready;
    private SlotPool frameEncoder;
    private byte[] encodeBuffer;
    private boolean firstFrame;
    /**
     * Set by awaitFrameCopy and cleared by whichever side wins under copyLock: the callback after
     * copying, or the waiter on timeout.
     */
    private volatile boolean waitingForCopy;
    private final Object copyLock = new Object();
    /**
     * Destination for the next frame copy; it is non-null only during an awaitFrameCopy call.
     */
    private byte[] copyTarget;
    private int waitCount;
    private float[] frameSpeeds;
    private float[] frameAccels;
    private float[] frameHeadings;
    private boolean[] frameFlags;
    private float[] frameDistances;
    private float[] frameOffsets;
    private float[] frameTilts;
    private float[] frameYaw;
    private float[] frameRoll;
    private float[] framePitch;
    private final float highSpeedThreshold;
    private final float midSpeedThreshold;
    private final float lowSpeedThreshold;
    private final float alertSpeed;
    private boolean sawAnomaly;
    private long lastStatusTime;
    private long currentTime;
    private final long statusIntervalMs;
    private long nowMs;
    private long lastFrameTime;
    private long frameBucket;
    private long lastBucket;
    private String timestampText;
    private int throttleDivisor;
    private int pendingDrops;
    int priority;
    private int lastEvent;
    /**
     * When true, each accepted frame is rotated 180 degrees in place before any further use.
     */
    private boolean mirrored;
    private boolean longRunWarned;
    private long startTime;
    private final long longRunMs;
    private static int frameCount;
    private byte[][] frameBuffers;
    private int bufferIndex;
    private ADASParams adasParams;
    /**
     * adasEnabled gates the secondary scorer and adasForward gates the primary scorer; both
     * default to true when no ADASParams is given.
     */
    private boolean adasEnabled;
    private boolean adasForward;

    CameraFrameProcessor(int previewWidth, int previewHeight, AppState frameDispatcher,
                         SparseArray<BufferSlot> encodedFrames, AtomicInteger pendingFrames,
                         FrameRingBuffer primaryScorer, FrameRingBuffer secondaryScorer,
                         AtomicInteger stateCode, FrameRingBuffer2 detectionListener, int priority,
                         int throttleDivisor, SlotPool frameEncoder, ADASParams adasParams) {
        // Defaults are assigned first; the parameters then replace size, shared counters, scorers,
        // listener, throttle, encoder and ADAS settings.
        this.started = false;
        this.active = true;
        this.previewWidth = 1280;
        this.previewHeight = 720;
        this.frameNumber = 0;
        this.encodedFrames = null;
        this.pendingFrames = null;
        this.stateCode = null;
        this.frameSink = null;
        this.detectionListener = null;
        this.frameDispatcher = null;
        this.camera = null;
        this.primaryScorer = null;
        this.secondaryScorer = null;
        this.auxScorer = null;
        this.running = false;
        this.alertsEnabled = false;
        this.scoringEnabled = false;
        this.secondaryScoring = false;
        this.flagged = false;
        this.ready = false;
        this.frameEncoder = null;
        this.encodeBuffer = new byte[1];
        this.firstFrame = true;
        this.waitingForCopy = false;
        this.copyTarget = null;
        this.waitCount = 0;
        this.frameSpeeds = null;
        this.frameAccels = null;
        this.frameHeadings = null;
        this.frameFlags = null;
        this.frameDistances = null;
        this.frameOffsets = null;
        this.frameTilts = null;
        this.frameYaw = null;
        this.frameRoll = null;
        this.framePitch = null;
        this.highSpeedThreshold = 13.888889F;
        this.midSpeedThreshold = 5.555556F;
        this.lowSpeedThreshold = 2.2222223F;
        this.alertSpeed = 10.0f;
        this.sawAnomaly = false;
        this.lastStatusTime = -20000L;
        this.currentTime = 0L;
        this.statusIntervalMs = 1000L;
        this.nowMs = 0L;
        this.lastFrameTime = -20000L;
        this.frameBucket = 0L;
        this.lastBucket = -20000L;
        this.timestampText = "";
        this.throttleDivisor = 100;
        this.pendingDrops = 0;
        this.priority = 15;
        this.lastEvent = -1;
        this.mirrored = false;
        this.longRunWarned = false;
        this.startTime = 0L;
        this.longRunMs = 300000L;
        this.frameBuffers = null;
        this.bufferIndex = 0;
        this.adasParams = null;
        this.adasEnabled = true;
        this.adasForward = true;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.active = false;
        this.encodedFrames = encodedFrames;
        this.pendingFrames = pendingFrames;
        this.frameDispatcher = frameDispatcher;
        this.primaryScorer = primaryScorer;
        this.auxScorer = null;
        this.secondaryScorer = secondaryScorer;
        this.stateCode = stateCode;
        this.detectionListener = detectionListener;
        this.priority = priority;
        this.lastEvent = -1;
        this.throttleDivisor = throttleDivisor;
        frameCount = 0;
        // Clearing both flags lets this instance report a pending alert once.
        AppConfig.alertEventSent = false;
        AppConfig.alertEventReported = false;
        this.frameEncoder = frameEncoder;
        this.adasParams = adasParams;
        // Non-short-circuit ORs: with stop-sign detection off and traffic-sign detection on,
        // adasForward is true. adasEnabled is true if any of the three lane or tailgating
        // detections is on.
        if (this.adasParams != null) {
            this.adasForward = (this.adasParams.enableStopSignDetection
                    | this.adasParams.enableTrafficSignDetection);
            this.adasEnabled = (this.adasParams.enableLDDetection
                    | this.adasParams.enableLDWDetection
                    | this.adasParams.enableTailGatingDetection);
        }
        if (this.frameSpeeds == null) {
            this.frameSpeeds = new float[1];
        }
        if (this.frameAccels == null) {
            this.frameAccels = new float[1];
        }
        if (this.frameHeadings == null) {
            this.frameHeadings = new float[1];
        }
        if (this.frameDistances == null) {
            this.frameDistances = new float[1];
        }
        if (this.frameFlags == null) {
            this.frameFlags = new boolean[1];
        }
        if (this.frameOffsets == null) {
            this.frameOffsets = new float[1];
        }
        if (this.frameTilts == null) {
            this.frameTilts = new float[1];
        }
        if (this.frameYaw == null) {
            this.frameYaw = new float[1];
        }
        if (this.frameRoll == null) {
            this.frameRoll = new float[1];
        }
        if (this.framePitch == null) {
            this.framePitch = new float[1];
        }
        this.startTime = SystemClock.elapsedRealtime();
        String model = Build.MODEL;
        String deviceName = model.startsWith(Build.MANUFACTURER)
                ? model
                : Build.MANUFACTURER + " " + model;
        // Rotation is enabled only for one specific device name, built as in the basic processor.
        if (deviceName.equalsIgnoreCase("LGE Nexus 5X")) {
            this.mirrored = true;
        }
        // Until ready is set, the callback only returns buffers.
        this.ready = true;
    }

    /**
     * The caller's array needs at least one element; element 0 receives the shared static count.
     */
    static void copyFrameCount(int[] counts) {
        counts[0] = frameCount;
    }

    /**
     * Returns 0 once the callback has cleared the flag, whether or not a copy was made, and -1 on
     * timeout. The buffer must hold width*height*3/2 bytes.
     */
    final int awaitFrameCopy(byte[] buffer) {
        int result = 0;
        // copyTarget is written before the volatile flag, so a callback that sees the flag also
        // sees the target.
        this.copyTarget = buffer;
        this.waitingForCopy = true;
        this.waitCount = 0;
        while (this.waitingForCopy) {
            try {
                Thread.sleep(20L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            ++this.waitCount;
            // Gives up after 21 sleeps of 20 ms, about 420 ms. Under the lock it clears the flag
            // only if the callback has not already cleared it, so a copy and a timeout cannot both
            // be counted.
            if (this.waitCount > 20) {
                synchronized (this.copyLock) {
                    if (this.waitingForCopy) {
                        this.waitingForCopy = false;
                        result = -1;
                    }
                }
            }
        }
        // The target is dropped after the wait, so later frames are not copied into the caller's
        // buffer.
        this.copyTarget = null;
        this.waitCount = 0;
        return result;
    }

    @Override
    public final void onPreviewFrame(byte[] frame, Camera camera) {
        try {
            if (this.ready) {
                this.pendingFrames.incrementAndGet();
                if (this.previewFormat == ImageFormat.NV21) {
                    // The copy happens before throttling, so even a frame that is dropped next can
                    // satisfy a waiting caller.
                    synchronized (this.copyLock) {
                        if (this.waitingForCopy) {
                            if (this.copyTarget != null) {
                                // NV21 size: at 1280x720, 921600 luma bytes plus half that for
                                // chroma gives 1382400 bytes. A waiter with a null target is
                                // released without a copy.
                                System.arraycopy(frame, 0, this.copyTarget, 0,
                                        this.previewWidth * this.previewHeight * 3 >> 1);
                            }
                            this.waitingForCopy = false;
                        }
                    }

                    // Runs only until one alert has been fired. alertState is set for every frame
                    // while an alert is pending, but the event and both flags are set only when an
                    // event callback is registered.
                    if (!AppConfig.alertEventReported && !AppConfig.alertEventSent) {
                        AlertManager alertManager = AlertManager.getInstance();
                        if (alertManager != null && alertManager.isAlertPending()) {
                            AppConfig.alertState = 1;
                            if (DriverMonitor.eventCallback != null) {
                                DriverMonitor.fireEvent(-350, 0, 0);
                                AppConfig.alertEventSent = true;
                                AppConfig.alertEventReported = true;
                            }
                        }
                    }

                    // The same bucket throttle as the basic processor: at most one frame per
                    // throttleDivisor milliseconds, and a bucket behind lastBucket is dropped.
                    this.nowMs = SystemClock.elapsedRealtime();
                    if (this.nowMs - this.lastFrameTime < 0L) {
                        this.lastFrameTime = this.nowMs;
                    }
                    this.frameBucket = this.nowMs / this.throttleDivisor;
                    long bucketDiff = this.frameBucket - this.lastBucket;
                    if (bucketDiff < 0L) {
                        this.lastBucket = this.frameBucket;
                    }
                    boolean throttled = bucketDiff < 1L;
                    if (throttled) {
                        if (this.camera != null && frame != null) {
                            this.camera.addCallbackBuffer(frame);
                        }
                        this.pendingFrames.decrementAndGet();
                        return;
                    }

                    this.lastFrameTime = this.nowMs;
                    this.lastBucket = this.frameBucket;
                    boolean configFlag = AppConfig.secondaryStreamEnabled;
                    // Rotate the NV21 frame by 180 degrees: reverse the Y plane and the interleaved chroma pairs.
                    if (this.mirrored && frame != null) {
                        // For a 4x2 frame, pixels is 8 and quarter is 2. Luma bytes 0..3 swap with
                        // 7..4. The two chroma pairs at offsets 8 and 10 then swap, with each
                        // pair's byte order kept.
                        int pixels = this.previewHeight * this.previewWidth;
                        int quarter = pixels >> 2;
                        for (int i = 0; i < pixels >> 1; ++i) {
                            int j = pixels - i - 1;
                            byte tmp = frame[j];
                            frame[j] = frame[i];
                            frame[i] = tmp;
                        }
                        // quarter is the number of two-byte chroma pairs; the loop covers half of
                        // them, swapping pair i with pair quarter-1-i.
                        for (int i = 0; i < quarter >> 1; ++i) {
                            int tail = pixels + ((quarter - i - 1) << 1);
                            int head = pixels + (i << 1);
                            byte t0 = frame[tail];
                            byte t1 = frame[tail + 1];
                            byte t2 = frame[head];
                            byte t3 = frame[head + 1];
                            frame[head] = t0;
                            frame[tail] = t2;
                            frame[head + 1] = t1;
                            frame[tail + 1] = t3;
                        }
                    }

                    if (frame != null && this.camera != null) {
                        // The flag is cleared even when no callback or dispatcher is set, so the
                        // -78 event and status bit 8 are reported at most once per instance.
                        if (this.firstFrame) {
                            this.firstFrame = false;
                            if (DriverMonitor.eventCallback != null &&
                                    this.frameDispatcher != null) {
                                AppState.reportCameraEvent();
                                DriverMonitor.fireEvent(-78, 0, 0);
                                AppConfig.statusFlags |= 8;
                            }
                        }

                        // On overflow the frame number wraps negative and restarts at 0. Because
                        // encodedFrames is keyed by it, a repeated number replaces the earlier
                        // entry.
                        ++this.frameNumber;
                        if (this.frameNumber < 0) {
                            this.frameNumber = 0;
                        }
                        ++frameCount;

                        this.currentTime = this.nowMs;
                        long elapsed = this.currentTime - this.lastStatusTime;
                        if (elapsed < 0L) {
                            this.lastStatusTime = this.currentTime;
                        }
                        // Refreshes the timestamp and sensor arrays when more than 1000 ms have
                        // passed; the initial -20000 forces a refresh on the first accepted frame.
                        if (elapsed > this.statusIntervalMs) {
                            this.timestampText = TimeFormats.formatNow();
                            AppState.readSensorValues(this.frameSpeeds, this.frameAccels,
                                    this.frameHeadings, this.frameDistances, this.frameFlags,
                                    this.frameOffsets, this.frameTilts, this.frameYaw,
                                    this.frameRoll, this.framePitch);
                            this.lastStatusTime = this.currentTime;
                        }
                        if (!this.longRunWarned && this.currentTime - this.startTime > this.longRunMs) {
                            this.longRunWarned = true;
                            this.startTime = this.currentTime;
                        }

                        // Unlike the basic processor, only frameLoggingEnabled is checked here,
                        // along with a null check on the listener.
                        if (AppConfig.frameLoggingEnabled && this.detectionListener != null) {
                            if (AppConfig.primaryStreamEnabled) {
                                this.detectionListener.write(frame, this.frameNumber, this.timestampText,
                                        this.frameSpeeds[0], this.frameAccels[0], this.frameHeadings[0],
                                        this.frameDistances[0], this.frameFlags[0], this.frameOffsets[0],
                                        this.frameTilts[0], this.frameYaw[0], this.currentTime,
                                        this.previewFormat, null, 1);
                            }
                            if (AppConfig.secondaryStreamEnabled) {
                                this.detectionListener.write(frame, this.frameNumber, this.timestampText,
                                        this.frameSpeeds[0], this.frameAccels[0], this.frameHeadings[0],
                                        this.frameDistances[0], this.frameFlags[0], this.frameOffsets[0],
                                        this.frameTilts[0], this.frameYaw[0], this.currentTime,
                                        this.previewFormat, null, 1);
                            }
                        }

                        if (!AppConfig.lowPowerMode) {
                            boolean configB = AppConfig.debugMode;
                        }
                        boolean runningLocal = this.running;
                        boolean flaggedLocal = this.flagged;
                        boolean enabledLocal = this.alertsEnabled;

                        // With both scoring flags off, the buffer is returned at once. Otherwise
                        // it is neither returned nor counted down here: the frame goes into
                        // encodedFrames, either as the encoder's slot or, when acquire gives null,
                        // wrapped raw in a new BufferSlot.
                        if (!this.scoringEnabled && !this.secondaryScoring) {
                            this.camera.addCallbackBuffer(frame);
                            this.pendingFrames.decrementAndGet();
                        } else {
                            BufferSlot slot = this.frameEncoder.acquire(frame, this.timestampText,
                                    this.frameNumber, this.encodeBuffer);
                            if (slot != null) {
                                this.encodedFrames.put(this.frameNumber, slot);
                            } else {
                                this.encodedFrames.put(this.frameNumber,
                                        new BufferSlot(frame, this.timestampText));
                            }
                        }

                        // Element 0 of frameHeadings is read before dispatch and compared with 10
                        // below.
                        float heading = this.frameHeadings[0];
                        // Code 15 is pushed when neither stream is enabled; otherwise code 7 is
                        // pushed, and the primary scorer decides whether 8 follows.
                        if (!AppConfig.secondaryStreamEnabled && !AppConfig.primaryStreamEnabled) {
                            this.frameDispatcher.pushFrame(frame, 15, this.frameNumber);
                        } else {
                            this.frameDispatcher.pushFrame(frame, 7, this.frameNumber);

                            boolean stopSignEnabled = this.adasForward;
                            int state = this.stateCode.get();
                            // Short-circuit: enqueue runs only if scoring is on, state is 0 or 8,
                            // and adasForward is set. Code 8 is pushed whenever any of those fails
                            // or enqueue returns 2.
                            if (!this.scoringEnabled || state != 0 && state != 8 || !stopSignEnabled
                                    || this.primaryScorer.enqueue(frame, this.frameNumber,
                                            this.timestampText, this.frameSpeeds[0],
                                            this.frameAccels[0], this.frameHeadings[0],
                                            this.frameDistances[0], this.frameFlags[0],
                                            this.frameOffsets[0], this.frameTilts[0],
                                            this.frameYaw[0], this.currentTime, (byte) 0) == 2) {
                                this.frameDispatcher.pushFrame(frame, 8, this.frameNumber);
                            }
                        }

                        // Uses & on booleans, so both operands are evaluated; the secondary scorer
                        // is considered only when element 0 of frameHeadings exceeds 10 and
                        // adasEnabled is set.
                        boolean trailingEnabled = (heading > 10.0f) & this.adasEnabled;
                        // Code 16 is pushed unless secondary scoring and trailingEnabled both hold
                        // and enqueue returns something other than 2.
                        if (!this.secondaryScoring || !trailingEnabled
                                || this.secondaryScorer.enqueue(frame, this.frameNumber,
                                        this.timestampText, this.frameSpeeds[0], this.frameAccels[0],
                                        this.frameHeadings[0], this.frameDistances[0], this.frameFlags[0],
                                        this.frameOffsets[0], this.frameTilts[0], this.frameYaw[0],
                                        this.currentTime, (byte) 0) == 2) {
                            this.frameDispatcher.pushFrame(frame, 16, this.frameNumber);
                        }
                    }
                } else {
                    // Frames that are not NV21 are returned untouched and counted back down.
                    if (this.camera != null && frame != null) {
                        this.camera.addCallbackBuffer(frame);
                    }
                    this.pendingFrames.decrementAndGet();
                }
            } else if (this.camera != null) {
                this.camera.addCallbackBuffer(frame);
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        } catch (NullPointerException ex) {
        }
    }
}
