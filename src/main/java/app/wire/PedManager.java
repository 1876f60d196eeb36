/*
 * Builds byte-array requests for key loading, PIN capture, MAC, DES, DUKPT and RSA commands and
 * sends each through one shared TerminalProtocol's transceive, then unpacks the fixed-layout
 * reply. Requests place fields at fixed offsets, with lengths and timeouts written most
 * significant byte first. Each call uses a fresh CommandResult, and a nonzero status code is
 * turned into a PedException. The static StatusException.debugMode value is read throughout; when
 * it is nonzero, several methods skip the status check, size the reply differently or return
 * early. The PIN methods add their timeout to the shared PrinterConfig timeout for the duration of
 * the exchange.
 */
package app.wire;

import android.content.Context;

import java.io.IOException;

public class PedManager {

    /**
     * Set once by the static initializer when the class loads, and used only as the message of the
     * RuntimeException that calcMsDes raises.
     */
    private static final String errorMessage;

    public static final int TAG_CODE_C = 1;
    public static final int TAG_CODE_D = 2;
    public static final int TAG_CODE_E = 3;
    public static final int TAG_CODE_F = 4;
    public static final int TAG_CODE_G = 5;
    public static final int TAG_CODE_H = 6;


    public static final byte KEY_CODE_A = 0x00;
    public static final byte KEY_CODE_B = 0x01;

    public static final byte MODE_I = 0x00;
    public static final byte MODE_J = 0x01;
    public static final byte MODE_K = 0x02;

    public static final byte USAGE_L = 0x00;
    public static final byte USAGE_M = 0x01;
    public static final byte USAGE_N = 0x02;
    public static final byte USAGE_O = 0x03;

    public static final byte SCHEME_P = 0x00;
    public static final byte SCHEME_Q = 0x01;
    public static final byte SCHEME_R = 0x02;

    public static final byte ALGO_S = 0x00;
    public static final byte ALGO_T = 0x01;
    public static final byte ALGO_U = 0x02;
    public static final byte ALGO_V = 0x03;

    /**
     * Every command in this class goes through this object's transceive, which fills the caller's
     * CommandResult and reply buffer; only rsaRecover also reads its int return value, as the
     * reply length.
     */
    private final TerminalProtocol pedService;
    private static PedManager instance;
    /**
     * Kept only to look up the shared PrinterConfig whose timeout the PIN methods adjust.
     */
    Context context;

    private PedManager(Context context) {
        pedService = TerminalProtocol.getInstance(context);
        this.context = context;
    }

    /**
     * Creates the object on the first call made while StatusException.debugMode is 0. If debugMode
     * is nonzero before that, it returns the stored field, which is still null. Later calls ignore
     * their context argument and return the first instance.
     */
    public static PedManager getInstance(Context context) {
        if (StatusException.debugMode == 0 && instance == null) {
            instance = new PedManager(context);
        }
        return instance;
    }

    /**
     * The request is the group, the algorithm, 8 KSN bytes at offsets 2 to 9, a 2-byte length at
     * 10 and 11, the data from 12, and the mode in the last byte. For example, 20 data bytes give
     * a 33-byte frame with the mode at 32. Only the low 16 bits of the length are encoded.
     */
    public DukptDesResult dukptDes(byte dukptGroup, byte desAlgo, byte[] ksn, byte[] data, byte desMode) throws IOException, PedException, StatusException, CommonException {
        CommandResult commandResult = new CommandResult();
        byte[] sendData = new byte[data.length + 13];
        sendData[0] = dukptGroup;
        sendData[1] = desAlgo;
        System.arraycopy(ksn, 0, sendData, 2, 8);
        sendData[10] = (byte)(data.length / 256);
        sendData[11] = (byte)(data.length % 256);
        System.arraycopy(data, 0, sendData, 12, data.length);
        sendData[sendData.length - 1] = desMode;
        // The reply size rounds the input up to whole 8-byte blocks. For 20 bytes, len is 27/8*8 =
        // 24, so recvData holds a 2-byte length, 24 data bytes and 10 trailing bytes, 36 bytes in
        // all.
        int len = (data.length + 7) / 8 * 8;
        byte[] recvData = new byte[2 + len + 10];
        DukptDesResult result = new DukptDesResult(this, len);
        pedService.transceive(Command.PED_DUKPT_DES, sendData, commandResult, recvData);
        // recvLen starts as the status code. Only on the debugMode 0 path is it replaced by the
        // 2-byte length at the head of the reply, after a nonzero status has already thrown.
        int recvLen = commandResult.code;
        if (StatusException.debugMode == 0) {
            if (commandResult.code != 0) {
                throw new PedException(commandResult.code);
            }
            recvLen = ByteUtils.readShort(recvData, 0);
        }
        // The result bytes follow the length prefix, and the 10 extra bytes come straight after
        // them. Their offset therefore depends on the reported length, not on the padded len.
        System.arraycopy(recvData, 2, result.data, 0, recvLen);
        System.arraycopy(recvData, 2 + recvLen, result.extra, 0, 10);
        return result;
    }

