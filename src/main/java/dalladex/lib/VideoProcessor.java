/*
 * Re-encodes a time window of recorded H.264 video into a new MP4 file, and can burn a text strip
 * with time, position and speed into every frame. processRequest reads the request, sizes the
 * buffers, loads the trip's file list and calls findStartFrame to pick a starting SPS record.
 * runEncoding then pumps packets from memory-mapped video files, located through a per-packet
 * record index, into a MediaCodec decoder. Each decoded frame is converted into frameBuffer,
 * overlaid and fed to an encoder whose output goes to a MediaMuxer. The encoder is configured only
 * after the decoder reports its output format, and the muxer starts only after the encoder reports
 * its format.
 */
package dalladex.lib;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Keeps all transcoding state in mutable fields that the helpers share, so an instance can run
 * only one request at a time; runEncoding resets the loop counters and flags at the start of each
 * run.
 */
final class VideoProcessor {
    private final boolean inscribeText;
    private final String tag = "VideoProcessor";
    private CsvRecordReader packetReader;
    private Context context;
    private RecordedFileInfo[] fileInfos;
    private int fileIndex;
    /**
     * baseTextSize is both the height in pixels of the overlay strip and the base from which
     * drawOverlay scales the text size and stroke width.
     */
    private int speedUnit, height, width, bitrate, baseTextSize = 36;
    private MappedByteBuffer mappedFile;
    private ByteBuffer overlayBuffer = null;
    /**
     * baseTime is the timeMillis of the first packet and is subtracted from later timeMillis
     * values to form decoder timestamps; lastPts holds the systemTime of the last packet queued to
     * the decoder.
     */
    private long baseTime, endTime, fileStartTime, lastPts;
    private MediaCodec decoder, encoder;
    private ByteBuffer[] decoderOutputBuffers, legacyInputBuffers, encoderInputBuffers, encoderOutputBuffers;
    private byte[] frameBuffer;
    private boolean encoderStarted;
    private YuvConverter frameConverter;
    private Bitmap overlayBitmap = null;
    private Canvas overlayCanvas = null;
    private Paint textPaint = null;
    private String overlayText;
    private MediaCodec.BufferInfo bufferInfo;
    private final String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * The three start fields stay -1 until findStartFrame sets them. inputCount counts queued type
     * 1 or 5 packets and outputCount counts decoded frames; their difference limits how far input
     * may run ahead of output.
     */
    private int startFileIndex = -1, startPacketIndex = -1, bytePosition = -1, inputCount = 0, outputCount = 0,
            inputFrameIndex = 0, outputFrameIndex = 0;
    /**
     * inputExhausted means the packet source has ended, endOfInputSent means end-of-stream was
     * queued to the decoder, and outputEos means the decoder returned its end-of-stream buffer,
     * which ends the main loop.
     */
    private boolean inputExhausted = false, endOfInputSent = false, outputEos = false;
    private long lastPresentationTime;
    /**
     * maxQueuedInputs starts at 4 in runEncoding and grows while the decoder stays silent;
     * noOutputCount counts consecutive empty decoder polls.
     */
    private int maxQueuedInputs, noOutputCount;

    /**
     * Kept separate from bufferInfo because bufferInfo must keep the decoder's last output
     * timestamp, which feedEncoder reuses as the encoder input timestamp.
     */
    private MediaCodec.BufferInfo muxerBufferInfo = new MediaCodec.BufferInfo();
    private MediaMuxer muxer;
    /**
     * Stays -1 until drainEncoder adds the encoder's track to the muxer.
     */
    private int trackIndex = -1;
    private SimpleDateFormat timeFormat;

    /**
     * The overlay preference is read once here, so changing it later has no effect on an existing
     * instance; the time zone of timeFormat is set separately for each request.
     */
    VideoProcessor(Context context) {
        this.context = context;
        frameConverter = new YuvConverter();
        SharedPreferences sharedPreferences = context.getSharedPreferences("adasParamShPref", Context.MODE_PRIVATE);
        inscribeText = sharedPreferences.getBoolean("pref_inscribeText", true);
        timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }

