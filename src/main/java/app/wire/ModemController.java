/*
 * Drives the device modem and PPP link through one TerminalProtocol transport. Each method builds
 * a request byte array, sends it as a single command with transceive, and checks the returned
 * result code. Most methods turn a nonzero code into ModemException, or NetException for PPP
 * login. check and pppCheck return the code, and pppLogout ignores it. pppLogin and
 * exchangeCommand temporarily raise the shared PrinterConfig timeout by the requested wait, and a
 * nonzero StatusException.debugMode makes several methods skip their code checks and reply
 * parsing.
 */
package app.wire;

import android.content.Context;

import java.io.IOException;

/**
 * 数据传输模块
 */
public class ModemController {

    /**
     * 没有错误
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR_CODE_1 = 1;
    public static final int RESULT_ERROR_CODE_2 = 2;
    public static final int RESULT_ERROR_CODE_3 = 3;

    public static final int MODE_51 = 0x33;
    public static final int MODE_131 = 0x83;

    public static final int PORT_4 = 0x04;
    public static final int PORT_5 = 0x05;
    public static final int PORT_6 = 0x06;
    public static final int PORT_8 = 0x08;
    public static final int PORT_9 = 0x09;
    public static final int PORT_10 = 0x0a;
    public static final int PORT_11 = 0x0b;
    public static final int PORT_12 = 0x0c;
    public static final int PORT_13 = 0x0d;

    public static final int FLAG_240 = 0xf0;
    public static final int FLAG_253 = 0xfd;

    public static final int FLAG_R1 = 1 << 0;
    public static final int FLAG_S2 = 1 << 1;
    public static final int FLAG_T4 = 1 << 2;
    public static final int FLAG_U8 = 1 << 3;

    /**
     * Created lazily in getInstance only while debugMode is 0, and otherwise returned as stored,
     * which may still be null. The Context from the first creating call is kept for all later
     * calls.
     */
    private static ModemController instance;
    private final TerminalProtocol transport;
    /**
     * Sets the reply capacity for exchangeCommand (2048 bytes including its 2-byte length prefix)
     * and for receive (2048 data bytes plus the prefix).
     */
    private final int bufferSize = 2048;

    /**
     * Used by pppLogin and exchangeCommand to fetch the PrinterConfig whose timeout they adjust.
     */
    private Context context;

    private ModemController(Context context) {
        transport = TerminalProtocol.getInstance(context);

        this.context = context;
    }

    /**
     * 获取实例
     * @return One instance 对象
     */
    public static ModemController getInstance(Context context) {
        if (StatusException.debugMode == 0) {
            if (instance == null) {
                instance = new ModemController(context);
            }
        }
        return instance;
    }

    /**
     * 复位Modem
     *
     * @throws ModemException 输出错误
     */
    public void reset() throws ModemException, IOException, StatusException, CommonException {
        try {
            CommandResult output = new CommandResult();

            // No payload is sent and no reply data is read, so an empty array serves as the
            // response buffer.
            transport.transceive(Command.MODEM_RESET, new byte[0], output, new byte[0]);

            if (output.code != RESULT_OK) {
                throw new ModemException(output.code);
            }
        } catch (ModemException e) {
            throw e;
        }
    }

    /**
     * 拨号
     *
     * @param param 拨号参数
     * @param number 拨号号码
     * @param mode 操作模式
     * @throws ModemException 输出错误
     */
    public void dial(DialParams param, String number, byte mode) throws ModemException, IOException, StatusException, CommonException {
        try {
            CommandResult output = new CommandResult();

            byte[] numberBytes = number.getBytes();
            // This fixed 10-byte block is sent only when param is null and debugMode is 0.
            // Otherwise param.toBytes() supplies the block.
            byte[] paramsBytes = new byte[]{0, 0, 20, 10, 70, 0x08, 0x02, 0x01, 0x06, 0};
            if (StatusException.debugMode != 0 || param != null) {
                paramsBytes = param.toBytes();
            }

            // The layout is parameter block, mode byte, one-byte number length, then the number's
            // bytes in the default charset. The default block with number "123" gives 15 bytes,
            // with the length byte at offset 11.
            byte[] request = new byte[paramsBytes.length + 1 + 1 + numberBytes.length];
            System.arraycopy(paramsBytes, 0, request, 0, paramsBytes.length);
            request[paramsBytes.length] = mode;
            request[paramsBytes.length + 1] = (byte) numberBytes.length;
            System.arraycopy(numberBytes, 0, request, paramsBytes.length + 2, numberBytes.length);

            transport.transceive(Command.MODEM_DIAL, request, output, new byte[0]);

            if (output.code != RESULT_OK) {
                throw new ModemException(output.code);
            }
        } catch (ModemException e) {
            throw e;
        }
    }