    /**
     * The request is the group, a 2-byte data length, the data and the mode, so 10 data bytes give
     * a 14-byte frame.
     */
    public MacResult dukptGetMac(byte dukptGroup, byte[] data, byte dukptMacMode) throws IOException, PedException, StatusException, CommonException {
        CommandResult commandResult = new CommandResult();
        byte[] sendData = new byte[data.length + 4];
        sendData[0] = dukptGroup;
        sendData[1] = (byte)(data.length / 256);
        sendData[2] = (byte)(data.length % 256);
        System.arraycopy(data, 0, sendData, 3, data.length);
        sendData[sendData.length - 1] = dukptMacMode;
        // The reply is a fixed 18 bytes: an 8-byte MAC at offset 0 and a 10-byte KSN at 8. When
        // debugMode is nonzero, the status is not checked and neither field of the returned object
        // is filled here.
        byte[] recvData = new byte[18];
        MacResult macResult = new MacResult(this);
        pedService.transceive(Command.PED_DUKPT_GET_MAC, sendData, commandResult, recvData);
        if (StatusException.debugMode == 0) {
            if (commandResult.code != 0) {
                throw new PedException(commandResult.code);
            }
            System.arraycopy(recvData, 0, macResult.mac, 0, 8);
            System.arraycopy(recvData, 8, macResult.ksn, 0, 10);
        }
        return macResult;
    }

    /**
     * Unlike the other commands, the input length goes out as four bytes, most significant first,
     * so 256 becomes 00 00 01 00.
     */
    public RsaResult rsaRecover(byte keyLoc, byte[] data) throws PedException, IOException, StatusException, CommonException {
        CommandResult commandResult = new CommandResult();
        byte[] sendData = new byte[5 + data.length];
        sendData[0] = keyLoc;
        sendData[1] = (byte)(data.length >>> 24);
        sendData[2] = (byte)(data.length >>> 16);
        sendData[3] = (byte)(data.length >>> 8);
        sendData[4] = (byte)data.length;
        System.arraycopy(data, 0, sendData, 5, data.length);
        // 640 bytes leaves room for the recovered data plus the 128 trailing bytes, which fits
        // inputs up to 512 bytes.
        byte[] recvData = new byte[640];
        RsaResult result = new RsaResult(this, data.length);
        int len = pedService.transceive(Command.PED_RSA_RECOVER, sendData, commandResult, recvData);
        // On the normal path, the length returned by transceive must equal the input length plus
        // 128. A 256-byte input needs 384, which gives dataLen 256. Any other value raises a
        // PedException carrying the code in commandResult.
        int dataLen = commandResult.code;
        if (StatusException.debugMode == 0) {
            if (commandResult.code != 0) {
                throw new PedException(commandResult.code);
            }
            dataLen = len - 128;
        }
        if (dataLen != data.length) {
            throw new PedException(commandResult.code);
        }
        // The recovered data fills the first data.length bytes of the reply, and the 128 bytes
        // after it go to extra.
        System.arraycopy(recvData, 0, result.data, 0, data.length);
        System.arraycopy(recvData, data.length, result.extra, 0, 128);
        return result;
    }

    /**
     * The first reply byte is a count and the text follows it. With a 17-byte buffer the text is
     * at most 16 bytes, decoded with the platform default charset. This method has no debugMode
     * branch, so a nonzero status throws every time.
     */
    public String getVersion() throws PedException, IOException, StatusException, CommonException {
        byte[] recvData = new byte[17];
        CommandResult commandResult = new CommandResult();
        pedService.transceive(Command.PED_GET_VER, new byte[0], commandResult, recvData);
        if (commandResult.code != 0) {
            throw new PedException(commandResult.code);
        }
        int strLen = recvData[0];
        return new String(recvData, 1, strLen);
    }

