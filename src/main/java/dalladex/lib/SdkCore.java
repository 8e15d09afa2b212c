package dalladex.lib;

/**
 * Handle to the detection core used by VideoDecodeThread. The decode thread only keeps a
 * reference to it; no member is used.
 */
final class SdkCore {
}
