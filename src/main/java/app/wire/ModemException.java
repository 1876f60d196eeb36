/*
 * Modem failure carrying a mapped error code and a message built from a string table decoded once
 * at class load. Outside debug mode, the constructor and buildMessage map an argument n to
 * ERR_BASE - n in the same way, so the code and the message text agree. In debug mode the code is
 * always -65535 and the message uses the raw argument.
 */
package app.wire;

public class ModemException extends Exception {
    private static final long serialVersionUID = 1;
    /**
     * Arguments are offsets below this base: 1 gives ERR_TIMEOUT (-720897), 12 gives ERR_PROTOCOL,
     * 51 gives ERR_PARAM, 131 gives ERR_STATE and 254 gives ERR_PERMISSION.
     */
    public static final int ERR_BASE = -720896;
    public static final int ERR_TIMEOUT = -720897;
    public static final int ERR_CANCEL = -720898;
    public static final int ERR_BUSY = -720899;
    public static final int ERR_IO = -720900;
    public static final int ERR_CRC = -720901;
    public static final int ERR_PROTOCOL = -720908;
    public static final int ERR_LENGTH = -720909;
    public static final int ERR_PARAM = -720947;
    public static final int ERR_STATE = -721027;
    public static final int ERR_HARDWARE = -721136;
    public static final int ERR_DEVICE_MISSING = -721149;
    public static final int ERR_PERMISSION = -721150;
    public int code;

    /**
     * Fourteen entries: index 13 is the format string for the code suffix, index 0 is the prefix
     * printStackTrace prints, and the rest are per-code texts.
     */
    private static final String[] messages;

    static {
        String[] decoded = new String[14];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        decoded[5] = decode("");
        decoded[6] = decode("");
        decoded[7] = decode("");
        decoded[8] = decode("");
        decoded[9] = decode("");
        decoded[10] = decode("");
        decoded[11] = decode("");
        decoded[12] = decode("");
        decoded[13] = decode("");
        messages = decoded;
    }

    // XOR with a repeating five-value key
    private static String decode(String encoded) {
        // Each char is XORed with the key chosen by i % 5, so the sixth char (i = 5) uses 103
        // again; XOR undoes itself, so decoding twice gives back the input.
        char[] str = encoded.toCharArray();
        for (int i = 0; i < str.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 103;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 127;
                    break;
            }
            str[i] = (char) (str[i] ^ key);
        }
        // intern returns the pooled instance, so equal decoded texts share one String object.
        return new String(str).intern();
    }

    /**
     * mapped starts at -65535, so in debug mode code ends at -65535. Outside debug mode, an
     * argument of -65535 returns early with code -65535, and any other n gives ERR_BASE - n; for
     * example, 5 gives ERR_CRC (-720901).
     */
    public ModemException(int code) {
        super(buildMessage(code));
        int mapped = -65535;
        if (StatusException.debugMode == 0) {
            this.code = -65535;
            if (code == -65535) {
                return;
            }
            mapped = ERR_BASE - code;
        }
        this.code = mapped;
    }

    private static String buildMessage(int code) {
        int actualCode;

        // Same mapping as the constructor, so outside debug mode the message names the same code
        // the exception stores.
        if (StatusException.debugMode == 0 && code != -65535) {
            actualCode = ERR_BASE - code;
        } else {
            actualCode = code;
        }
        String text = "";
        // with debugMode set, every known code falls through to the last entry
        switch (actualCode) {
            // Outside debug mode each case picks one entry and breaks, for example ERR_TIMEOUT
            // gives messages[7]; unknown codes, -65535 among them, leave text at its initial empty
            // value.
            case ERR_TIMEOUT:
                text = messages[7];
                if (StatusException.debugMode == 0) {
                    break;
                }
            case ERR_CANCEL:
                text = messages[9];
                if (StatusException.debugMode == 0) {
                    break;
                }
            case ERR_BUSY:
                text = messages[6];
                if (StatusException.debugMode == 0) {
                    break;
                }
            case ERR_PARAM:
                text = messages[8];
                if (StatusException.debugMode == 0) {
                    break;
                }
            case ERR_STATE:
                text = messages[3];
                if (StatusException.debugMode == 0) {
                    break;
                }
            case ERR_IO:
                text = messages[2];
                if (StatusException.debugMode == 0) {
                    break;
                }
            case ERR_CRC:
                text = messages[5];
                if (StatusException.debugMode == 0) {
                    break;
                }
            case ERR_PROTOCOL:
                text = messages[1];
                if (StatusException.debugMode == 0) {
                    break;
                }
            case ERR_LENGTH:
                text = messages[12];
                if (StatusException.debugMode == 0) {
                    break;
                }
            case ERR_HARDWARE:
                text = messages[10];
                if (StatusException.debugMode == 0) {
                    break;
                }
            case ERR_DEVICE_MISSING:
                text = messages[11];
                if (StatusException.debugMode == 0) {
                    break;
                }
            case ERR_PERMISSION:
                text = messages[4];
                break;
            default:
                break;
        }
        // The suffix formats the code and its negation, for example -720897 and 720897 for
        // ERR_TIMEOUT.
        return text + String.format(messages[13], Integer.valueOf(actualCode), Integer.valueOf(-actualCode));
    }

    @Override
    public void printStackTrace() {
        // Prints the prefix and the mapped code, then the standard trace.
        System.err.println(messages[0] + this.code);
        super.printStackTrace();
    }
}
