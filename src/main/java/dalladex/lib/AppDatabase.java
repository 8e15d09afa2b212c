package dalladex.lib;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import java.io.File;

public abstract class AppDatabase extends RoomDatabase {

    private static AppDatabase instance;

    abstract DataAccessObject recordDao();

    /**
     * The database file is named "raw_vid" and lives in the recording directory, not the app's
     * default database folder.
     */
    static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                String dbPath = MiscUtils.getRecordingDir(context)
                        + File.separator + "raw_vid";
                // Builds with the Context passed in; all later calls return this same instance.
                instance = Room.databaseBuilder(context, AppDatabase.class, dbPath).build();
            }
        }
        return instance;
    }
}
