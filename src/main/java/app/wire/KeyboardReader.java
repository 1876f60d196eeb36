/*
 * Drives the terminal keypad and its text-entry prompts through the shared TerminalProtocol
 * transport. Each method packs its arguments into a request and calls transport.transceive with a
 * KBD_ command, a CommandResult and a reply buffer, throwing KeyboardException for a non-zero
 * result.code. The blocking calls readKey, getString and getHzString raise the shared
 * PrinterConfig timeout by their expected wait before the call. Each restores the old value in a
 * finally block. Text is converted with the charset field in both directions.
 */
package app.wire;

import android.content.Context;

import java.io.IOException;

public class KeyboardReader {
    public static final int KEY_CODE_1 = 1;
    public static final int KEY_CODE_13 = 13;
    public static final int KEY_CODE_2 = 2;
    public static final int KEY_CODE_27 = 27;
    public static final int KEY_CODE_35 = 35;
    public static final int KEY_CODE_48 = 48;
    public static final int KEY_CODE_49 = 49;
    public static final int KEY_CODE_50 = 50;
    public static final int KEY_CODE_51 = 51;
    public static final int KEY_CODE_52 = 52;
    public static final int KEY_CODE_53 = 53;
    public static final int KEY_CODE_54 = 54;
    public static final int KEY_CODE_55 = 55;
    public static final int KEY_CODE_56 = 56;
    public static final int KEY_CODE_57 = 57;
    public static final int KEY_CODE_7 = 7;
    public static final int KEY_CODE_8 = 8;
    private static KeyboardReader instance;
    /**
     * Computed once in the static block and used as the initial charset.
     */
    private static final String messages;
    private Context context;
    /**
     * Encodes prompts and default text and decodes typed text, and callers may replace it. An
     * unknown name makes getBytes throw UnsupportedEncodingException, which is an IOException.
     */
    public String charset = messages;
    private final TerminalProtocol transport;
    private final int timeout = 60000;

    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int pos = 0;
        if (length > pos) {
            do {
                int keyPos = pos;
                while (true) {
                    char c = chars[pos];
                    int key;
                    switch (keyPos % 5) {
                        case 0:
                            key = 11;
                            break;
                        case 1:
                            key = 59;
                            break;
                        case 2:
                            key = 71;
                            break;
                        case 3:
                            key = 88;
                            break;
                        default:
                            key = 118;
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
            } while (length > pos);
        }
        messages = new String(chars).intern();
    }

    private KeyboardReader(Context context) {
        this.transport = TerminalProtocol.getInstance(context);
        this.context = context;
    }

    /**
     * Uses the same lazy rule as IccReader: an instance is created only while debugMode is 0, so
     * the return can be null otherwise.
     */
    public static KeyboardReader getInstance(Context context) {
        if (StatusException.debugMode == 0) {
            if (instance == null) {
                instance = new KeyboardReader(context);
            }
        }
        return instance;
    }

    /**
     * Waits up to second seconds for one key. second is written into a 4-byte request, and the
     * PrinterConfig timeout is extended by second * 1000 ms, so 30 adds 30000 ms.
     */
    public int readKey(int second) throws KeyboardException, IOException, StatusException, CommonException {
        boolean normalMode = StatusException.debugMode == 0;
        CommandResult result = new CommandResult();
        byte[] request = new byte[4];
        ByteUtils.writeInt(second, request, 0);
        byte[] keycode = new byte[1];
        PrinterConfig config = PrinterConfig.getInstance(this.context);
        int timeout = config.timeout;
        config.timeout = timeout + second * 1000;
        try {
            this.transport.transceive(Command.KBD_GET_KEY, request, result, keycode);
            if (!normalMode) {
                return result.code;
            }
            if (result.code != 0) {
                throw new KeyboardException(result.code);
            }
            // A reply byte of -1 (0xFF) means no key arrived and falls through to return -1. Other
            // bytes come back sign-extended, so 0x80 and above are negative.
            if (keycode[0] != -1) {
                return keycode[0];
            }
        } finally {
            // The old timeout is restored even when transceive or the result check throws, so a
            // failed read never leaves the longer timeout in place.
            config.timeout = timeout;
        }
        return -1;
    }

    /**
     * The request holds display, size and align in bytes 0 to 2, left and top as shorts at offsets
     * 3 and 5, the default text length at 7 and the default text from 8. A default of "12" in a
     * single-byte charset gives a 10-byte request with byte 7 equal to 2. lengths needs at least
     * one element; it receives the reply status byte.
     */
    public String getString(int display, int size, int align, int left, int top, String defaultString, byte[] lengths) throws KeyboardException, IOException, StatusException, CommonException {
        boolean normalMode = StatusException.debugMode == 0;
        CommandResult result = new CommandResult();
        byte[] defaultBytes;
        int defaultLength;
        // A null default sends length 0 and no text bytes.
        if (normalMode && defaultString == null) {
            defaultBytes = null;
            defaultLength = 0;
        } else {
            defaultBytes = defaultString.getBytes(this.charset);
            defaultLength = defaultBytes.length;
        }
        byte[] request = new byte[defaultLength + 8];
        try {
            if (false) {
                throw (KeyboardException) null;
            }
            request[0] = (byte) display;
            request[1] = (byte) size;
            request[2] = (byte) align;
            ByteUtils.writeShort((short) left, request, 3);
            ByteUtils.writeShort((short) top, request, 5);
            request[7] = (byte) defaultLength;
            int responseLength = defaultLength;
            if (normalMode) {
                if (defaultLength > 0) {
                    System.arraycopy(defaultBytes, 0, request, 8, defaultLength);
                }
                // The reply buffer is a fixed 1024 bytes, whatever the default length.
                responseLength = 1024;
            }
            byte[] response = new byte[responseLength];
            PrinterConfig config = PrinterConfig.getInstance(this.context);
            int timeout = config.timeout;
            // Text entry gets a flat extra 60000 ms, unlike readKey, whose wait scales with its
            // argument.
            config.timeout = timeout + 60000;
            try {
                this.transport.transceive(Command.KBD_GET_STRING, request, result, response);
                int status = result.code;
                if (normalMode) {
                    if (status != 0) {
                        throw new KeyboardException(result.code);
                    }
                    lengths[0] = response[0];
                    status = response[0];
                    // status 0 carries the entered text: byte 1 is its length, the text starts at byte 2
                    if (status == 0) {
                        // The count must fit after the status and count bytes, so it is checked
                        // against response.length - 2 before the String is built.
                        if (response[1] < 0 || response[1] > response.length - 2) {
                            throw new IOException("invalid string length: " + response[1]);
                        }
                        return new String(response, 2, response[1], this.charset);
                    }
                }
                // Status 13 returns null. In normal mode a status of -1 also passes the check
                // below and returns null at the end. Any other status throws
                // KeyboardException(-1), whose stored code maps to -458751.
                int expected = 13;
                if (normalMode) {
                    if (status == 13) {
                        return null;
                    }
                    expected = -1;
                }
                if (status != expected) {
                    throw new KeyboardException(-1);
                }
            } finally {
                config.timeout = timeout;
            }
            return null;
        } catch (KeyboardException e2) {
            throw e2;
        }
    }

    /**
     * Works like getString with a different request layout: the locale byte, a 16-bit maximum
     * length at offset 1, the prompt length at 3 and prompt bytes from 4. result[0] receives the
     * reply status byte.
     */
    public String getHzString(int localeId, int maxLength, String promptString, byte[] result) throws KeyboardException, IOException, StatusException, CommonException {
        boolean normalMode = StatusException.debugMode == 0;
        CommandResult commandResult = new CommandResult();
        byte[] promptBytes;
        int promptLength;
        if (normalMode && promptString == null) {
            promptBytes = null;
            promptLength = 0;
        } else {
            promptBytes = promptString.getBytes(this.charset);
            promptLength = promptBytes.length;
        }
        byte[] request = new byte[promptLength + 4];
        try {
            if (false) {
                throw (KeyboardException) null;
            }
            request[0] = (byte) localeId;
            if (normalMode) {
                // zero or oversized lengths fall back to the 16-bit maximum
                if (maxLength == 0 || maxLength > 65535) {
                    maxLength = 65535;
                }
            }
            // The cast keeps the low 16 bits, so the 65535 fallback is written as the bit pattern
            // 0xFFFF.
            ByteUtils.writeShort((short) maxLength, request, 1);
            request[3] = (byte) promptLength;
            int responseLength = promptLength;
            if (normalMode) {
                if (promptLength > 0) {
                    System.arraycopy(promptBytes, 0, request, 4, promptLength);
                }
                responseLength = 1024;
            }
            byte[] response = new byte[responseLength];
            PrinterConfig config = PrinterConfig.getInstance(this.context);
            int timeout = config.timeout;
            // The wait grows by one second per allowed character: a maxLength of 20 adds 20000 ms,
            // and the 65535 fallback adds 65535000 ms.
            config.timeout = timeout + (maxLength * 1000);
            try {
                this.transport.transceive(Command.KBD_GET_HZ_STRING, request, commandResult, response);
                int status = commandResult.code;
                if (normalMode) {
                    if (status != 0) {
                        throw new KeyboardException(commandResult.code);
                    }
                    result[0] = response[0];
                    status = response[0];
                }
                // Any non-zero reply status returns null. Only status 0 carries text, laid out as
                // in getString.
                if (status != 0) {
                    return null;
                }
                if (response[1] < 0 || response[1] > response.length - 2) {
                    throw new IOException("invalid string length: " + response[1]);
                }
                return new String(response, 2, response[1], this.charset);
            } finally {
                config.timeout = timeout;
            }
        } catch (KeyboardException e2) {
            throw e2;
        }
    }

    /**
     * Sends the one-byte flag and checks only result.code.
     */
    public void mute(byte always) throws KeyboardException, IOException, StatusException, CommonException {
        CommandResult result = new CommandResult();
        byte[] request = new byte[1];
        try {
            request[0] = always;
            this.transport.transceive(Command.KBD_MUTE, request, result, new byte[0]);
            if (result.code != 0) {
                throw new KeyboardException(result.code);
            }
        } catch (KeyboardException e) {
            throw e;
        }
    }

    /**
     * A zero reply byte is a hit; every other byte reports false, as in IccReader.isPresent.
     */
    public boolean isHit() throws KeyboardException, IOException, StatusException, CommonException {
        boolean normalMode = StatusException.debugMode == 0;
        CommandResult result = new CommandResult();
        byte[] keycode = new byte[1];
        int state;
        try {
            if (false) {
                throw (KeyboardException) null;
            }
            this.transport.transceive(Command.KBD_HIT, new byte[0], result, keycode);
            state = result.code;
            if (normalMode) {
                if (state != 0) {
                    throw new KeyboardException(result.code);
                }
                state = keycode[0];
                // a zero reply byte counts as a hit
                if (state == 0) {
                    return true;
                }
                state = 0;
            }
            return (state & 1) != 0;
        } catch (KeyboardException e2) {
            throw e2;
        }
    }

    /**
     * Sends an empty request, expects no reply data and checks only result.code.
     */
    public void flush() throws KeyboardException, IOException, StatusException, CommonException {
        CommandResult result = new CommandResult();
        try {
            this.transport.transceive(Command.KBD_FLUSH, new byte[0], result, new byte[0]);
            if (result.code != 0) {
                throw new KeyboardException(result.code);
            }
        } catch (KeyboardException e) {
            throw e;
        }
    }

    /**
     * The cast keeps only the low 8 bits of luminance, so 300 is sent as 44.
     */
    public void setBacklight(int luminance) throws KeyboardException, IOException, StatusException, CommonException {
        CommandResult result = new CommandResult();
        byte[] param = new byte[1];
        try {
            param[0] = (byte) luminance;
            this.transport.transceive(Command.KBD_BACKLIGHT, param, result, new byte[0]);
            if (result.code != 0) {
                throw new KeyboardException(result.code);
            }
        } catch (KeyboardException e) {
            throw e;
        }
    }

    /**
     * Follows the same one-byte request pattern as mute, with the int cut to its low 8 bits.
     */
    public void lock(int always) throws KeyboardException, IOException, StatusException, CommonException {
        CommandResult result = new CommandResult();
        byte[] request = new byte[1];
        try {
            request[0] = (byte) always;
            this.transport.transceive(Command.KBD_LOCK, request, result, new byte[0]);
            if (result.code != 0) {
                throw new KeyboardException(result.code);
            }
        } catch (KeyboardException e) {
            throw e;
        }
    }

    /**
     * Once result.code is 0, returns the single reply byte for the given keyboard id,
     * sign-extended to int.
     */
    public int check(int kbdid) throws KeyboardException, IOException, StatusException, CommonException {
        boolean normalMode = StatusException.debugMode == 0;
        CommandResult result = new CommandResult();
        byte[] request = new byte[1];
        byte[] response = new byte[1];
        try {
            if (false) {
                throw (KeyboardException) null;
            }
            request[0] = (byte) kbdid;
            this.transport.transceive(Command.KBD_CHECK, request, result, response);
            if (normalMode) {
                if (result.code != 0) {
                    throw new KeyboardException(result.code);
                }
                return response[0];
            }
            return result.code;
        } catch (KeyboardException e2) {
            throw e2;
        }
    }
}
