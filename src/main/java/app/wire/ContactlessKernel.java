package app.wire;

import java.io.IOException;

/**
 * Contactless transaction commands.
 */
public class ContactlessKernel {
    final Terminal link;
    private int delayMs;

    public ContactlessKernel(Terminal terminal) {
        this.link = terminal;
    }

    public TransResult startTransaction() throws CommandException, IOException, ProtocolException2, CardException {
        CommandResult result = new CommandResult();
        byte[] resp = Terminal.getBuffer();
        TransResult transResult = new TransResult();
        byte[] outputBytes = transResult.toBytes();
        Terminal.getTransport(link).execute(Command.CLSS_INTEGRATE_TRANS_START, new byte[0], result, resp);
        if (result.code == 0) {
            System.arraycopy(resp, 0, outputBytes, 0, outputBytes.length);
            transResult.fromBytes(outputBytes);
            return transResult;
        }
        if (CardException.isRetryable(result.code)) {
            throw new CardException(result.code);
        }
        throw new CommandException(result.code);
    }

    public TransResult finishWave(byte[] buff) throws IOException, ProtocolException2, CardException, CommandException {
        CommandResult cmdResult = new CommandResult();
        byte[] recData = Terminal.getBuffer();
        byte[] buff2 = new byte[buff.length + 2];
        ByteUtils.writeShort((short) buff.length, buff2, 0);
        System.arraycopy(buff, 0, buff2, 2, buff.length);
        TransResult outputData = new TransResult();
        byte[] outputDataBytes = outputData.toBytes();
        Terminal.getTransport(link).execute(Command.CLSS_INTEGRATE_TRASN_WAVE_FINISH, buff2, cmdResult, recData);
        if (cmdResult.code != 0) {
            if (CardException.isRetryable(cmdResult.code)) {
                throw new CardException(cmdResult.code);
            }
            throw new CommandException(cmdResult.code);
        }
        System.arraycopy(recData, 0, outputDataBytes, 0, outputDataBytes.length);
        outputData.fromBytes(outputDataBytes);
        return outputData;
    }

    public int waitCardStatus() throws CommandException, IOException, ProtocolException2, CardException {
        CommandResult cmdResult = new CommandResult();
        byte[] recData = Terminal.getBuffer();
        int oldTimeout = Terminal.getStore().pending;
        try {
            Terminal.getStore().pending += this.delayMs;
            Terminal.getTransport(link).execute(Command.CLSS_INTEGRATE_WAIT_CARD_STATUS, new byte[0], cmdResult, recData);
            if (cmdResult.code == 0) {
                return recData[0];
            }
            if (CardException.isRetryable(cmdResult.code)) {
                throw new CardException(cmdResult.code);
            }
            throw new CommandException(cmdResult.code);
        } finally {
            Terminal.getStore().pending = oldTimeout;
            Logger.logInfo(strings[1], strings[0] + oldTimeout);
        }
    }

    public void cancelTransaction() throws IOException, ProtocolException2, CardException, CommandException {
        CommandResult result = new CommandResult();
        byte[] resp = Terminal.getBuffer();
        Terminal.getTransport(link).execute(Command.CLSS_INTEGRATE_TRANS_CANCEL, new byte[0], result, resp);
        if (result.code == 0) {
            return;
        }
        if (CardException.isRetryable(result.code)) {
            throw new CardException(result.code);
        }
        throw new CommandException(result.code);
    }

    public void deleteAllAid() throws CommandException, IOException, ProtocolException2, CardException {
        CommandResult result = new CommandResult();
        byte[] resp = Terminal.getBuffer();
        Terminal.getTransport(link).execute(Command.CLSS_INTEGRATE_DELETE_ALL_AID, new byte[0], result, resp);
        if (result.code == 0) {
            return;
        }
        if (CardException.isRetryable(result.code)) {
            throw new CardException(result.code);
        }
        throw new CommandException(result.code);
    }

    public void deleteAid(byte[] buff) throws IOException, ProtocolException2, CardException, CommandException {
        CommandResult result = new CommandResult();
        byte[] resp = Terminal.getBuffer();
        byte[] buff2 = new byte[buff.length + 1];
        buff2[0] = (byte) buff.length;
        System.arraycopy(buff, 0, buff2, 1, buff.length);
        Terminal.getTransport(link).execute(Command.CLSS_INTEGRATE_DELETE_ONE_AID, buff2, result, resp);
        if (result.code == 0) {
            return;
        }
        if (CardException.isRetryable(result.code)) {
            throw new CardException(result.code);
        }
        throw new CommandException(result.code);
    }

    public void downloadMcAidParam(McAidParam aid) throws CommandException, IOException, ProtocolException2, CardException {
        CommandResult result = new CommandResult();
        byte[] resp = Terminal.getBuffer();
        byte[] buff = aid.toBytes();
        Terminal.getTransport(link).execute(Command.CLSS_INTEGRATE_DOWNLOAD_MC_AID_PARAM, buff, result, resp);
        if (result.code == 0) {
            return;
        }
        if (CardException.isRetryable(result.code)) {
            throw new CardException(result.code);
        }
        throw new CommandException(result.code);
    }

