/*
 * Buffers driving sensor samples in memory as fixed 51-byte binary records, compresses them into
 * ".bin" files under AppConfig.dataDir, and reports each file through TripStore events and
 * AppInfoProvider location records. setTripInfo opens a session and sets the ids used in file
 * names. recordSample appends records under recordBufferLock and flushes the buffer when it is
 * nearly full. saveEventBuffer writes a separate caller-supplied snapshot. endTrip flushes what
 * remains, sends an end event, may trigger an upload and promotes leftover temporary files; files
 * are written under a temporary suffix and renamed to ".bin" afterwards, while a failed write
 * deletes the temporary file instead.
 */
package dalladex.lib;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.Deflater;

final class SensorBufferRecorder
{

    /**
     * Held softly, so the garbage collector may clear it under memory pressure and getInstance can
     * then return null even though release was never called.
     */
    private static SoftReference<SensorBufferRecorder> sharedInstance;
    /**
     * Counts the buffers flushed by recordSample since the last setTripInfo; it is embedded in
     * each file name so successive flushes of one trip get distinct names, and endTrip does not
     * reset it.
     */
    long bufferedRecordCount;
    /**
     * Raw record bytes; recordBufferOffset is both the number of filled bytes and the position of
     * the next write.
     */
    private byte[] recordBuffer = null;
    private int recordBufferOffset = 0;
    /**
     * Gate checked by recordSample and saveEventBuffer; set by the constructor and setTripInfo,
     * cleared at the start of endTrip.
     */
    private boolean isSessionActive = false;
    private int eventWriteIndex = 0;
    private boolean binaryTempFileCheck = false;
    /**
     * These one-element arrays are out-parameters: recordSensorData hands them to
     * SpeedMonitor.readState before each flush and at trip end, and element 0 of each is then read
     * for file metadata and events.
     */
    private float[] latitude = new float[1];
    private float[] longitude = new float[1];
    private float[] heading = new float[1];
    private float[] futureProofB = new float[1];
    private float[] tilt = new float[1];
    /**
     * Three values filled through recordGravity by DrivingMotionTracker.getOrientation; they
     * become entries 6 to 8 of the event metadata.
     */
    private float[] futureProofA = new float[3];
    private float[] speed = new float[1];
    private boolean[] rotation = new boolean[1];
    private float[] altitude = new float[1];
    private float[] roll = new float[1];
    private float[] pitch = new float[1];
    /**
     * Both ids appear in every file name and stay "null" until setTripInfo supplies the matching
     * key.
     */
    private String tripId = "null";
    private String sessionId = "null";
    private int encoderVersion = 1;
    private int dataSampleCounter = 0;
    /**
     * Guards recordBuffer and its offset; flushBuffer is also synchronized on this, so a flush
     * started from recordSample or endTrip holds this lock first and the instance monitor second.
     */
    private final Object recordBufferLock = new Object();
    private boolean bufferEnabled = true;
    /**
     * Capacity of recordBuffer; recordSample flushes once the offset reaches this minus 100, which
     * is 5020.
     */
    private int maxRecordBytes = 5120;
    private int maxPendingRecords = 100;
    private int maxPendingEvents = 100;
    private byte trackerState = -1;
    private boolean managerInitialized = true;
    /**
     * Consulted by endTrip and recordSample to decide whether an upload may be triggered over
     * mobile data.
     */
    private NetworkPolicy localReachabilityChecker = null;
    private Context recorderContext;

    // Constructor
    SensorBufferRecorder(Context context) {
        managerInitialized = true;
        recorderContext = context;
        // Allocated once at this size; the flush threshold in recordSample keeps writes inside it,
        // since 99 records of 51 bytes reach 5049 of the 5120 bytes.
        recordBuffer = new byte[maxRecordBytes];
        recordBufferOffset = 0;
        isSessionActive = true;
        if (localReachabilityChecker == null) {
            localReachabilityChecker = new NetworkPolicy(recorderContext.getApplicationContext());
        }

        // Only the first live recorder is registered, until release clears the reference.
        if (sharedInstance == null || sharedInstance.get() == null) {
            sharedInstance = new SoftReference<SensorBufferRecorder>(this);
        }
        trackerState = 1;
    }

