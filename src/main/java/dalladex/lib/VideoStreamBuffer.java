package dalladex.lib;

import android.os.RemoteException;
import android.os.SystemClock;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Uses the inherited data, slots, readIndex, counter, writeIndex, count, lock, running and stopped
 * members; every byte offset here wraps at 4,250,000 and every slot index at 980, so each offset
 * stored in a slot is already inside the ring.
 */
final class VideoStreamBuffer extends SlotQueue {

    /**
     * Grows by 2 per accelerometer sample while motion tracking is on; its value decides which
     * samples also get an averaged reading.
     */
    long sampleCounter = 0;
    private final int bufferLimit = 21250;

    // --- fields ---

    private int[] keyFrameSlots = null;
    /**
     * Length of keyFrameSlots; the key-frame write position wraps at this value, so only the slot
     * indices of the last 40 IDR slices are kept.
     */
    private final byte ringCapacity = 40;
    /**
     * Next position in keyFrameSlots to overwrite; starts at 0 and wraps at ringCapacity.
     */
    private AtomicInteger keyFrameWriteIndex = null;
    /**
     * Created only when motion tracking is enabled and the buffer is not offline; every use checks
     * it for null.
     */
    DrivingMotionTracker motionFilter = null;

    /**
     * Latest accelerometer sample with each axis divided by the packet's scale; prevAccelSample
     * keeps the sample before it and averagedSample their mean.
     */
    private float[] accelSample = new float[3];
    private float[] prevAccelSample = new float[3];
    private float[] averagedSample = new float[3];

    /**
     * Most start codes one type-1 packet may contain; reaching this count makes the parser drop
     * the packet.
     */
    private final int maxNalUnits = 15;

    /**
     * Scratch arrays reused for each type-1 packet: the ring offset of each start code found and
     * the byte length given to each unit.
     */
    private int[] nalStartOffsets = new int[maxNalUnits];
    private int[] nalLengths = new int[maxNalUnits];
    /**
     * Receives the free byte count computed by canAccept.
     */
    private int[] pendingSize = new int[1];

    /**
     * True only from the constructor until recordPacket or readFrame sets it false; while true,
     * canAccept accepts any packet that fits in the ring.
     */
    boolean bufferEmpty = true;

    /**
     * Ring offset where the next parse resumes; bytes from here up to writeOffset are stored but
     * not yet turned into slots.
     */
    private int readOffset = 0;
    /**
     * Ring offset where the next incoming byte is stored; kept below 4,250,000 by the wrap logic
     * in both writers.
     */
    private int writeOffset = 0;

    /**
     * Number of IDR slices recorded.
     */
    int keyFrameCount = 0;

    /**
     * Sum of every requested length, counted before clipping or dropping, so it can exceed the
     * bytes actually stored.
     */
    long totalBytesReceived = 0;

    /**
     * elapsedRealtime of the first write to this buffer.
     */
    long streamStartTime = 0;
    private boolean streamStarted = false;

    /**
     * Picture slices (NAL types 1 and 5) recorded but not yet read; recordPacket increments it and
     * readFrame decrements it.
     */
    private AtomicInteger pendingFrameCount = null;

    /**
     * Picture slices recorded so far; stored on every slot as its frame number and, in the
     * start-code path, scaled into the slot time.
     */
    private int frameSequence = 0;

    final Object lock2 = new Object();

    /**
     * Set the first time the backlog check in recordPacket passes and cleared only in the
     * constructor, so the backlog alert is tried at most once per instance.
     */
    private boolean backlogReported = false;
    /**
     * Out-value of canAccept: 0 when nothing can be written, otherwise the free byte count a
     * too-large write is cut down to.
     */
    private int[] overflowSize = null;
    /**
     * Set when incoming data is refused or the slot ring wraps onto the consumer's slot; readFrame
     * passes it on through needTrim, and no method here clears it.
     */
    boolean dropFlag = false;
    /**
     * The decoder thread reading this buffer; it registers itself here before decoding starts.
     */
    VideoDecodeThread decodeThread = null;

    private AppState context = null;
    /**
     * Holds the first live instance; a later constructor replaces it only after the garbage
     * collector has cleared the earlier referent.
     */
    static SoftReference<VideoStreamBuffer> sharedInstance;
    private final boolean forceDrop = false;

    private File diagnosticDir = null;
    private FileOutputStream diagnosticOutput = null;

    /**
     * One-element arrays used as out-parameters: SpeedMonitor.readState fills them in place on
     * each IDR slice, and recordPacket copies their current values onto every slot.
     */
    private float[] gyroX = null;
    private float[] gyroY = null;
    private float[] gyroZ = null;

    private float[] pitch = null;
    private float[] roll = null;
    private float[] yaw = null;
    private float[] speed = null;
    private float[] sensorA = null;
    private float[] sensorB = null;

    private boolean[] validFlags = null;

    VideoDecodeThread motionListener = null;
    /**
     * Synced time at which the last slot was recorded.
     */
    private long lastTimestamp;
    /**
     * Header timestamp of the last video packet (type 0 or 1) parsed; -1 until then.
     */
    private long lastKeyTime = -1;
    /**
     * Header timestamp of the last accelerometer sample parsed; -1 until then.
     */
    private long lastAccelTime = -1;
    String sourceLabel = "null";
    private long lastSensorTime = -1;
    private String sessionTag;
    String diagnosticLabel = "null";

    private boolean isOffline = false;

    /**
     * Cast to WifiConnectionHolder when the diagnostic budget runs out; may stay null.
     */
    Object remoteCallback = null;
    boolean recordingEnabled = false;

