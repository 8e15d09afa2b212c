/*
 * Downscales YUV 4:2:0 frames from a MediaCodec input ByteBuffer into a caller's byte array at
 * targetWidth by targetHeight. convert first copies the input into the internal outputBuffer as a
 * packed frame, dropping per-row stride padding when padded is set. It then takes the luma through
 * downsample, and the chroma through downsampleChroma for semi-planar input or through an inline
 * loop for planar input. When outputFormat asks for semi-planar output from planar input, the
 * chroma is re-interleaved using outputBuffer as scratch. Callers set inputFormat, outputFormat,
 * inputStride, sliceHeight and padded before calling convert. The scaling steps use integer ratios
 * such as width / targetWidth, so ratios that are not whole numbers are truncated.
 */
package dalladex.lib;

import android.media.MediaCodecInfo;
import android.util.SparseArray;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

final class YuvConverter {
    private byte mode;
    byte[] outputBuffer;
    int width;
    int height;
    private int cropWidth;
    private int cropHeight;
    private boolean filterCrop;
    private byte secondaryMode;
    private int paddingOffset;
    int inputFormat;
    int outputFormat;
    int inputStride;
    int sliceHeight;
    boolean filterEnabled;
    boolean padded;
    int targetWidth;
    int targetHeight;
    /**
     * Maps the planar input format to its list of output formats, which holds only semi-planar.
     */
    static final SparseArray<List<Integer>> formatCodes;

