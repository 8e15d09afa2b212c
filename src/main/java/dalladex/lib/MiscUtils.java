/*
 * Shared helpers for the library: a wall-clock time that advances with the monotonic clock, array
 * and byte conversion, recording paths under the base directory's raw_recording folder, stream
 * dimensions, and the preference keys under which CameraValidator caches configuration. The
 * directory getters create missing folders, while the video and IMU path builders only assemble
 * strings.
 */
package dalladex.lib;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;

final class MiscUtils {
    /**
     * Both bases are captured together at class load, so syncedTimeMillis is unaffected by later
     * changes to the wall clock.
     */
    private static long baseWallTimeMillis = System.currentTimeMillis();
    private static long baseElapsedTimeMillis = SystemClock.elapsedRealtime();

    static long syncedTimeMillis() {
        // wall-clock time at class load, advanced by the monotonic clock
        long timeElapsed = SystemClock.elapsedRealtime() - baseElapsedTimeMillis;
        return baseWallTimeMillis + timeElapsed;
    }

    /** @return an ArrayList with T's members elements.*/
    static <T> ArrayList<T> toArrayList(T members[]) {
        int numMembers = members.length;
        ArrayList<T> output = new ArrayList<>(numMembers);
        for(int i=0; i<numMembers; i++) {
            output.add(members[i]);
        }
        return output;
    }

    /**
     * Reads four bytes big-endian starting at start and wraps indices modulo the buffer length;
     * for {1,2,3,4} with start 2 it reads 3,4,1,2 and returns 0x03040102. The 0xFF mask stops sign
     * extension of negative bytes.
     */
    static int readInt(byte[] buffer, int start) {
        int output = 0;
        int len = 4;
        int ln = buffer.length;
        for(int i=start; i<start+len; i++) {
            output <<= 8;
            int index = i%ln;
            output |= buffer[index] & 0xFF;
        }
        return output;
    }

    private static String recordingDir = null;
    // raw_recording dir
    static synchronized String getRecordingDir(Context context) {
        // The path is built and the folder created once, then cached; file.getPath() drops the
        // trailing separator.
        if(recordingDir==null) {
            recordingDir = AppConfig.getBaseDir(context) + File.separator + "raw_recording" + File.separator;
            File file = new File(recordingDir);
            if(!file.exists()) {
                file.mkdirs();
            }
            recordingDir = file.getPath();
        }
        return recordingDir;
    }

    // sessionid dir in raw_recording dir
    static synchronized String getSessionRecordingDir(Context context, String sessionid) {
        String join = AppConfig.getBaseDir(context) + File.separator + "raw_recording" + File.separator + sessionid + File.separator;
        File file = new File(join);
        if(!file.exists()) {
            file.mkdirs();
        }
        return file.getPath();
    }

    // video file
    static String getVideoFilePath(Context context, String sessionId, long timestamp) {
        return AppConfig.getBaseDir(context) + File.separator + "raw_recording" + File.separator + sessionId + File.separator + "vid" + "_" + timestamp + ".h264";
    }

    // imu file
    static String getInsFilePath(Context context, String sessionId, long timestamp) {
        return AppConfig.getBaseDir(context) + File.separator + "raw_recording" + File.separator + sessionId + File.separator + "ins" + "_" + timestamp + ".ins";
    }

    static int[] getStreamSettings(int streamType, int numSlices) {
        // A slice count below two means the default is used: bufferLimit for type 1, chunkSize for
        // any other type.
        if(numSlices<2) {
            numSlices = streamType==1?Defaults.bufferLimit:Defaults.chunkSize;
        }

        // Type 1 gives 640×360, and any other type gives 320×180, with the slice count as the last
        // element.
        return streamType==1?(new int[]{640, 360, numSlices}):(new int[]{320, 180, numSlices});
    }

    static boolean isNullOrEmpty(String aString) {
        return aString==null||aString.length()==0;
    }

    /**
     * For org "A" and vehicle "7" this gives "lmConfig_A_7", and the date key below gives
     * "lmConfig_A_7_date".
     */
    static String getConfigKey(String orgCode, String vehicleId) {
        return "lmConfig_" + orgCode + "_" + vehicleId;
    }

    static String getConfigDateKey(String orgCode, String vehicleId) {
        return getConfigKey(orgCode, vehicleId) + "_date";
    }
}
