/*
 * Pairs a caller-sized data array with a fixed 10-byte extra array for the PedManager that owns
 * it.
 */
package app.wire;

public class DukptDesResult {
  final PedManager owner;
  public byte[] data = null;
  public byte[] extra = null;

  DukptDesResult(PedManager owner, int length) {
    this.owner = owner;
    data = new byte[length];
    extra = new byte[10];
  }
}
