/*
 * Drives a card reader's magnetic-stripe functions over a shared TerminalProtocol, sending one
 * command per call and turning the result code into a return value or an exception. readTrack
 * picks a request byte from the CryptogramType and sends it with the track number. It then parses
 * the reply's length-prefixed tracks, optional key serial number, text and 3-byte status, using
 * the layout that the returned result code selects. lengthAt and checkRange bound every read of
 * the reply, so a short or inconsistent reply ends in an IOException rather than an array error.
 * The instance is built lazily and then shared.
 */
package app.wire;

import android.content.Context;

import java.io.IOException;

public class MsrManager {
    /**
     * Shared instance, created by the first getInstance call that reaches the creating branch;
     * later calls reuse it and their Context goes unused.
     */
    private static MsrManager instance;
    /**
     * Carries every command; obtained once from TerminalProtocol.getInstance with the first
     * caller's Context.
     */
    private final TerminalProtocol reader;
    /**
     * Charset name used to decode the text field of enciphered track replies; built once in the
     * static block below.
     */
    private static final String charsetName;

    static {
        String encoded = "";
        char[] str = encoded.toCharArray();
        if (str.length <= 1 || str.length > 0) {
            int i = 0;
            int n = str.length;
            // Each character is XORed in place with a key chosen by its position modulo 5; n is
            // nonzero whenever the body runs, so every case breaks after one character and each
            // pass handles exactly one.
            do {
                if (i < n) {
                    int index = i;
                    switch (i % 5) {
                        case 0:
                            str[index] = (char) (str[i] ^ 16);
                            i++;
                            if (n != 0) {
                                break;
                            }
                        case 1:
                            str[index] = (char) (str[i] ^ 'e');
                            i++;
                            if (n != 0) {
                                break;
                            }
                        case 2:
                            str[index] = (char) (str[i] ^ 'i');
                            i++;
                            if (n != 0) {
                                break;
                            }
                        case 3:
                            str[index] = (char) (str[i] ^ 'e');
                            i++;
                            if (n != 0) {
                                break;
                            }
                        default:
                            str[index] = (char) (str[i] ^ '3');
                            i++;
                    }
                }
            } while (n > i);
        }
        // Interning lets the built name share storage with equal string constants.
        charsetName = new String(str).intern();
    }

    private MsrManager(Context context) {
        this.reader = TerminalProtocol.getInstance(context);
    }

    /**
     * Creates the instance only when StatusException.debugMode is zero and none exists yet; with a
     * nonzero debugMode it returns whatever is stored, which is null until a creating call has
     * run.
     */
    public static MsrManager getInstance(Context context) {

        MsrManager inst;

        if (StatusException.debugMode != 0) {
            inst = instance;
        } else {
            if (instance == null) {
                instance = new MsrManager(context);
            }
            inst = instance;
        }
        return inst;
    }

