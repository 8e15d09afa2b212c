/*
 * Mutable holder for one byte array plus tag, token and read offset, which SlotPool reuses instead
 * of allocating per use.
 */
package dalladex.lib;

final class BufferSlot
{
    byte[]      data    = null;
    String      tag     = "";
    int         token   = 0;
    int         offset  = 0;
    
    BufferSlot() {
        data = null;
        tag = "";
        offset = 0;
    }
    
    BufferSlot(byte[] data, String tag) {
        this.data   = data;
        this.tag    = tag;
        this.offset = 0;
    }
}
