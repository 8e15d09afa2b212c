/*
 * Turns the shared frame ring (SlotQueue) into per-event recordings: captureEvent picks a start
 * slot a few seconds before the event, and a FrameWriter on its own HandlerThread copies frame
 * bytes into an .h264 file plus a CSV .ins side file. A call made while a write is still running
 * is merged into that write by widening the time window, raising the frame budget and reusing the
 * previous file name; a queued or running request may be cancelled and re-queued from an earlier
 * start. Rows in the videoDataDB_v0 table hold each event's start, end, resolution and bitrate,
 * and an EndListener corrects the end time once writing stops. generator.lock orders the merge
 * decisions against the writer's stop check.
 */
package dalladex.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

final class VideoRecorder {
    private final String logTag = "VideoRecorder";
    /**
     * Set once the recorder has been stopped
     */
    boolean stopped = false;
    /**
     * State of the most recent accepted event, read by the next call when it merges into a write
     * still in progress: file name, requested start and end, frame-based start and end, the
     * synced-clock window and the frame budget.
     */
    private String lastFileName = "";
    private long prevStartTs = 0, lastEndTs = 0;
    private long eventStartTs, eventEndTs;
    private long windowStartTs = 0, windowEndTs = 0;
    private int bufferedFrames = 0;
    /**
     * Upper bound on a merged frame budget; at the fps of 12 set in the constructor this is 120
     * seconds of frames.
     */
    private final int maxFrames = 1440;
    /**
     * pendingRequestId holds the request number returned by enqueueWrite, so a later merge can
     * cancel that request by assigning it to stopAt.
     */
    private int lastResolution, lastBitrate, pendingRequestId;
    private int fps;
    private final boolean debugEnabled;
    SlotQueue frameBuffer;
    String tripId;
    Context context;
    String storageDir;
    private FrameWriter generator;

    /**
     * @param context - Android Context
     * @param tripId  - trip documentId
     */
    VideoRecorder(Context context, SlotQueue data, String tripId) {
        this.frameBuffer = data;
        debugEnabled = false;
        this.tripId = tripId;
        // Frames per second used to turn seconds into frame counts, e.g. a 20-second event needs
        // 240 frames.
        fps = 12;
        this.context = context;
        // Creating the FrameWriter starts its worker thread, so each VideoRecorder has a running
        // thread until stop() is called.
        generator = new FrameWriter();
        storageDir = MiscUtils.getSessionRecordingDir(context, tripId);
    }

    final String captureEvent(
            final int durationSeconds,
            final String fileName,
            int requestedEventPastBufferSeconds,
            boolean sentDidNotInitEvent,
            String eventFirebaseName,
            String tripDocName,
            String metric, int adasCompact, int dm,
            float lat, float lon, float speed, int res, int bitrate, long[] eventPairedAcceIds) {
        // Start event capture
        if (!frameBuffer.stopped) {
            // Capture goes ahead only when the frame ring's stopped flag is set; otherwise -357 is
            // reported if asked for and "null" is returned, the same string used for every
            // refusal.
            if (sentDidNotInitEvent)
                DriverMonitor.fireEvent(-357, -1, -1);
            return "null";
        }
        int eventPreBuffer = requestedEventPastBufferSeconds;
        // -1 asks for the default of 9 seconds of pre-event footage.
        if (requestedEventPastBufferSeconds == -1)
            eventPreBuffer = 9;
        new StringBuilder().append("captureEvent: event capture requested pastSpan -  ")
        .append(eventPreBuffer).append(", duration - ").append(durationSeconds);
        // The requested name gets the formatted current time and .mp4 appended; in a merge the
        // returned name may instead be an earlier event's file.
        String optRef = noteEventAndStartRecording(durationSeconds,
                fileName + TimeFormats.formatNow() + ".mp4",
                eventPreBuffer, eventFirebaseName, tripDocName, metric, adasCompact,
                dm, lat, lon, speed, res, bitrate, eventPairedAcceIds
        );
        return optRef;
    }

