/*
 * Sends each contactless-entry command to the device as one request/response exchange. Each method
 * packs its arguments into a request byte array, which may be raw bytes, length-prefixed bytes or
 * a record's toBytes output. It sends that array through the transport SessionManager returns for
 * the held device, then reads any reply data back out of SessionManager.getBuffer(). Most methods
 * turn a nonzero result code into ClssException, while finalSelect returns the code to the caller.
 * A nonzero StatusException.debugMode makes finalSelect, getFinalSelectData and getErrorCode skip
 * their code checks or reply parsing.
 */
package app.wire;

import java.io.IOException;

public class ClssEntryCommands {

    /**
     * Passed to SessionManager.getTransport on every command, so all commands from one instance go
     * to the same device.
     */
    final SessionManager device;

    public ClssEntryCommands(SessionManager device) {
        this.device = device;
    }

    /**
     * 读取版本信息
     * @return 版本信息
     */
    public String readAppVersion() throws ClssException, IOException, StatusException, CommonException {
        CommandResult output = new CommandResult();

        SessionManager.getTransport(device).transceive(Command.CLSS_ENTRY_READ_VER_INFO, new byte[0], output, SessionManager.getBuffer());
        // The reply is a one-byte length followed by that many text bytes, decoded with the
        // platform default charset. For example, a reply starting 05 yields the string made from
        // bytes 1 to 5. On a nonzero code nothing is decoded and the code is carried by the
        // exception.
        if (output.code == 0) {
            return new String(SessionManager.getBuffer(), 1, SessionManager.getBuffer()[0]);
        }
        throw new ClssException(output.code);
    }

    /**
     * 设置非接触MC版本
     * @param version 版本
     */
    public void setMcVersion(int version) throws ClssException, IOException, StatusException, CommonException {
        CommandResult output = new CommandResult();

        byte[] buffer = new byte[1];
        // Only the low 8 bits of version are sent, so 256 goes out as 0.
        buffer[0] = (byte) version;

        SessionManager.getTransport(device).transceive(Command.CLSS_ENTRY_SET_MC_VERSION, buffer, output, SessionManager.getBuffer());

        if (output.code != 0) {
            throw new ClssException(output.code);
        }
    }

    /**
     * 选择应用
     * @param appNum 应用序号
     * @param method 处理方式
     */
    public void selectApp(int appNum, int method) throws ClssException, IOException, StatusException, CommonException {
        CommandResult output = new CommandResult();

        // The request is exactly two bytes, the application number and then the method, each cut
        // to its low 8 bits.
        byte[] buffer = new byte[2];
        buffer[0] = (byte) appNum;
        buffer[1] = (byte) method;

        SessionManager.getTransport(device).transceive(Command.CLSS_ENTRY_APPSLT, buffer, output, SessionManager.getBuffer());

        if (output.code != 0) {
            throw new ClssException(output.code);
        }
    }

    /**
     * 设置非接触预处理信息
     * @param pkg 所有结构请参考@link{@link PacketHeader}
     */
    public void setPreProcInfo(PacketHeader pkg) throws ClssException, IOException, StatusException, CommonException {
        CommandResult output = new CommandResult();

        // The record's own serialization is the whole request body, and only the result code is
        // examined.
        byte[] data = pkg.toBytes();

        SessionManager.getTransport(device).transceive(Command.CLSS_ENTRY_SET_PRE_PROC_INFO, data, output, SessionManager.getBuffer());

        if (output.code != 0) {
            throw new ClssException(output.code);
        }
    }

    /**
     * 非接触交易预处理
     * @param pkg 所有结构请参考@link{@link PreTransProc}
     */
    public void setPreTransProc(PreTransProc pkg) throws ClssException, IOException, StatusException, CommonException {
        CommandResult output = new CommandResult();

        byte[] data = pkg.toBytes();

        SessionManager.getTransport(device).transceive(Command.CLSS_ENTRY_PRE_TRANS_PROC, data, output, SessionManager.getBuffer());

        if (output.code != 0) {
            throw new ClssException(output.code);
        }
    }

