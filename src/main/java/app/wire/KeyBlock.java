package app.wire;

/**
 * toBytes gives 5 bytes: enabled (1 or 0), then data. fromBytes takes the 4-byte check value
 * PedManager.getKeyCheckValue reads into data.
 */
public class KeyBlock {
    public boolean enabled;
    public final byte[] data = new byte[4];

    /**
     * Needs at least 4 bytes, or arraycopy throws. enabled is left as it was.
     */
    public void fromBytes(byte[] input) {
        System.arraycopy(input, 0, data, 0, data.length);
    }

    public byte[] toBytes() {
        byte[] output = new byte[1 + data.length];
        output[0] = (byte) (enabled ? 1 : 0);
        System.arraycopy(data, 0, output, 1, data.length);
        return output;
    }
}
