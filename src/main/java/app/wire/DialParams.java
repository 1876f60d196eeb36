package app.wire;

/**
 * 10 bytes, sent as given; the defaults are the block ModemController sends when it gets no DialParams.
 */
public class DialParams {
    public final byte[] data = new byte[]{0, 0, 20, 10, 70, 0x08, 0x02, 0x01, 0x06, 0};

    /**
     * Returns a copy, so changes to the result leave data untouched.
     */
    public byte[] toBytes() {
        return data.clone();
    }
}
