/*
 * Holds the settings for driver-assistance event detection: detection thresholds and on/off
 * switches, plus per-event video clip settings (past and future durations, resolution, quality, a
 * video index and a no-media flag). It carries them between processes as an Android Parcelable.
 * The no-arg constructor fills in defaults. Range-checked setters then change single values,
 * returning 0 on success or -4 when the value is out of range, in which case the field keeps its
 * old value. applyThresholds sets several thresholds at once from a float array through those same
 * setters. writeToParcel and the Parcel constructor must handle the same values in the same order,
 * and copyFrom carries those parcelled values over from an earlier instance.
 */
package dalladex.lib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Fields have package access, so code in dalladex.lib reads and writes them directly, while code
 * outside the package goes through the public setters. The thresholds array and mountType are
 * never written to the parcel. An instance rebuilt through CREATOR therefore gets them from their
 * field initializers: mountType -1 and ten zero thresholds.
 */
public class ADASParams implements Parcelable {

    /**
     * Enable or disable ADAS
     */
    boolean enableAdas;

    /**
     * The user thresholds in UserConfig.getThresholds's layout; RideMonitorService fills them. Not
     * parcelled.
     */
    float[] thresholds = new float[10];

    /**
     * Harsh Brake
     */
    float brakingThreshold;
    /**
     * Switch for the braking check that uses brakingThreshold. It has no range check and is true
     * after the no-arg constructor.
     */
    boolean enableHarshBraking;
    /**
     * The byte fields of this group take their ranges from the setters below: resolution 0 or 1,
     * quality 0 to 10, past duration 5 to 9 and future duration 2 to 50. The no-arg constructor
     * starts them at 1, 10, 9 and 6.
     */
    byte harshBrakingResolution;
    byte harshBrakingVideoQuality;
    byte harshBrakingEVPastDuration;
    byte harshBrakingEVFutureDuration;
    /**
     * Parcelled as one byte, 1 for true and 0 for false. The reading side turns any nonzero byte
     * back into true.
     */
    boolean harshBrakingNoMediaFlag;

    /**
     * Harsh Acceleration
     */
    float accelerationThreshold;
    /**
     * The acceleration group uses the same setter ranges and defaults as braking: threshold 4.5
     * with the switch on, resolution 1, quality 10, past 9 and future 6.
     */
    boolean enableHarshAcceleration;
    byte harshAccelerationResolution;
    byte harshAccelerationVideoQuality;
    byte harshAccelerationEVPastDuration;
    byte harshAccelerationEVFutureDuration;
    boolean harshAccelerationNoMediaFlag;

    /**
     * Cornering
     */
    float corneringThreshold;
    /**
     * Cornering also follows the braking pattern: threshold at least 1.0 (default 4.5), past 5 to
     * 9 and future 2 to 50 (defaults 9 and 6).
     */
    boolean enableHarshCornering;
    byte corneringResolution;
    byte corneringVideoQuality;
    byte corneringEVPastDuration;
    byte corneringEVFutureDuration;
    boolean corneringNoMediaFlag;

    /**
     * Anomaly Video
     */
    boolean enableAnomaly;
    /**
     * The anomaly durations lack EV in their names but use the same setter windows as braking,
     * past 5 to 9 and future 2 to 50, with defaults 9 and 6.
     */
    byte anomalyPastDuration;
    byte anomalyFutureDuration;
    byte anomalyResolution;
    byte anomalyVideoQuality;
    boolean anomalyNoMediaFlag;

    /**
     * LaneDrift
     */
    byte laneDriftResolution;
    /**
     * Lane drift quality is parcelled before its resolution, the reverse of the other groups. The
     * constructor reads them in the same swapped order, which keeps the two in step.
     */
    byte laneDriftVideoQuality;
    boolean laneDriftNoMediaFlag;
    /**
     * Lane drift defaults to an uneven window, 8 past and 2 future. Both lie within the setter
     * ranges 5 to 9 and 2 to 50.
     */
    byte laneDriftEVPastDuration;
    byte laneDriftEVFutureDuration;

    /**
     * Lane Departure
     */
    byte laneDepartureResolution;
    /**
     * Lane departure has its own duration windows: past 3 to 9 and future 3 to 50, where braking
     * uses 5 to 9 and 2 to 50. Both default to 5.
     */
    byte laneDepartureVideoQuality;
    boolean laneDepartureNoMediaFlag;
    byte laneDepartureEVPastDuration;
    byte laneDepartureEVFutureDuration;

    /**
     * Tail Gating
     */
    boolean enableTailGatingDetection;
    /**
     * Tail gating uses the braking windows and defaults: past 5 to 9 (default 9), future 2 to 50
     * (default 6), resolution 1 and quality 10.
     */
    byte tailGatingResolution;
    byte tailGatingVideoQuality;
    boolean tailGatingNoMediaFlag;
    byte tailGatingEVPastDuration;
    byte tailGatingEVFutureDuration;

    /**
     * Stop sign
     */
    byte stopSignResolution;
    /**
     * Stop sign has a future duration only. Its setter accepts 1 to 50 and rejects zero and
     * negatives; the default is 6.
     */
    byte stopSignVideoQuality;
    boolean stopSignNoMediaFlag;
    byte stopSignViolationEVFutureDuration;

    /**
     * External Max video event
     */
    byte externalMaxEVPastDuration;
    /**
     * External max durations accept zero, unlike the event groups: past 0 to 9 and future 0 to 50.
     * Both default to 9.
     */
    byte externalMaxEVFutureDuration;

    /**
     * Speed sign violation
     */
    byte speedSignViolationEVFutureDuration;
    /**
     * Set through setSpeedSignViolationResolution and setSpeedSignViolationVideoQuality, with
     * ranges 0 to 1 and 0 to 10. The defaults are 1 and 10.
     */
    byte speedSignResolution;
    byte speedSignVideoQuality;
    boolean speedSignNoMediaFlag;

    /**
     * Video indices per event type
     */
    int laneDepartureVideoIndex;
    /**
     * Each index starts at -1 in both constructors' default blocks and is parcelled as a four-byte
     * int, unlike the byte fields around it. Within this class they are assigned only in the
     * constructors and copyFrom.
     */
    int harshBrakingVideoIndex;
    int harshAccelerationVideoIndex;
    int corneringVideoIndex;
    int anomalyVideoIndex;
    int laneDriftVideoIndex;
    int tailGatingVideoIndex;
    int stopSignVideoIndex;
    int speedSignVideoIndex;

    /**
     * Vehicle duty type
     */
    byte vehicleDutyType;
    /**
     * Device mount type read by DriverMonitor.setADASParams; -1 when not given
     */
    byte mountType = -1;

    /**
     * The setter accepts 0 to 40 inclusive; the default is 5.0. applyThresholds fills it from
     * index 2 of its array.
     */
    float graceOverPostedSpeedLimitThreshold;
    /**
     * The setter rejects only values below 5 and has no upper bound; the default is 75.0.
     * applyThresholds takes it from index 3.
     */
    float upperSpeedLimitThreshold;
    /**
     * Both sign detection switches default to true. Each travels as its own byte, read back with
     * != 0.
     */
    boolean enableTrafficSignDetection;
    boolean enableStopSignDetection;

    /**
     * Lane departure severity
     */
    byte ldSeverity;

    /**
     * Should use previous calib values?/new calibration?
     */
    boolean usePreviousCalibFlag;

