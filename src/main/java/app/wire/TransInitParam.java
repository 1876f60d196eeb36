package app.wire;

/**
 * 4 bytes: the timeout, big-endian, in units of 100 ms (0 lets ContactlessKernel use 500).
 */
public class TransInitParam {
    public int timeout;

    public byte[] toBytes() {
        byte[] output = new byte[4];
        // Big-endian, so 500 (50 s) is written as 00 00 01 F4.
        ByteUtils.writeInt(timeout, output, 0);
        return output;
    }
}
