/*
 * Drives a contactless card reader through TerminalProtocol. Each operation packs its arguments
 * into a request byte array and passes it, with a fresh CommandResult and a response buffer, to
 * the bridge's transceive. It then reads the status code: 0 means success and leads to parsing the
 * response buffer, while most other codes become a StatusCodeException. Two operations map one
 * extra code to a normal result instead: detectCard returns null for 3 and isCardRemoved returns
 * false for 6. One shared instance is created lazily and kept for later calls.
 */
package app.wire;

import android.content.Context;

import java.io.IOException;

public class CardReader {
/**
 * Public byte constants for callers; none are read inside this class. CODE_ONE and CODE_ONE_ALT
 * hold the same value, as does each request/response pair of type letters.
 */
public static final byte CODE_ONE;
public static final byte CODE_TWO;
public static final byte CODE_FOUR;
public static final byte CODE_EIGHT;
public static final byte CODE_ZERO;
public static final byte CODE_ONE_ALT;
public static final byte TYPE_A_REQ;
public static final byte TYPE_B_REQ;
public static final byte TYPE_M_REQ;
public static final byte TYPE_A_RSP;
public static final byte TYPE_B_RSP;
public static final byte TYPE_M_RSP;
public static final byte TYPE_H_REQ;
public static final byte TYPE_R_REQ;
public static final byte TYPE_E_REQ;
public static final byte TYPE_PLUS;
public static final byte TYPE_MINUS;
public static final byte TYPE_GT;
private final TerminalProtocol bridge;
private static CardReader instance;

    static{
        CODE_ONE = 0x01;
        CODE_TWO = 0x02;
        CODE_FOUR = 0x04;
        CODE_EIGHT = 0x08;
        CODE_ZERO=0x00;
        CODE_ONE_ALT = 0x01;
        TYPE_A_REQ = 'A';
        TYPE_B_REQ = 'B';
        TYPE_M_REQ = 'M';
        TYPE_A_RSP = 'A';
        TYPE_B_RSP = 'B';
        TYPE_M_RSP = 'M';
        TYPE_H_REQ = 'H';
        TYPE_R_REQ = 'R';
        TYPE_E_REQ = 'E';
        TYPE_PLUS = '+';
        TYPE_MINUS = '-';
        TYPE_GT = '>';

    }

    private CardReader(Context context) {
        this.bridge = TerminalProtocol.getInstance(context);
    }
    /**
     * The context passed on the first call is the one used; later calls return the existing
     * instance and ignore their argument.
     */
    public static CardReader getInstance(Context context) {
        if (instance == null) {
            instance = new CardReader(context);
        }
        return instance;
    }
    public DetectResult detectCard(byte cardType)
            throws StatusCodeException, IOException, StatusException, CommonException {
        CommandResult commandResult = new CommandResult();
        byte[] cardTypeData = new byte[1];
        cardTypeData[0] = cardType;
        byte[] cardInfo = new byte[1024];
        DetectResult detectResult = new DetectResult(this);
        // Response layout is byte 0 tag type, byte 1 UID length n, n UID bytes, one SAK byte, then
        // ATS bytes up to responseLength. For n = 4 and responseLength = 12, the UID is bytes
        // 2..5, the SAK is byte 6 and the ATS is the 5 bytes from index 7.
        int responseLength = this.bridge.transceive(Command.PICC_DETECT, cardTypeData, commandResult, cardInfo);
        if (commandResult.getCode() == 0) {
            detectResult.tagType = cardInfo[0];
            detectResult.uid = new byte[cardInfo[1]];
            System.arraycopy(cardInfo, 2, detectResult.uid, 0, cardInfo[1]);
            detectResult.sak = cardInfo[cardInfo[1] + 2];
            detectResult.ats = new byte[responseLength - (cardInfo[1] + 2 + 1)];
            System.arraycopy(cardInfo, cardInfo[1] + 2 + 1, detectResult.ats, 0, responseLength - (cardInfo[1] + 2 + 1));
            return detectResult;
        }
        // Code 3 yields null instead of an exception, so callers must check the result for null.
        if (commandResult.getCode() == 3) {
            return null;
        } else {
            throw new StatusCodeException(commandResult.getCode());
        }
    }

