/*
 * Holds an 8-byte MAC and a 10-byte KSN, tied to its creating PedManager.
 */
package app.wire;

public class MacResult {
    public final byte[] mac = new byte[8];
    public final byte[] ksn = new byte[10];
    final PedManager owner;

    MacResult(PedManager owner) {
        this.owner = owner;
    }
}
