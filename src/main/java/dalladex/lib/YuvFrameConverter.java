/*
 * Rearranges raw 4:2:0 preview frames for one of two target sizes. width/height serve every call
 * whose isPre is not 2, and outputWidth/outputHeight serve isPre == 2. packNv21 and packNv12 turn
 * a frame laid out as a full luma plane and two quarter-size chroma planes into groups of four
 * luma bytes and two chroma bytes. rotateInterleavedUv and rotatePlanarChroma first pass both
 * buffers to the YuvConverter made in the constructor. They then fill the output's chroma area by
 * sampling the interleaved chroma pairs of the larger source frame, either as pairs or as two
 * separate planes. swapChroma, orientationSupported and dashcam mode choose the sampling density
 * and the byte order.
 */
package dalladex.lib;

/**
 * YUV frame converter for raw preview buffer processing.
 * Rearranges luma and chroma samples between planar and interleaved
 * layouts and picks chroma samples out of the larger source frame.
 */
final class YuvFrameConverter {

    int width;
    int height;
    private boolean disabled;
    boolean swapChroma;
    int sourceWidth;
    int sourceHeight;
    byte[] frameBuffer;
    private byte convertMode;
    int outputWidth;
    int outputHeight;
    private boolean sensorReverseOrientation;
    boolean orientationSupported;
    private byte lastConvertMode;
    byte orientation;
    int sensorOrientation;
    YuvConverter converter;

    YuvFrameConverter(int w, int h, boolean disableConversion, boolean orientationOverride,
            int sourceWidth, int sourceHeight, byte[] frameBuffer,
            byte convertMode, int outputWidth, int outputHeight, byte lastConvertMode,
            boolean sensorReverseOrientation, boolean orientationSupported) {
        this.disabled = false;
        this.swapChroma = true;
        this.frameBuffer = null;
        this.convertMode = 1;
        this.lastConvertMode = 1;
        this.orientation = -1;
        this.sensorOrientation = -1;
        this.converter = null;

        this.width = w;
        this.height = h;
        this.disabled = disableConversion;
        this.swapChroma = orientationOverride;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        this.frameBuffer = frameBuffer;
        this.convertMode = convertMode;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        this.sensorReverseOrientation = sensorReverseOrientation;
        this.orientationSupported = orientationSupported;
        this.lastConvertMode = lastConvertMode;
        // The converter receives copies of the geometry, so later changes to these fields do not
        // reach it.
        if (this.converter == null) {
            this.converter = new YuvConverter(this.width, this.height, this.disabled, this.sourceWidth, this.sourceHeight, this.convertMode, this.outputWidth, this.outputHeight, this.lastConvertMode, this.sensorReverseOrientation);
        }
    }

    final void packNv21(byte[] vref, byte[] pre, int isPre) {
        int off1, off2;
        int reqLen;
        if (isPre == 2) {
            // Example: at 640×480, reqLen is 460800, the first chroma plane starts at 307200 and
            // the second at 384000. The loop makes 76800 groups of six bytes and uses every luma
            // byte and every byte of each chroma plane. pre must hold reqLen bytes.
            reqLen = this.outputWidth * this.outputHeight * 3 >> 1;
            off1 = this.outputWidth * this.outputHeight;
            off2 = (this.outputWidth * this.outputHeight >> 2) + off1;
        } else {
            reqLen = this.width * this.height * 3 >> 1;
            off1 = this.width * this.height;
            off2 = (this.width * this.height >> 2) + off1;
        }

        // Four luma bytes followed by one sample from each chroma plane
        int lumaPos = 0;
        int count = 0;
        for (int j = 0; j < reqLen; j += 6) {
            // The luma bytes are taken in row order, four consecutive bytes per group, not as a
            // 2×2 block.
            pre[j + 0] = vref[lumaPos];
            pre[j + 1] = vref[lumaPos + 1];
            pre[j + 2] = vref[lumaPos + 2];
            pre[j + 3] = vref[lumaPos + 3];
            pre[j + 4] = vref[off1 + count];
            pre[j + 5] = vref[off2 + count];

            lumaPos = lumaPos + 4;
            count = count + 1;
        }
    }

    final void packNv12(byte[] vref, byte[] pre, int isPre) {
        int off1, off2;
        int reqLen;
        if (isPre == 2) {
            reqLen = this.outputWidth * this.outputHeight * 3 >> 1;
            off1 = this.outputWidth * this.outputHeight;
            off2 = (this.outputWidth * this.outputHeight >> 2) + off1;
        } else {
            reqLen = this.width * this.height * 3 >> 1;
            off1 = this.width * this.height;
            off2 = (this.width * this.height >> 2) + off1;
        }

        // Same as packNv21 with the two chroma samples swapped
        int lumaPos = 0;
        int count = 0;
        for (int j = 0; j < reqLen; j += 6) {
            pre[j + 0] = vref[lumaPos];
            pre[j + 1] = vref[lumaPos + 1];
            pre[j + 2] = vref[lumaPos + 2];
            pre[j + 3] = vref[lumaPos + 3];
            // The sample from the second chroma plane goes first, which is the only difference
            // from packNv21.
            pre[j + 5] = vref[off1 + count];
            pre[j + 4] = vref[off2 + count];

            lumaPos = lumaPos + 4;
            count = count + 1;
        }
    }

