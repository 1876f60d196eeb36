package app.wire;

public class RsaResult {
    public final byte[] data;
    public final byte[] extra = new byte[128];
    final PedManager owner;

    /**
     * extra is always 128 bytes. data is sized by the caller.
     */
    RsaResult(PedManager owner, int length) {
        this.owner = owner;
        // A negative length throws NegativeArraySizeException; zero gives an empty array.
        this.data = new byte[length];
    }
}
