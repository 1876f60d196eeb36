package app.wire;

/**
 * The first 256 bytes of a transaction reply, as the terminal sent them. toBytes gives the fixed
 * size that ContactlessKernel copies out of the shared buffer.
 */
public class TransResult {
    public final byte[] data = new byte[256];

    public void fromBytes(byte[] input) {
        // Input shorter than 256 bytes throws IndexOutOfBoundsException; bytes past 256 are
        // dropped.
        System.arraycopy(input, 0, data, 0, data.length);
    }

    public byte[] toBytes() {
        return data.clone();
    }
}