    final void rotateInterleavedUv(byte[] pre, byte[] after, int isPre) {
        int srcWidth = this.sourceWidth;
        int srcHeight = this.sourceHeight;
        // Source chroma starts right after the source luma. That offset is a multiple of
        // sourceWidth, so the off2 % sourceWidth test below detects the end of each chroma row.
        int off2 = srcWidth * srcHeight;
        int off1;
        int step;
        int linePadding;
        boolean switchVal;
        if (isPre == 2) {
            off1 = this.outputWidth * this.outputHeight;
            // step is the horizontal reduction ratio, and linePadding is the bytes of source rows
            // skipped per output row. Example: a 1280×720 source and a 640×360 target give step 2,
            // a padding of 1280 and a chroma start of 230400 in the output.
            step = srcWidth / this.outputWidth;
            linePadding = (srcHeight / this.outputHeight - 1) * srcWidth;
            switchVal = this.orientationSupported;
        } else {
            off1 = this.width * this.height;
            step = srcWidth / this.width;
            linePadding = (srcHeight / this.height - 1) * srcWidth;
            switchVal = this.swapChroma;
        }

        this.converter.downsample(pre, after, isPre);

        if (switchVal) {
             // Dense sampling is disabled on this path. With the example sizes it writes 230400 /
             // 8 bytes, which is 14400 pairs. Each pair moves 8 source bytes, so one 1280-byte
             // chroma row yields 160 pairs, and three rows are then skipped. The result is 90 rows
             // at half the chroma resolution of the other path.
             int limitPoint = (off1 >> 3) + off1;
             while (off1 < limitPoint) {
                  // For the isPre == 2 target in dashcam mode the pair order of the source is
                  // kept. Every other case swaps the two bytes.
                  if (isPre == 2 && AppConfig.dashcamMode) {
                      after[off1 + 1] = pre[off2 + 1];
                      after[off1 + 0] = pre[off2 + 0];
                  } else {
                      after[off1 + 0] = pre[off2 + 1];
                      after[off1 + 1] = pre[off2 + 0];
                  }
                  off2 += step << 2;
                  if (off2 % this.sourceWidth == 0) {
                       off2 = off2 + (linePadding << 1) + linePadding;
                  }
                  off1 += 2;
             }
             return;
        }
        // Dense path: with the example sizes it writes 115200 bytes, which is 57600 pairs. Each
        // pair moves 4 source bytes, so a row yields 320 pairs before one row is skipped, giving
        // 180 rows.
        int limitPoint = (off1 >> 1) + off1;
        while (off1 < limitPoint) {
             // Here the order is kept in dashcam mode for the width/height target. All other cases
             // swap the pair.
             if (AppConfig.dashcamMode && isPre != 2) {
                 after[off1 + 0] = pre[off2 + 0];
                 after[off1 + 1] = pre[off2 + 1];
             } else {
                 after[off1 + 0] = pre[off2 + 1];
                 after[off1 + 1] = pre[off2 + 0];
             }
             off2 += step << 1;
             if (off2 % this.sourceWidth == 0) {
                  off2 += linePadding;
             }
             off1 += 2;
        }
    }

    /**
     * Walks the source chroma the same way as rotateInterleavedUv but writes two planes. The first
     * sample of each pair goes at off1 and the second one pointOff bytes later.
     */
    final void rotatePlanarChroma(byte[] pre, byte[] after, int isPre) {
        int srcWidth = this.sourceWidth;
        int srcHeight = this.sourceHeight;
        int off2 = srcWidth * srcHeight;
        int off1;
        int step;
        int linePadding;
        boolean switchVal;
        if (isPre == 2) {
            off1 = this.outputWidth * this.outputHeight;
            step = srcWidth / this.outputWidth;
            linePadding = (srcHeight / this.outputHeight - 1) * srcWidth;
            switchVal = this.orientationSupported;
        } else {
            off1 = this.width * this.height;
            step = srcWidth / this.width;
            linePadding = (srcHeight / this.height - 1) * srcWidth;
            switchVal = this.swapChroma;
        }

        this.converter.downsample(pre, after, isPre);

        if (switchVal) {
             // Sparse path: each plane is one sixteenth of the luma size; for a 640×360 target
             // that is 230400 / 16 = 14400 bytes.
             int pointOff = off1 >> 4;
             int limitPoint = off1 + pointOff;
             while (off1 < limitPoint) {
                  if (isPre == 2 && AppConfig.dashcamMode) {
                      after[off1] = pre[off2];
                      after[off1 + pointOff] = pre[off2 + 1];
                  } else {
                      after[off1] = pre[off2 + 1];
                      after[off1 + pointOff] = pre[off2];
                  }
                  off2 += step << 2;
                  if (off2 % this.sourceWidth == 0) {
                       off2 = off2 + (linePadding << 1) + linePadding;
                  }
                  off1++;
             }
             return;
        }
        // Dense path: each plane is one quarter of the luma size; for a 640×360 target that is
        // 57600 bytes per plane, which matches the planar layout read by packNv21.
        int pointOff = off1 >> 2;
        int limitPoint = off1 + pointOff;
        while (off1 < limitPoint) {
             if (AppConfig.dashcamMode && isPre != 2) {
                 after[off1] = pre[off2];
                 after[off1 + pointOff] = pre[off2 + 1];
             } else {
                 after[off1] = pre[off2 + 1];
                 after[off1 + pointOff] = pre[off2];
             }
             off2 += step << 1;
             if (off2 % this.sourceWidth == 0) {
                  off2 += linePadding;
             }
             // off1 advances by one byte per source pair, because each plane takes only one byte
             // of the pair.
             off1++;
        }
    }

}
