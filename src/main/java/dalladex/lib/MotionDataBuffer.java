package dalladex.lib;

import java.lang.ref.SoftReference;

/**
 * Singleton class to manage a circular buffer of sensor samples.
 */
final class MotionDataBuffer {
    /**
     * Acceleration is stored as value * scale + offset in a short. Example: 1.0 gives 819.2 +
     * 16384 = 17203 after truncation.
     */
    private final float scale = 819.2f;
    private final float offset = (float) 0x4000;
    private final short markerValue = 750;
    /**
     * Size of the sensor data buffer
     */
    private short bufferSize = 10500;
    /**
     * The data buffer
     */
    private byte[] ringBuffer = null;
    /**
     * A snapshot of the data buffer
     */
    private byte[] bufferSnapshot = null;
    /**
     * Each acceleration axis is clipped to ±limit before scaling.
     */
    private final float limit = 20.0F;
    int frameCounter = 0;
    /**
     * Write pointer
     */
    short writePos;
    /**
     * Guards ringBuffer and writePos between recordSample and the snapshot copy in encodeBuffer.
     */
    private final Object lock = new Object();

    /**
     * Sets up the buffer and the instance
     */
    MotionDataBuffer() {
        if (ringBuffer == null)
            ringBuffer = new byte[bufferSize];
        if (bufferSnapshot == null)
            bufferSnapshot = new byte[bufferSize];
        writePos = 0;
        frameCounter = 0;
        if (instance == null || instance.get() == null) {
            instance = new SoftReference<>(this);
        }
    }

    /**
     * Records a single sensor sample in the buffer
     *
     * @param accel - The acceleration
     * @param mag   - The magnetic field
     * @param gyro  - The gyro reading
     */
    final void recordSample(float[] accel, float[] mag, float[] gyro) {
        // Clip the input value
        if (accel[0] > limit) accel[0] = this.limit;
        if (accel[0] < -limit) accel[0] = -this.limit;
        if (accel[1] > limit) accel[1] = this.limit;
        if (accel[1] < -limit) accel[1] = -this.limit;
        if (accel[2] > limit) accel[2] = this.limit;
        if (accel[2] < -limit) accel[2] = -this.limit;
        // Populate output
        byte[] data = new byte[20];
        {
            // Encode in 2 bytes
            short scaledInput = (short) ((accel[0] * this.scale) + this.offset);
            // Each channel takes 2 bytes at a fixed offset: accel at 0, 2 and 4, mag[3] at 6,
            // gyro[6..8] at 8, 10 and 12.
            byte[] value = SensorRingBuffer.shortToBytes(scaledInput);
            int count = 0;
            byte[] b = value;
            int destIndex = 0;
            for (int srcIndex = count; srcIndex < 2; ++srcIndex) {
                data[destIndex++] = b[srcIndex];
            }
        }
        {
            // Encode in 2 bytes
            byte[] value = SensorRingBuffer.shortToBytes((short) ((accel[1] * this.scale) + this.offset));
            int count = 0;
            byte[] b = value;
            int destIndex = 2;
            for (int srcIndex = count; srcIndex < 2; ++srcIndex) {
                data[destIndex++] = b[srcIndex];
            }
        }
        {
            // Encode in 2 bytes
            byte[] value = SensorRingBuffer.shortToBytes((short) ((accel[2] * this.scale) + this.offset));
            int count = 0;
            byte[] b = value;
            int destIndex = 4;
            for (int srcIndex = count; srcIndex < 2; ++srcIndex) {
                data[destIndex++] = b[srcIndex];
            }
        }
        {
            // mag and gyro values are truncated to short with no scaling or clipping.
            byte[] value = SensorRingBuffer.shortToBytes((short) mag[3]);
            int count = 0;
            byte[] b = value;
            int destIndex = 6;
            for (int srcIndex = count; srcIndex < 2; ++srcIndex) {
                data[destIndex++] = b[srcIndex];
            }
        }
        {
            // Encode last 6 bytes
            byte[] value = SensorRingBuffer.shortToBytes((short) gyro[6]);
            int count = 0;
            byte[] b = value;
            int destIndex = 8;
            for (int srcIndex = count; srcIndex < 2; ++srcIndex) {
                data[destIndex++] = b[srcIndex];
            }
        }
        {
            byte[] value = SensorRingBuffer.shortToBytes((short) gyro[7]);
            int count = 0;
            byte[] b = value;
            int destIndex = 10;
            for (int srcIndex = count; srcIndex < 2; ++srcIndex) {
                data[destIndex++] = b[srcIndex];
            }
        }
        {
            byte[] value = SensorRingBuffer.shortToBytes((short) gyro[8]);
            int count = 0;
            byte[] b = value;
            int destIndex = 12;
            for (int srcIndex = count; srcIndex < 2; ++srcIndex) {
                data[destIndex++] = b[srcIndex];
            }
        }

        // Write to ring buffer
        synchronized (lock) {
            // Only the first 14 of the 20 bytes are stored per sample. bufferSize 10500 is exactly
            // 750 samples. writePos is reduced only after the copy, so bufferSize must stay a
            // multiple of 14 or a sample would index past the end.
            for (int srcIndex = 0; srcIndex < 20 - 6; ++srcIndex) {
                ringBuffer[writePos++] = data[srcIndex];
            }
            writePos %= bufferSize;
        }
    }

    /**
     * Copies the current buffer and hands it, with event info, to the SensorBufferRecorder if sensor logging is enabled
     *
     * @param eventType - The event type description
     * @param val       - Value generating the event
     * @param lat       - current Latitude
     * @param lon       - current longitude
     * @param speed     - current speed
     * @return The prefixed output name, or "null" when sensor logging is disabled
     */
    final synchronized String encodeBuffer(String eventType, String val, float lat, float lon, float speed) {
        // frameCounter is passed to the recorder before it is incremented, and it increments on
        // every call, even when logging is off.
        String outputName = "null";
        if (AppConfig.sensorLogEnabled) {
            // Snapshot will store the current state of the buffer when the event occurred
            synchronized (lock) {
                // Oldest data, from the write pointer to the end, goes first
                System.arraycopy(ringBuffer, writePos, bufferSnapshot, 0, bufferSize - writePos);

                // The data from 0 to the write pointer follows it
                System.arraycopy(ringBuffer, 0, bufferSnapshot, bufferSize - writePos, writePos);
            }
            // Load sensor buffer
            SensorBufferRecorder sbr = SensorBufferRecorder.getInstance();
            // If no recorder instance exists, the output name is just the prefix plus "null".
            if (sbr != null) {
                outputName = sbr.saveEventBuffer(bufferSnapshot, frameCounter, eventType, val, lat, lon, speed);
            }
            // Add prefix to output file name
            outputName = Defaults.baseUrl + outputName;
        }
        // Count this call
        frameCounter++;
        return outputName;
    }

    /**
     * An instance to store in a SoftReference
     */
    static SoftReference<MotionDataBuffer> instance;

    /**
     * @return The instance from the SoftReference
     */
    static MotionDataBuffer getInstance() {
        // Returns null if no instance was ever built or if the soft reference was cleared by the
        // garbage collector.
        MotionDataBuffer storage = null;
        if (instance != null) {
            storage = instance.get();
            return storage;
        } else {
            return storage;
        }
    }

}