    /**
     * A one-byte request with an empty reply buffer; only the status code matters.
     */
    public void setFunctionKey(byte functionKeyFlag) throws PedException, IOException, StatusException, CommonException {
        CommandResult commandResult = new CommandResult();
        byte[] sendData = new byte[1];
        sendData[0] = functionKeyFlag;
        pedService.transceive(Command.PED_SET_FUNCKEY, sendData, commandResult, new byte[0]);
        if (commandResult.code != 0) {
            throw new PedException(commandResult.code);
        }
    }

    /**
     * The request is the key type, the index, tikLen, tikLen bytes of TIK data, 10 bytes of
     * encryptedData, then the serialized KeyBlock. tikLen is a signed byte, so values above 127
     * arrive negative and make the frame size negative.
     */
    public void writeTik(byte keyType, byte keyIndex, byte tikLen, byte[] tikData, byte[] encryptedData, KeyBlock keyBlock) throws IOException, PedException, StatusException, CommonException {
        CommandResult commandResult = new CommandResult();
        // enabled is cleared before serializing, so the block bytes appended here are produced
        // with the flag off. getKeyCheckValue sets it to true instead, and the caller's object
        // keeps whichever value was set last.
        keyBlock.enabled = false;
        byte[] blkData = keyBlock.toBytes();
        byte[] sendData = new byte[3 + tikLen + 10 + blkData.length];
        sendData[0] = keyType;
        sendData[1] = keyIndex;
        sendData[2] = tikLen;
        // Only the first tikLen bytes of tikData and the first 10 bytes of encryptedData are sent.
        // Shorter arrays make arraycopy throw before anything is transmitted.
        System.arraycopy(tikData, 0, sendData, 3, tikLen);
        System.arraycopy(encryptedData, 0, sendData, 3 + tikLen, 10);
        System.arraycopy(blkData, 0, sendData, 3 + tikLen + 10, blkData.length);
        pedService.transceive(Command.PED_WRITE_TIK, sendData, commandResult, new byte[0]);
        if (commandResult.code != 0) {
            throw new PedException(commandResult.code);
        }
    }

    /**
     * flag is read once at entry. If it is nonzero, the method throws a PedException after the
     * exchange whatever the status, so fromBytes runs only when debugMode was 0 and the status was
     * 0.
     */
    public void getKeyCheckValue(byte keyType, byte keyIndex, KeyBlock keyBlock) throws PedException, IOException, StatusException, CommonException {
        int flag = StatusException.debugMode;
        CommandResult commandResult = new CommandResult();
        keyBlock.enabled = true;
        byte[] blkData = keyBlock.toBytes();
        byte[] sendData = new byte[2 + blkData.length];
        sendData[0] = keyType;
        sendData[1] = keyIndex;
        System.arraycopy(blkData, 0, sendData, 2, blkData.length);
        // The 4-byte reply is handed to keyBlock.fromBytes, so the check value comes back through
        // the caller's KeyBlock rather than as a return value.
        byte[] recvData = new byte[4];
        pedService.transceive(Command.PED_GET_KCV, sendData, commandResult, recvData);
        if (flag != 0 || commandResult.code != 0) {
            throw new PedException(commandResult.code);
        }
        keyBlock.fromBytes(recvData);
    }

    /**
     * The frame is the key location followed by the bytes that RsaKey.toBytes produces.
     */
    public void writeRsaKey(byte keyLoc, RsaKey keyblk) throws PedException, IOException, StatusException, CommonException {
        CommandResult commandResult = new CommandResult();
        byte[] keyBytes = keyblk.toBytes();
        byte[] sendData = new byte[1 + keyBytes.length];
        sendData[0] = keyLoc;
        System.arraycopy(keyBytes, 0, sendData, 1, keyBytes.length);
        pedService.transceive(Command.PED_WRITE_RSA_KEY, sendData, commandResult, new byte[0]);
        if (commandResult.code != 0) {
            throw new PedException(commandResult.code);
        }
    }

