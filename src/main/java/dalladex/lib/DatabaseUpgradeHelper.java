/*
 * Opens a SQLite database at schema version 3. On first use it creates the table from the caller's
 * createSql. For files stored at version 1 or 2 it adds the newer columns with ALTER TABLE. The
 * table name given to the constructor is spliced into every upgrade statement. Version steps run
 * cumulatively, so a version 1 file gets both column batches, in order.
 */
package dalladex.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class DatabaseUpgradeHelper extends SQLiteOpenHelper {
    private int version = 0;
    private String createSql;
    private String tableName = "0";
    private int mode = 0;

    /**
     * The schema version passed to SQLiteOpenHelper is fixed at 3, so raising it needs a matching
     * oldVersion branch in onUpgrade. mode is set to 1 here, the only value onUpgrade acts on.
     */
    DatabaseUpgradeHelper(Context context, String dbName, String createSql, String tableName) {
        super(context, dbName, null, 3);
        version = 3;
        mode = 1;
        this.tableName = tableName;
        this.createSql = createSql;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        try {
            // Any exception is ignored, so opening still succeeds if foreign keys cannot be
            // enabled.
            db.setForeignKeyConstraintsEnabled(true);
        } catch (Exception e) {

        }
    }

    /**
     * Runs only when the file has no schema yet. The helper then records version 3 directly and
     * skips onUpgrade, so on a fresh file every column comes from createSql alone.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL(createSql);
    }

    /**
     * SQLiteOpenHelper calls this inside a transaction with the stored version. If any ALTER
     * throws, the whole upgrade rolls back and the stored version stays unchanged, so the next
     * open tries again.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (mode == 1) {
            // Version 1 files gain the upload flag and the event fields; existing rows take the
            // DEFAULT values, such as -1 for evnt_val and 0 for the coordinates.
            if (oldVersion < 2) {
                String updateVideoUploadNeeded = "ALTER TABLE " + this.tableName + " ADD COLUMN " + "UPLOAD_NEED INTEGER DEFAULT 1;";
                String updateEventType = "ALTER TABLE " + this.tableName + " ADD COLUMN " + "evnt_type" + " TEXT DEFAULT " + "OLD;";
                String updateEventVioVal = "ALTER TABLE " + this.tableName + " ADD COLUMN " + "evnt_vio_val" + " INTEGER DEFAULT -1;";
                String updateEventVal = "ALTER TABLE " + this.tableName + " ADD COLUMN " + "evnt_val" + " INTEGER DEFAULT -1;";
                String updateEventTimeStamp = "ALTER TABLE " + this.tableName + " ADD COLUMN " + "evnt_TS" + " TEXT DEFAULT " + "OLD";
                String updateEventLat = "ALTER TABLE " + this.tableName + " ADD COLUMN " + "evnt_lat" + " FLOAT DEFAULT 0;";
                String updateEventLon = "ALTER TABLE " + this.tableName + " ADD COLUMN " + "evnt_lon" + " FLOAT DEFAULT 0;";
                String updateEventBearing = "ALTER TABLE " + this.tableName + " ADD COLUMN " + "evnt_bearing" + " FLOAT DEFAULT 0;";

                // Each statement runs on its own because execSQL takes a single statement. ADD
                // COLUMN fails when the column already exists, so these must not run for a file
                // already past version 1.
                db.execSQL(updateVideoUploadNeeded);
                db.execSQL(updateEventType);
                db.execSQL(updateEventVioVal);
                db.execSQL(updateEventVal);
                db.execSQL(updateEventTimeStamp);
                db.execSQL(updateEventLat);
                db.execSQL(updateEventLon);
                db.execSQL(updateEventBearing);
            }

            // This is a separate if, not an else. Version 1 files therefore fall through from the
            // block above and receive these eleven columns as well.
            if(oldVersion < 3) {
                String updateBucketName = "ALTER TABLE " + this.tableName + " ADD COLUMN " + "bucket_name" + " TEXT DEFAULT OLD;";
                String updateEndTime = "ALTER TABLE " + this.tableName + " ADD COLUMN " + "event_end_ts" + " TEXT DEFAULT '';";
                String updateVideoStatus = "ALTER TABLE " + this.tableName + " ADD COLUMN " + "event_vid_generated" + " INTEGER DEFAULT -1;";
                String updateResolution = "ALTER TABLE " + this.tableName + " ADD COLUMN " + "evnt_resolution" + " INTEGER DEFAULT 0;";
                String updateBitRate = "ALTER TABLE " + this.tableName + " ADD COLUMN " + "evnt_bitrate" + " INTEGER DEFAULT 1;";
                String updateEvntMetric = "ALTER TABLE " + this.tableName + " ADD COLUMN " + "evnt_metric" + " INTEGER DEFAULT 0;";
                String updateEvntXtraIns = "ALTER TABLE " + this.tableName + " ADD COLUMN " + "evnt_extra_ins" + " TEXT DEFAULT '';";
                String updateTripDocName = "ALTER TABLE " + this.tableName + " ADD COLUMN " + "trip_doc_name" + " TEXT DEFAULT '';";
                String updateMp4AttemptCount = "ALTER TABLE " + this.tableName + " ADD COLUMN " + "mp4_attempt_count" + " INTEGER DEFAULT 0;";
                String updateEvntAbsTS = "ALTER TABLE " + this.tableName + " ADD COLUMN " + "event_abs_ts" + " TEXT DEFAULT '0';";
                String updateInstTxtTimeZone = "ALTER TABLE " + this.tableName + " ADD COLUMN " + "ins_text_time_zone" + " TEXT DEFAULT '0';";

                db.execSQL(updateBucketName);
                db.execSQL(updateEndTime);
                db.execSQL(updateVideoStatus);
                db.execSQL(updateResolution);
                db.execSQL(updateBitRate);
                db.execSQL(updateEvntMetric);
                db.execSQL(updateEvntXtraIns);
                db.execSQL(updateTripDocName);
                db.execSQL(updateMp4AttemptCount);
                db.execSQL(updateEvntAbsTS);
                db.execSQL(updateInstTxtTimeZone);
            }
        }
    }
}
