package dalladex.lib;

final class CameraPreviewThread$2
        implements Runnable {
    private CameraPreviewThread thread;

    CameraPreviewThread$2(final CameraPreviewThread recorderObject) {
        this.thread = recorderObject;
    }

    public final void run() {
        try {
            if (this.thread.wakeLock != null) {
                if (thread.wakeLock.isHeld()) {
                    try {
                        this.thread.wakeLock.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                this.thread.wakeLock = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (thread.semaphore != null) {
                thread.semaphore.release();
            }
        }
    }
}
