package dalladex.lib;

/**
 * Tells the rest of the library which Wi-Fi stream extractor is running. DecoderThread registers
 * itself while its run loop is active, so the sensor thread can change the extractor's mirror
 * setting when it finds the phone mounted upside down.
 */
final class RecordingManager {
    private static final RecordingManager instance = new RecordingManager();

    /**
     * null while no extractor runs.
     */
    volatile DecoderThread decoderThread = null;

    private RecordingManager() {
    }

    static RecordingManager getInstance() {
        return instance;
    }
}
