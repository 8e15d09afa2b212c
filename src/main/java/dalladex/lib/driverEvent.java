package dalladex.lib;

/**
 * One row of the event video table (videoDataDB_v0) as read back by VideoRecorder.
 */
final class driverEvent {
    String tid;
    String tripDocName;
    String eventAbsTs;
    String eventEndTs;
    String vidId;
    int resolution;
    int bitrate;
    int metric;
    String extraIns;
    int mp4AttemptCount;
    String timeZone;
}
