/*
 * Reads and writes rows of the recorded_files table through Room, converting each row to and from
 * a RecordedFileInfo. The constructor builds an insertion adapter and a shared delete statement
 * once per database. Insert and delete run inside a transaction that is marked successful only
 * after the statement completes. The three queries take a pooled RoomSQLiteQuery, bind their
 * arguments, walk the Cursor and hand the cursor and query back in a finally block. Fields map to
 * columns as frameCount to id, fileName to trip_doc_name, timestamp to start_ts and fileSize to
 * dvr.
 */
package dalladex.lib;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

public class DataAccessObject_Impl implements DataAccessObject {
    private final RoomDatabase __db;
    /**
     * Compiled insert statement reused by insertRecordedFileInfo; it binds one RecordedFileInfo
     * per call.
     */
    private final EntityInsertionAdapter __insertionAdapterOfRecordedFileInfo;
    /**
     * Pooled DELETE statement; every use must pair acquire with release so the statement can be
     * handed out again.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteRecordedFileInfo;
    public DataAccessObject_Impl(RoomDatabase db) {
        this.__db = db;
        this.__insertionAdapterOfRecordedFileInfo = new EntityInsertionAdapter<RecordedFileInfo>(db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns a frameCount of 0 into NULL for the id column, so an object
                // left at 0 stores NULL there rather than 0. OR ABORT makes a constraint clash
                // fail the statement, which surfaces as an exception from insert.
                return "INSERT OR ABORT INTO `recorded_files`(`id`,`trip_doc_name`,`start_ts`,`dvr`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, RecordedFileInfo value) {
                // Parameter indexes follow the column list: 1 id, 2 trip_doc_name, 3 start_ts, 4
                // dvr.
                stmt.bindLong(1, value.frameCount);
                // A null fileName is stored as SQL NULL.
                if (value.fileName == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.fileName);
                }
                stmt.bindLong(3, value.timestamp);
                stmt.bindLong(4, value.fileSize);
            }
        };
        this.__preparedStmtOfDeleteRecordedFileInfo = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                // Placeholder 1 is the start timestamp and placeholder 2 the document name,
                // matching the bind order in deleteRecordedFileInfo.
                final String _query = "DELETE FROM recorded_files WHERE start_ts = ? AND trip_doc_name = ?";
                return _query;
            }
        };
    }

    @Override
    public void insertRecordedFileInfo(RecordedFileInfo frame) {
        // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // insert back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfRecordedFileInfo.insert(frame);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteRecordedFileInfo(String docName, long ts) {
        // acquire hands out the shared compiled statement; it is released only after the
        // transaction has ended.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRecordedFileInfo.acquire();
        __db.beginTransaction();
        try {
            int _argIndex = 1;
            // ts goes to index 1 even though it is the second parameter, because the SQL lists
            // start_ts first.
            _stmt.bindLong(_argIndex, ts);
            _argIndex = 2;
            // With a null docName the condition trip_doc_name = NULL is never true in SQL, so
            // nothing is deleted.
            if (docName == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, docName);
            }
            // Every row matching both values is removed; zero matches is not an error.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Released in finally so the statement returns to the pool even when the delete
            // throws.
            __preparedStmtOfDeleteRecordedFileInfo.release(_stmt);
        }
    }

    @Override
    public RecordedFileInfo[] getAll() {
        final String _sql = "SELECT * FROM recorded_files";
        // The query has no placeholders, so it is acquired with zero bind slots.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            // getColumnIndexOrThrow throws IllegalArgumentException if the result lacks a column,
            // instead of reading a wrong index.
            final int _cursorIndexOfFrameCount = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("trip_doc_name");
            final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("start_ts");
            final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("dvr");
            // The array is sized from the row count up front, so an empty table gives a
            // zero-length array, never null.
            final RecordedFileInfo[] _result = new RecordedFileInfo[_cursor.getCount()];
            int _index = 0;
            while(_cursor.moveToNext()) {
                final RecordedFileInfo _item;
                _item = new RecordedFileInfo();
                final int _tmpFrameCount;
                _tmpFrameCount = _cursor.getInt(_cursorIndexOfFrameCount);
                _item.frameCount = _tmpFrameCount;
                final String _tmpFileName;
                _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
                _item.fileName = _tmpFileName;
                final long _tmpTimestamp;
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                _item.timestamp = _tmpTimestamp;
                final int _tmpFileSize;
                // dvr is read as an int into fileSize, while the insert side binds it with
                // bindLong.
                _tmpFileSize = _cursor.getInt(_cursorIndexOfFileSize);
                _item.fileSize = _tmpFileSize;
                _result[_index] = _item;
                _index ++;
            }
            return _result;
        } finally {
            // Closing the cursor before releasing the query frees the database resources and
            // returns the query object to Room's pool.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public RecordedFileInfo[] getAllFilesInfo(String docName) {
        // Rows for one document come back in ascending start_ts order, earliest first.
        final String _sql = "SELECT * FROM recorded_files WHERE trip_doc_name = ? ORDER BY start_ts ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null docName binds NULL, which matches no row, so the result is an empty array.
        if (docName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, docName);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfFrameCount = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("trip_doc_name");
            final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("start_ts");
            final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("dvr");
            final RecordedFileInfo[] _result = new RecordedFileInfo[_cursor.getCount()];
            int _index = 0;
            while(_cursor.moveToNext()) {
                final RecordedFileInfo _item;
                _item = new RecordedFileInfo();
                final int _tmpFrameCount;
                _tmpFrameCount = _cursor.getInt(_cursorIndexOfFrameCount);
                _item.frameCount = _tmpFrameCount;
                final String _tmpFileName;
                _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
                _item.fileName = _tmpFileName;
                final long _tmpTimestamp;
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                _item.timestamp = _tmpTimestamp;
                final int _tmpFileSize;
                _tmpFileSize = _cursor.getInt(_cursorIndexOfFileSize);
                _item.fileSize = _tmpFileSize;
                _result[_index] = _item;
                _index ++;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public RecordedFileInfo getEventRawFileInfo(String docName, long ts) {
        // dvr = 0 limits the lookup to rows whose dvr column is zero, on top of the document name
        // and start timestamp.
        final String _sql = "SELECT * FROM recorded_files WHERE trip_doc_name = ? AND start_ts = ? AND dvr = 0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (docName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, docName);
        }
        _argIndex = 2;
        // Bind order follows this SQL: name at 1, timestamp at 2, the reverse of the delete
        // statement.
        _statement.bindLong(_argIndex, ts);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfFrameCount = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("trip_doc_name");
            final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("start_ts");
            final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("dvr");
            final RecordedFileInfo _result;
            // Only the first row is read; with several matches and no ORDER BY, which one comes
            // first is up to SQLite.
            if(_cursor.moveToFirst()) {
                _result = new RecordedFileInfo();
                final int _tmpFrameCount;
                _tmpFrameCount = _cursor.getInt(_cursorIndexOfFrameCount);
                _result.frameCount = _tmpFrameCount;
                final String _tmpFileName;
                _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
                _result.fileName = _tmpFileName;
                final long _tmpTimestamp;
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                _result.timestamp = _tmpTimestamp;
                final int _tmpFileSize;
                _tmpFileSize = _cursor.getInt(_cursorIndexOfFileSize);
                _result.fileSize = _tmpFileSize;
            } else {
                // No matching row, including the null-docName case, yields null rather than an
                // empty object.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
