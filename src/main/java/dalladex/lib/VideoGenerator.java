/*
 * Runs a one-shot background job that turns pending event records from AppInfoProvider into videos
 * through VideoProcessor. The worker thread is built in the constructor and started by start(),
 * which also takes a partial wake lock. state moves from 0 (idle) to 1 (running) to 2 (done), and
 * only the idle state can start. Each pass processes every eligible record, marks successes,
 * removes their raw files, raises an attempt count on failures and then re-queries. At the end it
 * prunes entries and files older than four days and deletes empty event directories.
 */
package dalladex.lib;

import android.content.ContentValues;
import android.content.Context;
import android.os.PowerManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Iterator;

final class VideoGenerator {
    Thread thread;
    int state;
    private final int idleState; // 0
    private final int runningState; // 1
    private final int doneState; // 2
    /**
     * Fetched once and used for queries and attempt updates. Success updates go through a fresh
     * AppInfoProvider.get instead.
     */
    private final AppInfoProvider videoDataStore;
    private Context context;
    private PowerManager.WakeLock wakeLock;
    private static String TAG = "EventVideoGenerator";

    VideoGenerator(Context context) {
        state = idleState = 0;
        runningState = 1;
        doneState = 2;
        this.context = context;
        videoDataStore = AppInfoProvider.get(context);
        final VideoGenerator generator = this;
        // The thread is single-use. Once it finishes, state is done and start() does nothing, so
        // another run needs a new VideoGenerator.
        thread = new Thread(new Runnable() {
            @Override
            public final void run() {
                ArrayList<FirmwareUpdater> records = generator.getRecords(true);
                // status codes reported to the driver monitor
                if (records.size() > 0) {
                    // Fires -355 when eligible records exist at the start and -356 otherwise.
                    // Nothing fires when no eventCallback is set.
                    if (DriverMonitor.eventCallback != null)
                        DriverMonitor.fireEvent(-355, 0, 0);
                } else if (DriverMonitor.eventCallback != null)
                    DriverMonitor.fireEvent(-356, 0, 0);

                while (records.size() > 0) {
                    for (FirmwareUpdater updater : records) {
                        boolean generated = generateVideo(updater);
                        // On success the upload is triggered, the row is flagged
                        // event_vid_generated = 1 and the raw file is removed. continue then skips
                        // the failure bookkeeping and the interrupt check.
                        if (generated) {
                            UploadManager instance = UploadManager.getInstance();
                            if (instance != null)
                                instance.triggerUpload();

                            AppInfoProvider provider = AppInfoProvider.get(generator.context);
                            if (provider != null) {
                                String fileName = updater.fileName;
                                provider.openDatabase();
                                ContentValues values = new ContentValues();
                                values.put("event_vid_generated", Integer.valueOf(1));
                                if (provider.database != null)
                                    provider.database.update("videoDataDB_v0", values, "vidid=?", new String[]{fileName});
                            }

                            generator.deleteEventRawFile(updater);
                            continue;
                        }

                        // This is checked only after a failure, so an interrupt leaves that
                        // record's attempt count unchanged.
                        if (Thread.currentThread().isInterrupted())
                            break;

                        AppInfoProvider store = generator.videoDataStore;
                        String fileName = updater.fileName;
                        // installState serves as the attempt counter. It is incremented in memory
                        // and written to mp4_attempt_count, which is what queryRecords compares
                        // against its limit.
                        int attempts = ++updater.installState;
                        store.openDatabase();
                        ContentValues values = new ContentValues();
                        values.put("mp4_attempt_count", Integer.valueOf(attempts));
                        if (store.database != null)
                            store.database.update("videoDataDB_v0", values, "vidid =?", new String[]{fileName});
                    }

                    if (Thread.currentThread().isInterrupted())
                        break;
                    // Re-querying, rather than reusing the list, picks up new records and drops
                    // ones past their attempt limit. The loop ends on an empty result or an
                    // interrupt.
                    records = generator.getRecords(true);
                }

                // On interrupt this whole block is skipped: state stays running and the wake lock
                // is left to its one-hour timeout.
                if (!Thread.currentThread().isInterrupted()) {
                    generator.cleanupOldEntries();
                    // -354 fires only when the unfiltered query is empty.
                    if (generator.getRecords(false).size() == 0 && DriverMonitor.eventCallback != null) {
                        DriverMonitor.fireEvent(-354, 0, 0);
                    }
                    // This must run before thread is cleared below, because deleteEmptyEventDirs
                    // reads thread.
                    generator.deleteEmptyEventDirs();
                    generator.thread = null;
                    if (generator.wakeLock != null && generator.wakeLock.isHeld())
                        generator.wakeLock.release();
                    generator.wakeLock = null;
                    generator.state = generator.doneState;
                }
            }
        }, "eventVideoGenerator:" + TimeFormats.fileStamp());

        CrashReporter crashReporter = CrashReporter.getInstance();
        if (crashReporter != null) thread.setUncaughtExceptionHandler(crashReporter);

        PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
    }

    final void start() {
        if (state == idleState) {
            thread.start();
            state = runningState;
            // The 3600000 ms timeout caps the hold at one hour even if the worker never releases
            // it.
            if (wakeLock != null) wakeLock.acquire(3600000L);
        }
    }

    final boolean isRunning() {
        return state == runningState;
    }

