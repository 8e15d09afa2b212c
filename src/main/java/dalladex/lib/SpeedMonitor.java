/*
 * Tracks the latest motion readings, a ten-slot ring buffer of timestamped speed samples and an
 * accumulated trip distance, and derives alerts and summaries from them. The readings are held in
 * package-visible fields; readState, getGpsSpeed, getMinSpeedSample and getSpeedDropRate read them
 * and treat anything older than 8 or 10 seconds as missing. Speeding alerts (event -12) start only
 * after a 20-second warm-up and are then throttled to one per 120 seconds. Inactivity alerts
 * (event -14) fire at most four times, 300 seconds apart, until reset. One instance is published
 * through a soft reference, and release clears it.
 */
package dalladex.lib;

import android.content.Context;
import android.os.SystemClock;

import java.lang.ref.SoftReference;

/**
 * Speed monitor. Manages the speed buffer, speeding alert logic,
 * and trip distance accumulation.
 */
final class SpeedMonitor {

    // Singleton instance
    static SoftReference<SpeedMonitor> instance;

    private int[] bufferPos = new int[1];
    /**
     * elapsedRealtime-style millisecond time of the last speeding check that exceeded the limit.
     * The initial -1 lets the first check after warm-up pass the 120-second gap.
     */
    private long bufferUpdateTime = -1L;
    long pendingPlateTime = -1L;
    /**
     * Reference time for the warm-up. updateWarmup ends the warm-up once event is more than 20
     * seconds past this value.
     */
    long lastSaveTime = -1L;

    // Active flag
    boolean enabled = false;

    // Accelerometer window accumulators
    private float[] accumX = new float[20];
    private float[] accumY = new float[20];
    private float[] accumZ = new float[20];
    private int[] accumTime = new int[20];
    private int[] accumIndex = new int[20];

    // Accelerometer peaks
    float maxXYAccel = -1.0F;
    float maxYAccel = -1.0F;
    float maxXAccel = -1.0F;
    long peakStartTime = 0L;
    long peakEndTime = 0L;

    // Speed sample ring buffer
    private final int maxSpeedSamples;
    /**
     * speedBuffer and speedBufferPos are parallel arrays. Slot i holds a speed and the millisecond
     * time it was taken, and reset marks every slot empty with -1 in both.
     */
    float[] speedBuffer;
    long[] speedBufferPos;
    int speedBufferIndex;

    // Speed state
    boolean stoppedConfirmed;
    boolean movingConfirmed;
    boolean distancePaused;
    long tripStartTime;

    // Current sensor readings
    float currentSpeed;
    float currentHeading;
    float gpsSpeed;
    float curLat;
    float curLon;
    float prevRawAccel;
    float smoothedAccel;
    boolean hasGpsFix;
    /**
     * Guards the group of readings copied in readState and the fix check in getGpsSpeed, so each
     * caller sees one consistent set.
     */
    final Object speedLock;

    /**
     * Starts far in the past so that the first checkAlert call already passes its 8-second gap.
     */
    private long lastWarnTime;
    private final int lowSpeedLimit;
    private final int highSpeedLimit;

    // Speed limit state
    int prevSpeedLimit;
    /**
     * Limit in km/h used by updateSpeedLimit. It stays at 120 until updateWarmup replaces it with
     * the configured threshold.
     */
    int speedLimit;
    boolean warmingUp;
    /**
     * Both hold millisecond times from SystemClock.elapsedRealtime, and -1 means nothing has
     * arrived yet. The derived ages are huge in that case, so readState masks the readings.
     */
    long lastLocationTime;
    long activityTime;
    /**
     * Time of the last inactivity alert. alertCount counts those alerts and stops new ones at 4.
     */
    private long tripElapsed;
    private byte alertCount;

    // Trip distance accumulator
    private float prevLon;
    private float prevLat;
    private float prevDist;
    private long distTimestamp;
    /**
     * Sum in kilometres of the accepted steps from computeDistance.
     */
    float tripDistance;
    boolean distStopped;
    private final int sampleLimit;

    // First location state
    boolean mapMatched;
    boolean previewShown;
    final Object firstLocationLock;
    /**
     * Receives the UserConfig thresholds through fillAlertFields. updateWarmup reads element 3.
     */
    float[] lockValue;
    private byte tripStartState;
    private Context mContext;

