package dalladex.lib;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Each method matches the signature of the android.hardware.Camera method of the same name, so an
 * implementation can forward calls one to one.
 */
public interface CameraContainer {
    void addCallbackBuffer(byte[] buffer);
    Camera.Parameters getParameters();
    void release();
    void setParameters(Camera.Parameters parameters);
    void setPreviewCallbackWithBuffer(Camera.PreviewCallback cb);
    /**
     * Throws IOException just as Camera.setPreviewDisplay does.
     */
    void setPreviewDisplay(SurfaceHolder holder) throws IOException;
    void startPreview();
    void stopPreview();
}
