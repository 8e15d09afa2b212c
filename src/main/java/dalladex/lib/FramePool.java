package dalladex.lib;

import android.media.MediaCodecInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fixed pool of preallocated frame buffers. A slotStates value of -1 marks a free slot and 1 a
 * filled one, slotKeys holds the token that release() matches on, and usedCount counts the filled
 * slots.
 */
final class FramePool {

    int capacity;
    private byte[][] buffers = null;
    byte[] slotStates = null;
    private int[] slotKeys = null;
    private final Object lock = new Object();
    private String[] slotTags = null;
    private int width;
    private int height;
    private int bufferLength;
    private AtomicInteger usedCount = null;
    private byte[] tempBuffer = null;
    boolean tempUnallocated = true;
    private File dumpFile = null;
    private FileOutputStream dumpStream = null;
    int colorFormat = -1;

    /**
     * Capacity must be positive. Every buffer is allocated here at bufferLength bytes, so the
     * whole pool is capacity * bufferLength bytes; for example, 4 slots of 1,382,400 bytes take
     * about 5.5 MB.
     */
    FramePool(int capacity, int bufferLength, int width, int height) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("incorrect param");
        } else {
            this.capacity = capacity;
            this.bufferLength = bufferLength;
            this.buffers = new byte[capacity][this.bufferLength];
            this.slotKeys = new int[capacity];
            this.slotTags = new String[capacity];
            this.usedCount = new AtomicInteger(0);
            this.slotStates = new byte[capacity];
            this.width = width;
            this.height = height;

            // -1 is the free marker that acquire() scans for, so every slot starts out free.
            for (int i = 0; i < this.capacity; i++) {
                this.slotStates[i] = -1;
            }

        }
    }

    /**
     * Writes one frame into output as a full Y plane followed by two-byte chroma pairs. The
     * colorFormat value picks the source layout: 21, 19, 20, or any other value. fHeight is the
     * number of bytes read per source row, fWidth is the output row stride, fLength is the row
     * count, and yPlaneTop is the source row count used to locate the source chroma.
     */
    private void convertLayout(ByteBuffer input, byte[] output, int fHeight, int fWidth, int fLength, byte[] scratch, int yPlaneTop, byte direction) {
        int col;
        int yPlaneLen;
        int u;
        if (this.colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
            col = 0;

            // Copies fLength * 3 / 2 rows, which are the luma rows plus half as many chroma rows.
            // For example, 720 rows gives 1080 copies.
            for (u = fLength * 3 >> 1; col < u; ++col) {
                input.get(output, col * fWidth, fHeight);
            }
        } else {
            if (this.colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                // The source is planar. Y, U and V rows are gathered into scratch first, and then
                // U and V are interleaved behind the Y plane.
                if (scratch != null) {
                    for (col = 0; col < fLength; ++col) {
                        input.get(scratch, col * fWidth, fHeight);
                    }

                    // Size of the Y plane in the output; for example, 720 * 1280 = 921,600.
                    yPlaneLen = fLength * fWidth;
                    System.arraycopy(scratch, 0, output, 0, yPlaneLen);
                    ((Buffer) input).position(yPlaneTop * fWidth);

                    for (col = 0; col < fLength >> 1; ++col) {
                        input.get(scratch, yPlaneLen + col * (fWidth >> 1), fHeight >> 1);
                    }

                    ((Buffer) input).position(yPlaneTop * fWidth + (yPlaneTop >> 1) * (fWidth >> 1));
                    // Start of the V samples in scratch, placed after the U rows at half stride.
                    // For example, 921,600 + 360 * 640 = 1,152,000.
                    u = yPlaneLen + (fLength >> 1) * (fWidth >> 1);

                    for (col = 0; col < fLength >> 1; ++col) {
                        input.get(scratch, u + col * (fWidth >> 1), fHeight >> 1);
                    }

                    // The interleaved chroma region is half the Y size, and each step writes one U
                    // byte and one V byte.
                    int interleaveLen = yPlaneLen >> 1;

                    for (col = 0; col < interleaveLen; col += 2) {
                        output[yPlaneLen + col] = scratch[yPlaneLen + col / 2];
                        output[yPlaneLen + col + 1] = scratch[u + col / 2];
                    }
                } else {
                    // When the source row length equals the output stride, the rows are contiguous
                    // and one bulk copy covers the whole Y plane.
                    if (fWidth == fHeight) {
                        input.get(output, 0, fWidth * fLength);
                    } else {
                        for (col = 0; col < fLength; ++col) {
                            input.get(output, col * fWidth, fHeight);
                        }
                    }

                    // col is reused as a flag here. With a nonzero direction, each U/V pair is
                    // copied once. With direction 0, every fourth pair is read and written four
                    // times.
                    col = direction == 0 ? 1 : 0;
                    // tempBuffer is created once from the first call's sizes and shared by every
                    // format branch. Later calls reuse it unchanged, so they must not need more
                    // room.
                    if (this.tempUnallocated) {
                        // Half the source luma area; for example, 720 * 1280 / 2 = 460,800.
                        this.tempBuffer = new byte[yPlaneTop * fHeight >> 1];
                        this.tempUnallocated = false;
                    }

                    // Source chroma begins right after yPlaneTop rows of fHeight bytes.
                    int chromaStart = yPlaneTop * fHeight;
                    ((Buffer) input).position(chromaStart);
                    input.get(this.tempBuffer, 0, chromaStart >> 1);
                    u = 0;
                    int uvStart = fLength * fWidth;
                    // The source V plane follows a U plane of (yPlaneTop / 2) * (fHeight / 2)
                    // bytes; for example, 360 * 640 = 230,400.
                    int vOffset = (yPlaneTop >> 1) * (fHeight >> 1);
                    yPlaneLen = uvStart >> 1;
                    int w;
                    if (col == 0) {
                        for (w = 0; w < yPlaneLen; w += 2) {
                            output[uvStart + w] = this.tempBuffer[u];
                            output[uvStart + w + 1] = this.tempBuffer[vOffset + u];
                            ++u;
                        }
                    } else {
                        for (w = 0; w < yPlaneLen; w += 8) {
                            byte uSample = this.tempBuffer[u];
                            byte vSample = this.tempBuffer[vOffset + u];
                            output[uvStart + w] = uSample;
                            output[uvStart + w + 1] = vSample;
                            output[uvStart + w + 2] = uSample;
                            output[uvStart + w + 3] = vSample;
                            output[uvStart + w + 4] = uSample;
                            output[uvStart + w + 5] = vSample;
                            output[uvStart + w + 6] = uSample;
                            output[uvStart + w + 7] = vSample;
                            u += 4;
                        }
                    }
                }
            } else if (this.colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar) {
                // The source is packed in 6-byte groups: four luma bytes followed by a chroma
                // pair. Each source row of fHeight * 3 / 2 bytes lands at a stride of fWidth * 3 /
                // 2.
                if (scratch != null) {
                    for (col = 0; col < fLength; ++col) {
                        input.get(scratch, col * ((fWidth >> 1) + fWidth), fHeight + (fHeight >> 1));
                    }

                    col = 0;
                    int ySize = fLength * fWidth;
                    // A full frame is ySize * 3 / 2 bytes. For example, 921,600 bytes of Y gives
                    // 1,382,400 bytes, which is 230,400 groups.
                    yPlaneLen = ySize * 3 >> 1;
                    int video = 0;
                    u = 0;

                    while (col < yPlaneLen) {
                        output[u] = scratch[col];
                        output[u + 1] = scratch[col + 1];
                        output[u + 2] = scratch[col + 2];
                        output[u + 3] = scratch[col + 3];
                        output[ySize + video] = scratch[col + 4];
                        output[ySize + video + 1] = scratch[col + 5];
                        col += 6;
                        video += 2;
                        u += 4;
                    }
                } else {
                    yPlaneLen = fLength * fWidth;
                    col = yPlaneLen * 3 >> 1;
                    if (this.tempUnallocated) {
                        this.tempBuffer = new byte[col];
                        this.tempUnallocated = false;
                    }

                    input.get(this.tempBuffer, 0, col);
                    int src = 0;
                    u = 0;
                    int uvIndex = 0;

                    while (src < col) {
                        output[u] = this.tempBuffer[src];
                        output[u + 1] = this.tempBuffer[src + 1];
                        output[u + 2] = this.tempBuffer[src + 2];
                        output[u + 3] = this.tempBuffer[src + 3];
                        output[yPlaneLen + uvIndex] = this.tempBuffer[src + 4];
                        output[yPlaneLen + uvIndex + 1] = this.tempBuffer[src + 5];
                        src += 6;
                        uvIndex += 2;
                        u += 4;
                    }
                }
            } else if (scratch != null) {
                for (col = 0; col < fLength; ++col) {
                    input.get(scratch, col * ((fWidth >> 1) + fWidth), fHeight + (fHeight >> 1));
                }

                col = 0;
                int ySize = fLength * fWidth;
                yPlaneLen = ySize * 3 >> 1;
                u = 0;
                int outIndex = 0;

                while (col < yPlaneLen) {
                    output[outIndex] = scratch[col];
                    output[outIndex + 1] = scratch[col + 1];
                    output[outIndex + 2] = scratch[col + 2];
                    output[outIndex + 3] = scratch[col + 3];
                    output[ySize + u] = scratch[col + 5];
                    output[ySize + u + 1] = scratch[col + 4];
                    col += 6;
                    u += 2;
                    outIndex += 4;
                }
            } else {
                int ySize = fLength * fWidth;
                yPlaneLen = ySize * 3 >> 1;
                if (this.tempUnallocated) {
                    this.tempBuffer = new byte[yPlaneLen];
                    this.tempUnallocated = false;
                }

                input.get(this.tempBuffer, 0, yPlaneLen);
                col = 0;
                u = 0;
                int outIndex = 0;

                while (col < yPlaneLen) {
                    byte[] temp = this.tempBuffer;
                    output[outIndex] = temp[col];
                    output[outIndex + 1] = temp[col + 1];
                    output[outIndex + 2] = temp[col + 2];
                    output[outIndex + 3] = temp[col + 3];
                    output[ySize + u] = temp[col + 5];
                    output[ySize + u + 1] = temp[col + 4];
                    col += 6;
                    u += 2;
                    outIndex += 4;
                }
            }
        }

    }

    /**
     * Copies a frame into the lowest free slot and tags it with the token and type. outResult[0]
     * is set to 1 when the frame is stored, 2 when no slot is free, and -1 when the frame is wider
     * than the pool. The returned array is the slot's own buffer; it is not a copy.
     */
    final byte[] acquire(ByteBuffer input, int token, String videoType, int[] outResult, int yPlaneLen, byte[] scratch, int videoFrameWidth, int videoFrameHeight, byte direction) {
        outResult[0] = 0;
        byte[] result = null;
        int slot = -1;
        // A compare-and-set with equal values only tests whether the count equals capacity and
        // leaves it unchanged.
        if (this.usedCount.compareAndSet(this.capacity, this.capacity)) {
            outResult[0] = 2;
            return null;
        } else {
            int slotId;
            for (slotId = 0; slotId < this.capacity; ++slotId) {
                if (this.slotStates[slotId] == -1) {
                    slot = slotId;
                    break;
                }
            }
            if (slot != -1) {
                int colActual = this.width;
                // Only frames wider than the pool width are turned away. Narrower or short frames
                // go through convertLayout.
                if ((videoFrameWidth != colActual || yPlaneLen < this.bufferLength) && videoFrameWidth > colActual) {
                    outResult[0] = -1;
                    return null;
                }

                // In this fast path the frame already matches the output layout, so bufferLength
                // bytes are copied straight in.
                if (this.colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar && videoFrameWidth == colActual && yPlaneLen >= this.bufferLength) {
                    input.get(this.buffers[slot], 0, this.bufferLength);
                } else {
                    this.convertLayout(input, this.buffers[slot], videoFrameWidth, this.width, this.height, scratch, videoFrameHeight, direction);
                }

                result = this.buffers[slot];
                // Slot fields and the count change together under the lock, and notifyAll wakes
                // any thread waiting in release().
                synchronized (this.lock) {
                    this.slotKeys[slot] = token;
                    this.slotTags[slot] = videoType;
                    this.slotStates[slot] = 1;
                    this.usedCount.incrementAndGet();
                    lock.notifyAll();
                }
                outResult[0] = 1;
            } else {
                outResult[0] = 2;
            }
            return result;
        }
    }

    /**
     * Frees the slot whose key equals slotId, which is the token given to acquire() and not an
     * index. Returns 0 when a slot is freed, and -1 when no slot matches or when blocking is true
     * while no slot is in use.
     */
    final int release(int slotId, boolean blocking) throws InterruptedException {
        // Wait until at least one slot is in use, unless the caller asked not to wait
        synchronized (this.lock) {
            while (this.usedCount.compareAndSet(0, 0)) {
                if (blocking) {
                    return -1;
                }

                this.lock.wait();
            }
        }

        int resultCode = 0;
        int slot = -1;
        for (int i = 0; i < this.capacity; ++i) {
            if (this.slotKeys[i] == slotId) {
                slot = i;
                break;
            }
        }

        if (slot != -1) {
            synchronized (this.lock) {
                // The key is reset to -1 so the freed token no longer matches this slot.
                this.slotKeys[slot] = -1;
                this.slotStates[slot] = -1;
                this.usedCount.decrementAndGet();
                lock.notifyAll();
            }
        } else {
            resultCode = -1;
        }

        return resultCode;
    }

    final synchronized int getUsedCount() {
        return this.usedCount.get();
    }
}
