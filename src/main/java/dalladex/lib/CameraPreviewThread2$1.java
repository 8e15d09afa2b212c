package dalladex.lib;

import android.content.Context;
import android.os.PowerManager;
import android.view.SurfaceHolder;

/**
 * Posted job that opens the camera and, on success, takes a partial wake lock so the CPU keeps
 * running during preview.
 */
final class CameraPreviewThread2$1 implements Runnable {

    private SurfaceHolder         holder = null;
    private AppState state = null;
    private CameraPreviewThread2 camPreviewHandler = null;

    CameraPreviewThread2$1(CameraPreviewThread2 camPreviewHandler, SurfaceHolder holder, AppState state) {
        this.holder = holder;
        this.state  = state;
        this.camPreviewHandler = camPreviewHandler;
    }

    @Override
    public final void run() {

        try {
            if(camPreviewHandler.openCamera(holder) == true) {
            	// Acquire a partial wake lock while the preview is running
                if (camPreviewHandler.wakeLock == null || (camPreviewHandler.wakeLock != null  && !camPreviewHandler.wakeLock.isHeld()) ) {
                	try {
                		PowerManager powerManager = (PowerManager) state.context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
                		camPreviewHandler.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RecorderService");
                		if(camPreviewHandler.wakeLock != null && !camPreviewHandler.wakeLock.isHeld()) camPreviewHandler.wakeLock.acquire();
                		camPreviewHandler.wakeLock.isHeld();
                	} catch(Exception e) {
                		e.printStackTrace();
                		camPreviewHandler.wakeLock = null;
                	}
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Released in finally so a waiter is freed even when opening fails or throws.
            if(camPreviewHandler.semaphore != null)  camPreviewHandler.semaphore.release();
        }
    }
}