    /**
     * File currently written by writeDiagnostic; finalDiagFile is the path it is renamed to on
     * close.
     */
    File activeDiagFile = null;
    private File finalDiagFile = null;
    FileOutputStream diagOutputStream = null;

    /**
     * Diagnostic budget of 1,048,576 bytes for one recording.
     */
    private final int maxFileSize = 1 * 1024 * 1024;
    /**
     * Charged by every diagnostic write; once it is zero or below, writeDiagnostic writes nothing
     * more.
     */
    long remainingRecordBytes = maxFileSize;
    /**
     * Hold the text "null" until set: diagFileName names the file written, diagFilePath its final
     * name, and uploadName the name reported and appended to the upload URL.
     */
    String diagFilePath = "null";
    String uploadName = "null";
    String diagFileName = "null";

    private ADASParams adasParams = null;
    private int flushCounter = 0;

    // --- methods ---

    VideoStreamBuffer(AppState context, boolean recordingEnabled, boolean isOffline, ADASParams adasParams) {
        this.bufferEmpty = true;
        this.streamStarted = false;
        this.recordingEnabled = recordingEnabled;
        this.remainingRecordBytes = maxFileSize;
        // Byte ring of 4,250,000 and 24*40+20 = 980 slots, the modulus used for every slot index
        // below.
        this.data = new byte[4250000];
        this.slots = LocationRecord.createArray(24 * 40 + 20);

        if (keyFrameSlots == null) {
            keyFrameSlots = new int[ringCapacity];
        }
        if (keyFrameWriteIndex == null) {
            keyFrameWriteIndex = new AtomicInteger(0);
        }

        this.adasParams = adasParams;
        this.isOffline = isOffline;

        // Offline buffers never get a motion tracker, so accelerometer samples are parsed but not
        // passed on.
        if (AppConfig.motionEnabled && !this.isOffline && motionFilter == null) {
            motionFilter = new DrivingMotionTracker(0, 0, context.context, this.adasParams);
        }

        this.overflowSize = new int[1];
        // Both slot indices start at 0, so the backlog starts at 0; writeIndex starts at -1 and is
        // incremented once per recorded slot.
        this.readIndex = new AtomicInteger(0);
        this.writeIndex = new AtomicInteger(-1);
        this.counter = new AtomicInteger(0);
        this.pendingFrameCount = new AtomicInteger(0);
        this.frameSequence = 0;
        this.readOffset = 0;
        this.writeOffset = 0;
        this.backlogReported = false;
        this.totalBytesReceived = 0;
        this.keyFrameCount = 0;
        this.count = 0;
        this.context = context;
        if (sharedInstance == null || sharedInstance.get() == null) {
            sharedInstance = new SoftReference<>(this);
        }
        if (gyroX == null) {
            gyroX = new float[1];
        }
        if (gyroY == null) {
            gyroY = new float[1];
        }
        if (gyroZ == null) {
            gyroZ = new float[1];
        }
        if (pitch == null) {
            pitch = new float[1];
        }
        if (validFlags == null) {
            validFlags = new boolean[1];
        }
        if (roll == null) {
            roll = new float[1];
        }
        if (yaw == null) {
            yaw = new float[1];
        }
        if (speed == null) {
            speed = new float[1];
        }
        if (sensorA == null) {
            sensorA = new float[1];
        }
        if (sensorB == null) {
            sensorB = new float[1];
        }
    }

    /**
     * Returns the shared instance, or null when none was made or the soft reference has been
     * cleared.
     */
    static VideoStreamBuffer getInstance() {
        return sharedInstance != null ? sharedInstance.get() : null;
    }

    /**
     * Reads a little-endian 32-bit value from the ring; bytes 1 to 3 wrap at 4,250,000 but the
     * first is read at offset as given, so offset must already be inside the ring. The masks strip
     * sign extension from each byte, so bytes 10 00 00 00 give 16.
     */
    private static int readInt(byte[] data, int offset) {
        return -16777216 & (data[(offset+3) % 4250000] << 24) |
                   16777215 & (data[(offset+2) % 4250000] << 16) |
                   65535 & (data[(offset+1) % 4250000] << 8) |
                   255 & data[offset];
    }

    /**
     * Little-endian 16-bit read with the same wrapping rule as readInt: bytes 01 02 give 513.
     */
    private static short readShort(byte[] data, int offset) {
        return (short)(65535 & (data[(offset+1) % 4250000] << 8) |
                           255 & data[offset]);
    }

