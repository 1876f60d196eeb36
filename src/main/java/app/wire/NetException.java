package app.wire;

// NetSocket's and ModemController's failure: BASE_CODE minus the terminal's result code (-65535 kept; -65535 in debug mode)
public class NetException extends Exception {
    public static final int BASE_CODE = -917504;
    private static final long serialVersionUID = 1L;
    public int code;

    NetException(int code) {
        super("net error " + code);
        // Example: terminal code 4 gives -917504 - 4 = -917508.
        this.code = StatusException.debugMode != 0 ? -65535 : code == -65535 ? -65535 : BASE_CODE - code;
    }
}
