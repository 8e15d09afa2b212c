/*
 * Stand-in for the native library LMLibJni behind dalladex.lib.NativeLMLibFunc, which cannot be
 * had. It is not the real engine: it holds exactly the natives NativeLMLibFunc declares so that
 * the library's Java code runs. checkValidAuthenticationName is a licence check and always
 * refuses. The detectors and the sensor analysis answer that they found nothing. The pom builds
 * this file with gcc for the machine it runs on (target/native/libLMLibJni.so).
 */
#include <jni.h>

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_dalladex_lib_NativeLMLibFunc_##name

/* Marks a handle as open (1) or closed (0); handles only tell the Java side an engine exists. */
static jint setHandle(JNIEnv *env, jlongArray handle, jlong value) {
    if (handle != NULL && (*env)->GetArrayLength(env, handle) > 0)
        (*env)->SetLongArrayRegion(env, handle, 0, 1, &value);
    return 0;
}

/* Writes 0 into the first element of a result count: nothing found. */
static void noResults(JNIEnv *env, jintArray count) {
    jint zero = 0;
    if (count != NULL && (*env)->GetArrayLength(env, count) > 0)
        (*env)->SetIntArrayRegion(env, count, 0, 1, &zero);
}

/* Licence check: refuses every name, fills no credential buffer. */
NATIVE(jint, checkValidAuthenticationName)(JNIEnv *env, jclass cls, jstring authName, jintArray result,
        jintArray flags, jbyteArray key, jbyteArray id, jbyteArray token, jbyteArray signature,
        jbyteArray payload, jbyteArray header, jbyteArray data, jbyteArray extra, jbyteArray info,
        jbyteArray details, jintArray lengths) {
    jint refused = -1;
    if (result != NULL && (*env)->GetArrayLength(env, result) > 0)
        (*env)->SetIntArrayRegion(env, result, 0, 1, &refused);
    return refused;
}

NATIVE(jint, initializeDetectDriving)(JNIEnv *env, jclass cls, jlongArray handle) {
    return setHandle(env, handle, 1);
}

NATIVE(jint, initializeForFullSignDetect)(JNIEnv *env, jclass cls, jlongArray handle, jint width, jint height,
        jint format, jintArray config) {
    return setHandle(env, handle, 1);
}

NATIVE(jint, initializeForTrafficLightDetect)(JNIEnv *env, jclass cls, jlongArray handle, jint width, jint height,
        jint format) {
    return setHandle(env, handle, 1);
}

NATIVE(jint, initializeForVehicleDetect)(JNIEnv *env, jclass cls, jlongArray handle, jint width, jint height,
        jfloat horizontalScale, jfloat verticalScale, jint mode, jint mount, jint maxObjects, jintArray config) {
    return setHandle(env, handle, 1);
}

NATIVE(jint, initializeForlaneDetect)(JNIEnv *env, jclass cls, jlongArray handle, jint width, jint height,
        jint format) {
    return setHandle(env, handle, 1);
}

NATIVE(jint, initializeProcessSensor)(JNIEnv *env, jclass cls, jlongArray handle, jint sampleRate,
        jint windowSize, jint mount, jfloatArray thresholds, jint mode) {
    return setHandle(env, handle, 1);
}

NATIVE(jint, destroyDetectDriving)(JNIEnv *env, jclass cls, jlongArray handle) {
    return setHandle(env, handle, 0);
}

NATIVE(jint, destroyForFullSignDetect)(JNIEnv *env, jclass cls, jlongArray handle) {
    return setHandle(env, handle, 0);
}

NATIVE(jint, destroyForTrafficLightDetect)(JNIEnv *env, jclass cls, jlongArray handle) {
    return setHandle(env, handle, 0);
}

NATIVE(jint, destroyForVehicleDetect)(JNIEnv *env, jclass cls, jlongArray handle) {
    return setHandle(env, handle, 0);
}

NATIVE(jint, destroyForlaneDetect)(JNIEnv *env, jclass cls, jlongArray handle) {
    return setHandle(env, handle, 0);
}

NATIVE(jint, destroyProcessSensor)(JNIEnv *env, jclass cls, jlongArray handle) {
    return setHandle(env, handle, 0);
}

NATIVE(jint, processFrameForFullSignDetect)(JNIEnv *env, jclass cls, jlongArray handle, jbyteArray frame,
        jint width, jint height, jintArray resultCount, jintArray boxes, jbyteArray output, jintArray types,
        jintArray scores, jintArray speedLimits, jintArray labels, jintArray classes, jintArray trackIds,
        jint frameIndex, jintArray status) {
    noResults(env, resultCount);
    return 0;
}

NATIVE(jint, processFrameForTrafficLightDetect)(JNIEnv *env, jclass cls, jlongArray handle, jbyteArray frame,
        jint width, jint height, jintArray resultCount, jintArray boxes, jbyteArray output) {
    noResults(env, resultCount);
    return 0;
}

NATIVE(jint, processFrameForVehicleDetect)(JNIEnv *env, jclass cls, jlongArray handle, jbyteArray frame,
        jint width, jint height, jintArray resultCount, jintArray boxes, jbyteArray output, jintArray distances,
        jintArray types, jintArray trackIds, jint frameIndex, jintArray laneInfo, jintArray status) {
    noResults(env, resultCount);
    return 0;
}

NATIVE(jint, processFrameForlaneDetect)(JNIEnv *env, jclass cls, jlongArray handle, jbyteArray frame,
        jint width, jint height, jintArray resultCount, jintArray lanes, jbyteArray output) {
    noResults(env, resultCount);
    return 0;
}

/* No driving event is detected: the output arrays keep what the caller put in them. */
NATIVE(jint, analyzeProcessSensor)(JNIEnv *env, jclass cls, jfloatArray xValues, jfloatArray yValues,
        jfloatArray zValues, jboolean primaryOption, jboolean secondaryOption, jint sampleCount,
        jlong startTime, jlong endTime, jlong timestamp, jlongArray handle, jfloatArray output,
        jbooleanArray resultFlags, jbooleanArray eventFlags, jbooleanArray alertFlags,
        jbooleanArray statusFlags, jbooleanArray stateFlags, jbooleanArray triggerFlags, jintArray counts) {
    return 0;
}

NATIVE(jint, detectDrivingProcessCall)(JNIEnv *env, jclass cls, jlongArray handle, jfloatArray xValues,
        jfloatArray yValues, jfloatArray zValues, jint count, jfloatArray output) {
    return 0;
}

NATIVE(jint, getStdDev)(JNIEnv *env, jclass cls, jlongArray handle, jint sensorType, jint windowSize,
        jboolean reset, jlong timestamp, jfloat x, jfloat y, jfloat z, jint mode, jfloat threshold, jint count,
        jfloatArray stdDevOut, jfloatArray meanOut, jboolean enabled, jint index) {
    return 0;
}

NATIVE(jint, resetLTProcessSensor)(JNIEnv *env, jclass cls, jlongArray handle) {
    return 0;
}

NATIVE(jint, setDeviceMount)(JNIEnv *env, jclass cls, jlongArray handle, jint mount) {
    return 0;
}

NATIVE(jint, setInertialThresholds)(JNIEnv *env, jclass cls, jlongArray handle, jfloatArray thresholds) {
    return 0;
}

NATIVE(jint, setLaneInfoForFullSign)(JNIEnv *env, jclass cls, jlongArray handle, jintArray laneInfo) {
    return 0;
}