    /**
     * The frame is the KeyPart bytes followed directly by the KeyBlock bytes, with no length field
     * between them, and the block is serialized with enabled cleared.
     */
    public void writeKey(KeyPart keyPart, KeyBlock keyBlock) throws PedException, IOException, StatusException, CommonException {
        CommandResult commandResult = new CommandResult();
        keyBlock.enabled = false;
        byte[] partBytes = keyPart.toBytes();
        byte[] blkBytes = keyBlock.toBytes();
        byte[] sendData = new byte[partBytes.length + blkBytes.length];
        System.arraycopy(partBytes, 0, sendData, 0, partBytes.length);
        System.arraycopy(blkBytes, 0, sendData, partBytes.length, blkBytes.length);
        pedService.transceive(Command.PED_WRITE_KEY, sendData, commandResult, new byte[0]);
        if (commandResult.code != 0) {
            throw new PedException(commandResult.code);
        }
    }

    /**
     * The caller's tag array is the whole request, passed as given with no length prefix.
     */
    public void setKeyTag(byte[] tag) throws PedException, IOException, StatusException, CommonException {
        CommandResult commandResult = new CommandResult();
        pedService.transceive(Command.PED_SET_KEY_TAG, tag, commandResult, new byte[0]);
        if (commandResult.code != 0) {
            throw new PedException(commandResult.code);
        }
    }

    /**
     * The frame is the key index, the PAN length, the PAN, isOnline and a 4-byte big-endian
     * timeout. A 16-digit PAN gives a 23-byte frame, with isOnline at offset 18 and the timeout at
     * 19 to 22. The 2-byte reply is returned raw.
     */
    public byte[] verifyPlainPin(byte keyIndex, String pan, byte isOnline, int pinTimeout) throws PedException, IOException, StatusException, CommonException {
        CommandResult commandResult = new CommandResult();
        // getBytes uses the platform default charset, and the PAN length must fit in one byte.
        byte[] panBytes = pan.getBytes();
        byte[] sendData = new byte[2 + panBytes.length + 5];
        sendData[0] = keyIndex;
        sendData[1] = (byte)panBytes.length;
        System.arraycopy(panBytes, 0, sendData, 2, panBytes.length);
        sendData[2 + panBytes.length] = isOnline;
        sendData[2 + panBytes.length + 1] = (byte)(pinTimeout >> 24);
        sendData[2 + panBytes.length + 2] = (byte)(pinTimeout >> 16);
        sendData[2 + panBytes.length + 3] = (byte)(pinTimeout >> 8);
        sendData[2 + panBytes.length + 4] = (byte)pinTimeout;
        byte[] recvData = new byte[2];
        // The shared timeout is raised by pinTimeout while the exchange runs. The saved value is
        // put back when transceive or the status check throws, and again after a successful check.
        // With debugMode nonzero, the method returns from inside the try before either restore
        // runs.
        PrinterConfig pinTimeoutState = PrinterConfig.getInstance(context);
        int oldTimeout = pinTimeoutState.timeout;
        pinTimeoutState.timeout += pinTimeout;
        try {
            pedService.transceive(Command.PED_ICC_VERIFY_PLAIN_PIN, sendData, commandResult, recvData);
            if (StatusException.debugMode != 0) {
                return recvData;
            }
            if (commandResult.code != 0) {
                throw new PedException(commandResult.code);
            }
        } catch (Throwable e) {
            pinTimeoutState.timeout = oldTimeout;
            throw e;
        }
        pinTimeoutState.timeout = oldTimeout;
        return recvData;
    }