    static {
        formatCodes = new SparseArray<>();
        List<Integer> planarTargets = new ArrayList<>();
        planarTargets.add(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        formatCodes.put(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar, planarTargets);
    }

    /**
     * The defaults halve 1280x720 to 640x360 with no filtering.
     */
    YuvConverter() {
        this.width = 1280;
        this.height = 720;
        this.targetWidth = 640;
        this.targetHeight = 360;
        this.filterEnabled = false;
        this.mode = (byte)1;
        this.cropWidth = 640;
        this.cropHeight = 360;
        this.filterCrop = false;
        this.secondaryMode = (byte)1;
    }

    /**
     * cropWidth, cropHeight and useFilter are read only by downsample when it is called with mode
     * 2; the input and target sizes drive convert.
     */
    YuvConverter(int targetWidth, int targetHeight, boolean filterEnabled, int inputWidth, int inputHeight, byte mode, int cropWidth, int cropHeight, byte secondaryMode, boolean useFilter) {
        this.width = 1280;
        this.height = 720;
        this.targetWidth = 640;
        this.targetHeight = 360;
        this.filterEnabled = false;
        this.mode = (byte)1;
        this.cropWidth = 640;
        this.cropHeight = 360;
        this.filterCrop = false;
        this.width = inputWidth;
        this.height = inputHeight;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.filterEnabled = filterEnabled;
        this.mode = mode;
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
        this.filterCrop = useFilter;
        this.secondaryMode = secondaryMode;
    }

    /**
     * Sized for a packed 4:2:0 frame at the input size: width*height luma bytes plus half that
     * many chroma bytes, so 1280x720 gives 1382400.
     */
    final void allocateBuffer() {
        this.outputBuffer = new byte[this.width * this.height * 3 >> 1];
    }

    final void convert(ByteBuffer data, byte[] buffer) {
        // The buffer is allocated lazily on the first call, so width and height must be final by
        // then; later size changes never resize it.
        if (this.outputBuffer == null) {
            this.allocateBuffer();
        }

        int srcIndex = 0;
        int index = 0;
        if (this.inputFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
            int chromaChannels;
            if (this.padded) {
                // Semi-planar chroma rows are as wide as luma rows, so 1.5*height rows of width
                // bytes are copied, each read at stride*row. The chroma is taken to follow height
                // rows of stride directly, not to start at sliceHeight.
                chromaChannels = this.height * 3 >> 1;

                // copy row by row, dropping the stride padding
                for (srcIndex = 0; srcIndex < chromaChannels; ++srcIndex) {
                    ((Buffer) data).position(this.inputStride * srcIndex);
                    data.get(this.outputBuffer, srcIndex * this.width, this.width);
                }

                this.downsampleChroma(this.outputBuffer, buffer);
            } else {
                // Unpadded input is read as one contiguous packed frame of width*height*3/2 bytes.
                data.get(this.outputBuffer, 0, this.width * this.height * 3 >> 1);
                this.downsampleChroma(this.outputBuffer, buffer);
            }
        } else if (this.inputFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
            int row;
            if (this.padded) {
                for (row = 0; row < this.height; ++row) {
                    ((Buffer) data).position(this.inputStride * row);
                    data.get(this.outputBuffer, row * this.width, this.width);
                }

                // The first chroma plane starts at sliceHeight*inputStride with rows inputStride/2
                // apart. It is packed at width*height with width/2 bytes per row.
                row = this.sliceHeight * this.inputStride;
                srcIndex = this.height * this.width;

                for (index = 0; index < this.height >> 1; ++index) {
                    ((Buffer) data).position((this.inputStride >> 1) * index + row);
                    data.get(this.outputBuffer, srcIndex + (this.width >> 1) * index, this.width >> 1);
                }

                // The second plane follows a first plane of sliceHeight/2 rows of half stride. It
                // is packed right after the quarter-size first plane.
                row = this.sliceHeight * this.inputStride + (this.sliceHeight >> 1) * (this.inputStride >> 1);
                srcIndex = this.height * this.width + (this.height >> 1) * (this.width >> 1);

                for (int chromaIndex = 0; chromaIndex < this.height >> 1; ++chromaIndex) {
                    ((Buffer) data).position(row + (this.inputStride >> 1) * chromaIndex);
                    data.get(this.outputBuffer, srcIndex + (this.width >> 1) * chromaIndex, this.width >> 1);
                }
            } else {
                data.get(this.outputBuffer, 0, this.width * this.height * 3 >> 1);
            }

            // inputChromaOffset walks the first input chroma plane and srcIndex the first output
            // chroma plane. index is the output plane size and inputVOffset the input plane size,
            // so each second plane lies that far beyond its first plane.
            int inputChromaOffset = this.width * this.height;
            srcIndex = this.targetWidth * this.targetHeight;
            int yStep = this.width / this.targetWidth;
            int uvStride = this.width >> 1;
            // ySkip>>1 is the number of chroma bytes to skip, because chroma rows are width/2
            // bytes. For 1280x720 to 640x360 the step is 2, uvStride 640 and the skip 640, so each
            // chroma row yields 320 samples, every other row is dropped, and the result fills
            // 320x180.
            int ySkip = (this.height / this.targetHeight - 1) * this.width;
            this.downsample(this.outputBuffer, buffer, 3);
            index = srcIndex >> 2;
            int inputVOffset = inputChromaOffset >> 2;

            // subsample the planar U and V planes
            for (int chromaIndex = srcIndex + index; srcIndex < chromaIndex; ++srcIndex) {
                // One sample is taken from each plane per pass. The row-end test uses absolute
                // offsets, which works because width*height is itself a multiple of width/2.
                buffer[srcIndex + index] = this.outputBuffer[inputChromaOffset + inputVOffset];
                buffer[srcIndex] = this.outputBuffer[inputChromaOffset];
                inputChromaOffset += yStep;
                if (inputChromaOffset % uvStride == 0) {
                    inputChromaOffset += ySkip >> 1;
                }
            }
        }

        if (this.outputFormat != 0 && this.outputFormat != this.inputFormat) {
            if (this.outputBuffer == null) {
                this.allocateBuffer();
            }

            // planar (19) to semi-planar (21): interleave the chroma planes
            if (this.inputFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar && this.outputFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                // Both output chroma planes (targetWidth*targetHeight/2 bytes) are copied to the
                // start of outputBuffer, overwriting the copied frame. They are then written back
                // interleaved: each even byte from the second plane and each odd byte from the
                // first.
                for (srcIndex = 0; srcIndex < this.targetWidth * this.targetHeight / 2; ++srcIndex) {
                    this.outputBuffer[srcIndex] = buffer[this.targetWidth * this.targetHeight + srcIndex];
                }

                for (srcIndex = 0; srcIndex < this.targetWidth * this.targetHeight / 2; srcIndex += 2) {
                    buffer[this.targetWidth * this.targetHeight + srcIndex] = this.outputBuffer[this.targetWidth * this.targetHeight / 4 + srcIndex / 2];
                    buffer[this.targetWidth * this.targetHeight + 1 + srcIndex] = this.outputBuffer[srcIndex / 2];
                }
            }

        }
    }

    /**
     * Luma goes through downsample at the target size, then pairs from the interleaved chroma are
     * copied unfiltered. Every columns-th pair is kept, and ratio-minus-one rows are skipped at
     * each row end. For 1280x720 to 640x360 the input advances 4 bytes per pair, so each 1280-byte
     * chroma row yields 640 bytes and every other row is dropped.
     */
    private void downsampleChroma(byte[] input, byte[] outputYUV) {
        int inputIndex = this.width * this.height;
        int outputIndex = this.targetWidth * this.targetHeight;
        int columns = this.width / this.targetWidth;
        int skip = (this.height / this.targetHeight - 1) * this.width;
        this.downsample(input, outputYUV, 3);
        int end = outputIndex + (outputIndex >> 1);

        for (; outputIndex < end; outputIndex += 2) {
            outputYUV[outputIndex] = input[inputIndex];
            outputYUV[outputIndex + 1] = input[inputIndex + 1];
            inputIndex += columns << 1;
            if (inputIndex % this.width == 0) {
                inputIndex += skip;
            }
        }

    }

    /**
     * Shrinks the luma plane by integer ratios. Mode 2 uses the crop size with filterCrop, and any
     * other mode uses the target size with filterEnabled. columns is the horizontal step, and rows
     * is the ratio-minus-one whole rows skipped whenever the position lands on a row boundary.
     * Only the first outputSize bytes of outputBuffer are written.
     */
    final void downsample(byte[] inputBuffer, byte[] outputBuffer, int mode) {
        int outputSize;
        int columns;
        int rows;
        boolean useAveraging;
        if (mode == 2) {
            outputSize = this.cropWidth * this.cropHeight;
            columns = this.width / this.cropWidth;
            rows = (this.height / this.cropHeight - 1) * this.width;
            useAveraging = this.filterCrop;
        } else {
            outputSize = this.targetWidth * this.targetHeight;
            columns = this.width / this.targetWidth;
            rows = (this.height / this.targetHeight - 1) * this.width;
            useAveraging = this.filterEnabled;
        }

        int outputIndex;
        int inputIndex = 0;
        int inputRowStart;
        if (useAveraging) {
            // Bytes are masked with 255 so they average as unsigned values; the top-left output is
            // the mean of its 2x2 block.
            outputBuffer[0] = (byte)((inputBuffer[0] & 255) + (inputBuffer[1] & 255) + (inputBuffer[this.width] & 255) + (inputBuffer[this.width + 1] & 255) >> 2);
            outputIndex = 1;

            // first row: weighted average with the row below
            for (inputRowStart = 0 + columns; inputRowStart < this.width; inputRowStart += columns) {
                // Weights 1,2,1 on each of the two rows sum to 8, hence >>3.
                outputBuffer[outputIndex] = (byte)(((inputBuffer[inputRowStart - 1] & 255) + ((inputBuffer[inputRowStart] & 255) << 1) + (inputBuffer[inputRowStart + 1] & 255) + (inputBuffer[this.width + inputRowStart - 1] & 255) + ((inputBuffer[this.width + inputRowStart] & 255) << 1) + (inputBuffer[this.width + inputRowStart + 1] & 255)) >> 3);
                ++outputIndex;
            }

            // The first pixel of the next sampled row is copied unfiltered. For 1280 to 640, rows
            // is 1280 and the loop ends at 1280, so this copies input[2560].
            outputBuffer[outputIndex] = inputBuffer[inputRowStart + rows];
            ++outputIndex;

            // remaining rows: 3x3 weighted average, row starts copied as is
            for (inputRowStart = inputRowStart + rows + columns; outputIndex < outputSize; inputRowStart += columns) {
                // At a row boundary the next sampled row's first pixel is copied and the position
                // jumps by rows. Elsewhere the kernel weights 1-2-1, 2-4-2 and 1-2-1 sum to 16,
                // hence >>4.
                if (inputRowStart % this.width == 0) {
                    outputBuffer[outputIndex] = inputBuffer[inputRowStart + rows];
                    inputRowStart += rows;
                } else {
                    outputBuffer[outputIndex] = (byte)((((inputBuffer[inputRowStart - 1] & 255) << 1) + ((inputBuffer[inputRowStart] & 255) << 2) + ((inputBuffer[inputRowStart + 1] & 255) << 1) + (inputBuffer[inputRowStart - 1 - this.width] & 255) + ((inputBuffer[inputRowStart - this.width] & 255) << 1) + (inputBuffer[inputRowStart + 1 - this.width] & 255) + (inputBuffer[inputRowStart - 1 + this.width] & 255) + ((inputBuffer[inputRowStart + this.width] & 255) << 1) + (inputBuffer[inputRowStart + 1 + this.width] & 255)) >> 4);
                }

                ++outputIndex;
            }
        } else {
            // This is nearest-neighbour picking. For 1280 to 640 the positions run 0, 2, ...,
            // 1278; then 1280 hits the boundary and jumps to 2560, so odd rows are dropped.
            inputRowStart = 0;
            for (; inputIndex < outputSize; ++inputIndex) {
                outputBuffer[inputIndex] = inputBuffer[inputRowStart];
                inputRowStart += columns;
                if (inputRowStart % this.width == 0) {
                    inputRowStart += rows;
                }
            }
        }

    }
}
