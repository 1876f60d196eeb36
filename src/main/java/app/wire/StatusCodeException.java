/*
 * Checked exception that turns a numeric status into a stored code and a message picked from a
 * table built once at class load. The constructor and messageFor apply the same shift, from a
 * small offset to a code below ERROR_BASE. Both consult the static debugMode flag on
 * StatusException, which changes the stored code and the message selection. printStackTrace
 * prefixes the normal trace with a line holding the stored code.
 */
package app.wire;

public class StatusCodeException extends Exception {
    private static final long serialVersionUID = 1L;
    /**
     * Built during static initialization, so the table exists before any instance or messageFor
     * call reads it.
     */
    private static final String[] messages = decodeMessages();
    public static final int ERROR_CODE_B = -327681;
    public static final int ERROR_CODE_C = -327682;
    public static final int ERROR_BASE = -327680;
    public static final int ERROR_CODE_D = -327683;
    public static final int ERROR_CODE_E = -327684;
    public static final int ERROR_CODE_F = -327685;
    public static final int ERROR_CODE_G = -327699;
    public static final int ERROR_CODE_H = -327700;
    public static final int ERROR_CODE_I = -327701;
    public static final int ERROR_CODE_J = -327702;
    public static final int ERROR_CODE_K = -327703;
    public static final int ERROR_CODE_L = -327704;
    public static final int ERROR_CODE_M = -327705;
    public static final int ERROR_CODE_N = -327706;
    public static final int ERROR_CODE_O = -327707;
    public static final int ERROR_CODE_P = -327708;
    public static final int ERROR_CODE_Q = -327935;
    public int code;

    /**
     * Decodes each entry in order, keeping indices aligned with the positions that messageFor and
     * printStackTrace use.
     */
    private static String[] decodeMessages() {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        return decoded;
    }

    // XORs each character with a repeating five-value sequence
    private static String decode(String encoded) {
        // The mask depends only on the character's position, so applying the XOR twice restores
        // the input, and the result has the same length.
        char[] chars = encoded.toCharArray();
        int position = 0;
        while (position < chars.length) {
            int mask;
            switch (position % 5) {
                case 0:
                    mask = 121;
                    break;
                case 1:
                    mask = 110;
                    break;
                case 2:
                    mask = 52;
                    break;
                case 3:
                    mask = 45;
                    break;
                default:
                    mask = 32;
                    break;
            }
            chars[position] = (char) (chars[position] ^ mask);
            position++;
        }
        // The result is interned, so equal decoded messages share one String instance.
        return new String(chars).intern();
    }

    /**
     * Package-private, so only code in app.wire can construct it.
     */
    StatusCodeException(int statusCode) {
        super(messageFor(statusCode));
        // In debug mode every instance stores -65535 whatever the argument, while the message is
        // still built from the unshifted argument.
        if (StatusException.debugMode != 0) {
            this.code = -65535;
        } else if (statusCode == -65535) {
            this.code = -65535;
        } else {
            // For example, an argument of 1 gives -327680 - 1 = -327681 (ERROR_CODE_B), and 255
            // gives -327935 (ERROR_CODE_Q).
            this.code = ERROR_BASE - statusCode;
        }
    }

    private static String messageFor(int statusCode) {
        // outside debug mode the argument is an offset below ERROR_BASE
        if (StatusException.debugMode == 0 && statusCode != -65535) {
            statusCode = ERROR_BASE - statusCode;
        }
        String baseMessage;
        // in debug mode every known code falls through to the generic message
        switch (statusCode) {
            // Outside debug mode each listed code selects one table entry and breaks. An unlisted
            // value takes the default and gets an empty base.
            case ERROR_CODE_B:
                baseMessage = messages[3];
                if (StatusException.debugMode == 0) break;
            case ERROR_CODE_C:
                baseMessage = messages[5];
                if (StatusException.debugMode == 0) break;
            case ERROR_CODE_D:
                baseMessage = messages[2];
                if (StatusException.debugMode == 0) break;
            case ERROR_CODE_E:
                baseMessage = messages[11];
                if (StatusException.debugMode == 0) break;
            case ERROR_CODE_F:
                baseMessage = messages[14];
                if (StatusException.debugMode == 0) break;
            case ERROR_CODE_G:
                baseMessage = messages[8];
                if (StatusException.debugMode == 0) break;
            case ERROR_CODE_H:
                baseMessage = messages[12];
                if (StatusException.debugMode == 0) break;
            case ERROR_CODE_I:
                baseMessage = messages[9];
                if (StatusException.debugMode == 0) break;
            case ERROR_CODE_J:
                baseMessage = messages[1];
                if (StatusException.debugMode == 0) break;
            case ERROR_CODE_K:
                baseMessage = messages[15];
                if (StatusException.debugMode == 0) break;
            case ERROR_CODE_L:
                baseMessage = messages[10];
                if (StatusException.debugMode == 0) break;
            case ERROR_CODE_M:
                baseMessage = messages[6];
                if (StatusException.debugMode == 0) break;
            case ERROR_CODE_N:
                baseMessage = messages[17];
                if (StatusException.debugMode == 0) break;
            case ERROR_CODE_O:
                baseMessage = messages[7];
                if (StatusException.debugMode == 0) break;
            case ERROR_CODE_P:
                baseMessage = messages[18];
                if (StatusException.debugMode == 0) break;
            case ERROR_CODE_Q:
                baseMessage = messages[13];
                if (StatusException.debugMode == 0) break;
            // -65535 is never shifted, so it matches here directly in either mode.
            case -65535:
                baseMessage = messages[16];
                break;
            default:
                baseMessage = "";
        }
        // The format receives the shifted code and its negation, for example -327681 and 327681,
        // and the result is appended after the base message.
        return new StringBuilder(String.valueOf(baseMessage)).append(String.format(messages[4], Integer.valueOf(statusCode), Integer.valueOf(-statusCode))).toString();
    }

    @Override
    public void printStackTrace() {
        // Writes the table's first entry followed by the stored code to standard error before the
        // normal trace.
        System.err.println(new StringBuilder(messages[0]).append(this.code).toString());
        super.printStackTrace();
    }
}
