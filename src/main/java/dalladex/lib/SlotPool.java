/*
 * Fixed-size pool of reusable BufferSlot objects. acquire fills the lowest free slot with the
 * caller's array, tag and token, and release finds a slot by token and frees it. inUse marks each
 * slot -1 when free and 1 when taken. usedCount lets a full pool be turned away before taking the
 * lock.
 */
package dalladex.lib;

import java.util.concurrent.atomic.AtomicInteger;

final class SlotPool
{
    private byte                    capacity   = 0;
    private byte[]                  inUse      = null;
    private AtomicInteger           usedCount  = null;
    private final Object            lock       = new Object();
    private BufferSlot[]            slots      = null;
    
    /**
     * Capacity is a byte, so the pool holds at most 127 slots, and a negative value makes the
     * array allocation throw.
     */
    SlotPool(byte capacity) {        
        this.capacity = capacity;
        usedCount     = new AtomicInteger(0);
        slots         = new BufferSlot[capacity];
        inUse         = new byte[capacity];
        
        for (int i=0; i<this.capacity; i++) {
            inUse[i] = -1;
            slots[i] = new BufferSlot();
        }
    }
    
    // status[0]: 0 = not set, 1 = slot acquired, 2 = no free slot
    final BufferSlot acquire(byte[] data, String tag, int token, byte[] status) {
        
        status[0]  = 0;
        
        // A compareAndSet with equal old and new values only tests for a full pool, without
        // changing the count.
        if(
        usedCount.compareAndSet(capacity , capacity ) == true) {        	
            status[0]  = 2;
            return null;
        }
        
        synchronized (lock) {
        byte index = -1;
        
        for (byte i=0; i<capacity; i++) {
            if (inUse[i] == -1) {
                index = i;
                break;
            }
        }
        
        BufferSlot slot = null;
        
        if (index != -1) {
            synchronized (lock) {
                slot = slots[index];
                slot.data     = data;
                slot.tag      = tag;
                slot.offset   = 0; 
                slot.token    = token;  
                inUse[index]  = 1;
                usedCount.incrementAndGet();
                lock.notifyAll();
            }
            status[0] = 1;
        } else {
        	status[0] = 2;
        }
        return slot;
        }
    }
    
    /**
     * The lowest-index slot whose token matches is freed, so tokens must differ among held slots.
     * Unknown tokens change nothing, and a freed slot's token becomes -1.
     */
    final void release(BufferSlot slot) {
        
        byte index = -1;
        
        for (byte i=0; i<capacity; i++) {
            if (slots[i].token == slot.token) {
                index = i;
                break;
            }
        }
        
        if (index != -1) {
            synchronized (lock) {
            	inUse[index] = -1;
                slots[index].token = -1;
                slots[index].data = null;
                slots[index].offset = 0;
                usedCount.decrementAndGet();
                lock.notifyAll();
            }
        }
    }
    
    /**
     * Marks every slot free and zeroes the count without taking the lock or clearing data and
     * tokens.
     */
    final void releaseAll() {
        if (inUse != null) {
            for (byte i=0; i<capacity; i++) {
            	inUse[i] = -1;
            }
            usedCount.set(0);
        }
    }
}