    /**
     * Tail Gating sensitivity
     */
    float tgSensitivityThreshold;
    /**
     * Switched by setEnableLDWDetection and setEnableLDDetection respectively. The no-arg
     * constructor turns both on.
     */
    boolean enableLDWDetection;
    boolean enableLDDetection;
    /**
     * The two image flags have different defaults: speed sign off, tail gate warning on.
     */
    boolean speedSignViolationImageFlag;
    boolean tailGateWarningImageFlag;

    /**
     * Event image quality and resolution during event notification
     */
    byte eventImageQuality;
    /**
     * The setters accept resolution 0 or 1 and quality 0 to 10. The defaults are 1 and 10.
     */
    byte eventImageResolution;

    /**
     * Event video quality and resolution attached to an event notification
     */
    byte eventVideoResolution;
    /**
     * Parcelled apart from eventVideoResolution: the resolution is written before the per-event
     * video fields and the quality after the speed sign fields. The reader follows that same
     * split.
     */
    byte eventVideoQuality;

    /**
     * Front camera event video
     */
    boolean frontCamEnableFlag;
    /**
     * The resolution setter accepts 0 or 1. Both resolution and quality are parcelled right after
     * frontCamEnableFlag, with defaults 1 and 10.
     */
    byte frontCamEventVideoResolution;
    byte frontCamEventVideoQuality;

    /**
     * Whether user configurations are fetched, and default recording
     */
    boolean enableUserConfigFetch;
    /**
     * Both default to true in the no-arg constructor and are the last two values in the parcel.
     */
    boolean enableDefaultRecording;

    /**
     * Minimum speed limit for stop sign detection
     */
    float stopSignMinSpeedLimit;

    /**
     * Rebuilds an instance from data written by writeToParcel, reading each value in exactly the
     * order it was written. A Parcel carries no field names. If a read here is reordered or added
     * without the same change in writeToParcel, every later value lands in the wrong field.
     */
    protected ADASParams(Parcel in) {

        /**
         * Default values, set before reading from the parcel.
         */
        enableAdas = false;
        harshBrakingEVPastDuration = 9;
        harshBrakingEVFutureDuration = 6;
        harshAccelerationEVPastDuration = 9;
        harshAccelerationEVFutureDuration = 6;
        corneringEVPastDuration = 9;
        corneringEVFutureDuration = 6;
        externalMaxEVPastDuration = 9;
        externalMaxEVFutureDuration = 9;
        tailGatingEVPastDuration = 9;
        tailGatingEVFutureDuration = 6;
        laneDepartureEVPastDuration = 5;
        laneDepartureEVFutureDuration = 5;
        laneDriftEVPastDuration = 8;
        laneDriftEVFutureDuration = 2;
        anomalyPastDuration = 9;
        anomalyFutureDuration = 6;
        speedSignViolationEVFutureDuration = 6;
        stopSignViolationEVFutureDuration = 6;
        stopSignMinSpeedLimit = 5.0f;

        tailGateWarningImageFlag = true;
        speedSignViolationImageFlag = false;

        eventVideoResolution = 1;
        eventVideoQuality = 10;
        harshAccelerationResolution = 1;
        harshAccelerationVideoQuality = 10;
        harshAccelerationVideoIndex = -1;
        harshAccelerationNoMediaFlag = false;
        laneDepartureResolution = 1;
        laneDepartureVideoQuality = 10;
        laneDepartureVideoIndex = -1;
        laneDepartureNoMediaFlag = false;
        harshBrakingResolution = 1;
        harshBrakingVideoQuality = 10;
        harshBrakingVideoIndex = -1;
        harshBrakingNoMediaFlag = false;
        corneringResolution = 1;
        corneringVideoQuality = 10;
        corneringVideoIndex = -1;
        corneringNoMediaFlag = false;
        anomalyResolution = 1;
        anomalyVideoQuality = 10;
        anomalyVideoIndex = -1;
        anomalyNoMediaFlag = false;
        laneDriftResolution = 1;
        laneDriftVideoQuality = 10;
        laneDriftVideoIndex = -1;
        laneDriftNoMediaFlag = false;
        tailGatingResolution = 1;
        tailGatingVideoQuality = 10;
        tailGatingVideoIndex = -1;
        tailGatingNoMediaFlag = false;
        stopSignResolution = 1;
        stopSignVideoQuality = 10;
        stopSignVideoIndex = -1;
        stopSignNoMediaFlag = false;
        speedSignResolution = 1;
        speedSignVideoQuality = 10;
        speedSignVideoIndex = -1;
        speedSignNoMediaFlag = false;
        frontCamEnableFlag = false;
        frontCamEventVideoResolution = 1;
        frontCamEventVideoQuality = 10;
        eventImageResolution = 1;
        eventImageQuality = 10;

        // Start of the wire order: enableAdas first, then the event clip durations in the sequence
        // writeToParcel uses. A byte of 0 gives false and any other byte gives true.
        enableAdas = in.readByte() != 0;
        harshBrakingEVPastDuration = in.readByte();
        harshBrakingEVFutureDuration = in.readByte();
        harshAccelerationEVPastDuration = in.readByte();
        harshAccelerationEVFutureDuration = in.readByte();
        corneringEVPastDuration = in.readByte();
        corneringEVFutureDuration = in.readByte();
        externalMaxEVPastDuration = in.readByte();
        externalMaxEVFutureDuration = in.readByte();
        tailGatingEVPastDuration = in.readByte();
        tailGatingEVFutureDuration = in.readByte();
        laneDepartureEVPastDuration = in.readByte();
        laneDepartureEVFutureDuration = in.readByte();
        laneDriftEVPastDuration = in.readByte();
        laneDriftEVFutureDuration = in.readByte();
        anomalyPastDuration = in.readByte();
        anomalyFutureDuration = in.readByte();
        speedSignViolationEVFutureDuration = in.readByte();
        stopSignViolationEVFutureDuration = in.readByte();
        // The two image flags follow the last duration byte, tail gate first, as they are written.
        tailGateWarningImageFlag = in.readByte() != 0;
        speedSignViolationImageFlag = in.readByte() != 0;
        // eventVideoResolution is read here, but eventVideoQuality only comes later, after the
        // speed sign fields, matching where writeToParcel puts it.
        eventVideoResolution = in.readByte();
        harshAccelerationResolution = in.readByte();
        harshAccelerationVideoQuality = in.readByte();
        // Video indices are read with readInt and take four bytes each. Reading one as a byte
        // would shift every value after it.
        harshAccelerationVideoIndex = in.readInt();
        harshAccelerationNoMediaFlag = in.readByte() != 0;
        laneDepartureResolution = in.readByte();
        laneDepartureVideoQuality = in.readByte();
        laneDepartureVideoIndex = in.readInt();
        laneDepartureNoMediaFlag = in.readByte() != 0;
        harshBrakingResolution = in.readByte();
        harshBrakingVideoQuality = in.readByte();
        harshBrakingVideoIndex = in.readInt();
        harshBrakingNoMediaFlag = in.readByte() != 0;
        corneringResolution = in.readByte();
        corneringVideoQuality = in.readByte();
        corneringVideoIndex = in.readInt();
        corneringNoMediaFlag = in.readByte() != 0;
        anomalyResolution = in.readByte();
        anomalyVideoQuality = in.readByte();
        anomalyVideoIndex= in.readInt();
        anomalyNoMediaFlag = in.readByte() != 0;
        tailGatingResolution = in.readByte();
        tailGatingVideoQuality = in.readByte();
        tailGatingVideoIndex = in.readInt();
        tailGatingNoMediaFlag = in.readByte() != 0;
        // Quality is read before resolution here, matching the swapped order writeToParcel uses
        // for lane drift.
        laneDriftVideoQuality = in.readByte();
        laneDriftResolution = in.readByte();
        laneDriftVideoIndex = in.readInt();
        laneDriftNoMediaFlag = in.readByte() != 0;
        stopSignResolution = in.readByte();
        stopSignVideoQuality = in.readByte();
        stopSignVideoIndex = in.readInt();
        stopSignNoMediaFlag = in.readByte() != 0;
        speedSignResolution = in.readByte();
        speedSignVideoQuality = in.readByte();
        speedSignVideoIndex = in.readInt();
        speedSignNoMediaFlag = in.readByte() != 0;

        // This is the eventVideoQuality byte that writeToParcel sends after the speed sign
        // no-media flag.
        eventVideoQuality = in.readByte();
        frontCamEnableFlag = in.readByte() != 0;
        frontCamEventVideoResolution = in.readByte();
        frontCamEventVideoQuality = in.readByte();
        eventImageResolution = in.readByte();
        eventImageQuality = in.readByte();
        // From here the reads take the float thresholds, each followed by its enable byte where
        // one exists, then the remaining switches.
        stopSignMinSpeedLimit = in.readFloat();
        usePreviousCalibFlag = in.readByte() != 0;
        ldSeverity = in.readByte();
        brakingThreshold = in.readFloat();
        enableHarshBraking = in.readByte() != 0;
        accelerationThreshold = in.readFloat();
        enableHarshAcceleration = in.readByte() != 0;
        corneringThreshold = in.readFloat();
        enableHarshCornering = in.readByte() != 0;
        upperSpeedLimitThreshold = in.readFloat();
        enableTrafficSignDetection = in.readByte() != 0;
        enableStopSignDetection = in.readByte() != 0;
        graceOverPostedSpeedLimitThreshold = in.readFloat();
        // vehicleDutyType sits between the grace speed float and the tail gating sensitivity
        // float.
        vehicleDutyType = in.readByte();
        tgSensitivityThreshold = in.readFloat();
        enableTailGatingDetection = in.readByte() != 0;
        enableLDWDetection = in.readByte() != 0;
        enableLDDetection = in.readByte() != 0;
        enableAnomaly = in.readByte() != 0;
        enableUserConfigFetch = in.readByte() != 0;
        // This is the last value writeToParcel sends. A new parcelled field must be read and
        // written at the same position on both sides.
        enableDefaultRecording = in.readByte() != 0;
    }


