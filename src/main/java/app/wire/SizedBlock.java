/*
 * Encodes a tagged, length-prefixed data block with a trailing checksum and decodes it back. Only
 * the first dataLength bytes of data are written to or read from the wire.
 */
package app.wire;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SizedBlock {
    public final byte[] tag;
    public final byte[] data;
    public short dataLength;
    public short checksum;

    public SizedBlock() {
        this.tag = new byte[4];
        this.data = new byte[512];
    }

    /**
     * Stores the given arrays directly, so the size of data, not 512, bounds the length that
     * fromBytes later accepts.
     */
    public SizedBlock(byte[] tag, byte[] data, short length, short checksum) {
        this.tag = tag;
        this.data = data;
        this.dataLength = length;
        this.checksum = checksum;
    }

    public void fromBytes(byte[] input) {
        ByteBuffer buffer = ByteBuffer.wrap(input);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.get(this.tag);
        short dataLength = buffer.getShort();
        // A length of 0 gives an 8-byte frame, and a length of 10 gives 4+2+10+2 = 18 bytes.
        if (dataLength < 0 || dataLength > this.data.length) {
            throw new IllegalArgumentException("Invalid data length: " + dataLength);
        }
        this.dataLength = dataLength;
        buffer.get(this.data, 0, this.dataLength);
        this.checksum = buffer.getShort();
    }

    public byte[] toBytes() {
        // With the default 512-byte data array, the largest frame is 520 bytes, which fits in the
        // 1024-byte buffer.
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        ((Buffer) buffer).clear();
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.put(this.tag);
        buffer.putShort(this.dataLength);
        buffer.put(this.data, 0, this.dataLength);
        buffer.putShort(this.checksum);
        ((Buffer) buffer).flip();
        byte[] output = new byte[buffer.limit()];
        buffer.get(output);
        return output;
    }
}
