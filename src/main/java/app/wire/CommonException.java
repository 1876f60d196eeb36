/*
 * Exception carrying a numeric error code, with the named codes packed just below -1048576 and a
 * message built from a masked string table chosen by code. The constructor builds the message
 * before storing the code. Both message building and isRetryable branch on
 * StatusException.debugMode.
 */
package app.wire;

public class CommonException extends Exception {
    /**
     * The named codes count downward from here, and ERROR_LIMIT marks the open lower bound of the
     * range isRetryable accepts.
     */
    public static final int ERROR_UNKNOWN = -1048576;
    public static final int ERROR_TIMEOUT = -1048577;
    public static final int ERROR_CHECKSUM = -1048578;
    public static final int ERROR_BUSY = -1048579;
    public static final int ERROR_PARAM = -1048580;
    public static final int ERROR_NO_DEVICE = -1048581;
    public static final int ERROR_OVERFLOW = -1048582;
    public static final int ERROR_PROTOCOL = -1048583;
    public static final int ERROR_IO = -1048584;
    public static final int ERROR_CANCELLED = -1048585;
    public static final int ERROR_LIMIT = -1114111;
    private static final long serialVersionUID = 1L;
    /**
     * Indexes 0 to 10 are each read once below, so the table must keep eleven entries in this
     * order.
     */
    private static final String[] encodedMessages = new String[]{"", "", "", "", "", "", "", "", "", "", ""};
    public int errorCode = -65535;  // 默认错误码

    public CommonException(int errorCode) {
        super(getMessageForError(errorCode));
        this.errorCode = errorCode;
    }

    // Decodes an XOR-masked string constant.
    private static String decryptString(String encoded) {
        // Each character is XORed with a key picked by its position modulo 5, so positions 0 and 4
        // share one key and running the routine twice restores the input. Interning returns a
        // shared canonical instance.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 64;
                    break;
                case 3:
                    key = 48;
                    break;
                default:
                    key = 1;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    static boolean isRetryable(int code) {
        if (StatusException.debugMode == 0) {
            // With debugMode 0, this is true for codes from ERROR_UNKNOWN down to but excluding
            // ERROR_LIMIT. ERROR_TIMEOUT (-1048577) passes, while 0 and -1114111 fail.
            return code <= ERROR_UNKNOWN && code > ERROR_LIMIT;
        }
        // Otherwise only the lowest bit decides, so any odd code such as -1048577 returns true and
        // any even code returns false.
        return (code & 0x1) != 0;
    }



    private static String getMessageForError(int errorCode) {
        String baseMsg = "";
        if (StatusException.debugMode == 0) {
        // ERROR_UNKNOWN and unlisted codes take the default branch and get only the formatted
        // suffix.
        switch (errorCode) {
            case ERROR_TIMEOUT:    baseMsg = decryptString(encodedMessages[3]); break;
            case ERROR_CHECKSUM:   baseMsg = decryptString(encodedMessages[8]); break;
            case ERROR_BUSY:       baseMsg = decryptString(encodedMessages[6]); break;
            case ERROR_PARAM:      baseMsg = decryptString(encodedMessages[9]); break;
            case ERROR_NO_DEVICE:  baseMsg = decryptString(encodedMessages[10]); break;
            case ERROR_OVERFLOW:   baseMsg = decryptString(encodedMessages[2]); break;
            case ERROR_PROTOCOL:   baseMsg = decryptString(encodedMessages[4]); break;
            case ERROR_IO:         baseMsg = decryptString(encodedMessages[1]); break;
            case ERROR_CANCELLED:  baseMsg = decryptString(encodedMessages[5]); break;
            default:               baseMsg = ""; break;
        }
        // The suffix formats the code and its negation, for example -1048577 and 1048577. It is
        // appended for every code, but the whole message build is skipped unless debugMode is 0.
        baseMsg += String.format(decryptString(encodedMessages[7]), errorCode, -errorCode);
        }
        return baseMsg;
    }

    @Override
    public void printStackTrace() {
        // Prints the code to standard error ahead of the usual stack trace.
        String errCodeInfo = decryptString(encodedMessages[0]) + errorCode;
        System.err.println(errCodeInfo);
        super.printStackTrace();
    }
}
