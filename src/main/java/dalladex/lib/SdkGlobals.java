package dalladex.lib;

/**
 * Process-wide settings of the library read before any configuration is loaded.
 */
final class SdkGlobals {
    /**
     * Upload bucket used for Defaults.baseUrl at class load. RideMonitorService rebuilds that URL
     * once the account's bucket is known, so "null" only shows until then.
     */
    static String bucketName = "null";
    /**
     * In debug mode a reader blocked in FrameRingBuffer2.read gives up once exitCode is negative.
     */
    static boolean debugEnabled = false;
    static int exitCode = 0;
}
