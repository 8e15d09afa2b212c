/*
 * Runs a background handler thread that opens a camera, configures it and starts a buffered
 * preview whose frames go to a CameraFrameProcessor. startPreview releases any earlier camera and
 * picks a back-facing one. It records lens and sensor geometry into the shared AppState's
 * deviceParams, then sets the preview size, frame rate, focus and callback buffers before
 * starting. The two nested Runnables call startPreview and take or drop a partial wake lock, and
 * each returns a semaphore permit when it ends. Progress is published through
 * AppConfig.cameraFlags bits and DriverMonitor events.
 */
package dalladex.lib;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Semaphore;

final class CameraPreviewThread
        extends HandlerThread {
    /**
     * Read from the camera parameters during startPreview and copied into the frame callback when
     * frames are delivered.
     */
    private int previewFormat;

    private boolean paused = false;
    private boolean ready = true;
    /**
     * Built in the constructor on this thread's own looper, so posted Runnables run on this
     * thread.
     */
    Handler handler = null;
    /**
     * Holds one permit; both nested Runnables release it in finally, so a permit comes back even
     * when a task fails.
     */
    Semaphore semaphore = null;
    /**
     * Set by StartPreviewTask after a successful start and cleared by ReleaseWakeLockTask.
     */
    PowerManager.WakeLock wakeLock = null;
    private CameraContainer camera = null;

    /**
     * Requested preview size; the constructor always overwrites these defaults.
     */
    private int previewWidth = 1280;
    private int previewHeight = 720;

    private AppState metricsBuffer = null;
    private CameraFrameProcessor frameCallback = null;
    private int frameBufferSize = 0;
    /**
     * Upper bound on queued frame buffers: the constructor can only lower it.
     */
    private int bufferCount = 20;
    /**
     * Requested frames per second; startPreview resets it to 15 when no supported fps range
     * contains it.
     */
    private int frameRate = 15;

    private boolean previewOnly = false;

    private SensorRingBuffer helper = null;

    CrashReporter exceptionHandler = null;

    static {
        boolean debug = AppConfig.debugMode;
    }

    CameraPreviewThread(int pWidth,
                        int pHeight,
                        AppState aMetricsBuffer,
                        CameraFrameProcessor cb,
                        int bufCount,
                        int frRate,
                        boolean previewOnly) {
        super("camPreviewCallBackFunc");
        // start() must come before getLooper(), which waits until the thread's looper exists;
        // otherwise the Handler below could not be built.
        start();

        if (this.handler == null) {
            this.handler = new Handler(this.getLooper());
        }

        if (this.semaphore == null) {
            this.semaphore = new Semaphore(1);
        }

        this.previewWidth = pWidth;
        this.previewHeight = pHeight;
        paused = false;
        ready = false;
        this.metricsBuffer = aMetricsBuffer;

        this.previewOnly = previewOnly;
        this.frameCallback = cb;

        // Only lowers the buffer count: bufCount 30 keeps 20, bufCount 5 gives 5.
        if (bufCount < this.bufferCount) {
            this.bufferCount = bufCount;
        }

        this.frameRate = frRate;
        this.exceptionHandler = CrashReporter.getInstance();
        // This sets the default handler for every thread in the process that has no handler of its
        // own, not just this one.
        Thread.setDefaultUncaughtExceptionHandler(this.exceptionHandler);
    }

    /**
     * Returns true only when the camera is open, configured and previewing; every failure path
     * reports event -500 and returns false.
     */
    final boolean startPreview(SurfaceHolder aHolder) {
        try {
            // Any camera from an earlier start is detached and released first, because a camera
            // can be held by only one open client.
            if (this.camera != null) {
                try {
                    this.camera.setPreviewCallbackWithBuffer(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    this.camera.stopPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    this.camera.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                this.camera = null;
            }

            Camera.CameraInfo cInfo = new Camera.CameraInfo();
            int frontCameraId = -1;

            int numCams;
            int cId;

            numCams = Camera.getNumberOfCameras();
            // Keeps the first back-facing camera id; if none is found, camera 0 is opened instead.
            for (cId = 0; cId < numCams; ++cId) {
                Camera.getCameraInfo(cId, cInfo);
                if (cInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    frontCameraId = cId;
                    break;
                }
            }

            if (frontCameraId == -1) {
                this.camera = HardwareCameraContainer.open(0);
            }
            else {
                this.camera = HardwareCameraContainer.open(frontCameraId);
            }

            // A null open result fires event -500 and returns before any flags or parameters are
            // touched.
            if (this.camera == null) {
                if (DriverMonitor.eventCallback != null) {
                    if (this.metricsBuffer != null) {
                        AppState.reportCameraEvent();
                        DriverMonitor.fireEvent(-500, 0, 0);
                    }
                }
                return false;
            }
            else {
                if (!this.previewOnly) {
                    // Plain assignment resets cameraFlags to 1, clearing bits 2 and 4 left by an
                    // earlier start.
                    AppConfig.cameraFlags = 1;
                }
            }

            this.camera.setPreviewDisplay(aHolder);

            Camera.Parameters params = this.camera.getParameters();
            float chosenWidth = previewWidth;
            float chosenHeight = previewHeight;
            float focalLength = 0, horizAngle = 0, vertAngle = 0, sensorWidth = 0, sensorHeight = 0;

            // -2 marks the geometry as not yet computed; it ends as 1 when every value is usable,
            // or -1 otherwise.
            this.metricsBuffer.deviceParams[0] = -2;

            // The body runs once, since both paths break; the loop only scopes the exception
            // handling.
            while (true) {
                try {
                    // Get focal length
                    focalLength = params.getFocalLength();
                    // Horizontal field of view angle
                    horizAngle = params.getHorizontalViewAngle();
                    // Vertical field of view angle
                    vertAngle = params.getVerticalViewAngle();
                    /** Combine the focal length in mm with the
                     * field of view (in degrees) to get an idea of
                     * the image sensor dimensions */
                    sensorWidth = (float) Math.tan(horizAngle * 3.142 / 360) * (2 * focalLength);
                    // Uses the tangent of half the view angle, with degrees turned to radians.
                    // Example: a 60 degree angle and 4 mm focal length give tan(0.5237) * 8, about
                    // 4.62.
                    sensorHeight = (float) Math.tan(vertAngle * 3.142 / 360) * (2 * focalLength);

                    if (params.getPictureSize() != null) {
                        chosenWidth = params.getPictureSize().width;
                        chosenHeight = params.getPictureSize().height;
                    }

                    List<Camera.Size> supportedPictureSizes = null;
                    supportedPictureSizes = params.getSupportedPictureSizes();

                    // Pick the largest supported picture size
                    int maxPicHRes = (int) (chosenWidth * chosenHeight);
                    // The search starts from the current picture size. Example: current 1920x1080
                    // (2,073,600) and supported 4000x3000 (12,000,000) chooses 4000x3000.
                    if (supportedPictureSizes != null) {
                        for (int x = 0; x < supportedPictureSizes.size(); ++x) {
                            int mp = supportedPictureSizes.get(x).width * supportedPictureSizes.get(x).height;
                            if (mp > maxPicHRes) {
                                chosenWidth = supportedPictureSizes.get(x).width;
                                chosenHeight = supportedPictureSizes.get(x).height;
                                maxPicHRes = mp;
                            }
                        }
                    }

                    // Every value must be positive; for example, a reported focal length of 0
                    // leaves status -1 and the other slots untouched.
                    if (focalLength > 0 && horizAngle > 0 && vertAngle > 0 && sensorWidth > 0 && sensorHeight > 0 && chosenWidth > 0 && chosenHeight > 0) {
                        this.metricsBuffer.deviceParams[1] = focalLength;
                        this.metricsBuffer.deviceParams[2] = horizAngle;
                        this.metricsBuffer.deviceParams[3] = vertAngle;
                        this.metricsBuffer.deviceParams[4] = sensorWidth;
                        this.metricsBuffer.deviceParams[5] = sensorHeight;
                        this.metricsBuffer.deviceParams[6] = chosenWidth;
                        this.metricsBuffer.deviceParams[7] = chosenHeight;
                        // Example: a sensor width of 4.62 over 4000 pixels gives 4.62 / 4000 *
                        // 1000, about 1.155.
                        this.metricsBuffer.deviceParams[8] = (sensorWidth / chosenWidth) * 1000;
                        this.metricsBuffer.deviceParams[9] = 0;
                        this.metricsBuffer.deviceParams[0] = 1;
                    }
                    else
                        this.metricsBuffer.deviceParams[0] = -1;
                }
                catch (Exception e) {
                    e.printStackTrace();

                    this.metricsBuffer.deviceParams[0] = -1;
                    break;
                }

                break;
            }

            // The match flag is also set when the largest picture size already equals the
            // requested preview size.
            boolean doesPreviewSizeMatch = false;
            if (chosenHeight == previewHeight && chosenWidth == previewWidth)
                doesPreviewSizeMatch = true;

            // cId is reused here as the index of the exact preview-size match.
            List<Camera.Size> supportedPreviewSizes = params.getSupportedPreviewSizes();
            cId = -1;

            for (int x = 0; x < supportedPreviewSizes.size(); ++x) {
                Camera.Size s = supportedPreviewSizes.get(x);
                if (s.width == previewWidth && s.height == previewHeight) {
                    doesPreviewSizeMatch = true;
                    cId = x;
                    break;
                }
            }

            if (doesPreviewSizeMatch && !this.previewOnly) {
                AppConfig.cameraFlags |= 2;
            }

            // When no supported preview size equals the request, the largest picture size stays
            // chosen and goes to setPreviewSize.
            if (cId != -1) {
                Camera.Size chosenSize = supportedPreviewSizes.get(cId);
                chosenWidth = chosenSize.width;
                chosenHeight = chosenSize.height;
            }

            params.setPreviewSize((int) chosenWidth, (int) chosenHeight);
            this.previewFormat = params.getPreviewFormat();
            if (!this.previewOnly) {
                frameCallback.previewFormat = this.previewFormat;
            }

            List<int[]> fpsRanges = params.getSupportedPreviewFpsRange();
            boolean fpsRangeSupported = false;
            // Supported ranges are given in thousandths of a frame per second: 15 fps becomes
            // 15000, which fits a range of {7500, 30000}.
            int desiredFps = frameRate * 1000;

            for (int x = 0; x < fpsRanges.size(); ++x) {
                int[] range = fpsRanges.get(x);
                if (desiredFps >= range[0] && desiredFps <= range[1]) {
                    fpsRangeSupported = true;
                    break;
                }
            }

            if (!fpsRangeSupported) {
                frameRate = 15;
                if (!this.previewOnly) {
                    frameCallback.priority = frameRate;
                }
            }

            boolean frRateSet = false;

            // The plain frame rate is tried first and a fixed fps range second. If both
            // setParameters calls throw, the IOException lands in the Throwable handler: event
            // -500 fires, the camera is released and the method returns false.
            try {
                params.setPreviewFrameRate(frameRate);
                this.camera.setParameters(params);
                frRateSet = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!frRateSet) {
                try {
                    params.setPreviewFpsRange(frameRate * 1000, frameRate * 1000);
                    this.camera.setParameters(params);
                    frRateSet = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (!frRateSet) {
                throw new IOException();
            }

            {
                // Parameters are read again so they hold the frame-rate settings just applied;
                // focus and stabilization failures are ignored and the preview still starts.
                Camera.Parameters focusParams = this.camera.getParameters();

                try {
                    List<String> modes = focusParams.getSupportedFocusModes();

                    if (modes.contains("infinity")) {
                        focusParams.setFocusMode("infinity");
                        this.camera.setParameters(focusParams);
                    } else if (modes.contains("fixed")) {
                        focusParams.setFocusMode("fixed");
                        this.camera.setParameters(focusParams);
                    }

                    focusParams.setVideoStabilization(true);
                    this.camera.setParameters(focusParams);
                } catch (Exception e) { }
            }

            if (!this.previewOnly) {
                this.camera.setPreviewCallbackWithBuffer(this.frameCallback);
            }

            // Buffers are sized for NV21 at 12 bits per pixel: 1280 * 720 * 12 / 8 = 1,382,400
            // bytes each.
            this.frameBufferSize = (int) chosenWidth * (int) chosenHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            for (int x = 0; x < this.bufferCount; ++x) {
                this.camera.addCallbackBuffer(new byte[this.frameBufferSize]);
            }

            if (!AppConfig.cameraLinkDisabled) {
                this.metricsBuffer.camera = this.camera;
            }
            if (!this.previewOnly) {
                frameCallback.camera = this.camera;
            }

            // Preview starts only after the callback and its buffers are in place, so the first
            // frames have buffers to fill.
            this.camera.startPreview();

            if (!this.previewOnly) {
                if (DriverMonitor.eventCallback != null) {
                    if (this.metricsBuffer != null) {
                        AppState.reportCameraEvent();
                        DriverMonitor.fireEvent(-178, 0, 0);
                    }
                }

                AppConfig.cameraFlags |= 4;
            }

            return true;
        }
        catch (Throwable th) {
            if (DriverMonitor.eventCallback != null) {
                if (this.metricsBuffer != null) {
                    AppState.reportCameraEvent();
                    DriverMonitor.fireEvent(-500, 0, 0);
                }
            }

            th.getMessage();
            th.printStackTrace();

            // The camera opened before the failure is let go here: AppState.release frees only
            // the one handed to the frame callback on success.
            if (this.camera != null) {
                this.camera.release();
                this.camera = null;
            }

            return false;
        }
    }

    /**
     * Starts the preview on the owning thread and, on success, holds a partial wake lock.
     */
    static final class StartPreviewTask
            implements Runnable {
        private CameraPreviewThread thread;
        private SurfaceHolder holder;
        private AppState metrics;

        StartPreviewTask(
                final CameraPreviewThread thread,
                final SurfaceHolder holder,
                final AppState metrics) {
            this.thread = thread;
            this.holder = holder;
            this.metrics = metrics;
        }

        public final void run() {
            try {
                // The loop runs at most once: a failed start breaks out without touching the wake
                // lock.
                while (true) {
                    if (!this.thread.startPreview(this.holder))
                    {
                        break;
                    }

                    // A new lock is created only when none exists or the old one is not held, so
                    // repeat runs do not stack locks.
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
                            // After a failure the field is left null, so the next successful start
                            // tries again.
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
                // Runs on every path, including a failed start, so the permit is always given
                // back.
                if (thread.semaphore != null) {
                    thread.semaphore.release();
                }
            }
        }
    }

    /**
     * Drops the partial wake lock and then returns the semaphore permit.
     */
    static final class ReleaseWakeLockTask
            implements Runnable {
        private CameraPreviewThread thread;

        ReleaseWakeLockTask(final CameraPreviewThread recorderObject) {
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

                    // Cleared even when the lock was not held, so the next StartPreviewTask builds
                    // a fresh one.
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
}
