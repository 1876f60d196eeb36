/*
 * Implements a framed, acknowledged request/response exchange with a payment terminal over a
 * Bluetooth connection. transceive sends a request through awaitAck, which builds frames with
 * sendFrame. It then calls receiveFrame repeatedly until the reply whose code bytes match the
 * request arrives. Frames with first code byte -80 that arrive meanwhile are callback requests
 * from the terminal; dispatchCommand serves them through the registered CardChannel and returns
 * the result with awaitAck. The connection, printer configuration (whose timeout field paces the
 * reads), callback channel and command-code cache are static and shared by every caller of the
 * singleton.
 */
package app.wire;

import android.content.Context;

import java.io.IOException;

/**
 * Every piece of state is static, so the single instance and all its callers share one port, one
 * settings object and one callback channel; transceive is synchronized so only one exchange uses
 * them at a time.
 */
public class TerminalProtocol {

    private static final byte FRAME_START = 0x02;

    private static final byte NAK_BYTE = 0x15;

    private static final byte ACK_BYTE = 0x06;

    /**
     * Header bytes before the payload: start byte, two command code bytes and two length bytes, so
     * the payload starts at index 5 and one checksum byte follows it.
     */
    private static final int HEADER_SIZE = 5;

    /**
     * Milliseconds added to the shared read timeout by callback 218 and removed again by callback
     * 222.
     */
    private static final int TIMEOUT_STEP = 60000;

    /**
     * Created on the first getInstance call; later calls return it and ignore their Context.
     */
    private static TerminalProtocol instance;

    private static final String logTag = decode("");

    private static final String[] stringTable = decryptStrings();

    /**
     * Set by the constructor and used for every write, read, input flush, connect and disconnect
     * in this class.
     */
    private static BluetoothConnection port;

    /**
     * Its timeout field is read by the connection layer and is raised, lowered and restored here
     * around each exchange and by callbacks.
     */
    private static PrinterConfig settings;

    /**
     * Receiver of callback requests, set through setDevice; each callback case checks it for null
     * and answers with a fixed result code when it is absent.
     */
    private static CardChannel device;

    /**
     * Cache filled by the first buildCodeMap call, indexed by Command ordinal.
     */
    private static int[] codeMap;

    static boolean busy;

    private TerminalProtocol(Context context) {
        port = BluetoothConnection.getInstance(context);
        settings = PrinterConfig.getInstance(context);
    }

    /**
     * The first Context passed in decides which connection and settings objects the shared statics
     * point to.
     */
    public static TerminalProtocol getInstance(Context context) {
        if (instance == null) {
            instance = new TerminalProtocol(context);
        }
        return instance;
    }

    /**
     * XOR of length bytes starting at offset, so byte order does not matter; for example 0x01,
     * 0x02, 0x03 give 0x01^0x02 = 0x03, then 0x03^0x03 = 0x00. Both sendFrame and receiveFrame
     * apply it from index 1, covering code, length and payload bytes but not the start byte.
     */
    private byte xorChecksum(byte[] data, int offset, int length) {
        byte checksum = 0;
        for (int index = 0; index < length; index++) {
            checksum ^= data[offset + index];
        }
        return checksum;
    }

    // Frame layout: start byte, two command code bytes, two length bytes, payload, XOR checksum
    private void sendFrame(Command command, byte[] payload) throws IOException {
        // Only the first two bytes of the encoded command are used; they fill the two code
        // positions of the header.
        byte[] encoded = FrameCodec.encode(command);
        // Header plus payload plus one checksum byte; a 300-byte payload gives a 306-byte frame.
        byte[] frame = new byte[HEADER_SIZE + 1 + payload.length];
        frame[0] = FRAME_START;
        frame[1] = encoded[0];
        frame[2] = encoded[1];
        // Payload length is written high byte first: 300 gives frame[3] = 1 and frame[4] = 44,
        // since 1 * 256 + 44 = 300.
        frame[3] = (byte) (payload.length / 256);
        frame[4] = (byte) (payload.length % 256);
        System.arraycopy(payload, 0, frame, HEADER_SIZE, payload.length);
        // Covers the four bytes from index 1 to 4 plus the payload, so for 300 payload bytes it
        // spans indices 1 to 304, and the checksum lands at index 305.
        int contentLength = payload.length + HEADER_SIZE - 1;
        frame[payload.length + HEADER_SIZE] = xorChecksum(frame, 1, contentLength);
        AppLogger.logInfo(logTag, new StringBuilder(
                stringTable[12]
        ).append(command).append(stringTable[11]).append(ByteUtils.hexDump(frame, 0, frame.length)).toString());
        // The frame is logged before it is written, so a log entry exists even when the write
        // throws IOException.
        port.write(frame);
    }

