/*
 * Runs traffic-light detection on camera frames taken from a FrameRingBuffer and turns the
 * detector's state output into red, green and violation events. Each loop peeks the oldest frame,
 * runs the native detector on it, updates the violation window and red/green flags, then removes
 * the frame and hands it to eventReporter.writeFrame with stream id 2. The state byte returned by
 * the detector becomes curState for the next frame and drives the frameCounter handshake. An
 * interrupt or InterruptedException drains the buffer, destroys the native model and ends the loop
 * through stopAndRelease.
 */
package dalladex.lib;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

final class TrafficLightDetectionThread extends Thread {
    private FrameRingBuffer frameSource;
    private AppState eventReporter;
    private AtomicInteger frameCounter;
    private boolean running;

    @Override
    public final void run() {
        // This setter is static, so it clears the process-wide default handler, not only the
        // handler for this thread.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Only stopAndRelease sets this back to false, which is how the loop below ends.
        running = true;
        // Single-element arrays serve as out-parameters that peekBlocking, takeBlocking and the
        // native call fill. They are allocated once and overwritten on every frame.
        int[] frameIndex = new int[1];
        String[] frameIds = new String[1];
        int[] boxCoords = new int[6];
        int[] wait = new int[1];
        byte[] detIdleframe = new byte[1];
        long[] modelHandle = new long[1];
        float[] lat = new float[1];
        float[] lon = new float[1];
        float[] prob = new float[1];
        float[] acc = new float[1];
        boolean[] isthere = new boolean[] { false };
        float[] dst = new float[1];
        float[] spd = new float[1];
        float[] bearing = new float[1];
        long[] ts = new long[1];
        byte[] scn = new byte[1];
        float[] intVars = new float[3];
        String[] infoArray = new String[5];
        int[] threadIntervals = new int[] { 0, 0, 0, 0 };

        // Fills modelHandle[0] with the native model handle; while it stays 0 the detector is
        // skipped and detIdleframe keeps its last value.
        NativeLMLibFunc.initializeForTrafficLightDetect(modelHandle, 0, 0, 6);
        frameIndex[0] = 0;

        // Literal "null" marks that no event video name is held; it is compared at the violation
        // log and reset after a green event.
        String strEventName = "null";
        // Elapsed-realtime timestamp, in milliseconds, at which the current violation window was
        // armed.
        long rtcTrigerred = -1;
        boolean released = false;
        // Index of the last frame that went through detection. In idle state, frames within 3 of
        // it are passed through unprocessed; e.g. after frame 100, frames 101 to 103 are only
        // written, and 104 is detected.
        int previousFrameId = 0;
        boolean bViolationStart = false;
        float prevStartDst = -1;
        int cntGreenDetected = 0;
        boolean bRedInit = false;
        int frameIndexAtStartGreen = 0;
        int frameIndexAtViolation = 0;
        byte curState = 0;
        int cntAllDetections = 0;

        while (running) {
            try {
                // Thread.interrupted also clears the flag, so the takeBlocking calls inside
                // stopAndRelease are not cut short by this interrupt. Because running is now
                // false, continue leaves the loop.
                if (Thread.interrupted()) {
                    this.stopAndRelease(modelHandle);
                    released = true;
                    curState = 0;
                    continue;
                }
                // Peek leaves the frame in the buffer; it is removed only at the end of the
                // iteration, after detection and event handling.
                byte[] frame = frameSource.peekBlocking(frameIndex, frameIds, lat, lon, prob, acc, isthere, dst, spd, bearing, ts, scn);
                if (curState == 0 && frameIndex[0] - previousFrameId <= 3) {
                    // Idle state: pass queued frames through without running detection
                    if (frameSource.size() > 0) {
                        byte[] takeFrame = frameSource.takeBlocking(frameIndex, frameIds, lat, lon, prob, acc, isthere, dst, spd, bearing, ts, scn);
                        eventReporter.writeFrame(takeFrame, 2, frameIndex[0]);
                    }
                    continue;
                }
                // In state 1 no frames are skipped, so every frame is processed in order while
                // that state holds.
                if (curState != 1) {
                    // Skip ahead so that detection runs on the most recent frame
                    while (frameSource.size() > 1) {
                        byte[] takeFrame = frameSource.takeBlocking(frameIndex, frameIds, lat, lon, prob, acc, isthere, dst, spd, bearing, ts, scn);
                        eventReporter.writeFrame(takeFrame, 2, frameIndex[0]);
                        frame = frameSource.peekBlocking(frameIndex, frameIds, lat, lon, prob, acc, isthere, dst, spd, bearing, ts, scn);
                    }
                }

                if (modelHandle[0] != 0) {
                    // Writes the box coordinates, the wait value and the state byte that the event
                    // logic below reads.
                    NativeLMLibFunc.processFrameForTrafficLightDetect(modelHandle, frame, 0, 0, boxCoords, wait, detIdleframe);
                }
                final float probability = prob[0];

                // Violation window: for 10 s after arming, each detection is counted, and
                // non-negative probabilities count as green. After 10 s, more than half green out
                // of more than 10 detections logs a violation; e.g. 12 of 20 gives 0.6 and logs,
                // and 8 detections gives a ratio of 0. Otherwise the flag stays set and nothing is
                // logged.
                if (bViolationStart) {
                    final long elapsedSeconds = (SystemClock.elapsedRealtime() - rtcTrigerred) / 1000;
                    final float deltaDist = Math.abs(prevStartDst - dst[0]);
                    // Computed before this frame's counts change, but only read in the branch
                    // after 10 s, where the counts no longer change.
                    final float greenRatio = (cntAllDetections > 10) ?
                                                ((float) cntGreenDetected / cntAllDetections) : 0.0F;
                    if (elapsedSeconds < 10) {
                        ++cntAllDetections;
                        if (probability >= 0.0F) {
                            ++cntGreenDetected;
                        }
                        //Reset condition!
                        if (probability >= 0 && probability < 0.8333334F) {
                            bViolationStart = false;
                        }
                        //Reset condition!
                        if (dst[0] >= 0 && deltaDist > 10.0F) {
                            bViolationStart = false;
                        }
                    }
                    else if (greenRatio > 0.5) {
                        int[] junction = new int[1];
                        int curRoad = AppState.readCameraMode(junction, new boolean[1]);
                        bViolationStart = false;
                        // Recorded so that a new window can be armed only after more than 60
                        // frames have passed since this violation.
                        frameIndexAtViolation = frameIndex[0];
                        DriverMonitor.EventCallback callback = DriverMonitor.eventCallback;
                        EventPreparer.prepare();
                        // Builds the video reference from Defaults.baseUrl only when an event
                        // video name was stored at arming.
                        String strVideo = strEventName.compareTo("null") != 0 ? Defaults.baseUrl + strEventName : "null";
                        MotionDataBuffer buffer = MotionDataBuffer.getInstance();
                        // Without a MotionDataBuffer instance, the string "null" is passed in
                        // place of encoded motion data.
                        String strJsonParam = buffer != null ?
                                buffer.encodeBuffer("trafficLightViolated",
                                        frameIds[0], lon[0], lat[0], dst[0]) :
                                "null";
                        // Fills the three motion values that are passed to logEvent after bearing.
                        AppState.fillMotion(intVars);
                        AppState.logEvent(true, true,
                                frameIds[0], "Traffic-Light-VIOLATED",
                                strVideo, strJsonParam,
                                boxCoords[0],
                                -1,
                                2,
                                lat[0], lon[0], dst[0], prob[0], spd[0],
                                bearing[0], intVars[0], intVars[1],
                                intVars[2], curRoad, junction[0],
                                threadIntervals[0], threadIntervals[1],
                                threadIntervals[2], threadIntervals[3], -1.0F);
                    }
                }
                // Arms the violation window when the detector reports 3 in a non-idle state and no
                // window is open, storing the start distance and time. Both branches reset the
                // counters; the first also starts a 30-unit event video whose name is built from
                // infoArray and kept in strEventName.
                if (curState > 0) {
                    if (detIdleframe[0] == 3 && !bViolationStart) {
                        if (frameIndex[0] - frameIndexAtViolation > 60) {
                            prevStartDst = dst[0];
                            rtcTrigerred = SystemClock.elapsedRealtime();
                            if (AppConfig.eventVideoEnabled) {
                                eventReporter.fillEventInfo(infoArray);
                                strEventName = eventReporter.startEventVideo(30,
                                        ("eventVideoTrafficLightViolation_"
                                                + infoArray[0]
                                                + "_"
                                                + infoArray[1]
                                                + "_"
                                                + infoArray[2]
                                                + "_"
                                        ), -1, false, frameIds[0], "null",
                                        "Traffic-Light-VIOLATED",
                                        -1, boxCoords[0], lon[0], lat[0], dst[0],
                                        true, (byte) -1, -1);
                                bViolationStart = true;
                                cntGreenDetected = 0;
                                cntAllDetections = 0;
                            }
                            else {
                                bViolationStart = true;
                                cntGreenDetected = 0;
                                cntAllDetections = 0;
                            }
                        }
                    }
                }
                // Red transition: it needs state 1, a detector output of 2, a positive wait value
                // and no red event already pending. More than 60 frames must also have passed
                // since the last green event, whose index is recorded at the green branch.
                if (curState == 1 &&
                        detIdleframe[0] == 2 &&
                        wait[0] > 0 && !bRedInit) {
                    if (frameIndex[0] - frameIndexAtStartGreen > 60) {
                        DriverMonitor.EventCallback callback = DriverMonitor.eventCallback;
                        if (AppConfig.eventVideoEnabled) {
                            eventReporter.fillEventInfo(infoArray);
                            String eventName = "eventVideoTrafficLight_"
                                    + infoArray[0]
                                    + "_"
                                    + infoArray[1]
                                    + "_"
                                    + infoArray[2]
                                    + "_";
                        }
                        int[] junction = new int[1];
                        int curRoad = AppState.readCameraMode(junction, new boolean[1]);
                        strEventName.compareTo("null");
                        MotionDataBuffer buffer = MotionDataBuffer.getInstance();
                        String strJsonParamBefore = buffer != null ?
                                buffer.encodeBuffer("trafficLightToRed",
                                        frameIds[0], lon[0], lat[0], dst[0]) :
                                "null";
                        AppState.fillMotion(intVars);
                        AppState.logEvent(true, false,
                                frameIds[0], "Traffic-Light-To-RED",
                                "null", strJsonParamBefore,
                                boxCoords[0],
                                -1,
                                2,
                                lat[0], lon[0], dst[0], prob[0], spd[0],
                                bearing[0], intVars[0], intVars[1],
                                intVars[2], curRoad, junction[0],
                                threadIntervals[0], threadIntervals[1],
                                threadIntervals[2], threadIntervals[3], -1.0F);
                        // A red event must now be answered by a green one before another red is
                        // logged. Clearing the violation flag abandons any open window.
                        bRedInit = true;
                        bViolationStart = false;
                    }
                }
                // Green transition after a logged red: the frame index is stored to space the next
                // red event, and the event is logged through addEvent.
                if (curState >= 2 && detIdleframe[0] == 0 && bRedInit) {
                    DriverMonitor.EventCallback callback = DriverMonitor.eventCallback;
                    int[] junction = new int[1];
                    int curRoad = AppState.readCameraMode(junction, new boolean[1]);
                    frameIndexAtStartGreen = frameIndex[0];
                    strEventName.compareTo("null");
                    MotionDataBuffer buffer = MotionDataBuffer.getInstance();
                    String strJsonParamAfter = buffer != null ?
                            buffer.encodeBuffer("trafficLightToGreen",
                                    frameIds[0], lon[0], lat[0], dst[0]) :
                            "null";
                    AppState.fillMotion(intVars);
                    String frameId = frameIds[0];
                    int box = boxCoords[0];
                    // Packs the same sixteen values, in the same order, that logEvent takes as
                    // separate arguments after the probe type; curRoad and junction are widened to
                    // float.
                    float[] values = new float[16];
                    values[0] = lat[0];
                    values[1] = lon[0];
                    values[2] = dst[0];
                    values[3] = prob[0];
                    values[4] = spd[0];
                    values[5] = bearing[0];
                    values[6] = intVars[0];
                    values[7] = intVars[1];
                    values[8] = intVars[2];
                    values[9] = curRoad;
                    values[10] = junction[0];
                    values[11] = threadIntervals[0];
                    values[12] = threadIntervals[1];
                    values[13] = threadIntervals[2];
                    values[14] = threadIntervals[3];
                    values[15] = -1.0F;
                    AppState.addEvent(true, false, frameId,
                            "Traffic-Light-To-GREEN", "null", strJsonParamAfter,
                            box, curState, 2, values);
                    strEventName = "null";
                    bRedInit = false;
                }
                // Saved before takeBlocking overwrites frameIndex, so writeFrame receives the
                // index of the frame that was peeked and processed.
                previousFrameId = frameIndex[0];

                // Removes the frame that was peeked; the returned array is dropped because frame
                // already refers to it.
                frameSource.takeBlocking(frameIndex, frameIds, lat, lon, prob, acc, isthere, dst, spd, bearing, ts, scn);
                eventReporter.writeFrame(frame, 2, previousFrameId);
                // compareAndSet changes frameCounter only from 0 to 2 when leaving idle, and from
                // 2 to 0 when returning to idle. Any other value set elsewhere is left untouched.
                if (detIdleframe[0] != curState) {
                    curState = detIdleframe[0];
                    if (curState != 0) {
                        frameCounter.compareAndSet(0, 2);
                    } else {
                        frameCounter.compareAndSet(2, 0);
                    }
                }
            } catch (InterruptedException e) {
                // Same shutdown as the interrupt check; running is now false, so the loop ends
                // after this catch.
                this.stopAndRelease(modelHandle);
                released = true;
                curState = 0;
            }
        }
        // Prevents destroying the native model twice.
        if (!released) {
            this.stopAndRelease(modelHandle);
        }
    }

