/*
 * Holds what detectCard parses from one card detection, plus the reader that produced it.
 */
package app.wire;

public class DetectResult {
    public byte tagType;
    public byte[] uid;
    public byte sak;
    public byte[] ats;
    final CardReader reader;

    DetectResult(CardReader reader) {
        this.reader = reader;
        this.uid = null;
        this.ats = null;
    }

    /**
     * Keeps only the first byte of the tagType and sak arrays; uid and ats are stored as given.
     */
    DetectResult(CardReader reader, byte[] tagType, byte[] uid, byte[] sak, byte[] ats) {
        this.reader = reader;
        this.uid = null;
        this.ats = null;
        this.tagType = tagType[0];
        this.uid = uid;
        this.sak = sak[0];
        this.ats = ats;
    }
}