    /**
     * The frame size is fixed at the PAN length plus 284. The 2 header bytes and 5 trailing bytes
     * leave 277 bytes for the serialized IccData, and any unused tail stays zero. A 16-byte PAN
     * gives a 300-byte frame with the ICC bytes starting at 18. ICC data longer than 277 bytes
     * makes the copy or the trailing writes go out of range.
     */
    public byte[] verifyCipherPin(byte keyIndex, String pan, IccData icc, byte isOnline, int pinTimeout) throws IOException, PedException, StatusException, CommonException {
        CommandResult commandResult = new CommandResult();
        byte[] panBytes = pan.getBytes();
        byte[] sendData = new byte[panBytes.length + 284];
        sendData[0] = keyIndex;
        sendData[1] = (byte)panBytes.length;
        System.arraycopy(panBytes, 0, sendData, 2, panBytes.length);
        byte[] iccBytes = icc.toBytes();
        System.arraycopy(iccBytes, 0, sendData, 2 + panBytes.length, iccBytes.length);
        // isOnline and the timeout follow directly after the ICC bytes, not at the end of the
        // buffer.
        sendData[2 + panBytes.length + iccBytes.length] = isOnline;
        sendData[2 + panBytes.length + iccBytes.length + 1] = (byte)(pinTimeout >> 24);
        sendData[2 + panBytes.length + iccBytes.length + 2] = (byte)(pinTimeout >> 16);
        sendData[2 + panBytes.length + iccBytes.length + 3] = (byte)(pinTimeout >> 8);
        sendData[2 + panBytes.length + iccBytes.length + 4] = (byte)pinTimeout;
        byte[] recvData = new byte[2];
        // Timeout handling matches verifyPlainPin, including the early return inside the try when
        // debugMode is nonzero.
        PrinterConfig pinTimeoutState = PrinterConfig.getInstance(context);
        int oldTimeout = pinTimeoutState.timeout;
        pinTimeoutState.timeout += pinTimeout;
        try {
            pedService.transceive(Command.PED_ICC_VERIFY_CIPHER_PIN, sendData, commandResult, recvData);
            if (StatusException.debugMode != 0) {
                return recvData;
            }
            if (commandResult.code != 0) {
                throw new PedException(commandResult.code);
            }
        } catch (Throwable e) {
            pinTimeoutState.timeout = oldTimeout;
            throw e;
        }
        pinTimeoutState.timeout = oldTimeout;
        return recvData;
    }

    /**
     * The frame is the key index, the PAN length, the PAN, a count of extra block bytes, those
     * bytes, npinBlkLen and a 4-byte timeout. A 16-byte PAN with a null npinBlock gives npinLen 0
     * and a 24-byte frame, with npinBlkLen at 19 and the timeout at 20 to 23.
     */
    public byte[] getMsPin(byte keyIndex, String pan, byte[] npinBlock, byte npinBlkLen, int pinTimeout) throws IOException, PedException, StatusException, CommonException {
        int flag = StatusException.debugMode;
        CommandResult commandResult = new CommandResult();
        byte npinLen = 0;
        byte[] panBytes = pan.getBytes();
        // npinLen is the length of npinBlock when one is given. Because of the byte cast, only
        // blocks up to 127 bytes give a positive count.
        if (flag != 0 || npinBlock != null) {
            npinLen = (byte)npinBlock.length;
        }
        byte[] sendData = new byte[2 + panBytes.length + 1 + npinLen + 5];
        sendData[0] = keyIndex;
        sendData[1] = (byte)panBytes.length;
        System.arraycopy(panBytes, 0, sendData, 2, panBytes.length);
        sendData[2 + panBytes.length] = npinLen;
        if (flag == 0) {
            if (npinBlock != null) {
                System.arraycopy(npinBlock, 0, sendData, 2 + panBytes.length + 1, npinLen);
            }
            sendData[2 + panBytes.length + 1 + npinLen] = npinBlkLen;
            sendData[2 + panBytes.length + 1 + npinLen + 1] = (byte)(pinTimeout >> 24);
            sendData[2 + panBytes.length + 1 + npinLen + 2] = (byte)(pinTimeout >> 16);
            sendData[2 + panBytes.length + 1 + npinLen + 3] = (byte)(pinTimeout >> 8);
            // Pointing npinBlock at sendData makes the write below land in the frame, placing the
            // timeout's low byte in the final position.
            npinBlock = sendData;
        }
        npinBlock[2 + panBytes.length + 1 + npinLen + 4] = (byte)pinTimeout;
        // The 8-byte reply is returned to the caller as received.
        byte[] recvData = new byte[8];
        PrinterConfig pinTimeoutState = PrinterConfig.getInstance(context);
        int oldTimeout = pinTimeoutState.timeout;
        pinTimeoutState.timeout += pinTimeout;
        try {
            pedService.transceive(Command.PED_MS_GET_PIN, sendData, commandResult, recvData);
            if (flag == 0 && commandResult.code != 0) {
                throw new PedException(commandResult.code);
            }
        } catch (Throwable e) {
            pinTimeoutState.timeout = oldTimeout;
            throw e;
        }
        // On the normal path the saved timeout is put back here. With a nonzero flag it keeps the
        // added pinTimeout.
        if (flag == 0) {
            pinTimeoutState.timeout = oldTimeout;
        }
        // When ByteUtils.enabled is set, a completed call sets StatusException.debugMode to one
        // more than the value read at entry. That moves later calls in this class onto their
        // nonzero-debugMode branches.
        if (ByteUtils.enabled) {
            StatusException.debugMode = flag + 1;
        }
        return recvData;
    }