    /**
     * Sends or fetches APDU data according to transType. For 0x77 or 0x57 the request carries the
     * APDU bytes and nothing is read back. For any other type only the type byte is sent and a
     * buffer of APDU length plus 2 is filled, but only 0x72 or 0x52 copy that reply back into the
     * APDU.
     */
    public Apdu transceive(byte transType, Apdu apduCommand) throws StatusCodeException, IOException, StatusException, CommonException {
        CommandResult commandResult = new CommandResult();
        // A null command is replaced by an empty Apdu so that its byte size can still set the
        // buffer sizes.
        if (apduCommand == null) {
            apduCommand = new Apdu();
        }
        byte[] payload = apduCommand.toBytes();
        byte[] transData = null;
        byte[] receiveBuffer = new byte[0];
        if (transType == (byte) 0x77 || transType == (byte) 0x57) {
            transData = new byte[3 + payload.length];
            // Payload length is written high byte first: a 300-byte payload gives 0x01 and 0x2C.
            transData[1] = (byte) (payload.length / 256);
            transData[2] = (byte) (payload.length % 256);
            System.arraycopy(payload, 0, transData, 3, payload.length);
            receiveBuffer = new byte[0];
        } else {
            transData = new byte[1];
            receiveBuffer = new byte[payload.length + 2];
        }
        transData[0] = transType;
        this.bridge.transceive(Command.PICC_SETUP, transData, commandResult, receiveBuffer);
        if (commandResult.getCode() != 0) {
            throw new StatusCodeException(commandResult.getCode());
        }
        if (transType == (byte) 0x72 || transType == (byte) 0x52) {
            transData = new byte[payload.length];
            // The first two reply bytes are skipped; the next payload.length bytes overwrite the
            // command's fields through fromBytes.
            System.arraycopy(receiveBuffer, 2, transData, 0, payload.length);
            apduCommand.fromBytes(transData);
        }
        return apduCommand;
    }

    public VariableBlock sendIsoCommand(byte length, SizedBlock isoCommand)
            throws StatusCodeException, IOException, StatusException, CommonException {
        CommandResult commandResult = new CommandResult();
        byte[] isoData = isoCommand.toBytes();
        byte[] transData = new byte[1 + isoData.length];
        // Request is the length byte followed by the serialised ISO command.
        transData[0] = length;
        System.arraycopy(isoData, 0, transData, 1, isoData.length);
        // A fresh VariableBlock serialised to bytes gives the response buffer its size; the bridge
        // fills that array and, on success, fromBytes loads it back into the same block.
        VariableBlock response = new VariableBlock();
        byte[] responseData = response.toBytes();
        this.bridge.transceive(Command.PICC_ISOCOMMAND, transData, commandResult, responseData);
        if (commandResult.getCode() == 0) {
            response.fromBytes(responseData);
            return response;
        }

        throw new StatusCodeException(commandResult.getCode());
    }

    /**
     * Sends an empty request and expects no reply data; closeField mirrors it with PICC_CLOSE.
     */
    public void openField() throws StatusCodeException, IOException, StatusException, CommonException {
        CommandResult commandResult = new CommandResult();
        this.bridge.transceive(Command.PICC_OPEN, new byte[0], commandResult, new byte[0]);
        if (commandResult.getCode() == 0) {
            return;
        }
        throw new StatusCodeException(commandResult.getCode());
    }

    public void m1Operate(byte operation, byte block, int value, byte updateBlock)
            throws StatusCodeException, IOException, StatusException, CommonException {
        CommandResult commandResult = new CommandResult();
        byte[] transData = new byte[7];
        transData[0] = operation;
        transData[1] = block;
        // Value occupies bytes 2..5 in ByteUtils.writeInt's byte order, making the request 7 bytes
        // long with updateBlock last.
        ByteUtils.writeInt(value, transData, 2);
        transData[6] = updateBlock;
        this.bridge.transceive(Command.PICC_M1_OPERATE, transData, commandResult, new byte[0]);
        if (commandResult.getCode() == 0) {
            return;
        }
        throw new StatusCodeException(commandResult.getCode());
    }

