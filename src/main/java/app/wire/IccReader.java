/*
 * Sends smart-card commands through the shared TerminalProtocol transport and turns the replies
 * into Java values. Each method builds a request whose first byte is the card number. It passes
 * that request, a Command code, a fresh CommandResult and a reply buffer to transport.transceive,
 * and throws ResultException when result.code is non-zero. Callers get a reader through
 * getInstance, which keeps one static instance, and several methods switch their reply handling on
 * StatusException.debugMode.
 */
package app.wire;

import android.content.Context;

import java.io.IOException;

public class IccReader {
    public static final byte ICC_MODE_0 = (byte) 0;
    public static final byte ICC_MODE_1 = (byte) 1;
    public static final byte ICC_MODE_10 = (byte) 0;
    public static final byte ICC_MODE_11 = (byte) 0;
    public static final byte ICC_MODE_128 = Byte.MIN_VALUE;
    public static final byte ICC_MODE_16 = (byte) 16;
    public static final byte ICC_MODE_2 = (byte) 2;
    public static final byte ICC_MODE_24 = (byte) 24;
    public static final byte ICC_MODE_3 = (byte) 3;
    public static final byte ICC_MODE_32 = (byte) 32;
    public static final byte ICC_MODE_4 = (byte) 4;
    public static final byte ICC_MODE_5 = (byte) 5;
    public static final byte ICC_MODE_6 = (byte) 6;
    public static final byte ICC_MODE_64 = (byte) 64;
    public static final byte ICC_MODE_7 = (byte) 7;
    public static final byte ICC_MODE_8 = (byte) 8;
    public static final byte ICC_MODE_9 = (byte) 0;
    /**
     * Created lazily by getInstance and then shared by all callers.
     */
    private static IccReader instance;
    private final TerminalProtocol transport;

    private IccReader(Context context) {
        this.transport = TerminalProtocol.getInstance(context);
    }

    /**
     * Creates the instance on the first call only while debugMode is 0. In any other mode it
     * returns the field as it stands, which is null if no earlier call created it.
     */
    public static IccReader getInstance(Context context) {
        if (StatusException.debugMode == 0) {
            if (instance == null) {
                instance = new IccReader(context);
            }
        }
        return instance;
    }

    /**
     * Prefixes the APDU with the card byte, so a 5-byte APDU becomes a 6-byte request with the
     * card at index 0. The reply is parsed back from the same rxBytes array handed to the
     * transport, so that array, taken from an empty VariableBlock, sets the size of the reply
     * buffer.
     */
    public VariableBlock transceive(byte card, SizedBlock apdu) throws ResultException, IOException, StatusException, CommonException {
        boolean normalMode = StatusException.debugMode == 0;
        CommandResult result = new CommandResult();
        byte[] txBytes = apdu.toBytes();
        byte[] request = new byte[(txBytes.length + 1)];
        request[0] = card;
        System.arraycopy(txBytes, 0, request, 1, txBytes.length);
        VariableBlock rx = new VariableBlock();
        byte[] rxBytes = rx.toBytes();
        try {
            if (false) {
                throw (ResultException) null;
            }
            this.transport.transceive(Command.ICC_ISOCOMMAND, request, result, rxBytes);
            if (normalMode && result.code == 0) {
                rx.fromBytes(rxBytes);
                return rx;
            }
            throw new ResultException(result.code);
        } catch (ResultException e) {
            throw e;
        }
    }

    /**
     * Sends a two-byte request of card and nadMode and expects no reply data; only result.code is
     * checked.
     */
    public void sendAutoResponse(byte card, byte nadMode) throws ResultException, IOException, StatusException, CommonException {
        CommandResult result = new CommandResult();
        byte[] request = new byte[2];
        try {
            request[0] = card;
            request[1] = nadMode;
            this.transport.transceive(Command.ICC_AUTO_RESP, request, result, new byte[0]);
            if (result.code != 0) {
                throw new ResultException(result.code);
            }
        } catch (ResultException e) {
            throw e;
        }
    }

    /**
     * Reads a 33-byte reply whose first byte counts the ATR bytes after it, so at most 32 ATR
     * bytes fit. For a reply starting with 0x0A, the method returns bytes 1 to 10 as a 10-element
     * array.
     */
    public byte[] getInfo(byte card) throws ResultException, IOException, StatusException, CommonException {
        CommandResult result = new CommandResult();
        byte[] rx = new byte[33];
        int length;
        try {
            if (false) {
                throw (ResultException) null;
            }
            this.transport.transceive(Command.ICC_INIT, new byte[]{card}, result, rx);
            length = result.code;
            if (StatusException.debugMode == 0) {
                if (length != 0) {
                    throw new ResultException(result.code);
                }
                // the first reply byte holds the length of the data that follows
                length = rx[0];
                // Rejects a count that is negative as a signed byte, meaning reply bytes 0x80 and
                // above, or one larger than the 32 bytes left after the count. The check runs
                // before the copy below uses the count.
                if (length < 0 || length > rx.length - 1) {
                    throw new IOException("invalid ATR length: " + length);
                }
            }
        } catch (ResultException e) {
            throw e;
        }
        byte[] atr = new byte[length];
        System.arraycopy(rx, 1, atr, 0, rx[0]);
        return atr;
    }

    /**
     * Sends only the card byte and checks result.code; no reply data is read.
     */
    public void closeIcc(byte card) throws ResultException, IOException, StatusException, CommonException {
        CommandResult result = new CommandResult();
        byte[] request = new byte[1];
        try {
            request[0] = card;
            this.transport.transceive(Command.ICC_CLOSE, request, result, new byte[0]);
            if (result.code != 0) {
                throw new ResultException(result.code);
            }
        } catch (ResultException e) {
            throw e;
        }
    }

    /**
     * Sends the same ICC_DETECT request as getStatus but reduces the reply byte to a boolean.
     */
    public boolean isPresent(byte card) throws ResultException, IOException, StatusException, CommonException {
        boolean normalMode = StatusException.debugMode == 0;
        CommandResult result = new CommandResult();
        byte[] request = new byte[1];
        byte[] status = new byte[1];
        int state;
        try {
            if (false) {
                throw (ResultException) null;
            }
            request[0] = card;
            this.transport.transceive(Command.ICC_DETECT, request, result, status);
            state = result.code;
            if (normalMode) {
                if (state != 0) {
                    throw new ResultException(result.code);
                }
                state = status[0];
                // a zero status byte counts as a card present
                if (state == 0) {
                    return true;
                }
                // Any non-zero status byte ends here as false: status 1 sets state to 0, and 0 & 1
                // is 0.
                state = 0;
            }
            return (state & 1) != 0;
        } catch (ResultException e) {
            throw e;
        }
    }

    /**
     * Returns the raw ICC_DETECT status byte for the card, so callers see every value that
     * isPresent folds into true or false.
     */
    public byte getStatus(byte card) throws ResultException, IOException, StatusException, CommonException {
        boolean normalMode = StatusException.debugMode == 0;
        CommandResult result = new CommandResult();
        byte[] request = new byte[1];
        byte[] status = new byte[1];
        try {
            if (false) {
                throw (ResultException) null;
            }
            request[0] = card;
            this.transport.transceive(Command.ICC_DETECT, request, result, status);
            if (normalMode) {
                if (result.code != 0) {
                    throw new ResultException(result.code);
                }
                return status[0];
            }
            return (byte) result.code;
        } catch (ResultException e) {
            throw e;
        }
    }
}
