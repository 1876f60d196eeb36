/*
 * Converts a fixed-order binary record to and from big-endian bytes, with a nested FrameHeader
 * placed between the value arrays and a trailing int. fromBytes and toBytes walk the fields in the
 * same order, so a change to one must be mirrored in the other to keep the layout symmetric.
 */
package app.wire;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ExtendedRecord {
    public final byte[] keyA = new byte[13];
    public final byte[] keyB = new byte[13];
    public final byte[] keyC = new byte[12];
    public final byte[] valueE = new byte[15];
    public final byte[] valueF = new byte[12];
    public final byte[] valueG = new byte[16];
    public final byte[] valueH = new byte[10];
    public byte status;
    public int sequence;
    public FrameHeader payload;

    public ExtendedRecord() {
        this.payload = new FrameHeader();
    }

    /**
     * Fills the fields from input. The fixed prefix is 92 bytes (13+13+12+1+15+12+16+10), followed
     * by the payload bytes and 4 sequence bytes. Shorter input throws BufferUnderflowException.
     */
    public void fromBytes(byte[] input) {
        ByteBuffer buffer = ByteBuffer.wrap(input);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.get(this.keyA);
        buffer.get(this.keyB);
        buffer.get(this.keyC);
        this.status = buffer.get();
        buffer.get(this.valueE);
        buffer.get(this.valueF);
        buffer.get(this.valueG);
        buffer.get(this.valueH);
        // the nested block's serialized size tells how many bytes to read for it
        byte[] payloadBytes = this.payload.toBytes();
        buffer.get(payloadBytes);
        this.payload.fromBytes(payloadBytes);
        this.sequence = buffer.getInt();
    }

    public byte[] toBytes() {
        // The 1024-byte scratch buffer caps the output size, and only the written prefix is copied
        // out after flip.
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        buffer.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) buffer).clear();
        buffer.put(this.keyA);
        buffer.put(this.keyB);
        buffer.put(this.keyC);
        buffer.put(this.status);
        buffer.put(this.valueE);
        buffer.put(this.valueF);
        buffer.put(this.valueG);
        buffer.put(this.valueH);
        buffer.put(this.payload.toBytes());
        buffer.putInt(this.sequence);
        ((Buffer) buffer).flip();
        byte[] output = new byte[buffer.limit()];
        buffer.get(output);
        return output;
    }
}
