package dalladex.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.TimeZone;

/**
 * The video record database. videoDataDB_v0 holds one row per event video (vidid is the .mp4
 * name): VideoRecorder inserts and updates it, VideoGenerator reads the rows whose video is not
 * generated yet and marks them. fileDataDB_v0 holds the other files waiting for upload (sensor
 * buffers, snapshots, diagnostics). UploadManager uses this provider as its callback: it asks for
 * the pending names and reports each finished upload back.
 */
final class AppInfoProvider {
    private static final String videoTable = "videoDataDB_v0";
    private static final String fileTable = "fileDataDB_v0";
    /**
     * Only the first provider is registered; getInstance returns null once it is collected.
     */
    private static SoftReference<AppInfoProvider> instance;

    private final Context context;
    private final SQLiteOpenHelper helper;
    /**
     * null until ensureOpen succeeds; callers check it before every query.
     */
    SQLiteDatabase database = null;

    private AppInfoProvider(Context context) {
        this.context = context.getApplicationContext();
        this.helper = new SQLiteOpenHelper(this.context, "videoDataDB", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + videoTable + "(id INTEGER PRIMARY KEY,vidid TEXT,"
                        + "tid TEXT,trip_doc_name TEXT,event_name TEXT,event_abs_ts TEXT,event_end_ts TEXT,"
                        + "evnt_metric INTEGER,adas_compact INTEGER,driving_mode INTEGER,latitude REAL,"
                        + "longitude REAL,speed REAL,evnt_resolution INTEGER,evnt_bitrate INTEGER,"
                        + "evnt_extra_ins TEXT,ins_text_time_zone TEXT,mp4_attempt_count INTEGER DEFAULT 0,"
                        + "event_vid_generated INTEGER DEFAULT 0,upload_status INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE IF NOT EXISTS " + fileTable + "(id INTEGER PRIMARY KEY,file_name TEXT,"
                        + "file_type TEXT,total_count INTEGER,file_index INTEGER,event_time TEXT,value_a REAL,"
                        + "value_b REAL,value_c REAL,upload_status INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        if (instance == null || instance.get() == null) {
            instance = new SoftReference<>(this);
        }
    }

    static AppInfoProvider create(Context context) {
        AppInfoProvider provider = new AppInfoProvider(context);
        provider.ensureOpen();
        return provider;
    }

    static AppInfoProvider getInstance() {
        return instance != null ? instance.get() : null;
    }

    /**
     * The registered provider, or a new one when none is alive.
     */
    static AppInfoProvider get(Context context) {
        AppInfoProvider provider = getInstance();
        return provider != null ? provider : create(context);
    }

    static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Opens the database unless it is open. On failure database stays null.
     */
    synchronized void ensureOpen() {
        if (this.database == null || !this.database.isOpen()) {
            try {
                this.database = this.helper.getWritableDatabase();
            } catch (SQLException e) {
                e.printStackTrace();
                this.database = null;
            }
        }
    }

    void openDatabase() {
        ensureOpen();
    }

    /**
     * Adds the row of a new event video; its video is generated later by VideoGenerator. The row
     * keeps the default time zone, which the video's time overlay uses. Returns the row id, or -1.
     */
    long insertVideoRecord(String vidId, String metric, int adasCompact, int drivingMode, String eventName,
                           String eventAbsTs, String eventEndTs, float latitude, float longitude, float speed,
                           int attemptCount, int resolution, int bitrate, String tripDocName) {
        ensureOpen();
        if (this.database == null) {
            return -1L;
        }
        ContentValues values = new ContentValues();
        values.put("vidid", vidId);
        values.put("tid", tripDocName);
        values.put("trip_doc_name", tripDocName);
        values.put("event_name", eventName);
        values.put("event_abs_ts", eventAbsTs);
        values.put("event_end_ts", eventEndTs);
        values.put("evnt_metric", metric);
        values.put("adas_compact", adasCompact);
        values.put("driving_mode", drivingMode);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("speed", speed);
        values.put("evnt_resolution", resolution);
        values.put("evnt_bitrate", bitrate);
        values.put("evnt_extra_ins", eventName);
        values.put("ins_text_time_zone", TimeZone.getDefault().getID());
        values.put("mp4_attempt_count", attemptCount);
        return this.database.insert(videoTable, null, values);
    }

