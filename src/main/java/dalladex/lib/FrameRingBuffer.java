/*
 * Holds a fixed number of camera frames, each with its position, speed, timing and state values,
 * in a circular queue whose slots are spread across parallel arrays. Producers add entries with
 * enqueue, which refuses when full, or enqueueRecycling, which replaces the newest entry when full
 * and returns the displaced frame to an AppState. Consumers read the oldest entry with
 * peekBlocking, or remove it with poll or takeBlocking. Each read copies the values into element 0
 * of caller-supplied arrays and returns the frame. head, count and the lock monitor are shared by
 * all of them, and blocked readers are woken through lock.notifyAll.
 */
package dalladex.lib;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

final class FrameRingBuffer {

    /**
     * Set once by the constructor; every slot index is reduced modulo this value.
     */
    private int capacity = 0;

    /**
     * Parallel arrays: index i of each array belongs to the same entry, so every write and read
     * touches all of them at one index.
     */
    private byte[][] frames = null;
    private int[] offsets = null;
    private final Object lock = new Object();
    private String[] timestamps = null;
    private float[] longitudes = null;
    private float[] latitudes = null;
    private float[] speeds = null;
    private float[] bearings = null;
    private boolean[] validities = null;
    private float[] accuracies = null;
    private float[] distances = null;
    private float[] gains = null;
    private long[] frameTimes = null;
    private byte[] states = null;

    /**
     * head is the slot the next append writes; the oldest live entry sits count slots behind it,
     * wrapping around.
     */
    private int head = 0;
    private AtomicInteger count = null;

    private File file = null;
    private FileOutputStream outputStream = null;

