/*
 * A fixed ring of frame slots. write converts a camera frame into the next slot's byte array and
 * stores its metadata in parallel arrays at the same index; read waits on lock until pendingCount
 * is non-zero and returns the slot at readPos. Writes count as pending only after seek sets ready
 * and places readPos relative to writePos, and stop clears that again. pendingCount rises in write
 * and falls only in release, so each read is paired with a release. firstFill and overflow track
 * whether every slot has been written since construction or rearm.
 */
package dalladex.lib;

import android.graphics.ImageFormat;
import android.media.MediaCodecInfo;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

final class FrameRingBuffer2 {
    private int capacity = 0;
    private byte[][] buffers = null;
    private int [] frameIds = null;
    private int bufferSize = 0;
    final Object lock = new Object();
    /**
     * Id of the last frame that read returned. A slot with a lower id is refused, so ids must not
     * decrease between reads.
     */
    private int lastReadId = -1;
    private int readPos = 0;
    private AtomicBoolean ready = null;
    private boolean firstFill = true;
    boolean active = true;
    private AppState processor = null;

    boolean started = false;

    private String[] tags = null;
    private float[] valuesA = null;
    private float[] valuesB = null;
    private float[] valuesC = null;
    private float[] valuesD = null;
    private boolean[] flags = null;
    private float[] valuesE = null;
    private float[] valuesF = null;
    private float[] valuesG = null;
    private long[] timestamps = null;
    private int mode = -1;

    private void reset() {
        started = true;

        firstFill = true;
        overflow = false;
        for(int i = 0; i < capacity; ++i) {
            frameIds[i] = -1;
            timestamps[i] = -1L;
        }
    }

    /**
     * slotCount must be positive, or IllegalArgumentException is thrown. Every slot gets its own
     * size-byte array, which must hold a whole converted frame.
     */
    FrameRingBuffer2(int slotCount, int size, AppState processor, int writeMode)
    {
        this.capacity = slotCount;
        this.bufferSize = size;
        mode = writeMode;

        if(ready == null) ready = new AtomicBoolean(false);

        if(pendingCount == null) pendingCount = new AtomicInteger(0);

        this.processor = processor;

        if(capacity > 0) {
            buffers = new byte[capacity][bufferSize];
        } else {
            throw new IllegalArgumentException("incorrect param");
        }
        frameIds = new int[capacity];

        tags = new String[capacity];
        valuesA = new float[capacity];
        valuesB = new float[capacity];
        valuesC = new float[capacity];
        valuesD = new float[capacity];
        flags = new boolean[capacity];
        valuesE = new float[capacity];
        valuesF = new float[capacity];
        valuesG = new float[capacity];
        timestamps = new long[capacity];

        reset();
    }

