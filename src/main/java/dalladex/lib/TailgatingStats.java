package dalladex.lib;

/**
 * Tailgating counters for the trip record (tg_long_term_val): frames offered to the secondary
 * detection stage, queued, dropped on a full queue, and refused without a queue.
 */
final class TailgatingStats {
    private TailgatingStats() {
    }

    static void collect(int[] out) {
        ProcStats.copyCounts(MemStats.secondaryCounts, out);
    }
}