    /**
     * Returns true only when runEncoding completes. Any exception, including the one for a trip
     * with no files, is printed and gives false, and the finally block releases the codecs on
     * every path, including the early return.
     */
    final boolean processRequest(FirmwareUpdater request) {
        boolean status = false;
        try {
            endTime = Long.parseLong(request.errorMessage);
            long startTime = Long.parseLong(request.installPath);

            int[] settings = MiscUtils.getStreamSettings(request.updateState, request.downloadState);
            width = settings[0];
            height = settings[1];
            bitrate = settings[2];
            // Size of one planar 4:2:0 frame: a full-size luma plane plus two quarter-size chroma
            // planes, e.g. 1280x720 gives 1280*720*3/2 = 1,382,400 bytes. The buffer is reused
            // when the size does not change.
            int frameSize = width * height * 3 >> 1;
            if (frameBuffer == null || frameBuffer.length != frameSize)
                frameBuffer = new byte[frameSize];
            frameConverter.targetWidth = width;
            frameConverter.targetHeight = height;
            frameConverter.filterEnabled = false;
            speedUnit = request.errorCode;
            overlayText = request.fileUrl;
            // An empty string or the literal "null" in either case means no extra text is appended
            // to the overlay.
            if (overlayText.length() == 0 || overlayText.equalsIgnoreCase("null"))
                overlayText = null;

            timeFormat.setTimeZone(TimeZone.getTimeZone(request.filePath));
            // The strip is the full frame width and baseTextSize rows tall, 4 bytes per pixel, so
            // for width 1280 overlayBuffer holds 1280*36*4 = 184,320 bytes.
            overlayBitmap = Bitmap.createBitmap(width, baseTextSize, Bitmap.Config.ARGB_8888);
            overlayCanvas = new Canvas(overlayBitmap);
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            overlayBuffer = ByteBuffer.allocate(overlayBitmap.getByteCount());

            String tripId = request.downloadPath;
            long beginTime = System.currentTimeMillis();
            fileInfos = AppDatabase.getInstance(context).recordDao().getAllFilesInfo(tripId);
            if (fileInfos.length == 0) {
                throw new RuntimeException("no file info found for trip " + tripId);
            }
            // Sets startFileIndex, startPacketIndex and bytePosition, or throws when neither the
            // chosen file nor an earlier one can be searched for an SPS.
            findStartFrame(startTime);
            // The search of the earlier file can still find no SPS, which leaves startPacketIndex
            // at -1 and ends the request with false before any output file is created.
            if (startFileIndex == -1 || bytePosition == -1 || startPacketIndex == -1) {
                return status;
            }

            String outputFile = AppConfig.getVideoDirectory(context) + File.separator + request.fileName;
            // The muxer is created here but not started; drainEncoder starts it once the encoder
            // reports its output format.
            muxer = new MediaMuxer(outputFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            status = runEncoding();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            releaseCodecs();
        }
        return status;
    }


    /**
     * Picks the last file whose timestamp is not after startTime, or the first file when all start
     * later. With timestamps 100, 200, 300 and startTime 250, the loop stops at index 2 and steps
     * back to 1; with startTime 50 it stays at 0.
     */
    private void findStartFrame(long startTime) throws IOException {
        int index = 0;
        while (index < fileInfos.length && fileInfos[index].timestamp <= startTime) {
            index++;
        }
        if (index > 0) {
            index--;
        }

        String datFileName = String.valueOf(fileInfos[index].timestamp);
        String filePath = MiscUtils.getInsFilePath(context, fileInfos[index].fileName, Long.parseLong(datFileName));
        CsvRecordReader recordReader = new CsvRecordReader(filePath, 0);

        int pktIndex = 0;
        // pktBytePos is the running byte offset of the current record in the mapped video file,
        // because each record's satellites value is added to it as that record's length.
        int pktBytePos = 0, spsFrameIndex = -1, spsFrameBytePos = 0;

        LocationRecord packet = recordReader.readRecord(pktIndex);
        while (packet != null) {
            if (packet.isType7()) { //sps
                spsFrameIndex = pktIndex;
                // The offset is captured before the current record's length is added, so it points
                // at the first byte of the SPS record.
                spsFrameBytePos = pktBytePos;
            }
            pktBytePos += packet.satellites;

            // The scan stops at the first record at or after startTime once any SPS has been seen.
            // If no record reaches startTime, the last SPS in the file is used.
            if (packet.systemTime >= startTime && spsFrameIndex != -1) {
                // found sps and crossed the start time.
                break;
            }
            pktIndex++;
            packet = recordReader.readRecord(pktIndex);
        }
        recordReader.close();

        if (spsFrameIndex == -1) {
            // sps frame not found in current file, check its previous file.
            if (index == 0) {
                // no earlier file to search
                throw new RuntimeException("couldn't find sps frame");
            }
            // The earlier file is scanned to its end, so its last SPS and that record's start
            // offset are kept.
            index -= 1;

            pktIndex = 0;
            int spsBytePos = 0;
            datFileName = String.valueOf(fileInfos[index].timestamp);
            filePath = MiscUtils.getInsFilePath(context, fileInfos[index].fileName, Long.parseLong(datFileName));
            recordReader = new CsvRecordReader(filePath, 0);
            packet = recordReader.readRecord(pktIndex);

            while (packet != null) {
                if (packet.isType7()) { //sps
                    spsFrameIndex = pktIndex;
                    spsFrameBytePos = spsBytePos;
                }
                spsBytePos += packet.satellites;
                pktIndex++;
                packet = recordReader.readRecord(pktIndex);
            }
            recordReader.close();
        }

        startFileIndex = index;
        startPacketIndex = spsFrameIndex;
        bytePosition = spsFrameBytePos;
    }

    /**
     * Each pass of the loop may queue one packet to the decoder and then polls for one decoded
     * frame. Only a frame that was actually converted is overlaid and passed to the encoder.
     */
    private boolean runEncoding() throws IOException, InterruptedException {
        // Starts reading from the file that findStartFrame chose; the packet reader starts at the
        // SPS record and the byte position at that record's offset.
        fileIndex = startFileIndex;
        fileStartTime = fileInfos[fileIndex].timestamp;

        initDecoder();
        encoder = MediaCodec.createEncoderByType(mimeType);
        bufferInfo = new MediaCodec.BufferInfo();

        mappedFile = mapFile(fileInfos[fileIndex].fileName, fileStartTime);
        encoderInputBuffers = null;
        encoderOutputBuffers = null;
        inputFrameIndex = outputFrameIndex = 0;
        endOfInputSent = outputEos = encoderStarted = inputExhausted = false;
        lastPts = 0;
        inputCount = outputCount = 0;
        maxQueuedInputs = 4;
        noOutputCount = 0;
        lastPresentationTime = -1;
        packetReader = new CsvRecordReader(MiscUtils.getInsFilePath(context, fileInfos[fileIndex].fileName, fileStartTime),
                startPacketIndex);
        LocationRecord currentPkt = nextPacket();
        // The first packet is only peeked here, so the same SPS record is the first one queued to
        // the decoder below.
        baseTime = currentPkt.timeMillis; // set base pts as first frame time
        while (!outputEos) {
            // Input is queued only while fewer than maxQueuedInputs picture packets are still
            // waiting for decoded output; once end-of-stream has been sent, the loop only drains
            // output.
            if (!endOfInputSent && (inputCount - outputCount < maxQueuedInputs)) {
                int index;
                try {
                    // The timeout is 100 microseconds, so a busy decoder does not block output
                    // draining for long.
                    index = decoder.dequeueInputBuffer(100);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    resetDecoder();
                    index = -1;
                }
                if (index >= 0) {
                    ByteBuffer inputBuffer = getInputBuffer(index);
                    if (inputBuffer == null) {
                        resetDecoder();
                    } else {
                        inputBuffer.clear();

                        currentPkt = nextPacket();
                        // a frame older than the last queued one ends the input
                        if (!inputExhausted && currentPkt != null && currentPkt.systemTime < lastPts) {
                            inputExhausted = true;
                        }
                        if (inputExhausted || currentPkt == null || currentPkt.systemTime > endTime) {
                            endOfInputSent = true;
                            try {
                                // The decoder gets an empty buffer flagged as end of stream; its
                                // matching output sets outputEos, which ends the loop.
                                decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            // A duplicate is used so that setting limit and position does not
                            // disturb the shared mapping. The limit is set before the position so
                            // the position never exceeds the old limit.
                            ByteBuffer dupBuffer = mappedFile.duplicate();
                            dupBuffer.limit(bytePosition + currentPkt.satellites);
                            dupBuffer.position(bytePosition);

                            inputBuffer.put(dupBuffer);
                            // Advances bytePosition and inputFrameIndex before the packet is
                            // queued, so a failed queue still skips this packet rather than
                            // retrying it.
                            consumePacket();
                            try {
                                // Only type 1 or 5 packets get a timestamp, the difference of
                                // their timeMillis from baseTime; configuration packets get 0.
                                decoder.queueInputBuffer(index, 0, currentPkt.satellites, currentPkt.isType1Or5() ?
                                        currentPkt.timeMillis - baseTime : 0, getBufferFlags(currentPkt));

                                if (currentPkt.isType1Or5()) {
                                    inputCount++;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                resetDecoder();
                            } finally {
                                lastPts = currentPkt.systemTime;
                            }
                        }
                    }
                }
            }

            if (drainDecoder()) {
                // Pairs this decoded frame with the next picture record for its overlay data,
                // assuming frames come out in the same order as their records.
                currentPkt = nextOutputPacket();
                String overlay = null;
                if (inscribeText && currentPkt != null) {
                    int speed = -1;
                    String temp = timeFormat.format(currentPkt.systemTime);
                    // Joins the date part and the time part with one space and turns any '-' in
                    // the time part into ':'.
                    temp = String.format("%s %s", temp.substring(0, 10), temp.substring(11, temp.length()).replace('-', ':'));

                    String location = null;
                    if (currentPkt.speed > 0) {
                        // speedUnit -1 defers to the app-wide unit settings, 1 forces miles per
                        // hour and 0 forces kilometres per hour. For example, 10 m/s gives
                        // (int)22.37 = 22 mph or (int)36.0 = 36 kmph.
                        if ((speedUnit == -1 && AppConfig.useMilesPerHour) || speedUnit == 1) {
                            // convert speed from m/s to miles/hr
                            speed = (int) (currentPkt.speed * 2.237f);
                            location = String.format(Locale.US, "lat:%f lon:%f speed:%dmph",
                                    currentPkt.latitude,
                                    currentPkt.longitude,
                                    speed);
                        } else if ((speedUnit == -1 && AppConfig.useKilometersPerHour) || speedUnit == 0) {
                            // convert speed from m/s to km/hr
                            speed = (int) (currentPkt.speed * 3.6f);
                            location = String.format(Locale.US, "lat:%f lon:%f speed:%dkmph",
                                    currentPkt.latitude,
                                    currentPkt.longitude,
                                    speed);
                        }
                    } else {
                        // A speed of zero or less leaves speed at -1, so the text shows speed:-1
                        // in the chosen unit.
                        if ((speedUnit == -1 && AppConfig.useMilesPerHour) || speedUnit == 1) {
                            location = String.format(Locale.US, "lat:%f lon:%f speed:%dmph",
                                    currentPkt.latitude,
                                    currentPkt.longitude,
                                    speed);
                        } else if ((speedUnit == -1 && AppConfig.useKilometersPerHour) || speedUnit == 0) {
                            location = String.format(Locale.US, "lat:%f lon:%f speed:%dkmph",
                                    currentPkt.latitude,
                                    currentPkt.longitude,
                                    speed);
                        }
                    }
                    // When no unit applies, mph is used; if the speed was positive but no unit
                    // matched, the value is still -1.
                    if (location == null || location.length() == 0) {
                        location = String.format(Locale.US, "lat:%f lon:%f speed:%dmph",
                                currentPkt.latitude,
                                currentPkt.longitude,
                                speed);
                    }

                    overlay = temp + " " + location;
                    if (overlayText != null) {
                        overlay += " " + overlayText;
                    }
                    // The text is drawn into frameBuffer before the encoder check, so it is in
                    // place for the feedEncoder call below.
                    drawOverlay(frameBuffer, overlay);
                }

                if (encoderStarted) {
                    // Draining first with no wait frees encoder buffers so that the feed below is
                    // more likely to find a free input slot.
                    drainEncoder(0);
                    int retry = 0;
                    boolean fail;
                    // Up to 51 attempts are made, with a 100 microsecond drain between failures;
                    // if all fail, this frame is not encoded.
                    while ((fail = !feedEncoder(false)) && (retry < 50)) {
                        retry++;
                        drainEncoder(100);
                    }

                    if (fail) {
                        drainEncoder(0);
                        // A frame that could not be encoded is where an interrupt of the worker
                        // thread is checked; the run then stops and returns false.
                        if (Thread.currentThread().isInterrupted()) {
                            releaseCodecs();
                            return false;
                        }
                    }
                }
            }
        }
        drainEncoder(100);

        // signal end of stream for encoder
        int retry = 0;
        boolean endOfStreamQueued;
        // The end-of-stream buffer is offered up to 11 times, 50 ms apart, since feedEncoder gives
        // up at once when no input buffer is free.
        while (!(endOfStreamQueued = feedEncoder(true)) && retry < 10) {
            retry++;
            Thread.sleep(50);
        }

        if (endOfStreamQueued) {
            try {
                // A 0.1 second timeout gives the encoder time to flush its last frames into the
                // muxer; drainEncoder returns as soon as one wait yields no buffer or format
                // change.
                drainEncoder(100000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        releaseCodecs();
        return true;
    }

    /**
     * By H.264 NAL unit type, 6, 7 and 8 (SEI, SPS and PPS) are marked as codec configuration
     * data, and 5 (IDR slice) as a key frame on API 21 and above.
     */
    private int getBufferFlags(LocationRecord currentPkt) {
        if (currentPkt.getType() == 6 || currentPkt.getType() == 7 || currentPkt.getType() == 8)
            return MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
        else if (currentPkt.getType() == 5 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return MediaCodec.BUFFER_FLAG_KEY_FRAME;
        return 0;
    }

    /**
     * 1280x720 is only a nominal size for configuring the decoder; the real size and layout come
     * from the stream and reach drainDecoder through INFO_OUTPUT_FORMAT_CHANGED. The counters are
     * zeroed so the input limit starts fresh with each new decoder.
     */
    private void initDecoder() throws IOException {
        decoder = null;
        decoder = MediaCodec.createDecoderByType(mimeType);
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, 1280, 720);
        decoder.configure(format, null, null, 0);
        decoder.start();
        cacheCodecBuffers();
        inputCount = outputCount = 0;
    }

    /**
     * Replaces the decoder and then skips input records up to the next type 7 (SPS) record,
     * because a new decoder needs configuration data before it can decode pictures. Skipping uses
     * consumePacket, so bytePosition stays aligned with the records.
     */
    private void resetDecoder() throws IOException {
        try {
            if (decoder != null) {
                decoder.release();
                decoder.stop();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        initDecoder();
        LocationRecord test = nextPacket();
        while (test != null && !test.isType7()) {
            consumePacket();
            test = nextPacket();
        }
    }

    /**
     * The buffer arrays are used only below API 21 and must be fetched again after
     * INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private void cacheCodecBuffers() {
        decoderOutputBuffers = decoder.getOutputBuffers();
        legacyInputBuffers = decoder.getInputBuffers();
    }

    /**
     * Returns null when the codec throws, and callers respond by resetting the decoder.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ByteBuffer getInputBuffer(int index) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return decoder.getInputBuffer(index);
            }
            return legacyInputBuffers[index];
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Same null-on-failure rule as getInputBuffer, for decoded output buffers.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ByteBuffer getOutputBuffer(int index) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return decoder.getOutputBuffer(index);
            }
            return decoderOutputBuffers[index];
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Peeks the record at inputFrameIndex without advancing. At the end of a file it opens the
     * next file if one exists that starts before endTime, remaps its video data and resets
     * bytePosition to 0; otherwise it marks the input exhausted and reads again at the same index.
     */
    private LocationRecord nextPacket() throws IOException {
        LocationRecord currentPkt = packetReader.readRecord(inputFrameIndex);
        if (currentPkt == null) {
            // end of file reached, open next file
            if (((fileIndex + 1) < fileInfos.length) && (fileInfos[fileIndex + 1].timestamp < endTime)) {
                fileIndex += 1;
                fileStartTime = fileInfos[fileIndex].timestamp;
                packetReader.open(MiscUtils.getInsFilePath(context, fileInfos[fileIndex].fileName, fileStartTime));
                if (mappedFile != null) {
                    mappedFile.clear();
                }
                bytePosition = 0;
                mappedFile = mapFile(fileInfos[fileIndex].fileName, fileStartTime);
            } else {
                inputExhausted = true;
            }
            currentPkt = packetReader.readRecord(inputFrameIndex);
        }
        return currentPkt;
    }

    /**
     * Reads the current record through nextPacket, so it may cross into the next file, then moves
     * the byte offset and record index past it.
     */
    private LocationRecord consumePacket() throws IOException {
        LocationRecord packet = nextPacket();
        bytePosition += packet.satellites;
        inputFrameIndex++;
        return packet;
    }

    /**
     * Walks outputFrameIndex forward past configuration records and returns the next type 1 or 5
     * record, or null when the reader has no more records.
     */
    private LocationRecord nextOutputPacket() throws IOException {
        LocationRecord currentPkt = null;
        while (true) {
            currentPkt = packetReader.readRecord(outputFrameIndex);
            if (currentPkt == null)
                break;

            outputFrameIndex++;
            if (currentPkt.isType1Or5()) {
                break;
            }
        }
        return currentPkt;
    }

    /**
     * Never waits for a free input buffer, and returns false when none is free or none can be
     * obtained. A frame is queued with the whole frameBuffer and the decoder's last output
     * timestamp from bufferInfo; end of stream is queued 100,000 microseconds after that
     * timestamp.
     */
    private boolean feedEncoder(boolean endOfStream) {
        int index = encoder.dequeueInputBuffer(0);
        if (index >= 0) {
            ByteBuffer inputBuffer = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                inputBuffer = encoder.getInputBuffer(index);
            } else {
                //noinspection deprecation
                inputBuffer = encoderInputBuffers[index];
            }

            if (inputBuffer == null) {
                return false;
            }

            inputBuffer.clear();

            if (!endOfStream) {
                inputBuffer.put(frameBuffer);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    encoder.queueInputBuffer(index, 0, frameBuffer.length, bufferInfo.presentationTimeUs, 0);
                } else {
                    //noinspection deprecation
                    encoder.queueInputBuffer(index, 0, frameBuffer.length, bufferInfo.presentationTimeUs, 0);
                }
            } else {
                try {
                    encoder.queueInputBuffer(index, 0, 0, 100000L + bufferInfo.presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true only when a decoded frame has been converted into frameBuffer; every other
     * outcome, including format changes and skipped buffers, returns false so the caller does not
     * encode anything on that pass.
     */
    private boolean drainDecoder() throws IOException {
        int index = decoder.dequeueOutputBuffer(bufferInfo, 100);

        switch (index) {
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                // allow more queued input while the decoder holds back output
                noOutputCount++;
                // After 20 consecutive empty polls, each further empty poll lets one more input
                // run ahead. The counter is reset when a frame arrives, but the raised limit is
                // not lowered.
                if (noOutputCount > 20) {
                    maxQueuedInputs++;
                }
                break;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                cacheCodecBuffers();
                break;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                // The encoder is configured only the first time a decoder format is reported,
                // because it needs the decoded color format and layout.
                if (!encoderStarted) {
                    MediaFormat decoderFormat = decoder.getOutputFormat();
                    frameConverter.inputFormat = decoderFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                    // A missing or non-positive stride falls back to the reported width, and the
                    // reported height is used as the slice height.
                    frameConverter.inputStride = decoderFormat.containsKey(MediaFormat.KEY_STRIDE)
                            ? decoderFormat.getInteger(MediaFormat.KEY_STRIDE) : 0;
                    if (frameConverter.inputStride <= 0) {
                        frameConverter.inputStride = decoderFormat.getInteger(MediaFormat.KEY_WIDTH);
                    }
                    frameConverter.sliceHeight = decoderFormat.getInteger(MediaFormat.KEY_HEIGHT);
                    // Resizing is needed when the decoded stride or height differs from
                    // width or height.
                    frameConverter.padded = frameConverter.width != frameConverter.inputStride
                            || frameConverter.height != frameConverter.sliceHeight;
                    if (frameConverter.padded) {
                        frameConverter.allocateBuffer();
                    } else {
                        frameConverter.outputBuffer = null;
                    }
                    int colorFormat = decoder.getOutputFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT);
                    if (encoder != null) {
                        // Ensure the target color format is supported by encoder
                        boolean supported = false;
                        // The decoder's color format is kept if the encoder lists it. Otherwise
                        // the first encoder format that YuvConverter.formatCodes maps from the
                        // decoder format is chosen, and if there is none the run fails.
                        MediaCodecInfo.CodecCapabilities capabilities = encoder.getCodecInfo().getCapabilitiesForType(mimeType);
                        for (int c : capabilities.colorFormats) {
                            if (c == colorFormat) {
                                supported = true;
                                break;
                            }
                        }
                        if (!supported) {
                            List<Integer> availableFormats = YuvConverter.formatCodes.get(frameConverter.inputFormat);
                            for (int c : capabilities.colorFormats) {
                                if (availableFormats.contains(c)) {
                                    colorFormat = c;
                                    supported = true;
                                    break;
                                }
                            }
                            if (!supported) {
                                throw new RuntimeException("Not supported color formats! Decoder color format: " + colorFormat + " encoder supported formats: " + Arrays.toString(capabilities.colorFormats));
                            }
                        }
                    } else {
                        colorFormat = 0;
                    }

                    // Any change of color format must be one that formatCodes lists for the
                    // decoder format, since frameConverter performs that conversion.
                    if (frameConverter.inputFormat != colorFormat) {
                        List<Integer> compatibleFormats = YuvConverter.formatCodes.get(frameConverter.inputFormat);
                        if (compatibleFormats == null || !compatibleFormats.contains(colorFormat)) {
                            throw new RuntimeException("Unsupported format");
                        }
                    }
                    frameConverter.outputFormat = colorFormat;
                    MediaFormat outputFormat = MediaFormat.createVideoFormat(mimeType, width, height);
                    outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                    // The encoder is asked for constant bitrate from the request settings, 10
                    // frames per second, and a key frame every 10 seconds.
                    outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 10);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        outputFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                    }
                    outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
                    outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
                    encoder.configure(outputFormat, /*surface*/null, /*crypto*/null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    encoder.start();
                    // These arrays are the encoder buffers used below API 21 by feedEncoder and
                    // drainEncoder.
                    encoderInputBuffers = encoder.getInputBuffers();
                    encoderOutputBuffers = encoder.getOutputBuffers();
                    encoderStarted = true;
                }
                break;
            default:
                if (index >= 0) {
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // Last frame signaled, end transcoding
                        outputEos = true;
                    } else if (bufferInfo.size == 0) {
                        try {
                            // Empty buffers carry no picture and are just returned to the decoder.
                            decoder.releaseOutputBuffer(index, false);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            resetDecoder();
                        }
                    } else if (lastPresentationTime >= bufferInfo.presentationTimeUs) {
                        // frame with an outdated presentation time is skipped
                    } else {
                        noOutputCount = 0;
                        outputCount++;
                        ByteBuffer outBuffer = getOutputBuffer(index);
                        if (outBuffer == null) {
                            resetDecoder();
                        } else {
                            // The position and limit are set to the valid region so the converter
                            // reads only this frame's bytes.
                            outBuffer.position(bufferInfo.offset);
                            outBuffer.limit(bufferInfo.offset + bufferInfo.size);
                            frameConverter.convert(outBuffer, frameBuffer);
                            decoder.releaseOutputBuffer(index, false);
                            return true;
                        }
                    }
                }
        }
        return false;
    }

    /**
     * Each flush, stop and release has its own try so that one failure does not skip the rest. The
     * fields are then set to null, so a second call skips the codecs and the muxer.
     */
    private void releaseCodecs() {
        if (decoder != null) {
            try {
                decoder.flush();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                decoder.stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                decoder.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (encoder != null) {
            try {
                encoder.flush();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                encoder.stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                encoder.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (muxer != null) {
            try {
                muxer.stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                muxer.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (mappedFile != null) {
            try {
                // clear only resets position and limit; the mapping itself remains until the
                // buffer is garbage collected.
                mappedFile.clear();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (packetReader != null) {
            try {
                packetReader.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        mappedFile = null;
        decoder = null;
        encoder = null;
        muxer = null;
    }

    /**
     * Loops until a dequeue returns neither a buffer nor a format change, so with timeout 0 it
     * only takes what is already waiting.
     */
    private void drainEncoder(long timeoutUs) {
        while (true) {
            int encoderStatus = encoder.dequeueOutputBuffer(muxerBufferInfo, timeoutUs);
            if (encoderStatus >= 0) {
                ByteBuffer encodedData = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    encodedData = encoder.getOutputBuffer(encoderStatus);
                } else {
                    encodedData = encoderOutputBuffers[encoderStatus];
                }
                if (encodedData != null) {
                    encodedData.position(muxerBufferInfo.offset);
                    encodedData.limit(muxerBufferInfo.offset + muxerBufferInfo.size);
                    // Samples are written with the encoder's own timestamps and flags from
                    // muxerBufferInfo; the muxer must already be started by the format-change
                    // branch.
                    muxer.writeSampleData(trackIndex, encodedData, muxerBufferInfo);
                }
                encoder.releaseOutputBuffer(encoderStatus, false);
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = encoder.getOutputFormat();

                // the encoder's output format is known now, start the muxer
                trackIndex = muxer.addTrack(newFormat);
                muxer.start();
            } else {
                // no output available yet
                return;
            }
        }
    }

    /**
     * Maps the whole video file read-only. Closing the channel right after mapping is allowed
     * because the mapping stays valid until it is collected.
     */
    private MappedByteBuffer mapFile(String fileName, long fileStartTime) throws IOException {
        String filePath = MiscUtils.getVideoFilePath(context, fileName, fileStartTime);
        File file = new File(filePath);
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        FileChannel fc = raf.getChannel();
        MappedByteBuffer mappedByteBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
        fc.close();
        return mappedByteBuffer;
    }

    /**
     * Redraws the strip each frame on a black background and copies it into the last baseTextSize
     * rows of the luma plane of dst. This requires dst to start with width*height luma bytes laid
     * out row by row.
     */
    private void drawOverlay(byte[] dst, String text) {
        overlayBitmap.eraseColor(Color.BLACK);
        overlayCanvas.setBitmap(overlayBitmap);

        textPaint.setFakeBoldText(true);
        textPaint.setColor(Color.rgb(255, 255, 255));

        // Default sizes from the base of 36 are a 14.472 px text size and an 18 px stroke. Narrow
        // frames with short text use 7.344 px, narrow frames with long text use 7.92 px serif, and
        // wider frames with long text use 12.996 px.
        float textStroke = baseTextSize * 0.5f;
        float textSize = baseTextSize * 0.402f;

        textPaint.setTypeface(Typeface.MONOSPACE);
        if (text.length() <= 67) {
            if (width <= 320) {
                textStroke = baseTextSize * 0.3f;
                textSize = baseTextSize * 0.204f;
            }
        } else {
            if (width <= 320) {
                textStroke = baseTextSize * 0.3f;
                textSize = baseTextSize * 0.22f;
                textPaint.setTypeface(Typeface.SERIF);
            } else {
                textStroke = baseTextSize * 0.45f;
                textSize = baseTextSize * 0.361f;
            }
        }

        textPaint.setStrokeWidth(textStroke);
        textPaint.setTextSize(textSize);

        textPaint.setShadowLayer(5, 0, 0, Color.BLACK);
        textPaint.setAntiAlias(true);

        textPaint.measureText(text);

        // The baseline is at y 18, half the strip height, and the text starts 10 pixels from the
        // left edge.
        overlayCanvas.drawText(text, 10, baseTextSize / 2, textPaint);
        // convert to buffer
        overlayBuffer.clear();
        overlayBitmap.copyPixelsToBuffer(overlayBuffer);
        byte[] overlay = overlayBuffer.array();

        // write the drawn pixels into the bottom rows of the luma plane
        int sample;
        // For 1280x720, offset is (720 - 36) * 1280 = 875,520 and total is 1280 * 36 = 46,080, the
        // last 36 luma rows.
        int offset = (height - baseTextSize) * width;
        int total = width * baseTextSize;

        for (int i = 0; i < total; ++i) {
            int tmp = i << 2;
            // A pixel counts as drawn when either of the bytes at offsets 1 or 2 of its 4-byte
            // group is nonzero; black background pixels are left unchanged, so the video shows
            // through.
            if ((sample = overlay[tmp + 2]) != 0 ||
                    (overlay[tmp + 1]) != 0) {
                // The two bytes are sign-extended and averaged. For white, both are -1 (255),
                // giving (-1 + -1) >> 1 = -1, which is stored as luma 255. Chroma is not touched.
                dst[offset + i] = (byte) ((sample + overlay[tmp + 1]) >> 1);
            }
        }

    }

}
