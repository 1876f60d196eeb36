package app.wire;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * toBytes gives 5 bytes: enabled (1 or 0), then data. fromBytes takes the 4-byte check value
 * PedManager.getKeyCheckValue reads into data.
 */
public class KeyBlock {
    public boolean enabled;
    public final byte[] data = new byte[4];

    public void fromBytes(byte[] input) {
        ByteBuffer buffer = ByteBuffer.wrap(input);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.get(this.data);
    }

    public byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        buffer.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) buffer).clear();
        buffer.put((byte) (this.enabled ? 1 : 0));
        buffer.put(this.data);
        ((Buffer) buffer).flip();
        byte[] output = new byte[buffer.limit()];
        buffer.get(output);
        return output;
    }
}
