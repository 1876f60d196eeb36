package app.wire;

// SerialPortManager's failure: BASE_CODE minus the terminal's result code (-65535 kept; -65535 in debug mode)
public class PortException extends Exception {
    public static final int BASE_CODE = -655360;
    private static final long serialVersionUID = 1L;
    public int code;

    PortException(int code) {
        super("port error " + code);
        // Example: terminal code 2 gives -655360 - 2 = -655362.
        this.code = StatusException.debugMode != 0 ? -65535 : code == -65535 ? -65535 : BASE_CODE - code;
    }
}