    float sensorX;
    float sensorY;
    float sensorZ;
    float sensorPrevX;
    float sensorPrevY;
    float sensorPrevZ;

    // -----------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------

    SpeedMonitor(Context context) {
        this.maxSpeedSamples = 10;
        this.speedBuffer = new float[10];
        this.speedBufferPos = new long[10];
        this.speedBufferIndex = 0;
        this.stoppedConfirmed = false;
        this.movingConfirmed = false;
        this.distancePaused = false;
        this.tripStartTime = -1L;
        this.currentSpeed = 0.0f;
        this.currentHeading = 0.0f;
        this.gpsSpeed = -10.0f;
        this.curLat = -10.0f;
        this.curLon = -10.0f;
        this.prevRawAccel = 0.0f;
        this.smoothedAccel = 0.0f;
        this.hasGpsFix = false;
        this.speedLock = new Object();
        this.lastWarnTime = -1000000000000L;
        this.lowSpeedLimit = 80;
        this.highSpeedLimit = 120;
        this.prevSpeedLimit = 120;
        this.speedLimit = 120;
        this.warmingUp = true;
        this.lastLocationTime = -1L;
        this.activityTime = -1L;
        this.tripElapsed = -1L;
        this.alertCount = 0;
        this.prevLon = 0.0f;
        this.prevLat = 0.0f;
        this.prevDist = 0.0f;
        this.distTimestamp = -1L;
        this.tripDistance = 0.0f;
        this.distStopped = false;
        this.sampleLimit = 50;
        this.mapMatched = false;
        this.previewShown = false;
        this.firstLocationLock = new Object();
        this.lockValue = new float[10];
        this.tripStartState = -1;
        this.mContext = null;
        this.sensorX = 0.0f;
        this.sensorY = 0.0f;
        this.sensorZ = 0.0f;
        this.sensorPrevX = 0.0f;
        this.sensorPrevY = 0.0f;
        this.sensorPrevZ = 0.0f;

        this.mContext = context;
        this.lastWarnTime = -1000000000000L;
        this.mapMatched = false;
        this.previewShown = false;
        this.prevLon = 0.0f;
        this.prevLat = 0.0f;
        this.prevDist = 0.0f;
        this.distTimestamp = -1L;
        this.tripDistance = 0.0f;
        this.stoppedConfirmed = false;
        this.movingConfirmed = false;
        this.currentSpeed = 0.0f;
        this.currentHeading = 0.0f;
        this.gpsSpeed = -10.0f;
        this.curLat = -10.0f;
        this.curLon = -10.0f;
        this.prevRawAccel = 0.0f;
        this.smoothedAccel = 0.0f;
        this.hasGpsFix = false;
        this.lastLocationTime = -1L;
        this.activityTime = -1L;
        this.tripElapsed = -1L;
        this.alertCount = 0;
        // reset runs after all fields are set, so all ten buffer slots start as -1.
        reset();
        // Only the first live monitor registers itself. Later ones are not reachable
        // through getInstance until release clears the shared reference.
        if (instance == null || instance.get() == null) {
            instance = new SoftReference<SpeedMonitor>(this);
        }
        this.tripStartState = 1;
    }

    /**
     * May return null when no monitor has registered, after release, or after the garbage
     * collector clears the soft reference.
     */
    static SpeedMonitor getInstance() {
        SoftReference<SpeedMonitor> ref = instance;
        return ref != null ? ref.get() : null;
    }

    // Equirectangular approximation of the distance in km between two points given in degrees.
    private static float computeDistance(float lon1, float lat1, float lon2, float lat2) {
        // Scales the longitude gap by the cosine of the mean latitude, then converts degrees to km
        // through radians and an earth radius of 6371 km. Example: 0.01 degrees of latitude at
        // equal longitude gives 0.01 × 0.017453 × 6371 ≈ 1.11 km.
        double lonDiff = (lon1 - lon2) * Math.cos((lat1 + lat2) / 2.0F * Math.PI / 180.0);
        double latDiff = lat1 - lat2;
        return (float) (Math.sqrt(lonDiff * lonDiff + latDiff * latDiff) * 0.017453292519943295 * 6371.0);
    }

    /**
     * Returns element 4 of the user thresholds, or 1 when there is no config. Both alert paths
     * fire only when this value equals exactly 1.0.
     */
    static float computeSpeedLimit() {
        UserConfig cfg = UserConfig.getInstance();
        return (cfg != null) ? cfg.thresholds[4] : 1.0f;
    }