    /**
     * Builds the default configuration. ADAS is off and the three harsh-driving thresholds are 4.5
     * with their checks on. Every event clip has resolution 1, quality 10, video index -1 and the
     * no-media flag false. Every detection switch starts on, while the front camera and the speed
     * sign image flag start off. mountType stays -1 and thresholds stays all zero from their
     * initializers.
     */
    public ADASParams() {
        /**
         * Default values.
         */
        enableAdas = false;
        // 4.5 passes the setter's floor of 1.0, as do the acceleration and cornering defaults
        // below.
        brakingThreshold = 4.5f;
        enableHarshBraking = true;
        harshBrakingResolution = 1;
        harshBrakingVideoQuality = 10;
        // A past duration of 9 is the top of the 5 to 9 window, and 6 sits inside the 2 to 50
        // future window.
        harshBrakingEVPastDuration = 9;
        harshBrakingEVFutureDuration = 6;
        harshBrakingVideoIndex = -1;
        harshBrakingNoMediaFlag = false;

        accelerationThreshold = 4.5f;
        enableHarshAcceleration = true;
        harshAccelerationResolution = 1;
        harshAccelerationVideoQuality = 10;
        harshAccelerationEVPastDuration = 9;
        harshAccelerationEVFutureDuration = 6;
        harshAccelerationVideoIndex = -1;
        harshAccelerationNoMediaFlag = false;

        corneringThreshold = 4.5f;
        enableHarshCornering = true;
        corneringResolution = 1;
        corneringVideoQuality = 10;
        corneringEVPastDuration = 9;
        corneringEVFutureDuration = 6;
        corneringVideoIndex = -1;
        corneringNoMediaFlag = false;

        enableAnomaly = true;
        anomalyPastDuration = 9;
        anomalyFutureDuration = 6;
        anomalyResolution = 1;
        anomalyVideoQuality = 10;
        anomalyVideoIndex = -1;
        anomalyNoMediaFlag = false;

        laneDriftResolution = 1;
        laneDriftVideoQuality = 10;
        laneDriftVideoIndex = -1;
        laneDriftNoMediaFlag = false;
        // 8 and 2 lie inside lane drift's windows, at the low end of the future range.
        laneDriftEVPastDuration = 8;
        laneDriftEVFutureDuration = 2;

        laneDepartureResolution = 1;
        laneDepartureVideoQuality = 10;
        laneDepartureVideoIndex = -1;
        laneDepartureNoMediaFlag = false;
        // 5 lies inside lane departure's wider windows of 3 to 9 and 3 to 50.
        laneDepartureEVPastDuration = 5;
        laneDepartureEVFutureDuration = 5;

        enableTailGatingDetection = true;
        tailGatingResolution = 1;
        tailGatingVideoQuality = 10;
        tailGatingVideoIndex = -1;
        tailGatingNoMediaFlag = false;
        tailGatingEVPastDuration = 9;
        tailGatingEVFutureDuration = 6;

        stopSignResolution = 1;
        stopSignVideoQuality = 10;
        stopSignVideoIndex = -1;
        stopSignNoMediaFlag = false;
        // 6 lies inside the stop sign future range of 1 to 50.
        stopSignViolationEVFutureDuration = 6;

        speedSignResolution = 1;
        speedSignVideoQuality = 10;
        speedSignVideoIndex = -1;
        speedSignNoMediaFlag = false;

        // 9 is the highest past value the external max setter accepts.
        externalMaxEVPastDuration = 9;
        externalMaxEVFutureDuration = 9;
        speedSignViolationEVFutureDuration = 6;

        // 5.0 and 75.0 fit the setters' ranges of 0 to 40 and at least 5.
        graceOverPostedSpeedLimitThreshold = 5.0f;
        upperSpeedLimitThreshold = 75.0f;
        enableTrafficSignDetection = true;
        enableStopSignDetection = true;
        usePreviousCalibFlag = true;
        // Severity 1 and duty type 1 are the lowest values their 1 to 3 setters accept.
        ldSeverity = 1;
        // 5.0 lies inside the stop sign minimum speed setter range of 0.5 to 20.
        stopSignMinSpeedLimit = 5.0f;

        vehicleDutyType = 1;
        // 1.0 is the lowest tail gating sensitivity the setter accepts (1 to 4).
        tgSensitivityThreshold = 1.0f;
        enableTailGatingDetection = true;
        enableLDWDetection = true;
        enableLDDetection = true;
        tailGateWarningImageFlag = true;
        speedSignViolationImageFlag = false;
        eventVideoResolution = 1;
        eventVideoQuality = 10;
        frontCamEnableFlag = false;
        frontCamEventVideoResolution = 1;
        frontCamEventVideoQuality = 10;
        eventImageResolution = 1;
        eventImageQuality = 10;

        // User config fetch and default recording both start on.
        enableUserConfigFetch = true;
        enableDefaultRecording = true;
    }