    /**
     * 应用选择解锁某个应用
     * @param preTransProc 所有结构请参考@link{@link PreTransProc}
     * @param aidInfo 所有结构请参考@link{@link AidInfo}
     */
    public void selectUnlockApp(PreTransProc preTransProc, AidInfo aidInfo) throws ClssException, IOException, StatusException, CommonException {
        CommandResult output = new CommandResult();

        byte[] preTransProcBytes = preTransProc.toBytes();
        byte[] aidInfoBytes = aidInfo.toBytes();
        // The PreTransProc bytes are followed directly by the AidInfo bytes, with no separator or
        // length fields. A 20-byte record and a 10-byte record make a 30-byte request, with
        // AidInfo starting at offset 20.
        byte[] data = new byte[preTransProcBytes.length + aidInfoBytes.length];
        System.arraycopy(preTransProcBytes, 0, data, 0, preTransProcBytes.length);
        System.arraycopy(aidInfoBytes, 0, data, preTransProcBytes.length, aidInfoBytes.length);

        SessionManager.getTransport(device).transceive(Command.CLSS_ENTRY_APP_SELECT_UNLOCK_APP, data, output, SessionManager.getBuffer());

        if (output.code != 0) {
            throw new ClssException(output.code);
        }
    }

    /**
     * 删除部分AID列表
     * @param aidInfo AID信息
     */
    public void delAidList(byte[] aidInfo) throws ClssException, IOException, StatusException, CommonException {
        CommandResult output = new CommandResult();

        // The framing is a one-byte length prefix followed by the AID bytes. An empty array sends
        // the single byte 0, and a length above 255 wraps in the prefix while every byte is still
        // copied.
        byte[] buffer = new byte[1 + aidInfo.length];
        buffer[0] = (byte) aidInfo.length;
        System.arraycopy(aidInfo, 0, buffer, 1, aidInfo.length);

        SessionManager.getTransport(device).transceive(Command.CLSS_ENTRY_DEL_AID_LIST, buffer, output, SessionManager.getBuffer());

        if (output.code != 0) {
            throw new ClssException(output.code);
        }
    }

    /**
     * 新增非接触AID列表
     * @param aidInfo AID信息
     * @param LED 类型
     * @param autoMatch 自动匹配
     */
    public void addAidList(byte[] aidInfo, int LED, int autoMatch) throws ClssException, IOException, StatusException, CommonException {
        CommandResult output = new CommandResult();

        // The layout is length, AID bytes, LED byte, then autoMatch byte. A 7-byte AID with LED 1
        // and autoMatch 0 gives 10 bytes: 07, the seven AID bytes, 01, 00.
        byte[] buffer = new byte[1 + aidInfo.length + 1 + 1];
        buffer[0] = (byte) aidInfo.length;
        System.arraycopy(aidInfo, 0, buffer, 1, aidInfo.length);
        buffer[aidInfo.length + 1] = (byte) LED;
        buffer[aidInfo.length + 1 + 1] = (byte) autoMatch;

        SessionManager.getTransport(device).transceive(Command.CLSS_ENTRY_ADD_AID_LIST, buffer, output, SessionManager.getBuffer());

        if (output.code != 0) {
            throw new ClssException(output.code);
        }
    }

    /**
     * 删除全部非接触AID列表
     */
    public void delAllAidList() throws ClssException, IOException, StatusException, CommonException {
        CommandResult output = new CommandResult();

        SessionManager.getTransport(device).transceive(Command.CLSS_ENTRY_DEL_ALL_AID_LIST, new byte[0], output, SessionManager.getBuffer());

        if (output.code != 0) {
            throw new ClssException(output.code);
        }
    }

    /**
     * 删除部分非接触预处理信息
     * @param bytes 预处理信息
     */
    public void delPreProcInfo(byte[] bytes) throws ClssException, IOException, StatusException, CommonException {
        CommandResult output = new CommandResult();

        byte[] buffer = new byte[1 + bytes.length];
        buffer[0] = (byte) bytes.length;
        System.arraycopy(bytes, 0, buffer, 1, bytes.length);

        SessionManager.getTransport(device).transceive(Command.CLSS_ENTRY_DEL_PRE_PROC_INFO, buffer, output, SessionManager.getBuffer());

        if (output.code != 0) {
            throw new ClssException(output.code);
        }
    }