    /**
     * Copies the configured thresholds into sensorData and leaves the array untouched when there
     * is no config. It returns 1 in both cases.
     */
    static int fillAlertFields(float[] sensorData) {
        UserConfig cfg = UserConfig.getInstance();
        if (cfg != null) {
            cfg.getThresholds(sensorData);
        }
        return 1;
    }

    // -----------------------------------------------------------------------
    // Speeding alert (at most every two minutes once the warm-up is over)
    // -----------------------------------------------------------------------

    final void updateSpeedLimit(float gpsSpeed, long event) {
        // Whole seconds since the last over-limit check. A negative gap, where event is earlier
        // than the stored time, moves the base to event so the throttle cannot stay blocked.
        long elapsed = (int) ((event - this.bufferUpdateTime) / 1000L);
        if (elapsed < 0L) {
            this.bufferUpdateTime = event;
            elapsed = 0L;
        }

        if (elapsed > 120L && !this.warmingUp) {
            // Converts m/s to km/h, rounding half up. Example: 35 m/s gives 126.5, stored as 126.
            // That exceeds 120 + 2, and the excess (126 − 120) / 1.61 truncates to 3.
            int speedKmh = (int) (gpsSpeed * 3.6f + 0.5f);
            if (speedKmh > this.speedLimit + 2) {
                int[] statusArr = new int[1];
                boolean[] valid = new boolean[1];
                fetchStatus(statusArr, valid);

                // The event needs a valid status from fetchStatus. The throttle time on the next
                // branch is updated in either case, so an invalid status still starts a new
                // 120-second wait.
                if (valid[0]) {
                    int excess = (int) ((speedKmh - this.speedLimit) / 1.61f);
                    fillAlertFields(this.lockValue);

                    if (DriverMonitor.eventCallback != null && computeSpeedLimit() == 1.0) {
                        DriverMonitor.fireEvent(-12, (int) (this.speedLimit + 0.5f), excess);
                    }
                }
                this.bufferUpdateTime = event;
            }
        }
    }

