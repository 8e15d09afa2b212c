/*
 * Fixed 50-slot ring buffer of nine-float sensor samples with timestamps: push adds at head, take
 * removes the oldest, and AppConfig.blockingRead decides whether reading an empty buffer waits or
 * returns 2. Static helpers fill four camera parameters per device, draw two lines and a band into
 * an NV21 frame, and split ints and shorts into big-endian bytes.
 */
package dalladex.lib;

import android.os.Build;

import java.util.concurrent.atomic.AtomicInteger;

final class SensorRingBuffer {
    /**
     * Returns 0 when parameters come from appState.sensorValues (index 0 equal to 1) or from the
     * listed LG models, and -1 when defaults are used. The model is prefixed with the manufacturer
     * first, so manufacturer "LGE" with model "H850" becomes "LGE H850", which matches. From
     * supplied values, slot 0 is sensorValues[1] times 0.96, so 5.0 gives 4.8, and that result is
     * also written back to sensorValues[9].
     */
    static int fillDeviceParams(float[] deviceParams, AppState appState) {
        int state = 0;
        float focalLength = 4.0f;
        float vertOpenAngle = 1.40f;
        float horOpenAngle = 3200f;
        String model = Build.MODEL;
        String device = Build.DEVICE;
        String brand = Build.BRAND;
        String board = Build.BOARD;
        String product = Build.PRODUCT;
        String manufacturer = Build.MANUFACTURER;

        if (!model.startsWith(manufacturer))
            model = manufacturer + " " + model;

        if (appState.sensorValues[0] == 1f) {
            // use the supplied camera parameters
            deviceParams[0] = appState.sensorValues[1] * 0.96f;
            deviceParams[1] = appState.sensorValues[8];
            deviceParams[2] = appState.sensorValues[6];
            deviceParams[3] = appState.sensorValues[7];
            appState.sensorValues[9] = deviceParams[0];
        } else {

            if (model.toLowerCase().contains("lge") && (model.toLowerCase().contains("h850") || model.toLowerCase().contains("h858") || model.toLowerCase().contains("vs987") || model.toLowerCase().contains("h820") || model.toLowerCase().contains("ls992") || model.toLowerCase().contains("h830") || model.toLowerCase().contains("us992"))) {
                deviceParams[0] = 6.42f;
                deviceParams[1] = 1.12f;
                deviceParams[2] = 5312f;
                deviceParams[3] = 2988f;
            } else {
                //default parameters
                deviceParams[0] = focalLength;
                deviceParams[1] = vertOpenAngle;
                deviceParams[2] = horOpenAngle;
                deviceParams[3] = 2400f;
                state = -1;
            }
        }
        return state;
    }

    /**
     * Paints only the luma plane, since every index stays below width*height. lineCoord[5] to [8]
     * hold two slopes and intercepts in hundredths, and each column i gets row (int)(m*i+c):
     * values 50 and 10000 give row 110 at i=20, painted 5 bytes wide at 255. Rows initMaskVal-1 to
     * initMaskVal+1 are painted across the width. The input array is changed in place and
     * returned.
     */
    static byte[] drawMarkers(byte[] nv21Buffer, int[] lineCoord, int width, int height, int initMaskVal) {
        int foot = height * width;
        float m1 = (float) lineCoord[5] / 100.0f;
        float c1 = (float) lineCoord[6] / 100.0f;
        float m2 = (float) lineCoord[7] / 100.0f;
        float c2 = (float) lineCoord[8] / 100.0f;

        for (int i = 0; i < width; i++) {
            int l1 = (int) ((m1 * i + c1)) * width + i;
            int l2 = (int) (m2 * i + c2) * width + i;
            if (l1 - 2 > 0 && l1 + 2 < foot) {
                nv21Buffer[l1 - 2] = (byte) 0xff;
                nv21Buffer[l1 - 1] = (byte) 0xff;
                nv21Buffer[l1] = (byte) 0xff;
                nv21Buffer[l1 + 1] = (byte) 0xff;
                nv21Buffer[l1 + 2] = (byte) 0xff;
            }

            if (l2 - 2 > 0 && l2 + 2 < foot) {
                nv21Buffer[l2 - 2] = (byte) 0xff;
                nv21Buffer[l2 - 1] = (byte) 0xff;
                nv21Buffer[l2] = (byte) 0xff;
                nv21Buffer[l2 + 1] = (byte) 0xff;
                nv21Buffer[l2 + 2] = (byte) 0xff;
            }

            int mask1 = initMaskVal * width + i;
            int mask2 = (initMaskVal - 1) * width + i;
            int mask3 = (initMaskVal + 1) * width + i;

            if (mask1 > 0 && mask1 < foot) nv21Buffer[mask1] = (byte) 0xff;
            if (mask2 > 0 && mask2 < foot) nv21Buffer[mask2] = (byte) 0xff;
            if (mask3 > 0 && mask3 < foot) nv21Buffer[mask3] = (byte) 0xff;

        }
        return nv21Buffer;
    }

    /**
     * Big-endian: 0x01020304 gives {1, 2, 3, 4}; shortToBytes does the same in two bytes, so
     * 0x0102 gives {1, 2}.
     */
    static byte[] intToBytes(int value) {
        byte[] byteArray = new byte[4];
        for(int i=3; i >= 0; i--)
        {
            byteArray[i] = (byte) value;
            value >>= 8;
        }
        return byteArray;
    }

    static byte[] shortToBytes(short value)
    {
        byte[] byteArray = new byte[2];
        for(int i=1; i >= 0; i--)
        {
            byteArray[i] = (byte) value;
            value >>= 8;
        }
        return byteArray;
    }


    private float[][] buffer = null;
    private long[] timestamps = null;
    private final Object lock = new Object();
    private int head = 0;
    private AtomicInteger count = null;
    private int capacity = 50;

    SensorRingBuffer() {
        buffer = new float[50][9];
        timestamps = new long[50];
        count = new AtomicInteger(0);
    }

    final int push(float[] sensorValues, final long ts) {
        // A full buffer rejects the new sample with 2 instead of overwriting the oldest.
        if (count.compareAndSet(capacity, capacity)) {
            return 2;
        }

        for (int i = 0; i < 9; i++) {
            buffer[head][i] = sensorValues[i];
        }
        timestamps[head] = ts;
        // head and count change together under the lock, and notifyAll wakes a reader waiting on
        // an empty buffer.
        synchronized (lock) {
            head = (head + 1) % capacity;
            count.incrementAndGet();
            lock.notifyAll();
        }
        return 1;
    }

    private int readSample(float[] sensorValues, long[] timestamp) throws InterruptedException {
        if(AppConfig.blockingRead) {
            synchronized (lock) {
                while(count.compareAndSet(0, 0)) {
                    lock.wait();
                }
            }
        } else {
            if (count.compareAndSet(0, 0)) {
                return 2;
            }
        }

        int tail;
        synchronized (lock) {
            // Oldest slot: head=3 with 5 samples gives (3+45)%50 = 48.
            tail = (head + (capacity - count.get())) % capacity;
        }
        timestamp[0] = timestamps[tail];
        for (int i = 0; i < 9; i++) {
            sensorValues[i] = buffer[tail][i];
        }

        return 1;
    }

    final int take(float[] sensorValues, long[] timestamp) throws InterruptedException {
        // readSample copies without removing; count drops only after a successful read, which
        // frees the slot for push.
        int RC = readSample(sensorValues, timestamp);
        if (RC == 1) {
            count.decrementAndGet();
        }
        return RC;
    }

    final synchronized int size() {
        return count.get();
    }

}
