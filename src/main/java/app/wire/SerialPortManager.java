/*
 * Controls the terminal's serial ports through TerminalProtocol. Each method builds a request led
 * by the port type byte, sends it with a fresh CommandResult, and turns any non-zero code into a
 * PortException. Like CardReader, it keeps one lazily created instance. It also keeps the first
 * context so that receiveData can reach PrinterConfig, whose shared timeout it raises for the
 * exchange and restores afterwards.
 */
package app.wire;

import android.content.Context;

import java.io.IOException;

public class SerialPortManager {
    private final TerminalProtocol bridge;
    private Context context;
    private static SerialPortManager instance;

    private SerialPortManager(Context context) {
        this.bridge = TerminalProtocol.getInstance(context);
        this.context = context;
    }

    /**
     * Later calls return the first instance and ignore their context.
     */
    public static SerialPortManager getInstance(Context context) {
        if (instance == null) {
            instance = new SerialPortManager(context);
        }
        return instance;
    }

    public void closePort(byte portType)
            throws PortException, IOException, StatusException, CommonException {
        CommandResult commandResult = new CommandResult();
        byte[] transData = new byte[1];
        transData[0] = portType;
        this.bridge.transceive(Command.PORT_CLOSE, transData, commandResult, new byte[0]);
        if (commandResult.getCode() == 0) {
            return;
        }
        throw new PortException(commandResult.getCode());
    }

    public void openPort(byte comType, String portRateConf)
            throws PortException, IOException, StatusException, CommonException {
        CommandResult commandResult = new CommandResult();
        // Request is the port type, one length byte, then the configuration text; the length
        // counts characters, and that many bytes of getBytes() are copied.
        byte[] transData = new byte[2 + portRateConf.length()];
        transData[0] = comType;
        transData[1] = (byte) portRateConf.length();
        System.arraycopy(portRateConf.getBytes(), 0, transData, 2, portRateConf.length());
        this.bridge.transceive(Command.PORT_OPEN, transData, commandResult, new byte[0]);
        if (commandResult.getCode() == 0) {
            return;
        }
        throw new PortException(commandResult.getCode());
    }

    public void sendData(byte comType, byte[] data)
            throws PortException, IOException, StatusException, CommonException {
        CommandResult commandResult = new CommandResult();
        byte[] transData = new byte[5 + data.length];
        transData[0] = comType;
        // Data length takes 4 bytes at index 1, so the payload starts at index 5; 10 data bytes
        // give a 15-byte request.
        ByteUtils.writeInt(data.length, transData, 1);
        System.arraycopy(data, 0, transData, 5, data.length);
        this.bridge.transceive(Command.PORT_SEND, transData, commandResult, new byte[0]);
        if (commandResult.getCode() == 0) {
            return;
        }
        throw new PortException(commandResult.getCode());
    }

    public byte[] receiveData(byte comType, int receiveLen, int timeout)
            throws PortException, IOException, StatusException, CommonException {
        CommandResult commandResult = new CommandResult();
        byte[] transData = new byte[7];
        transData[0] = comType;
        ByteUtils.writeInt(receiveLen, transData, 1);
        // timeout is narrowed to a short at index 5, after the 4-byte receive length, giving a
        // 7-byte request.
        ByteUtils.writeShort((short) timeout, transData, 5);
        PrinterConfig config = PrinterConfig.getInstance(this.context);
        int savedTimeoutSeconds = config.timeout;
        // The shared config timeout is raised by the request's timeout for this exchange: 5 plus
        // 10 gives 15. The finally block restores the saved 5 whether the call returns or throws.
        config.timeout += timeout;
        // Reply is a 4-byte actual length followed by up to receiveLen data bytes.
        byte[] receiveData = new byte[receiveLen + 4];
        try {
            this.bridge.transceive(Command.PORT_RECV, transData, commandResult, receiveData);
            int actualLength;
            if (commandResult.getCode() == 0) {
                actualLength = ByteUtils.readInt(receiveData, 0);
                byte[] result = new byte[actualLength];
                // Only the reported actualLength bytes are returned, which may be fewer than
                // receiveLen.
                System.arraycopy(receiveData, 4, result, 0, actualLength);
                return result;
            }
            throw new PortException(commandResult.getCode());
        } finally {
            config.timeout = savedTimeoutSeconds;
        }
    }

    public void resetPort(byte portType)
            throws PortException, IOException, StatusException, CommonException {
        CommandResult commandResult = new CommandResult();
        byte[] transData = new byte[1];
        transData[0] = portType;
        this.bridge.transceive(Command.PORT_RESET, transData, commandResult, new byte[0]);
        if (commandResult.getCode() == 0) {
            return;
        }
        throw new PortException(commandResult.getCode());
    }
}
