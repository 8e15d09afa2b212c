package dalladex.lib;

/**
 * Shared state of one encoder session. Threads that wait for codec buffers wait on syncLock, and
 * EncoderThread wakes them when it recovers from a codec failure.
 */
final class CodecSession {
    final Object syncLock = new Object();
}
