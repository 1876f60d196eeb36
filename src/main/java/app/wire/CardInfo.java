/*
 * Holds one fixed-layout record as public byte fields plus one int, and converts it to and from a
 * big-endian byte array. parse and serialize walk the fields in the same wire order, which is not
 * the declaration order, so any added, resized or reordered field must be changed in both methods
 * together. The wire record is 306 bytes: 302 bytes of byte fields and arrays plus the 4-byte
 * length int.
 */
package app.wire;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CardInfo {
    public final byte[] data = new byte[256];
    public final byte[] flags = new byte[5];
    public final byte[] header = new byte[2];
    public byte status;
    public final byte[] version = new byte[3];
    public final byte[] reserved = new byte[15];
    public final byte[] serial = new byte[8];
    public int length;
    public byte code;
    public byte extra;
    public byte check;
    public byte end;
    public byte mode;
    public byte type;
    public final byte[] keyIndex = new byte[2];
    public final byte[] pad = new byte[2];
    public final byte[] tail = new byte[2];

    /**
     * Fills the fields from the start of tlv. tlv needs at least 306 bytes, or ByteBuffer throws
     * BufferUnderflowException partway and leaves the earlier fields already overwritten. Bytes
     * past 306 are ignored.
     */
    public void parse(byte[] tlv) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(tlv);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);

        byteBuffer.get(data);
        byteBuffer.get(header);
        byteBuffer.get(reserved);
        byteBuffer.get(serial);
        status = byteBuffer.get();
        byteBuffer.get(version);
        byteBuffer.get(flags);
        mode = byteBuffer.get();
        type = byteBuffer.get();
        byteBuffer.get(keyIndex);
        byteBuffer.get(pad);
        byteBuffer.get(tail);
        // The int is read as four big-endian bytes, so bytes 00 00 01 02 give 258.
        length = byteBuffer.getInt();
        code = byteBuffer.get();
        extra = byteBuffer.get();
        check = byteBuffer.get();
        end = byteBuffer.get();
    }

    /**
     * Writes into a 1024-byte scratch buffer. flip sets the limit to the 306 bytes written, so the
     * returned array is exactly the record size.
     */
    public byte[] serialize() {
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        buffer.order(ByteOrder.BIG_ENDIAN);

        ((Buffer) buffer).clear();
        buffer.put(data);
        buffer.put(header);
        buffer.put(reserved);
        buffer.put(serial);
        buffer.put(status);
        buffer.put(version);
        buffer.put(flags);
        buffer.put(mode);
        buffer.put(type);
        buffer.put(keyIndex);
        buffer.put(pad);
        buffer.put(tail);
        buffer.putInt(length);
        buffer.put(code);
        buffer.put(extra);
        buffer.put(check);
        buffer.put(end);

        ((Buffer) buffer).flip();
        byte[] bytes = new byte[buffer.limit()];
        buffer.get(bytes);
        return bytes;
    }

}
