/*
 * Implements the Room database for eleven tables. It opens SQLite through a RoomOpenHelper whose
 * delegate creates, drops and checks the schema, then tracks changes to those tables, clears them
 * and hands out one shared DAO. Room calls createOpenHelper and createInvalidationTracker while it
 * initialises. The delegate's onOpen stores the opened database and starts the invalidation
 * tracker before user callbacks run. Schema version 4 and the identity hash given to
 * RoomOpenHelper must match the hash written into room_master_table, and validateMigration must
 * describe the same columns as the CREATE statements, or opening after a migration fails.
 */
package com.sellero.driver.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RoomDB_Impl extends RoomDB {
  // Written once, under the lock in getDao. volatile lets the first, unlocked read in getDao see a
  // fully built DAO from another thread.
  private volatile RoomDao _roomDao;

  // Wraps the schema delegate in a RoomOpenHelper and passes it to the configured factory, which
  // builds the SQLite open helper. The identity hash passed here is the same string that
  // createAllTables stores, and Room compares the two when the database is opened.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 4 is the schema version. RoomOpenHelper chooses create, migrate or open by comparing it
    // with the version stored in the database file.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      // Each CREATE below must match its TableInfo in validateMigration in column names, types,
      // nullability and primary-key position.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Runs only for a new database. IF NOT EXISTS lets a rerun skip tables that already exist.
        // Every column is NOT NULL except Dvir.approvedDate, Vehicle.cameraSerial, Message.messageId
        // (null until the server has the message) and Message.readDate, and validateMigration marks
        // the same four as nullable.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `User` (`id` INTEGER NOT NULL, `firstName` TEXT NOT NULL, `lastName` TEXT NOT NULL, `phoneNumber` TEXT NOT NULL, `token` TEXT NOT NULL, `orgId` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // Column order differs from User. Validation looks up columns by name in a map, so the
        // order in which they are declared does not affect it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Driver` (`firstName` TEXT NOT NULL, `lastName` TEXT NOT NULL, `phoneNumber` TEXT NOT NULL, `id` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Dates and the safe, pretrip and trailer flags are stored as INTEGER. approvedDate alone
        // among the dates may be NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Dvir` (`id` TEXT NOT NULL, `vehicleId` TEXT NOT NULL, `createdBy` TEXT NOT NULL, `safe` INTEGER NOT NULL, `pretrip` INTEGER NOT NULL, `startDate` INTEGER NOT NULL, `endDate` INTEGER NOT NULL, `odometer` TEXT NOT NULL, `inspectionNotes` TEXT NOT NULL, `approvalNotes` TEXT NOT NULL, `approvedBy` TEXT NOT NULL, `approvedDate` INTEGER, `trailer` INTEGER NOT NULL, `shipment` TEXT NOT NULL, `trailerName` TEXT NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Defect` (`id` TEXT NOT NULL, `dvirId` TEXT NOT NULL, `defectCodeId` TEXT NOT NULL, `subDefectCodeId` TEXT NOT NULL, `defectName` TEXT NOT NULL, `subDefectName` TEXT NOT NULL, `isRepairApproved` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DefectCode` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `codeType` TEXT NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SubDefectCode` (`id` TEXT NOT NULL, `parentDefectCode` INTEGER NOT NULL, `name` TEXT NOT NULL, `codeType` TEXT NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Vehicle` (`id` TEXT NOT NULL, `label` TEXT NOT NULL, `vin` TEXT NOT NULL, `make` TEXT NOT NULL, `model` TEXT NOT NULL, `year` TEXT NOT NULL, `color` TEXT NOT NULL, `odometer` TEXT NOT NULL, `isDiagnostic` INTEGER NOT NULL, `licenseState` TEXT NOT NULL, `licenseNumber` TEXT NOT NULL, `country` TEXT NOT NULL, `cameraSerial` TEXT, PRIMARY KEY(`id`))");
        // `from` and `to` are SQL keywords and must stay backtick-quoted. Because messageId is a
        // TEXT primary key without NOT NULL, SQLite accepts several rows whose messageId is NULL,
        // since NULLs never collide.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Message` (`messageId` TEXT, `referenceId` TEXT NOT NULL, `message` TEXT NOT NULL, `from` TEXT NOT NULL, `to` TEXT NOT NULL, `createdDate` INTEGER NOT NULL, `readDate` INTEGER, `sent` INTEGER NOT NULL, `couldNotSend` INTEGER NOT NULL, PRIMARY KEY(`messageId`))");
        // AUTOINCREMENT keeps the highest id in sqlite_sequence, so ids are never reused. For
        // example, after rows 1 to 7 are deleted, the next insert still gets 8.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Assignment` (`date` INTEGER NOT NULL, `isAssignment` INTEGER NOT NULL, `vehicleLabel` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        // The single column is the key, so one SSID string can be stored at most once.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Ssid` (`ssid` TEXT NOT NULL, PRIMARY KEY(`ssid`))");
        // `key` is backtick-quoted like the other names, so the keyword-like name is read as a
        // column.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DallaDexApiKey` (`key` TEXT NOT NULL, `id` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Room's metadata table, which holds the identity hash that is checked on later opens.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id means INSERT OR REPLACE always overwrites one row instead of adding a
        // second.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"e752b8768e7eae37acd5e74ed47acb50\")");
      }

      // Drops the eleven entity tables but leaves room_master_table in place. IF EXISTS lets this
      // run on a partly built schema without failing.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // No table declares foreign keys, so the drop order here does not matter.
        _db.execSQL("DROP TABLE IF EXISTS `User`");
        _db.execSQL("DROP TABLE IF EXISTS `Driver`");
        _db.execSQL("DROP TABLE IF EXISTS `Dvir`");
        _db.execSQL("DROP TABLE IF EXISTS `Defect`");
        _db.execSQL("DROP TABLE IF EXISTS `DefectCode`");
        _db.execSQL("DROP TABLE IF EXISTS `SubDefectCode`");
        _db.execSQL("DROP TABLE IF EXISTS `Vehicle`");
        _db.execSQL("DROP TABLE IF EXISTS `Message`");
        _db.execSQL("DROP TABLE IF EXISTS `Assignment`");
        _db.execSQL("DROP TABLE IF EXISTS `Ssid`");
        _db.execSQL("DROP TABLE IF EXISTS `DallaDexApiKey`");
      }

      // Runs after the tables are created. mCallbacks is null when no callbacks were registered,
      // so the null check is needed.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // The size is read once, before the loop. The list is indexed directly instead of
        // iterated, which avoids creating an iterator.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Runs for every open, including the first one after createAllTables or a migration.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the open database before anything else, so that work started from the tracker or
        // from callbacks can reach it.
        mDatabase = _db;
        // Starts change tracking on this connection before user callbacks run, so queries they
        // trigger are already observed.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Called after migrations run. Each table's expected shape is built and compared with what
      // TableInfo.read finds in the file. The tables are checked in order, and the first mismatch
      // throws, which stops the open.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // The initial capacity matches the number of columns added below, which is 6 for User.
        final HashMap<String, TableInfo.Column> _columnsUser = new HashMap<String, TableInfo.Column>(6);
        // The arguments are name, declared type, NOT NULL, and position in the primary key. 1
        // marks the only key column, 0 marks all the rest.
        _columnsUser.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsUser.put("firstName", new TableInfo.Column("firstName", "TEXT", true, 0));
        _columnsUser.put("lastName", new TableInfo.Column("lastName", "TEXT", true, 0));
        _columnsUser.put("phoneNumber", new TableInfo.Column("phoneNumber", "TEXT", true, 0));
        _columnsUser.put("token", new TableInfo.Column("token", "TEXT", true, 0));
        _columnsUser.put("orgId", new TableInfo.Column("orgId", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUser = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUser = new HashSet<TableInfo.Index>(0);
        // Every table here declares no foreign keys and no indices. Adding either to a CREATE
        // statement needs matching entries in these sets, or equals fails.
        final TableInfo _infoUser = new TableInfo("User", _columnsUser, _foreignKeysUser, _indicesUser);
        // Reads the live table's column, foreign-key and index definitions from the database.
        final TableInfo _existingUser = TableInfo.read(_db, "User");
        // Any difference, for example a column that is NOT NULL in the file but nullable here,
        // fails the check.
        if (! _infoUser.equals(_existingUser)) {
          // The message prints both descriptions, so the column that differs can be found by
          // comparing them.
          throw new IllegalStateException("Migration didn't properly handle User(com.sellero.driver.entities.User).\n"
                  + " Expected:\n" + _infoUser + "\n"
                  + " Found:\n" + _existingUser);
        }
        final HashMap<String, TableInfo.Column> _columnsDriver = new HashMap<String, TableInfo.Column>(4);
        _columnsDriver.put("firstName", new TableInfo.Column("firstName", "TEXT", true, 0));
        _columnsDriver.put("lastName", new TableInfo.Column("lastName", "TEXT", true, 0));
        _columnsDriver.put("phoneNumber", new TableInfo.Column("phoneNumber", "TEXT", true, 0));
        _columnsDriver.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDriver = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDriver = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDriver = new TableInfo("Driver", _columnsDriver, _foreignKeysDriver, _indicesDriver);
        final TableInfo _existingDriver = TableInfo.read(_db, "Driver");
        if (! _infoDriver.equals(_existingDriver)) {
          throw new IllegalStateException("Migration didn't properly handle Driver(com.sellero.driver.entities.Driver).\n"
                  + " Expected:\n" + _infoDriver + "\n"
                  + " Found:\n" + _existingDriver);
        }
        final HashMap<String, TableInfo.Column> _columnsDvir = new HashMap<String, TableInfo.Column>(15);
        _columnsDvir.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsDvir.put("vehicleId", new TableInfo.Column("vehicleId", "TEXT", true, 0));
        _columnsDvir.put("createdBy", new TableInfo.Column("createdBy", "TEXT", true, 0));
        _columnsDvir.put("safe", new TableInfo.Column("safe", "INTEGER", true, 0));
        _columnsDvir.put("pretrip", new TableInfo.Column("pretrip", "INTEGER", true, 0));
        _columnsDvir.put("startDate", new TableInfo.Column("startDate", "INTEGER", true, 0));
        _columnsDvir.put("endDate", new TableInfo.Column("endDate", "INTEGER", true, 0));
        _columnsDvir.put("odometer", new TableInfo.Column("odometer", "TEXT", true, 0));
        _columnsDvir.put("inspectionNotes", new TableInfo.Column("inspectionNotes", "TEXT", true, 0));
        _columnsDvir.put("approvalNotes", new TableInfo.Column("approvalNotes", "TEXT", true, 0));
        _columnsDvir.put("approvedBy", new TableInfo.Column("approvedBy", "TEXT", true, 0));
        // Nullable here because the CREATE statement gives approvedDate no NOT NULL. The two must
        // change together.
        _columnsDvir.put("approvedDate", new TableInfo.Column("approvedDate", "INTEGER", false, 0));
        _columnsDvir.put("trailer", new TableInfo.Column("trailer", "INTEGER", true, 0));
        _columnsDvir.put("shipment", new TableInfo.Column("shipment", "TEXT", true, 0));
        _columnsDvir.put("trailerName", new TableInfo.Column("trailerName", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDvir = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDvir = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDvir = new TableInfo("Dvir", _columnsDvir, _foreignKeysDvir, _indicesDvir);
        final TableInfo _existingDvir = TableInfo.read(_db, "Dvir");
        if (! _infoDvir.equals(_existingDvir)) {
          throw new IllegalStateException("Migration didn't properly handle Dvir(com.sellero.driver.entities.Dvir).\n"
                  + " Expected:\n" + _infoDvir + "\n"
                  + " Found:\n" + _existingDvir);
        }
        final HashMap<String, TableInfo.Column> _columnsDefect = new HashMap<String, TableInfo.Column>(7);
        _columnsDefect.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsDefect.put("dvirId", new TableInfo.Column("dvirId", "TEXT", true, 0));
        _columnsDefect.put("defectCodeId", new TableInfo.Column("defectCodeId", "TEXT", true, 0));
        _columnsDefect.put("subDefectCodeId", new TableInfo.Column("subDefectCodeId", "TEXT", true, 0));
        _columnsDefect.put("defectName", new TableInfo.Column("defectName", "TEXT", true, 0));
        _columnsDefect.put("subDefectName", new TableInfo.Column("subDefectName", "TEXT", true, 0));
        _columnsDefect.put("isRepairApproved", new TableInfo.Column("isRepairApproved", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDefect = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDefect = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDefect = new TableInfo("Defect", _columnsDefect, _foreignKeysDefect, _indicesDefect);
        final TableInfo _existingDefect = TableInfo.read(_db, "Defect");
        if (! _infoDefect.equals(_existingDefect)) {
          throw new IllegalStateException("Migration didn't properly handle Defect(com.sellero.driver.entities.Defect).\n"
                  + " Expected:\n" + _infoDefect + "\n"
                  + " Found:\n" + _existingDefect);
        }
        final HashMap<String, TableInfo.Column> _columnsDefectCode = new HashMap<String, TableInfo.Column>(3);
        _columnsDefectCode.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsDefectCode.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsDefectCode.put("codeType", new TableInfo.Column("codeType", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDefectCode = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDefectCode = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDefectCode = new TableInfo("DefectCode", _columnsDefectCode, _foreignKeysDefectCode, _indicesDefectCode);
        final TableInfo _existingDefectCode = TableInfo.read(_db, "DefectCode");
        if (! _infoDefectCode.equals(_existingDefectCode)) {
          throw new IllegalStateException("Migration didn't properly handle DefectCode(com.sellero.driver.entities.DefectCode).\n"
                  + " Expected:\n" + _infoDefectCode + "\n"
                  + " Found:\n" + _existingDefectCode);
        }
        final HashMap<String, TableInfo.Column> _columnsSubDefectCode = new HashMap<String, TableInfo.Column>(4);
        _columnsSubDefectCode.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsSubDefectCode.put("parentDefectCode", new TableInfo.Column("parentDefectCode", "INTEGER", true, 0));
        _columnsSubDefectCode.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsSubDefectCode.put("codeType", new TableInfo.Column("codeType", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSubDefectCode = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSubDefectCode = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSubDefectCode = new TableInfo("SubDefectCode", _columnsSubDefectCode, _foreignKeysSubDefectCode, _indicesSubDefectCode);
        final TableInfo _existingSubDefectCode = TableInfo.read(_db, "SubDefectCode");
        if (! _infoSubDefectCode.equals(_existingSubDefectCode)) {
          throw new IllegalStateException("Migration didn't properly handle SubDefectCode(com.sellero.driver.entities.SubDefectCode).\n"
                  + " Expected:\n" + _infoSubDefectCode + "\n"
                  + " Found:\n" + _existingSubDefectCode);
        }
        final HashMap<String, TableInfo.Column> _columnsVehicle = new HashMap<String, TableInfo.Column>(13);
        _columnsVehicle.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsVehicle.put("label", new TableInfo.Column("label", "TEXT", true, 0));
        _columnsVehicle.put("vin", new TableInfo.Column("vin", "TEXT", true, 0));
        _columnsVehicle.put("make", new TableInfo.Column("make", "TEXT", true, 0));
        _columnsVehicle.put("model", new TableInfo.Column("model", "TEXT", true, 0));
        _columnsVehicle.put("year", new TableInfo.Column("year", "TEXT", true, 0));
        _columnsVehicle.put("color", new TableInfo.Column("color", "TEXT", true, 0));
        _columnsVehicle.put("odometer", new TableInfo.Column("odometer", "TEXT", true, 0));
        _columnsVehicle.put("isDiagnostic", new TableInfo.Column("isDiagnostic", "INTEGER", true, 0));
        _columnsVehicle.put("licenseState", new TableInfo.Column("licenseState", "TEXT", true, 0));
        _columnsVehicle.put("licenseNumber", new TableInfo.Column("licenseNumber", "TEXT", true, 0));
        _columnsVehicle.put("country", new TableInfo.Column("country", "TEXT", true, 0));
        _columnsVehicle.put("cameraSerial", new TableInfo.Column("cameraSerial", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVehicle = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVehicle = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVehicle = new TableInfo("Vehicle", _columnsVehicle, _foreignKeysVehicle, _indicesVehicle);
        final TableInfo _existingVehicle = TableInfo.read(_db, "Vehicle");
        if (! _infoVehicle.equals(_existingVehicle)) {
          throw new IllegalStateException("Migration didn't properly handle Vehicle(com.sellero.driver.entities.Vehicle).\n"
                  + " Expected:\n" + _infoVehicle + "\n"
                  + " Found:\n" + _existingVehicle);
        }
        final HashMap<String, TableInfo.Column> _columnsMessage = new HashMap<String, TableInfo.Column>(9);
        // This column is nullable and is still primary-key position 1. It mirrors the TEXT key
        // without NOT NULL in the Message CREATE.
        _columnsMessage.put("messageId", new TableInfo.Column("messageId", "TEXT", false, 1));
        _columnsMessage.put("referenceId", new TableInfo.Column("referenceId", "TEXT", true, 0));
        _columnsMessage.put("message", new TableInfo.Column("message", "TEXT", true, 0));
        _columnsMessage.put("from", new TableInfo.Column("from", "TEXT", true, 0));
        _columnsMessage.put("to", new TableInfo.Column("to", "TEXT", true, 0));
        _columnsMessage.put("createdDate", new TableInfo.Column("createdDate", "INTEGER", true, 0));
        _columnsMessage.put("readDate", new TableInfo.Column("readDate", "INTEGER", false, 0));
        _columnsMessage.put("sent", new TableInfo.Column("sent", "INTEGER", true, 0));
        _columnsMessage.put("couldNotSend", new TableInfo.Column("couldNotSend", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMessage = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMessage = new TableInfo("Message", _columnsMessage, _foreignKeysMessage, _indicesMessage);
        final TableInfo _existingMessage = TableInfo.read(_db, "Message");
        if (! _infoMessage.equals(_existingMessage)) {
          throw new IllegalStateException("Migration didn't properly handle Message(com.sellero.driver.entities.Message).\n"
                  + " Expected:\n" + _infoMessage + "\n"
                  + " Found:\n" + _existingMessage);
        }
        final HashMap<String, TableInfo.Column> _columnsAssignment = new HashMap<String, TableInfo.Column>(4);
        _columnsAssignment.put("date", new TableInfo.Column("date", "INTEGER", true, 0));
        _columnsAssignment.put("isAssignment", new TableInfo.Column("isAssignment", "INTEGER", true, 0));
        _columnsAssignment.put("vehicleLabel", new TableInfo.Column("vehicleLabel", "TEXT", true, 0));
        // Marked as the key, just as in the CREATE statement. AUTOINCREMENT itself is not part of
        // this description.
        _columnsAssignment.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAssignment = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAssignment = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAssignment = new TableInfo("Assignment", _columnsAssignment, _foreignKeysAssignment, _indicesAssignment);
        final TableInfo _existingAssignment = TableInfo.read(_db, "Assignment");
        if (! _infoAssignment.equals(_existingAssignment)) {
          throw new IllegalStateException("Migration didn't properly handle Assignment(com.sellero.driver.entities.Assignment).\n"
                  + " Expected:\n" + _infoAssignment + "\n"
                  + " Found:\n" + _existingAssignment);
        }
        final HashMap<String, TableInfo.Column> _columnsSsid = new HashMap<String, TableInfo.Column>(1);
        _columnsSsid.put("ssid", new TableInfo.Column("ssid", "TEXT", true, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSsid = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSsid = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSsid = new TableInfo("Ssid", _columnsSsid, _foreignKeysSsid, _indicesSsid);
        final TableInfo _existingSsid = TableInfo.read(_db, "Ssid");
        if (! _infoSsid.equals(_existingSsid)) {
          throw new IllegalStateException("Migration didn't properly handle Ssid(com.sellero.driver.entities.Ssid).\n"
                  + " Expected:\n" + _infoSsid + "\n"
                  + " Found:\n" + _existingSsid);
        }
        // The last table checked. If it passes, validation returns normally and the open
        // continues.
        final HashMap<String, TableInfo.Column> _columnsDallaDexApiKey = new HashMap<String, TableInfo.Column>(2);
        _columnsDallaDexApiKey.put("key", new TableInfo.Column("key", "TEXT", true, 0));
        _columnsDallaDexApiKey.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDallaDexApiKey = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDallaDexApiKey = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDallaDexApiKey = new TableInfo("DallaDexApiKey", _columnsDallaDexApiKey, _foreignKeysDallaDexApiKey, _indicesDallaDexApiKey);
        final TableInfo _existingDallaDexApiKey = TableInfo.read(_db, "DallaDexApiKey");
        if (! _infoDallaDexApiKey.equals(_existingDallaDexApiKey)) {
          // This entity lives in the dalladex package, unlike the others, which live under
          // entities.
          throw new IllegalStateException("Migration didn't properly handle DallaDexApiKey(com.sellero.driver.dalladex.DallaDexApiKey).\n"
                  + " Expected:\n" + _infoDallaDexApiKey + "\n"
                  + " Found:\n" + _existingDallaDexApiKey);
        }
      }
    }, "e752b8768e7eae37acd5e74ed47acb50", "46a33a6d7fdc03757c853ffaae7f595b");
    // The configuration carries the app context, the database file name from the Room
    // configuration, and the callback built above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory chosen in the Room configuration decides which SQLite open helper is used.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // The tracker is built with exactly the eleven table names created above. A table missing from
  // this list would not notify observers when it changes.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "User","Driver","Dvir","Defect","DefectCode","SubDefectCode","Vehicle","Message","Assignment","Ssid","DallaDexApiKey");
  }

  // Empties every entity table in one transaction and then reclaims file space. room_master_table
  // keeps its contents, and Assignment's sqlite_sequence entry is not reset, so ids keep counting
  // up.
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the deletes, checkpoint and VACUUM block
    // while they run.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // The transaction makes the eleven deletes all-or-nothing. If one throws,
    // setTransactionSuccessful is skipped and endTransaction rolls the rest back.
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `User`");
      _db.execSQL("DELETE FROM `Driver`");
      _db.execSQL("DELETE FROM `Dvir`");
      _db.execSQL("DELETE FROM `Defect`");
      _db.execSQL("DELETE FROM `DefectCode`");
      _db.execSQL("DELETE FROM `SubDefectCode`");
      _db.execSQL("DELETE FROM `Vehicle`");
      _db.execSQL("DELETE FROM `Message`");
      _db.execSQL("DELETE FROM `Assignment`");
      _db.execSQL("DELETE FROM `Ssid`");
      _db.execSQL("DELETE FROM `DallaDexApiKey`");
      // Reached only when every delete succeeded. Without it, endTransaction would roll back all
      // the deletes.
      super.setTransactionSuccessful();
    } finally {
      // Runs even when a delete threw, so the transaction is never left open.
      super.endTransaction();
      // Copies write-ahead log contents back into the main file before VACUUM. The returned cursor
      // is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. If a caller's outer transaction is still open, the
      // file is not compacted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Creates the DAO lazily with double-checked locking, so every caller gets the same
  // RoomDao_Impl.
  @Override
  public RoomDao getDao() {
    // The fast path takes no lock once the DAO exists.
    if (_roomDao != null) {
      return _roomDao;
    } else {
      // Two threads can both see null above. The lock together with the second check lets only one
      // of them construct the DAO.
      synchronized(this) {
        // Checked again under the lock, because another thread may have created the DAO while this
        // one waited.
        if(_roomDao == null) {
          _roomDao = new RoomDao_Impl(this);
        }
        return _roomDao;
      }
    }
  }
}