    /**
     * Capture frames to express the short event.
     */
    private String noteEventAndStartRecording(
            // Recording duration (future)
            final int durationSeconds,
            // Video filename
            String fileName,
            // Recording duration (past)
            int beforeDuration,
            String eventFirebaseName, String tripDocName, String metric,
            int adasCompact, int dm,
            float lat, float lon, float mph, int res, int bitrate, long[] eventPairedAcceIds) {
        // Holding generator.lock, which writeFrames also takes when deciding whether to continue,
        // makes the read of generator.writing and the change to totalFramesToWrite one step
        // relative to that decision.
        synchronized (generator.lock) {
            if (!stopped) {
                AppInfoProvider provider = AppInfoProvider.getInstance();
                if (provider == null) return "null";
                // --- Start of frame calculations ---
                SlotQueue data = frameBuffer;
                int currentIndex = data.counter.get();
                long timeNow = data.slots[currentIndex].getTimeSeconds();
                // Seconds are scaled by 1000 to the slot clock: with beforeDuration 9 and
                // durationSeconds 20, startTime is 9000 before the newest slot and endTime 11000
                // after it.
                long startTime = timeNow - (beforeDuration * 1000);
                long endTime = startTime + (durationSeconds * 1000);
                int latestIndex = data.counter.get();
                long elapsed = data.slots[latestIndex].getTimeSeconds() - startTime;
                int e2eDistance = (int) ((elapsed < 0 ? 0 : elapsed) / 1000);
                // The first guess steps back 10 slots per whole elapsed second, so 9 seconds gives
                // latestIndex - 90; the index may be negative and is wrapped only when slots are
                // read.
                int previousIndex = latestIndex - e2eDistance * 10;
                // If the guess lands on a slot whose systemTime is newer than the latest slot's,
                // or more than 30000 older, it is dropped and the backward walk starts from the
                // latest slot.
                if (data.slots[data.wrapIndex(latestIndex)].systemTime <
                        data.slots[data.wrapIndex(previousIndex)].systemTime) {
                    previousIndex = latestIndex;
                }
                if (data.slots[data.wrapIndex(latestIndex)].getTimeSeconds() -
                        data.slots[data.wrapIndex(previousIndex)].getTimeSeconds() > 30000) {
                    previousIndex = latestIndex;
                }
                long lastFrameTime = data.slots[data.wrapIndex(previousIndex)].getTimeSeconds();
                // framesSent counts slots visited; it caps the walk at about 400 slots and is
                // reset to 0 once the walk passes startTime.
                int framesSent = 0;
                boolean setTimeSearch = false;
                // Search backwards for the first frame of the recording
                while (true) {
                    LocationRecord lr = data.slots[data.wrapIndex(previousIndex)];
                    // The walk stops and steps forward one slot when the cap is hit or a slot
                    // breaks the backward sequence: a time later than the previous slot, a zero
                    // time, or a gap over 5000, so previousIndex ends on the oldest slot that
                    // passed.
                    if ((framesSent > 400) || (lastFrameTime < lr.getTimeSeconds() ||
                            lr.getTimeSeconds() == 0 || lastFrameTime - lr.getTimeSeconds() > 5000)) {
                        previousIndex += 1;
                        break;
                    } else {
                        lastFrameTime = lr.getTimeSeconds();
                        // Once a slot older than startTime is reached, about 20 more slots are
                        // walked looking for one where isType7 holds; the walk stops on that slot
                        // itself, or steps forward one after the limit.
                        if (!setTimeSearch && startTime > lr.getTimeSeconds()) {
                            setTimeSearch = true;
                            framesSent = 0;
                        }
                        if (setTimeSearch) {
                            if (framesSent > 20) {
                                previousIndex += 1;//return to the last valid frame
                                break;
                            }
                            if (lr.isType7())
                                break;
                        }
                    }
                    previousIndex--;
                    framesSent++;
                }
                previousIndex = data.wrapIndex(previousIndex);
                // frameStartTime is the chosen slot's systemTime, the same field
                // generateStreamFile reads from its start slot to name the files.
                long frameStartTime = data.slots[data.wrapIndex(previousIndex)].systemTime;
                long frameEndTime = frameStartTime + (durationSeconds * 1000);
                long tripFileTimestamp = MiscUtils.syncedTimeMillis();
                // sTime and eTime use the synced clock rather than slot times; with beforeDuration
                // 9 and durationSeconds 20 the window runs from now - 9000 to now + 11000, and it
                // is kept only to size later merges.
                long sTime = tripFileTimestamp - (beforeDuration * 1000);
                long eTime = tripFileTimestamp + (durationSeconds - beforeDuration) * 1000;
                new StringBuilder().append("noteEventAndStartRecording: eventStartTime - ").append(new Date(frameStartTime))
                        .append(" eventEndTime - TODO file Name ").append(fileName);
                int requiredFrames;
                // No write running: the budget is the full duration, e.g. 20 s at 12 fps gives
                // 240, and a request is queued from the chosen slot; enqueueWrite sets writing
                // before returning, so the next call takes the merge branch.
                if (!this.generator.writing) {
                    requiredFrames = generator.totalFramesToWrite = (durationSeconds * fps);
                    pendingRequestId = generator.enqueueWrite(previousIndex);
                } else {
                    String newOldFile = lastFileName;
                    boolean isNewStartEarlier = (startTime < prevStartTs);
                    startTime = Math.min(startTime, prevStartTs);
                    endTime = Math.max(endTime, lastEndTs);
                    // Only the parts of the new window outside the old one add frames, rounded to
                    // whole seconds: 2600 past the old end gives (2600+500)/1000 = 3 s, so 36
                    // frames at 12 fps; the total is capped at maxFrames.
                    long extraOldPostDuration = Math.max(eTime - windowEndTs, 0);
                    long extraNewPreDuration = Math.max(windowStartTs - sTime, 0);
                    int needToAddPostFrames = (int) ((extraOldPostDuration + 500) / 1000) * fps;
                    int needToAddPrevFrames = (int) ((extraNewPreDuration + 500) / 1000) * fps;
                    requiredFrames = bufferedFrames + needToAddPostFrames + needToAddPrevFrames;
                    requiredFrames = Math.min(requiredFrames, maxFrames);
                    // The stored window grows by the whole seconds actually added, not the raw
                    // overshoot, so later merges count from the rounded edges.
                    eTime = windowEndTs + (needToAddPostFrames / fps) * 1000;
                    sTime = windowStartTs - (needToAddPrevFrames / fps) * 1000;
                    frameStartTime = Math.min(frameStartTime, eventStartTs);
                    frameEndTime = Math.max(frameEndTime, eventEndTs);
                    RideMonitorService.writeDebugLog("noteEventAndStartRecording : MergeCase : " + prevStartTs + " " + startTime + " " +
                            endTime + " " + needToAddPostFrames + " " + needToAddPrevFrames + " " + requiredFrames +
                            " " + eTime + " " + frameStartTime + " " + frameEndTime
                    );
                    // The merged event keeps the earlier file name and the larger resolution and
                    // bitrate, and that file's existing row is rewritten with the widened frame
                    // times.
                    fileName = newOldFile;
                    res = (Math.max(lastResolution, res));
                    bitrate = Math.max(lastBitrate, bitrate);
                    provider.ensureOpen();
                    ContentValues values = new ContentValues();
                    values.put("event_abs_ts", frameStartTime);
                    values.put("event_end_ts", frameEndTime);
                    values.put("evnt_resolution", res);
                    values.put("evnt_bitrate", bitrate);
                    if (provider.database != null) {
                        provider.database.update("videoDataDB_v0", values, "vidid =?", new String[]{fileName});
                    }
                    generator.totalFramesToWrite = requiredFrames;
                    // When the new event starts earlier, the previous request is cancelled by
                    // setting stopAt to its number (a running write then deletes its files and
                    // RecordedFileInfo row), its end callback is dropped, and a fresh request
                    // starts from the earlier slot.
                    if (isNewStartEarlier) {
                        generator.stopAt = pendingRequestId;
                        generator.endListener = null;
                        pendingRequestId = generator.enqueueWrite(previousIndex);
                    }
                }
                provider.ensureOpen();
                driverEvent vidStop = null;
                if (provider.database != null) {
                    // Looks for another row with the same start time but a different file name;
                    // when one exists, this event is folded into that row's file below so both
                    // share one recording.
                    String selection = "event_abs_ts = ? AND vidid <> ?";
                    String[] args = new String[]{String.valueOf(frameStartTime), fileName};
                    Cursor cursor = provider.database.query("videoDataDB_v0", null,
                            selection,
                            args,
                            null, null, null);
                    if (cursor != null && cursor.getCount() != 0) {
                        int tiddx = cursor.getColumnIndexOrThrow("tid");
                        int tripDocNameIndex = cursor.getColumnIndexOrThrow("trip_doc_name");
                        int eventAbsTsIndex = cursor.getColumnIndexOrThrow("event_abs_ts");
                        int eventEndTsIndex = cursor.getColumnIndexOrThrow("event_end_ts");
                        int vidIdIndex = cursor.getColumnIndexOrThrow("vidid");
                        int resolutionIndex = cursor.getColumnIndexOrThrow("evnt_resolution");
                        int bitrateIndex = cursor.getColumnIndexOrThrow("evnt_bitrate");
                        int metricIndex = cursor.getColumnIndexOrThrow("evnt_metric");
                        int extraInsIndex = cursor.getColumnIndexOrThrow("evnt_extra_ins");
                        int mp4AttemptCountIndex = cursor.getColumnIndexOrThrow("mp4_attempt_count");
                        int timeZoneIndex = cursor.getColumnIndexOrThrow("ins_text_time_zone");
                        // Only the first matching row is used, even if several share the start
                        // time.
                        if (!cursor.moveToFirst())
                            vidStop = null;
                        else {
                            vidStop = new driverEvent();
                            vidStop.tid = cursor.getString(tiddx);
                            vidStop.tripDocName = cursor.getString(tripDocNameIndex);
                            vidStop.eventAbsTs = cursor.getString(eventAbsTsIndex);
                            vidStop.eventEndTs = cursor.getString(eventEndTsIndex);
                            vidStop.vidId = cursor.getString(vidIdIndex);
                            vidStop.resolution = cursor.getInt(resolutionIndex);
                            vidStop.bitrate = cursor.getInt(bitrateIndex);
                            vidStop.metric = cursor.getInt(metricIndex);
                            vidStop.extraIns = cursor.getString(extraInsIndex);
                            vidStop.mp4AttemptCount = cursor.getInt(mp4AttemptCountIndex);
                            vidStop.timeZone = cursor.getString(timeZoneIndex);
                        }
                    }
                    if (cursor != null)
                        AppInfoProvider.closeCursor(cursor);
                }
                // Every row with this start time is renamed to the found file and given the new
                // end time and the larger resolution and bitrate.
                if (vidStop != null) {
                    fileName = vidStop.vidId;
                    res = (Math.max(vidStop.resolution, res));
                    bitrate = Math.max(vidStop.bitrate, bitrate);
                    provider.ensureOpen();
                    ContentValues values = new ContentValues();
                    values.put("vidid", fileName);//add vid id to rename created file
                    values.put("event_end_ts", frameEndTime);
                    values.put("evnt_resolution", res);
                    values.put("evnt_bitrate", bitrate);
                    if (provider.database != null) {
                        provider.database.update("videoDataDB_v0", values, "event_abs_ts =?", new String[]{String.valueOf(frameStartTime)});
                    }
                }
                // Replacing endListener under the lock means only the latest accepted event's
                // callback runs; onEnd overwrites the file's event_end_ts with the time of the
                // last frame actually written, which can differ from the planned frameEndTime.
                generator.endListener = null;
                AppInfoProvider finalProvider = provider;
                final String finalFileName = fileName;
                final long finalStartTime = startTime;
                final long finalEndTime = endTime;
                final long finalFrameStartTime = frameStartTime;
                generator.endListener = new EndListener() {
                    @Override
                    public final void onEnd(long frameEndTime) {
                        AppInfoProvider provider = finalProvider;
                        String fileName = finalFileName;
                        provider.ensureOpen();
                        ContentValues values = new ContentValues();
                        values.put("event_end_ts", frameEndTime);
                        if (provider.database != null) {
                            provider.database.update("videoDataDB_v0", values, "vidid =?", new String[]{fileName});
                        }
                        RideMonitorService.writeDebugLog("onEnd: file " + fileName + " endTime updated startTime " + finalStartTime
                                + " endTime " + finalEndTime + " frameStartTime " + finalFrameStartTime + " frameEndTime " + frameEndTime);
                    }
                };

                // insertVideoRecord adds a row for this call in the merge cases too, and its
                // return value is passed back through the caller's array.
                eventPairedAcceIds[0] =
                        provider.insertVideoRecord(fileName, metric, adasCompact,
                                dm, eventFirebaseName, String.valueOf(frameStartTime), String.valueOf(frameEndTime),
                                lat, lon, mph, 0, res, bitrate, tripDocName);
                // Saved for the next call's merge branch; requiredFrames becomes the budget that
                // further merges add to.
                lastResolution = res;
                lastFileName = fileName;
                lastBitrate = bitrate;

                prevStartTs = startTime;
                lastEndTs = endTime;

                eventStartTs = frameStartTime;
                eventEndTs = frameEndTime;

                windowStartTs = sTime;
                windowEndTs = eTime;

                bufferedFrames = requiredFrames;
                return fileName;
            }
        }
        return "null";
    }


