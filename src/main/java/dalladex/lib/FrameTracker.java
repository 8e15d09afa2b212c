package dalladex.lib;

import java.lang.ref.SoftReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds index histories and a pair of stable and live values, shared through a SoftReference.
 */
final class FrameTracker {
    /**
     * Only the first constructed tracker is registered; clear() resets this so the next one
     * registers.
     */
    static SoftReference<FrameTracker> instance;
    boolean started = false;
    // Event history size
    int historySize = 10;
    int[] frameIds;
    int[] sampleIds;
    int head;
    int count;
    int cursor;

    /**
     * High frequency array, stores data indices separated by a fixed step
     */
    int[] fastIndexes = new int[200];
    int[] fastValues = new int[200];
    int slowCount = 0;
    int[] slowTimes = new int[60];
    int[] slowValues = new int[60];
    int slowHead = 0;
    float stableFirst = 0;
    float stableSecond = 0;
    float liveFirst = 0;
    float liveSecond = 0;
    /**
     * Selects whether getValues reports the live or the stable pair.
     */
    AtomicBoolean liveFlag = new AtomicBoolean(false);
    private driverEvent lastEvent = null;
    private byte initState = -1;

    FrameTracker() {
        frameIds = new int[historySize];
        sampleIds = new int[historySize];
        head = 0;
        count = 0;
        cursor = 0;
        if (liveFlag != null)
            liveFlag.set(false);
        // Called after the history arrays exist, since reset writes into them.
        reset();

        if (instance == null || instance.get() == null) {
            instance = new SoftReference<>(this);
        }
        initState = 1;
    }

    static FrameTracker getInstance() {
        FrameTracker evTracker = null;
        if (instance != null) {
            evTracker = instance.get();
            return evTracker;
        } else {
            return evTracker;
        }
    }

    /**
     * Resolves the current status code.
     *
     * @param exception - Receives the status code when it is set
     * @param result    - Set to true when the status code is set
     * @return The status code
     */
    static int resolveStatus(int[] exception, boolean[] result) {
        // In mode 1, returns -10 and leaves both arrays untouched. Otherwise, writes -2 and true
        // into them.
        if (AppConfig.mode == 1) {
            return -10;
        }
        exception[0] = -2;
        result[0] = true;
        return -2;
    }

    /**
     * Writes the current pair of values into the given arrays
     */
    final void getValues(float[] secondEventStatus, float[] firstEventStatus) {
        // Each array needs at least one element; only index 0 is written.
        if (liveFlag != null) {
            if (liveFlag.get()) {
                // Read live values
                firstEventStatus[0] = liveFirst;
                secondEventStatus[0] = liveSecond;
            } else {
                // Read stable values
                firstEventStatus[0] = stableFirst;
                secondEventStatus[0] = stableSecond;
            }
        } else {
            firstEventStatus[0] = 0.0f;
            secondEventStatus[0] = 0.0f;
        }
    }

    /**
     * Resets the tracker
     */
    final void reset() {
        // Every index slot is set to -1, which marks it as empty.
        for (int i = 0; i < historySize; i++) {
            frameIds[i] = -1;
            sampleIds[i] = -1;
        }
        for (int i = 0; i < fastIndexes.length; i++) {
            fastIndexes[i] = -1;
            fastValues[i] = -1;
        }
        // The bound 60 matches the length of slowTimes and slowValues.
        for (int i = 0; i < 60; i++) {
            slowTimes[i] = -1;
            slowValues[i] = -1;
        }
    }

    /**
     * FrameTracker reference invalidation
     */
    final void clear() {
        reset();
        // Drops the shared reference so getInstance returns null until a new tracker is
        // constructed.
        instance = null;
        started = false;
    }
}
