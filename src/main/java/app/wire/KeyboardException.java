/*
 * Exception carrying a keyboard error code that is shifted into its own negative range. The
 * constructor and formatMessage apply the same mapping, so the stored code and the number in the
 * message agree. printStackTrace prints a prefix string with the code before the usual trace. The
 * static initializer builds the three message strings once, and the other members index them 0 to
 * 2.
 */
package app.wire;

public class KeyboardException extends Exception {
    /**
     * Codes are mapped as BASE_CODE - code, so device code 3 becomes -458752 - 3 = -458755 and
     * code -1 becomes -458751.
     */
    public static final int BASE_CODE = -458752;
    private static final String[] messages;
    private static final long serialVersionUID = 1L;
    public int code;

    static {
        // Builds the three strings in turn, XORing every character with a key picked by its
        // position modulo 5. stage moves the store index from 0 to 1 to 2, and messages is
        // assigned only after the third string is stored.
        String[] decoded = new String[3];
        String encoded = "";
        int stage = -1;
        int index = 0;
        outer:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos;
            int decoding;
            if (length > 0) {
                pos = 0;
                decoding = 1;
            } else {
                pos = 0;
                decoding = 0;
            }
            while (true) {
                if (decoding != 0) {
                    int keyPos = pos;
                    while (true) {
                        char c = chars[pos];
                        int key;
                        switch (keyPos % 5) {
                            case 0:
                                key = 94;
                                break;
                            case 1:
                                key = 93;
                                break;
                            case 2:
                                key = 45;
                                break;
                            case 3:
                                key = 63;
                                break;
                            default:
                                key = 22;
                                break;
                        }
                        chars[pos] = (char) (c ^ key);
                        keyPos++;
                        if (length != 0) {
                            break;
                        }
                        pos = length;
                    }
                    pos = keyPos;
                    decoding = 0;
                    continue;
                }
                if (length <= pos) {
                    String value = new String(chars).intern();
                    switch (stage) {
                        case 0:
                            decoded[index] = value;
                            index = 2;
                            encoded = "";
                            stage = 1;
                            continue outer;
                        case 1:
                            decoded[index] = value;
                            messages = decoded;
                            break outer;
                        default:
                            decoded[index] = value;
                            encoded = "";
                            stage = 0;
                            index = 1;
                            continue outer;
                    }
                }
                decoding = 1;
            }
        }
    }

    KeyboardException(int code) {
        super(formatMessage(code));
        // -65535 is kept unchanged, and any non-zero debugMode stores -65535 whatever the input.
        this.code = StatusException.debugMode != 0 ? -65535 : code == -65535 ? -65535 : BASE_CODE - code;
    }

    private static String formatMessage(int code) {
        int calCode = StatusException.debugMode != 0 ? code : -65535 == code ? code : BASE_CODE - code;
        // messages[0] is prepended only for -65535. messages[1] is a format string that receives
        // the mapped code and its negation.
        return new StringBuilder(String.valueOf(-65535 == calCode ? messages[0] : "")).append(String.format(messages[1], new Object[]{Integer.valueOf(calCode), Integer.valueOf(-calCode)})).toString();
    }

    @Override
    public void printStackTrace() {
        System.err.println(new StringBuilder(String.valueOf(messages[2])).append(this.code).toString());
        super.printStackTrace();
    }
}
