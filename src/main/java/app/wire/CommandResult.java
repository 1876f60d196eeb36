/*
 * Carries the status code the bridge reports for one command; 0 (OK, the default) means success.
 */
package app.wire;

public class CommandResult {
    public static final int OK = 0;
    public byte extraA;
    public byte extraB;
    public int code = OK;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public boolean isSuccess() {
        return code == 0;
    }
}
