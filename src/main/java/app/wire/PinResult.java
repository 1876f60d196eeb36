/*
 * Holds an 8-byte PIN block and a 10-byte KSN; only app.wire code can create one.
 */
package app.wire;

public class PinResult {
    public final byte[] pinBlock = new byte[8];
    public final byte[] ksn = new byte[10];
    final PedManager owner;

    PinResult(PedManager owner) {
        this.owner = owner;
    }
}
