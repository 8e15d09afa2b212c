/*
 * Receives camera preview frames and keeps at most one frame per time bucket of throttleDivisor
 * milliseconds. It refreshes a timestamp and a sensor snapshot about once a second. Each accepted
 * NV21 frame is written to detectionListener once per enabled stream, then its buffer is handed
 * back to the camera container. camera and previewFormat are package-visible and must be set
 * before any frame gets processed: with camera null, or a format other than NV21, nothing is
 * written. pendingFrames is shared with the creator and counts frames currently being handled.
 */
package dalladex.lib;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.SystemClock;
import android.util.SparseArray;

import java.util.concurrent.atomic.AtomicInteger;

final class BasicFrameProcessor implements Camera.PreviewCallback {
    private boolean paused;
    private boolean enabled;
    private int previewWidth;
    private int previewHeight;
    private int frameCounter;
    private SparseArray<BufferSlot> encodedFrames;
    /**
     * Shared with the creator; raised on entry while processing and lowered where this method
     * hands the buffer back.
     */
    private AtomicInteger pendingFrames;
    private AtomicInteger stateCode;
    private SensorRingBuffer frameSink;
    FrameRingBuffer2 detectionListener;
    private AppState frameDispatcher;
    CameraContainer camera;
    boolean processing;
    int previewFormat;
    private SlotPool frameEncoder;
    private byte[] encodeBuffer;
    /**
     * This and the nine arrays below are one-element out-parameters: AppState.readSensorValues
     * fills element 0, and only element 0 is passed on to write.
     */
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
    private boolean flagged;
    private long lastStatusTime;
    private long currentTime;
    private final long statusIntervalMs;
    private long nowMs;
    private long lastFrameTime;
    /**
     * frameBucket and lastBucket hold nowMs divided by throttleDivisor; a frame is accepted only
     * when its bucket is past the last accepted one.
     */
    private long frameBucket;
    private long lastBucket;
    private String timestampText;
    /**
     * Width of a throttle bucket in milliseconds; it must be positive, because it is used as a
     * divisor on every NV21 frame.
     */
    private int throttleDivisor;
    private int pendingDrops;
    int priority;
    private int lastEvent;
    private boolean longRunWarned;
    private long startTime;
    private final long longRunMs;
    /**
     * Static, so every instance shares one count, and each constructor resets it to 0.
     */
    private static int frameCount;

    BasicFrameProcessor(int previewWidth, int previewHeight, AppState frameDispatcher,
                        SparseArray<BufferSlot> encodedFrames, AtomicInteger pendingFrames,
                        AtomicInteger stateCode, FrameRingBuffer2 detectionListener,
                        int priority, int throttleDivisor, SlotPool frameEncoder) {
        // Defaults are assigned first; the parameters then replace size, shared counters,
        // dispatcher, listener, priority, throttle and encoder, while frameSink stays null.
        this.paused = false;
        this.enabled = true;
        this.previewWidth = 1280;
        this.previewHeight = 720;
        this.frameCounter = 0;
        this.encodedFrames = null;
        this.pendingFrames = null;
        this.stateCode = null;
        this.frameSink = null;
        this.detectionListener = null;
        this.frameDispatcher = null;
        this.camera = null;
        this.processing = false;
        this.frameEncoder = null;
        this.encodeBuffer = new byte[1];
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
        this.flagged = false;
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
        this.longRunWarned = false;
        this.startTime = 0L;
        this.longRunMs = 300000L;
        this.paused = false;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.enabled = false;
        this.encodedFrames = encodedFrames;
        this.pendingFrames = pendingFrames;
        this.frameDispatcher = frameDispatcher;
        this.stateCode = stateCode;
        this.detectionListener = detectionListener;
        this.priority = priority;
        this.lastEvent = -1;
        this.throttleDivisor = throttleDivisor;
        // Resets the shared static count, so a new processor restarts the count for all instances.
        frameCount = 0;
        this.frameEncoder = frameEncoder;
        // All ten sensor arrays were just set to null, so each one gets a fresh one-element array
        // here.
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
        // Start of the five-minute long-run window checked for each accepted frame.
        this.startTime = SystemClock.elapsedRealtime();
        String deviceName;
        String model = Build.MODEL;
        // Prefixes the manufacturer unless the model string already begins with it.
        if (model.startsWith(Build.MANUFACTURER)) {
            deviceName = model;
        } else {
            deviceName = Build.MANUFACTURER + " " + model;
        }
        deviceName.equalsIgnoreCase("LGE Nexus 5X");
        // From here on, incoming frames take the counting path instead of only being returned.
        this.processing = true;
    }

