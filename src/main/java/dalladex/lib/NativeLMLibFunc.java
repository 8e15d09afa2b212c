/*
 * Declares static native entry points bound to the LMLibJni library, which the static initialiser
 * loads when the class is first initialised. Every method returns an int. Most take a long[] as
 * their first argument, alongside arrays of primitives. The Java side keeps no state of its own
 * between calls.
 */
package dalladex.lib;

class NativeLMLibFunc {
    static {
        // A load failure is caught so that class initialisation does not throw. The message built
        // here is written to standard error, and the error shows up later as an UnsatisfiedLinkError
        // on the first native call.
        try {
            // The name is mapped to the platform library file name, so on Android libLMLibJni.so
            // must be packaged for the device's ABI.
            System.loadLibrary("LMLibJni");
        } catch (UnsatisfiedLinkError e) {
            // This prints "Library not loaded" followed directly by the error's text, with no
            // separator.
            StringBuilder sb = new StringBuilder("Library not loaded");
            sb.append(e);
            System.err.println(sb);
        }

    }


    /**
     * Arrays pass to native code without checks on this side. sampleCount is passed separately
     * from the lengths of the three float arrays.
     */
    static native int analyzeProcessSensor(float[] xValues, float[] yValues, float[] zValues, boolean primaryOption, boolean secondaryOption, int sampleCount, long startTime, long endTime, long timestamp, long[] handle, float[] output, boolean[] resultFlags, boolean[] eventFlags, boolean[] alertFlags, boolean[] statusFlags, boolean[] stateFlags, boolean[] triggerFlags, int[] counts);

    static native int checkValidAuthenticationName(String authName, int[] result, int[] flags, byte[] key, byte[] id, byte[] token, byte[] signature, byte[] payload, byte[] header, byte[] data, byte[] extra, byte[] info, byte[] details, int[] lengths);

    /**
     * Each initialize, process and destroy method that shares a name suffix also takes a long[] as
     * its first argument.
     */
    static native int destroyDetectDriving(long[] handle);

    static native int destroyForFullSignDetect(long[] handle);

    static native int destroyForTrafficLightDetect(long[] handle);

    static native int destroyForVehicleDetect(long[] handle);

    static native int destroyForlaneDetect(long[] handle);

    static native int destroyProcessSensor(long[] handle);

    static native int detectDrivingProcessCall(long[] handle, float[] xValues, float[] yValues, float[] zValues, int count, float[] output);

    static native int getStdDev(long[] handle, int sensorType, int windowSize, boolean reset, long timestamp, float x, float y, float z, int mode, float threshold, int count, float[] stdDevOut, float[] meanOut, boolean enabled, int index);

    static native int initializeDetectDriving(long[] handle);

    static native int initializeForFullSignDetect(long[] handle, int width, int height, int format, int[] config);

    static native int initializeForTrafficLightDetect(long[] handle, int width, int height, int format);

    static native int initializeForVehicleDetect(long[] handle, int width, int height, float horizontalScale, float verticalScale, int mode, int mount, int maxObjects, int[] config);

    static native int initializeForlaneDetect(long[] handle, int width, int height, int format);

    static native int initializeProcessSensor(long[] handle, int sampleRate, int windowSize, int mount, float[] thresholds, int mode);

    /**
     * Frame methods take the image as a byte[], with width and height passed separately; some also
     * take a frameIndex.
     */
    static native int processFrameForFullSignDetect(long[] handle, byte[] frame, int width, int height, int[] resultCount, int[] boxes, byte[] output, int[] types, int[] scores, int[] speedLimits, int[] labels, int[] classes, int[] trackIds, int frameIndex, int[] status);

    static native int processFrameForTrafficLightDetect(long[] handle, byte[] frame, int width, int height, int[] resultCount, int[] boxes, byte[] output);

    static native int processFrameForVehicleDetect(long[] handle, byte[] frame, int width, int height, int[] resultCount, int[] boxes, byte[] output, int[] distances, int[] types, int[] trackIds, int frameIndex, int[] laneInfo, int[] status);

    static native int processFrameForlaneDetect(long[] handle, byte[] frame, int width, int height, int[] resultCount, int[] lanes, byte[] output);

    static native int resetLTProcessSensor(long[] handle);

    static native int setDeviceMount(long[] handle, int mount);

    static native int setInertialThresholds(long[] handle, float[] thresholds);

    static native int setLaneInfoForFullSign(long[] handle, int[] laneInfo);
}