    /**
     * Stops video composer
     */
    final void stop() {
        // Setting stopped first makes queued requests return without writing and makes writeFrames
        // end at its next check; quitting the looper discards tasks not yet run, and the thread is
        // also interrupted.
        stopped = true;
        if (generator != null && generator.worker != null) {
            generator.worker.quit();
            generator.worker.interrupt();
        }
    }

    /**
     * Called by writeFrames when a write ends without cancellation, with the systemTime of the
     * last frame written, or 0 if none was.
     */
    interface EndListener {
        void onEnd(long frameEndTime);
    }

    /**
     * Runs write requests one at a time on its HandlerThread; requests are numbered by
     * pendingCount when queued and by framesQueued when they run, and a request counts as
     * cancelled while stopAt is at least its number.
     */
    final class FrameWriter {
        boolean writing = false;
        final Object lock = new Object();
        private boolean closing = false;
        int stopAt = -1;
        int framesQueued = 0;
        private int pendingCount = 0;
        /**
         * totalFramesToWrite is read by the writer on every frame, so raising it during a write
         * makes the current file longer.
         */
        int totalFramesToWrite = 0;
        EndListener endListener;
        HandlerThread worker;
        private Handler handler;

        FrameWriter() {
            worker = new HandlerThread("RawVideoGenerator");
            if (CrashReporter.getInstance() != null)
                worker.setUncaughtExceptionHandler(CrashReporter.getInstance());
            worker.start();
            handler = new Handler(
                    worker.getLooper());
        }

