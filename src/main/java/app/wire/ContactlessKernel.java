/*
 * Sends contactless-kernel commands to a terminal over the transport that
 * SessionManager.getTransport(link) returns, and turns each reply into a result object or an
 * exception. Every method builds a request payload, calls transceive with a Command constant and
 * reads a fresh CommandResult. A code of 0 means success; CommonException.isRetryable then picks
 * CommonException over CommandException for any other code, with the cryptogram method also
 * reading two extra codes as encrypted replies. Parameter downloads and deletes (AIDs, reader and
 * terminal settings, CAPKs, apps, TLVs) stand alone. initTransaction stores the extra wait that
 * waitCardStatus adds to the shared store timeout.
 */
package app.wire;

import java.io.IOException;

/**
 * Contactless transaction commands.
 */
public class ContactlessKernel {
    /**
     * Session handed to SessionManager.getTransport on every command; set once by the constructor
     * and never reassigned.
     */
    final SessionManager link;
    /**
     * Extra wait added to the store timeout by waitCardStatus. It is set only by a successful
     * initTransaction and stays 0 until then, so waiting before init adds nothing.
     */
    private int delayMs;

    public ContactlessKernel(SessionManager terminal) {
        this.link = terminal;
    }

    /**
     * Sends a trans-start command with an empty payload. On success the reply is parsed as a
     * TransResult: exactly as many bytes as the template's toBytes() holds are copied from the
     * start of the response buffer, whatever length the terminal reported.
     */
    public TransResult startTransaction() throws CommandException, IOException, StatusException, CommonException {
        CommandResult result = new CommandResult();
        byte[] resp = SessionManager.getBuffer();
        TransResult transResult = new TransResult();
        byte[] outputBytes = transResult.toBytes();
        SessionManager.getTransport(link).transceive(Command.CLSS_INTEGRATE_TRANS_START, new byte[0], result, resp);
        if (result.code == 0) {
            // The copy length comes from the serialized template, so the reply must have
            // TransResult's fixed layout for fromBytes to read the right fields.
            System.arraycopy(resp, 0, outputBytes, 0, outputBytes.length);
            transResult.fromBytes(outputBytes);
            return transResult;
        }
        if (CommonException.isRetryable(result.code)) {
            throw new CommonException(result.code);
        }
        throw new CommandException(result.code);
    }

    /**
     * Wraps the caller's bytes in a 2-byte length header and returns the reply parsed as a
     * TransResult, the same way startTransaction does. Example: a 40-byte buff gives a 42-byte
     * request whose first two bytes hold 40 and whose bytes 2..41 are buff.
     */
    public TransResult finishWave(byte[] buff) throws IOException, StatusException, CommonException, CommandException {
        CommandResult cmdResult = new CommandResult();
        byte[] recData = SessionManager.getBuffer();
        byte[] request = new byte[buff.length + 2];
        // The (short) cast keeps only the low 16 bits of the length, so the header matches buff
        // only for lengths up to 32767.
        ByteUtils.writeShort((short) buff.length, request, 0);
        System.arraycopy(buff, 0, request, 2, buff.length);
        TransResult outputData = new TransResult();
        byte[] outputDataBytes = outputData.toBytes();
        SessionManager.getTransport(link).transceive(Command.CLSS_INTEGRATE_TRASN_WAVE_FINISH, request, cmdResult, recData);
        if (cmdResult.code != 0) {
            if (CommonException.isRetryable(cmdResult.code)) {
                throw new CommonException(cmdResult.code);
            }
            throw new CommandException(cmdResult.code);
        }
        System.arraycopy(recData, 0, outputDataBytes, 0, outputDataBytes.length);
        outputData.fromBytes(outputDataBytes);
        return outputData;
    }