    public void downloadMcReaderParam(McReaderParam reader) throws CommandException, IOException, ProtocolException2, CardException {
        CommandResult result = new CommandResult();
        byte[] resp = Terminal.getBuffer();
        byte[] buff = reader.toBytes();
        Terminal.getTransport(link).execute(Command.CLSS_INTEGRATE_DOWNLOAD_MC_READER_PARAM, buff, result, resp);
        if (result.code == 0) {
            return;
        }
        if (CardException.isRetryable(result.code)) {
            throw new CardException(result.code);
        }
        throw new CommandException(result.code);
    }

    public void downloadMcTermConfig(McTermConfig config) throws CommandException, IOException, ProtocolException2, CardException {
        CommandResult result = new CommandResult();
        byte[] resp = Terminal.getBuffer();
        byte[] buff = config.toBytes();
        Terminal.getTransport(link).execute(Command.CLSS_INTEGRATE_DOWNLOAD_MC_TERM_CONFIG, buff, result, resp);
        if (result.code == 0) {
            return;
        }
        if (CardException.isRetryable(result.code)) {
            throw new CardException(result.code);
        }
        throw new CommandException(result.code);
    }

    public void downloadVisaAidParam(VisaAidParam aidParam) throws CommandException, IOException, ProtocolException2, CardException {
        CommandResult result = new CommandResult();
        byte[] resp = Terminal.getBuffer();
        byte[] buff = aidParam.toBytes();
        Terminal.getTransport(link).execute(Command.CLSS_INTEGRATE_DOWNLOAD_VISA_AID_PARAM, buff, result, resp);
        if (result.code == 0) {
            return;
        }
        if (CardException.isRetryable(result.code)) {
            throw new CardException(result.code);
        }
        throw new CommandException(result.code);
    }

    public void downloadVisaReaderParam(VisaReaderParam readerParam) throws CommandException, IOException, ProtocolException2, CardException {
        CommandResult result = new CommandResult();
        byte[] resp = Terminal.getBuffer();
        byte[] buff = readerParam.toBytes();
        Terminal.getTransport(link).execute(Command.CLSS_INTEGRATE_DOWNLOAD_VISA_READER_PARAM, buff, result, resp);
        if (result.code == 0) {
            return;
        }
        if (CardException.isRetryable(result.code)) {
            throw new CardException(result.code);
        }
        throw new CommandException(result.code);
    }

    public void deleteAllCapk() throws CommandException, IOException, ProtocolException2, CardException {
        CommandResult result = new CommandResult();
        byte[] resp = Terminal.getBuffer();
        Terminal.getTransport(link).execute(Command.CLSS_INTEGRATE_DELETE_ALL_CAPK, new byte[0], result, resp);
        if (result.code == 0) {
            return;
        }
        if (CardException.isRetryable(result.code)) {
            throw new CardException(result.code);
        }
        throw new CommandException(result.code);
    }

    public void deleteCapk(int rid, byte[] idx) throws CommandException, IOException, ProtocolException2, CardException {
        CommandResult result = new CommandResult();
        byte[] resp = Terminal.getBuffer();
        byte[] buff = new byte[6];
        buff[0] = (byte) rid;
        System.arraycopy(idx, 0, buff, 1, 5);
        Terminal.getTransport(link).execute(Command.CLSS_INTEGRATE_DELETE_ONE_CAPK, buff, result, resp);
        if (result.code == 0) {
            return;
        }
        if (CardException.isRetryable(result.code)) {
            throw new CardException(result.code);
        }
        throw new CommandException(result.code);
    }

    public void downloadCapk(CapkData capk) throws CommandException, IOException, ProtocolException2, CardException {
        CommandResult result = new CommandResult();
        byte[] resp = Terminal.getBuffer();
        byte[] buff = capk.toBytes();
        Terminal.getTransport(link).execute(Command.CLSS_INTEGRATE_DOWNLOAD_CAPK, buff, result, resp);
        if (result.code == 0) {
            return;
        }
        if (CardException.isRetryable(result.code)) {
            throw new CardException(result.code);
        }
        throw new CommandException(result.code);
    }

    public void downloadApp(AppData appData) throws IOException, ProtocolException2, CardException, CommandException {
        CommandResult result = new CommandResult();
        byte[] recData = Terminal.getBuffer();
        byte[] data = appData.toBytes();
        byte[] buff = new byte[data.length];
        System.arraycopy(data, 0, buff, 0, data.length);
        Terminal.getTransport(link).execute(Command.CLSS_INTEGRATE_DOWNLOAD_APP, buff, result, recData);
        if (result.code != 0) {
            if (CardException.isRetryable(result.code)) {
                throw new CardException(result.code);
            }
            throw new CommandException(result.code);
        }
    }

