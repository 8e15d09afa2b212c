/*
 * Saves NV21 camera frames as JPEG files, optionally halving the width and height and stamping a
 * line of text into the bottom rows of the image. The constructor sizes a reusable YUV buffer and,
 * when the inscribeText preference is on, a one-line ARGB bitmap with its canvas and paint.
 * saveFrame downscales or passes the frame through, draws the timestamp, position, speed and an
 * optional message into the bitmap, and copies its bright pixels into the luma plane. It then
 * compresses the frame under a .jpgTemp name, renames the file to .jpg and reports it to
 * AppInfoProvider. release and each save also rename any leftover .jpgTemp files in the storage
 * directory.
 */
package dalladex.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

final class OverlayJpegSaver {

    /**
     * The name of the last saved file without its directory, or the string "null" when nothing was
     * saved.
     */
    private String outputPath = "null";
    private Bitmap bitmap = null;
    private int byteCount = 0;
    /**
     * Both the text bitmap's height and the number of luma rows overwritten at the bottom of each
     * frame.
     */
    private int lineHeight = 36;
    private Canvas canvas = null;
    private ByteBuffer pixelBuffer = null;
    private final boolean inscribeText;
    private Paint paint = null;
    /**
     * Sized from the constructor's width and height, so saveFrame must be given the same
     * dimensions; it holds both the downscaled frame and the U/V-swapped copy.
     */
    private byte[] yuvBuffer = null;