    /**
     * Applies the thresholds received as an array; vehicle duty type and
     * lane departure severity are given multiplied by 10.
     */
    final void applyThresholds(float[] adasThreshold) {
        // A null array leaves every field unchanged. The array needs at least nine elements
        // because index 8 is read. A shorter array throws ArrayIndexOutOfBoundsException, and it
        // does so only after brakingThreshold has been set from index 0; an empty array throws
        // before anything changes.
        if (adasThreshold != null) {
            // Each setter's -4 result is ignored. An out-of-range entry, such as 0.5 at index 0,
            // leaves that field at its old value while the other entries still apply.
            setBrakingThreshold(adasThreshold[0]);
            // The indices are not in field order: acceleration comes from 8, cornering from 1,
            // grace from 2, upper speed from 3 and tail gating sensitivity from 7.
            setAccelerationThreshold(adasThreshold[8]);
            setCorneringThreshold(adasThreshold[1]);
            setGraceOverPostedSpeedLimitThreshold(adasThreshold[2]);
            setUpperSpeedLimitThreshold(adasThreshold[3]);
            setTGSensitivityThreshold(adasThreshold[7]);
            // The value is divided by 10, then cast. A float-to-byte cast truncates toward zero,
            // so 20 gives 2 and 29 gives 2.9, which becomes 2. 40 gives 4, which
            // setVehicleDutyType rejects, so the old duty type stays.
            setVehicleDutyType((byte) (adasThreshold[5] / 10));
            // Severity uses the same scaling: 30 becomes 3 and is accepted, while 5 becomes 0.5,
            // truncates to 0 and is rejected.
            setLDSeverity((byte) (adasThreshold[6] / 10));
        }
    }

    /**
     * The Android framework calls this factory when unparcelling. createFromParcel hands off to
     * the reading constructor, and newArray returns an array whose elements are all null.
     */
    public static final Creator<ADASParams> CREATOR = new Creator<ADASParams>() {
        @Override
        public ADASParams createFromParcel(Parcel in) {
            return new ADASParams(in);
        }

        @Override
        public ADASParams[] newArray(int size) {
            return new ADASParams[size];
        }
    };

    /**
     * Returns 0 because the parcel holds only plain bytes, ints and floats, with no file
     * descriptors to report.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the parcelled values in the fixed order that the Parcel constructor reads back; the
     * flags argument is not consulted. Each boolean takes one byte, 1 or 0, and thresholds and
     * mountType are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // enableAdas goes first because the reading constructor takes it first.
        dest.writeByte((byte) (enableAdas ? 1 : 0));

        // The clip durations go next in a fixed sequence (braking, acceleration, cornering,
        // external max, tail gating, lane departure, lane drift, anomaly, speed sign, stop sign)
        // that the reader repeats.
        dest.writeByte(harshBrakingEVPastDuration);
        dest.writeByte(harshBrakingEVFutureDuration);
        dest.writeByte(harshAccelerationEVPastDuration);
        dest.writeByte(harshAccelerationEVFutureDuration);
        dest.writeByte(corneringEVPastDuration);
        dest.writeByte(corneringEVFutureDuration);
        dest.writeByte(externalMaxEVPastDuration);
        dest.writeByte(externalMaxEVFutureDuration);
        dest.writeByte(tailGatingEVPastDuration);
        dest.writeByte(tailGatingEVFutureDuration);
        dest.writeByte(laneDepartureEVPastDuration);
        dest.writeByte(laneDepartureEVFutureDuration);
        dest.writeByte(laneDriftEVPastDuration);
        dest.writeByte(laneDriftEVFutureDuration);
        dest.writeByte(anomalyPastDuration);
        dest.writeByte(anomalyFutureDuration);
        dest.writeByte(speedSignViolationEVFutureDuration);
        dest.writeByte(stopSignViolationEVFutureDuration);
        // Both image flags are encoded as 1 or 0 so the reader's != 0 test restores them.
        dest.writeByte((byte) (tailGateWarningImageFlag ? 1 : 0));
        dest.writeByte((byte) (speedSignViolationImageFlag ? 1 : 0));

        //Event video params
        dest.writeByte(eventVideoResolution);
        // Each event group is written as resolution, quality, a four-byte index and a no-media
        // byte, so the reader must use readInt at the same spot.
        dest.writeByte(harshAccelerationResolution);
        dest.writeByte(harshAccelerationVideoQuality);
        // writeInt keeps the -1 default intact, where a byte would also hold -1 but would break
        // the layout the reader expects.
        dest.writeInt(harshAccelerationVideoIndex);
        dest.writeByte((byte) (harshAccelerationNoMediaFlag ? 1 : 0));
        dest.writeByte(laneDepartureResolution);
        dest.writeByte(laneDepartureVideoQuality);
        dest.writeInt(laneDepartureVideoIndex);
        dest.writeByte((byte) (laneDepartureNoMediaFlag ? 1 : 0));
        dest.writeByte(harshBrakingResolution);
        dest.writeByte(harshBrakingVideoQuality);
        dest.writeInt(harshBrakingVideoIndex);
        dest.writeByte((byte) (harshBrakingNoMediaFlag ? 1 : 0));
        dest.writeByte(corneringResolution);
        dest.writeByte(corneringVideoQuality);
        dest.writeInt(corneringVideoIndex);
        dest.writeByte((byte) (corneringNoMediaFlag ? 1 : 0));
        dest.writeByte(anomalyResolution);
        dest.writeByte(anomalyVideoQuality);
        dest.writeInt(anomalyVideoIndex);
        dest.writeByte((byte) (anomalyNoMediaFlag ? 1 : 0));
        dest.writeByte(tailGatingResolution);
        dest.writeByte(tailGatingVideoQuality);
        dest.writeInt(tailGatingVideoIndex);
        dest.writeByte((byte) (tailGatingNoMediaFlag ? 1 : 0));
        // Quality is written before resolution for lane drift only. The reader mirrors this swap,
        // so the two must change together.
        dest.writeByte(laneDriftVideoQuality);
        dest.writeByte(laneDriftResolution);
        dest.writeInt(laneDriftVideoIndex);
        dest.writeByte((byte) (laneDriftNoMediaFlag ? 1 : 0));
        dest.writeByte(stopSignResolution);
        dest.writeByte(stopSignVideoQuality);
        dest.writeInt(stopSignVideoIndex);
        dest.writeByte((byte) (stopSignNoMediaFlag ? 1 : 0));
        dest.writeByte(speedSignResolution);
        dest.writeByte(speedSignVideoQuality);
        dest.writeInt(speedSignVideoIndex);
        dest.writeByte((byte) (speedSignNoMediaFlag ? 1 : 0));
        // The second half of the event video pair, written apart from eventVideoResolution.
        dest.writeByte(eventVideoQuality);
        dest.writeByte((byte) (frontCamEnableFlag ? 1 : 0));
        dest.writeByte(frontCamEventVideoResolution);
        dest.writeByte(frontCamEventVideoQuality);
        dest.writeByte(eventImageResolution);
        dest.writeByte(eventImageQuality);
        // stopSignMinSpeedLimit is the first float in the stream, four bytes, read back with
        // readFloat.
        dest.writeFloat(stopSignMinSpeedLimit);
        dest.writeByte((byte) (usePreviousCalibFlag ? 1 : 0));
        dest.writeByte(ldSeverity);
        // Each harsh-driving threshold is written as a float followed directly by its enable byte.
        dest.writeFloat(brakingThreshold);
        dest.writeByte((byte) (enableHarshBraking ? 1 : 0));
        dest.writeFloat(accelerationThreshold);
        dest.writeByte((byte) (enableHarshAcceleration ? 1 : 0));
        dest.writeFloat(corneringThreshold);
        dest.writeByte((byte) (enableHarshCornering ? 1 : 0));
        dest.writeFloat(upperSpeedLimitThreshold);
        dest.writeByte((byte) (enableTrafficSignDetection ? 1 : 0));
        dest.writeByte((byte) (enableStopSignDetection ? 1 : 0));
        dest.writeFloat(graceOverPostedSpeedLimitThreshold);
        // vehicleDutyType goes out as a byte between two floats, matching the reader's readByte at
        // that position.
        dest.writeByte(vehicleDutyType);
        dest.writeFloat(tgSensitivityThreshold);
        dest.writeByte((byte) (enableTailGatingDetection ? 1 : 0));
        dest.writeByte((byte) (enableLDWDetection ? 1 : 0));
        dest.writeByte((byte) (enableLDDetection ? 1 : 0));
        dest.writeByte((byte) (enableAnomaly ? 1 : 0));
        dest.writeByte((byte) (enableUserConfigFetch ? 1 : 0));
        // enableDefaultRecording is the last value written.
        dest.writeByte((byte) (enableDefaultRecording ? 1 : 0));
    }

    /**
     * Harsh braking threshold
     *
     * @param thresholdForDetection - not less than 1.0
     */
    public int setBrakingThreshold(float thresholdForDetection) {
        // Values under 1.0 get -4 and leave the old value in place. There is no upper limit, so
        // both 1.0 and 100.0 are stored.
        if (thresholdForDetection < 1.0f) {
            return -4;
        }
        brakingThreshold = thresholdForDetection;
        return 0;
    }

