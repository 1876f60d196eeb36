/*
 * Converts a 7-byte big-endian record to and from fields: type, status and flag bytes, then a
 * 4-byte count.
 */
package app.wire;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StatusRecord {
    public int count;
    public byte flagByte;
    public byte statusByte;
    public byte typeByte;

    /**
     * Reads the first 7 bytes in field order; a shorter array makes ByteBuffer throw
     * BufferUnderflowException, and extra bytes are ignored.
     */
    public void fromBytes(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.BIG_ENDIAN);
        this.typeByte = buffer.get();
        this.statusByte = buffer.get();
        this.flagByte = buffer.get();
        this.count = buffer.getInt();
    }

    public byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        buffer.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) buffer).clear();
        buffer.put(this.typeByte);
        buffer.put(this.statusByte);
        buffer.put(this.flagByte);
        buffer.putInt(this.count);
        ((Buffer) buffer).flip();
        // flip set the limit to the 7 bytes written, so the result is 7 bytes long, not 1024.
        byte[] data = new byte[buffer.limit()];
        buffer.get(data);
        return data;
    }
}
