/*
 * Holder that pairs the requested CryptogramType with three byte arrays, kept as the very
 * references the constructor receives.
 */
package app.wire;

public class GenAcResult {
    public CryptogramType request;
    public byte[] header;
    public byte[] footer;
    public byte[] trailer;

    public GenAcResult(CryptogramType request, byte[] header, byte[] footer, byte[] trailer) {
        this.request = request;
        this.header = header;
        this.footer = footer;
        this.trailer = trailer;
    }
}
