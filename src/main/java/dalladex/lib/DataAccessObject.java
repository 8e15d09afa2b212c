package dalladex.lib;

/**
 * Entries are looked up and deleted by recording directory plus timestamp; getAll applies no
 * directory filter.
 */
public interface DataAccessObject {
    void insertRecordedFileInfo(RecordedFileInfo rawFileInfo);

    void deleteRecordedFileInfo(String recordingDir, long timestamp);

    RecordedFileInfo[] getAll();

    RecordedFileInfo[] getAllFilesInfo(String recordingDir);

    RecordedFileInfo getEventRawFileInfo(String recordingDir, long timestamp);
}
