package dalladex.lib;

/**
 * Releases the wake lock if held and drops the reference so the next open makes a new one; always
 * frees the semaphore.
 */
final class CameraPreviewThread2$2 implements Runnable {

    private CameraPreviewThread2 camPreviewHandler = null;

    CameraPreviewThread2$2(CameraPreviewThread2 camPreviewHandler) {
        this.camPreviewHandler = camPreviewHandler;
    }

    @Override
    public final void run() {

        try {
        	if(camPreviewHandler.wakeLock != null) {
        		if(camPreviewHandler.wakeLock.isHeld()) try	{camPreviewHandler.wakeLock.release();} catch(Exception e) {e.printStackTrace();}
        		camPreviewHandler.wakeLock = null;
        	}
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(camPreviewHandler.semaphore != null)  camPreviewHandler.semaphore.release();
        }
    }
}