    /**
     * Plain assignment with no range check. The flag is parcelled right after brakingThreshold.
     */
    public void setEnableHarshBraking(boolean enableHb){
        enableHarshBraking = enableHb;
    }

    /**
     * @param resolution - 0 or 1
     */
    public int setHarshBrakingResolution(byte resolution) {
        // Because the argument is a byte, (byte) 200 arrives as -56 and fails the lower check.
        if (resolution < 0 || resolution > 1) {
            return -4;
        }
        harshBrakingResolution = resolution;
        return 0;
    }

    /**
     * Video quality in range 10 to 0
     */
    public int setHarshBrakingVideoQuality(byte videoQuality){
        // Both 0 and 10 are accepted; 11 returns -4.
        if (videoQuality < 0 ||
                videoQuality > 10) {
            return -4;
        }
        harshBrakingVideoQuality = videoQuality;
        return 0;
    }

    public void setHarshBrakingNoMediaFlag(boolean noMediaFlag){
        harshBrakingNoMediaFlag = noMediaFlag;
    }

    /**
     * Past duration of Event video duration for Harsh Braking
     */
    public int setHarshBrakingEVPastDuration(byte eventPastDuration) {
        // The window is 5 to 9 inclusive: 4 returns -4 and 9 is stored.
        if (eventPastDuration < 5 ||
                eventPastDuration > 9) {
            return -4;
        }
        harshBrakingEVPastDuration = eventPastDuration;
        return 0;
    }

    /**
     * Future duration of Event video duration for Harsh Braking
     */
    public int setHarshBrakingEVFutureDuration(byte eventFutureDuration) {
        // The future window is 2 to 50 inclusive, which fits inside a byte's maximum of 127.
        if (eventFutureDuration < 2 ||
                eventFutureDuration > 50) {
            return -4;
        }
        harshBrakingEVFutureDuration = eventFutureDuration;
        return 0;
    }

    /**
     * Past duration of Event video duration for Harsh Acceleration
     */
    public int setHarshAccelerationEVPastDuration(byte eventPastDuration) {
        // Same 5 to 9 window as the braking past setter.
        if (eventPastDuration < 5 ||
                eventPastDuration > 9) {
            return -4;
        }
        harshAccelerationEVPastDuration = eventPastDuration;
        return 0;
    }

    /**
     * Future duration of Event video duration for Harsh Acceleration
     */
    public int setHarshAccelerationEVFutureDuration(byte eventFutureDuration) {
        // Same 2 to 50 window as the braking future setter.
        if (eventFutureDuration < 2 ||
                eventFutureDuration > 50) {
            return -4;
        }
        harshAccelerationEVFutureDuration = eventFutureDuration;
        return 0;
    }

    /**
     * Past duration of Event video duration for Cornering
     */
    public int setCorneringEVPastDuration(byte eventPastDuration) {
        // Same 5 to 9 window as the other harsh-driving past setters.
        if (eventPastDuration < 5 ||
                eventPastDuration > 9) {
            return -4;
        }
        corneringEVPastDuration = eventPastDuration;
        return 0;
    }

    /**
     * Future duration of Event video duration for Cornering
     */
    public int setCorneringEVFutureDuration(byte eventPastDuration) {
        // Checks the 2 to 50 future window and stores the value in corneringEVFutureDuration.
        if (eventPastDuration < 2 ||
                eventPastDuration > 50) {
            return -4;
        }
        corneringEVFutureDuration = eventPastDuration;
        return 0;
    }

    /**
     * Harsh acceleration threshold
     *
     * @param thresholdForDetection - not less than 1.0
     */
    public int setAccelerationThreshold(float thresholdForDetection) {
        // Same floor of 1.0 as braking, with no upper limit.
        if (thresholdForDetection < 1.0f) {
            return -4;
        }
        accelerationThreshold = thresholdForDetection;
        return 0;
    }

    /**
     * Sets enableHarshAcceleration with no check.
     */
    public void setEnableHarshAcc(boolean enableHa){
        enableHarshAcceleration = enableHa;
    }

    /**
     * Resolution 0 or 1 only; any other byte returns -4.
     */
    public int setHarshAccelerationResolution(byte resolution) {
        if (resolution < 0 || resolution > 1) {
            return -4;
        }
        harshAccelerationResolution = resolution;
        return 0;
    }

    /**
     * Quality 0 to 10 inclusive; out of range returns -4.
     */
    public int setHarshAccelerationVideoQuality(byte videoQuality){
        if (videoQuality < 0 ||
                videoQuality > 10) {
            return -4;
        }
        harshAccelerationVideoQuality = videoQuality;
        return 0;
    }

    public void setHarshAccelerationNoMediaFlag(boolean noMediaFlag){
        harshAccelerationNoMediaFlag = noMediaFlag;
    }

    /**
     * Cornering detection threshold
     *
     * @param thresholdForDetection - not less than 1.0
     */
    public int setCorneringThreshold(float thresholdForDetection) {
        // Same 1.0 floor as the other harsh-driving thresholds.
        if (thresholdForDetection < 1.0f) {
            return -4;
        }
        corneringThreshold = thresholdForDetection;
        return 0;
    }

    public void setEnableHarshCornering(boolean enableHc){
        enableHarshCornering = enableHc;
    }

    /**
     * Resolution 0 or 1 only.
     */
    public int setCorneringResolution(byte resolution) {
        if (resolution < 0 || resolution > 1) {
            return -4;
        }
        corneringResolution = resolution;
        return 0;
    }

