package dalladex.lib;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Schema version 1 with a single table, recorded_files.
 */
public class AppDatabase_Impl extends AppDatabase {
  private volatile DataAccessObject dataAccessObject;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The Delegate argument 1 is the schema version that Room stores and compares on open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `recorded_files` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `trip_doc_name` TEXT, `start_ts` INTEGER NOT NULL, `dvr` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Room stores this identity hash and checks it on open. It must equal the first hash
        // passed to RoomOpenHelper below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"f02eebd754a78afe7125e2ca629bf73f\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only recorded_files; room_master_table is left alone.
        _db.execSQL("DROP TABLE IF EXISTS `recorded_files`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set and the tracker initialized before user callbacks run, so those
        // callbacks can already use the database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsRecordedFiles = new HashMap<String, TableInfo.Column>(4);
        // Column arguments are name, type, notNull and primary key position; id is key column 1,
        // and 0 means the column is not in the key.
        _columnsRecordedFiles.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsRecordedFiles.put("trip_doc_name", new TableInfo.Column("trip_doc_name", "TEXT", false, 0));
        _columnsRecordedFiles.put("start_ts", new TableInfo.Column("start_ts", "INTEGER", true, 0));
        _columnsRecordedFiles.put("dvr", new TableInfo.Column("dvr", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRecordedFiles = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRecordedFiles = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRecordedFiles = new TableInfo("recorded_files", _columnsRecordedFiles, _foreignKeysRecordedFiles, _indicesRecordedFiles);
        final TableInfo _existingRecordedFiles = TableInfo.read(_db, "recorded_files");
        // Any difference in columns, types, nullability or keys fails the open instead of running
        // on a mismatched table.
        if (! _infoRecordedFiles.equals(_existingRecordedFiles)) {
          throw new IllegalStateException("Migration didn't properly handle recorded_files(dalladex.lib.RecordedFileInfo).\n"
                  + " Expected:\n" + _infoRecordedFiles + "\n"
                  + " Found:\n" + _existingRecordedFiles);
        }
      }
    }, "f02eebd754a78afe7125e2ca629bf73f", "bf5c8ef0df81774866a46382306baa4f");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `recorded_files`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Invalidation is tracked for recorded_files only.
    return new InvalidationTracker(this, "recorded_files");
  }

  @Override
  final DataAccessObject recordDao() {
    // The field is volatile, so the check outside the lock sees a fully built DAO. The second
    // check inside the lock keeps it to a single instance.
    if (dataAccessObject != null) {
      return dataAccessObject;
    } else {
      synchronized(this) {
        if(dataAccessObject == null) {
          dataAccessObject = new DataAccessObject_Impl(this);
        }
        return dataAccessObject;
      }
    }
  }
}