    /**
     * 非接触最终选择应用
     * @return 状态码
     */
    public int finalSelect(byte[] config) throws IOException, StatusException, CommonException {
        // The request is empty, so config serves only as an output. The result code is returned
        // instead of thrown, so the caller must check it.
        CommandResult output = new CommandResult();

        SessionManager.getTransport(device).transceive(Command.CLSS_ENTRY_FINAL_SELECT, new byte[0], output, SessionManager.getBuffer());

        if (StatusException.debugMode == 0) {
            // Only with debugMode 0 and a zero code, config[0] takes reply byte 0 and config[1..]
            // receives buffer[1]+1 bytes from reply offset 1. Those bytes are the length byte and
            // the data after it, so a reply 03 02 AA BB fills config with 03 02 AA BB. config must
            // hold at least buffer[1]+2 bytes, or arraycopy throws.
            if (output.code == 0) {
                config[0] = SessionManager.getBuffer()[0];
                System.arraycopy(SessionManager.getBuffer(), 1, config, 1, SessionManager.getBuffer()[1] + 1);
            }
        }

        return output.code;
    }

    /**
     * 删除全部非接触预处理信息
     */
    public void delAllPreProcInfo() throws ClssException, IOException, StatusException, CommonException {
        CommandResult output = new CommandResult();

        SessionManager.getTransport(device).transceive(Command.CLSS_ENTRY_DEL_ALL_PRE_PROC_INFO, new byte[0], output, SessionManager.getBuffer());

        if (output.code != 0) {
            throw new ClssException(output.code);
        }
    }

    /**
     * 删除非接触当前候选应用
     */
    public void delCurCandApp() throws ClssException, IOException, StatusException, CommonException {
        CommandResult output = new CommandResult();

        SessionManager.getTransport(device).transceive(Command.CLSS_ENTRY_DEL_CUR_CAND_APP, new byte[0], output, SessionManager.getBuffer());

        if (output.code != 0) {
            throw new ClssException(output.code);
        }
    }

    /**
     * 获取非接触预处理标志
     * @return 预处理标志
     */
    public ConfigRecord getPreProcInterFlag() throws ClssException, IOException, StatusException, CommonException {
        CommandResult output = new CommandResult();

        SessionManager.getTransport(device).transceive(Command.CLSS_ENTRY_GET_PRE_PROC_INTER_FLG, new byte[0], output, SessionManager.getBuffer());

        if (output.code != 0) {
            throw new ClssException(output.code);
        }

        // fromBytes receives the whole response buffer, so ConfigRecord's own layout decides how
        // many bytes it consumes. It runs only after the code check has passed.
        ConfigRecord config = new ConfigRecord();
        config.fromBytes(SessionManager.getBuffer());

        return config;
    }

    /**
     * 获取最终选择应用信息
     * @return 最终选择应用信息
     */
    public byte[] getFinalSelectData() throws ClssException, IOException, StatusException, CommonException {
        CommandResult output = new CommandResult();

        SessionManager.getTransport(device).transceive(Command.CLSS_ENTRY_GET_FINAL_SELECT_DATA, new byte[0], output, SessionManager.getBuffer());

        // When debugMode is nonzero, the result code itself is used as the data length and no
        // exception is raised.
        int length = output.code;
        if (StatusException.debugMode == 0) {
            if (output.code != 0) {
                throw new ClssException(output.code);
            }
            // The reply is a 4-byte length at offset 0 followed by the data at offset 4. A length
            // of 12 copies buffer bytes 4 to 15.
            length = ByteUtils.readInt(SessionManager.getBuffer(), 0);
        }
        byte[] selectData = new byte[length];
        System.arraycopy(SessionManager.getBuffer(), 4, selectData, 0, length);

        return selectData;
    }

    /**
     * 获取错误码
     * @return 错误码
     */
    public int getErrorCode() throws ClssException, IOException, StatusException, CommonException {
        CommandResult output = new CommandResult();

        SessionManager.getTransport(device).transceive(Command.CLSS_ENTRY_GET_ERROR_CODE, new byte[0], output, SessionManager.getBuffer());

        if (StatusException.debugMode == 0) {
            if (output.code != 0) {
                throw new ClssException(output.code);
            }
            // On success the 4-byte integer at the start of the reply is returned, not the result
            // code. With a nonzero debugMode the raw result code is returned instead.
            return ByteUtils.readInt(SessionManager.getBuffer(), 0);
        }
        return output.code;
    }

}