    /**
     * A non-positive size is rejected because a zero capacity would make every modulo step throw
     * ArithmeticException.
     */
    FrameRingBuffer(int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("param incorrect");
        }
        this.capacity = size;
        frames = new byte[size][];
        offsets = new int[size];
        timestamps = new String[size];
        longitudes = new float[size];
        latitudes = new float[size];
        speeds = new float[size];
        bearings = new float[size];
        validities = new boolean[size];
        accuracies = new float[size];
        distances = new float[size];
        gains = new float[size];
        frameTimes = new long[size];
        states = new byte[size];
        count = new AtomicInteger(0);
    }

    final int enqueueRecycling(final byte[] frame, final int offset, final String timestamp, final float longitude, final float latitude,
                               final float speed, final float bearing, final boolean validity, final float accuracy,
                               final float distance, final float gain, final long frameTime, final AppState recycler) {
        synchronized (lock) {
            // compareAndSet(capacity, capacity) never changes count; it only reports whether count
            // equals capacity, so shared means full.
            boolean shared = count.compareAndSet(capacity, capacity);
            if (!shared) {
                frames[head] = frame;
                offsets[head] = offset;
                timestamps[head] = timestamp;
                longitudes[head] = longitude;
                latitudes[head] = latitude;
                speeds[head] = speed;
                bearings[head] = bearing;
                validities[head] = validity;
                accuracies[head] = accuracy;
                distances[head] = distance;
                gains[head] = gain;
                frameTimes[head] = frameTime;
                states[head] = 0x01;

                // Example: with capacity 4 and head 3, head wraps to 0.
                head = (head + 1) % capacity;
                count.incrementAndGet();
                // Wakes readers waiting in peekBlocking or takeBlocking.
                lock.notifyAll();
            } else {
                // Buffer full: hand the newest entry back to the recycler and overwrite it
                int index = (head - 1 + capacity) % capacity;
                // With head 0 and capacity 4 the slot overwritten is 3, the last one written; head
                // and count are unchanged, so older queued entries are kept.
                recycler.recycle(frames[index], 16, offsets[index]);

                frames[index] = frame;
                offsets[index] = offset;
                timestamps[index] = timestamp;
                longitudes[index] = longitude;
                latitudes[index] = latitude;
                speeds[index] = speed;
                bearings[index] = bearing;
                validities[index] = validity;
                accuracies[index] = accuracy;
                distances[index] = distance;
                gains[index] = gain;
                frameTimes[index] = frameTime;
                states[index] = 0x01;
            }
        }
        // Returns 1 both when the entry was appended and when it replaced the newest one.
        return 1;
    }


    /**
     * Non-blocking append that stores the caller's state byte; a full buffer leaves everything
     * untouched.
     */
    final int enqueue(final byte[] frame, final int offset, final String timestamp, final float longitude, final float latitude,
                      final float speed, final float bearing, final boolean validity, final float accuracy,
                      final float distance, final float gain, final long frameTime, final byte state) {
        final boolean shared = count.compareAndSet(capacity, capacity);
        // Returns 2 when the buffer is full
        if (!shared) {
            // The slot is filled before head moves; head, count and the wakeup then change
            // together under lock.
            frames[head] = frame;
            offsets[head] = offset;
            timestamps[head] = timestamp;
            longitudes[head] = longitude;
            latitudes[head] = latitude;
            speeds[head] = speed;
            bearings[head] = bearing;
            validities[head] = validity;
            accuracies[head] = accuracy;
            distances[head] = distance;
            gains[head] = gain;
            frameTimes[head] = frameTime;
            states[head] = state;
            synchronized (lock) {
                head = (head + 1) % capacity;
                count.incrementAndGet();
                lock.notifyAll();
            }
        } else {
            return 2;
        }

        return 1;
    }

    /**
     * Waits for at least one entry and returns the oldest without removing it, so repeated calls
     * return the same entry until poll or takeBlocking consumes it; every out array needs length
     * of at least 1.
     */
    final byte[] peekBlocking(final int offset[], final String timestamps[], final float longitudes[], final float latitudes[],
                              final float speeds[], final float bearings[], final boolean validities[], final float accuracies[],
                              final float distances[], final float gains[], final long frameTimes[], final byte states[]) throws InterruptedException {
        synchronized (lock) {
            // compareAndSet(0, 0) tests for emptiness without changing count; the loop rechecks
            // after each wakeup, and an interrupt ends the wait by throwing.
            while (count.compareAndSet(0, 0)) {
                lock.wait();
            }
            // Index of the oldest entry
            int index = (head + (capacity - count.get())) % capacity;
            offset[0] = offsets[index];
            timestamps[0] = this.timestamps[index];
            longitudes[0] = this.longitudes[index];
            latitudes[0] = this.latitudes[index];
            speeds[0] = this.speeds[index];
            bearings[0] = this.bearings[index];
            validities[0] = this.validities[index];
            accuracies[0] = this.accuracies[index];
            distances[0] = this.distances[index];
            gains[0] = this.gains[index];
            frameTimes[0] = this.frameTimes[index];
            states[0] = this.states[index];
            final byte[] frame = frames[index];
            return frame;
        }
    }

    /**
     * Non-blocking removal: returns null on an empty buffer and leaves the out arrays untouched.
     */
    final byte[] poll(final int offset[], final String timestamps[], final float longitudes[], final float latitudes[],
                      final float speeds[], final float bearings[], final boolean validities[], final float accuracies[],
                      final float distances[], final float gains[], final long frameTimes[], final byte states[]) {
        synchronized (lock){
            if (count.get() == 0) {
                return null;
            } else {
                // Example: capacity 4, head 1, count 3 gives (1 + 1) % 4 = 2, the first of slots
                // 2, 3 and 0 to be written.
                int index = (head + (capacity - count.get())) % capacity;
                offset[0] = offsets[index];
                timestamps[0] = this.timestamps[index];
                longitudes[0] = this.longitudes[index];
                latitudes[0] = this.latitudes[index];
                speeds[0] = this.speeds[index];
                bearings[0] = this.bearings[index];
                validities[0] = this.validities[index];
                accuracies[0] = this.accuracies[index];
                distances[0] = this.distances[index];
                gains[0] = this.gains[index];
                frameTimes[0] = this.frameTimes[index];
                states[0] = this.states[index];
                final byte[] frame = frames[index];
                // Lowering count is what removes the entry; the slot keeps its frame until a later
                // append reaches it.
                count.decrementAndGet();
                return frame;
            }
        }
    }

    /**
     * Same as poll, but waits on lock instead of returning null when empty.
     */
    final byte[] takeBlocking(final int offset[], final String timestamps[], final float longitudes[], final float latitudes[],
                              final float speeds[], final float bearings[], final boolean validities[], final float accuracies[],
                              final float distances[], final float gains[], final long frameTimes[], final byte states[]) throws InterruptedException {
        synchronized (lock) {
            while (count.compareAndSet(0, 0)) {
                lock.wait();
            }
            int index = (head + (capacity - count.get())) % capacity;
            offset[0] = offsets[index];
            timestamps[0] = this.timestamps[index];
            longitudes[0] = this.longitudes[index];
            latitudes[0] = this.latitudes[index];
            speeds[0] = this.speeds[index];
            bearings[0] = this.bearings[index];
            validities[0] = this.validities[index];
            accuracies[0] = this.accuracies[index];
            distances[0] = this.distances[index];
            gains[0] = this.gains[index];
            frameTimes[0] = this.frameTimes[index];
            states[0] = this.states[index];
            final byte[] frame = frames[index];
            count.decrementAndGet();
            return frame;
        }
    }

    /**
     * Number of queued entries, from 0 to capacity.
     */
    final synchronized int size()
    {
        return count.get();
    }

    // 队列满
    final synchronized boolean isFull() {
        // True in exactly the case where enqueue returns 2 and enqueueRecycling overwrites the
        // newest slot.
        return (size() == capacity);
    }
}
