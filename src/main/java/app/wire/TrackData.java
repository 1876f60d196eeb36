/*
 * Holds the result of one card read: three track arrays, text, the cipher type, KSN and status.
 * Only app.wire code can create it. The fields are final, but the arrays are the caller's own
 * references, so changing their contents is visible to both the caller and this object.
 */
package app.wire;

public class TrackData {
    public final byte[] track1;
    public final byte[] track2;
    public final byte[] track3;
    public final String text;
    public final CryptogramType type;
    public final byte[] ksn;
    public final byte[] status;
    final MsrManager owner;

    /**
     * ksn is null unless type is SENSITIVE_CIPHER_DUKPTDES; status holds the 3 bytes after the tracks.
     */
    TrackData(MsrManager owner, byte[] track1, byte[] track2, byte[] track3, String text, CryptogramType type, byte[] ksn, byte[] status) {
        this.owner = owner;
        this.track1 = track1;
        this.track2 = track2;
        this.track3 = track3;
        this.text = text;
        this.type = type;
        this.ksn = ksn;
        this.status = status;
    }
}
