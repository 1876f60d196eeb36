package app.wire;

/**
 * Sent as given: toBytes gives the bytes a caller put in data.
 */
public class RsaKey {
    public byte[] data = new byte[0];

    public byte[] toBytes() {
        // The bytes are copied, so later changes to data leave them alone; null data throws
        // NullPointerException.
        return data.clone();
    }
}