    /**
     * Event videos still to be generated, as the request records VideoProcessor reads: fileName
     * is the vidid, installPath and errorMessage the start and end times, installState the
     * attempt count, updateState and downloadState the resolution and bitrate, errorCode the
     * speed unit, fileUrl the overlay text, filePath the time zone and downloadPath the trip.
     */
    FirmwareUpdater[] getRecordArray() {
        ArrayList<FirmwareUpdater> records = new ArrayList<>();
        ensureOpen();
        if (this.database != null) {
            Cursor cursor = this.database.query(videoTable, null, "event_vid_generated = ?",
                    new String[]{"0"}, null, null, "id");
            try {
                while (cursor.moveToNext()) {
                    FirmwareUpdater record = new FirmwareUpdater();
                    record.fileName = cursor.getString(cursor.getColumnIndexOrThrow("vidid"));
                    record.installPath = cursor.getString(cursor.getColumnIndexOrThrow("event_abs_ts"));
                    record.errorMessage = cursor.getString(cursor.getColumnIndexOrThrow("event_end_ts"));
                    record.installState = cursor.getInt(cursor.getColumnIndexOrThrow("mp4_attempt_count"));
                    record.updateState = cursor.getInt(cursor.getColumnIndexOrThrow("evnt_resolution"));
                    record.downloadState = cursor.getInt(cursor.getColumnIndexOrThrow("evnt_bitrate"));
                    record.errorCode = cursor.getInt(cursor.getColumnIndexOrThrow("evnt_metric"));
                    record.fileUrl = cursor.getString(cursor.getColumnIndexOrThrow("evnt_extra_ins"));
                    record.filePath = cursor.getString(cursor.getColumnIndexOrThrow("ins_text_time_zone"));
                    record.downloadPath = cursor.getString(cursor.getColumnIndexOrThrow("tid"));
                    records.add(record);
                }
            } finally {
                closeCursor(cursor);
            }
        }
        return records.toArray(new FirmwareUpdater[0]);
    }

    /**
     * Queues a written file for upload: its name, kind, position in a series (-1 when single),
     * time and three values of the moment (e.g. location).
     */
    void reportFile(String fileName, String fileType, int totalCount, int index, String eventTime,
                    float valueA, float valueB, float valueC) {
        ensureOpen();
        if (this.database == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("file_name", fileName);
        values.put("file_type", fileType);
        values.put("total_count", totalCount);
        values.put("file_index", index);
        values.put("event_time", eventTime);
        values.put("value_a", valueA);
        values.put("value_b", valueB);
        values.put("value_c", valueC);
        this.database.insert(fileTable, null, values);
    }

    void recordLocation(String fileName, String fileType, int totalCount, int index, String eventTime,
                        float latitude, float longitude, float altitude) {
        reportFile(fileName, fileType, totalCount, index, eventTime, latitude, longitude, altitude);
    }

    void onSaved(String fileName, String rowKey, int totalCount, int index, String eventTime,
                 float valueA, float valueB, float valueC) {
        reportFile(fileName, rowKey, totalCount, index, eventTime, valueA, valueB, valueC);
    }

    private Cursor queryPending() {
        return this.database.rawQuery("SELECT file_name FROM " + fileTable + " WHERE upload_status = 0"
                + " UNION SELECT vidid FROM " + videoTable + " WHERE event_vid_generated = 1 AND upload_status = 0",
                null);
    }

    /**
     * Adds the names of all files not uploaded yet: queued files and generated event videos.
     */
    void collectFileNames(LinkedList<String> fileNames) throws IOException {
        ensureOpen();
        if (this.database == null) {
            throw new IOException("video record database not open");
        }
        Cursor cursor = null;
        try {
            cursor = queryPending();
            while (cursor.moveToNext()) {
                fileNames.add(cursor.getString(0));
            }
        } catch (SQLException e) {
            throw new IOException(e);
        } finally {
            closeCursor(cursor);
        }
    }

    int getPendingCount() {
        ensureOpen();
        if (this.database == null) {
            return 0;
        }
        Cursor cursor = queryPending();
        try {
            return cursor.getCount();
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Every file keeps the bucket UploadManager chose for it.
     */
    String resolveBucket(String fileName, String bucketName) throws IOException {
        return bucketName;
    }

    /**
     * Marks an uploaded file as done. Returns 1 when the file was a pending upload, so
     * UploadManager deletes it, and 0 otherwise.
     */
    int processFile(File file) {
        ensureOpen();
        if (file == null || this.database == null) {
            return 0;
        }
        String[] name = new String[]{file.getName()};
        ContentValues values = new ContentValues();
        values.put("upload_status", 1);
        int updated = this.database.update(fileTable, values, "file_name = ? AND upload_status = 0", name);
        updated += this.database.update(videoTable, values, "vidid = ? AND upload_status = 0", name);
        return updated > 0 ? 1 : 0;
    }

    /**
     * Called after each upload check on a usable network: rows of files already uploaded are no
     * longer needed.
     */
    void onUploadIdle() {
        ensureOpen();
        if (this.database != null) {
            this.database.delete(fileTable, "upload_status = ?", new String[]{"1"});
        }
    }
}
