package dalladex.lib;

/**
 * Primary detection stage of the Wi-Fi decode path. VideoDecodeThread offers it the frames an
 * alert needs, and it queues them for the detector in a FrameRingBuffer, the way
 * CameraFrameProcessor queues camera frames in its primary scorer. Its counters go into the trip
 * record through collect: frames offered, frames queued, frames dropped because the queue was
 * full, frames refused because no queue was given, and the index of the last frame queued.
 */
class ProcStats {
    private static final int[] primaryCounts = new int[5];
    private final FrameRingBuffer queue;
    private final int[] counts;

    ProcStats(FrameRingBuffer queue) {
        this(queue, primaryCounts);
    }

    ProcStats(FrameRingBuffer queue, int[] counts) {
        this.queue = queue;
        this.counts = counts;
    }

    /**
     * Returns 1 when the frame is queued, 2 when the queue is full and the frame stays with the
     * caller, and -1 when there is no queue, which the decode loop treats as a processing error.
     */
    final int processFrame(byte[] frame, int frameIndex, String utc, float longitude, float latitude,
                           float speed, float bearing, boolean validity, float accuracy, float distance,
                           float gain, long frameTime) {
        int result = -1;
        if (this.queue != null) {
            result = this.queue.enqueue(frame, frameIndex, utc, longitude, latitude, speed, bearing,
                    validity, accuracy, distance, gain, frameTime, (byte) 0);
        }
        synchronized (this.counts) {
            this.counts[0]++;
            if (result == 1) {
                this.counts[1]++;
                this.counts[4] = frameIndex;
            } else if (result == 2) {
                this.counts[2]++;
            } else {
                this.counts[3]++;
            }
        }
        return result;
    }

    /**
     * Copies the counters; counts must hold at least as many elements as out has slots.
     */
    static void copyCounts(int[] counts, int[] out) {
        synchronized (counts) {
            System.arraycopy(counts, 0, out, 0, Math.min(counts.length, out.length));
        }
    }

    static void collect(int[] out) {
        copyCounts(primaryCounts, out);
    }
}
