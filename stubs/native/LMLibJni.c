/*
 * Stand-in for the native library LMLibJni behind dalladex.lib.NativeLMLibFunc, which cannot be
 * had. It is not the real engine: it holds the natives of NativeLMLibFunc that the library's Java
 * code calls, so that it runs. checkValidAuthenticationName is a licence check and always
 * refuses. The detectors and the sensor analysis answer that they found nothing; getStdDev
 * computes the mean and standard deviation of the sensor's recent samples. The pom builds
 * this file with gcc for the machine it runs on (target/native/libLMLibJni.so).
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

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

NATIVE(jint, initializeForTrafficLightDetect)(JNIEnv *env, jclass cls, jlongArray handle, jint width, jint height,
        jint format) {
    return setHandle(env, handle, 1);
}

/* The last MAX_WINDOW x/y/z samples of a process-sensor handle, for getStdDev. */
#define MAX_WINDOW 512
typedef struct {
    float samples[MAX_WINDOW][3];
    int next, count;
} SampleWindow;

static SampleWindow *windowOf(JNIEnv *env, jlongArray handle) {
    jlong value = 0;
    if (handle != NULL && (*env)->GetArrayLength(env, handle) > 0)
        (*env)->GetLongArrayRegion(env, handle, 0, 1, &value);
    return (SampleWindow *) (intptr_t) value;
}

/* The handle holds the sensor's sample window. */
NATIVE(jint, initializeProcessSensor)(JNIEnv *env, jclass cls, jlongArray handle, jint sampleRate,
        jint windowSize, jint mount, jfloatArray thresholds, jint mode) {
    SampleWindow *window = calloc(1, sizeof(SampleWindow));
    if (window == NULL)
        return -1;
    return setHandle(env, handle, (jlong) (intptr_t) window);
}

NATIVE(jint, destroyDetectDriving)(JNIEnv *env, jclass cls, jlongArray handle) {
    return setHandle(env, handle, 0);
}

NATIVE(jint, destroyForTrafficLightDetect)(JNIEnv *env, jclass cls, jlongArray handle) {
    return setHandle(env, handle, 0);
}

NATIVE(jint, destroyProcessSensor)(JNIEnv *env, jclass cls, jlongArray handle) {
    free(windowOf(env, handle));
    return setHandle(env, handle, 0);
}

NATIVE(jint, processFrameForTrafficLightDetect)(JNIEnv *env, jclass cls, jlongArray handle, jbyteArray frame,
        jint width, jint height, jintArray resultCount, jintArray boxes, jbyteArray output) {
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

/* Adds the x/y/z sample to the handle's window (reset empties it first) and writes the mean and the
 * standard deviation of the last windowSize samples (all kept ones if windowSize is not positive)
 * into meanOut[0..2] and stdDevOut[0..2]. */
NATIVE(jint, getStdDev)(JNIEnv *env, jclass cls, jlongArray handle, jint sensorType, jint windowSize,
        jboolean reset, jlong timestamp, jfloat x, jfloat y, jfloat z, jint mode, jfloat threshold, jint count,
        jfloatArray stdDevOut, jfloatArray meanOut, jboolean enabled, jint index) {
    SampleWindow *window = windowOf(env, handle);
    if (window == NULL || stdDevOut == NULL || meanOut == NULL
            || (*env)->GetArrayLength(env, stdDevOut) < 3 || (*env)->GetArrayLength(env, meanOut) < 3)
        return -1;
    if (reset)
        window->next = window->count = 0;
    window->samples[window->next][0] = x;
    window->samples[window->next][1] = y;
    window->samples[window->next][2] = z;
    window->next = (window->next + 1) % MAX_WINDOW;
    if (window->count < MAX_WINDOW)
        window->count++;
    int n = (windowSize > 0 && windowSize < window->count) ? windowSize : window->count;
    jfloat mean[3], stdDev[3];
    for (int axis = 0; axis < 3; axis++) {
        double sum = 0, squares = 0;
        for (int i = 1; i <= n; i++) {
            float v = window->samples[(window->next - i + MAX_WINDOW) % MAX_WINDOW][axis];
            sum += v;
            squares += (double) v * v;
        }
        double m = sum / n, variance = squares / n - m * m;
        mean[axis] = (jfloat) m;
        stdDev[axis] = (jfloat) sqrt(variance > 0 ? variance : 0);
    }
    (*env)->SetFloatArrayRegion(env, meanOut, 0, 3, mean);
    (*env)->SetFloatArrayRegion(env, stdDevOut, 0, 3, stdDev);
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

