/*
 * Sends single device commands through the shared TerminalProtocol and turns each reply into a
 * return value or an exception. Each command method passes a request, a fresh CommandResult and a
 * fixed-size reply buffer to transceive, and most then turn a nonzero result.code into
 * PrinterException. exchangeData and calcCmac instead raise CommonException for codes that
 * CommonException.isRetryable accepts. When StatusException.debugMode is nonzero, several methods
 * take a separate branch that throws or returns a different value. exchangeData alone splits its
 * input into chunks, and reboot and clearCache also close the Bluetooth connection.
 */
package app.wire;

import android.content.Context;

import java.io.IOException;

/**
 * DeviceCommands - 设备命令操作类
 * 提供设备操作功能
 * 
 * 主要功能：
 * 1. 设备基本信息操作（版本信息、终端信息等）
 * 2. 设备状态控制（休眠、重启等）
 * 3. 设备时间设置
 * 4. 设备设置（蜂鸣器、随机数等）
 * 5. 设备缓存管理
 * 
 * 使用单例模式实现
 */
public class DeviceCommands {

    /**
     * Values for the mode byte that beepWithDuration sends first.
     */
    public static final byte MODE_OFF = 0;
    public static final byte MODE_ON = 1;
    public static final byte MODE_BLINK = 2;
    
    // 设备命令实例
    private static DeviceCommands instance;
    // 传输层实例
    private final TerminalProtocol transport;
    // 上下文
    private Context context;
    
    // 常量定义
    private static final int BUFFER_SIZE = 1024; // 缓冲区大小
    /**
     * Size of the reply buffer given to each exchangeData chunk, while BUFFER_SIZE above caps how
     * many input bytes one chunk carries.
     */
    private static final int LARGE_BUFFER_SIZE = 4096; // 大缓冲区大小
    
    /**
     * 私有构造函数
     * 初始化传输层实例和上下文
     */
    private DeviceCommands(Context context) {
        // The transport is fetched once here, so this object keeps the TerminalProtocol instance
        // obtained with the context from its first creation.
        this.transport = TerminalProtocol.getInstance(context);
        // Kept only for clearCache, which uses it to look up the Bluetooth connection.
        this.context = context;
    }
    
    /**
     * 获取DeviceCommands实例
     * 非调试模式下按需创建单例
     * 
     * @return DeviceCommands实例
     */
    public static DeviceCommands getInstance(Context context) {
        DeviceCommands result = instance;
        // With debugMode at 0 the instance is created on the first call and reused afterwards, and
        // the context passed on later calls is ignored. With debugMode nonzero the method returns
        // whatever instance already exists, which is null if none was created before.
        if (StatusException.debugMode == 0) {
            if (result == null) {
                instance = new DeviceCommands(context);
            }
            result = instance;
        }
        return result;
    }

    /**
     * 按指定模式和时长发送BASE_BEEF命令
     * 
     * @param mode 模式（MODE_OFF、MODE_ON或MODE_BLINK）
     * @param duration 时长（按高低字节发送）
     * @throws IOException 输入输出异常
     * @throws StatusException 状态异常
     * @throws CommonException 设备异常
     * @throws PrinterException 打印机异常（若结果码非0时抛出）
     */
    public void beepWithDuration(byte mode, int duration) 
            throws PrinterException, IOException, StatusException, CommonException {

        // duration is split into a high and a low byte. For example, 300 gives 300 / 256 = 1 and
        // 300 % 256 = 44, so the payload is {mode, 0x01, 0x2C}. Only values from 0 to 65535 come
        // through intact, since a larger quotient is cut to one byte by the cast.
        byte[] data = {
                mode,
                (byte) (duration / 256),
                (byte) (duration % 256),
        };
        CommandResult result = new CommandResult();
        try {
            // No reply data is expected, so an empty buffer is passed and only result.code is
            // checked.
            transport.transceive(Command.BASE_BEEF, data, result, new byte[0]);
            
            if(result.code != 0){
                throw new PrinterException(result.code);
            }
        } catch (PrinterException e) {
            throw e;
        }
    }

