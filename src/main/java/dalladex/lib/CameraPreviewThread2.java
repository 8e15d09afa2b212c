/*
 * Runs camera setup on its own handler thread: the constructor starts the thread, builds a Handler
 * on its looper and a one-permit semaphore. OpenCameraTask calls openCamera, which closes any
 * earlier camera, opens a front camera, stores lens geometry in state.deviceParams, sets preview
 * size and frame rate, queues callback buffers and starts the preview, then takes a partial wake
 * lock on success. ReleaseWakeLockTask drops that lock. Both tasks return the semaphore permit in
 * finally, whether they succeed or throw. When not preview-only, AppConfig.cameraFlags gains bits
 * 1, 2 and 4 as the open gets further.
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

final class CameraPreviewThread2 extends HandlerThread
{

    private		boolean paused = false;
    private 	boolean stopped = true;
    Handler     handler = null;
    Semaphore   semaphore = null;
    PowerManager.WakeLock 	wakeLock = null;
    private CameraContainer        camera = null;
    private int         previewWidth = 1280;
    private int         previewHeight = 720;
    private AppState              state = null;
    private BasicFrameProcessor   previewCallback = null;
    private int         frameSize = 0;
    private int         bufferCount = 20;
    private int         frameRate = 15;
    private boolean     previewOnly = false;
    private int         previewFormat;
    private SensorRingBuffer pendingJob = null;
    
    CrashReporter crashHandler = null;

    static {
        boolean debugEnabled = AppConfig.debugEnabled;
    }
    
    CameraPreviewThread2(int previewWidth, int previewHeight, AppState state, BasicFrameProcessor previewCallback, int numBuffers, int cameraFrameRate, boolean previewOnly) {
        super("frontCamPreviewCallBackFunc");
        // The thread must be started first, since getLooper waits for the started thread's looper
        // and gives null for a thread never started.
        start();
        if(handler == null) handler = new Handler(getLooper());
        if(semaphore == null) semaphore = new Semaphore(1);
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.paused = false;
        this.stopped = false;
        this.state = state;
        this.previewOnly = previewOnly;
        this.previewCallback = previewCallback;
        // numBuffers can only lower the count from 20: 8 gives 8 buffers, 30 still gives 20, and
        // zero or less queues none.
        if(numBuffers < this.bufferCount) this.bufferCount = numBuffers;
        this.frameRate = cameraFrameRate;
        this.crashHandler = CrashReporter.getInstance();
        // This sets the default handler for every thread in the process, not only this one.
        Thread.setDefaultUncaughtExceptionHandler(this.crashHandler);
        
    }
    
    /**
     * Returns true once the preview has started; any Throwable on the way is reported as event
     * -501 and yields false with the preview and both session flags cleared.
     */
    final boolean openCamera(final SurfaceHolder surface){
    	
        try {
        	// An interrupt during this 100 ms pause falls into the Throwable handler and fails the
        	// open.
        	sleep(100);
        	
        	// An earlier camera is torn down in order: detach the callback, stop the preview,
        	// release. Each step has its own try, so one failing step does not skip the later
        	// ones.
        	if(camera != null) {
        		try {
        			camera.setPreviewCallbackWithBuffer(null);
        		}	catch (Exception e) {
        			e.printStackTrace();
        		}
        		
        		try {
        			camera.stopPreview();
        		}	catch (Exception e) {
        			e.printStackTrace();
        		}
        		
        		try {
        			camera.release();
        		}	catch (Exception e) {
        			e.printStackTrace();
        		}
        		
        		camera = null;
        	}
        	
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    
            int cameraNum = Camera.getNumberOfCameras();
            int cameraId  = -1;
            
            // Takes the first front-facing id; if none is found, the camera is opened by the value
            // of CAMERA_FACING_FRONT used as an id.
            for (int i=0; i<cameraNum; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                    break;
                }
            }

            if (cameraId == -1) camera = HardwareCameraContainer.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
            else camera = HardwareCameraContainer.open(cameraId);
            
            // A null camera is reported as event -500, and the call to setPreviewDisplay below
            // then throws, so the catch block also reports -501.
            if(camera == null) {
            	if(DriverMonitor.eventCallback != null) {
            		if(state != null) {
                		AppState.reportCameraEvent();
                		DriverMonitor.fireEvent(-500, 0, 0);
            		}
            	}
            } else {
            	// Plain assignment clears bits 2 and 4 from any earlier open before they are set
            	// again.
            	if(!previewOnly) AppConfig.cameraFlags = 1;
            }

            camera.setPreviewDisplay(surface);
            Camera.Parameters params = camera.getParameters();
            
            // deviceParams[0] is -2 while being read, 1 when slots 1 to 9 hold values, and -1 when a
            // value is non-positive or reading throws.
            state.deviceParams[0] = -2;
            try  {
            	float focal = params.getFocalLength();
            	float horiz_angle = params.getHorizontalViewAngle();
            	float vert_angle  = params.getVerticalViewAngle();
            	// Sensor extent is 2·f·tan(angle/2), where 3.142/360 turns degrees into the
            	// half-angle in radians: f 4 mm and 60° give 2·4·tan(0.524) ≈ 4.62 mm.
            	float horiz_size  = 2*focal*(float) Math.tan(3.142*horiz_angle/360);
            	float vert_size   = 2*focal*(float) Math.tan(3.142*vert_angle/360);
            	float sensor_width  = (float) params.getPictureSize().width;
            	float sensor_height = (float) params.getPictureSize().height;
            	if(focal > 0 &&
        			horiz_angle > 0 &&
        			vert_angle > 0 &&
        			horiz_size > 0 &&
        			vert_size > 0 &&
        			sensor_width > 0 &&
        			sensor_height > 0 
        		) {
            		state.deviceParams[1] = focal;
            		state.deviceParams[2] = horiz_angle;
            		state.deviceParams[3] = vert_angle;
            		state.deviceParams[4] = horiz_size;
            		state.deviceParams[5] = vert_size;
            		state.deviceParams[6] = sensor_width;
            		state.deviceParams[7] = sensor_height;
            		// The extent in mm divided by the picture width in pixels, times 1000, gives
            		// the pixel pitch in micrometres: 4.62 / 4000 · 1000 ≈ 1.155.
            		state.deviceParams[8] = horiz_size/sensor_width*1000;
            		state.deviceParams[9] = 0;
            		state.deviceParams[0] = 1;
        		} else {state.deviceParams[0] = -1;}
            } catch (Exception e) {
            	state.deviceParams[0] = -1;
            }
            
            List<Camera.Size> supportedSizes = params.getSupportedPreviewSizes();
            boolean size_present = false;
            int i = 0;
            
            // The requested size must be supported: if it isn't, i ends at size(), and get(i)
            // below throws, which fails the open.
            for(i=0;i<supportedSizes.size();i++) {
                Camera.Size size = supportedSizes.get(i);
                if(size.width == previewWidth && size.height == previewHeight) {
                    size_present = true;
                    break;
                }
            }
            
            if(size_present && !previewOnly) AppConfig.cameraFlags |= 2;
            
            Camera.Size size = supportedSizes.get(i);
            
            params.setPreviewSize(size.width, size.height);
            
            previewFormat = params.getPreviewFormat();
            
            if(!previewOnly) previewCallback.previewFormat = previewFormat;
            
            boolean fps_present = false;
            
            List<int[]> supportedFps = params.getSupportedPreviewFpsRange();
            for(i=0; i<supportedFps.size(); i++) {
            	int[] fps_range = supportedFps.get(i);
            	// Supported ranges are in fps × 1000, so 15 fps is checked as 15000 against a
            	// range such as [7500, 30000].
            	if(frameRate*1000 >= fps_range[0] && frameRate*1000 <= fps_range[1]) {
            		fps_present = true;
                    break;
            	}
            }
            
            // The callback's priority field is written only on this fallback path.
            if(!fps_present) {
            	frameRate = 15; // default 15 fps
            	if(!previewOnly) previewCallback.priority = frameRate;
            }
            
            boolean fps_set_status = false;
                
            // setPreviewFrameRate is tried first, then a fixed range of frameRate·1000 at both
            // ends. If both throw, the IOException fails the open.
            try {
            	params.setPreviewFrameRate(frameRate);
                camera.setParameters(params);
                fps_set_status = true;
            } catch (Exception e)	{
            	e.printStackTrace();
            	fps_set_status = false;
            }
            
            if(!fps_set_status) {
            	try {
            		params.setPreviewFpsRange(frameRate*1000, frameRate*1000);
                    camera.setParameters(params);
                    fps_set_status = true;
            	} catch (Exception e)	{
                	e.printStackTrace();
                	fps_set_status = false;
                }
            }
            
            if(!fps_set_status) throw new IOException();
            
            // Parameters are re-read so these optional settings start from what the camera
            // accepted; if either is rejected, the open still goes on.
            params = camera.getParameters();
            
            try {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                params.setVideoStabilization(true);
                camera.setParameters(params);
            }catch (Exception e) { }
            
            if(!previewOnly) camera.setPreviewCallbackWithBuffer(previewCallback);
            
            // Buffers are sized for NV21 at 12 bits per pixel whatever previewFormat holds:
            // 1280×720 gives 1280·720·12/8 = 1,382,400 bytes.
            frameSize = size.width*size.height*ImageFormat.getBitsPerPixel(ImageFormat.NV21)/8;
            
            for(i=0; i<bufferCount; i++) {
                camera.addCallbackBuffer(new byte[frameSize]);
            }
            
            state.camera = camera;
            if(!previewOnly) previewCallback.camera = camera;
            camera.startPreview();
            if(!previewOnly) if(DriverMonitor.eventCallback != null) { if(state != null) AppState.reportCameraEvent(); }
            if(!previewOnly) AppConfig.cameraFlags |= 4;

            return true;
        }catch(Throwable ex) {
            if(DriverMonitor.eventCallback != null) {
        		if(state != null) {
        			AppState.reportCameraEvent();
            		DriverMonitor.fireEvent(-501, 0, 0);
        		}
        	}
            ex.getMessage();
            ex.printStackTrace();
            // The camera opened before the failure is let go here: AppState.release frees only
            // the one handed to the frame callback on success.
            if (camera != null) {
                camera.release();
                camera = null;
            }
            state.previewActive = false;
            state.driverSession.active = false;
            state.rideSession.active = false;
            return false;
        }
    }

    /**
     * Runs openCamera on the thread the Handler posts to, then holds a partial wake lock while the
     * preview is up.
     */
    static final class OpenCameraTask implements Runnable {

        private SurfaceHolder         holder = null;
        private AppState state = null;
        private CameraPreviewThread2 camPreviewHandler = null;

        OpenCameraTask(CameraPreviewThread2 camPreviewHandler, SurfaceHolder holder, AppState state) {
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
                    		// Clearing the field lets the next successful open try again to create
                    		// a lock.
                    		camPreviewHandler.wakeLock = null;
                    	}
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(camPreviewHandler.semaphore != null)  camPreviewHandler.semaphore.release();
            }
        }
    }

    /**
     * Releases the wake lock if held and clears the field, so the next OpenCameraTask makes a
     * fresh one.
     */
    static final class ReleaseWakeLockTask implements Runnable {

        private CameraPreviewThread2 camPreviewHandler = null;

        ReleaseWakeLockTask(CameraPreviewThread2 camPreviewHandler) {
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
}