    /**
     * Blocks until the terminal reports card status and returns the first reply byte. Java
     * sign-extends that byte, so 0x80..0xFF arrive as negative ints. The shared store timeout is
     * raised for this one call so the transport waits longer than usual.
     */
    public int waitCardStatus() throws CommandException, IOException, StatusException, CommonException {
        CommandResult cmdResult = new CommandResult();
        byte[] recData = SessionManager.getBuffer();
        // The saved value is put back in the finally block, so the raised timeout never outlives
        // this call, even when transceive or the code checks throw.
        int oldTimeout = SessionManager.getStore().timeout;
        try {
            // Adds on top of whatever timeout is current. Example: store timeout 3000 and delayMs
            // 50000 give 53000 for this exchange, then 3000 again afterwards.
            SessionManager.getStore().timeout += this.delayMs;
            SessionManager.getTransport(link).transceive(Command.CLSS_INTEGRATE_WAIT_CARD_STATUS, new byte[0], cmdResult, recData);
            if (cmdResult.code == 0) {
                return recData[0];
            }
            if (CommonException.isRetryable(cmdResult.code)) {
                throw new CommonException(cmdResult.code);
            }
            throw new CommandException(cmdResult.code);
        } finally {
            SessionManager.getStore().timeout = oldTimeout;
            // Runs on success and on failure, logging the restored timeout with strings[1] as the
            // first argument and strings[0] in front of the value.
            AppLogger.logInfo(strings[1], strings[0] + oldTimeout);
        }
    }

    /**
     * Sends a cancel command with no payload. The method returns nothing on success and maps any
     * non-zero code to an exception.
     */
    public void cancelTransaction() throws IOException, StatusException, CommonException, CommandException {
        CommandResult result = new CommandResult();
        byte[] resp = SessionManager.getBuffer();
        SessionManager.getTransport(link).transceive(Command.CLSS_INTEGRATE_TRANS_CANCEL, new byte[0], result, resp);
        if (result.code == 0) {
            return;
        }
        if (CommonException.isRetryable(result.code)) {
            throw new CommonException(result.code);
        }
        throw new CommandException(result.code);
    }

    public void deleteAllAid() throws CommandException, IOException, StatusException, CommonException {
        CommandResult result = new CommandResult();
        byte[] resp = SessionManager.getBuffer();
        SessionManager.getTransport(link).transceive(Command.CLSS_INTEGRATE_DELETE_ALL_AID, new byte[0], result, resp);
        if (result.code == 0) {
            return;
        }
        if (CommonException.isRetryable(result.code)) {
            throw new CommonException(result.code);
        }
        throw new CommandException(result.code);
    }

    /**
     * Sends one AID as a 1-byte length followed by its bytes. Example: a 7-byte AID becomes an
     * 8-byte request starting with 7. The byte cast keeps only the low 8 bits, so the prefix is
     * right only for lengths up to 255.
     */
    public void deleteAid(byte[] buff) throws IOException, StatusException, CommonException, CommandException {
        CommandResult result = new CommandResult();
        byte[] resp = SessionManager.getBuffer();
        byte[] request = new byte[buff.length + 1];
        request[0] = (byte) buff.length;
        System.arraycopy(buff, 0, request, 1, buff.length);
        SessionManager.getTransport(link).transceive(Command.CLSS_INTEGRATE_DELETE_ONE_AID, request, result, resp);
        if (result.code == 0) {
            return;
        }
        if (CommonException.isRetryable(result.code)) {
            throw new CommonException(result.code);
        }
        throw new CommandException(result.code);
    }

    /**
     * Each download method serializes its parameter object with toBytes() and sends the bytes
     * unchanged as the payload. Only the Command constant differs, and the reply data is ignored.
     */
    public void downloadMcAidParam(McAidParam aid) throws CommandException, IOException, StatusException, CommonException {
        CommandResult result = new CommandResult();
        byte[] resp = SessionManager.getBuffer();
        byte[] buff = aid.toBytes();
        SessionManager.getTransport(link).transceive(Command.CLSS_INTEGRATE_DOWNLOAD_MC_AID_PARAM, buff, result, resp);
        if (result.code == 0) {
            return;
        }
        if (CommonException.isRetryable(result.code)) {
            throw new CommonException(result.code);
        }
        throw new CommandException(result.code);
    }

    public void downloadMcReaderParam(McReaderParam reader) throws CommandException, IOException, StatusException, CommonException {
        CommandResult result = new CommandResult();
        byte[] resp = SessionManager.getBuffer();
        byte[] buff = reader.toBytes();
        SessionManager.getTransport(link).transceive(Command.CLSS_INTEGRATE_DOWNLOAD_MC_READER_PARAM, buff, result, resp);
        if (result.code == 0) {
            return;
        }
        if (CommonException.isRetryable(result.code)) {
            throw new CommonException(result.code);
        }
        throw new CommandException(result.code);
    }