    /**
     * Quality 0 to 10 inclusive.
     */
    public int setCorneringVideoQuality(byte videoQuality){
        if (videoQuality < 0 ||
                videoQuality > 10) {
            return -4;
        }
        corneringVideoQuality = videoQuality;
        return 0;
    }

    public void setCorneringNoMediaFlag(boolean noMediaFlag){
        corneringNoMediaFlag = noMediaFlag;
    }

    /**
     * Assigns through this. because the parameter has the same name as the field.
     */
    public void setEnableAnomaly(boolean enableAnomaly){
        this.enableAnomaly = enableAnomaly;
    }

    /**
     * Anomaly uses the same 5 to 9 past window as the EV setters, despite its different name.
     */
    public int setAnomalyPastDuration(byte eventPastDuration) {
        if (eventPastDuration < 5 ||
                eventPastDuration > 9) {
            return -4;
        }
        anomalyPastDuration = eventPastDuration;
        return 0;
    }

    /**
     * Future window 2 to 50, as for braking.
     */
    public int setAnomalyFutureDuration(byte eventFutureDuration) {
        if (eventFutureDuration < 2 ||
                eventFutureDuration > 50) {
            return -4;
        }
        anomalyFutureDuration = eventFutureDuration;
        return 0;
    }

    /**
     * Resolution 0 or 1 only.
     */
    public int setAnomalyResolution(byte resolution) {
        if (resolution < 0 || resolution > 1) {
            return -4;
        }
        anomalyResolution = resolution;
        return 0;
    }

    /**
     * Quality 0 to 10 inclusive.
     */
    public int setAnomalyVideoQuality(byte videoQuality){
        if (videoQuality < 0 ||
                videoQuality > 10) {
            return -4;
        }
        anomalyVideoQuality = videoQuality;
        return 0;
    }

    public void setAnomalyNoMediaFlag(boolean noMediaFlag){
        anomalyNoMediaFlag = noMediaFlag;
    }

    /**
     * @param EnableLD - True or False
     */
    public void setEnableLDWDetection(boolean EnableLD) {
        enableLDWDetection = EnableLD;
    }

    /**
     * Past duration of Event video duration for Lane departure
     */
    public int setLaneDepartureEVPastDuration(byte eventPastDuration) {
        // Lane departure also accepts 3 and 4, a wider window than the 5 to 9 used by the other
        // past setters. The default of 5 fits both.
        if (eventPastDuration <
                3 ||
                eventPastDuration >
                        9) {
            return -4;
        }
        laneDepartureEVPastDuration = eventPastDuration;
        return 0;
    }

    /**
     * Future duration of Event video duration for Lane departure
     */
    public int setLaneDepartureEVFutureDuration(byte eventFutureDuration) {
        // The future minimum is 3 here, one above the 2 used by the other event groups. The
        // maximum is still 50.
        if (eventFutureDuration <
                3 ||
                eventFutureDuration >
                        50) {
            return -4;
        }
        laneDepartureEVFutureDuration = eventFutureDuration;
        return 0;
    }

    /**
     * Resolution 0 or 1 only.
     */
    public int setLaneDepartureResolution(byte resolution) {
        if (resolution < 0 || resolution > 1) {
            return -4;
        }
        laneDepartureResolution = resolution;
        return 0;
    }

    /**
     * Quality 0 to 10 inclusive.
     */
    public int setLaneDepartureVideoQuality(byte videoQuality){
        if (videoQuality < 0 ||
                videoQuality > 10) {
            return -4;
        }
        laneDepartureVideoQuality = videoQuality;
        return 0;
    }

    public void setLaneDepartureNoMediaFlag(boolean noMediaFlag){
        laneDepartureNoMediaFlag = noMediaFlag;
    }

    /**
     * Severity from 1 to 3
     */
    public int setLDSeverity(byte severity) {
        // The test severity <= 0 also rules out negatives, so only 1, 2 and 3 are accepted.
        if (severity <= 0 || severity > 3) {
            return -4;
        }
        ldSeverity = severity;
        return 0;
    }

    /**
     * Lane Drift detection
     *
     * @param enableLaneDrift - True or False
     */
    public void setEnableLDDetection(boolean enableLaneDrift) {
        enableLDDetection = enableLaneDrift;
    }

    /**
     * Past duration of Event video duration for Lane drift
     */
    public int setLaneDriftEVPastDuration(byte eventPastDuration) {
        // Lane drift keeps the usual 5 to 9 past window, unlike lane departure.
        if (eventPastDuration <
                5 ||
                eventPastDuration >
                        9) {
            return -4;
        }
        laneDriftEVPastDuration = eventPastDuration;
        return 0;
    }

    /**
     * Future duration of Event video duration for Lane drift
     */
    public int setLaneDriftEVFutureDuration(byte eventFutureDuration) {
        // Future window 2 to 50 inclusive.
        if (eventFutureDuration <
                2 ||
                eventFutureDuration >
                        50) {
            return -4;
        }
        laneDriftEVFutureDuration = eventFutureDuration;
        return 0;
    }

    /**
     * Resolution 0 or 1 only.
     */
    public int setLaneDriftResolution(byte resolution) {
        if (resolution < 0 || resolution > 1) {
            return -4;
        }
        laneDriftResolution = resolution;
        return 0;
    }

    /**
     * Quality 0 to 10 inclusive.
     */
    public int setLaneDriftVideoQuality(byte videoQuality){
        if (videoQuality < 0 ||
                videoQuality > 10) {
            return -4;
        }
        laneDriftVideoQuality = videoQuality;
        return 0;
    }

    public void setLaneDriftNoMediaFlag(boolean noMediaFlag){
        laneDriftNoMediaFlag = noMediaFlag;
    }

    /**
     * @param usePreviousCalibFlag - True if using previous calib values
     *                             False - If new calibration required
     */
    public void setUsePreviousCalibFlag(boolean usePreviousCalibFlag) {
        this.usePreviousCalibFlag = usePreviousCalibFlag;
    }


    /**
     * Duty type from 1 to 3
     */
    public int setVehicleDutyType(byte type) {
        // Same 1 to 3 rule as setLDSeverity: 0, negatives and 4 all return -4.
        if (type <= 0 || type > 3) {
            return -4;
        }
        vehicleDutyType = type;
        return 0;
    }

    /**
     * Threshold between 1 and 4.
     *
     * @param threshold
     * @return 0 on success, -4 if out of range
     */
    public int setTGSensitivityThreshold(float threshold) {
        // A float widened to double keeps its exact value, so 1.0f and 4.0f are accepted while
        // 4.01f is rejected.
        if ((threshold < 1.0) || (threshold > 4.0)) {
            return -4;
        }
        tgSensitivityThreshold = threshold;
        return 0;
    }

    /**
     * Tail Gating detection.
     *
     * @param enableAdas - true or false
     */
    public void setEnableTailGatingDetection(boolean enableAdas) {
        enableTailGatingDetection = enableAdas;
    }

    /**
     * Past duration of Event video duration for Tail Gating
     */
    public int setTailGatingEVPastDuration(byte eventPastDuration) {
        // Tail gating past window is 5 to 9, as for braking.
        if (eventPastDuration < 5 ||
                eventPastDuration > 9) {
            return -4;
        }
        tailGatingEVPastDuration = eventPastDuration;
        return 0;
    }

