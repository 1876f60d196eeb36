/*
 * Converts a key, an IV, a mode byte and an 8-byte tail to and from a fixed 277-byte layout, where
 * each length is a big-endian bit count and its value sits at the end of a fixed-size field.
 */
package app.wire;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IccData {
    public int keyBits;
    public final byte[] key = new byte[256];
    public int ivBits;
    public final byte[] iv = new byte[4];
    public byte mode;
    public final byte[] tail = new byte[8];

    public IccData() {}

    public void fromBytes(byte[] input) {
        ByteBuffer buffer = ByteBuffer.wrap(input);
        buffer.order(ByteOrder.BIG_ENDIAN);
        int keyBits = buffer.getInt();
        // Only whole bytes count, so 1020 bits keeps 127 bytes; a negative count, or one whose
        // byte count exceeds 256, is rejected before keyBits changes.
        if (keyBits < 0 || keyBits / 8 > this.key.length) {
            throw new IllegalArgumentException("Invalid key length: " + keyBits);
        }
        this.keyBits = keyBits;
        // values are right-aligned in fixed-size fields on the wire
        byte[] temp = new byte[this.key.length];
        buffer.get(temp);
        // Example: keyBits 1024 copies temp[128..255] into key[0..127]; key bytes past keyBits/8
        // keep whatever they held before.
        System.arraycopy(temp, this.key.length - this.keyBits / 8, this.key, 0, this.keyBits / 8);
        int ivBits = buffer.getInt();
        if (ivBits < 0 || ivBits / 8 > this.iv.length) {
            throw new IllegalArgumentException("Invalid IV length: " + ivBits);
        }
        this.ivBits = ivBits;
        temp = new byte[this.iv.length];
        buffer.get(temp);
        System.arraycopy(temp, this.iv.length - this.ivBits / 8, this.iv, 0, this.ivBits / 8);
        this.mode = buffer.get();
        buffer.get(this.tail);
    }

    public byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        ((Buffer) buffer).clear();
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(this.keyBits);
        // Zero padding in front right-aligns the value, so the output is 277 bytes for any valid
        // lengths; there is no range check here, and a byte count above 256 makes the padding size
        // negative and throws.
        buffer.put(new byte[this.key.length - this.keyBits / 8]);
        buffer.put(this.key, 0, this.keyBits / 8);
        buffer.putInt(this.ivBits);
        buffer.put(new byte[this.iv.length - this.ivBits / 8]);
        buffer.put(this.iv, 0, this.ivBits / 8);
        buffer.put(this.mode);
        buffer.put(this.tail);
        ((Buffer) buffer).flip();
        byte[] output = new byte[buffer.limit()];
        buffer.get(output);
        return output;
    }
}