    public void downloadMcTermConfig(McTermConfig config) throws CommandException, IOException, StatusException, CommonException {
        CommandResult result = new CommandResult();
        byte[] resp = SessionManager.getBuffer();
        byte[] buff = config.toBytes();
        SessionManager.getTransport(link).transceive(Command.CLSS_INTEGRATE_DOWNLOAD_MC_TERM_CONFIG, buff, result, resp);
        if (result.code == 0) {
            return;
        }
        if (CommonException.isRetryable(result.code)) {
            throw new CommonException(result.code);
        }
        throw new CommandException(result.code);
    }

    public void downloadVisaAidParam(VisaAidParam aidParam) throws CommandException, IOException, StatusException, CommonException {
        CommandResult result = new CommandResult();
        byte[] resp = SessionManager.getBuffer();
        byte[] buff = aidParam.toBytes();
        SessionManager.getTransport(link).transceive(Command.CLSS_INTEGRATE_DOWNLOAD_VISA_AID_PARAM, buff, result, resp);
        if (result.code == 0) {
            return;
        }
        if (CommonException.isRetryable(result.code)) {
            throw new CommonException(result.code);
        }
        throw new CommandException(result.code);
    }

    public void downloadVisaReaderParam(VisaReaderParam readerParam) throws CommandException, IOException, StatusException, CommonException {
        CommandResult result = new CommandResult();
        byte[] resp = SessionManager.getBuffer();
        byte[] buff = readerParam.toBytes();
        SessionManager.getTransport(link).transceive(Command.CLSS_INTEGRATE_DOWNLOAD_VISA_READER_PARAM, buff, result, resp);
        if (result.code == 0) {
            return;
        }
        if (CommonException.isRetryable(result.code)) {
            throw new CommonException(result.code);
        }
        throw new CommandException(result.code);
    }

    public void deleteAllCapk() throws CommandException, IOException, StatusException, CommonException {
        CommandResult result = new CommandResult();
        byte[] resp = SessionManager.getBuffer();
        SessionManager.getTransport(link).transceive(Command.CLSS_INTEGRATE_DELETE_ALL_CAPK, new byte[0], result, resp);
        if (result.code == 0) {
            return;
        }
        if (CommonException.isRetryable(result.code)) {
            throw new CommonException(result.code);
        }
        throw new CommandException(result.code);
    }

    /**
     * Builds a fixed 6-byte payload: the low 8 bits of rid, then exactly the first 5 bytes of idx.
     * An idx shorter than 5 bytes makes System.arraycopy throw IndexOutOfBoundsException before
     * anything is sent, and bytes past the fifth are ignored.
     */
    public void deleteCapk(int rid, byte[] idx) throws CommandException, IOException, StatusException, CommonException {
        CommandResult result = new CommandResult();
        byte[] resp = SessionManager.getBuffer();
        byte[] buff = new byte[6];
        buff[0] = (byte) rid;
        System.arraycopy(idx, 0, buff, 1, 5);
        SessionManager.getTransport(link).transceive(Command.CLSS_INTEGRATE_DELETE_ONE_CAPK, buff, result, resp);
        if (result.code == 0) {
            return;
        }
        if (CommonException.isRetryable(result.code)) {
            throw new CommonException(result.code);
        }
        throw new CommandException(result.code);
    }

    public void downloadCapk(CapkData capk) throws CommandException, IOException, StatusException, CommonException {
        CommandResult result = new CommandResult();
        byte[] resp = SessionManager.getBuffer();
        byte[] buff = capk.toBytes();
        SessionManager.getTransport(link).transceive(Command.CLSS_INTEGRATE_DOWNLOAD_CAPK, buff, result, resp);
        if (result.code == 0) {
            return;
        }
        if (CommonException.isRetryable(result.code)) {
            throw new CommonException(result.code);
        }
        throw new CommandException(result.code);
    }

    public void downloadApp(AppData appData) throws IOException, StatusException, CommonException, CommandException {
        CommandResult result = new CommandResult();
        byte[] recData = SessionManager.getBuffer();
        byte[] data = appData.toBytes();
        // Sends a fresh copy of the serialized bytes, not the array toBytes() returned, with the
        // same content and length.
        byte[] buff = new byte[data.length];
        System.arraycopy(data, 0, buff, 0, data.length);
        SessionManager.getTransport(link).transceive(Command.CLSS_INTEGRATE_DOWNLOAD_APP, buff, result, recData);
        if (result.code != 0) {
            if (CommonException.isRetryable(result.code)) {
                throw new CommonException(result.code);
            }
            throw new CommandException(result.code);
        }
    }

