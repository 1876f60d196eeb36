/*
 * Holds a declared length, a 512-byte data array and two flag bytes, and converts them to and from
 * a big-endian frame.
 */
package app.wire;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VariableBlock {
    public short length;
    public final byte[] data = new byte[512];
    public byte flagOne;
    public byte flagTwo;

    public VariableBlock() {}

    public void fromBytes(byte[] input) {
        ByteBuffer buffer = ByteBuffer.wrap(input);
        buffer.order(ByteOrder.BIG_ENDIAN);
        short length = buffer.getShort();
        // The check bounds the recorded length only. The read below always takes all 512 data
        // bytes, so each frame is 2+512+1+1 = 516 bytes whatever the length.
        if (length < 0 || length > this.data.length) {
            throw new IllegalArgumentException("Invalid data length: " + length);
        }
        this.length = length;
        buffer.get(this.data);
        this.flagOne = buffer.get();
        this.flagTwo = buffer.get();
    }

    public byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        buffer.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) buffer).clear();
        buffer.putShort(this.length);
        // Writes the whole array, matching the fixed-size read in fromBytes.
        buffer.put(this.data);
        buffer.put(this.flagOne);
        buffer.put(this.flagTwo);
        ((Buffer) buffer).flip();
        byte[] output = new byte[buffer.limit()];
        buffer.get(output);
        return output;
    }
}
