/*
 * Holds one packet header as named fields and converts it to and from its wire bytes. fromBytes
 * overwrites every field from the start of the array, and toBytes emits them in the same order, so
 * a header that is parsed and then written back gives the same 34 bytes.
 */
package app.wire;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Fixed 34-byte header: 1 + 2 + 3 + 6 + 1 + 6 + 5 + 4 + 3 + 3. The field order in fromBytes and
 * toBytes must stay identical or a round trip will shift every later field.
 */
public class PacketHeader
{
    /**
     * Declaration order is not wire order; the byte offsets come from fromBytes and toBytes. For
     * example, flags is byte 0, channel is byte 12, peerAddress is bytes 13–18 and trailer is
     * bytes 31–33.
     */
    public byte channel;
    public byte flags;
    /**
     * Four bytes, at wire offsets 24 to 27, after option5.
     */
    public final byte[] ipAddress;
    public final byte[] macAddress;
    public final byte[] peerAddress;
    public byte option1;
    public byte option2;
    public byte option3;
    public byte option4;
    public byte option5;
    public byte option6;
    public byte option7;
    public byte option8;
    public final byte[] reserved;
    public final byte[] trailer;
    public byte typeCode;
    public byte subType;
    public byte version;
    
    /**
     * The arrays are final and allocated once; fromBytes fills them in place, so references taken
     * earlier see the new contents.
     */
    public PacketHeader() {
        this.reserved = new byte[2];
        this.macAddress = new byte[6];
        this.peerAddress = new byte[6];
        this.ipAddress = new byte[4];
        this.trailer = new byte[3];
    }
    
    public void fromBytes(final byte[] data) {
        // Input shorter than 34 bytes throws BufferUnderflowException after earlier fields are
        // already overwritten; bytes past 34 are ignored.
        final ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.BIG_ENDIAN);
        this.flags = buffer.get();
        buffer.get(this.reserved);
        this.typeCode = buffer.get();
        this.subType = buffer.get();
        this.version = buffer.get();
        buffer.get(this.macAddress);
        this.channel = buffer.get();
        buffer.get(this.peerAddress);
        this.option1 = buffer.get();
        this.option2 = buffer.get();
        this.option3 = buffer.get();
        this.option4 = buffer.get();
        this.option5 = buffer.get();
        buffer.get(this.ipAddress);
        this.option6 = buffer.get();
        this.option7 = buffer.get();
        this.option8 = buffer.get();
        buffer.get(this.trailer);
    }
    
    public byte[] toBytes() {
        // The 1024-byte capacity far exceeds the 34 bytes written; the flip below sets the limit
        // to 34, so the returned array is exactly the header.
        final ByteBuffer allocate = ByteBuffer.allocate(1024);
        allocate.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) allocate).clear();
        allocate.put(this.flags);
        allocate.put(this.reserved);
        allocate.put(this.typeCode);
        allocate.put(this.subType);
        allocate.put(this.version);
        allocate.put(this.macAddress);
        allocate.put(this.channel);
        allocate.put(this.peerAddress);
        allocate.put(this.option1);
        allocate.put(this.option2);
        allocate.put(this.option3);
        allocate.put(this.option4);
        allocate.put(this.option5);
        allocate.put(this.ipAddress);
        allocate.put(this.option6);
        allocate.put(this.option7);
        allocate.put(this.option8);
        allocate.put(this.trailer);
        ((Buffer) allocate).flip();
        final byte[] array = new byte[allocate.limit()];
        allocate.get(array);
        return array;
    }
}