    private ArrayList<FirmwareUpdater> getRecords(boolean filterIncomplete) {
        return queryRecords(videoDataStore, filterIncomplete);
    }

    /**
     * When filterIncomplete is set, a record is dropped once installState exceeds 15 plus 5 per
     * full day of age. For example, a record 47 hours old counts as 1 day, giving a limit of 20:
     * 21 attempts drop it, 20 keep it.
     */
    private static ArrayList<FirmwareUpdater> queryRecords(AppInfoProvider provider, boolean filterIncomplete) {
        ArrayList<FirmwareUpdater> records = MiscUtils.toArrayList(provider.getRecordArray());
        if (!filterIncomplete) return records;
        for (Iterator<FirmwareUpdater> it = records.iterator(); it.hasNext(); ) {
            FirmwareUpdater record = it.next();
            int maxAttempts = 15;
            long ageMs = getRecordAgeMs(record);
            int ageDays = (int)(ageMs / 86400000L);
            maxAttempts = ageDays * 5 + maxAttempts;
            if (record.installState > maxAttempts)
                it.remove();
        }
        return records;
    }

    private boolean generateVideo(FirmwareUpdater record) {
        VideoProcessor processor = new VideoProcessor(context);
        try {
            // A non-numeric string throws here; the exception is printed and the call counts as a
            // failed attempt. processRequest runs only when errorMessage's value is at least
            // installPath's; for example, 1000 and 900 pass.
            long expectedSize = Long.valueOf(record.errorMessage);
            long fileSize = Long.valueOf(record.installPath);
            return expectedSize - fileSize >= 0 && processor.processRequest(record);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private void cleanupOldEntries() {
        ArrayList<FirmwareUpdater> records = getRecords(false);
        for (FirmwareUpdater record : records) {
            boolean stale = getRecordAgeMs(record) > 345600000L; // 4 days ms
            if (stale) {
                AppInfoProvider store = videoDataStore;
                String fileName = record.fileName;
                store.openDatabase();
                if (store.database != null) {
                    store.database.delete("videoDataDB_v0", "vidid = ?", new String[]{String.valueOf(fileName)});
                }
                deleteEventRawFile(record);
            }
        }

        // Recorded files are aged with MiscUtils.syncedTimeMillis, while event records are aged
        // with System.currentTimeMillis.
        RecordedFileInfo[] recordedFiles = AppDatabase.getInstance(context).recordDao().getAll();
        for (RecordedFileInfo file : recordedFiles) {
            long ageMs = MiscUtils.syncedTimeMillis() - file.timestamp;
            if (ageMs > 345600000L) { // 4 days ms
                deleteRecordedFile(file);
            }
        }
    }

    private static long getRecordAgeMs(FirmwareUpdater record) {
        // Treats installPath as a millisecond timestamp. A non-numeric value throws
        // NumberFormatException, which neither queryRecords nor cleanupOldEntries catches.
        return System.currentTimeMillis() - Long.valueOf(record.installPath);
    }

    private void deleteEmptyEventDirs() {
        String recordDir = MiscUtils.getRecordingDir(context);
        FilenameFilter filter = new FilenameFilter() {
            // Accepts names containing event_ that are directories with no entries, or whose
            // listing returns null.
            public boolean accept(File dir, String filename) {
                if (filename.contains("event_")) {
                    File subDir = new File(dir.getAbsolutePath() + File.separator + filename);
                    if (subDir.isDirectory()) {
                        File[] contents = subDir.listFiles();
                        if (contents == null || contents.length == 0)
                            return true;
                    }
                }
                return false;
            }
        };

        File[] emptyDirs = new File(recordDir).listFiles(filter);
        // Nothing is deleted once the worker is interrupted, and the results of delete are not
        // checked.
        if (emptyDirs != null && !thread.isInterrupted()) {
            for (int i = 0; i < emptyDirs.length; i++)
                emptyDirs[i].delete();
        }
    }

    private void deleteEventRawFile(FirmwareUpdater record) {
        RecordedFileInfo info = AppDatabase.getInstance(context).recordDao()
                .getEventRawFileInfo(record.downloadPath, Long.parseLong(record.installPath));
        // A row whose fileSize is 1 is kept, together with its files.
        if (info != null && info.fileSize != 1) {
            deleteRecordedFile(info);
        }
    }

    /**
     * Deletes the video file, then the ins file, then the database row. The row is removed even if
     * a file deletion fails.
     */
    private void deleteRecordedFile(RecordedFileInfo recordedFileInfo) {
        String videoPath = MiscUtils.getVideoFilePath(context, recordedFileInfo.fileName, recordedFileInfo.timestamp);
        new File(videoPath).delete();
        String insPath = MiscUtils.getInsFilePath(context, recordedFileInfo.fileName, recordedFileInfo.timestamp);
        new File(insPath).delete();
        AppDatabase.getInstance(context).recordDao().deleteRecordedFileInfo(recordedFileInfo.fileName, recordedFileInfo.timestamp);
    }

    /**
     * Applies the same attempt filter as the worker. Returns false when AppInfoProvider.get
     * returns null.
     */
    static boolean hasPendingVideos(Context context) {
        AppInfoProvider provider = AppInfoProvider.get(context);
        if (provider != null) {
            return queryRecords(provider, true).size() > 0;
        }
        return false;
    }
}
