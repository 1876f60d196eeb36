package app.wire;

// A frame-level failure of TerminalProtocol: -2 NAK exhausted, -3 short read, -4 bad frame, -5 checksum
public class StatusException extends Exception {
    private static final long serialVersionUID = 1L;
    public static int debugMode;
    public int errorCode;

    StatusException(int errorCode) {
        // The message holds only the code; callers read errorCode for the value.
        super("protocol error " + errorCode);
        this.errorCode = errorCode;
    }
}