    /**
     * Future duration of Event video duration for Tail Gating
     */
    public int setTailGatingEVFutureDuration(byte eventFutureDuration) {
        // Future window 2 to 50 inclusive.
        if (eventFutureDuration < 2 ||
                eventFutureDuration > 50) {
            return -4;
        }
        tailGatingEVFutureDuration = eventFutureDuration;
        return 0;
    }

    public void setTailGateWarningImageFlag(boolean imageFlag) {
        tailGateWarningImageFlag = imageFlag;
    }

    /**
     * Resolution 0 or 1 only.
     */
    public int setTailGatingResolution(byte resolution) {
        if (resolution < 0 || resolution > 1) {
            return -4;
        }
        tailGatingResolution = resolution;
        return 0;
    }

    /**
     * Quality 0 to 10 inclusive.
     */
    public int setTailGatingVideoQuality(byte videoQuality){
        if (videoQuality < 0 ||
                videoQuality > 10) {
            return -4;
        }
        tailGatingVideoQuality = videoQuality;
        return 0;
    }

    public void setTailGatingNoMediaFlag(boolean noMediaFlag){
        tailGatingNoMediaFlag = noMediaFlag;
    }

    /**
     * Upper speed limit, not less than 5.
     *
     * @param threshold
     */
    public int setUpperSpeedLimitThreshold(float threshold) {
        // 5 is the smallest value accepted; 4.9 returns -4, and any larger value, however high, is
        // stored.
        if (threshold < 5) {
            return -4;
        }
        upperSpeedLimitThreshold = threshold;
        return 0;
    }

    /**
     * TrafficSign detection.
     *
     * @param enableAdas
     */
    public void setEnableTrafficSignDetection(boolean enableAdas) {
        enableTrafficSignDetection = enableAdas;
    }


    public int setGraceOverPostedSpeedLimitThreshold(float threshold) {
        // Both ends are inclusive: 0 and 40 are stored, while -0.1 and 40.1 return -4.
        if ((threshold < 0) || (threshold > 40)) {
            return -4;
        }
        graceOverPostedSpeedLimitThreshold = threshold;
        return 0;
    }

    public int setSpeedSignViolationEVFutureDuration(byte eventFutureDuration) {
        // Zero is rejected along with negatives, so the smallest accepted value is 1, unlike the
        // external max setters, which accept 0.
        if (eventFutureDuration <= 0 ||
                eventFutureDuration > 50) {
            return -4;
        }
        speedSignViolationEVFutureDuration = eventFutureDuration;
        return 0;
    }

    public void setSpeedSignViolationImageFlag(boolean imageFlag) {
        speedSignViolationImageFlag = imageFlag;
    }

    /**
     * Stores into speedSignResolution; only 0 and 1 pass.
     */
    public int setSpeedSignViolationResolution(byte resolution) {
        if (resolution < 0 || resolution > 1) {
            return -4;
        }
        speedSignResolution = resolution;
        return 0;
    }

    /**
     * Stores into speedSignVideoQuality; 0 to 10 inclusive.
     */
    public int setSpeedSignViolationVideoQuality(byte videoQuality){
        if (videoQuality < 0 ||
                videoQuality > 10) {
            return -4;
        }
        speedSignVideoQuality = videoQuality;
        return 0;
    }

    public void setSpeedSignNoMediaFlag(boolean noMediaFlag){
        speedSignNoMediaFlag = noMediaFlag;
    }

    /**
     * STOP SIGN detection.
     *
     * @param enableAdas
     */
    public void setEnableSTOPSignDetection(boolean enableAdas) {
        enableStopSignDetection = enableAdas;
    }

    /**
     * STOP SIGN detection MIN SPEED LIMIT
     *
     * @param minSpeedLimit - Should be from 0.5 to 20
     * @return - 0 on success, -4 if out of range
     */
    public int setStopSignMinSpeedLimit(float minSpeedLimit) {
        // 0.5f and 20 are both accepted; 0.4f and 20.5f return -4.
        if ((minSpeedLimit < 0.5f) || (minSpeedLimit > 20)) {
            return -4;
        }
        stopSignMinSpeedLimit = minSpeedLimit;
        return 0;
    }

    public int setStopSignViolationEVFutureDuration(byte eventFutureDuration) {
        // Same 1 to 50 rule as the speed sign future setter.
        if (eventFutureDuration <= 0 ||
                eventFutureDuration > 50) {
            return -4;
        }
        stopSignViolationEVFutureDuration = eventFutureDuration;
        return 0;
    }

    /**
     * Stores into stopSignResolution; only 0 and 1 pass.
     */
    public int setStopSignViolationResolution(byte resolution) {
        if (resolution < 0 || resolution > 1) {
            return -4;
        }
        stopSignResolution = resolution;
        return 0;
    }

    /**
     * Stores into stopSignVideoQuality; 0 to 10 inclusive.
     */
    public int setStopSignViolationVideoQuality(byte videoQuality){
        if (videoQuality < 0 ||
                videoQuality > 10) {
            return -4;
        }
        stopSignVideoQuality = videoQuality;
        return 0;
    }

    public void setStopSignNoMediaFlag(boolean noMediaFlag){
        stopSignNoMediaFlag = noMediaFlag;
    }


    /**
     * ExternalMaxVideo event.
     *
     * @param eventPastDuration - past duration to be attached with the video
     * @return 0 on success, -4 if out of range
     */
    public int setExternalMaxEVPastDuration(byte eventPastDuration) {
        // Zero is allowed here, unlike the event past setters, whose minimum is 5 or 3.
        if (eventPastDuration < 0 ||
                eventPastDuration > 9) {
            return -4;
        }
        externalMaxEVPastDuration = eventPastDuration;
        return 0;
    }

    /**
     * ExternalMaxVideo event.
     *
     * @param eventFutureDuration - future duration to be attached with the video
     * @return 0 on success, -4 if out of range
     */
    public int setExternalMaxEVFutureDuration(byte eventFutureDuration) {
        // 0 to 50 inclusive.
        if ((eventFutureDuration < 0) ||
                eventFutureDuration > 50) {
            return -4;
        }
        externalMaxEVFutureDuration = eventFutureDuration;
        return 0;
    }


    /**
     * Enable or disable user configs
     *
     * @param enableUserConfigs - True or False
     */
    public void setEnableUserConfigFetch(boolean enableUserConfigs) {
        enableUserConfigFetch = enableUserConfigs;
    }

    /**
     * @param resolution - 0 or 1
     */
    public int setEventVideoResolution(byte resolution) {
        // Resolution 0 or 1 only.
        if (resolution < 0 || resolution > 1) {
            return -4;
        }
        eventVideoResolution = resolution;
        return 0;
    }

    /**
     * Video quality in range 10 to 0
     */
    public int setEventVideoQuality (byte videoQuality){
        // Quality 0 to 10 inclusive.
        if (videoQuality < 0 ||
                videoQuality > 10) {
            return -4;
        }
        eventVideoQuality = videoQuality;
        return 0;
    }

    /**
     * @param resolution - 0 or 1
     */
    public int setEventImageResolution(byte resolution) {
        // Resolution 0 or 1 only.
        if (resolution < 0 || resolution > 1) {
            return -4;
        }
        eventImageResolution = resolution;
        return 0;
    }

    /**
     * Image quality in range 10 to 0
     */
    public int setEventImageQuality (byte videoQuality){
        // Same 0 to 10 range as the video quality setters; stores into eventImageQuality.
        if (videoQuality < 0 ||
                videoQuality > 10) {
            return -4;
        }
        eventImageQuality = videoQuality;
        return 0;
    }