    @Override
    public final void onPreviewFrame(byte[] frame, Camera camera) {
        try {
            if (this.processing) {
                // Every branch below that returns the buffer also lowers this counter.
                this.pendingFrames.incrementAndGet();
                if (this.previewFormat == ImageFormat.NV21) {
                    this.nowMs = SystemClock.elapsedRealtime();
                    // Pulls lastFrameTime back if it is ahead of the current clock reading.
                    if (this.nowMs - this.lastFrameTime < 0L) {
                        this.lastFrameTime = this.nowMs;
                    }
                    // With a divisor of 100, nowMs 12345 gives bucket 123. If lastBucket is 123,
                    // the difference is 0 and the frame is dropped; at nowMs 12401 the bucket is
                    // 124, the difference is 1, and the frame is kept.
                    this.frameBucket = this.nowMs / this.throttleDivisor;
                    long bucketDiff = this.frameBucket - this.lastBucket;
                    // A bucket behind lastBucket resets it, but this frame still counts as
                    // throttled because bucketDiff stays negative.
                    if (bucketDiff < 0L) {
                        this.lastBucket = this.frameBucket;
                    }
                    boolean throttled = bucketDiff < 1L;
                    if (throttled) {
                        // A dropped frame's buffer goes straight back so the camera can refill it.
                        if (this.camera != null && frame != null) {
                            this.camera.addCallbackBuffer(frame);
                        }
                        this.pendingFrames.decrementAndGet();
                        return;
                    }

                    // Both markers move only for accepted frames; the initial -20000 bucket makes
                    // the first frame pass.
                    this.lastFrameTime = this.nowMs;
                    this.lastBucket = this.frameBucket;
                    boolean configFlag = AppConfig.secondaryStreamEnabled;

                    if (frame != null && this.camera != null) {
                        ++this.frameCounter;
                        // Past Integer.MAX_VALUE the increment wraps to a negative value, which is
                        // reset to 0.
                        if (this.frameCounter < 0) {
                            this.frameCounter = 0;
                        }
                        ++frameCount;

                        this.currentTime = this.nowMs;
                        long elapsed = this.currentTime - this.lastStatusTime;
                        if (elapsed < 0L) {
                            this.lastStatusTime = this.currentTime;
                        }
                        // Refreshes only when more than 1000 ms have passed. The initial
                        // lastStatusTime of -20000 makes the first accepted frame refresh, because
                        // elapsedRealtime is never negative.
                        if (elapsed > this.statusIntervalMs) {
                            this.timestampText = TimeFormats.formatNow();
                            AppState.readSensorValues(this.frameSpeeds, this.frameAccels,
                                    this.frameHeadings, this.frameDistances, this.frameFlags,
                                    this.frameOffsets, this.frameTilts, this.frameYaw,
                                    this.frameRoll, this.framePitch);
                            this.lastStatusTime = this.currentTime;
                        }

                        // Once more than 300000 ms have passed since startTime, the flag is set
                        // and the window restarts; the flag stays set for the life of the
                        // instance.
                        if (!this.longRunWarned && this.currentTime - this.startTime > this.longRunMs) {
                            this.longRunWarned = true;
                            this.startTime = this.currentTime;
                        }

                        // Each enabled stream gets its own write call with identical arguments, so
                        // with both streams on the same frame is written twice.
                        if (AppConfig.frameLoggingEnabled || AppConfig.auxFrameLoggingEnabled) {
                            if (AppConfig.primaryStreamEnabled) {
                                this.detectionListener.write(frame, this.frameCounter, this.timestampText,
                                        this.frameSpeeds[0], this.frameAccels[0], this.frameHeadings[0],
                                        this.frameDistances[0], this.frameFlags[0], this.frameOffsets[0],
                                        this.frameTilts[0], this.frameYaw[0], this.currentTime,
                                        this.previewFormat, null, 2);
                            }
                            if (AppConfig.secondaryStreamEnabled) {
                                this.detectionListener.write(frame, this.frameCounter, this.timestampText,
                                        this.frameSpeeds[0], this.frameAccels[0], this.frameHeadings[0],
                                        this.frameDistances[0], this.frameFlags[0], this.frameOffsets[0],
                                        this.frameTilts[0], this.frameYaw[0], this.currentTime,
                                        this.previewFormat, null, 2);
                            }
                        }

                        // The buffer goes back only after the writes above, so they see the frame
                        // before the camera can reuse it.
                        this.camera.addCallbackBuffer(frame);
                        this.pendingFrames.decrementAndGet();
                    }
                } else {
                    // Frames that are not NV21 are returned untouched and are not counted.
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
