package dalladex.lib;

import java.lang.ref.SoftReference;

/**
 * Owns the ring of frames kept for alerts during a diagnostic run. Readers of the ring block on
 * frameBuffer.lock, so a lost camera link wakes them through that lock. lastHeartbeat holds the
 * elapsedRealtime of the last camera connection.
 */
final class AlertManager {
    /**
     * Only the first manager is registered; getInstance returns null once it is collected.
     */
    private static SoftReference<AlertManager> instance;

    final FrameRingBuffer2 frameBuffer;
    long lastHeartbeat = 0L;

    AlertManager(FrameRingBuffer2 frameBuffer) {
        this.frameBuffer = frameBuffer;
        if (instance == null) {
            instance = new SoftReference<>(this);
        }
    }

    static AlertManager getInstance() {
        return instance != null ? instance.get() : null;
    }

    /**
     * An alert is pending once the ring has been filled without being read, or was stopped.
     */
    boolean isAlertPending() {
        return this.frameBuffer != null && this.frameBuffer.isFinished();
    }
}
