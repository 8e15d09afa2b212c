/*
 * SQLiteOpenHelper at schema version 3 built from caller-supplied SQL: a new database runs the
 * event, sensor, index and trigger statements, every open turns on foreign keys, and older
 * databases get the columns added since versions 1 and 2.
 */
package dalladex.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class SensorDbHelper extends SQLiteOpenHelper {
    private int version = 0;
    private String dbName = "0";
    private final String createEventSql;
    private final String createSensorSql;
    private final String createIndexSql;
    private final String createTriggerSql;
    private final String createExtraSql;
    private final String tableName;
    private final String extraSql;
    private final String auxSql;

    SensorDbHelper(final Context ctx, String dir, String dbNm, String eventSql, String sensorSql,
                   String indexSql, String triggerSql, String extraSql, String tblNm,
                   String extraTableSql, String extraColSql) {
        // SQLiteOpenHelper uses dir as the database name or path.
        super(ctx, dir, null, 3);
        version = 3;
        dbName = dbNm;
        createEventSql = eventSql;
        createSensorSql = sensorSql;
        createIndexSql = indexSql;
        createTriggerSql = triggerSql;
        createExtraSql = extraSql;
        tableName = tblNm;
        auxSql = extraTableSql;
        this.extraSql = extraColSql;
    }

    @Override
    public void onConfigure(final SQLiteDatabase database) {
        super.onConfigure(database);
        database.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public final void onCreate(final SQLiteDatabase database) {
        // Tables first, then index and trigger, since SQLite needs a table to exist before an
        // index or trigger on it.
        database.execSQL(createEventSql);
        database.execSQL(createSensorSql);
        database.execSQL(createIndexSql);
        database.execSQL(createTriggerSql);
        try {
            database.setForeignKeyConstraintsEnabled(true);
        } catch(Exception e) {
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVer, int  newVer) {
        // Steps are cumulative: a version 1 database gets both columns in order, a version 2 one
        // only the second. New databases come from onCreate and never pass here, so they have
        // these columns only if the create SQL includes them.
        if (oldVer < 2) {
            database.execSQL("ALTER TABLE " + tableName + " ADD COLUMN cam_serial_num" +
                    " TEXT DEFAULT 0;");
        }

        if (oldVer < 3) {
            database.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " +
                    "event_external_str_info TEXT DEFAULT '';");
        }
    }
}