    /**
     * PPP登录
     *
     * @param username 用户名
     * @param password 密码
     * @param times 次数
     * @param timeout 超时时间
     * @throws NetException 登录失败时抛出
     */
    public void pppLogin(String username, String password, int times, int timeout) throws NetException, IOException, StatusException, CommonException {
        CommandResult output = new CommandResult();

        byte[] usernameBytes = username.getBytes();
        byte[] passwordBytes = password.getBytes();

        // The layout is username length, username, password length, password, then times and
        // timeout as 4-byte integers. "ab" and "xyz" give 15 bytes, with times at offset 7 and
        // timeout at 11.
        byte[] request = new byte[1 + usernameBytes.length + 1 + passwordBytes.length + 4 + 4];
        request[0] = (byte) usernameBytes.length;
        System.arraycopy(usernameBytes, 0, request, 1, usernameBytes.length);
        request[1 + usernameBytes.length] = (byte) passwordBytes.length;
        System.arraycopy(passwordBytes, 0, request, 1 + 1 + usernameBytes.length, passwordBytes.length);

        ByteUtils.writeInt(times, request, 1 + usernameBytes.length + 1 + passwordBytes.length);
        ByteUtils.writeInt(timeout, request, 1 + usernameBytes.length + 1 + passwordBytes.length + 4);

        PrinterConfig config = PrinterConfig.getInstance(context);
        int originTimeout = config.timeout;
        // The shared timeout is raised by the login timeout for this exchange only. The original
        // value is put back in the catch when an exception escapes, and again after a successful
        // code check.
        config.timeout += timeout;
        try {
            transport.transceive(Command.MODEM_PPP_LOGIN, request, output, new byte[0]);
            if (StatusException.debugMode != 0) {
                return;
            }
            if (output.code != RESULT_OK) {
                throw new NetException(output.code);
            }
        } catch (Throwable e) {
            config.timeout = originTimeout;
            throw e;
        }
        config.timeout = originTimeout;
    }

    /**
     * 发送数据
     *
     * @param data 待发送数据
     * @throws ModemException 输出错误
     */
    public void transmit(byte[] data) throws ModemException, IOException, StatusException, CommonException {
        try {
            CommandResult output = new CommandResult();

            byte[] request = new byte[2 + data.length];
            // The request is a 2-byte prefix holding data.length cast to short, followed by the
            // data. 5 data bytes give a 7-byte request.
            ByteUtils.writeShort((short) data.length, request, 0);
            System.arraycopy(data, 0, request, 2, data.length);

            transport.transceive(Command.MODEM_TXD, request, output, new byte[0]);

            if (output.code != RESULT_OK) {
                throw new ModemException(output.code);
            }
        } catch (ModemException e) {
            throw e;
        }
    }

    /**
     * 执行自定义指令
     *
     * @param command 自定义命令
     * @param timeout 超时时间
     * @throws ModemException 输出错误
     */
    public byte[] exchangeCommand(String command, int timeout) throws ModemException, IOException, StatusException, CommonException {
        CommandResult output = new CommandResult();

        byte[] commandBytes = command.getBytes();

        // The request is a one-byte command length, the command bytes, then timeout as a 2-byte
        // value, so timeout is cut to 16 bits.
        byte[] request = new byte[1 + commandBytes.length + 2];
        request[0] = (byte) commandBytes.length;
        System.arraycopy(commandBytes, 0, request, 1, commandBytes.length);
        ByteUtils.writeShort((short) timeout, request, 1 + commandBytes.length);

        PrinterConfig config = PrinterConfig.getInstance(context);
        int originTimeout = config.timeout;
        // The wait grows by ten times timeout, so timeout 3 adds 30. The finally block restores
        // the old value on every exit, including the return.
        config.timeout += timeout * 10;
        try {
            byte[] bytes = new byte[bufferSize];
            transport.transceive(Command.MODEM_EX_COMMAND, request, output, bytes);
            int length = output.code;
            if (StatusException.debugMode == 0) {
                if (output.code != RESULT_OK) {
                    throw new ModemException(output.code);
                }
                // The reply is a 2-byte length at offset 0 with data from offset 2, so at most
                // 2046 data bytes fit. With a nonzero debugMode the result code is used as the
                // length.
                length = ByteUtils.readShort(bytes, 0);
            }
            byte[] data = new byte[length];
            System.arraycopy(bytes, 2, data, 0, length);
            return data;
        } finally {
            config.timeout = originTimeout;
        }
    }

