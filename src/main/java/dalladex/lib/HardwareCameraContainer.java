/*
 * Wraps an android.hardware.Camera behind the CameraContainer interface, passing each call
 * straight to the wrapped camera, so camera code can work against the interface while this class
 * supplies the real device.
 */
package dalladex.lib;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Camera wrapper that delegates to {@link android.hardware.Camera}.
 */

public class HardwareCameraContainer implements CameraContainer {
    private Camera camera;

    /**
     * Private, so instances come only from open and always hold an opened camera.
     */
    private HardwareCameraContainer(Camera cam) {
        this.camera = cam;
    }

    /**
     * Camera.open throws a RuntimeException when the camera cannot be opened, so no container is
     * created then.
     */
    public static HardwareCameraContainer open(int CAMERA_ID) {
        return new HardwareCameraContainer(Camera.open(CAMERA_ID));
    }

    @Override
    public void setPreviewCallbackWithBuffer(Camera.PreviewCallback previewCallback) {
        camera.setPreviewCallbackWithBuffer(previewCallback);
    }

    @Override
    public void stopPreview() {
        camera.stopPreview();
    }

    @Override
    public void release() {
        camera.release();
    }

    @Override
    public void setPreviewDisplay(SurfaceHolder surfaceHolder) throws IOException {
        camera.setPreviewDisplay(surfaceHolder);
    }

    @Override
    public Camera.Parameters getParameters() {
        return camera.getParameters();
    }

    @Override
    public void setParameters(Camera.Parameters parameters) {
        camera.setParameters(parameters);
    }

    /**
     * Buffers queued here are the ones filled for a callback set with
     * setPreviewCallbackWithBuffer; each must be queued again after use for frames to keep
     * arriving.
     */
    @Override
    public void addCallbackBuffer(byte[] buffer) {
        camera.addCallbackBuffer(buffer);
    }

    @Override
    public void startPreview() {
        camera.startPreview();
    }
}
