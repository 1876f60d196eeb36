/*
 * Serializes a header of three 6-byte keys, three status bytes and a big-endian counter, followed
 * by an embedded PacketHeader, and parses the same layout back. The nested block's bytes are
 * produced and consumed by its own toBytes and fromBytes.
 */
package app.wire;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HeaderBlock {
    public byte[] keyA;
    public byte[] keyB;
    public byte[] keyC;
    public byte statusA;
    public byte statusB;
    public byte statusC;
    public int counter;
    public PacketHeader inner;

    public HeaderBlock() {
        this.keyA = new byte[6];
        this.keyB = new byte[6];
        this.keyC = new byte[6];
        this.inner = new PacketHeader();
    }

    /**
     * Reads a 25-byte fixed prefix (three 6-byte keys, three status bytes, a 4-byte counter)
     * before the nested block. Input shorter than that plus the nested size throws
     * BufferUnderflowException.
     */
    public void fromBytes(byte[] input) {
        ByteBuffer buffer = ByteBuffer.wrap(input);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.get(this.keyA);
        buffer.get(this.keyB);
        buffer.get(this.keyC);
        this.statusA = buffer.get();
        this.statusB = buffer.get();
        this.statusC = buffer.get();
        this.counter = buffer.getInt();
        // the nested block's serialized size tells how many bytes to read for it
        byte[] payload = this.inner.toBytes();
        buffer.get(payload);
        this.inner.fromBytes(payload);
    }

    public byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        buffer.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) buffer).clear();
        buffer.put(this.keyA);
        buffer.put(this.keyB);
        buffer.put(this.keyC);
        buffer.put(this.statusA);
        buffer.put(this.statusB);
        buffer.put(this.statusC);
        // The counter comes before the nested block here, matching the read order in fromBytes.
        buffer.putInt(this.counter);
        buffer.put(this.inner.toBytes());
        ((Buffer) buffer).flip();
        byte[] output = new byte[buffer.limit()];
        buffer.get(output);
        return output;
    }
}