    /**
     * 查询Modem状态
     *
     * @return 状态码
     */
    public int check() throws IOException, StatusException, CommonException {
        CommandResult output = new CommandResult();

        // The code is the modem status itself, so error values are returned rather than thrown.
        transport.transceive(Command.MODEM_CHECK, new byte[0], output, new byte[0]);

        return output.code;
    }

    /**
     * 接收数据
     *
     * @throws ModemException 输出错误
     */
    public byte[] receive() throws ModemException, IOException, StatusException, CommonException {
        try {
            CommandResult output = new CommandResult();

            // Two extra bytes hold the length prefix so a full 2048-byte payload fits after it. A
            // reply length of 100 copies bytes 2 to 101.
            byte[] bytes = new byte[bufferSize + 2];
            transport.transceive(Command.MODEM_RXD, new byte[0], output, bytes);

            int length = output.code;
            if (StatusException.debugMode == 0) {
                if (output.code != RESULT_OK) {
                    throw new ModemException(output.code);
                }
                length = ByteUtils.readShort(bytes, 0);
            }
            byte[] data = new byte[length];
            System.arraycopy(bytes, 2, data, 0, length);

            return data;
        } catch (ModemException e) {
            throw e;
        }
    }

    /**
     * 异步模式下接收一个字节
     *
     * @return 接收到的字节
     * @throws ModemException 输出错误
     */
    public byte readByte() throws ModemException, IOException, StatusException, CommonException {
        try {
            CommandResult output = new CommandResult();

            byte[] buffer = new byte[1];
            transport.transceive(Command.MODEM_ASYNC_GET, new byte[0], output, buffer);
            // On success the single reply byte is returned. With a nonzero debugMode the low 8
            // bits of the result code are returned instead.
            if (StatusException.debugMode == 0) {
                if (output.code != RESULT_OK) {
                    throw new ModemException(output.code);
                }
                return buffer[0];
            }
            return (byte) output.code;
        } catch (ModemException e) {
            throw e;
        }
    }

    /**
     * 挂机
     * @throws ModemException 输出错误
     */
    public void onHook() throws ModemException, IOException, StatusException, CommonException {
        try {
            CommandResult output = new CommandResult();

            transport.transceive(Command.MODEM_ONHOOK, new byte[0], output, new byte[0]);

            if (output.code != RESULT_OK) {
                throw new ModemException(output.code);
            }
        } catch (ModemException e) {
            throw e;
        }
    }

    /**
     * @throws ModemException 输出错误
     */
    public void hangOff() throws ModemException, IOException, StatusException, CommonException {
        try {
            CommandResult output = new CommandResult();

            // Same exchange as onHook apart from the command sent, with no reply data expected.
            transport.transceive(Command.MODEM_HANGOFF, new byte[0], output, new byte[0]);

            if (output.code != RESULT_OK) {
                throw new ModemException(output.code);
            }
        } catch (ModemException e) {
            throw e;
        }
    }

    /**
     * PPP登出
     */
    public void pppLogout() throws IOException, StatusException, CommonException {
        CommandResult output = new CommandResult();

        // The result code is never examined, so only exceptions thrown by transceive reach the
        // caller.
        transport.transceive(Command.MODEM_PPP_LOGOUT, new byte[0], output, new byte[0]);
    }

    /**
     * 查询PPP连接状态
     * @return 状态码
     */
    public int pppCheck() throws IOException, StatusException, CommonException {
        CommandResult output = new CommandResult();

        // The PPP status code is returned as-is, with no exception on any value.
        transport.transceive(Command.MODEM_PPP_CHECK, new byte[0], output, new byte[0]);

        return output.code;
    }

}
