package app.wire;

// LcdDisplay's failure: BASE_CODE minus the terminal's result code (-65535 kept; -65535 in debug mode)
public class LcdException extends Exception {
    public static final int BASE_CODE = -393216;
    private static final long serialVersionUID = 1L;
    public int errorCode;

    LcdException(int code) {
        super("lcd error " + code);
        // Example: terminal code 1 gives -393216 - 1 = -393217.
        this.errorCode = StatusException.debugMode != 0 ? -65535 : code == -65535 ? -65535 : BASE_CODE - code;
    }
}