    /**
     * Packs the items into fixed 32-byte slots, item i at offset i*32, and sends them in one
     * command. Example: 3 items make a 96-byte payload with the third at bytes 64..95. Each
     * serialize() result must hold at least 32 bytes or arraycopy throws, and anything past byte
     * 32 is dropped.
     */
    public void setTlvs(TlvItem[] tlvs) throws StatusException, IOException, CommonException, CommandException {
        CommandResult result = new CommandResult();
        byte[] resp = SessionManager.getBuffer();
        // The count is cast to byte, so the array size and the loop bound both use that 8-bit
        // value, not the int length.
        byte count = (byte) tlvs.length;
        byte[] buff = new byte[32 * count];
        for (int i = 0; i < count; i++) {
            byte[] tmp = tlvs[i].serialize();
            System.arraycopy(tmp, 0, buff, i * 32, 32);
        }
        SessionManager.getTransport(link).transceive(Command.CLSS_INTEGRATE_SET_TLV, buff, result, resp);
        if (result.code == 0) {
            return;
        }
        if (CommonException.isRetryable(result.code)) {
            throw new CommonException(result.code);
        }
        throw new CommandException(result.code);
    }

    /**
     * Sends the init parameters and, on success, remembers the wait that waitCardStatus will add.
     * A timeout of 0 is replaced with 500 in the caller's own object before serializing, so the
     * caller sees the change.
     */
    public void initTransaction(TransInitParam initParam) throws CommandException, IOException, StatusException, CommonException {
        CommandResult result = new CommandResult();
        byte[] resp = SessionManager.getBuffer();
        if (initParam.timeout == 0) {
            initParam.timeout = 500;
        }
        byte[] buff = initParam.toBytes();
        SessionManager.getTransport(link).transceive(Command.CLSS_INTEGRATE_TRANS_INIT, buff, result, resp);
        if (result.code == 0) {
            // Example: timeout 500 gives delayMs 50000. A failed init leaves delayMs at its
            // previous value.
            this.delayMs = initParam.timeout * 100;
            return;
        }
        if (CommonException.isRetryable(result.code)) {
            throw new CommonException(result.code);
        }
        throw new CommandException(result.code);
    }

