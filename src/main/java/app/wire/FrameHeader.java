/*
 * Maps a 10-byte frame header (4 UID, 2 SAK and 2 CRC bytes, then type and flags) to and from
 * fields.
 */
package app.wire;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FrameHeader {
    public final byte[] uid = new byte[4];
    public final byte[] sak = new byte[2];
    public final byte[] crc = new byte[2];
    public byte type;
    public byte flags;

    public void fromBytes(byte[] data) {
        // Reads from index 0, and arrays shorter than 10 bytes throw BufferUnderflowException.
        // Byte order has no effect because only bytes are moved.
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.get(uid);
        buffer.get(sak);
        buffer.get(crc);
        this.type = buffer.get();
        this.flags = buffer.get();
    }

    public byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        buffer.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) buffer).clear();
        buffer.put(uid);
        buffer.put(sak);
        buffer.put(crc);
        buffer.put(type);
        buffer.put(flags);
        ((Buffer) buffer).flip();
        byte[] data = new byte[buffer.limit()];
        buffer.get(data);
        return data;
    }
}