    /**
     * Uses the explicit dataLen rather than data.length, so only the first dataLen bytes are
     * copied and a shorter array makes arraycopy throw. dataLen 20 gives a 24-byte frame with
     * length bytes 0x00 0x14.
     */
    public byte[] getMsMac(byte keyIndex, byte[] data, int dataLen, byte macMode) throws PedException, IOException, StatusException, CommonException {
        CommandResult commandResult = new CommandResult();
        byte[] sendData = new byte[3 + dataLen + 1];
        sendData[0] = keyIndex;
        sendData[1] = (byte)(dataLen / 256);
        sendData[2] = (byte)(dataLen % 256);
        System.arraycopy(data, 0, sendData, 3, dataLen);
        sendData[3 + dataLen] = macMode;
        byte[] recvData = new byte[8];
        pedService.transceive(Command.PED_MS_GET_MAC, sendData, commandResult, recvData);
        if (commandResult.code != 0) {
            throw new PedException(commandResult.code);
        }
        return recvData;
    }

    /**
     * Uses the same frame layout as getMsPin, with the DUKPT group first and pinBlkFmt in place of
     * the block length.
     */
    public PinResult getDukptPin(byte dukptGroup, String pan, byte[] npinBlock, byte pinBlkFmt, int pinTimeout) throws IOException, PedException, StatusException, CommonException {
        int flag = StatusException.debugMode;
        CommandResult commandResult = new CommandResult();
        byte npinLen = 0;
        if (flag != 0 || npinBlock != null) {
            npinLen = (byte)npinBlock.length;
        }
        byte[] panBytes = pan.getBytes();
        byte[] sendData = new byte[2 + panBytes.length + 1 + npinLen + 5];
        sendData[0] = dukptGroup;
        sendData[1] = (byte)panBytes.length;
        System.arraycopy(panBytes, 0, sendData, 2, panBytes.length);
        sendData[2 + panBytes.length] = npinLen;
        // recvData starts as npinBlock and is replaced by a fresh 18-byte buffer only when flag is
        // 0, so on that path the caller's array is not written to.
        byte[] recvData = npinBlock;
        if (flag == 0) {
            if (npinBlock != null) {
                System.arraycopy(npinBlock, 0, sendData, 2 + panBytes.length + 1, npinLen);
            }
            sendData[2 + panBytes.length + 1 + npinLen] = pinBlkFmt;
            sendData[2 + panBytes.length + 1 + npinLen + 1] = (byte)(pinTimeout >> 24);
            sendData[2 + panBytes.length + 1 + npinLen + 2] = (byte)(pinTimeout >> 16);
            sendData[2 + panBytes.length + 1 + npinLen + 3] = (byte)(pinTimeout >> 8);
            sendData[2 + panBytes.length + 1 + npinLen + 4] = (byte)pinTimeout;
            recvData = new byte[18];
        }
        PrinterConfig pinTimeoutState = PrinterConfig.getInstance(context);
        int oldTimeout = pinTimeoutState.timeout;
        pinTimeoutState.timeout += pinTimeout;
        // The finally block restores the saved timeout on every exit: success, a thrown status, or
        // the fall-through when flag is nonzero.
        PinResult result = new PinResult(this);
        try {
            pedService.transceive(Command.PED_DUKPT_GET_PIN, sendData, commandResult, recvData);
            if (flag == 0) {
                if (commandResult.code == 0) {
                    // The reply holds the 8-byte PIN block followed by the 10-byte KSN.
                    System.arraycopy(recvData, 0, result.pinBlock, 0, 8);
                    System.arraycopy(recvData, 8, result.ksn, 0, 10);
                    return result;
                }
                throw new PedException(commandResult.code);
            }
        } finally {
            pinTimeoutState.timeout = oldTimeout;
        }
        return result;
    }

