package dalladex.lib;

/**
 * Secondary (tailgating) detection stage of the Wi-Fi decode path. VideoDecodeThread offers it
 * frames only when an alarm is requested and the vehicle moves faster than 10, like the secondary
 * scorer of CameraFrameProcessor. It counts like ProcStats; TailgatingStats reports the counters.
 */
final class MemStats extends ProcStats {
    static final int[] secondaryCounts = new int[5];

    MemStats(FrameRingBuffer queue) {
        super(queue, secondaryCounts);
    }
}