    /**
     * Enable or disable the front camera
     *
     * @param enableFrontCam - True or False
     */
    public void setFrontCamEnableFlag(boolean enableFrontCam) {
        frontCamEnableFlag = enableFrontCam;
    }

    /**
     * @param resolution - 0 or 1
     */
    public int setFrontCamEventVideoResolution(byte resolution) {
        // Resolution 0 or 1 only.
        if (resolution < 0 || resolution > 1) {
            return -4;
        }
        frontCamEventVideoResolution = resolution;
        return 0;
    }

    /**
     * Carries over the values of a previous configuration.
     */
    final void copyFrom(ADASParams prevParams) {
        // A null argument leaves this instance unchanged. Otherwise every value that writeToParcel
        // sends is copied straight from prevParams, bypassing the setters' range checks.
        // thresholds and mountType are not copied, so this instance keeps its own.
        if (prevParams != null) {
            harshBrakingEVPastDuration = prevParams.harshBrakingEVPastDuration;
            harshBrakingEVFutureDuration = prevParams.harshBrakingEVFutureDuration;
            harshAccelerationEVPastDuration = prevParams.harshAccelerationEVPastDuration;
            harshAccelerationEVFutureDuration = prevParams.harshAccelerationEVFutureDuration;
            corneringEVPastDuration = prevParams.corneringEVPastDuration;
            corneringEVFutureDuration = prevParams.corneringEVFutureDuration;
            externalMaxEVPastDuration = prevParams.externalMaxEVPastDuration;
            externalMaxEVFutureDuration = prevParams.externalMaxEVFutureDuration;
            tailGatingEVPastDuration = prevParams.tailGatingEVPastDuration;
            tailGatingEVFutureDuration = prevParams.tailGatingEVFutureDuration;
            laneDepartureEVPastDuration = prevParams.laneDepartureEVPastDuration;
            laneDepartureEVFutureDuration = prevParams.laneDepartureEVFutureDuration;
            laneDriftEVPastDuration = prevParams.laneDriftEVPastDuration;
            laneDriftEVFutureDuration = prevParams.laneDriftEVFutureDuration;
            anomalyPastDuration = prevParams.anomalyPastDuration;
            anomalyFutureDuration = prevParams.anomalyFutureDuration;
            speedSignViolationEVFutureDuration = prevParams.speedSignViolationEVFutureDuration;
            stopSignViolationEVFutureDuration = prevParams.stopSignViolationEVFutureDuration;
            stopSignMinSpeedLimit = prevParams.stopSignMinSpeedLimit;
            enableAdas = prevParams.enableAdas;
            tailGateWarningImageFlag = prevParams.tailGateWarningImageFlag;
            speedSignViolationImageFlag = prevParams.speedSignViolationImageFlag;
            eventVideoResolution = prevParams.eventVideoResolution;
            eventVideoQuality = prevParams.eventVideoQuality;
            harshAccelerationResolution = prevParams.harshAccelerationResolution;
            harshAccelerationVideoQuality = prevParams.harshAccelerationVideoQuality;
            harshAccelerationVideoIndex = prevParams.harshAccelerationVideoIndex;
            harshAccelerationNoMediaFlag = prevParams.harshAccelerationNoMediaFlag;
            laneDepartureResolution = prevParams.laneDepartureResolution;
            laneDepartureVideoQuality = prevParams.laneDepartureVideoQuality;
            laneDepartureVideoIndex = prevParams.laneDepartureVideoIndex;
            laneDepartureNoMediaFlag = prevParams.laneDepartureNoMediaFlag;
            harshBrakingResolution = prevParams.harshBrakingResolution;
            harshBrakingVideoQuality = prevParams.harshBrakingVideoQuality;
            harshBrakingVideoIndex = prevParams.harshBrakingVideoIndex;
            harshBrakingNoMediaFlag = prevParams.harshBrakingNoMediaFlag;
            corneringResolution = prevParams.corneringResolution;
            corneringVideoQuality = prevParams.corneringVideoQuality;
            corneringVideoIndex = prevParams.corneringVideoIndex;
            corneringNoMediaFlag = prevParams.corneringNoMediaFlag;
            anomalyResolution = prevParams.anomalyResolution;
            anomalyVideoQuality = prevParams.anomalyVideoQuality;
            anomalyVideoIndex = prevParams.anomalyVideoIndex;
            anomalyNoMediaFlag = prevParams.anomalyNoMediaFlag;
            tailGatingResolution = prevParams.tailGatingResolution;
            tailGatingVideoQuality = prevParams.tailGatingVideoQuality;
            tailGatingVideoIndex = prevParams.tailGatingVideoIndex;
            tailGatingNoMediaFlag = prevParams.tailGatingNoMediaFlag;
            laneDriftResolution = prevParams.laneDriftResolution;
            laneDriftVideoQuality = prevParams.laneDriftVideoQuality;
            laneDriftVideoIndex = prevParams.laneDriftVideoIndex;
            laneDriftNoMediaFlag = prevParams.laneDriftNoMediaFlag;
            stopSignResolution = prevParams.stopSignResolution;
            stopSignVideoQuality = prevParams.stopSignVideoQuality;
            stopSignVideoIndex = prevParams.stopSignVideoIndex;
            stopSignNoMediaFlag = prevParams.stopSignNoMediaFlag;
            speedSignResolution = prevParams.speedSignResolution;
            speedSignVideoQuality = prevParams.speedSignVideoQuality;
            speedSignVideoIndex = prevParams.speedSignVideoIndex;
            speedSignNoMediaFlag = prevParams.speedSignNoMediaFlag;
            frontCamEnableFlag = prevParams.frontCamEnableFlag;
            frontCamEventVideoResolution = prevParams.frontCamEventVideoResolution;
            frontCamEventVideoQuality = prevParams.frontCamEventVideoQuality;
            eventImageResolution = prevParams.eventImageResolution;
            eventImageQuality = prevParams.eventImageQuality;
            usePreviousCalibFlag = prevParams.usePreviousCalibFlag;
            ldSeverity = prevParams.ldSeverity;
            brakingThreshold = prevParams.brakingThreshold;
            enableHarshBraking = prevParams.enableHarshBraking;
            accelerationThreshold = prevParams.accelerationThreshold;
            enableHarshAcceleration = prevParams.enableHarshAcceleration;
            corneringThreshold = prevParams.corneringThreshold;
            enableHarshCornering = prevParams.enableHarshCornering;
            upperSpeedLimitThreshold = prevParams.upperSpeedLimitThreshold;
            enableTrafficSignDetection = prevParams.enableTrafficSignDetection;
            enableStopSignDetection = prevParams.enableStopSignDetection;
            graceOverPostedSpeedLimitThreshold = prevParams.graceOverPostedSpeedLimitThreshold;
            vehicleDutyType = prevParams.vehicleDutyType;
            tgSensitivityThreshold = prevParams.tgSensitivityThreshold;
            enableTailGatingDetection = prevParams.enableTailGatingDetection;
            enableLDWDetection = prevParams.enableLDWDetection;
            enableLDDetection = prevParams.enableLDDetection;
            enableAnomaly = prevParams.enableAnomaly;
            enableUserConfigFetch = prevParams.enableUserConfigFetch;
            enableDefaultRecording = prevParams.enableDefaultRecording;
        }
    }
}
