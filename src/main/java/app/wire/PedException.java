package app.wire;

// PedManager's failure: BASE_CODE minus the terminal's result code (-65535 kept; -65535 in debug mode)
public class PedException extends Exception {
    public static final int BASE_CODE = -589824;
    private static final long serialVersionUID = 1L;
    public int errorCode;

    PedException(int code) {
        super("ped error " + code);
        // Example: terminal code 7 gives -589824 - 7 = -589831.
        this.errorCode = StatusException.debugMode != 0 ? -65535 : code == -65535 ? -65535 : BASE_CODE - code;
    }
}