    /**
     * 设置设备日期和时间
     * 通过传入时间字符串设置系统时间
     * 
     * @param time 时间字符串（十六进制格式）
     * @throws IOException 输入输出异常
     * @throws StatusException 状态异常
     * @throws CommonException 设备异常
     * @throws PrinterException 打印机异常（若结果码非0时抛出）
     */
    public void setDateTime(String time) 
            throws PrinterException, IOException, StatusException, CommonException
    {
        // 创建命令结果对象
        CommandResult result = new CommandResult();
        
        // 将十六进制字符串转换为字节数组
        byte[] request = ByteUtils.hexToBytes(time);
        
        // 设置新的日期和时间
        try {
            // The request is whatever ByteUtils.hexToBytes makes of the string; no length or
            // format check happens in this method.
            transport.transceive(Command.BASE_SET_DATETIME, request, result, new byte[0]);
            
            if(result.code != 0){
                throw new PrinterException(result.code);
            }
        } catch (PrinterException e) {
            throw e;
        }
    }
    /**
     * 发送PING命令测试连接状态
     * 用于检测设备是否可以正常通信
     * 
     * @return 测试结果（true表示成功，false表示失败）
     */
    public boolean ping() {
        // 创建命令结果对象
        CommandResult result = new CommandResult();
        // Success means only that no exception was thrown. result.code is not examined, so a reply
        // carrying an error code still gives true, while any exception, not only IOException, is
        // printed and gives false.
        try {
            // 执行PING命令
            transport.transceive(Command.BASE_PING, new byte[0], result, new byte[0]);
            return true;
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 分块发送数据并执行数据交换命令
     * 
     * @param modifyFlag 修改标志
     * @param input 输入数据
     * @return 最后一次返回的数据，如果设备未返回数据则返回null
     * @throws IOException 输入输出异常，当通信过程中出现错误时抛出
     * @throws StatusException 状态异常
     * @throws CommonException 设备异常，当错误码可重试时抛出
     * @throws PrinterException 打印机异常，当命令执行失败时抛出
     */
    public byte[] exchangeData(final byte modifyFlag, byte[] input)
            throws PrinterException, IOException, StatusException, CommonException
    {
        // 总输入数据长度
        int totalLength = input.length;
        // 当前偏移量
        int offset = 0;
        // 剩余数据长度  
        int remainingLength = totalLength;
        // 操作结果数据
        byte[] result = null;

        // 循环处理所有数据（调试模式下只发送一次）
        while (remainingLength > 0 || StatusException.debugMode != 0)
        {
            // 计算本次处理的数据长度，最大不超过BUFFER_SIZE
            int chunkLength = remainingLength > BUFFER_SIZE
                    ? ((StatusException.debugMode != 0) ? remainingLength : BUFFER_SIZE)
                    : remainingLength;

            // 创建本次处理的数据包
            byte[] packet = new byte[13 + chunkLength];
            // Each packet is a 13-byte header followed by the chunk: byte 0 holds the flag, then
            // ints at offsets 1, 5 and 9 hold the total length, this chunk's start offset and its
            // length. For example, 2500 input bytes go out as chunks of 1024, 1024 and 452 at
            // offsets 0, 1024 and 2048, each carrying total 2500.
            packet[0] = modifyFlag;   // 修改标志
            ByteUtils.writeInt(totalLength, packet, 1);
            ByteUtils.writeInt(offset, packet, 5);
            ByteUtils.writeInt(chunkLength, packet, 9);
            System.arraycopy(input, offset, packet, 13, chunkLength);

            // 执行数据交换命令
            CommandResult cmdResult = new CommandResult();
            // Each chunk gets its own 4096-byte reply buffer, and only the first dataLen bytes of
            // it are kept below.
            byte[] response = new byte[LARGE_BUFFER_SIZE];

            try {
                // The return value is used as the number of reply bytes placed in response.
                int dataLen = transport.transceive(Command.CMD_EXCHANGE_DATA, packet, cmdResult, response);

                // 调试模式下：结果码为0抛出PrinterException，否则抛出CommonException
                if (StatusException.debugMode != 0) {
                    // In debug mode the loop condition stays true however much input remains, and
                    // the chunk above covers all remaining input in one packet. This branch then
                    // throws after the first send, so exactly one transceive happens and the
                    // method never returns normally, even for empty input.
                    if (cmdResult.code == 0) {
                        throw new PrinterException(cmdResult.code);
                    }
                    throw new CommonException(cmdResult.code);
                }
                
                // 检查命令执行状态
                if (cmdResult.code != 0) {
                    // A failing code ends the transfer at this chunk, and the chunks already sent
                    // are not resent. Calling the method again starts over from offset 0.
                    boolean isRetryable = CommonException.isRetryable(cmdResult.code);
                    if (isRetryable) {
                        throw new CommonException(cmdResult.code);
                    } else {
                        throw new PrinterException(cmdResult.code);
                    }
                }
                
                // 处理本次返回的数据
                if (dataLen > 0) {
                    // Only the latest non-empty reply is kept, because each one replaces the
                    // previous. Data returned for earlier chunks is dropped, and if no chunk
                    // returned data the method returns null.
                    byte[] chunk = new byte[dataLen];
                    System.arraycopy(response, 0, chunk, 0, dataLen);
                    result = chunk;
                }
                
                // 更新偏移量和剩余数据量
                offset += chunkLength;
                // The offset and remainder advance only after a chunk succeeds. With empty input
                // and debugMode at 0 the loop never runs, nothing is sent, and null is returned.
                remainingLength -= chunkLength;
            } catch (PrinterException e) {
                throw e;
            }
        }

        return result;
    }

    /**
     * Sends the input after a two-byte length prefix written by ByteUtils.writeShort, and returns
     * the 8-byte reply buffer when the code is 0. A nonzero code becomes CommonException when
     * retryable and PrinterException otherwise. In debug mode the method always throws:
     * PrinterException for code 0 and CommonException for any other code.
     */
    public byte[] calcCmac(byte[] input) throws PrinterException, IOException, StatusException, CommonException {
        byte[] request = new byte[input.length+2];
        ByteUtils.writeShort((short)input.length, request,0);
        System.arraycopy(input, 0, request, 2, input.length);
        CommandResult result = new CommandResult();
        // The reply buffer is fixed at 8 bytes and returned whole, and the received length is not
        // checked.
        byte[] data = new byte[8];
        // 处理命令执行状态
        try{
            transport.transceive(Command.CMD_CALC_CMAC, request, result, data);

            if(StatusException.debugMode == 0){
                if (result.code == 0) {
                    // 如果操作成功，返回计算出的CMAC
                    return data;
                }
                boolean isRetryable = CommonException.isRetryable(result.code);
                if (isRetryable) {
                    throw new CommonException(result.code);
                } else {
                    throw new PrinterException(result.code);
                }
            }
            // 调试模式下：结果码为0抛出PrinterException，否则抛出CommonException
            if (result.code == 0) {
                throw new PrinterException(result.code);
            }
            throw new CommonException(result.code);
        }catch (PrinterException e) {
            throw e;
        }
    }

    /**
     * 蜂鸣器控制
     * 启动设备的蜂鸣器
     * 
     * @throws IOException 输入输出异常
     * @throws StatusException 状态异常
     * @throws CommonException 设备异常
     * @throws PrinterException 打印机异常（若结果码非0时抛出）
     */
    public void beep() 
            throws PrinterException, IOException, StatusException, CommonException
    {
        // 创建命令结果对象
        CommandResult result = new CommandResult();

        // 发送蜂鸣命令
        try {
            // Sends an empty request with an empty reply buffer, so only result.code decides the
            // outcome.
            transport.transceive(Command.BASE_BEEP, new byte[0], result, new byte[0]);
            
            if(result.code != 0){
                throw new PrinterException(result.code);
            }
        } catch (PrinterException e) {
            throw e;
        }
    }

    /**
     * 设置设备进入休眠状态
     * 发送休眠命令
     * 
     * @throws IOException 输入输出异常
     * @throws StatusException 状态异常
     * @throws CommonException 设备异常
     * @throws PrinterException 打印机异常（若结果码非0时抛出）
     */
    public void sleep()
            throws PrinterException, IOException, StatusException, CommonException
    {
        // 创建命令结果对象
        CommandResult result = new CommandResult();

        // 发送休眠命令
        try {
            // Same pattern as beep: empty request, empty reply buffer, and a nonzero code becomes
            // PrinterException.
            transport.transceive(Command.BASE_SLEEP, new byte[0], result, new byte[0]);
            
            if(result.code != 0){
                throw new PrinterException(result.code);
            }
        } catch (PrinterException e) {
            throw e;
        }
    }

    /**
     * 获取设备日期和时间
     * 通过发送获取日期时间命令，从设备读取当前系统时间
     * 
     * @return 当前系统时间字符串（十六进制格式）
     * @throws IOException 输入输出异常，当通信过程中出现错误时抛出
     * @throws StatusException 状态异常
     * @throws CommonException 设备异常
     * @throws PrinterException 打印机异常，当命令执行结果码不为0时抛出
     */
    public String getDateTime()
            throws PrinterException, IOException, StatusException, CommonException
    {
        // 创建命令结果对象，用于存储命令执行结果
        CommandResult result = new CommandResult();
        // 创建缓冲区用于存储返回的时间数据
        byte[] data = new byte[7];

        // The whole 7-byte buffer is passed to ByteUtils.bytesToHex afterwards, whatever number of
        // bytes the device actually returned.
        try {
            // 发送获取日期时间命令
            transport.transceive(Command.BASE_GET_DATETIME, new byte[0], result, data);
            
            if(result.code != 0){
                throw new PrinterException(result.code);
            }
        }catch (PrinterException e) {
            throw e;
        }
        // 将字节数组转换为十六进制字符串并返回
        return ByteUtils.bytesToHex(data);
    }

    /**
     * 读取设备序列号
     * 获取设备的序列号标识
     * 
     * @return 设备序列号字符串
     * @throws IOException 输入输出异常
     * @throws StatusException 状态异常
     * @throws CommonException 设备异常
     * @throws PrinterException 打印机异常（若结果码非0时抛出）
     */
    public String readSn() 
            throws PrinterException, IOException, StatusException, CommonException
    {
        // 创建序列号缓冲区
        byte[] data = new byte[33];
        // 创建命令结果对象
        CommandResult result = new CommandResult();
        // 设置默认返回值为空字符串
        String sn = "";

        // 发送读取序列号命令
        try {
            transport.transceive(Command.BASE_READ_SN, new byte[0], result, data);
            
            // 处理命令执行状态
            if (StatusException.debugMode == 0) {
                // Byte 0 of the reply is the string length and the text follows from byte 1,
                // decoded with the platform default charset. For example, data[0] = 10 yields the
                // characters in data[1] through data[10]. A length above 32, or a negative byte,
                // makes the String constructor throw IndexOutOfBoundsException.
                if (result.code == 0) {
                    // 如果操作成功，使用从索引1开始的数据部分（索引0存放长度）转换为字符串
                    sn = new String(data, 1, data[0]);
                }else {
                    throw new PrinterException(result.code);
                }
            } else {
                // In debug mode the reply is discarded and PrinterException is thrown even for
                // code 0.
                throw new PrinterException(result.code);
            }
        } catch (PrinterException e) {
            throw e;
        }

        return sn;
    }

    /**
     * 读取设备扩展序列号
     * 获取设备的扩展序列号标识
     * 
     * @return 设备扩展序列号字符串
     * @throws IOException 输入输出异常
     * @throws StatusException 状态异常
     * @throws CommonException 设备异常
     * @throws PrinterException 打印机异常（若结果码非0时抛出）
     */
    public String readExSn() 
            throws PrinterException, IOException, StatusException, CommonException
    {
        // 创建扩展序列号缓冲区
        byte[] data = new byte[33];
        // 创建命令结果对象
        CommandResult result = new CommandResult();
        // 设置默认返回值为空字符串
        String sn = "";

        // 发送读取扩展序列号命令
        try {
            transport.transceive(Command.BASE_READ_EXSN, new byte[0], result, data);
            
            // 处理命令执行状态
            if (StatusException.debugMode == 0) {
                // Same layout as readSn: the length is in byte 0, followed by at most 32 bytes of
                // text, and debug mode always throws.
                if (result.code == 0) {
                    // 如果操作成功，使用从索引1开始的数据部分（索引0存放长度）转换为字符串
                    sn = new String(data, 1, data[0]);
                } else {
                    throw new PrinterException(result.code);
                }
            } else {
                throw new PrinterException(result.code);
            }
        } catch (PrinterException e) {
            throw e;
        }

        return sn;
    }

    /**
     * 重启设备
     * 执行设备重启操作并清除缓存
     * 
     * @throws IOException 输入输出异常
     * @throws StatusException 状态异常
     * @throws CommonException 设备异常
     * @throws PrinterException 打印机异常（若结果码非0时抛出）
     */
    public void reboot()
            throws PrinterException, IOException, StatusException, CommonException
    {
        // 创建命令结果对象
        CommandResult result = new CommandResult();

        // 发送重启命令
        try {
            transport.transceive(Command.BASE_REBOOT, new byte[0], result, new byte[0]);
            
            // 清除缓存
            clearCache();

            // clearCache has already run by this point, so the Bluetooth connection is closed even
            // when the device reports a failure code.
            if(result.code != 0){
                throw new PrinterException(result.code);
            }
        } catch (PrinterException e) {
            throw e;
        }
    }

    /**
     * 获取设备随机数
     * 请求设备返回8字节的随机数
     * 
     * @return 随机数字节数组（8字节）
     * @throws IOException 输入输出异常
     * @throws StatusException 状态异常
     * @throws CommonException 设备异常
     * @throws PrinterException 打印机异常（若结果码非0或返回长度不符时抛出）
     */
    public byte[] getRandom()
            throws PrinterException, IOException, StatusException, CommonException
    {
        // 创建随机数缓冲区（8字节）
        byte[] data = new byte[8];
        // 发送获取随机数命令并获取返回数据长度

        // 创建命令结果对象
        CommandResult result = new CommandResult();

        int len = transport.transceive(Command.BASE_GET_RANDOM, new byte[0], result, data);
        // With debugMode at 0 both checks must pass. For example, a 6-byte reply with code 0 still
        // throws PrinterException carrying code 0, because len must equal 8.
        if (StatusException.debugMode == 0) {
            // 处理返回结果：成功则返回随机数，失败则抛出异常
            if (len == 8) 
            {
                if (result.code == 0) {
                    // 成功时返回完整的随机数数组
                    return data;
                }
            }
            throw new PrinterException(result.code);
        }
        // 调试模式下，返回长度为0时返回随机数数组
        if (len == 0) {
            // In debug mode the method succeeds only when the reply length is 0; any other length
            // throws PrinterException.
            return data;
        }
        throw new PrinterException(result.code);
    }

    /**
     * 读取电池电量状态
     * 从设备获取当前电池电量
     * 
     * @return 电池电量（整数）
     * @throws IOException 输入输出异常
     * @throws StatusException 状态异常
     * @throws CommonException 设备异常
     * @throws PrinterException 打印机异常（若结果码非0时抛出）
     */
    public int getBatteryLevel() 
            throws PrinterException, IOException, StatusException, CommonException
    {
        // 创建电池电量缓冲区
        byte[] data = new byte[1];
        // 创建命令结果对象
        CommandResult result = new CommandResult();

        // 发送读取电池电量命令
        try {
            transport.transceive(Command.BASE_BATTERY_CHECK, new byte[0], result, data);
            
            // 处理命令执行状态
            if (StatusException.debugMode == 0) {
                // The byte is signed, so a reading above 127 comes back negative; for example,
                // 0xC8 gives -56 rather than 200.
                if (result.code == 0) {
                    // 将字节转换为整数电量
                    return (int) data[0];
                }else {
                    throw new PrinterException(result.code);
                }
            }
            // In debug mode the result code is returned in place of a battery reading, and no
            // exception is thrown for a nonzero code.
            return result.code;
        } catch (PrinterException e) {
            throw e;
        }
    }

    /**
     * 读取设备版本信息
     * 从设备获取版本信息数据
     * 
     * @return 包含版本信息的8字节数组
     * @throws IOException 输入输出异常，当通信过程中出现错误时抛出
     * @throws StatusException 状态异常
     * @throws CommonException 设备异常
     * @throws PrinterException 打印机异常，当命令执行结果码不为0时抛出
     */
    public byte[] readVersionInfo()
            throws PrinterException, IOException, StatusException, CommonException
    {
        // 创建版本信息缓冲区（8字节）
        byte[] data = new byte[8];
        // 创建命令结果对象
        CommandResult result = new CommandResult();

        // 发送读取版本信息命令
        try {
            transport.transceive(Command.BASE_READ_VER_INFO, new byte[0], result, data);
            
            // 处理命令执行状态
            if (result.code != 0) {
                throw new PrinterException(result.code);
            }
        } catch (PrinterException e) {
            throw e;
        }

        // The full 8-byte buffer is returned, whatever number of bytes the device replied with.
        return data;
    }

    /**
     * 读取终端信息
     * 从设备获取终端信息数据
     * 
     * @return 包含终端信息的30字节数组
     * @throws IOException 输入输出异常，当通信过程中出现错误时抛出
     * @throws StatusException 状态异常
     * @throws CommonException 设备异常
     * @throws PrinterException 打印机异常，当命令执行结果码不为0时抛出
     */
    public byte[] readTermInfo() 
            throws PrinterException, IOException, StatusException, CommonException
    {
        // 创建终端信息缓冲区（30字节）
        byte[] data = new byte[30];
        // 创建命令结果对象
        CommandResult result = new CommandResult();

        // 发送读取终端信息命令
        try {
            transport.transceive(Command.BASE_READ_TERM_INFO, new byte[0], result, data);
            
            // 处理命令执行状态
            if (result.code != 0) {
                throw new PrinterException(result.code);
            }
        } catch (PrinterException e) {
            throw e;
        }

        // The full 30-byte buffer is returned, whatever number of bytes the device replied with.
        return data;
    }

    /**
     * 清除设备缓存
     * 断开蓝牙连接
     */
    public void clearCache() {
        // Only the Bluetooth connection is affected. It is looked up with the context stored when
        // this object was created.
        BluetoothConnection connection = BluetoothConnection.getInstance(this.context);
        connection.disconnect();
    }

}