    /**
     * Clears the static reference so getInstance returns null and the next constructed recorder
     * registers itself; the current recorder keeps working.
     */
    static void release() {
        sharedInstance = null;
    }

    static SensorBufferRecorder getInstance() {
        return sharedInstance != null ? sharedInstance.get() : null;
    }

    /**
     * Starts a new trip session by reopening recording and zeroing the buffer offset, event index
     * and flushed-buffer count, then takes the ids from the exact, case-sensitive keys "Trip-id"
     * and "Driver-id"; other keys are ignored, a missing key keeps the previous id, and nothing
     * happens when managerInitialized is false.
     */
    final void setTripInfo(Map<String, String> metaInfo) {
        if (!managerInitialized) {
            return;
        }
        isSessionActive = true;
        binaryTempFileCheck = false;
        eventWriteIndex = 0;
        // Any records still unflushed from a previous trip are discarded here without being
        // written.
        recordBufferOffset = 0;
        bufferedRecordCount = 0;
        Iterator<Map.Entry<String, String>> entries = metaInfo.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, String> entry = entries.next();
            String key = entry.getKey();
            String value = entry.getValue();
            if (key.compareTo("Trip-id") == 0) {
                tripId = value;
            }
            if (key.compareTo("Driver-id") == 0) {
                sessionId = value;
            }
        }
    }

    /**
     * Forwards an event to the default TripStore with the snapshot floats as given; when no
     * TripStore exists the event is dropped.
     */
    private static void sendEvent(boolean autoMarker, String eventTime, String triggerFile, String locationSuffix,
            String startLog, float... tripSnapshot) {
        TripStore tripStore = TripStore.getDefaultInstance();
        if (tripStore != null) {
            tripStore.addEvent(autoMarker, true, eventTime, triggerFile, locationSuffix, startLog, -1, -1, 1, tripSnapshot);
        }
    }

    /**
     * Fills the given one-element arrays from SpeedMonitor when one exists; otherwise they keep
     * their previous contents, which start at 0.
     */
    private static void recordSensorData(float[] longitude, float[] latitude, float[] heading, float[] speed,
            boolean[] rotation, float[] altitude, float[] roll, float[] pitch, float[] tilt, float[] gForces) {
        SpeedMonitor monitor = SpeedMonitor.getInstance();
        if (monitor != null) {
            monitor.readState(longitude, latitude, heading, speed, rotation, altitude, roll, pitch, tilt, gForces);
        }
    }

    /**
     * Fills the three-element gravity array from DrivingMotionTracker when one exists; otherwise
     * it is left unchanged.
     */
    private static void recordGravity(float[] gravity) {
        DrivingMotionTracker tracker = DrivingMotionTracker.getInstance();
        if (tracker != null) {
            tracker.getOrientation(gravity);
        }
    }

    /**
     * Closes the session and picks the name reported as startLog: with pendingCount 3 it is
     * "skipped" and nothing is flushed; with pendingCount 10, updateLocation true and recording
     * enabled the remaining buffer is written and its file name used; otherwise it is "tripEnd".
     */
    final void endTrip(long pendingCount, boolean updateLocation) {
        // Cleared first so that recordSample calls arriving during the end return instead of
        // appending.
        isSessionActive = false;
        String endTime = TimeFormats.formatNow();
        recordSensorData(longitude, latitude, heading, speed, rotation, altitude, roll, pitch, tilt, futureProofB);
        String filename;
        // The lock keeps samples from being appended while the remaining bytes are compressed;
        // flushBuffer returns "null" when the buffer is empty.
        synchronized (recordBufferLock) {
            filename = pendingCount > 4
                    ? ((updateLocation && AppConfig.recordingEnabled)
                            ? flushBuffer(bufferedRecordCount, endTime, latitude[0], longitude[0], altitude[0])
                            : "tripEnd")
                    : "skipped";
        }
        String startLog = Defaults.baseUrl + filename;
        recordGravity(futureProofA);
        FrameTracker frameTracker = FrameTracker.getInstance();
        int[] flushCode = new int[1];
        boolean[] tripOpenStatus = new boolean[1];
        // -1000 marks that no FrameTracker exists; flushCode then keeps its array default of 0.
        int samplingId = frameTracker != null ? FrameTracker.resolveStatus(flushCode, tripOpenStatus) : -1000;
        // Entries 0 to 8 hold position, altitude, heading, roll, pitch and the three gravity
        // values, the same layout recordSample uses, and entries 9 and 10 hold the sampling id and
        // flush code.
        float[] endMeta = new float[11];
        endMeta[0] = longitude[0];
        endMeta[1] = latitude[0];
        endMeta[2] = altitude[0];
        endMeta[3] = heading[0];
        endMeta[4] = roll[0];
        endMeta[5] = pitch[0];
        endMeta[6] = futureProofA[0];
        endMeta[7] = futureProofA[1];
        endMeta[8] = futureProofA[2];
        endMeta[9] = samplingId;
        endMeta[10] = flushCode[0];
        sendEvent(false, endTime, "binFile", "null", startLog, endMeta);
        // Upload is requested only when the checker allows mobile data; otherwise the files stay
        // on disk.
        if (localReachabilityChecker.canUseMobileData(false)) {
            UploadManager manager = UploadManager.getInstance();
            if (manager != null) {
                manager.triggerUpload();
            }
        }
        // Promotes both kinds of leftover temporary files so none remain under temporary names
        // after the trip.
        renameBinTempFiles();
        renameBinEvntTempFiles();
        // Reset last and under the lock so the next trip starts appending at offset 0.
        synchronized (recordBufferLock) {
            recordBufferOffset = 0;
            eventWriteIndex = 0;
            binaryTempFileCheck = false;
        }
    }

    /**
     * Renames every regular file in dataDir ending in ".bintempBin" by swapping that suffix for
     * ".bin"; flushBuffer names temp files as the final name plus "tempBin", so "x_v2.bintempBin"
     * becomes "x_v2.bin". If listFiles returns null because the directory is missing or
     * unreadable, the resulting exception is caught and printed and nothing is renamed.
     */
    private static void renameBinTempFiles() {
        try {
            String fullPath = AppConfig.dataDir + File.separator + ".";
            File dataDirectory = new File(fullPath);
            File[] files = dataDirectory.listFiles();
            int i = 0;
            while (i < files.length) {
                if (files[i].isFile()) {
                    String filename = files[i].getName();
                    if (filename.endsWith(".bintempBin")) {
                        String newFilename = filename.replace(".bintempBin", ".bin");
                        File newFile = new File(AppConfig.dataDir + File.separator + newFilename);
                        files[i].renameTo(newFile);
                    }
                }
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as renameBinTempFiles but for the ".bintempBinEvnt" files written by saveEventBuffer.
     */
    private static void renameBinEvntTempFiles() {
        try {
            String fullPath = AppConfig.dataDir + File.separator + ".";
            File dataDirectory = new File(fullPath);
            File[] files = dataDirectory.listFiles();
            int i = 0;
            while (i < files.length) {
                if (files[i].isFile()) {
                    String filename = files[i].getName();
                    if (filename.endsWith(".bintempBinEvnt")) {
                        String newFilename = filename.replace(".bintempBinEvnt", ".bin");
                        File newFile = new File(AppConfig.dataDir + File.separator + newFilename);
                        files[i].renameTo(newFile);
                    }
                }
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Compresses the buffered records into a temporary file, then renames it to its final ".bin" name.
    private synchronized String flushBuffer(long bufferIndex, String eventTime, float lat, float lon, float alt) {
        String dateString = TimeFormats.formatNow();
        String tmpFilename;
        String dataBuffFilename;
        // encoderVersion starts at 1 and is not changed in this class, so names end in "_v2.bin";
        // for bufferIndex 2, trip "T7" and driver "D3" the file is
        // "dataBuff_2_T7_D3_<time>_v2.bin" and its temp name adds "tempBin".
        if (encoderVersion == 1) {
            dataBuffFilename = "dataBuff_" + bufferIndex + "_" + tripId + "_" + sessionId + "_" + dateString + "_v2"
                    + ".bin";
            tmpFilename = dataBuffFilename + "tempBin";
        } else {
            dataBuffFilename = "dataBuff_" + bufferIndex + "_" + tripId + "_" + sessionId + "_" + dateString + ".bin";
            tmpFilename = dataBuffFilename + "tempBin";
        }
        String tmpPath = AppConfig.dataDir + File.separator + tmpFilename;
        // These checks come after the name is built; either one returns the string "null" without
        // creating a file, and callers append that string to Defaults.baseUrl.
        if (!AppConfig.recordingEnabled) {
            return "null";
        }
        if (recordBufferOffset == 0) {
            return "null";
        }

        File file = new File(tmpPath);
        boolean written = true;
        FileOutputStream fileOutputStream;
        try {
            fileOutputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            fileOutputStream = null;
            written = false;
        }
        BufferedOutputStream bufferedOutputStream = null;
        if (fileOutputStream != null) {
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
        }
        if (bufferedOutputStream != null) {
            try {
                // Only the filled prefix is copied, so stale bytes beyond the offset left by
                // earlier records are not compressed.
                byte[] rawData = new byte[recordBufferOffset];
                System.arraycopy(recordBuffer, 0, rawData, 0, recordBufferOffset);
                // Level 9 is maximum compression and strategy 1 is Deflater.FILTERED; with the
                // default constructor the output carries a zlib header and checksum.
                Deflater deflater = new Deflater();
                deflater.setLevel(9);
                deflater.setStrategy(1);
                deflater.setInput(rawData);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream(rawData.length);
                // Calling finish before the loop lets deflate drain all output, up to 1024 bytes
                // per pass, until finished returns true.
                deflater.finish();
                byte[] tempArray = new byte[1024];
                while (!deflater.finished()) {
                    int count = deflater.deflate(tempArray);
                    outputStream.write(tempArray, 0, count);
                }
                byte[] compressedData = outputStream.toByteArray();
                bufferedOutputStream.write(compressedData, 0, compressedData.length);
                deflater.end();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                written = false;
            }
            try {
                bufferedOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                written = false;
            }
        }
        if (fileOutputStream != null) {
            try {
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A failure while opening, compressing or closing deletes the partial temp file and
        // reports "null".
        if (!written) {
            file.delete();
            return "null";
        }

        // The location record uses the final file name even though the rename happens just after.
        AppInfoProvider provider = AppInfoProvider.getInstance();
        if (provider != null) {
            provider.recordLocation(dataBuffFilename, "locBin", -1, -1, eventTime, lat, lon, alt);
        }

        File newFile = new File(AppConfig.dataDir + File.separator + dataBuffFilename);
        // The rename result is not checked; a temp file that fails to rename here stays under its
        // temporary name until a later renameBinTempFiles call.
        if (file.exists()) {
            file.renameTo(newFile);
        }
        // Also promotes temp files left behind by earlier flushes.
        renameBinTempFiles();
        return dataBuffFilename;
    }

    /**
     * Compresses the whole caller-supplied snapshot, using writtenSize only in the file name, into
     * a ".bin" file tagged "eventAcc" and eventType, independent of recordBuffer and its lock;
     * returns the final name, or "null" when uninitialized, outside a session, given a null
     * snapshot, with recording disabled or after a failed write.
     */
    final String saveEventBuffer(byte[] snapshotBuffer, int writtenSize, String eventType, String nowFormatted,
            float altitude, float heading, float triggerLat) {
        if (!managerInitialized) {
            return "null";
        }
        if (!isSessionActive || snapshotBuffer == null || !AppConfig.recordingEnabled) {
            return "null";
        }
        String dateString = TimeFormats.formatNow();
        String dataBuffFilename = "dataBuff_" + writtenSize + "_" + tripId + "_" + sessionId + "_" + "eventAcc"
                + "_" + eventType + "_" + dateString + ".bin";
        String tmpFilename = dataBuffFilename + "tempBinEvnt";
        String tmpPath = AppConfig.dataDir + File.separator + tmpFilename;
        File file = new File(tmpPath);
        boolean written = true;
        FileOutputStream fileOutputStream;
        try {
            fileOutputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            fileOutputStream = null;
            written = false;
        }
        BufferedOutputStream bufferedOutputStream = null;
        if (fileOutputStream != null) {
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
        }
        if (bufferedOutputStream != null) {
            try {
                Deflater deflater = new Deflater();
                deflater.setLevel(9);
                deflater.setStrategy(1);
                deflater.setInput(snapshotBuffer);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream(snapshotBuffer.length);
                deflater.finish();
                byte[] tempArray = new byte[1024];
                while (!deflater.finished()) {
                    int count = deflater.deflate(tempArray);
                    outputStream.write(tempArray, 0, count);
                }
                byte[] compressedData = outputStream.toByteArray();
                bufferedOutputStream.write(compressedData, 0, compressedData.length);
                deflater.end();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                written = false;
            }
            try {
                bufferedOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                written = false;
            }
        }
        if (fileOutputStream != null) {
            try {
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!written) {
            file.delete();
            return "null";
        }

        AppInfoProvider provider = AppInfoProvider.getInstance();
        if (provider != null) {
            // The record kind is eventType plus "Bin", so eventType "brake" gives "brakeBin"; the
            // three float arguments are passed on in the order received.
            provider.recordLocation(dataBuffFilename, eventType + "Bin", -1, -1, nowFormatted, altitude,
                    heading, triggerLat);
        }

        File newFile = new File(AppConfig.dataDir + File.separator + dataBuffFilename);
        if (file.exists()) {
            file.renameTo(newFile);
        }
        // Promotes this and any earlier event temp files to their final names.
        renameBinEvntTempFiles();
        return dataBuffFilename;
    }

    // Appends one fixed-size binary record to the buffer and flushes it to a file when it is nearly full.
    final void recordSample(boolean autoMarker, long timestamp, float longitude, float latitude, float heading,
            float speed, float altitude, float roll, float pitch, float[] rotation, float[] tilt, byte gpsStatus,
            byte loggerError, boolean gyroRaw, boolean accelState) {
        // The whole append and any flush run under the lock, so endTrip's final flush and reset
        // cannot interleave with a half-written record. Each record is 51 bytes: timestamp 8,
        // longitude and latitude 4 each, heading, speed and altitude 2 each, roll and pitch 1
        // each, three accelerations 2 each, four tilt values 4 each, status 4, gpsStatus 1.
        synchronized (recordBufferLock) {
            if (!managerInitialized) {
                return;
            }
            if (!isSessionActive || !AppConfig.recordingEnabled) {
                return;
            }
            float accelX = 0.0F;
            float accelY = 0.0F;
            float accelZ = 0.0F;
            float tiltX = 0.0F;
            float tiltY = 0.0F;
            float tiltZ = 0.0F;
            float tiltW = 0.0F;
            // Null arrays leave zeros; rotation needs at least 3 entries and tilt at least 8, of
            // which only indexes 4 to 7 are used.
            if (rotation != null) {
                accelX = rotation[0];
                accelY = rotation[1];
                accelZ = rotation[2];
            }
            if (tilt != null) {
                tiltX = tilt[4];
                tiltY = tilt[5];
                tiltZ = tilt[6];
                tiltW = tilt[7];
            }

            // Timestamp, big-endian
            byte[] timestampBuffer = new byte[8];

            // Filling from the last byte makes the layout big-endian: timestamp 0x0102 becomes 00
            // 00 00 00 00 00 01 02.
            int index = 7;
            while (index >= 0) {
                timestampBuffer[index] = (byte) (timestamp & 0xFFL);
                timestamp >>= 8;
                index -= 1;
            }

            index = 0;
            while (index < 8) {
                recordBuffer[recordBufferOffset++] = timestampBuffer[index];
                index += 1;
            }

            index = 0;
            // Degrees are scaled to millionths and truncated toward zero, so 12.345678 becomes
            // about 12345678 after float rounding.
            byte[] longitudeBytes = SensorRingBuffer.intToBytes((int) (longitude * 1000000.0F));
            while (index < 4) {
                recordBuffer[recordBufferOffset++] = longitudeBytes[index];
                index += 1;
            }

            index = 0;
            byte[] latitudeBytes = SensorRingBuffer.intToBytes((int) (latitude * 1000000.0F));
            while (index < 4) {
                recordBuffer[recordBufferOffset++] = latitudeBytes[index];
                index += 1;
            }

            index = 0;
            // Heading is stored in hundredths, so 90.5 becomes 9050; the short cast keeps only the
            // low 16 bits.
            byte[] headingBytes = SensorRingBuffer.shortToBytes((short) (int) (heading * 100.0F));
            while (index < 2) {
                recordBuffer[recordBufferOffset++] = headingBytes[index];
                index += 1;
            }

            index = 0;
            // Speed is stored in whole units with the fraction dropped, so 27.9 becomes 27.
            byte[] speedBytes = SensorRingBuffer.shortToBytes((short) (int) speed);
            while (index < 2) {
                recordBuffer[recordBufferOffset++] = speedBytes[index];
                index += 1;
            }

            index = 0;
            // Only values above 32767 are limited, to 32766; lower values go straight through the
            // short cast.
            byte[] altitudeBytes = SensorRingBuffer.shortToBytes((short) (int) (altitude > 32767.0F ? 32766.0F : altitude));
            while (index < 2) {
                recordBuffer[recordBufferOffset++] = altitudeBytes[index];
                index += 1;
            }

            // The byte casts keep only the low 8 bits, so only whole values from -128 to 127 are
            // stored unchanged.
            recordBuffer[recordBufferOffset++] = (byte) (int) roll;
            recordBuffer[recordBufferOffset++] = (byte) (int) pitch;

            // Accelerations are capped at 5 before scaling
            float cappedAccelZ = 5.0F;
            // Only the upper limit is applied and negative values pass through; cappedAccelZ
            // starts at 5 and takes accelZ unless accelZ exceeds 5.
            if (accelX > 5.0F) {
                accelX = 5.0F;
            }

            if (accelY > 5.0F) {
                accelY = 5.0F;
            }

            if (!(accelZ > 5.0F)) {
                cappedAccelZ = accelZ;
            }

            index = 0;
            // Stored at 6400 steps per unit: 1.5 becomes 9600 and the cap of 5 becomes 32000,
            // which is within the short range.
            byte[] xAccelBytes = SensorRingBuffer.shortToBytes((short) (int) (accelX * 6400.0F));
            while (index < 2) {
                recordBuffer[recordBufferOffset++] = xAccelBytes[index];
                index += 1;
            }

            index = 0;
            byte[] yAccelBytes = SensorRingBuffer.shortToBytes((short) (int) (accelY * 6400.0F));
            while (index < 2) {
                recordBuffer[recordBufferOffset++] = yAccelBytes[index];
                index += 1;
            }

            index = 0;
            byte[] zAccelBytes = SensorRingBuffer.shortToBytes((short) (int) (cappedAccelZ * 6400.0F));
            while (index < 2) {
                recordBuffer[recordBufferOffset++] = zAccelBytes[index];
                index += 1;
            }

            index = 0;
            // Tilt values are truncated to whole numbers before being written as 4-byte integers.
            byte[] tiltXBytes = SensorRingBuffer.intToBytes((int) tiltX);
            while (index < 4) {
                recordBuffer[recordBufferOffset++] = tiltXBytes[index];
                index += 1;
            }

            index = 0;
            byte[] tiltYBytes = SensorRingBuffer.intToBytes((int) tiltY);
            while (index < 4) {
                recordBuffer[recordBufferOffset++] = tiltYBytes[index];
                index += 1;
            }

            index = 0;
            byte[] tiltZBytes = SensorRingBuffer.intToBytes((int) tiltZ);
            while (index < 4) {
                recordBuffer[recordBufferOffset++] = tiltZBytes[index];
                index += 1;
            }

            index = 0;
            byte[] tiltWBytes = SensorRingBuffer.intToBytes((int) tiltW);
            while (index < 4) {
                recordBuffer[recordBufferOffset++] = tiltWBytes[index];
                index += 1;
            }

            boolean sdkAuthorized = AppConfig.SDKauthorized;
            // Flag bits shifted above the logger error byte
            byte[] statusBytes = SensorRingBuffer.intToBytes(((byte) ((accelState ? 1 : 0) << 2 | (gyroRaw ? 1 : 0) << 1)) << 8
                    | loggerError);
            index = 0;
            while (index < 4) {
                recordBuffer[recordBufferOffset++] = statusBytes[index];
                index += 1;
            }

            // The final byte completes the 51-byte record.
            recordBuffer[recordBufferOffset++] = gpsStatus;
            // With 51-byte records the 99th record brings the offset to 5049, which passes 5020,
            // so each flushed file holds 99 records.
            if (recordBufferOffset >= maxRecordBytes - 100) {
                String dateString = TimeFormats.formatNow();
                // Refreshes the position and orientation arrays so the file metadata reflects
                // current SpeedMonitor state rather than this sample's parameters.
                recordSensorData(this.longitude, this.latitude, this.heading, this.speed, this.rotation, this.altitude, this.roll, this.pitch, this.tilt, futureProofB);
                String startLog = Defaults.baseUrl + flushBuffer(bufferedRecordCount, dateString, this.latitude[0], this.longitude[0], this.altitude[0]);
                recordGravity(futureProofA);
                // The first nine entries match endTrip's layout; entries 9 and 10 here carry
                // loggerError and this sample's roll instead of the sampling id and flush code.
                float[] metadata = new float[]{this.longitude[0], this.latitude[0], this.altitude[0], this.heading[0], this.roll[0], this.pitch[0], futureProofA[0], futureProofA[1], futureProofA[2], loggerError, roll};
                sendEvent(autoMarker, dateString, "binFile", "null", startLog, metadata);
                // When mobile data is not allowed and autoFlush is set, AppConfig.flushStorage is
                // called instead of an upload.
                if (localReachabilityChecker.canUseMobileData(false)) {
                    UploadManager manager = UploadManager.getInstance();
                    if (manager != null) {
                        manager.triggerUpload();
                    }
                } else if (AppConfig.autoFlush) {
                    AppConfig.flushStorage();
                }
                // Reset even when flushBuffer returned "null" after a failure, so those records
                // are dropped; the count still advances so the next file gets a new index.
                recordBufferOffset = 0;
                bufferedRecordCount += 1;
            }
        }
    }
}
