/*
 * Maps a fixed 296-byte record, made of 17, 17, 244 and 17 bytes plus one count byte, to and from
 * named byte fields in that order.
 */
package app.wire;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FelicaPacket {
    public final byte[] header = new byte[17];
    public final byte[] data = new byte[17];
    public final byte[] buffer = new byte[244];
    public final byte[] trailer = new byte[17];
    public byte count;

    public void fromBytes(byte[] packetData, int offset) {
        // Reads from offset onward; at least 296 bytes must remain, otherwise
        // BufferUnderflowException is thrown with the fields partly filled.
        ByteBuffer buffer = ByteBuffer.wrap(packetData, offset, packetData.length - offset);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.get(this.header);
        buffer.get(this.data);
        buffer.get(this.buffer);
        buffer.get(this.trailer);
        this.count = buffer.get();
    }

    public byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        buffer.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) buffer).clear();
        buffer.put(header);
        buffer.put(data);
        buffer.put(this.buffer);
        buffer.put(trailer);
        buffer.put(count);
        ((Buffer) buffer).flip();
        byte[] packetData = new byte[buffer.limit()];
        buffer.get(packetData);
        return packetData;
    }
}
