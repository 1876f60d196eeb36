/*
 * Holds a 9-byte packet: a 5-byte header, one flag byte and a 3-byte trailer, read into and
 * written from fixed-size arrays.
 */
package app.wire;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TrackPacket {
    public final byte[] header;
    public byte flag;
    public final byte[] trailer;

    /**
     * Fills the existing header and trailer arrays from the first 9 bytes; fewer than 9 throws
     * BufferUnderflowException.
     */
    public void fromBytes(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.get(header);
        flag = buffer.get();
        buffer.get(trailer);
    }

    public byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        buffer.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) buffer).clear();
        buffer.put(header);
        buffer.put(flag);
        buffer.put(trailer);
        ((Buffer) buffer).flip();
        // After flip the limit equals the 9 bytes put, so only those are copied out.
        byte[] data = new byte[buffer.limit()];
        buffer.get(data);
        return data;
    }

    public TrackPacket() {
        this.header = new byte[5];
        this.trailer = new byte[3];
    }
}