    final void updateWarmup(long event) {
        if (this.warmingUp) {
            // Seconds since lastSaveTime. If event lies before it, the base moves forward, but the
            // stale diff is still used for this call.
            int diff = (int) ((event - this.lastSaveTime) / 1000L);
            if (diff < 0) {
                this.lastSaveTime = event;
            }
            // After 20 seconds the limit becomes threshold 3 × 1.61, truncated; for example 65
            // gives 104.65, stored as 104. Without a UserConfig, lockValue keeps its earlier
            // contents, which are zeros on a new monitor.
            if (diff > 20) {
                this.warmingUp = false;
                this.speedLimit = this.prevSpeedLimit;
                TripStore tripStore = TripStore.getDefaultInstance();

                fillAlertFields(this.lockValue);
                float[] lockValue = this.lockValue;
                this.speedLimit = (int) (lockValue[3] * 1.61);

                if (tripStore != null) {
                    tripStore.ucThresholdE = lockValue[3];
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // GPS first send
    // -----------------------------------------------------------------------

    final void sendFirstLocation() {
        // The unsynchronized check skips the lock once the event is logged. The check is repeated
        // under the lock so that two threads cannot both log FirstLocation before reset clears the
        // flag.
        if (!this.mapMatched) {
            synchronized (this.firstLocationLock) {
                if (this.mapMatched) {
                    return;
                }
                float[] speed = new float[1];
                float[] heading = new float[1];
                float[] gpsSpeedValue = new float[1];
                float[] lonValue = new float[1];
                float[] rawAccel = new float[1];
                float[] smoothed = new float[1];
                float[] trackerX = new float[1];
                float[] trackerY = new float[1];
                float[] latValue = new float[1];
                boolean[] hasFix = new boolean[1];
                float[] orientation = new float[3];
                int[] status = new int[1];

                // available is the status code returned by fetchStatus, and status[0] is the code
                // it writes. Both are logged with the event.
                int available = fetchStatus(status, new boolean[1]);

                readState(speed, heading, gpsSpeedValue, latValue, hasFix, lonValue,
                        rawAccel, smoothed, trackerX, trackerY);

                // orientation stays all zeros when no tracker exists.
                DrivingMotionTracker tracker = DrivingMotionTracker.getInstance();
                if (tracker != null) {
                    tracker.getOrientation(orientation);
                }

                TripStore tripStore = TripStore.getDefaultInstance();
                if (tripStore != null) {
                    tripStore.addEvent(false, false, TimeFormats.formatNow(), "FirstLocation", "null", "null", -1, -1, 0,
                            speed[0], heading[0], lonValue[0], gpsSpeedValue[0], rawAccel[0], smoothed[0],
                            orientation[0], orientation[1], orientation[2],
                            available, status[0]);
                }
                // The flag is set even when no TripStore exists, so a missed event is not retried
                // until reset.
                this.mapMatched = true;
            }
        }
    }

    // -----------------------------------------------------------------------
    // Sensor sample recording (called from location thread)
    // -----------------------------------------------------------------------

    final void checkAlert(long event, float newSpeed, float diffX, float diffY, float absXY, float absY) {
        // Runs only in dashcam mode while recordingState is negative. A sample is recorded at most
        // once per 8 seconds, measured from lastWarnTime.
        if (AppConfig.dashcamMode && AppConfig.recordingState < 0) {

            SensorBufferRecorder recorder = SensorBufferRecorder.getInstance();
            if (AppConfig.sensorLoggingEnabled && recorder != null && (event - this.lastWarnTime) / 1000L >= 8L) {
                recorder.recordSample(false, TimeFormats.millisOfDay(), newSpeed, diffX, diffY, absXY, absY,
                        0.0f, -1.0f, null, null,
                        (byte) 1, (byte) 1, true, true);
                this.lastWarnTime = event;
            }
        }
    }

    // -----------------------------------------------------------------------
    // Trip distance accumulator
    // -----------------------------------------------------------------------

    final void accumulateDistance(long event) {
        // Adds one step at most every 10 seconds, and only while currentSpeed and currentHeading
        // are both nonzero. This pair is the point passed to computeDistance and stored in
        // prevLat/prevLon. On the first call distTimestamp is -1, so the point seeds the previous
        // position and the first step measures zero.
        if (!this.distancePaused) {
            long elapsed = (event - this.distTimestamp) / 1000L;
            if (elapsed >= 10L && this.currentSpeed != 0.0f && this.currentHeading != 0.0f) {
                if (this.distTimestamp == -1L) {
                    this.distTimestamp = event;
                    this.prevLat = this.currentSpeed;
                    this.prevLon = this.currentHeading;
                }
                // After a stop the total restarts from zero at the next qualifying step instead of
                // continuing.
                if (this.distStopped) {
                    this.distStopped = false;
                    this.tripDistance = 0.0f;
                }

                float dist = computeDistance(this.currentSpeed, this.currentHeading, this.prevLat, this.prevLon);

                // Ignore jumps faster than 56 m/s
                if (Math.round(1000.0f * dist) < elapsed * 56.0f) {
                    this.tripDistance += dist;
                    this.distTimestamp = event;
                    this.prevLat = this.currentSpeed;
                    this.prevLon = this.currentHeading;
                    this.prevDist = dist;
                }
            }
        }
    }

    /**
     * Presets se[0] to -2 and nc[0] to true. Without a FrameTracker it returns -1000 and leaves
     * those presets, so callers that test nc[0] still see it as true.
     */
    static int fetchStatus(final int[] se, final boolean[] nc) {
        se[0] = -2;
        nc[0] = true;
        return FrameTracker.getInstance() != null ? FrameTracker.resolveStatus(se, nc) : -1000;
    }

    // -----------------------------------------------------------------------
    // Snapshot of the current readings
    // -----------------------------------------------------------------------

    final void readState(final float[] currentSpeedOut, final float[] currentHeadingOut,
            final float[] gpsSpeedOut, final float[] curLatOut, final boolean[] hasGpsFixOut,
            final float[] curLonOut, final float[] prevRawAccelOut,
            final float[] smoothedAccelOut, final float[] trackerX, final float[] trackerY) {
        // Ages are computed before the lock is taken. The values copied under the lock are then
        // overwritten with sentinels when they are stale.
        long nowMs = SystemClock.elapsedRealtime();
        long locationAgeSec = (nowMs - this.lastLocationTime) / 1000L;
        long activityAgeSec = (nowMs - this.activityTime) / 1000L;

        synchronized (this.speedLock) {
            currentSpeedOut[0] = this.currentSpeed;
            currentHeadingOut[0] = this.currentHeading;
            gpsSpeedOut[0] = this.gpsSpeed;
            curLonOut[0] = this.curLon;
            prevRawAccelOut[0] = this.prevRawAccel;
            smoothedAccelOut[0] = this.smoothedAccel;
            hasGpsFixOut[0] = this.hasGpsFix;
            curLatOut[0] = this.curLat;
        }

        // The tracker outputs are zeroed first, so callers get 0 when no FrameTracker exists.
        trackerY[0] = 0.0f;
        trackerX[0] = 0.0f;

        FrameTracker cl = FrameTracker.getInstance();
        if (cl != null) {
            cl.getValues(trackerX, trackerY);
        }

        // A location more than 8 seconds old zeroes the motion outputs, sets curLon to -10 and
        // clears movingConfirmed. The stored fields keep their values.
        if (locationAgeSec > 8L) {
            currentSpeedOut[0] = 0.0f;
            currentHeadingOut[0] = 0.0f;
            curLonOut[0] = -10.0f;
            prevRawAccelOut[0] = 0.0f;
            smoothedAccelOut[0] = 0.0f;
            hasGpsFixOut[0] = false;
            this.movingConfirmed = false;
        }

        // Activity more than 8 seconds old reports gpsSpeed and curLat as -10 and clears
        // stoppedConfirmed.
        if (activityAgeSec > 8L) {
            gpsSpeedOut[0] = -10.0f;
            curLatOut[0] = -10.0f;
            this.stoppedConfirmed = false;
        }

        // activityTime must be positive, so a monitor that never saw activity cannot raise this
        // alert. Example: tripElapsed starts at -1, so the first alert may fire at once; later
        // ones need 300 seconds between them, and the fifth is refused until reset.
        if (activityAgeSec > 600L && this.activityTime > 0L) {
            int[] status = new int[1];
            boolean[] valid = new boolean[1];
            fetchStatus(status, valid);

            if (valid[0] && (nowMs - this.tripElapsed) / 1000L > 300L) {
                byte count = this.alertCount;
                if (count < 4) {
                    this.tripElapsed = nowMs;
                    this.alertCount = (byte) (count + 1);

                    if (DriverMonitor.eventCallback != null && computeSpeedLimit() == 1.0) {
                        DriverMonitor.fireEvent(-14, 0, 0);
                    }
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // Reset ring buffer
    // -----------------------------------------------------------------------

    final void reset() {
        // Clears the alert count, empties every buffer slot and clears the FirstLocation flag.
        // Trip distance and warm-up state are left unchanged.
        this.activityTime = -1L;
        this.lastLocationTime = this.activityTime;
        this.alertCount = 0;
        for (int i = 0; i < maxSpeedSamples; i = i + 1) {
            this.speedBuffer[i] = -1.0f;
            this.speedBufferPos[i] = -1L;
        }
        this.mapMatched = false;
        this.previewShown = false;
    }

    /**
     * Returns -1 unless activity is between 0 and 9 seconds old and a fix is present.
     */
    final float getGpsSpeed() {
        long activityAgeSec = (SystemClock.elapsedRealtime() - this.activityTime) / 1000L;

        float speed = -1.0f;

        if (activityAgeSec < 10L && activityAgeSec >= 0L) {
            synchronized (this.speedLock) {
                if (this.hasGpsFix) {
                    speed = this.gpsSpeed;
                }
            }
        }

        return speed;
    }

    /**
     * Returns the smallest positive sample. Zero and empty (-1) slots are skipped. Example: slots
     * {-1, 0, 12.5, 8.0} give 8.0. It returns Float.MAX_VALUE when activity is stale or no
     * positive sample exists.
     */
    final float getMinSpeedSample() {
        long activityAgeSec = (SystemClock.elapsedRealtime() - this.activityTime) / 1000L;

        float minSpeed = Float.MAX_VALUE;

        if (activityAgeSec < 10L) {
             if (activityAgeSec >= 0L) {
                  for (int i = 0; i < maxSpeedSamples; i++) {
                       float tmpBufVal = this.speedBuffer[i];
                       boolean isValid = tmpBufVal > 0.0f;
                       boolean isSmaller = tmpBufVal < minSpeed;
                       if (isValid && isSmaller) {
                            minSpeed = tmpBufVal;
                       }
                  }
             }
        }
        return minSpeed;
    }

    final float getSpeedDropRate(int periodSeconds, int[] outElapsedSeconds, float hardBrakeThreshold) {
        long nowRealtime = SystemClock.elapsedRealtime();

        // Samples count only when they are at most period + 3 seconds old, and at least half that
        // many are needed. Example: a period of 3 gives a window of 6 seconds and a minimum of 3
        // samples.
        int requiredPeriod = periodSeconds + 3;
        int adjHalfPeriod = requiredPeriod >> 1;
        int timeElapsed = (int) ((nowRealtime - this.activityTime) / 1000L);

        if (timeElapsed >= 10 || timeElapsed < 0) {
            return -1.0f;
        }

        long maxTimePos = -1L;
        long minTimePos = -1L;
        int validComboFlags = 0;
        int sampleCount = 0;

        float maxSpeed = -10000.0f;
        float minSpeed = 10000.0f;

        for (int i = 0; i < maxSpeedSamples; i++) {
            long pos = this.speedBufferPos[i];
            // Empty slots have a position of -1 and a speed of -1, so they fail both tests.
            int diffSec = (int) ((nowRealtime - pos) / 1000L);

            // Is sample within requiredPeriod and valid speed (>=0)
            if (diffSec <= requiredPeriod && this.speedBuffer[i] >= 0.0f) {
                sampleCount++;
                float currentVal = this.speedBuffer[i];

                if (currentVal > maxSpeed) {
                    maxSpeed = currentVal;
                    maxTimePos = this.speedBufferPos[i];
                    // The first sample in the window beats both starting extremes and sets both
                    // bits, so the flags reach 3 whenever at least one sample qualifies.
                    validComboFlags |= 1; // Flag max
                }
                currentVal = this.speedBuffer[i];
                if (currentVal < minSpeed) {
                    minSpeed = currentVal;
                    minTimePos = this.speedBufferPos[i];
                    validComboFlags |= 2; // Flag min
                }
            }
        }

        // Ensure we have both min and max in range and enough samples
        if (validComboFlags != 3 || sampleCount < adjHalfPeriod) {
            return -1.0f;
        }

        long timeDiffMs = maxTimePos - minTimePos;
        int timeSecondsDiff = (int) (timeDiffMs / 1000L);
        // Negative when the maximum came before the minimum, as in slowing down, and positive when
        // speed rose. It is written even when the method then returns -1.
        outElapsedSeconds[0] = timeSecondsDiff;

        int absTimeSeconds = Math.abs(timeSecondsDiff);
        boolean withinPeriodConstraint = absTimeSeconds > requiredPeriod;
        boolean isNegativeTime = absTimeSeconds < 0;
        byte belowMaxSpeedDrop = (byte) (maxSpeed <= hardBrakeThreshold ? 1 : 0);

        // Rejects extremes more than the window apart, and also a peak speed no higher than
        // hardBrakeThreshold.
        if (withinPeriodConstraint || isNegativeTime || belowMaxSpeedDrop != 0) {
            return -1.0f;
        }

        float absoluteDrop = maxSpeed - minSpeed;

        // Returns 0.1 instead of dividing when both extremes fall in the same second or the speeds
        // are equal.
        if (absTimeSeconds == 0 || absoluteDrop == 0.0f) {
            return 0.1f;
        }

        // Example: 20 at 5 seconds ago and 10 at 1 second ago give |−4| seconds and a rate of 10 /
        // 4 = 2.5 speed units per second. The sign of the direction is reported only through
        // outElapsedSeconds.
        float drop = absoluteDrop / (float) absTimeSeconds;
        return drop;
    }

    /**
     * Clears the shared reference whether or not this object is the registered one, so the next
     * constructed monitor registers itself.
     */
    final void release() {
        reset();
        instance = null;
        this.enabled = false;
    }

    /**
     * Returns gpsSpeed when there is a fix and the speed is nonnegative. Otherwise it returns -1.
     */
    static float selectValidSpeed(boolean hasFix, float gpsSpeed, float fallbackSpeed) {
        float speed = -1.0f;
        if (hasFix && gpsSpeed >= 0.0f) {
            speed = gpsSpeed;
        } else {
            int compare = fallbackSpeed > 0.0f ? 1 : fallbackSpeed == 0.0f ? 0 : -1;
        }
        return speed;
    }
}
