/*
 * Base for a circular array of LocationRecord slots whose readIndex is advanced elsewhere.
 * waitForReady blocks on lock until that index has moved far enough past a requested slot.
 */
package dalladex.lib;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

abstract class SlotQueue {
    final Object lock = new Object();
    boolean running = false;
    int count = 0;
    boolean stopped = false;
    LocationRecord[] slots = null;
    byte[] data;
    AtomicInteger readIndex = null;
    AtomicInteger writeIndex;
    AtomicInteger counter = null;
    private int lastIndex = -1;
    private byte fps = 20;
    private int maxBytes = 4250000;
    private int threshold = 10;
    private int timeout = 980;

    /**
     * Returns the slot once readIndex is at least 3 slots past it, counting around the ring. With
     * 10 slots, index 18 maps to slot 8: it is ready when readIndex is 1 (distance 3) but not at 9
     * (distance 1). Waits at most deadline milliseconds and returns null on timeout or interrupt.
     */
    final LocationRecord waitForReady(int index, int deadline) {
        long timeoutCount = SystemClock.elapsedRealtime() + deadline;
        int readIndex = index % slots.length;

        int currentIndex = this.readIndex.get();
        while(slotDistance(readIndex, currentIndex) < 3) {
            long left = timeoutCount - SystemClock.elapsedRealtime();
            if(left <= 0) {
                // time out
                break;
            } else {
                // wait for the frame
                synchronized (lock) {
                    try {
                        lock.wait(left);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }

            currentIndex = this.readIndex.get();
        }

        if(slotDistance(readIndex, currentIndex) < 3) {
            return null;
        } else {
            return slots[readIndex];
        }
    }

    /**
     * Adding the length first maps inputs as low as minus the length into range; for example, -1
     * on 10 slots becomes 9.
     */
    final int wrapIndex(int index) {
        return (index + slots.length) % slots.length;
    }

    private int slotDistance(int target, int current) {
        return (current - target + slots.length) % slots.length;
    }
}