    /**
     * Records one NAL unit or packet starting at offset in producer slot readIndex, then advances
     * readIndex and may set dropFlag or raise a backlog alert. kind 0 (start-code scan) passes
     * length -1 and relies on the next call to set it; kind 1 passes a known length. flags is the
     * start-code length, so the header byte is the first after it.
     */
    private void recordPacket(int kind, int offset, int length, long receivedAt, int flags) {
        this.running = true;
        // The buffer holds stream frames, so VideoRecorder may cut event videos from it; a lost
        // camera link clears both flags.
        this.stopped = true;
        // Producer slot; counterIdx is read once so a wrap onto the consumer can be detected
        // below.
        int slotIdx = this.readIndex.get();
        int counterIdx = this.counter.get();
        // Slot fields are reused: count holds the ring offset, status the frame number, timeMillis
        // the time, satellites the byte length and type the NAL header byte.
        this.slots[slotIdx].count = offset;
        this.slots[slotIdx].status = this.frameSequence;
        this.slots[slotIdx].timeMillis = receivedAt;
        this.slots[slotIdx].satellites = length;
        byte nalType = this.data[(offset + flags) % 4250000];
        this.slots[slotIdx].type = nalType;
        // Low five bits give the NAL type; shifting the signed byte right by 7 gives 0 when the
        // top bit is clear and -1 when set, so nalRef == 0 means the top bit is clear.
        byte nalBase = (byte)(nalType & 31);
        byte nalRef = (byte)(nalType >> 7);
        this.lastTimestamp = MiscUtils.syncedTimeMillis();
        // IDR slice: refresh the sensor state and remember this slot in the key-frame ring.
        boolean isIdrFrame = (nalBase == 5) && (nalRef == 0);
        if (isIdrFrame) {
            this.sessionTag = TimeFormats.formatNow();
            // The snap locals alias the fields, so readState writes its values straight into the
            // arrays copied onto the slot below.
            float[] snapX  = this.gyroX;
            float[] snapY  = this.gyroY;
            float[] snapZ  = this.gyroZ;
            float[] snapPitch = this.pitch;
            float[] snapRoll  = this.roll;
            float[] snapYaw   = this.yaw;
            float[] snapSpeed = this.speed;
            float[] snapA     = this.sensorA;
            float[] snapB     = this.sensorB;
            boolean[] snapValid = this.validFlags;
            SpeedMonitor monitor = SpeedMonitor.getInstance();
            if (monitor != null) {
                monitor.readState(snapX, snapY, snapZ, snapPitch, snapValid, snapRoll, snapYaw, snapSpeed, snapA, snapB);
            }
            // At write position 39 the slot index is stored there and the position wraps to 0, so
            // the oldest key frame is overwritten next.
            int writePos = this.keyFrameWriteIndex.get();
            this.keyFrameSlots[writePos] = slotIdx;
            int nextRing = (writePos + 1) % ringCapacity;
            this.keyFrameWriteIndex.set(nextRing);
            ++this.keyFrameCount;
        }
        // Types 1 and 5 are picture slices; other types get a slot sharing the current frame
        // number without advancing it.
        boolean isFrame = (nalBase == 5 || nalBase == 1) && (nalRef == 0);
        if (isFrame) {
            this.pendingFrameCount.incrementAndGet();
            ++this.frameSequence;
        }
        {
            // gyroX, gyroY, gyroZ, pitch, roll, yaw and speed go to the record's speed, latitude,
            // longitude, accuracy, heading, altitude and bearing fields in that order; readFrame
            // hands back longitude, so gyroZ, as location[0].
            LocationRecord rec = this.slots[slotIdx];
            float gx = this.gyroX[0];
            float gy = this.gyroY[0];
            float gz = this.gyroZ[0];
            float pt = this.pitch[0];
            boolean vf = this.validFlags[0];
            float rl  = this.roll[0];
            float yw  = this.yaw[0];
            float sp  = this.speed[0];
            rec.systemTime = this.lastTimestamp;
            rec.speed = gx;
            rec.latitude = gy;
            rec.longitude = gz;
            rec.accuracy = pt;
            rec.valid = vf;
            rec.heading = rl;
            rec.altitude = yw;
            rec.bearing = sp;
        }
        // Slot before slotIdx, wrapping 0 to 979.
        int prev = (slotIdx + 980 - 1) % 980;
        // Only the start-code path passes -1 as length, so only it needs this backfill. Example:
        // previous start 4,249,990 and this offset 10 give (10 + 4,250,000 - 4,249,990) mod
        // 4,250,000 = 20 bytes.
        if (kind == 0) {
            // the previous slot ends where this one starts
            this.slots[prev].satellites = (offset + 4250000 - this.slots[prev].count) % 4250000;
        }
        int nextSlot = (slotIdx + 1) % 980;
        // The producer has caught up with the consumer's next slot.
        if (nextSlot == counterIdx) {
            this.dropFlag = true;
        }
        // The atomic set comes after every slot write, so a consumer that reads the new readIndex
        // also sees the slot's fields.
        this.readIndex.set(nextSlot);
        this.writeIndex.incrementAndGet();
        this.bufferEmpty = false;
        // Backlog is nextSlot minus the inherited count, which the constructor sets to 0; more
        // than 126 with no earlier report passes the check.
        int filled = (nextSlot - this.count) % 4250000;
        if (this.backlogReported || filled <= 126) {
            return;
        }
        this.backlogReported = true;
        // An alert already raised, pending or in a nonzero state suppresses this one, though
        // backlogReported is set either way.
        if (AppConfig.alertRaised || AppConfig.alertPending || AppConfig.alertState != 0) {
            return;
        }
        // alertLevel is set even when no event callback exists; the flags are set only when the
        // event is fired.
        AppConfig.alertLevel = 1;
        if (DriverMonitor.eventCallback != null) {
            DriverMonitor.fireEvent(-350, 0, 0);
            AppConfig.alertPending = true;
            AppConfig.alertRaised = true;
        }
    }

    /**
     * Turns raw start-code data between readOffset and writeOffset into slots, one per start code,
     * for pushBytes. The search ends 3 bytes before writeOffset and needs more than 10 bytes
     * ahead, so every tested start code is fully written; readOffset is left at the first untested
     * byte for the next call.
     */
    private void scanForPackets() {
        int r = this.readOffset;
        int searchEnd = (this.writeOffset - 3 + 4250000) % 4250000;
        while (true) {
            int remain = ((searchEnd - r) + 4250000) % 4250000;
            if (remain > 10) {
                // Every start code begins with a zero byte, so other bytes are passed over without
                // a four-byte read.
                if (this.data[r] == 0) {
                    int det = MiscUtils.readInt(this.data, r);
                    int skip;

                    // four-byte start code, otherwise try the three-byte form
                    if (det == 1) {
                        skip = 4;
                    } else {
                        det >>= 8;
                        skip = 3;
                    }
                    if (det == 1) {
                        // Without packet timestamps the slot time is derived from the slice count:
                        // frameSequence 3 gives 300,000.
                        long ts = this.frameSequence * 100000L;
                        // Length -1 is replaced when the next start code is recorded.
                        this.recordPacket(0, r, -1, ts, skip);
                        // Wakes a consumer blocked in waitForData or readFrame.
                        synchronized (this.lock) {
                            this.lock.notifyAll();
                        }
                        r = (r + skip) % 4250000;
                        continue;
                    }
                }
                r = (r + 1) % 4250000;
                continue;
            }
            this.readOffset = r;
            return;
        }
    }

