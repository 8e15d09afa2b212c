package dalladex.lib;

/**
 * Plain holder for one recording's metadata. All fields are package-private.
 */
public class RecordedFileInfo {

    /**
     * name of file of recording.
     */
    String fileName;

    /**
     * size of file.
     */
    int fileSize;

    /**
     * number of frames in recording.
     */
    int frameCount;

    /**
     * timestamp of recording.
     */
    long timestamp;

}