        /**
         * writing is set here on the caller's thread before the task runs; the returned count is
         * this request's number, which equals the framesQueued value the task sees because tasks
         * run in queue order.
         */
        final int enqueueWrite(final int startIndex) {
            writing = true;
            pendingCount++;
            final FrameWriter writer = this;
            handler.post((new Runnable() {
                public final void run() {
                    try {
                        writer.framesQueued++;
                        // Cancelled requests and requests after stop are skipped
                        if (writer.stopAt >= writer.framesQueued || stopped) {
                            // Returning here also skips the -353 notification that follows a real
                            // write.
                            return;
                        }
                        if (DriverMonitor.eventCallback != null)
                            DriverMonitor.fireEvent(-352, 0, 0);
                        writer.generateStreamFile(startIndex);
                    } catch (Exception e) {
                        // Any failure, including files that cannot be opened, clears writing so
                        // the next event queues a new request instead of merging.
                        writing = false;
                        e.printStackTrace();
                    }
                    if (DriverMonitor.eventCallback != null)
                        DriverMonitor.fireEvent(-353, 0, 0);
                }
            }));
            return pendingCount;
        }

        private void deleteFile(String filePath) {
            try {
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the next slot index to process; if the start slot is not ready within 1000 ms,
         * nothing is created and writing is cleared.
         */
        final int generateStreamFile(int currentDataIndexToProcess) throws Exception {
            // Wait for the first frame for at most this many milliseconds
            int maxWaitForNextFrameInMs = 1000;
            LocationRecord nextFrame = frameBuffer.waitForReady(currentDataIndexToProcess,
                    maxWaitForNextFrameInMs);
            if (nextFrame == null) {
                synchronized (lock) {
                    writing = false;
                }
                return currentDataIndexToProcess;
            }
            // Both output files are named after the start slot's systemTime, so a repeated start
            // slot reuses the same names, and any old files with those names are deleted first.
            long fileSuffix = nextFrame.systemTime;
            String fileName = storageDir + "/vid_" + fileSuffix + ".h264";
            String motionDataFileName =
                    storageDir + "/ins_" + fileSuffix + ".ins";
            // Always delete existing files
            deleteFile(motionDataFileName);
            deleteFile(fileName);
            new StringBuilder().append("writing new file at  ").append(storageDir).append(" ").append(fileName);
            RecordedFileInfo recordedFileInfo = new RecordedFileInfo();
            recordedFileInfo.timestamp = fileSuffix;
            recordedFileInfo.fileName = tripId;
            recordedFileInfo.fileSize = 0;
            // A RecordedFileInfo row keyed by trip id and that timestamp is inserted before
            // writing and removed in finally if the request was cancelled.
            AppDatabase.getInstance(context).recordDao().insertRecordedFileInfo(recordedFileInfo);
            File currentFile = new File(fileName);
            final FileOutputStream outputStream = new FileOutputStream(currentFile);
            final BufferedOutputStream bos = new BufferedOutputStream(outputStream);
            File motionDataOutputFile = new File(motionDataFileName);
            FileWriter motionDataWriter;
            BufferedWriter motionDataBufferedWriter;
            motionDataWriter = new FileWriter(motionDataOutputFile);
            motionDataBufferedWriter = new BufferedWriter(motionDataWriter);
            try {
                currentDataIndexToProcess = writeFrames(currentDataIndexToProcess, bos, motionDataBufferedWriter);
            } catch (Exception e) {
                e.printStackTrace();
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                String exp = "Failed at generateStreamFile : " + errors.toString();
                RideMonitorService.writeDebugLog(exp);
                // The failure is logged and rethrown; finally still closes both writers first, and
                // enqueueWrite's catch then clears writing.
                throw new Exception(e);
            } finally {
                bos.flush();
                bos.close();
                motionDataBufferedWriter.flush();
                motionDataBufferedWriter.close();
                // If the request was cancelled, both files and its row are removed after closing.
                if (didCancel()) {
                    currentFile.delete();
                    motionDataOutputFile.delete();
                    AppDatabase.getInstance(context).recordDao().deleteRecordedFileInfo(tripId, fileSuffix);
                }
            }
            return currentDataIndexToProcess;
        }

        private boolean didCancel() {
            return stopAt >= framesQueued;
        }

        /**
         * Copies frames from the given slot onwards until a stop condition holds, returning the
         * index where it stopped.
         */
        private int writeFrames(int currentDataIndexToProcess, BufferedOutputStream bos, BufferedWriter motionDataBufferedWriter) throws IOException {
            /**
             * Number of frames written
             */
            int framesWritten = 0;
            byte[] data = frameBuffer.data;
            /**
             * Timestamp of last frame processed
             */
            long lastProcessFrameTime = 0;
            // Iterate over frames until stopped
            LocationRecord currentFrame;
            while (true) {
                /**
                 * While waiting for the next frame, stop waiting after this many milliseconds
                 */
                int maxWaitForFrameMillis = 10000;
                // Each frame may take up to 10000 ms to become ready; a null result ends the file.
                currentFrame = frameBuffer.waitForReady(currentDataIndexToProcess, maxWaitForFrameMillis);
                synchronized (lock) {
                    // Writing continues only while not stopped or cancelled, the frame exists with
                    // a type other than -1, times do not go backwards, and framesWritten has not
                    // passed totalFramesToWrite; doing this under lock means a merge's budget
                    // change is seen whole.
                    writing = !stopped && !didCancel() &&
                            currentFrame != null && currentFrame.type != -1
                            && currentFrame.systemTime >= lastProcessFrameTime &&
                            (framesWritten <= totalFramesToWrite);
                    if (!writing) {
                        RideMonitorService.writeDebugLog(
                                "generateStreamFile: unexpectedly stopped raw file, values stop:" + stopped +
                                        " didCancel:" + didCancel() + " packetInfo:" + (currentFrame != null ? currentFrame.toString() : "null") +
                                        " lastProcessFrameTime:" + lastProcessFrameTime + " framesWritten:" + framesWritten +
                                        " totalFramesToWrite:" + totalFramesToWrite);
                        // The callback is skipped for a cancelled request, whose file is about to
                        // be deleted, and cleared after one call so it fires once.
                        if (endListener != null && !didCancel()) {
                            endListener.onEnd(lastProcessFrameTime);
                            endListener = null;
                        }
                        return currentDataIndexToProcess;
                    }
                }
                // Count only frames matching isType1Or5
                if (currentFrame.isType1Or5()) {
                    // Only frames where isType1Or5 holds count toward the budget, while every
                    // accepted frame's bytes are written.
                    framesWritten++;
                }
                // The frame's bytes sit in the shared circular data array at offset count with
                // length satellites; a frame crossing the end is written in two parts, e.g. array
                // length 1000, offset 900 and 250 bytes give 100 from 900 then 150 from 0.
                int fidx = currentFrame.count;
                int remaining = currentFrame.satellites;
                if (fidx + remaining > data.length) {
                    int frag = data.length - fidx;
                    bos.write(data, fidx, frag);
                    remaining -= frag;
                    fidx = 0;
                }
                if (remaining > 0) {
                    bos.write(data, fidx, remaining);
                }
                // One CSV line per frame goes to the .ins file: type, satellites, timeMillis,
                // systemTime, speed, latitude, longitude.
                motionDataBufferedWriter.write((int) currentFrame.type + "," + currentFrame.satellites + "," +
                        currentFrame.timeMillis + "," +
                        currentFrame.systemTime + "," + currentFrame.speed + "," + currentFrame.latitude + "," + currentFrame.longitude +
                        "\n");
                lastProcessFrameTime = currentFrame.systemTime;
                currentDataIndexToProcess++;
            }
        }
    }

}