    /**
     * Writes every frame still queued to eventReporter so none is dropped, then destroys the
     * native model. Clearing running ends run's loop, and the shared references are dropped.
     */
    private void stopAndRelease(long[] modelHandle) {
        String[] frameIds = new String[1];
        float[] lat = new float[1];
        float[] lon = new float[1];
        float[] prob = new float[1];
        float[] acc = new float[1];
        boolean[] isthere = new boolean[] { false };
        float[] dst = new float[1];
        int[] frameIndex = new int[1];
        float[] spd = new float[1];
        float[] bearing = new float[1];
        long[] ts = new long[1];
        byte[] scn = new byte[1];
        while (frameSource.size() > 0) {
            byte[] frame = null;
            try {
                frame = frameSource.takeBlocking(frameIndex, frameIds, lat, lon, prob, acc, isthere, dst, spd, bearing, ts, scn);
                eventReporter.writeFrame(frame, 2, frameIndex[0]);
            } catch (InterruptedException e) {
                // An interrupt during draining is printed and the loop retries until the buffer is
                // empty.
                e.printStackTrace();
            }
        }
        NativeLMLibFunc.destroyForTrafficLightDetect(modelHandle);
        this.running = false;
        frameSource = null;
        eventReporter = null;
        frameCounter = null;
    }
}