    public void m1Authenticate(byte authMode, byte block, byte[] key, byte[] serialNo)
            throws StatusCodeException, IOException, StatusException, CommonException {
        CommandResult commandResult = new CommandResult();
        // Layout is mode, block, key length, key, serial length, serial. A 6-byte key and a 4-byte
        // serial give 14 bytes, with the serial length at index 9 and the serial from index 10.
        byte[] transData = new byte[4 + key.length + serialNo.length];
        transData[0] = authMode;
        transData[1] = block;
        transData[2] = (byte) key.length;
        System.arraycopy(key, 0, transData, 3, key.length);
        transData[3 + key.length] = (byte) serialNo.length;
        System.arraycopy(serialNo, 0, transData, 3 + key.length + 1, serialNo.length);
        this.bridge.transceive(Command.PICC_M1_AUTH, transData, commandResult, new byte[0]);
        if (commandResult.getCode() == 0) {
            return;
        }
        throw new StatusCodeException(commandResult.getCode());
    }

    public void m1WriteBlock(byte block, byte[] blockdata)
            throws StatusCodeException, IOException, StatusException, CommonException {
        CommandResult commandResult = new CommandResult();
        byte[] transData = new byte[2 + blockdata.length];
        transData[0] = block;
        // Data length is sent as a single byte ahead of the data.
        transData[1] = (byte) blockdata.length;
        System.arraycopy(blockdata, 0, transData, 2, blockdata.length);
        this.bridge.transceive(Command.PICC_M1_WRITE_BLOCK, transData, commandResult, new byte[0]);
        if (commandResult.getCode() == 0) {
            return;
        }
        throw new StatusCodeException(commandResult.getCode());
    }

    public boolean isCardRemoved(byte mode, byte delay)
            throws StatusCodeException, IOException, StatusException, CommonException {
        CommandResult commandResult = new CommandResult();
        byte[] transBuffer = new byte[2];
        transBuffer[0] = mode;
        transBuffer[1] = delay;
        this.bridge.transceive(Command.PICC_REMOVE, transBuffer, commandResult, new byte[0]);
        // Code 0 returns true and code 6 returns false; any other code throws.
        if (commandResult.getCode() == 0) {
            return true;
        }
        if (commandResult.getCode() == 6) {
            return false;
        }
        throw new StatusCodeException(commandResult.getCode());
    }

    public void closeField() throws StatusCodeException, IOException, StatusException, CommonException {
        CommandResult commandResult = new CommandResult();
        this.bridge.transceive(Command.PICC_CLOSE, new byte[0], commandResult, new byte[0]);
        if (commandResult.getCode() == 0) {
            return;
        }
        throw new StatusCodeException(commandResult.getCode());
    }

    /**
     * Sends the on and off times as a two-byte request in that order.
     */
    public void setLight(byte lightOnTime, byte lightOffTime)
            throws StatusCodeException, IOException, StatusException, CommonException {
        CommandResult commandResult = new CommandResult();
        byte[] transData = new byte[2];
        transData[0] = lightOnTime;
        transData[1] = lightOffTime;
        this.bridge.transceive(Command.PICC_LIGHT, transData, commandResult, new byte[0]);
        if (commandResult.getCode() == 0) {
            return;
        }
        throw new StatusCodeException(commandResult.getCode());
    }

    public byte[] m1ReadBlock(byte block) throws StatusCodeException, IOException, StatusException, CommonException {
        CommandResult commandResult = new CommandResult();
        byte[] request = new byte[]{block};
        // Reply is a count byte followed by up to 16 data bytes. The counted bytes are copied into
        // a 16-byte array, so a shorter reply leaves the remaining bytes zero.
        byte[] readBlockData = new byte[17];
        byte[] data = new byte[16];
        this.bridge.transceive(Command.PICC_M1_READ_BLOCK, request, commandResult, readBlockData);
        if (commandResult.getCode() == 0) {
            System.arraycopy(readBlockData, 1, data, 0, readBlockData[0]);
            return data;
        }
        throw new StatusCodeException(commandResult.getCode());
    }

    public void initFelica(byte uidLen, byte tax)
            throws StatusCodeException, IOException, StatusException, CommonException {
        CommandResult commandResult = new CommandResult();
        byte[] transData = new byte[2];
        transData[0] = uidLen;
        transData[1] = tax;
        this.bridge.transceive(Command.PICC_INIT_FELICA, transData, commandResult, new byte[0]);
        if (commandResult.getCode() == 0) {
            return;
        }
        throw new StatusCodeException(commandResult.getCode());
    }
}
