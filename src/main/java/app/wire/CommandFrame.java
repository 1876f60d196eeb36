package app.wire;

public class CommandFrame {
    public CipherType request;
    public byte[] header;
    public byte[] footer;
    public byte[] trailer;

    public CommandFrame(CipherType request, byte[] header, byte[] footer, byte[] trailer) {
        this.request = request;
        this.header = header;
        this.footer = footer;
        this.trailer = trailer;
    }
}
