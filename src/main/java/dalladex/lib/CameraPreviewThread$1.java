package dalladex.lib;

import android.content.Context;
import android.os.PowerManager;
import android.view.SurfaceHolder;

final class CameraPreviewThread$1
        implements Runnable {
    private CameraPreviewThread thread;
    private SurfaceHolder holder;
    private AppState metrics;

    CameraPreviewThread$1(
            final CameraPreviewThread thread,
            final SurfaceHolder holder,
            final AppState metrics) {
        this.thread = thread;
        this.holder = holder;
        this.metrics = metrics;
    }

    public final void run() {
        try {
            while (true) {
                if (!this.thread.startPreview(this.holder))
                {
                    break;
                }

                if (thread.wakeLock == null || (thread.wakeLock != null && !thread.wakeLock.isHeld())) {
                    try {
                        thread.wakeLock = ((PowerManager) metrics.context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RecorderService");
                        if (thread.wakeLock != null) {
                            if (!thread.wakeLock.isHeld())
                                thread.wakeLock.acquire();
                        }
                        thread.wakeLock.isHeld();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        thread.wakeLock = null;
                    }
                }
                break;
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
