package dalladex.lib;

import java.io.File;

/**
 * Readies the storage an event report writes into: the sensor buffer of the event is saved under
 * AppConfig.dataDir, which must exist before the file is opened.
 */
final class EventPreparer {
    private EventPreparer() {
    }

    static void prepare() {
        if (AppConfig.dataDir != null) {
            File dir = new File(String.valueOf(AppConfig.dataDir));
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }
        }
    }
}
