/*
 * Processes accelerometer samples. onSensorData optionally multiplies the raw axes by 9.81 with
 * signs set by axisMode, then recomputes yaw, pitch and roll in motionState under the instance
 * lock. It also copies the raw values into three 1000-entry rings read by the native detector and
 * pushes motionState into a SensorRingBuffer that a SensorThread consumes. The constructor creates
 * that sink and thread only when source or mode is 0, initializes native detection and registers a
 * soft singleton; shutdown tears these down in that same order and clears the registration. The
 * static helpers forward to the FrameTracker, UserConfig and SpeedMonitor singletons and return
 * sentinels such as -1000 or -100 when those are absent.
 */
package dalladex.lib;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.SystemClock;

import java.lang.ref.SoftReference;

final class DrivingMotionTracker {
    private static SoftReference<DrivingMotionTracker> instanceRef = null;
    /**
     * Static and shared by every instance even though the constructor assigns it through this.
     * Mode 1 fires the orientation callback, mode 2 runs the tilt score, and shutdown resets it to
     * 0.
     */
    private static int mode;
    int sampleCount = 0;
    private long lastTime = -2000;
    private long interval = 1000;
    private float[] rotationMatrix = new float[9], inclinationMatrix = new float[9];

    private float[] orientationAngles = new float[3];
    float[] gravityVector = new float[3];
    /**
     * Raw, unscaled samples written at historyIndex, which wraps at 1000, so after wrapping the
     * oldest sample sits at historyIndex.
     */
    private float[] historyX = null, historyY = null, historyZ = null;
    private final int historySize = 1000;
    private int historyIndex = 0;
    private boolean nativeReady = false;
    /**
     * One-element holder that initializeDetectDriving fills. It is only destroyed in shutdown when
     * nativeReady is set.
     */
    private long[] nativeHandle = null;
    private byte[] statusBytes = null;
    private final int windowSize = 30;

    private int counter = 0;

    private final int logInterval = 50;

    private static byte axisMode;
    static boolean calibrated;

    private SensorRingBuffer sampleSink = null;
    private SensorThread sensorThread = null;

    private volatile boolean threadRunning = false;

    /**
     * Layout: 0 to 2 are the scaled axes; 3, 4 and 5 are yaw, pitch and roll in whole degrees; 6,
     * 7 and 8 are radians of yaw, twice the pitch, and roll.
     */
    float[] motionState = new float[9];

    private final float GRAVITY = 9.81f;
    private final int angleHistorySize = 12;
    /**
     * Twelve-slot rings sampled every 50th sample, so together they span the last 600 samples.
     */
    private float[] pitchHistory = new float[angleHistorySize], rollHistory = new float[angleHistorySize];
    private int angleHistoryIndex = 0;

    private ADASParams adasParams = null;

    private final int windowLength = 50;
    /**
     * updateOrientation compares lastOrientationSample and lastAcceptSample against sampleCounter
     * using angleThreshold, and onSensorData zeroes all three on wrap.
     */
    int sampleCounter = 0, lastOrientationSample = 0, lastAcceptSample = 0;
    private final int angleThreshold = 100;

    private int source = 0;
    private Context context = null;

    DrivingMotionTracker(int src, int m, Context ctx, ADASParams params) {
        calibrated = AppConfig.C;
        this.context = ctx;
        this.adasParams = params;
        sampleCount = 0;
        source = src;
        this.mode = m;

        boolean compensationNeeded = AppConfig.l;
        // The sample sink and its thread exist only under this condition. onSensorData and
        // shutdown check that they exist before touching them.
        if( this.source == 0 || this.mode == 0) {
            if (this.sampleSink == null) {
                this.sampleSink = new SensorRingBuffer();
            }
            if (!this.threadRunning) {
                this.threadRunning = true;
                this.sensorThread = new SensorThread(this.sampleSink, DrivingMotionTracker.this, context, this.adasParams);
                this.sensorThread.start();
                this.sensorThread.setName("sensorProcThreadInstance");
            }
        }

        if (this.statusBytes == null) {
            int idx;
            this.statusBytes = new byte[10*4];
            for (idx = 0; idx < this.statusBytes.length; idx++) {
                this.statusBytes[idx] = 2;
            }
        }

        this.counter = 0;
        if (this.historyX == null) {
            this.historyX = new float[1000];
        }
        if (this.historyY == null) {
            this.historyY = new float[1000];
        }
        if (this.historyZ == null) {
            this.historyZ = new float[1000];
        }
        // nativeReady turns true only on a zero status, so a failed init leaves shutdown skipping
        // destroyDetectDriving.
        if (this.nativeHandle == null) {
            final int nativeStatusReturn;
            this.nativeHandle = new long[1];
            nativeStatusReturn = NativeLMLibFunc.initializeDetectDriving(this.nativeHandle);
            if (nativeStatusReturn == 0) {
                this.nativeReady = true;
            }
        }

        // Unfilled slots hold -1, which computeTiltScore rates as 252: roll 89 plus pitch 2 gives
        // 91000/360. Because that is not below 130, isStable counts these slots as unstable until
        // real angles replace them.
        int idx;
        float type = -1;
        for(idx = 0; idx < this.angleHistorySize; idx++) {
            this.pitchHistory[idx] = type;
            this.rollHistory[idx] = type;
        }
        // Only the first live instance is registered. The soft reference can be cleared under memory
        // pressure, so getInstance may return null even while the tracker lives.
        if (instanceRef == null || instanceRef.get() == null) {
            instanceRef = new SoftReference<>(this);
        }
    }