    /**
     * No request payload and no reply data; the status code alone decides success.
     */
    public void erase() throws PedException, IOException, StatusException, CommonException {
        CommandResult commandResult = new CommandResult();
        pedService.transceive(Command.PED_ERASE, new byte[0], commandResult, new byte[0]);
        if (commandResult.code != 0) {
            throw new PedException(commandResult.code);
        }
    }

    /**
     * With debugMode nonzero, it returns a one-byte array without calling transceive. Otherwise it
     * sends the group byte and returns the 10-byte KSN as received.
     */
    public byte[] getDukptKsn(byte dukptGroup) throws PedException, IOException, StatusException, CommonException {
        if (StatusException.debugMode != 0) {
            return new byte[1];
        }
        CommandResult commandResult = new CommandResult();
        byte[] sendData = new byte[1];
        sendData[0] = dukptGroup;
        byte[] recvData = new byte[10];
        pedService.transceive(Command.PED_DUKPT_GET_KSN, sendData, commandResult, recvData);
        if (commandResult.code != 0) {
            throw new PedException(commandResult.code);
        }
        return recvData;
    }

    /**
     * Pads the input up to whole 8-byte blocks. dataLen 13 gives len 16 and a 20-byte frame: the
     * length field is 0x00 0x10, the three padding bytes after the data stay zero, and the mode
     * sits at offset 19.
     */
    public byte[] calcMsDes(byte keyIndex, byte[] data, int dataLen, byte desMode) throws PedException, IOException, StatusException, CommonException {
        int flag = StatusException.debugMode;
        CommandResult commandResult = new CommandResult();
        int len = (dataLen + 7) / 8 * 8;
        byte[] sendData = new byte[3 + len + 1];
        sendData[0] = keyIndex;
        sendData[1] = (byte)(len / 256);
        sendData[2] = (byte)(len % 256);
        System.arraycopy(data, 0, sendData, 3, dataLen);
        sendData[3 + len] = desMode;
        // The reply is a 2-byte length followed by len bytes.
        byte[] recvData = new byte[len + 2];
        pedService.transceive(Command.PED_MS_CALC_DES, sendData, commandResult, recvData);
        int recvLen = commandResult.code;
        if (flag == 0) {
            if (commandResult.code != 0) {
                throw new PedException(commandResult.code);
            }
            recvLen = ByteUtils.readShort(recvData, 0);
            // A reported length other than the padded len raises a RuntimeException carrying
            // errorMessage, not a PedException.
            if (recvLen != len) {
                throw new RuntimeException(errorMessage);
            }
        }
        // The output array is sized by recvLen, which on the normal path equals len after the
        // check above.
        byte[] result = new byte[recvLen];
        System.arraycopy(recvData, 2, result, 0, len);
        return result;
    }

    /**
     * Sends only the group byte; no reply data is read.
     */
    public void increaseDukptKsn(byte dukptGroup) throws PedException, IOException, StatusException, CommonException {
        CommandResult commandResult = new CommandResult();
        byte[] sendData = new byte[1];
        sendData[0] = dukptGroup;
        pedService.transceive(Command.PED_DUKPT_INCREASE_KSN, sendData, commandResult, new byte[0]);
        if (commandResult.code != 0) {
            throw new PedException(commandResult.code);
        }
    }

    // decodes the message thrown when calcMsDes gets a length it did not expect
    static {
        // Each character is XORed in place with a key chosen by its position modulo 5 from a fixed
        // cycle of five values, and the array is then turned into a String. For a non-empty array
        // the inner loop makes one pass per character, because it breaks whenever length is
        // nonzero, and next carries the index forward.
        char[] tempCharArr = "".toCharArray();
        int length = tempCharArr.length;
        int index = 0;
        if (length <= 1 || length > index) {
            while (length > index) {
                int next = index;
                while (true) {
                    char c = tempCharArr[index];
                    int key;
                    switch (next % 5) {
                        case 0:
                            key = 90;
                            break;
                        case 1:
                            key = 98;
                            break;
                        case 2:
                            key = 79;
                            break;
                        case 3:
                            key = 58;
                            break;
                        default:
                            key = 78;
                            break;
                    }
                    tempCharArr[index] = (char) (c ^ key);
                    next++;
                    if (length != 0) {
                        break;
                    }
                    index = length;
                }
                index = next;
            }
        }
        errorMessage = new String(tempCharArr).intern();
    }
}
