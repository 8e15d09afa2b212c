/*
 * Package-wide mutable defaults. baseUrl is built once, at class load, from a system property
 * override and SdkGlobals.bucketName.
 */
package dalladex.lib;

final class Defaults {
    static boolean enabled = false;

    static int quality = 90;

    static int bufferLimit = 500000;
    static int chunkSize = 200000;

    static String baseUrl = System.getProperty("dalladex.lib.s3BaseUrl", "https://s3-us-west-2.amazonaws.com/") + SdkGlobals.bucketName + "/";
}