    /**
     * Request byte 0, 1 or 2 asks for CLEAR, SENSITIVE_CIPHER_DUKPTDES or SENSITIVE_CIPHER_MSKEY
     * output. The reply's result code, not the requested type, decides which layout is parsed: 0
     * means clear tracks, -1114112 a 10-byte KSN prefix, -1114113 text without KSN.
     */
    public TrackData readTrack(CryptogramType cType, byte trackNo) throws ModuleException, IOException, StatusException, CommonException {
        CommandResult result = new CommandResult();
        byte type;

        if (StatusException.debugMode == 0) {
            if (cType == CryptogramType.CLEAR) {
                type = 0;
            } else if (cType == CryptogramType.SENSITIVE_CIPHER_DUKPTDES) {
                type = 1;
            } else if (cType == CryptogramType.SENSITIVE_CIPHER_MSKEY) {
                type = 2;
            } else {
                type = 0;
            }
        } else {
            // With a nonzero debugMode the mapping differs: CLEAR sends 2 and every other type
            // sends 0.
            type = cType == CryptogramType.CLEAR ? (byte) 2 : (byte) 0;
        }
        byte[] params = new byte[2];
        params[0] = type;
        params[1] = trackNo;
        // Fixed 286-byte reply buffer; every offset parsed below must fall inside it.
        byte[] response = new byte[286];
        try {
            reader.transceive(Command.MSR_READ, params, result, response);
            if (StatusException.debugMode == 0 && result.code == 0) {
                // Clear layout is len1, track1, len2, track2, len3, track3, then 3 status bytes.
                // With len1=2, len2=3, len3=0: len2Pos=3, start2=4, len3Pos=7, and the status
                // occupies bytes 8 to 10.
                int len1 = lengthAt(response, 0);
                int len2Pos = len1 + 1;
                int len2 = lengthAt(response, len2Pos);
                int start2 = len2Pos + 1;
                int len3Pos = start2 + len2;
                int len3 = lengthAt(response, len3Pos);
                // Each track ends just before a length byte already checked by lengthAt, so
                // checking that the 3 status bytes fit is enough to cover every copy below.
                checkRange(response, len3Pos + 1 + len3, 3);
                byte[] track1 = new byte[len1];
                byte[] track2 = new byte[len2];
                byte[] track3 = new byte[len3];
                byte[] status = new byte[3];
                System.arraycopy(response, 1, track1, 0, len1);
                System.arraycopy(response, start2, track2, 0, len2);
                int start3 = len3Pos + 1;
                System.arraycopy(response, start3, track3, 0, len3);
                System.arraycopy(response, start3 + len3, status, 0, 3);
                return new TrackData(this, track1, track2, track3, "", CryptogramType.CLEAR, null, status);
            }
            if (StatusException.debugMode == 0 && result.code == -1114112) {
                // KSN layout starts with 10 key serial number bytes, so len1 sits at offset 10 and
                // track1 at 11; after track 3 come len4, len4 text bytes, then the status. With
                // every length 1: len2Pos=12, len3Pos=14, len4 at 16, text at 17, status at 18 to
                // 20.
                byte[] ksn = new byte[10];
                System.arraycopy(response, 0, ksn, 0, 10);
                int len1 = lengthAt(response, 10);
                int len2Pos = len1 + 11;
                int len2 = lengthAt(response, len2Pos);
                int start2 = len2Pos + 1;
                int len3Pos = start2 + len2;
                int len3 = lengthAt(response, len3Pos);
                int len4 = lengthAt(response, len3Pos + len3 + 1);
                checkRange(response, len3Pos + len3 + 2 + len4, 3);
                byte[] track1 = new byte[len1];
                byte[] track2 = new byte[len2];
                byte[] track3 = new byte[len3];
                byte[] textBytes = new byte[len4];
                byte[] status = new byte[3];
                System.arraycopy(response, 11, track1, 0, len1);
                System.arraycopy(response, start2, track2, 0, len2);
                int start3 = len3Pos + 1;
                System.arraycopy(response, start3, track3, 0, len3);
                int start4 = start3 + len3 + 1;
                System.arraycopy(response, start4, textBytes, 0, len4);
                System.arraycopy(response, start4 + len4, status, 0, 3);
                return new TrackData(this, track1, track2, track3, new String(textBytes, charsetName), CryptogramType.SENSITIVE_CIPHER_DUKPTDES, ksn, status);
            }
            // Clear layout plus the len4 text field, without KSN; with a nonzero debugMode this
            // branch matches -1114112, since the branch above is then skipped.
            if (result.code == (StatusException.debugMode == 0 ? -1114113 : -1114112)) {
                int len1 = lengthAt(response, 0);
                int len2Pos = len1 + 1;
                int len2 = lengthAt(response, len2Pos);
                int start2 = len2Pos + 1;
                int len3Pos = start2 + len2;
                int len3 = lengthAt(response, len3Pos);
                int len4 = lengthAt(response, len3Pos + len3 + 1);
                checkRange(response, len3Pos + len3 + 2 + len4, 3);
                byte[] track1 = new byte[len1];
                byte[] track2 = new byte[len2];
                byte[] track3 = new byte[len3];
                byte[] textBytes = new byte[len4];
                byte[] status = new byte[3];
                System.arraycopy(response, 1, track1, 0, len1);
                System.arraycopy(response, start2, track2, 0, len2);
                int start3 = len3Pos + 1;
                System.arraycopy(response, start3, track3, 0, len3);
                int start4 = start3 + len3 + 1;
                System.arraycopy(response, start4, textBytes, 0, len4);
                System.arraycopy(response, start4 + len4, status, 0, 3);
                return new TrackData(this, track1, track2, track3, new String(textBytes, charsetName), CryptogramType.SENSITIVE_CIPHER_MSKEY, null, status);
            }
            // Any other code is an error: codes accepted by CommonException.isRetryable become
            // CommonException, the rest ModuleException.
            if (CommonException.isRetryable(result.code)) {
                throw new CommonException(result.code);
            }
            throw new ModuleException(result.code);
        } catch (ModuleException e) {
            throw e;
        }
    }