    /**
     * Builds the table that dispatchCommand switches on, turning a Command into a fixed integer
     * code; the cases dispatchCommand handles are 216 to 225 and 232. Commands left unset keep the
     * default 0 and so fall through to dispatchCommand's default branch.
     */
    static int[] buildCodeMap() {
        if (codeMap != null) {
            return codeMap;
        }
        // One slot per enum constant, so any ordinal returned by Command.values() indexes within
        // range.
        int[] map = new int[Command.values().length];
        try {
            // Each assignment sits in its own try so that a constant absent from the Command enum
            // at run time skips only its own entry instead of stopping the table build.
            map[Command.BASE_BATTERY_CHECK.ordinal()] = 34;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.BASE_BEEF.ordinal()] = 37;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.BASE_BEEP.ordinal()] = 26;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.BASE_GET_DATETIME.ordinal()] = 28;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.BASE_GET_RANDOM.ordinal()] = 33;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.BASE_PING.ordinal()] = 31;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.BASE_READ_EXSN.ordinal()] = 30;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.BASE_READ_SN.ordinal()] = 29;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.BASE_READ_TERM_INFO.ordinal()] = 36;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.BASE_READ_VER_INFO.ordinal()] = 35;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.BASE_REBOOT.ordinal()] = 32;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.BASE_SET_DATETIME.ordinal()] = 27;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.BASE_SLEEP.ordinal()] = 38;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_ENTRY_ADD_AID_LIST.ordinal()] = 145;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_ENTRY_APP_SELECT_UNLOCK_APP.ordinal()] = 157;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_ENTRY_APPSLT.ordinal()] = 152;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_ENTRY_DEL_AID_LIST.ordinal()] = 146;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_ENTRY_DEL_ALL_AID_LIST.ordinal()] = 147;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_ENTRY_DEL_ALL_PRE_PROC_INFO.ordinal()] = 150;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_ENTRY_DEL_CUR_CAND_APP.ordinal()] = 154;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_ENTRY_DEL_PRE_PROC_INFO.ordinal()] = 149;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_ENTRY_FINAL_SELECT.ordinal()] = 153;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_ENTRY_GET_ERROR_CODE.ordinal()] = 158;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_ENTRY_GET_FINAL_SELECT_DATA.ordinal()] = 156;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_ENTRY_GET_PRE_PROC_INTER_FLG.ordinal()] = 155;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_ENTRY_PRE_TRANS_PROC.ordinal()] = 151;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_ENTRY_READ_VER_INFO.ordinal()] = 144;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_ENTRY_SET_MC_VERSION.ordinal()] = 159;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_ENTRY_SET_PRE_PROC_INFO.ordinal()] = 148;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_INTEGRATE_DELETE_ALL_AID.ordinal()] = 194;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_INTEGRATE_DELETE_ALL_CAPK.ordinal()] = 192;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_INTEGRATE_DELETE_ONE_AID.ordinal()] = 195;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_INTEGRATE_DELETE_ONE_CAPK.ordinal()] = 193;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_INTEGRATE_DOWNLOAD_APP.ordinal()] = 186;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_INTEGRATE_DOWNLOAD_CAPK.ordinal()] = 185;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_INTEGRATE_DOWNLOAD_MC_AID_PARAM.ordinal()] = 190;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_INTEGRATE_DOWNLOAD_MC_READER_PARAM.ordinal()] = 189;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_INTEGRATE_DOWNLOAD_MC_TERM_CONFIG.ordinal()] = 191;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_INTEGRATE_DOWNLOAD_VISA_AID_PARAM.ordinal()] = 188;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_INTEGRATE_DOWNLOAD_VISA_READER_PARAM.ordinal()] = 187;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_INTEGRATE_GET_TLV.ordinal()] = 202;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_INTEGRATE_SET_TLV.ordinal()] = 201;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_INTEGRATE_TRANS_CANCEL.ordinal()] = 197;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_INTEGRATE_TRANS_INIT.ordinal()] = 196;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_INTEGRATE_TRANS_START.ordinal()] = 199;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_INTEGRATE_TRASN_WAVE_FINISH.ordinal()] = 200;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_INTEGRATE_WAIT_CARD_STATUS.ordinal()] = 198;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_PBOC_ADD_CAPK.ordinal()] = 167;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_PBOC_ADD_REVOC_LIST.ordinal()] = 171;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_PBOC_CARD_AUTH.ordinal()] = 177;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_PBOC_DEL_ALL_CAPK.ordinal()] = 170;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_PBOC_DEL_ALL_REVOC_LIST.ordinal()] = 173;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_PBOC_DEL_CAPK.ordinal()] = 168;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_PBOC_DEL_REVOC_LIST.ordinal()] = 172;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_PBOC_GET_CAPK.ordinal()] = 169;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_PBOC_GET_CVM_TYPE.ordinal()] = 178;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_PBOC_GET_DATA_CMD.ordinal()] = 183;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_PBOC_GET_GPO_DATA.ordinal()] = 181;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_PBOC_GET_READER_PARAM.ordinal()] = 164;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_PBOC_GET_TLV_DATA.ordinal()] = 161;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_PBOC_GET_TRACK1_MAP_DATA.ordinal()] = 179;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_PBOC_GET_TRACK2_MAP_DATA.ordinal()] = 180;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_PBOC_PROC_TRANS.ordinal()] = 176;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_PBOC_PROC_TRANS_UNLOCK_APP.ordinal()] = 184;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_PBOC_READ_VER_INFO.ordinal()] = 160;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_PBOC_RESEND_LAST_CMD.ordinal()] = 182;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_PBOC_SET_AID_PARAM.ordinal()] = 166;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_PBOC_SET_EMV_UNKNOWN_TLV_DATA.ordinal()] = 163;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_PBOC_SET_FINAL_SELECT_DATA.ordinal()] = 174;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_PBOC_SET_READER_PARAM.ordinal()] = 165;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_PBOC_SET_TLV_DATA.ordinal()] = 162;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CLSS_PBOC_SET_TRANS_DATA.ordinal()] = 175;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CMD_CALC_CMAC.ordinal()] = 215;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.CMD_EXCHANGE_DATA.ordinal()] = 214;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_ADD_APP.ordinal()] = 100;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_ADD_CAPK.ordinal()] = 96;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_ADD_ICC_TAG.ordinal()] = 94;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_ADD_REVOC_LIST.ordinal()] = 106;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_APP_SELECT.ordinal()] = 110;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_APP_SELECT_FOR_LOG.ordinal()] = 114;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_CALLBACK_ADVICE_PROC.ordinal()] = 221;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_CALLBACK_CAND_APP_SEL.ordinal()] = 232;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_CALLBACK_CERT_VERIFY.ordinal()] = 224;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_CALLBACK_GET_HOLDER_PWD.ordinal()] = 218;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_CALLBACK_ICC_ISO_COMMAND.ordinal()] = 227;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_CALLBACK_INPUT_AMOUNT.ordinal()] = 217;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_CALLBACK_ONLINE_PROC.ordinal()] = 220;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_CALLBACK_PED_VERIFY_CIPHER_PIN.ordinal()] = 229;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_CALLBACK_PED_VERIFY_PLAIN_PIN.ordinal()] = 228;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_CALLBACK_PICC_ISO_COMMAND.ordinal()] = 226;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_CALLBACK_REFER_PROC.ordinal()] = 219;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_CALLBACK_SET_PARAM.ordinal()] = 225;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_CALLBACK_SM2_VERIFY.ordinal()] = 230;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_CALLBACK_SM3.ordinal()] = 231;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_CALLBACK_UNKNOWN_TLV_DATA.ordinal()] = 223;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_CALLBACK_VERIFY_PIN_OK.ordinal()] = 222;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_CALLBACK_WAIT_APP_SEL.ordinal()] = 216;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_CARD_AUTH.ordinal()] = 112;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_CHECK_CAPK.ordinal()] = 99;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_CLEAR_TRANS_LOG.ordinal()] = 93;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_COMPLETE_TRANS.ordinal()] = 122;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_DEL_ALL_APP.ordinal()] = 130;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_DEL_ALL_CAPK.ordinal()] = 129;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_DEL_ALL_REVOC_LIST.ordinal()] = 108;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_DEL_APP.ordinal()] = 102;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_DEL_CAPK.ordinal()] = 97;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_DEL_REVOC_LIST.ordinal()] = 107;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_GET_APP.ordinal()] = 101;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_GET_CAPK.ordinal()] = 98;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_GET_CARD_ECB_BALANCE.ordinal()] = 120;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_GET_FINAL_APP_PARA.ordinal()] = 103;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_GET_LABEL_LIST.ordinal()] = 105;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_GET_LOG_DATA.ordinal()] = 131;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_GET_LOG_ITEM.ordinal()] = 116;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_GET_MCK_PARAM.ordinal()] = 117;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_GET_PARAM.ordinal()] = 86;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_GET_SCRIPT_RESULT.ordinal()] = 90;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_GET_SINGLE_LOAD_LOG_ITEM.ordinal()] = 127;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_GET_TLV_DATA.ordinal()] = 88;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_INIT_TLV_DATA.ordinal()] = 109;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_MOD_FINAL_APP_PARA.ordinal()] = 104;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_PROC_TRANS.ordinal()] = 113;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_READ_ALL_LOAD_LOGS.ordinal()] = 128;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_READ_APP_DATA.ordinal()] = 111;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_READ_LOG_RECORD.ordinal()] = 115;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_READ_SINGLE_LOAD_LOG.ordinal()] = 126;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_READ_VER_INFO.ordinal()] = 92;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_SET_AMOUNT.ordinal()] = 125;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_SET_CONFIG_FLAG.ordinal()] = 123;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_SET_MCK_PARAM.ordinal()] = 118;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_SET_PARAM.ordinal()] = 87;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_SET_PCI_MODE_PARAM.ordinal()] = 91;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_SET_SCRIPT_PROC_METHOD.ordinal()] = 95;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_SET_TLV_DATA.ordinal()] = 89;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_SET_TM_ECP_PARAM.ordinal()] = 119;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_START_TRANS.ordinal()] = 121;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.EMV_SWITCH_CLSS.ordinal()] = 124;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.ICC_AUTO_RESP.ordinal()] = 46;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.ICC_CLOSE.ordinal()] = 45;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.ICC_DETECT.ordinal()] = 48;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.ICC_INIT.ordinal()] = 44;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.ICC_ISOCOMMAND.ordinal()] = 47;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.KBD_BACKLIGHT.ordinal()] = 72;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.KBD_CHECK.ordinal()] = 74;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.KBD_FLUSH.ordinal()] = 68;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.KBD_GET_HZ_STRING.ordinal()] = 71;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.KBD_GET_KEY.ordinal()] = 69;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.KBD_GET_STRING.ordinal()] = 70;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.KBD_HIT.ordinal()] = 76;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.KBD_LOCK.ordinal()] = 73;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.KBD_MUTE.ordinal()] = 75;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.LCD_BACKLIGHT.ordinal()] = 67;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.LCD_CLS.ordinal()] = 61;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.LCD_GET_TEXT_BY_ID.ordinal()] = 63;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.LCD_PROCESS_IMAGE.ordinal()] = 66;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.LCD_SET_TEXT_BY_ID.ordinal()] = 64;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.LCD_SHOW_TEXT.ordinal()] = 62;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.LCD_SHOW_TEXT_BY_ID.ordinal()] = 65;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.MODEM_ASYNC_GET.ordinal()] = 137;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.MODEM_CHECK.ordinal()] = 134;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.MODEM_DIAL.ordinal()] = 133;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.MODEM_EX_COMMAND.ordinal()] = 140;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.MODEM_HANGOFF.ordinal()] = 139;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.MODEM_ONHOOK.ordinal()] = 138;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.MODEM_PPP_CHECK.ordinal()] = 143;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.MODEM_PPP_LOGIN.ordinal()] = 141;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.MODEM_PPP_LOGOUT.ordinal()] = 142;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.MODEM_RESET.ordinal()] = 132;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.MODEM_RXD.ordinal()] = 136;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.MODEM_TXD.ordinal()] = 135;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.MSR_CLOSE.ordinal()] = 40;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.MSR_IS_SWIPED.ordinal()] = 42;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.MSR_OPEN.ordinal()] = 39;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.MSR_READ.ordinal()] = 43;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.MSR_RESET.ordinal()] = 41;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.NET_CLOSE_SOCKET.ordinal()] = 209;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.NET_CONNECT.ordinal()] = 204;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.NET_DEVGET.ordinal()] = 211;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.NET_DNS_RESOLVE.ordinal()] = 212;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.NET_IOCTL.ordinal()] = 210;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.NET_PING.ordinal()] = 213;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.NET_RECV.ordinal()] = 207;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.NET_RECVFROM.ordinal()] = 208;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.NET_SEND.ordinal()] = 205;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.NET_SENDTO.ordinal()] = 206;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.NET_SOCKET.ordinal()] = 203;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PED_DUKPT_DES.ordinal()] = 18;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PED_DUKPT_GET_KSN.ordinal()] = 19;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PED_DUKPT_GET_MAC.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PED_DUKPT_GET_PIN.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PED_DUKPT_INCREASE_KSN.ordinal()] = 20;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PED_ERASE.ordinal()] = 12;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PED_GET_KCV.ordinal()] = 11;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PED_GET_VER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PED_ICC_VERIFY_CIPHER_PIN.ordinal()] = 10;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PED_ICC_VERIFY_PLAIN_PIN.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PED_INJECT_KEY.ordinal()] = 15;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PED_MS_CALC_DES.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PED_MS_GET_MAC.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PED_MS_GET_PIN.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PED_RSA_RECOVER.ordinal()] = 17;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PED_SET_FUNCKEY.ordinal()] = 14;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PED_SET_KEY_TAG.ordinal()] = 13;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PED_WRITE_KEY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PED_WRITE_RSA_KEY.ordinal()] = 16;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PED_WRITE_TIK.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PICC_CLOSE.ordinal()] = 54;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PICC_DETECT.ordinal()] = 51;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PICC_INIT_FELICA.ordinal()] = 60;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PICC_ISOCOMMAND.ordinal()] = 52;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PICC_LIGHT.ordinal()] = 59;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PICC_M1_AUTH.ordinal()] = 55;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PICC_M1_OPERATE.ordinal()] = 58;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PICC_M1_READ_BLOCK.ordinal()] = 56;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PICC_M1_WRITE_BLOCK.ordinal()] = 57;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PICC_OPEN.ordinal()] = 49;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PICC_REMOVE.ordinal()] = 53;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PICC_SETUP.ordinal()] = 50;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PORT_CLOSE.ordinal()] = 22;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PORT_OPEN.ordinal()] = 21;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PORT_RECV.ordinal()] = 25;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PORT_RESET.ordinal()] = 23;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PORT_SEND.ordinal()] = 24;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PRN_FEED.ordinal()] = 83;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PRN_GET_STATUS.ordinal()] = 80;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PRN_IMAGE.ordinal()] = 82;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PRN_RESET.ordinal()] = 84;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PRN_SET_GRAY.ordinal()] = 79;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PRN_SET_INDENT.ordinal()] = 78;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PRN_SET_SPACES.ordinal()] = 77;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PRN_START.ordinal()] = 85;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[Command.PRN_STR.ordinal()] = 81;
        } catch (NoSuchFieldError e) {
        }
        // Stored only after every entry is set, so later calls return the completed table without
        // rebuilding it.
        codeMap = map;
        return map;
    }

    // Serves a callback request sent by the terminal and acknowledges it with the result
    private void dispatchCommand(Command command, byte[] data) throws StatusException, IOException, CommonException {
        AppLogger.logWarning(logTag, stringTable[23]);
        // Default reply of four bytes holding only the result code at offset 0; cases that return
        // data replace it with a larger array that keeps those first four bytes free for the code.
        byte[] response = new byte[4];
        // Looks up the switch code by ordinal; a callback with no mapped code yields 0 and ends in
        // the default branch.
        int cmd = buildCodeMap()[command.ordinal()];
        int result = 0;
        switch (cmd) {
            case 232: {
                // Request layout: byte 0 is a type, byte 1 an entry count, and fixed-size entries
                // follow from offset 2.
                byte type = data[0];
                byte count = data[1];
                // Entry size comes from serializing a freshly built entry, so parsing follows
                // whatever length ResponseBlockEntry.toBytes produces.
                int entryLength = new ResponseBlockEntry().toBytes().length;
                // Rejects a negative count or entries reaching past the data before the array is
                // sized, so parse never reads out of bounds.
                checkEntries(data, count, entryLength);
                ResponseBlockEntry[] entries = new ResponseBlockEntry[count];
                AppLogger.logInfo(logTag, new StringBuilder(
                        stringTable[31]
                ).append(type).append(stringTable[27]).append(count).append(stringTable[24]).append(entryLength).toString());
                for (int index = 0; index < count; index++) {
                    entries[index] = new ResponseBlockEntry();
                    // Entry i starts after the two leading bytes; with 10-byte entries the third
                    // entry (index 2) starts at 2 * 10 + 2 = 22.
                    entries[index].parse(data, index * entryLength + 2);
                }
                // Result -7 reports a missing channel to the terminal instead of failing the
                // exchange.
                if (device == null) {
                    result = -7;
                } else {
                    result = device.transmitEntries(type, count, entries);
                }
                AppLogger.logInfo(logTag, new StringBuilder(
                        stringTable[30]
                ).append(result).toString());
                break;
            }
            case 216: {
                // Same layout and bounds check as case 232, but with StatusBlock entries passed to
                // transmitBlocks; the type byte is widened to int, so values at or above 0x80
                // arrive negative.
                int type = data[0];
                byte count = data[1];
                int entryLength = new StatusBlock().toBytes().length;
                checkEntries(data, count, entryLength);
                StatusBlock[] blocks = new StatusBlock[count];
                AppLogger.logInfo(logTag, new StringBuilder(
                        stringTable[31]
                ).append(type).append(stringTable[27]).append(count).append(stringTable[24]).append(entryLength).toString());
                for (int index = 0; index < count; index++) {
                    blocks[index] = new StatusBlock();
                    blocks[index].parse(data, index * entryLength + 2);
                }
                if (device == null) {
                    result = -7;
                } else {
                    result = device.transmitBlocks(type, count, blocks);
                }
                AppLogger.logInfo(logTag, new StringBuilder(
                        stringTable[26]
                ).append(result).toString());
                break;
            }
            case 217: {
                // A first byte of 1 asks for two numeric values instead of one; any other value
                // asks for one.
                boolean twoValues = data[0] == 1;
                String[] values = new String[2];
                if (twoValues) {
                    // The second slot is seeded with a non-null string only when two values are
                    // requested; listNames may replace either slot.
                    values[1] = "";
                }
                if (device == null) {
                    result = -7;
                } else {
                    result = device.listNames(values);
                }
                AppLogger.logInfo(logTag, new StringBuilder(
                        stringTable[17]
                ).append(result).toString());
                // On a nonzero result the four-byte default reply is kept, carrying only the
                // result code.
                if (result == 0) {
                    int value;
                    if (twoValues) {
                        // Twelve bytes: result at 0, first value at 4, second value at 8. With one
                        // value the reply is eight bytes.
                        response = new byte[12];
                        if (values[1] == null) {
                            AppLogger.logWarning(logTag, stringTable[16]);
                            value = 0;
                        } else {
                            try {
                                // A slot left null or holding text that is not a decimal integer
                                // is sent as 0 instead of aborting the callback.
                                value = Integer.parseInt(values[1]);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                AppLogger.logError(logTag, stringTable[13]);
                                value = 0;
                            }
                        }
                        ByteUtils.writeInt(value, response, 8);
                    } else {
                        response = new byte[8];
                    }
                    if (values[0] == null) {
                        AppLogger.logWarning(logTag, stringTable[15]);
                        value = 0;
                    } else {
                        try {
                            value = Integer.parseInt(values[0]);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            AppLogger.logError(logTag, stringTable[25]);
                            value = 0;
                        }
                    }
                    // The first value always goes to offset 4, whichever reply size was chosen.
                    ByteUtils.writeInt(value, response, 4);
                }
                break;
            }
            case 218: {
                // Only mode 2 carries the three extra bytes; for other modes they are passed to
                // transmit as zero.
                byte mode = data[0];
                byte first = 0;
                byte second = 0;
                byte third = 0;
                if (mode == 2) {
                    first = data[1];
                    second = data[2];
                    third = data[3];
                    // With mode 2 and the first and third bytes zero, the read timeout grows by
                    // 60000 ms. This affects the remaining reads of the current transceive call
                    // until its finally block restores the saved value.
                    if (first == 0 && third == 0) {
                        settings.timeout += TIMEOUT_STEP;
                        AppLogger.logInfo(logTag, new StringBuilder(
                                stringTable[14]
                        ).append(settings.timeout).toString());
                    }
                }
                if (device == null) {
                    result = -7;
                } else {
                    result = device.transmit(mode, first, second, third);
                }
                AppLogger.logInfo(logTag, new StringBuilder(
                        stringTable[28]
                ).append(result).toString());
                break;
            }
            case 219: {
                // Unlike most cases, a missing channel answers with result 2.
                if (device == null) {
                    result = 2;
                } else {
                    result = device.getStatus();
                }
                AppLogger.logInfo(logTag, new StringBuilder(
                        stringTable[19]
                ).append(result).toString());
                break;
            }
            case 220: {
                // Output buffers for initialize: a 2-byte header, a length-prefixed block whose
                // first byte is its length (up to 9 data bytes), and two blocks that each start
                // with a 4-byte length read by ByteUtils.readInt.
                byte[] header = new byte[2];
                byte[] lengthPrefixed = new byte[10];
                byte[] firstBlock = new byte[20];
                byte[] secondBlock = new byte[304];
                if (device == null) {
                    // A missing channel answers with result 3.
                    result = 3;
                } else {
                    result = device.initialize(header, lengthPrefixed, firstBlock, secondBlock);
                }
                AppLogger.logInfo(logTag, new StringBuilder(
                        stringTable[29]
                ).append(result).toString());
                if (result == 0) {
                    // Reply layout: result at 0, header at 4, the length byte and its data at 6,
                    // then each block with its 4-byte length. For example, prefixedLength 3,
                    // firstLength 8 and secondLength 16 give firstOffset 10, secondOffset 10 + 4 +
                    // 8 = 22 and a 22 + 4 + 16 = 42-byte reply.
                    byte prefixedLength = lengthPrefixed[0];
                    int firstLength = ByteUtils.readInt(firstBlock, 0);
                    int secondLength = ByteUtils.readInt(secondBlock, 0);
                    int firstOffset = prefixedLength + 7;
                    int secondOffset = firstOffset + 4 + firstLength;
                    response = new byte[secondOffset + 4 + secondLength];
                    System.arraycopy(header, 0, response, 4, 2);
                    System.arraycopy(lengthPrefixed, 0, response, 6, prefixedLength + 1);
                    System.arraycopy(firstBlock, 0, response, firstOffset, firstLength + 4);
                    System.arraycopy(secondBlock, 0, response, secondOffset, secondLength + 4);
                } else {
                    // A failed initialize still answers with a fixed 15-byte reply, of which only
                    // the result code at offset 0 is filled.
                    response = new byte[15];
                }
                break;
            }
            case 221: {
                // No value comes back from processAdvice, so the result stays 0 whether or not a
                // channel is set.
                if (device != null) {
                    device.processAdvice();
                }
                break;
            }
            case 222: {
                if (device != null) {
                    // Undoes the extension made by callback 218, but only while the timeout is
                    // above 60000 ms, so repeated calls cannot push it below that level.
                    device.close();
                    if (settings.timeout > 60000) {
                        settings.timeout -= TIMEOUT_STEP;
                        AppLogger.logInfo(logTag, new StringBuilder(
                                stringTable[18]
                        ).append(settings.timeout).toString());
                    }
                }
                // Reports success even when no channel is set.
                result = 0;
                break;
            }
            case 223: {
                // Request layout: a two-byte tag at 0 and a four-byte value length at 2.
                short tag = ByteUtils.readShort(data, 0);
                int length = ByteUtils.readInt(data, 2);
                // The reply carries a 4-byte result code and must fit the two-byte frame length
                if (length < 0 || length > 0xFFFF - 4) {
                    throw new StatusException(-4);
                }
                // The buffer is sized by the requested length and handed to the channel to fill;
                // its content goes back only when the result is 0.
                byte[] value = new byte[length];
                if (device == null) {
                    result = -1;
                } else {
                    result = device.writeData(tag, length, value);
                }
                AppLogger.logInfo(logTag, new StringBuilder(
                        stringTable[32]
                ).append(result).toString());
                if (result == 0) {
                    // Reply is the result code followed by the filled buffer, so length 10 gives a
                    // 14-byte reply.
                    response = new byte[length + 4];
                    System.arraycopy(value, 0, response, 4, length);
                }
                break;
            }
            case 224: {
                // Only the channel's return value is sent back; a missing channel answers -1.
                if (device == null) {
                    result = -1;
                } else {
                    result = device.getCount();
                }
                AppLogger.logInfo(logTag, new StringBuilder(
                        stringTable[21]
                ).append(result).toString());
                break;
            }
            case 225: {
                // Same pattern as case 224, using getLength.
                if (device == null) {
                    result = -1;
                } else {
                    result = device.getLength();
                }
                AppLogger.logInfo(logTag, new StringBuilder(
                        stringTable[20]
                ).append(result).toString());
                break;
            }
            default:
                // Any callback code without a case stops the exchange with an unchecked exception
                // naming the command.
                throw new RuntimeException(new StringBuilder(stringTable[22]).append(command).append("").toString());
        }
        // Every case ends here: the result overwrites the first four bytes of the reply, which
        // goes back under the callback's own command code and must be acknowledged by the
        // terminal.
        ByteUtils.writeInt(result, response, 0);
        awaitAck(command, response);
    }

    /**
     * Widening to long keeps count * entryLength from overflowing int. Subtracting 2 accounts for
     * the type and count bytes. Example: count 3 with 10-byte entries needs data.length of at
     * least 32. Because callers pass a byte, a count byte of 0xC8 arrives as -56 and is rejected.
     */
    private static void checkEntries(byte[] data, int count, int entryLength) throws StatusException {
        if (count < 0 || (long) count * entryLength > data.length - 2L) {
            throw new StatusException(-4);
        }
    }

    // Sends the frame and waits for ACK, resending on NAK or missing reply
    private void awaitAck(Command command, byte[] payload) throws StatusException, IOException {
        // Clears pending input before the first send, so a leftover byte is not read as the answer
        // to this frame.
        port.clearInput();
        byte[] reply = new byte[1];
        boolean acked = false;
        // Up to five sends, counting retry down from 4 to 0; the first attempt logs at info level
        // and resends log as warnings with the remaining attempt number.
        for (int retry = 4; retry >= 0; retry--) {
            if (retry < 4) {
                AppLogger.logWarning(logTag, new StringBuilder(
                        stringTable[10]
                ).append(retry + 1).toString());
            } else {
                AppLogger.logInfo(logTag, new StringBuilder(
                        stringTable[7]
                ).append(retry + 1).toString());
            }
            sendFrame(command, payload);
            AppLogger.logInfo(logTag, stringTable[9]);
            // A read that does not return exactly one byte leads to another send of the same frame
            // without a NAK-specific log.
            if (port.read(reply, 0, 1) != 1) {
                continue;
            }
            // A NAK triggers a resend while attempts remain; a NAK on the last attempt fails with
            // -2.
            if (reply[0] == NAK_BYTE) {
                AppLogger.logWarning(logTag, stringTable[6]);
                if (retry > 0) {
                    continue;
                }
                throw new StatusException(-2);
            }
            // Any byte other than ACK or NAK ends the exchange at once with -4; it is not retried.
            if (reply[0] != ACK_BYTE) {
                AppLogger.logWarning(logTag, new StringBuilder(
                        stringTable[8]
                ).append(ByteUtils.toHexString(reply, 0, 1)).toString());
                throw new StatusException(-4);
            }
            acked = true;
            break;
        }
        // Reached only when none of the five reads returned a byte, which is reported as an I/O
        // failure instead of a status code.
        if (!acked) {
            throw new IOException(stringTable[5]);
        }
    }

    /**
     * Runs one full command exchange and returns the number of reply data bytes copied into
     * response. The reply's result code is stored in outcome through setCode. The response array
     * also receives callback payloads, so callers get only the bytes of the final reply.
     */
    public synchronized int transceive(Command command, byte[] request, CommandResult outcome, byte[] response) throws StatusException, IOException, CommonException {
        // Saved so that the short acknowledgement timeout, and any change made by callbacks, is
        // undone by the finally block whatever happens.
        int savedTimeout = settings.timeout;
        AppLogger.logInfo(logTag, stringTable[1]);
        port.connect();
        try {
            // The ACK wait uses a 2000 ms timeout; the reply reads then go back to the configured
            // value.
            settings.timeout = 2000;
            awaitAck(command, request);
            settings.timeout = savedTimeout;
            // Resets the frame code fields so values left by an earlier exchange cannot end the
            // loop before any frame is read.
            outcome.extraA = 0;
            outcome.extraB = -1;
            byte[] expected = FrameCodec.encode(command);
            int length = 0;
            // Callback requests from the terminal are served until the reply to this command arrives
            while (outcome.extraA != expected[0] || outcome.extraB != expected[1]) {
                length = receiveFrame(command, outcome, response);
                // A frame whose first code byte is -80 is a callback: its command is rebuilt from
                // the two code bytes and served with the payload just copied into response, and
                // dispatchCommand sends the answer before the next frame is read.
                if (outcome.extraA == -80) {
                    Command callback = FrameCodec.decode(new byte[]{-80, outcome.extraB});
                    dispatchCommand(callback, response);
                }
            }
            AppLogger.logInfo(logTag, new StringBuilder(
                    stringTable[3]
            ).append(command).append(stringTable[2]).toString());
            // Length from the final receiveFrame call, which for reply frames excludes the
            // four-byte result code.
            return length;
        } catch (StatusException e) {
            AppLogger.logError(logTag, stringTable[0]);
            // Only StatusException and IOException drop the connection before being rethrown.
            port.disconnect();
            throw e;
        } catch (IOException e) {
            AppLogger.logError(logTag, stringTable[4]);
            port.disconnect();
            throw e;
        } finally {
            settings.timeout = savedTimeout;
        }
    }

    /**
     * Reads one frame through a small state machine: header, then payload, then checksum. It
     * checks the start byte, code bytes and checksum, copies the payload into respData and records
     * the code bytes in outcome. A failed frame is answered with NAK and read again, and an
     * accepted frame is answered with ACK.
     */
    private int receiveFrame(Command command, CommandResult outcome, byte[] respData) throws StatusException, IOException {
        AppLogger.logInfo(logTag, stringTable[38]);
        // Room for a 5-byte header, a 4-byte result code and a checksum byte around
        // respData.length data bytes; respData 100 allows a 104-byte payload of which 100 are
        // copied.
        byte[] buffer = new byte[respData.length + 10];
        // Decided once per call from the request's code; callback frames are accepted only when
        // FrameCodec reports support for that code.
        boolean callbackAllowed = FrameCodec.supportsCallback(FrameCodec.encode(command));
        int dataLength = 0;
        boolean received = false;
        // Five attempts; retry is decremented on each pass, including passes that end with
        // continue attempts.
        int retry = 5;
        attempts:
        while (retry-- > 0) {
            AppLogger.logInfo(logTag, new StringBuilder(
                    stringTable[50]
            ).append(retry + 1).toString());
            dataLength = 0;
            try {
                // Each attempt starts again from the header, discarding any partial frame.
                ReceiveState state = ReceiveState.STATE_INITIAL;
                while (true) {
                    AppLogger.logInfo(logTag, new StringBuilder(
                            stringTable[39]
                    ).append(state.toString()).toString());
                    if (state == ReceiveState.STATE_INITIAL) {
                        int read = port.read(buffer, 0, HEADER_SIZE);
                        // Nothing arrived within a short timeout: retry without NAK
                        if (read == 0 && settings.timeout < 10000) {
                            continue attempts;
                        }
                        if (read != HEADER_SIZE) {
                            throw new StatusException(-3);
                        }
                        // A missing start byte fails the frame with -4, which leads to a NAK and a
                        // new attempt while attempts remain.
                        if (buffer[0] != FRAME_START) {
                            AppLogger.logError(logTag, new StringBuilder(
                                    stringTable[33]
                            ).append(ByteUtils.hexDump(buffer, 0, 3)).toString());
                            throw new StatusException(-4);
                        }
                        // Reply frames (-112 or -111) must carry the request's second code byte,
                        // so a reply meant for another command is rejected.
                        if (buffer[1] == -112 || buffer[1] == -111) {
                            if (buffer[2] != FrameCodec.encode(command)[1]) {
                                AppLogger.logError(logTag, new StringBuilder(
                                        stringTable[33]
                                ).append(ByteUtils.hexDump(buffer, 0, 3)).toString());
                                throw new StatusException(-4);
                            }
                        } else if (buffer[1] == -80) {
                            // Callback frames are refused for commands that do not support them.
                            if (!callbackAllowed) {
                                AppLogger.logError(logTag, new StringBuilder(
                                        stringTable[49]
                                ).append(command).toString());
                                throw new StatusException(-4);
                            }
                        } else {
                            AppLogger.logError(logTag, new StringBuilder(
                                    stringTable[33]
                            ).append(ByteUtils.hexDump(buffer, 0, 3)).toString());
                            throw new StatusException(-4);
                        }
                        // Two-byte length from bytes 3 and 4, read with ByteUtils.readShort.
                        dataLength = ByteUtils.readShort(buffer, 3);
                        state = ReceiveState.STATE_LEN_RECVED;
                        continue;
                    }
                    if (state == ReceiveState.STATE_LEN_RECVED) {
                        // A reply must hold at least its four-byte result code.
                        if ((buffer[1] == -112 || buffer[1] == -111) && dataLength < 4) {
                            AppLogger.logWarning(logTag, new StringBuilder(
                                    stringTable[36]
                            ).append(dataLength).toString());
                            throw new StatusException(-3);
                        }
                        AppLogger.logInfo(logTag, new StringBuilder(
                                stringTable[40]
                        ).append(dataLength).append(stringTable[45]).toString());
                        // The first test keeps the payload and checksum inside buffer; the second
                        // keeps a callback payload, which is copied whole, inside respData. Reply
                        // payloads need no second test because they lose four bytes when copied.
                        if (dataLength > buffer.length - HEADER_SIZE - 1 || (buffer[1] == -80 && dataLength > respData.length)) {
                            AppLogger.logError(logTag, new StringBuilder(
                                    stringTable[37]
                            ).append(dataLength).append(stringTable[35]).append(dataLength - HEADER_SIZE - 1).append(stringTable[41]).toString());
                            throw new StatusException(-4);
                        }
                        // A short payload read fails with -3 and leads to a NAK and a new attempt.
                        int read = port.read(buffer, HEADER_SIZE, dataLength);
                        if (read != dataLength) {
                            AppLogger.logWarning(logTag, new StringBuilder(
                                    stringTable[46]
                            ).append(read).append(stringTable[48]).append(dataLength).toString());
                            throw new StatusException(-3);
                        }
                        state = ReceiveState.STATE_DATA_RECVED;
                        continue;
                    }
                    // Guard for a state value the loop does not handle.
                    if (state != ReceiveState.STATE_DATA_RECVED) {
                        throw new RuntimeException(stringTable[42]);
                    }
                    // The checksum byte follows the payload directly at index dataLength + 5.
                    if (port.read(buffer, dataLength + HEADER_SIZE, 1) != 1) {
                        throw new StatusException(-3);
                    }
                    // Recomputes the XOR over the same span sendFrame covers, the four header
                    // bytes after the start byte plus the payload, and compares it with the
                    // received byte; a mismatch fails with -5.
                    int lrc = xorChecksum(buffer, 1, dataLength + 4);
                    int lrcPos = dataLength + HEADER_SIZE;
                    if (buffer[lrcPos] != lrc) {
                        AppLogger.logInfo(logTag, new StringBuilder(
                                stringTable[51]
                        ).append(lrc).append(stringTable[43]).append(buffer[lrcPos]).toString());
                        throw new StatusException(-5);
                    }
                    if (buffer[1] == -112 || buffer[1] == -111) {
                        // Reply data starts with a 4-byte result code
                        outcome.setCode(ByteUtils.readInt(buffer, 5));
                        System.arraycopy(buffer, 9, respData, 0, dataLength - 4);
                    } else {
                        // Callback payloads have no result code and are copied from index 5 in
                        // full.
                        System.arraycopy(buffer, 5, respData, 0, dataLength);
                    }
                    // These two bytes are what transceive compares with the expected code and what
                    // it uses to rebuild a callback command.
                    outcome.extraA = buffer[1];
                    outcome.extraB = buffer[2];
                    AppLogger.logInfo(logTag, stringTable[52]);
                    AppLogger.logInfo(logTag, new StringBuilder(
                            stringTable[34]
                    ).append(ByteUtils.hexDump(buffer, 0, lrcPos + 1)).toString());
                    received = true;
                    break attempts;
                }
            } catch (StatusException e) {
                // While attempts remain, pending input is discarded and a NAK asks the terminal to
                // resend the frame; on the last attempt the StatusException is rethrown without a
                // NAK.
                if (retry != 0) {
                    AppLogger.logError(logTag, stringTable[47]);
                    port.clearInput();
                    port.write(new byte[]{NAK_BYTE});
                    continue;
                }
                AppLogger.logError(logTag, stringTable[44]);
                throw e;
            }
        }
        // Reached when every attempt ended through the quiet empty-read path.
        if (!received) {
            throw new StatusException(-3);
        }
        // ACK is sent only after the whole frame has passed every check.
        port.write(new byte[]{ACK_BYTE});
        // For replies the returned count excludes the four-byte result code, matching the bytes
        // copied into respData.
        if (buffer[1] == -112 || buffer[1] == -111) {
            return dataLength - 4;
        }
        return dataLength;
    }

    /**
     * Replaces the shared callback receiver for every user of this class; passing null makes each
     * callback answer with its fixed missing-channel result.
     */
    public void setDevice(CardChannel channel) {
        device = channel;
    }

    /**
     * Runs once during class initialization to build stringTable, whose 53 entries, indices 0 to
     * 52, are used by position in the log and error messages.
     */
    private static String[] decryptStrings() {
        String[] encrypted = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", ""
        };
        String[] decrypted = new String[encrypted.length];
        // Entries are decoded in order, so each index in stringTable holds the decoded form of the
        // entry at the same position.
        for (int index = 0; index < encrypted.length; index++) {
            decrypted[index] = decode(encrypted[index]);
        }
        return decrypted;
    }

    /**
     * XORs each character with a mask chosen by its position modulo 5 from a fixed five-value
     * cycle. XOR is its own inverse, so applying the same routine to its output returns the input.
     */
    private static String decode(String encrypted) {
        char[] chars = encrypted.toCharArray();
        int charIndex = 0;
        while (charIndex < chars.length) {
            int mask;
            // The mask repeats every five characters: positions 0, 5, 10 and so on share one mask,
            // and positions 1, 6, 11 share the next.
            switch (charIndex % 5) {
                case 0:
                    mask = 48;
                    break;
                case 1:
                    mask = 13;
                    break;
                case 2:
                    mask = 62;
                    break;
                case 3:
                    mask = 6;
                    break;
                default:
                    mask = 5;
                    break;
            }
            // Only the low bits covered by the mask change, so the string keeps its length.
            chars[charIndex] = (char) (chars[charIndex] ^ mask);
            charIndex++;
        }
        // Decoded strings are interned, so equal texts share one String instance.
        return new String(chars).intern();
    }
}