    /**
     * Blocks until at least two slots are pending, because the newest slot may still lack its
     * length in the start-code path. The count is rechecked inside lock before each wait, and
     * producers notify under the same lock after advancing readIndex, so a wake-up is not lost.
     * Returns -1 if data was there on entry and 1 if the wait loop ran.
     */
    final int waitForData() throws InterruptedException {
        int readIdx = this.readIndex.get();
        int counterIdx = this.counter.get();
        int pending = (readIdx - counterIdx + 980) % 980;
        int rc = -1;
        while (pending <= 1) {
            synchronized (this.lock) {
                readIdx = this.readIndex.get();
                counterIdx = this.counter.get();
                pending = (readIdx - counterIdx + 980) % 980;
                if (pending <= 1) {
                    this.lock.wait();
                }
                rc = 1;
            }
        }
        return rc;
    }

    /**
     * Reads up to maxLength bytes from input into the ring at writeOffset, then parses '#'-framed
     * packets from readOffset. Returns 2 when the write is refused outright and 1 otherwise, even
     * if the stream ended early.
     */
    public final int addFromSocket(InputStream input, int maxLength) {
        int len = maxLength;
        if (!this.streamStarted) {
            this.streamStarted = true;
            this.streamStartTime = SystemClock.elapsedRealtime();
        }
        this.totalBytesReceived += len;
        // Clipping to the ring size keeps canAccept from throwing for socket reads.
        if (len > 4250000) {
            len = 4250000;
        }
        int read = 0;
        // A refusal with a nonzero overflowSize only shortens this read; a zero means nothing can
        // be stored and the data is dropped.
        if (!this.canAccept(len, this.readIndex.get(), this.counter.get())) {
            if (this.overflowSize[0] == 0) {
                this.dropFlag = true;
                if (this.recordingEnabled) {
                    // Only while recording are the refused bytes read from input, and then only
                    // into the diagnostic file, never the ring; otherwise nothing is read.
                    byte[] buf = null;
                    try {
                        buf = new byte[len];
                        read = input.read(buf, 0, len);
                        if (read < 0) {
                            read = 0;
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        read = 0;
                    }
                    if (this.recordingEnabled) {
                        this.writeDiagnostic(buf, 0, read);
                    }
                }
                return 2;
            }
            len = this.overflowSize[0];
        }
        int left = len;
        // Fills in pieces, since a read may return fewer bytes than asked.
        while (left > 0) {
            // Strictly below the end: a write ending exactly at 4,250,000 takes the wrap path,
            // whose second read asks for 0 bytes and leaves writeOffset at 0.
            if (this.writeOffset + left < 4250000) {
                try {
                    read = input.read(this.data, this.writeOffset, left);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    read = 0;
                }
                // End of stream or a read error stops the fill; bytes already stored stay.
                if (read <= 0) {
                    break;
                }
                if (this.recordingEnabled) {
                    this.writeDiagnostic(this.data, this.writeOffset, read);
                }
                this.writeOffset += read;
                left -= read;
                continue;
            }
            // Wrap path: fill the tail to the end of the array completely, then read the rest into
            // the start. Example: writeOffset 4,249,000 with 3,000 left fills 1,000 tail bytes,
            // then asks for 2,000 at offset 0.
            int firstLen = 4250000 - this.writeOffset;
            int empty = firstLen;
            int off = 0;
            try {
                while (empty > 0) {
                    int got = input.read(this.data, this.writeOffset + off, empty);
                    // An early end of stream is turned into an exception so the incomplete tail is
                    // handled below.
                    if (got < 0) {
                        throw new IOException("end of stream");
                    }
                    empty -= got;
                    left -= got;
                    off += got;
                }
                read = input.read(this.data, 0, left);
                if (read < 0) {
                    read = 0;
                }
                left -= read;
            } catch (IOException ex) {
                ex.printStackTrace();
                read = 0;
            }
            // The tail was not completed: keep only the off bytes written and stop.
            if (empty > 0) {
                if (this.recordingEnabled) {
                    this.writeDiagnostic(this.data, this.writeOffset, off);
                }
                this.writeOffset += off;
                break;
            }
            if (this.recordingEnabled) {
                this.writeDiagnostic(this.data, this.writeOffset, firstLen);
                this.writeDiagnostic(this.data, 0, read);
            }
            // The next write continues right after the bytes placed at the start; any shortfall is
            // read on the next pass.
            this.writeOffset = read;
        }
        if (!("real").equalsIgnoreCase("mock")) {
            // r is the committed position saved as readOffset and pos the probe; an incomplete
            // packet puts r back on its first '#' so it is parsed again once more bytes arrive.
            // Parsing stops when 100 or fewer bytes remain.
            int r = this.readOffset;
            int remaining = (this.writeOffset - r + 4250000) % 4250000;
            int pos = r;
            while (true) {
                if (remaining - 100 <= 0) break;

                // packets start with eight '#' bytes followed by a 64-bit timestamp, type and payload length
                if (this.data[pos] == '#' &&
                    this.data[(pos + 1) % 4250000] == '#' &&
                    this.data[(pos + 2) % 4250000] == '#' &&
                    this.data[(pos + 3) % 4250000] == '#' &&
                    this.data[(pos + 4) % 4250000] == '#' &&
                    this.data[(pos + 5) % 4250000] == '#' &&
                    this.data[(pos + 6) % 4250000] == '#' &&
                    this.data[(pos + 7) % 4250000] == '#') {

                    // After the marker: 8-byte timestamp (low word first), 4-byte type, 4 unread
                    // bytes, 4-byte payload length and 4 more unread bytes, 32 bytes in all with
                    // the marker; hdrPos then points at the payload.
                    int hdrPos = (pos + 8) % 4250000;
                    remaining -= 8;
                    int lo = readInt(this.data, hdrPos);
                    hdrPos = (hdrPos + 4) % 4250000;
                    int hi = readInt(this.data, hdrPos);
                    // The low word is masked so its sign does not spill into the high 32 bits.
                    long timestamp = (long)hi << 32 | (long)lo & 4294967295L;

                    hdrPos = (hdrPos + 4) % 4250000;
                    remaining = remaining - 4 - 4;
                    int pktType = readInt(this.data, hdrPos);

                    // A type outside 0 to 10 or a length outside 0 to 4,250,000 counts as a false
                    // marker: the probe jumps 500 bytes past the header without committing r.
                    if (pktType >= 0 && pktType <= 10) {
                        hdrPos = (hdrPos + 4) % 4250000;
                        remaining -= 4;
                        hdrPos = (hdrPos + 4) % 4250000;
                        remaining -= 4;
                        int payLen = readInt(this.data, hdrPos);

                        if (payLen >= 0 && payLen <= 4250000) {
                            hdrPos = (hdrPos + 4) % 4250000;
                            remaining -= 4;
                            hdrPos = (hdrPos + 4) % 4250000;
                            remaining -= 4;

                            // Type 5 is a journal packet: a 4-byte kind, a 4-byte entry size, then
                            // the entry.
                            if (pktType == 5) {
                                int journalKind = readInt(this.data, hdrPos);
                                hdrPos = (hdrPos + 4) % 4250000;
                                remaining -= 4;
                                if (journalKind >= 0 && journalKind <= 10) {
                                    int entrySize = readInt(this.data, hdrPos);
                                    hdrPos = (hdrPos + 4) % 4250000;
                                    remaining -= 4;

                                    // Kind 1 carries a 2-byte sensor type; sensor type 1 is an
                                    // accelerometer sample of x, y, z and scale, all little-endian
                                    // shorts, and other sensor types only commit r past the type
                                    // field.
                                    if (journalKind == 1) {
                                        short sensorType = readShort(this.data, hdrPos);
                                        hdrPos = (hdrPos + 2) % 4250000;
                                        remaining -= 2;
                                        pos = hdrPos;

                                        if (sensorType == 1) {
                                            this.lastAccelTime = timestamp;
                                            short ax = readShort(this.data, hdrPos);
                                            hdrPos = (hdrPos + 2) % 4250000;
                                            remaining -= 2;
                                            short ay = readShort(this.data, hdrPos);
                                            hdrPos = (hdrPos + 2) % 4250000;
                                            short az = readShort(this.data, hdrPos);
                                            hdrPos = (hdrPos + 2) % 4250000;
                                            short scale = readShort(this.data, hdrPos);
                                            hdrPos = (hdrPos + 2) % 4250000;

                                            // keep the previous sample
                                            this.prevAccelSample[0] = this.accelSample[0];
                                            this.prevAccelSample[1] = this.accelSample[1];
                                            this.prevAccelSample[2] = this.accelSample[2];

                                            // Division is in float: x 512 with scale 256 gives
                                            // 2.0, and a scale of 0 yields infinity or NaN rather
                                            // than an exception.
                                            float fAZ = scale;
                                            this.accelSample[0] = ax / fAZ;
                                            this.accelSample[1] = ay / fAZ;
                                            this.accelSample[2] = az / fAZ;

                                            // Skips two 4-byte fields after the scale; pos then
                                            // moves 2 more bytes, and r commits there.
                                            hdrPos = ((hdrPos + 4) % 4250000 + 4) % 4250000;
                                            remaining = remaining - 2 - 2 - 2 - 4 - 4;

                                            if (AppConfig.motionEnabled) {
                                                // With sampleCounter at 0, 2, 4, 6, 8, 10, the
                                                // samples at 0 and 10 send only the raw sample; the
                                                // others send the averaged sample first and then the
                                                // raw one, all with the packet timestamp.
                                                if (this.sampleCounter % 10L != 0L) {
                                                    // average current + previous
                                                    this.averagedSample[0] = (this.accelSample[0] + this.prevAccelSample[0]) / 2.0f;
                                                    this.averagedSample[1] = (this.accelSample[1] + this.prevAccelSample[1]) / 2.0f;
                                                    this.averagedSample[2] = (this.accelSample[2] + this.prevAccelSample[2]) / 2.0f;
                                                    if (this.motionFilter != null) {
                                                        this.motionFilter.onSensorData(this.averagedSample, timestamp);
                                                    }
                                                }
                                                if (this.motionFilter != null) {
                                                    this.motionFilter.onSensorData(this.accelSample, timestamp);
                                                }
                                                this.sampleCounter += 2;
                                            }
                                            pos = (hdrPos + 2) % 4250000;
                                            remaining -= 2;
                                        }
                                        r = pos;
                                        continue;
                                    }

                                    // Other kinds are skipped by their entry size; an out-of-range
                                    // size counts as a false marker.
                                    if (entrySize < 0 || entrySize > 4250000) {
                                        pos = (hdrPos + 500) % 4250000;
                                        continue;
                                    }
                                    hdrPos = (hdrPos + entrySize) % 4250000;
                                    remaining -= entrySize;
                                    // Entry fully present: commit r past it. Otherwise r returns
                                    // to the marker start and, with remaining at most zero, the
                                    // loop ends.
                                    if (remaining > 0) {
                                        r = hdrPos;
                                        pos = r;
                                        continue;
                                    }
                                    r = pos;
                                    pos = hdrPos;
                                    continue;
                                }
                                pos = (hdrPos + 500) % 4250000;
                                continue;
                            }

                            // Type 0: the whole payload becomes one slot, with its header byte
                            // read 4 bytes in.
                            if (pktType == 0) {
                                r = (hdrPos + payLen) % 4250000;
                                remaining -= payLen;
                                // remaining above zero means the payload lies wholly inside the
                                // written bytes; otherwise r goes back to the marker and the loop
                                // ends.
                                if (remaining > 0) {
                                    this.recordPacket(1, hdrPos, payLen, timestamp, 4);
                                    synchronized (this.lock) {
                                        this.lock.notifyAll();
                                    }
                                    this.lastKeyTime = timestamp;
                                    pos = r;
                                    continue;
                                }
                                int tmp = pos;
                                pos = r;
                                r = tmp;
                                continue;
                            }

                            // Type 1: the payload is split at each 00 00 00 01 start code into
                            // separate slots; three-byte start codes are not recognized here.
                            if (pktType == 1) {
                                r = (hdrPos + payLen) % 4250000;
                                remaining -= payLen;
                                if (remaining > 0) {
                                    int scanEnd = (r - 3 + 4250000) % 4250000;
                                    int nalCount = 0;
                                    boolean shouldSkip = false;
                                    while (hdrPos != scanEnd) {
                                        if (this.data[hdrPos] == 0 &&
                                            (this.data[hdrPos] << 24 & -16777216 |
                                            this.data[(hdrPos + 1) % 4250000] << 16 & 16711680 |
                                            this.data[(hdrPos + 2) % 4250000] << 8 & '\uff00' |
                                            this.data[(hdrPos + 3) % 4250000] & 255) == 1) {
                                            // An IDR slice ends the split and takes all of the
                                            // payload not yet assigned. Example: a 100-byte
                                            // payload with start codes at offsets 0, 20 and 30,
                                            // the third an IDR, gives lengths 20, 10 and 70.
                                            boolean isContinuation = ((byte)(this.data[(hdrPos + 4) % 4250000] & 31)) == 5;
                                            if (nalCount == 0) {
                                                this.nalStartOffsets[nalCount] = hdrPos;
                                            } else {
                                                this.nalStartOffsets[nalCount] = hdrPos;
                                                // The previous unit ends at this start code; payLen
                                                // keeps the bytes not yet assigned.
                                                this.nalLengths[nalCount - 1] = (hdrPos - this.nalStartOffsets[nalCount - 1] + 4250000) % 4250000;
                                                payLen -= this.nalLengths[nalCount - 1];
                                            }
                                            ++nalCount;
                                            if (isContinuation) {
                                                this.nalLengths[nalCount - 1] = payLen;
                                                break;
                                            } else if (nalCount >= maxNalUnits) {
                                                shouldSkip = true;
                                                break;
                                            }
                                            // step over the start code
                                            hdrPos = (hdrPos + 3) % 4250000;
                                        }
                                        ++hdrPos;
                                        hdrPos %= 4250000;
                                    }
                                    if (shouldSkip) {
                                        pos = (r + 500) % 4250000;
                                        continue;
                                    } else {
                                        // When the scan ran to the end without meeting an IDR, the
                                        // last unit runs to the payload end.
                                        if (nalCount > 0 && hdrPos == scanEnd) {
                                            this.nalLengths[nalCount - 1] = (r - this.nalStartOffsets[nalCount - 1] + 4250000) % 4250000;
                                        }
                                        // Units are recorded in payload order with the packet
                                        // timestamp; a payload without a start code records
                                        // nothing yet still updates lastKeyTime and wakes
                                        // consumers.
                                        for (int idx = 0; idx < nalCount; ++idx) {
                                            this.recordPacket(1, this.nalStartOffsets[idx], this.nalLengths[idx], timestamp, 4);
                                        }
                                        this.lastKeyTime = timestamp;
                                        synchronized (this.lock) {
                                            this.lock.notifyAll();
                                            pos = r;
                                            continue;
                                        }
                                    }
                                } else {
                                    int tmp = pos;
                                    pos = r;
                                    r = tmp;
                                    continue;
                                }
                            }

                            // Types 2 to 4 and 6 to 10: one slot for the whole payload, without
                            // waking the consumer or touching lastKeyTime.
                            r = (hdrPos + payLen) % 4250000;
                            remaining -= payLen;
                            if (remaining > 0) {
                                this.recordPacket(1, hdrPos, payLen, timestamp, 4);
                                pos = r;
                                continue;
                            } else {
                                int tmp = pos;
                                pos = r;
                                r = tmp;
                                continue;
                            }
                        } else {
                            pos = (hdrPos + 500) % 4250000;
                            continue;
                        }
                    } else {
                        pos = (hdrPos + 500) % 4250000;
                        continue;
                    }
                } else {
                    // Not a marker: r trails the probe by one byte, so the next call resumes at
                    // the last byte checked.
                    r = pos;
                    pos = (pos + 1) % 4250000;
                    --remaining;
                    continue;
                }
            }
            this.readOffset = r;
        } else {
            scanForPackets();
        }
        return 1;
    }

    /**
     * Renames each regular file in AppConfig.diagnosticRoot whose name starts with "diagnostic"
     * and ends with ".h264a" to the ".h264" form, e.g. diagnostic_1.h264a to diagnostic_1.h264,
     * and reports it under "diagnostic_raw" when an AppInfoProvider exists. If the directory
     * cannot be listed, listFiles returns null and the resulting exception is caught and printed,
     * like any other.
     */
    private static void renameDiagnosticFiles() {
        try {
            String scanPath = AppConfig.diagnosticRoot + File.separator + ".";
            File dir = new File(scanPath);
            File[] entries = dir.listFiles();
            for (int i = 0; i < entries.length; ++i) {
                if (entries[i].isFile()) {
                    String entryName = entries[i].getName();
                    if (entryName.endsWith(".h264a") & entryName.startsWith("diagnostic")) {
                        String newName = entryName.replace(".h264a", ".h264");
                        File target = new File(AppConfig.diagnosticRoot + File.separator + newName);
                        entries[i].renameTo(target);
                        AppInfoProvider info = AppInfoProvider.getInstance();
                        if (info != null) {
                            info.reportFile(newName, "diagnostic_raw", -1, -1, TimeFormats.formatNow(), 0.0f, 0.0f, 0.0f);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Acts only while a diagnostic stream is open: flushes and closes it, renames the active file
     * to its final path, reports it under uploadName, logs a trip exception with an upload URL
     * built from a system property plus uploadName, asks for an upload, clears both file fields so
     * the next write opens a new file, and renames leftover ".h264a" files. Being synchronized,
     * concurrent calls run in turn and only the first finds the stream open.
     */
    final synchronized void closeDiagnosticFile() throws IOException {
        if (this.diagOutputStream != null ) {
            this.diagOutputStream.flush();
            this.diagOutputStream.close();
            this.diagOutputStream = null;
            if (this.activeDiagFile != null && this.activeDiagFile.exists()) {
                this.activeDiagFile.renameTo(finalDiagFile);
                AppInfoProvider info = AppInfoProvider.getInstance();
                if (info != null) {
                    info.reportFile(this.uploadName, "diagnostic_raw", -1, -1, TimeFormats.formatNow(), 0.0f, 0.0f, 0.0f);
                }
            }
            TripStore tripStore = TripStore.getEventInstance();
            if (tripStore != null) {
                String url = System.getProperty("dalladex.lib.diagnosticUploadUrl", "https://uploads.example/diagnostic-data/") + this.uploadName;
                tripStore.recordTripException(TimeFormats.formatNow(), url, 1, 10);
            }
            UploadManager uploadMgr = UploadManager.getInstance();
            if (uploadMgr != null) {
                uploadMgr.triggerUpload();
            }
            this.activeDiagFile = null;
            this.finalDiagFile = null;
            renameDiagnosticFiles();
        }
    }

    /**
     * recordingEnabled is cleared first so writeDiagnostic does not reopen a file after this
     * close; an IO failure is only printed.
     */
    final void stopRecording() {
        this.recordingEnabled = false;
        try {
            this.closeDiagnosticFile();
        } catch (IOException err) {
            err.printStackTrace();
        }
    }

    /**
     * Appends len bytes while recording is on and budget remains, opening diagFileName in append
     * mode on first use and retrying the open on later calls if it fails. The budget is charged
     * before writing and checked after, so the crossing write lands: with 1,000 left, a 4,000-byte
     * write leaves -3,000, closes the file, signals remoteCallback and fires -6008; later calls
     * write nothing. Each write also fires -6007 with the remaining KiB, here (int)(-3000/1024) =
     * -2.
     */
    private void writeDiagnostic(byte[] buf, int offset, int len) {
        if (this.recordingEnabled && this.remainingRecordBytes > 0) {
            if (this.diagOutputStream == null) {
                this.activeDiagFile = new File(this.diagFileName);
                this.finalDiagFile = new File(this.diagFilePath);
                try {
                    this.diagOutputStream = new FileOutputStream(this.activeDiagFile, true);
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
            if (this.diagOutputStream != null) {
                try {
                    this.remainingRecordBytes -= len;
                    this.diagOutputStream.write(buf, offset, len);
                    if (this.remainingRecordBytes < 0) {
                        this.closeDiagnosticFile();
                        try {
                            WifiConnectionHolder holder = (WifiConnectionHolder) this.remoteCallback;
                            if (holder != null) {
                                holder.setReady();
                            }
                        } catch (RemoteException err) {
                            err.printStackTrace();
                        }
                        if ((DriverMonitor.eventCallback != null) && (this.context != null)) {
                            AppState.resetState();
                            DriverMonitor.fireEvent(-6008, 0, 0);
                        }
                    }
                    if ((DriverMonitor.eventCallback != null) && (this.context != null)) {
                        AppState.resetState();
                        DriverMonitor.fireEvent(-6007, (int)(this.remainingRecordBytes / 1024), 0);
                    }
                } catch (IOException err) {
                    err.printStackTrace();
                }
            }
        }
    }

    /**
     * Array form of addFromSocket: copies len bytes of src into the ring, then scans the new data
     * with scanForPackets instead of parsing '#' packets. A refusal with no space returns 2 after
     * mirroring src to the diagnostic file if recording; a partial refusal copies only the first
     * overflowSize[0] bytes and drops the rest. len is not clipped, so a length above the ring
     * size makes canAccept throw.
     */
    final int pushBytes(byte[] src, int len) {
        if (!this.streamStarted) {
            this.streamStarted = true;
            this.streamStartTime = SystemClock.elapsedRealtime();
        }
        this.totalBytesReceived += len;
        if (!this.canAccept(len, this.readIndex.get(), this.counter.get())) {
            if (this.overflowSize[0] == 0) {
                this.dropFlag = true;
                if (this.recordingEnabled) {
                    this.writeDiagnostic(src, 0, len);
                }
                return 2;
            }
            len = this.overflowSize[0];
        }
        // A copy ending exactly at 4,250,000 takes the split path with an empty second part and
        // leaves writeOffset at 0.
        if (this.writeOffset + len < 4250000) {
            System.arraycopy(src, 0, this.data, this.writeOffset, len);
            if (this.recordingEnabled) {
                this.writeDiagnostic(this.data, this.writeOffset, len);
            }
            this.writeOffset += len;
        } else {
            // Example: writeOffset 4,249,500 and len 800 copy 500 bytes to the end and 300 to the
            // start, leaving writeOffset 300.
            int firstPart = 4250000 - this.writeOffset;
            System.arraycopy(src, 0, this.data, this.writeOffset, firstPart);
            System.arraycopy(src, firstPart, this.data, 0, len - firstPart);
            if (this.recordingEnabled) {
                this.writeDiagnostic(this.data, this.writeOffset, firstPart);
                this.writeDiagnostic(this.data, 0, len - firstPart);
            }
            this.writeOffset = len - firstPart;
        }
        this.scanForPackets();
        return 1;
    }

    /**
     * Decides whether packetLen bytes fit, given producer slot rIdx and consumer slot cIdx, and
     * sets overflowSize for the caller. Packets larger than the ring throw, and before the first
     * slot exists anything smaller is accepted.
     */
    private boolean canAccept(int packetLen, int rIdx, int cIdx) {
        int bufSize = this.data.length;
        int qSize = this.slots.length;
        if (packetLen > bufSize) {
            throw new RuntimeException("Enormous packet: " + packetLen + " vs. buffer " + bufSize);
        }
        if (this.bufferEmpty) {
            return true;
        }
        if (!AppConfig.fastPathDisabled) {
            boolean flag = AppConfig.fastPathFlag;
        }
        // One slot always stays free, so a full slot ring refuses with overflowSize 0.
        if ((rIdx + 1) % qSize == cIdx) {
            this.overflowSize[0] = 0;
            return false;
        }
        int w = this.writeOffset;
        // Free bytes run from writeOffset to the start of the consumer's oldest unread slot.
        // Example: oldest slot at 1,000 and writeOffset 4,249,000 give (1,000 + 4,250,000 -
        // 4,249,000) mod 4,250,000 = 2,000, so a 3,000-byte write is cut to 2,000; when
        // writeOffset equals that start the result is 0 and the caller drops the data.
        int freeSpace = (this.slots[cIdx].count + bufSize - w) % bufSize;
        this.pendingSize[0] = freeSpace;
        if (packetLen > freeSpace) {
            this.overflowSize[0] = freeSpace;
            return false;
        }
        return true;
    }

    /**
     * Blocks like waitForData until two or more slots are pending, copies the oldest slot's bytes
     * into dst followed by one zero byte, fills the one-element out-arrays from that slot and
     * advances counter. pendingFrames and needTrim are taken before any waiting, so they describe
     * the state on entry.
     */
    final ByteBuffer readFrame(ByteBuffer dst, int[] frameNum, String[] pktType, int[] lengths, boolean[] needTrim, int[] pendingFrames, int[] byteOffset, float[] location, byte[] auxByte) throws InterruptedException {
        int ri = this.readIndex.get();
        int ci = this.counter.get();
        int available = (ri - ci + 980) % 980;
        pendingFrames[0] = available;
        needTrim[0] = this.dropFlag;
        while (available <= 1) {
            synchronized (this.lock) {
                ri = this.readIndex.get();
                ci = this.counter.get();
                available = (ri - ci + 980) % 980;
                if (available <= 1) {
                    this.lock.wait();
                }
            }
        }
        int start = this.slots[ci].count;
        int len = this.slots[ci].satellites;
        int end = start + len;
        boolean hasError = false;
        try {
            // One copy unless the unit runs past the end of the ring; end equal to 4,250,000 takes
            // the split path with an empty second part.
            if (end < 4250000) {
                dst.put(this.data, start, len);
                dst.put((byte)0);
            } else {
                int firstChunk = 4250000 - start;
                dst.put(this.data, start, firstChunk);
                dst.put(this.data, 0, len - firstChunk);
                dst.put((byte)0);
            }
            hasError = false;
        } catch (BufferOverflowException err) {
            err.printStackTrace();
            hasError = true;
        }
        byte b = this.slots[ci].type;
        // frameNum gets the frame number, auxByte the header byte, pktType the slot time as text,
        // location the longitude field, lengths the byte count and byteOffset the pending
        // picture-slice count before this slot is removed.
        frameNum[0] = this.slots[ci].status;
        auxByte[0] = b;
        pktType[0] = String.valueOf(this.slots[ci].timeMillis);
        location[0] = this.slots[ci].longitude;
        lengths[0] = len;
        byteOffset[0] = this.pendingFrameCount.get();
        byte nal = (byte)(b & 31);
        byte ref = (byte)(b >> 7);
        // Only picture slices were counted in by recordPacket, so only they are counted out.
        if ((nal == 5 || nal == 1) && ref == 0) {
            this.pendingFrameCount.decrementAndGet();
        }
        // Advancing counter frees this slot's bytes for canAccept.
        this.counter.set((ci + 1) % 980);
        this.bufferEmpty = false;
        if (!hasError) {
            return dst;
        }
        return null;
    }
}