    static DrivingMotionTracker getInstance() {
        if (null != instanceRef) {
            return instanceRef.get();
        }
        return null;
    }

    /**
     * The outputs are preset to -2 and true before delegating, so callers see those values
     * whenever resolveStatus leaves them alone. -1000 means no FrameTracker exists.
     */
    static int getDrivingState(int[] warnField, boolean[] eventReturn) {
        warnField[0] = -2;
        eventReturn[0] = true;
        FrameTracker frameTracker = FrameTracker.getInstance();
        if (frameTracker != null) {
            return FrameTracker.resolveStatus(warnField, eventReturn);
        }
        return -1000;
    }

    /**
     * Reads entry 4 of the UserConfig thresholds, or 1.0 when no config exists.
     */
    static float getPitch() {
        UserConfig userConfig = UserConfig.getInstance();
        if (userConfig != null) {
            return userConfig.thresholds[4];
        }
        return 1.0f;
    }

    /**
     * Fills buf from the UserConfig thresholds when a config exists and otherwise leaves buf
     * untouched; the result is 1 either way.
     */
    static int pushSensorData(float[] buf) {
        UserConfig userConfig = UserConfig.getInstance();
        if (userConfig != null) {
            userConfig.getThresholds(buf);
        }
        return 1;
    }

    /**
     * Each output array is filled by SpeedMonitor.readState and left unchanged when no monitor
     * exists.
     */
    static void pushDetectionData(float[] currentSpeedOut, float[] currentHeadingOut, float[] gpsSpeedOut, float[] curLatOut, boolean[] hasGpsFixOut, float[] curLonOut,
                                  float[] prevRawAccelOut, float[] smoothedAccelOut, float[] trackerX, float[] trackerY) {
        SpeedMonitor speedMonitor = SpeedMonitor.getInstance();
        if (speedMonitor != null) {
            speedMonitor.readState(currentSpeedOut, currentHeadingOut, gpsSpeedOut, curLatOut, hasGpsFixOut, curLonOut, prevRawAccelOut, smoothedAccelOut, trackerX, trackerY);
        }
    }

    /**
     * Returns -100 with no monitor, and -1 when the last fix is stale. Integer division makes 9999
     * ms read as 9, which is scanned, while 10000 ms reads as 10, which is not; a negative gap is
     * rejected too. Otherwise the result is the largest of the first 10 speedBuffer entries,
     * floored at -1.
     */
    static float getRecentMaxValue() {
        float currentMax = -1.0f;
        int idx;
        long currentTime, deltaVal;
        SpeedMonitor speedMonitor = SpeedMonitor.getInstance();
        if (speedMonitor != null) {
            currentTime = SystemClock.elapsedRealtime();
            deltaVal = (currentTime - speedMonitor.lastLocationTime) / 1000L;
            if (deltaVal < 10L && deltaVal >= 0L) {
                for (idx = 0; idx < 10; idx++) {
                    if (speedMonitor.speedBuffer[idx] > currentMax) {
                        currentMax = speedMonitor.speedBuffer[idx];
                    }
                }
            }
            return currentMax;
        }
        return -100.0f;
    }

    static float getStatisticValue(int[] outElapsedSeconds) {
        SpeedMonitor speedMonitor = SpeedMonitor.getInstance();
        if (speedMonitor != null) {
            return speedMonitor.getSpeedDropRate(6, outElapsedSeconds, 0.0f);
        }
        return -100.0f;
    }

    static float getScore(boolean isValid, float gpsSpeed, float fallbackSpeed) {
        SpeedMonitor speedMonitor = SpeedMonitor.getInstance();
        if (speedMonitor != null) {
            return SpeedMonitor.selectValidSpeed(isValid, gpsSpeed, fallbackSpeed);
        }
        return -100.0f;
    }