    /**
     * Requests a cryptogram with a 7-byte payload: secretId as 4 bytes written by
     * ByteUtils.writeInt at offset 0, then keyIndex, a type code and the pass mode. The reply
     * layout depends on the result code: 0 means clear TLV data, and two specific codes mean
     * encrypted layouts that are split into parts below.
     */
    public GenAcResult generateCryptogram(int secretId, byte keyIndex, CryptogramType cryptogramType, Byte passMode) throws IOException, StatusException, CommonException, CommandException {
        CommandResult result = new CommandResult();
        byte[] resp = SessionManager.getBuffer();
        byte[] buff = new byte[7];
        ByteUtils.writeInt(secretId, buff, 0);
        buff[4] = keyIndex;
        // CLEAR sends 0, SENSITIVE_CIPHER_DUKPTDES sends 1 and SENSITIVE_CIPHER_MSKEY sends 2. Any
        // other value, including null, leaves byte 5 at its default 0.
        if (cryptogramType == CryptogramType.CLEAR) {
            buff[5] = 0;
        } else if (cryptogramType == CryptogramType.SENSITIVE_CIPHER_DUKPTDES) {
            buff[5] = 1;
        } else if (cryptogramType == CryptogramType.SENSITIVE_CIPHER_MSKEY) {
            buff[5] = 2;
        }
        // Unboxing a null passMode throws NullPointerException here, before any command is sent.
        buff[6] = passMode.byteValue();
        int length = SessionManager.getTransport(link).transceive(Command.CLSS_INTEGRATE_GET_TLV, buff, result, resp);
        if (result.code == 0) {
            // Only the length that transceive returns is copied, unlike the fixed-size copies in
            // the TransResult methods.
            byte[] tlvData = new byte[length];
            System.arraycopy(resp, 0, tlvData, 0, length);
            return new GenAcResult(CryptogramType.CLEAR, tlvData, null, null);
        } else if (result.code == -1114112) {
            // The length checks below compare against the response buffer's size, not the byte
            // count received, and report a bad layout as StatusException(-4).
            if (resp.length < 13) {
                throw new StatusException(-4);
            }
            // Layout: bytes 0..9 are a fixed 10-byte list, bytes 10..11 the plain-data length,
            // plain data from 12, then a 1-byte cipher length and the cipher bytes. Example: a
            // plain length of 20 puts the cipher length at resp[32] and the cipher from resp[33].
            byte[] tlvList = new byte[10];
            System.arraycopy(resp, 0, tlvList, 0, tlvList.length);
            short tlvTagLengthOfPlainData = ByteUtils.readShort(resp, 10);
            if (tlvTagLengthOfPlainData > resp.length - 13) {
                throw new StatusException(-4);
            }
            byte[] tlvTagListOfPlainData = new byte[tlvTagLengthOfPlainData];
            System.arraycopy(resp, 12, tlvTagListOfPlainData, 0, tlvTagLengthOfPlainData);
            // & 0xFF reads the cipher length as 0..255, so a high byte is not taken as negative.
            int tlvTagLengthOfCipherData = resp[12 + tlvTagLengthOfPlainData] & 0xFF;
            if (tlvTagLengthOfCipherData > resp.length - (12 + tlvTagLengthOfPlainData + 1)) {
                throw new StatusException(-4);
            }
            byte[] tlvCipherData = new byte[tlvTagLengthOfCipherData];
            System.arraycopy(resp, tlvTagLengthOfPlainData + 12 + 1, tlvCipherData, 0, tlvTagLengthOfCipherData);
            // The plain data goes in the second GenAcResult slot and the 10-byte list in the
            // third, matching the constructor order used here.
            return new GenAcResult(CryptogramType.SENSITIVE_CIPHER_DUKPTDES, tlvTagListOfPlainData, tlvList, tlvCipherData);
        } else if (result.code == -1114113) {
            if (resp.length < 3) {
                throw new StatusException(-4);
            }
            // Layout: a 2-byte clear-data length at offset 0, clear data from 2, then a 1-byte
            // cipher length and the cipher bytes. Example: a clear length of 5 puts the cipher
            // length at resp[7] and the cipher from resp[8].
            int tlvTagLengthOfClearData = ByteUtils.readShort(resp, 0);
            if (tlvTagLengthOfClearData > resp.length - 3) {
                throw new StatusException(-4);
            }
            byte[] tlvClearData = new byte[tlvTagLengthOfClearData];
            System.arraycopy(resp, 2, tlvClearData, 0, tlvTagLengthOfClearData);
            int tlvTagLengthOfCipherData = resp[tlvTagLengthOfClearData + 2] & 0xFF;
            if (tlvTagLengthOfCipherData > resp.length - (tlvTagLengthOfClearData + 2 + 1)) {
                throw new StatusException(-4);
            }
            byte[] tlvCipherData = new byte[tlvTagLengthOfCipherData];
            System.arraycopy(resp, tlvTagLengthOfClearData + 2 + 1, tlvCipherData, 0, tlvTagLengthOfCipherData);
            // No fixed-size list exists in this layout, so the third slot is null.
            return new GenAcResult(CryptogramType.SENSITIVE_CIPHER_MSKEY, tlvClearData, null, tlvCipherData);
        } else if (CommonException.isRetryable(result.code)) {
            throw new CommonException(result.code);
        } else {
            throw new CommandException(result.code);
        }
    }

    // Log message prefix and log tag, stored encoded and decoded at class load.
    private static final String[] strings = {
        decode(new char[]{}),
        decode(new char[]{}),
    };

    /**
     * XORs each char of the given array in place with a key that cycles through five fixed values
     * by position (j % 5), then builds a String from the changed array. An empty array skips the
     * loop.
     */
    private static String decode(char[] data) {
        char key = 'r';
        if (data.length > 0) {
            int j = 0;
            for (int i = 0; i < data.length; i++) {
                switch (j % 5) {
                    case 0:
                        key = '5';
                        break;
                    case 1:
                        key = 'A';
                        break;
                    case 2:
                        key = 15;
                        break;
                    case 3:
                        key = 20;
                        break;
                    default:
                        key = 114;
                        break;
                }
                data[i] = (char) (data[i] ^ key);
                j++;
            }
        }
        // intern() returns the pooled instance, so equal results share one String object.
        return new String(data).intern();
    }
}