    OverlayJpegSaver(Context ctx, final int width, final int height) {
        final int w, h;
        // Example: a 1280x720 request gives w = 640 and h = 360.
        if (Defaults.enabled) {
            w = width >> 1;
            h = height >> 1;
        } else {
            w = width;
            h = height;
        }
        // The preference is read only once; without a Context the text overlay is on.
        if (ctx != null) {
            inscribeText = ctx.getSharedPreferences("adasParamShPref", Context.MODE_PRIVATE).getBoolean("pref_inscribeText", true);
        } else {
            inscribeText = true;
        }
        // With inscribing off, bitmap, canvas, paint and pixelBuffer stay null, and saveFrame does
        // not touch them.
        if (inscribeText) {
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(w, lineHeight, Bitmap.Config.ARGB_8888);
            }
            if (canvas == null) {
                canvas = new Canvas(bitmap);
            }
            // ARGB_8888 uses 4 bytes per pixel, e.g. 640 x 36 x 4 = 92160 bytes.
            byteCount = bitmap.getByteCount();
            if (pixelBuffer == null) {
                pixelBuffer = ByteBuffer.allocate(byteCount);
            }
            if (paint == null) {
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            }
        }
        if (yuvBuffer == null) {
            // A 4:2:0 frame is 1.5 bytes per pixel, e.g. 640 x 360 gives 345600 bytes.
            yuvBuffer = new byte[w * h * 3 >> 1];
        }
    }

    /**
     * Frees the text bitmap and promotes any .jpgTemp files still in the storage directory.
     */
    final synchronized void release() {
        if (bitmap != null) {
            bitmap.recycle();
        }
        renameTempFiles();
    }

    /**
     * Any failure, including a null listing of the directory, is caught and printed, so callers
     * never see an exception from here.
     */
    private static void renameTempFiles() {
        try {
            String filePath = AppConfig.storageDir + File.separator + ".";
            File file = new File(filePath);
            File[] fList = file.listFiles();
            for (int i = 0; i < fList.length; i++) {
                if (fList[i].isFile()) {
                    if (fList[i].getName().endsWith(".jpgTemp")) {
                        // Only the suffix changes; the file stays in the same directory.
                        String fileRename = fList[i].getName().replace(".jpgTemp", ".jpg");
                        File renameToFile = new File(AppConfig.storageDir + File.separator + fileRename);
                        fList[i].renameTo(renameToFile);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only element 0 of the timestamp, longitude, latitude and speed arrays is read; returns the
     * saved file name or "null".
     */
    final synchronized String saveFrame(final byte[] data, final int width, final int height, final String prefix, final String[] timestamp,
                                        final float[] longitude, final float[] latitude, final float[] speed,
                                        final String message, final String rowKey, final int totalCount, final int curIndex, final float ft, final float rawDev, final float rawSpeed) {

        // With recording off, nothing is converted or written.
        if (!AppConfig.recording) {
            return "null";
        }
        final int w, h;
        final byte[] nv21;
        if (Defaults.enabled) {
            // Downscale by two: take every second luma sample of every second row
            int i;
            // In this first loop uvOffset indexes source luma samples.
            int uvOffset = 0;
            byte[] buf = yuvBuffer;
            w = (width >> 1); h = (height >> 1);
            final int ySize = w * h;
            for (i = 0; i < ySize; ++i) {
                    buf[i] = data[uvOffset];
                    uvOffset += 2;
                    // Example: width 1280 reaches a multiple of 1280 after 640 samples, so the odd
                    // source row is skipped and sampling continues at row 2.
                    if (uvOffset % width == 0) {
                        uvOffset += width;//new row
                    }
            }
            // The interleaved chroma plane starts right after width * height luma bytes.
            uvOffset = width * height;
            for (i = ySize; i < ySize + (ySize >> 1); i += 2) {
                if (!AppConfig.swapUv) {
                    buf[i] = data[uvOffset];
                    buf[i + 1] = data[uvOffset + 1];
                }else {
                    buf[i] = data[uvOffset + 1];
                    buf[i + 1] = data[uvOffset];
                }
                // Stepping 4 keeps every second V/U pair; after each chroma row of width bytes,
                // one row is skipped, so exactly ySize / 2 bytes are written.
                uvOffset += 4;
                if (uvOffset % width == 0) {
                    uvOffset += width;//new row
                }
            }
            nv21 = yuvBuffer;
        }else {
            w = width; h = height;
            // Without downscaling, the text overlay below writes straight into the caller's data
            // array.
            nv21 = data;
        }

        try {
            if (inscribeText) {
                final String ts = timestamp[0];
                final float lon = longitude[0];
                final float lat = latitude[0];
                final float sp = speed[0];

                bitmap.eraseColor(Color.BLACK);
                canvas.setBitmap(bitmap);
                paint.setFakeBoldText(true);
                paint.setColor(Color.rgb(255, 255, 255));
                // These defaults apply to any width other than 720 or 640.
                float textStroke = lineHeight * 0.65f;
                float textSize = lineHeight * 0.5f;

                if (message.equalsIgnoreCase("null")) {
                    // Example: at w = 720 with no message, stroke = 36 x 0.75 = 27 and size = 36 x
                    // 0.60 = 21.6.
                    if (w == 720) {
                        textStroke = lineHeight * 0.75f;
                        textSize = lineHeight * 0.60f;
                    } else if (w == 640) {
                        textStroke = lineHeight * 0.5f;
                        textSize = lineHeight * 0.402f;
                    }
                } else {
                    if (w == 720) {
                        textStroke = lineHeight * 0.65f;
                        textSize = lineHeight * 0.50f;
                    } else if (w == 640) {
                        textStroke = lineHeight * 0.45f;
                        textSize = lineHeight * 0.341f;
                    }
                }


                paint.setStrokeWidth(textStroke);
                paint.setTextSize(textSize);
                paint.setShadowLayer(5.0f, 0f, 0f, Color.BLACK);
                paint.setTypeface(Typeface.MONOSPACE);

                // Keeps the first ten characters, drops the eleventh and turns dashes into colons
                // in the rest; a timestamp shorter than 11 characters throws
                // StringIndexOutOfBoundsException, which the IOException handler does not catch.
                final String tDate = String.format("%s %s", ts.substring(0, 10),
                        ts.substring(11, ts.length()).replace('-', ':'));


                // Used as is when speedUnit is neither 0 nor 1.
                String info = String.format("lat:%f lon:%f speed:%.1fmph",
                        lat,
                        lon,
                        -1.f);

                // Speed is treated as metres per second: 2.237 converts it to mph and 3.6 to km/h;
                // zero or negative speeds print -1.0.
                if (sp > 0.f) {
                    if (AppConfig.speedUnit == 1) {
                        info = String.format("lat:%f lon:%f speed:%.1fmph",
                                lat,
                                lon,
                                sp * 2.237f
                        );
                    } else if (AppConfig.speedUnit == 0) {
                        info = String.format("lat:%f lon:%f speed:%.1fkmph",
                                lat,
                                lon,
                                sp * 3.600f
                        );
                    }
                } else {
                    if (AppConfig.speedUnit == 1) {
                        info = String.format("lat:%f lon:%f speed:%.1fmph",
                                lat,
                                lon,
                                -1.f
                        );
                    } else if (AppConfig.speedUnit == 0) {
                        info = String.format("lat:%f lon:%f speed:%.1fkmph",
                                lat,
                                lon,
                                -1.f
                        );
                    }
                }


                String text = tDate + " " + info;

                // The literal string "null" means no message.
                if (!message.equalsIgnoreCase("null")) {
                    text = text + " " + message;
                }
                //画布绘制文字
                canvas.drawText(text
                        , 10f
                        , lineHeight / 2
                        , paint
                );
                // clear() resets the position so the copy fills the buffer from byte 0.
                pixelBuffer.clear();
                bitmap.copyPixelsToBuffer(pixelBuffer);

                // Blend the rendered text into the bottom rows of the luma plane
                final byte[] ARGB = pixelBuffer.array();
                // Example: h = 360, w = 640 gives 324 x 640 = 207360, so the last 36 rows are
                // covered.
                int yBegin = (h - lineHeight) * w;
                for (int i = 0; i < lineHeight * w; i++) {
                    // Each bitmap pixel is 4 bytes, so pixel i starts at byte 4i.
                    final int argbIndex = i << 2;
                    final byte r = ARGB[argbIndex + 2];
                    final byte g = ARGB[argbIndex + 1];
                    // Pixels whose two sampled bytes are both zero are left as they are, so the
                    // frame shows through the black background.
                    if (!(r == 0 && g == 0)) {
                        // Bytes are signed: a white pixel has -1 and -1, which averages to -1,
                        // stored as 0xFF.
                        nv21[yBegin + i] = (byte) ((r + g) >> 1);
                    }
                }
            }

            final YuvImage image;

            // swap the U and V bytes
            if (AppConfig.swapUv && !Defaults.enabled) {
                // Only full-size frames are swapped here, because the downscale loop already
                // swapped U and V.
                int ySize = w * h;
                System.arraycopy(nv21, 0, yuvBuffer, 0, ySize);
                int numSize = ySize * 3 >> 1;
                while (ySize < numSize) {
                    yuvBuffer[ySize] = nv21[ySize + 1];
                    yuvBuffer[ySize + 1] = nv21[ySize];
                    ySize += 2;
                }
                image = new YuvImage(yuvBuffer, ImageFormat.NV21, w, h, null);
            } else {
                image = new YuvImage(nv21, ImageFormat.NV21, w, h, null);
            }
            final Rect rect = new Rect(0, 0, w, h);
            final String ds = TimeFormats.fileStamp();
            outputPath = prefix + ds + ".jpg";
            // Writing under a .jpgTemp name keeps the .jpg name from appearing until compression
            // has finished and the stream is closed.
            final String tmpFileName = prefix + ds + ".jpgTemp";
            final File file = new File(AppConfig.storageDir + File.separator
                    + tmpFileName);
            OutputStream out;
            out = new BufferedOutputStream(new FileOutputStream
                    (file));

            // Defaults.quality is passed to YuvImage as the JPEG quality.
            image.compressToJpeg(rect, Defaults.quality, out);
            out.close();
            final File renameFile = new File(
                    AppConfig.storageDir + File.separator
                            + outputPath);

            if (file.exists()) {
                file.renameTo(renameFile);
            }
            // When getInstance returns null, the file is still saved but no listener is called.
            AppInfoProvider appInfo = AppInfoProvider.getInstance();
            if (appInfo != null) {
                // Listeners are told the final .jpg name once the file is written.
                appInfo.onSaved(
                        outputPath
                        , rowKey
                        , totalCount
                        , curIndex
                        , timestamp[0]
                        , ft
                        , rawDev
                        , rawSpeed
                );
            }
            // Also promotes .jpgTemp files left by earlier saves whose rename did not happen.
            renameTempFiles();

        } catch (IOException e) {
            // On an I/O error "null" is returned, as no file was saved.
            outputPath = "null";
            e.printStackTrace();
        }

        return outputPath;

    }

}