    /**
     * Native state goes first, then the thread is stopped, then the sink is drained. The static
     * registration, mode and source are cleared last whichever instance owned them.
     */
    final void shutdown() {
        boolean printDebug = AppConfig.l;
        try {
            if (this.nativeReady) {
                NativeLMLibFunc.destroyDetectDriving(this.nativeHandle);
                this.nativeReady = false;
                this.nativeHandle = null;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        if (this.sensorThread != null || this.sampleSink != null) {
            if (this.sensorThread != null) {
                this.sensorThread.requestStop();
            }
            if (this.threadRunning) {
                this.threadRunning = false;
            }

            try {
                // With 300 retries of a 100 ms join, the wait is bounded at about 30 seconds.
                // After that, reset and onDestroy run even if the thread is still alive.
                final int maxRetries = 300;
                int killCount = 0;
                final int waitTime = 100;
                if (this.sensorThread != null) {
                    while (this.sensorThread.isAlive()) {
                        this.sensorThread.requestStop();
                        killCount++;
                        try {
                            this.sensorThread.interrupt();
                            sensorThread.join(waitTime);
                        } catch (InterruptedException intEx) {
                        }
                        if (killCount >= maxRetries) {
                            break;
                        }
                    }
                    this.sensorThread.reset();
                    this.sensorThread.onDestroy();
                    this.sensorThread = null;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            try {
                float[] motionState;
                long[] extraDataBuf;
                if (this.sampleSink != null) {
                    // drain whatever is still queued
                    while (this.sampleSink.size() > 0) {
                        // Fresh throwaway buffers per take; the drained samples are discarded.
                        motionState = new float[9];
                        extraDataBuf = new long[1];
                        try {
                            this.sampleSink.take(motionState, extraDataBuf);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    this.sampleSink = null;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        instanceRef = null;
        mode = 0;
        source = 0;
    }

    /**
     * Shares the lock with the updateOrientation call in onSensorData, so yaw, pitch and roll come
     * from the same sample.
     */
    final synchronized void getOrientation(float[] outData) {
        outData[0] = this.motionState[3];
        outData[1] = this.motionState[4];
        outData[2] = this.motionState[5];
    }

    /**
     * Roll is shifted by 90 and wrapped by 360 once it exceeds 180, and pitch is doubled. The
     * score is (|roll|+|pitch|)*1000/360 in integer arithmetic, so the outer round changes
     * nothing. For example, pitch 10 and roll -90 give 0+20, and 20000/360 = 55. Level input, with
     * pitch 0 and roll 0, gives 90, which scores 250.
     */
    private static int computeTiltScore(float pitch, float roll) {
        int degRoll = Math.round(roll) + 90;
        if (degRoll > 180) {
            degRoll = degRoll - 180;
            degRoll -= 180;
        }
        int degPitch = Math.round(pitch * 2.0f);
        degRoll = Math.abs(degRoll);
        degPitch=Math.abs(degPitch);
        return Math.round(((degRoll + degPitch) * 1000) / 360);
    }

    private void updateOrientation() {
        float[] motionState;
        float norm;
        int angleDelta;
        final float[] accelData;

        this.motionState[3] = 0.0f;
        motionState = this.motionState;
        norm = (float) Math.sqrt((this.motionState[0] * this.motionState[0]) + (this.motionState[2] * this.motionState[2]));
        // Pitch is atan2(-y, sqrt(x²+z²)). An input of (0, -9.81, 0) gives atan2(9.81, 0) = 90
        // degrees.
        motionState[4] = Math.round(Math.toDegrees(Math.atan2(-1.0f * this.motionState[1], norm))); // pitch
        this.motionState[5] = Math.round(Math.toDegrees(Math.atan2(-1.0f * this.motionState[0], this.motionState[2]))); // roll
        angleDelta = Math.abs(this.sampleCounter - this.lastOrientationSample);
        // Yaw was zeroed above and stays 0 unless AppConfig.B is set and fewer than 100 samples
        // separate sampleCounter from lastOrientationSample. gravityVector is passed as the
        // geomagnetic input of getRotationMatrix.
        if (AppConfig.B && angleDelta < this.angleThreshold) {
            accelData = new float[3];
            accelData[0] = this.motionState[0];
            accelData[1] = this.motionState[1];
            accelData[2] = this.motionState[2];
            SensorManager.getRotationMatrix(this.rotationMatrix, this.inclinationMatrix, accelData, this.gravityVector);
            SensorManager.getOrientation(this.rotationMatrix, this.orientationAngles);
            this.motionState[3] = Math.round(Math.toDegrees(this.orientationAngles[0])); // yaw
        }
        if (AppConfig.F && mode == 1) {
            DriverMonitor.EventCallbackOrientation callback = DriverMonitor.orientationCallback;
            callback.evntCallBackFunc(this.motionState[5], this.motionState[4]); // roll pitch
        }
        // Calibration holds only while AppConfig.C is set and lastAcceptSample lies within 100
        // samples. Otherwise the radian slots are refreshed and the flag drops, so while
        // calibrated, slots 6 to 8 keep their last refreshed values.
        this.calibrated = AppConfig.C;
        int deltaVal = Math.abs(this.sampleCounter - this.lastAcceptSample);
        if(!AppConfig.C || deltaVal > angleThreshold) {
            this.motionState[6] = (float) Math.toRadians(this.motionState[3]);
            this.motionState[7] = (float) Math.toRadians(this.motionState[4] * 2.0f);
            this.motionState[8] = (float) Math.toRadians(this.motionState[5]);
            this.calibrated = false;
        }

        // Pitch and roll are recorded into the 12-slot rings only on every 50th sample.
        if (this.sampleCounter % windowLength == 0) {
            this.pitchHistory[this.angleHistoryIndex] = this.motionState[4];
            this.rollHistory[this.angleHistoryIndex] = this.motionState[5];
            this.angleHistoryIndex = (this.angleHistoryIndex + 1) % this.angleHistorySize;
        }

        boolean distraction = AppConfig.y;
        if (mode == 2) {
            computeTiltScore(this.motionState[4], this.motionState[5]);
        }
    }

    // true when at least stabilityThresh of the recorded angles score below 130
    final boolean isStable(int stabilityThresh) {
        int stableCount = 0;

        int idx;
        for (idx = 0; idx < this.angleHistorySize; idx++) {
            // A stabilityThresh above 12 can never be met, and one of 0 or below always is.
            int difference = computeTiltScore( this.pitchHistory[idx], this.rollHistory[idx]);
            if (difference < 130) {
                stableCount++;
            }
        }
        if (stableCount >= stabilityThresh) {
            return true;
        }
        return false;
    }

    final void runDetection(float[] outPred) {
        // The rings are passed whole, 1000 entries in storage order, with raw unscaled values. The
        // handle is null after shutdown.
        NativeLMLibFunc.detectDrivingProcessCall(this.nativeHandle, this.historyX, this.historyY, this.historyZ, 1000,
                outPred);
    }

    static void setAxisMode(byte val) {
        axisMode = val;
    }

    /**
     * Scaled mode flips y and z when axisMode is 2 and flips x and z otherwise. With axisMode 2,
     * an input of (0, 1, 0) becomes (0, -9.81, 0). Unscaled mode copies the axes unchanged.
     */
    final void onSensorData(float[] inBuf, long timeData) {
        this.sampleCount++;
        if (AppConfig.r) {
            if (axisMode == 2) {
                this.motionState[0] = this.GRAVITY * inBuf[0];
                this.motionState[1] = -inBuf[1] * this.GRAVITY;
                this.motionState[2] = -inBuf[2] * this.GRAVITY;
            } else {
                this.motionState[0] = -inBuf[0] * this.GRAVITY;
                this.motionState[1] = inBuf[1] * this.GRAVITY;
                this.motionState[2] = -inBuf[2] * this.GRAVITY;
            }
        } else {
            this.motionState[0] = inBuf[0];
            this.motionState[1] = inBuf[1];
            this.motionState[2] = inBuf[2];
        }
        this.sampleCounter++;
        // The counter wraps one short of the int maximum, and zeroing both marks with it keeps the
        // differences in updateOrientation small across the wrap.
        if (this.sampleCounter == 2147483646) {
            this.sampleCounter = 0;
            this.lastAcceptSample = 0;
            this.lastOrientationSample = 0;
        }

        // The lock covers only the orientation update. The ring writes and the push of the shared
        // motionState array happen outside it.
        synchronized (this) {
            updateOrientation();
        }
        this.historyX[this.historyIndex] = inBuf[0];
        this.historyY[this.historyIndex] = inBuf[1];
        this.historyZ[this.historyIndex] = inBuf[2];
        this.historyIndex = (this.historyIndex + 1) % 1000;
        // There is no sink when the constructor skipped it or after shutdown, and samples are then
        // only kept in the rings.
        if (this.sampleSink != null) {
            this.sampleSink.push(this.motionState, timeData);
        }
    }
}
