/*
 * Maps a fixed 33-byte record: a 4-byte prefix, then type, a 25-byte payload, status and flags.
 * parse reads the fields in that order from offset 0 and needs at least 33 bytes, or ByteBuffer
 * throws BufferUnderflowException.
 */
package app.wire;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TlvItem {
    public final byte[] prefix = new byte[4];
    public byte type;
    public final byte[] payload = new byte[25];
    public byte status;
    public byte flags;

    public void parse(byte[] input) {
        ByteBuffer buf = ByteBuffer.wrap(input);
        buf.order(ByteOrder.BIG_ENDIAN);
        buf.get(prefix);
        type = buf.get();
        buf.get(payload);
        status = buf.get();
        flags = buf.get();
    }

    public byte[] serialize() {
        ByteBuffer buf = ByteBuffer.allocate(1024);
        buf.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) buf).clear();
        buf.put(prefix);
        buf.put(type);
        buf.put(payload);
        buf.put(status);
        buf.put(flags);
        ((Buffer) buf).flip();
        byte[] out = new byte[buf.limit()];
        buf.get(out);
        return out;
    }
}