    /**
     * Returns the length byte as unsigned, 0 to 255, after confirming pos lies inside buf; byte
     * 0xC8 gives 200, not -56.
     */
    private static int lengthAt(byte[] buf, int pos) throws IOException {
        checkRange(buf, pos, 1);
        return buf[pos] & 0xFF;
    }

    private static void checkRange(byte[] buf, int offset, int length) throws IOException {
        // Comparing offset with buf.length - length avoids computing offset + length, which could
        // overflow. With a 286-byte buf, offset 284 and length 3 gives 284 > 283 and throws;
        // offset 283 passes.
        if (offset < 0 || length < 0 || offset > buf.length - length) {
            throw new IOException("Malformed track response");
        }
    }

    /**
     * Sends MSR_RESET with no parameters and no reply data; any nonzero result code becomes a
     * ModuleException. open and close follow the same pattern with their own commands.
     */
    public void reset() throws ModuleException, IOException, StatusException, CommonException {
        CommandResult result = new CommandResult();
        try {
            reader.transceive(Command.MSR_RESET, new byte[0], result, new byte[0]);
            if (result.code != 0) {
                throw new ModuleException(result.code);
            }
        } catch (ModuleException e) {
            throw e;
        }
    }

    public void open() throws ModuleException, IOException, StatusException, CommonException {
        CommandResult result = new CommandResult();
        try {
            reader.transceive(Command.MSR_OPEN, new byte[0], result, new byte[0]);
            if (result.code != 0) {
                throw new ModuleException(result.code);
            }
        } catch (ModuleException e) {
            throw e;
        }
    }

    public void close() throws ModuleException, IOException, StatusException, CommonException {
        CommandResult result = new CommandResult();
        try {
            reader.transceive(Command.MSR_CLOSE, new byte[0], result, new byte[0]);
            if (result.code != 0) {
                throw new ModuleException(result.code);
            }
        } catch (ModuleException e) {
            throw e;
        }
    }

    /**
     * With debugMode zero, a nonzero code throws, a first reply byte of 0 returns true and any
     * other byte false; with a nonzero debugMode the reply byte is ignored and the low bit of the
     * result code is returned.
     */
    public boolean isSwiped() throws ModuleException, IOException, StatusException, CommonException {
        CommandResult result = new CommandResult();
        byte[] response = new byte[1];
        try {
            reader.transceive(Command.MSR_IS_SWIPED, new byte[0], result, response);
            int status = result.code;
            if (StatusException.debugMode == 0) {
                if (status != 0) {
                    throw new ModuleException(result.code);
                }
                if (response[0] == 0) {
                    return true;
                }
                status = 0;
            }
            return (status & 1) != 0;
        } catch (ModuleException e) {
            throw e;
        }
    }
}
