/*
 * Protocol failure carrying a mapped error code and a message built from a string table decoded at
 * class load. Outside debug mode, an argument n becomes ERROR_BASE - n both for the stored code
 * and for the message lookup, while -65535 is kept unchanged. In debug mode the stored code is
 * always -65535.
 */
package app.wire;

public class ProtocolException extends Exception {
    private static final long serialVersionUID = 1L;
    /**
     * Initialized first, during class load, so the table is ready before any constructor runs;
     * index 4 is the code-suffix format and index 9 is the printStackTrace prefix.
     */
    private static final String[] messages = decodeMessages();
    public static final int ERROR_CODE_B = -262145;
    public static final int ERROR_CODE_C = -262146;
    /**
     * Offsets below this base: 1 gives ERROR_CODE_B (-262145), 5 gives ERROR_CODE_F, 240 gives
     * ERROR_CODE_G and 254 gives ERROR_CODE_H.
     */
    public static final int ERROR_BASE = -262144;
    public static final int ERROR_CODE_D = -262147;
    public static final int ERROR_CODE_E = -262148;
    public static final int ERROR_CODE_F = -262149;
    public static final int ERROR_CODE_G = -262384;
    public static final int ERROR_CODE_H = -262398;
    public int code;

    private static String[] decodeMessages() {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        return decoded;
    }

    // XORs each character with a repeating five-value sequence
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int position = 0;
        // The mask is chosen by position % 5, so positions 0, 5, 10 and so on share the mask 71.
        while (position < chars.length) {
            int mask;
            switch (position % 5) {
                case 0:
                    mask = 71;
                    break;
                case 1:
                    mask = 96;
                    break;
                case 2:
                    mask = 65;
                    break;
                case 3:
                    mask = 43;
                    break;
                default:
                    mask = 125;
                    break;
            }
            chars[position] = (char) (chars[position] ^ mask);
            position++;
        }
        return new String(chars).intern();
    }

    /**
     * For example, an argument of 2 outside debug mode stores -262146 (ERROR_CODE_C), and the
     * message uses messages[8].
     */
    public ProtocolException(int errorCode) {
        super(messageFor(errorCode));
        if (StatusException.debugMode != 0) {
            this.code = -65535;
        } else if (errorCode == -65535) {
            this.code = -65535;
        } else {
            this.code = ERROR_BASE - errorCode;
        }
    }

    private static String messageFor(int errorCode) {
        // outside debug mode the argument is an offset below ERROR_BASE
        if (StatusException.debugMode == 0 && errorCode != -65535) {
            errorCode = ERROR_BASE - errorCode;
        }
        String baseMessage;
        // in debug mode every known code falls through to the generic message
        switch (errorCode) {
            // Outside debug mode each case breaks after one lookup; -65535 is left unmapped, so it
            // reaches its own case and gets messages[2], while unknown codes get an empty base
            // message.
            case ERROR_CODE_B:
                baseMessage = messages[3];
                if (StatusException.debugMode == 0) break;
            case ERROR_CODE_C:
                baseMessage = messages[8];
                if (StatusException.debugMode == 0) break;
            case ERROR_CODE_D:
                baseMessage = messages[0];
                if (StatusException.debugMode == 0) break;
            case ERROR_CODE_E:
                baseMessage = messages[1];
                if (StatusException.debugMode == 0) break;
            case ERROR_CODE_F:
                baseMessage = messages[7];
                if (StatusException.debugMode == 0) break;
            case ERROR_CODE_G:
                baseMessage = messages[6];
                if (StatusException.debugMode == 0) break;

            case ERROR_CODE_H:
                baseMessage = messages[5];
                if (StatusException.debugMode == 0) break;
            case -65535:
                baseMessage = messages[2];
                break;
            default:
                baseMessage = "";
        }
        // The suffix formats the code and its negation, for example -262145 and 262145.
        return new StringBuilder(String.valueOf(baseMessage)).append(String.format(messages[4], Integer.valueOf(errorCode), Integer.valueOf(-errorCode))).toString();
    }

    @Override
    public void printStackTrace() {
        // Prints the prefix and the stored code, then the standard trace.
        System.err.println(new StringBuilder(messages[9]).append(this.code).toString());
        super.printStackTrace();
    }
}