    public void setTlvs(TlvItem[] tlvs) throws ProtocolException2, IOException, CardException, CommandException {
        CommandResult result = new CommandResult();
        byte[] resp = Terminal.getBuffer();
        byte count = (byte) tlvs.length;
        byte[] buff = new byte[32 * count];
        for (int i = 0; i < count; i++) {
            byte[] tmp = tlvs[i].serialize();
            System.arraycopy(tmp, 0, buff, i * 32, 32);
        }
        Terminal.getTransport(link).execute(Command.CLSS_INTEGRATE_SET_TLV, buff, result, resp);
        if (result.code == 0) {
            return;
        }
        if (CardException.isRetryable(result.code)) {
            throw new CardException(result.code);
        }
        throw new CommandException(result.code);
    }

    public void initTransaction(TransInitParam initParam) throws CommandException, IOException, ProtocolException2, CardException {
        CommandResult result = new CommandResult();
        byte[] resp = Terminal.getBuffer();
        if (initParam.timeout == 0) {
            initParam.timeout = 500;
        }
        byte[] buff = initParam.toBytes();
        Terminal.getTransport(link).execute(Command.CLSS_INTEGRATE_TRANS_INIT, buff, result, resp);
        if (result.code == 0) {
            this.delayMs = initParam.timeout * 100;
            return;
        }
        if (CardException.isRetryable(result.code)) {
            throw new CardException(result.code);
        }
        throw new CommandException(result.code);
    }

    public GenAcResult generateCryptogram(int secretId, byte keyIndex, CryptogramType cryptogramType, Byte passMode) throws IOException, ProtocolException2, CardException {
        CommandResult result = new CommandResult();
        byte[] resp = Terminal.getBuffer();
        byte[] buff = new byte[7];
        ByteUtils.writeInt(secretId, buff, 0);
        buff[4] = keyIndex;
        if (cryptogramType == CryptogramType.CLEAR) {
            buff[5] = 0;
        } else if (cryptogramType == CryptogramType.SENSITIVE_CIPHER_DUKPTDES) {
            buff[5] = 1;
        } else if (cryptogramType == CryptogramType.SENSITIVE_CIPHER_MSKEY) {
            buff[5] = 2;
        }
        buff[6] = passMode.byteValue();
        int length = Terminal.getTransport(link).execute(Command.CLSS_INTEGRATE_GET_TLV, buff, result, resp);
        if (result.code == 0) {
            byte[] encryptedTlvData = new byte[length];
            System.arraycopy(resp, 0, encryptedTlvData, 0, length);
            return new GenAcResult(CryptogramType.CLEAR, encryptedTlvData, null, null);
        } else if (result.code == -1114112) {
            if (resp.length < 13) {
                throw new ProtocolException2(-4);
            }
            byte[] tlvList = new byte[10];
            System.arraycopy(resp, 0, tlvList, 0, tlvList.length);
            short tlvTagLengthOfPlainData = ByteUtils.readShort(resp, 10);
            if (tlvTagLengthOfPlainData > resp.length - 12) {
                throw new ProtocolException2(-4);
            }
            byte[] tlvTagListOfPlainData = new byte[tlvTagLengthOfPlainData];
            System.arraycopy(resp, 12, tlvTagListOfPlainData, 0, tlvTagLengthOfPlainData);
            byte tlvTagLengthOfCipherData = resp[12 + tlvTagLengthOfPlainData];
            if (tlvTagLengthOfCipherData > resp.length - (12 + tlvTagLengthOfPlainData + 1)) {
                throw new ProtocolException2(-4);
            }
            byte[] encryptedTlvData2 = new byte[tlvTagLengthOfCipherData];
            System.arraycopy(resp, tlvTagLengthOfPlainData + 12 + 1, encryptedTlvData2, 0, tlvTagLengthOfCipherData);
            return new GenAcResult(CryptogramType.SENSITIVE_CIPHER_DUKPTDES, tlvTagListOfPlainData, tlvList, encryptedTlvData2);
        } else if (result.code == -1114113) {
            if (resp.length < 3) {
                throw new ProtocolException2(-4);
            }
            int tlvTagLengthOfClearData = ByteUtils.readShort(resp, 0);
            if (tlvTagLengthOfClearData > resp.length - 2) {
                throw new ProtocolException2(-4);
            }
            byte[] encryptedTlvData3 = new byte[tlvTagLengthOfClearData];
            System.arraycopy(resp, 2, encryptedTlvData3, 0, tlvTagLengthOfClearData);
            byte tlvTagLengthOfCipherData2 = resp[tlvTagLengthOfClearData + 2];
            if (tlvTagLengthOfCipherData2 > resp.length - (tlvTagLengthOfClearData + 2 + 1)) {
                throw new ProtocolException2(-4);
            }
            byte[] tlvCipherData = new byte[tlvTagLengthOfCipherData2];
            System.arraycopy(resp, tlvTagLengthOfClearData + 2 + 1, tlvCipherData, 0, tlvTagLengthOfCipherData2);
            return new GenAcResult(CryptogramType.SENSITIVE_CIPHER_MSKEY, encryptedTlvData3, null, tlvCipherData);
        } else if (CardException.isRetryable(result.code)) {
            throw new CardException(result.code);
        } else {
            return null;
        }
    }

    // Log message prefix and log tag, stored encoded and decoded at class load.
    private static final String[] strings = {
        decode(new char[]{}),
        decode(new char[]{}),
    };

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
        return new String(data).intern();
    }
}