    private int writePos = 0;
    private AtomicInteger pendingCount = null;
    private boolean overflow = false;
    private int refillLeft = 0;
    final boolean isFinished() {
        return !active || overflow;
    }
    /**
     * Returns 1 after storing a frame and -1 when started is false. Returns 2, writing nothing,
     * when the reader already has capacity frames pending.
     */
    final int write(byte[] data, int id, String showText, float ts, float speed, float speedBump, float acc, boolean resultReady, float lat, float lng, float gpsBear, long gpsTimestamp, int srcFmt, byte[] srcBuffer2, int bufferDegree) {
        int ret = 1;
        // The fill test runs before this frame is stored. With 3 slots, writes of ids 1, 2 and 3
        // fill the ring, and overflow is set at the start of the fourth call, which still writes.
        if(firstFill) {
            boolean filled = refillLeft == 0;
            for(int i = 0; i < frameIds.length; ++i) {
                if(frameIds[i] == -1) {
                    filled = false;
                    break;
                }
            }
            if(filled) {
                firstFill = false;
                // every slot has been written once
                overflow = true;
            }
        }

        if(!started) return -1;
        // full capacity
        if(ready.compareAndSet(true, true) && pendingCount.compareAndSet(capacity, capacity)) {
            return 2;
        }

        byte[] dstBuffer = buffers[writePos];

        // When convertMode is -1, no pixels are copied and only the metadata below is stored.
        // Otherwise srcFmt and the converter's sensorOrientation pick the branch, which leaves a
        // layout number from 1 to 4 in converter.orientation.
        if(processor.convertMode != -1) {
            boolean swap = false;
            if(SdkGlobals.debugEnabled) {
                swap = true;
            }

            YuvFrameConverter converter = processor.frameConverter;

            if(srcFmt == ImageFormat.NV21) {

                if (converter.sensorOrientation == 21) {
                    converter.orientation = 1;
                    converter.rotateInterleavedUv(data, dstBuffer, bufferDegree);
                } else if(converter.sensorOrientation == 19) {
                    converter.orientation = 2;
                    converter.rotatePlanarChroma(data, dstBuffer, bufferDegree);
                } else if(converter.sensorOrientation == 20) {
                    converter.orientation = 3;
                    // Without swapChroma, the rotated frame passes through converter.frameBuffer
                    // and is then packed into the slot; with it, the rotation writes straight into
                    // the slot.
                    if(!converter.swapChroma) {
                        converter.rotatePlanarChroma(data, converter.frameBuffer, bufferDegree);
                        converter.packNv21(converter.frameBuffer, dstBuffer, bufferDegree);
                    } else {
                        converter.rotatePlanarChroma(data, dstBuffer, bufferDegree);
                    }
                } else {
                    converter.orientation = 4;
                    if(!converter.swapChroma) {
                        converter.rotatePlanarChroma(data, converter.frameBuffer, bufferDegree);
                        converter.packNv12(converter.frameBuffer, dstBuffer, bufferDegree);
                    } else {
                        converter.rotatePlanarChroma(data, dstBuffer, bufferDegree);
                    }
                }

            }
            else if ((converter.sensorOrientation == 21) && (srcFmt == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
                converter.orientation = 1;
                converter.rotateInterleavedUv(data, dstBuffer, bufferDegree);
            } else if ((converter.sensorOrientation == 19) && (srcFmt == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
                converter.orientation = 2;
                converter.rotatePlanarChroma(data, dstBuffer, bufferDegree);
            } else if ((converter.sensorOrientation == 20) && (srcFmt == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
                converter.orientation = 3;
                if(!converter.swapChroma) {
                    converter.rotatePlanarChroma(data, converter.frameBuffer, bufferDegree);
                    converter.packNv21(converter.frameBuffer, dstBuffer, bufferDegree);
                } else {
                    converter.rotatePlanarChroma(data, dstBuffer, bufferDegree);
                }
            } else if ((converter.sensorOrientation == 39 || converter.sensorOrientation == 2130706688) && (srcFmt == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
                converter.orientation = 4;
                if(!converter.swapChroma) {
                    converter.rotatePlanarChroma(data, converter.frameBuffer, bufferDegree);

                    converter.packNv12(converter.frameBuffer, dstBuffer, bufferDegree);
                } else {
                    converter.rotatePlanarChroma(data, dstBuffer, bufferDegree);
                }
            } else if((converter.sensorOrientation == 19) && (srcFmt == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) {
                converter.orientation = 2;
                // source chroma planes start right after the source luma plane
                int srcPos = converter.sourceWidth * converter.sourceHeight;
                int size;
                int widthDelta;
                int togoAfterOneLine;
                boolean swapChroma;
                // bufferDegree 2 selects the output dimensions and uses orientationSupported as
                // the chroma switch. Any other value uses width, height and swapChroma.
                if(bufferDegree == 2) {
                    size = converter.outputWidth * converter.outputHeight;
                    // Source 1280x960 to 640x480 gives widthDelta 2 and togoAfterOneLine 1280, one
                    // source row skipped per kept row.
                    widthDelta = converter.sourceWidth / converter.outputWidth;
                    togoAfterOneLine = (converter.sourceHeight / converter.outputHeight - 1) * converter.sourceWidth;
                    swapChroma = converter.orientationSupported;
                } else {
                    size = converter.width * converter.height;
                    widthDelta = converter.sourceWidth / converter.width;
                    togoAfterOneLine = (converter.sourceHeight / converter.height - 1) * converter.sourceWidth;
                    swapChroma = converter.swapChroma;
                }

                converter.converter.downsample(data, dstBuffer, bufferDegree);

                // offset from the first chroma plane to the second one
                int vYmove = srcPos >> 2;
                // The luma size is a multiple of uvWidth, so srcPos % uvWidth is 0 exactly at each
                // source chroma row start.
                int uvWidth = converter.sourceWidth >> 1;

                // Writes size/16 bytes to each of two regions after the luma, stepping two samples
                // at a time. When debugEnabled is set and bufferDegree is not 2, the two regions
                // trade places.
                if(swapChroma) {
                    int uvStart = size >> 4;
                    int end = size + uvStart;
                    for(int i = size; i < end; ++i) {
                        if(swap && bufferDegree != 2) {
                            dstBuffer[i + uvStart] = data[srcPos];
                            dstBuffer[i] = data[srcPos + vYmove];
                        } else {
                            dstBuffer[i + uvStart] = data[srcPos + vYmove];
                            dstBuffer[i] = data[srcPos];
                        }

                        srcPos += widthDelta << 1;
                        if(srcPos % uvWidth == 0) {
                            srcPos = srcPos + togoAfterOneLine + (togoAfterOneLine >> 1);
                        }
                    }
                } else {
                    // Two quarter-size planes follow the luma. In the 640x480 example: size
                    // 307200, so the planes end at 460800. srcPos starts at 1228800, vYmove is
                    // 307200, and after every 320 samples the row start skips 640 bytes, which
                    // drops every other source chroma row.
                    int uvStart = size >> 2;
                    int end = size + uvStart;
                    for(int i = size; i < end; ++i) {
                        dstBuffer[i + uvStart] = data[srcPos + vYmove];
                        dstBuffer[i] = data[srcPos];

                        srcPos += widthDelta;
                        if(srcPos % uvWidth == 0) {
                            srcPos += togoAfterOneLine >> 1;
                        }
                    }
                }
            } else if ((converter.sensorOrientation == 20) && (srcFmt == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar)) {
                converter.orientation = 3;
                if(!converter.swapChroma) {
                    converter.rotatePlanarChroma(srcBuffer2, converter.frameBuffer, bufferDegree);
                    converter.packNv21(converter.frameBuffer, dstBuffer, bufferDegree);
                } else {
                    converter.rotatePlanarChroma(srcBuffer2, dstBuffer, bufferDegree);
                }
            } else if ((converter.sensorOrientation == 39) && (srcFmt == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar)) {
                converter.orientation = 4;
                if (!converter.swapChroma) {
                    converter.rotatePlanarChroma(srcBuffer2, converter.frameBuffer, bufferDegree);
                    converter.packNv12(converter.frameBuffer, dstBuffer, bufferDegree);
                } else {
                    converter.rotatePlanarChroma(srcBuffer2, dstBuffer, bufferDegree);
                }
            } else if ((converter.sensorOrientation == 2130706688) && (srcFmt == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)) {
                converter.orientation = 4;
                if (!converter.swapChroma) {
                    converter.rotatePlanarChroma(srcBuffer2, converter.frameBuffer, bufferDegree);
                    converter.packNv12(converter.frameBuffer, dstBuffer, bufferDegree);
                } else {
                    converter.rotatePlanarChroma(srcBuffer2, dstBuffer, bufferDegree);
                }
            }

            // If no branch matched, converter.orientation keeps its earlier value.
            processor.lastOrientation = converter.orientation;
        }

        frameIds[writePos] = id;

        tags[writePos] = showText;
        valuesA[writePos] = ts;
        valuesB[writePos] = speed;
        valuesC[writePos] = speedBump;
        valuesD[writePos] = acc;
        flags[writePos] = resultReady;
        valuesE[writePos] = lat;
        valuesF[writePos] = lng;
        valuesG[writePos] = gpsBear;
        timestamps[writePos] = gpsTimestamp;
        writePos = (writePos + 1) % capacity;
        if(refillLeft > 0) --refillLeft;

        // Frames written before seek or after stop are stored but never counted, so read cannot
        // see them.
        if(ready.compareAndSet(true, true)) {
            pendingCount.incrementAndGet();

            // signal
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        return ret;
    }

    /**
     * Slot ids are not cleared here. refillLeft therefore holds overflow off until capacity more
     * frames are written.
     */
    final void rearm() {
        // re-active
        overflow = false;
        firstFill = true;
        refillLeft = capacity;
    }

    /**
     * With 10 slots, writePos 4 and offset 7: readPos becomes 1 and 3 frames are pending. An
     * offset of 0 leaves nothing pending.
     */
    final void seek(int offset) {
        readPos = (offset + writePos) % capacity;
        int left = (writePos - readPos + capacity) % capacity;
        pendingCount.set(left);
        ready.set(true);
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    final void stop() {
        ready.set(false);
        pendingCount.set(0);
        lastReadId = -1;
    }

    /**
     * Returns -1 only while active with frames pending and the slot at readPos is unwritten, null
     * or older than lastReadId. Otherwise it returns 1.
     */
    final int checkReadable() {
        if(active && !pendingCount.compareAndSet(0, 0)) {
            if(frameIds[readPos] < lastReadId || frameIds[readPos] == -1 || buffers[readPos] == null) {
                return -1;
            } else {
                return 1;
            }
        } else {
            return 1;
        }
    }

    /**
     * Returns the slot's own byte array, not a copy, and fills element 0 of each out array.
     */
    final byte[] read(int[] id, String[] showText, float[] ts, float[] speed, float[] speedBump, float[] acc, boolean[] calibrated, float []lat, float[] lng, float[] gpsBear, long[] gpsTimestamp) throws InterruptedException {

        // The count is checked again inside the lock because write increments it before locking to
        // notify. A frame that arrives between the two checks therefore skips the wait.
        while (pendingCount.compareAndSet(0, 0)) {

                // wait for data
                if(SdkGlobals.debugEnabled) {
                    // A negative exitCode is only seen before a wait, not while blocked.
                    if(SdkGlobals.exitCode < 0) {
                        return null;
                    }
                }

                synchronized (lock) {
                    if(pendingCount.compareAndSet(0, 0)) {
                        lock.wait();
                    }
                }

        }

        // A stale or empty slot yields null without moving readPos or lowering pendingCount, so
        // the next read sees the same slot.
        if(frameIds[readPos] >= lastReadId && frameIds[readPos] != -1)
        {
            lastReadId = frameIds[readPos];
            id[0] = frameIds[readPos];
            showText[0] = tags[readPos];
            ts[0] = valuesA[readPos];
            speed[0] = valuesB[readPos];
            speedBump[0] = valuesC[readPos];
            acc[0] = valuesD[readPos];
            calibrated[0] = flags[readPos];
            lat[0] = valuesE[readPos];
            lng[0] = valuesF[readPos];
            gpsBear[0] = valuesG[readPos];
            byte[] ret = buffers[readPos];
            gpsTimestamp[0] = timestamps[readPos];
            readPos = (readPos + 1) % capacity;
            return ret;

        }
        else return null;
    }

    /**
     * Call this once per frame from read, after its array is no longer used. Until then, the
     * writer's full check keeps that slot from being overwritten.
     */
    final void release() {
        pendingCount.decrementAndGet();
    }
}
