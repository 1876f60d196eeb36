/*
 * Wraps each contactless PBOC kernel command as a method that builds a request byte array, passes
 * it to transceive with a Command constant, and reads any reply from the shared session buffer.
 * Every method goes through the one SessionManager given to the constructor. Most setters and
 * deleters throw CommandException on a nonzero code. Most getters parse fixed or length-prefixed
 * layouts out of the buffer. getTlvData picks one of three reply layouts by the reply code.
 * procTrans and cardAuth instead hand the raw code back to the caller.
 */
package app.wire;

import java.io.IOException;

/**
 * Sends contactless PBOC kernel commands over the terminal's transport. Every call decodes its
 * reply from the shared SessionManager.getBuffer(), so the result of one call must be copied out before
 * the next call overwrites it.
 */
public class KernelClient {
  /**
   * Session passed to SessionManager.getTransport on every command; it is fixed at construction,
   * so one client always talks through the same session.
   */
  final SessionManager reader;
  public KernelClient (SessionManager terminal) {
    reader = terminal;
  }

  /**
   * Request is 4 bytes: 2-byte key (cast to short, so keys above 0xFFFF lose their high bits),
   * 1-byte cipher mode, 1-byte ownership. Unboxing a null ownership throws NullPointerException
   * before anything is sent.
   */
  public GenAcResult getTlvData(int key, CryptogramType type, Byte ownership) throws IOException, StatusException, CommonException {

    int response_size;
    CommandResult resp = new CommandResult();
    byte[] request = new byte[4];
    ByteUtils.writeShort((short) key, request, 0);
    // Maps CLEAR to 0, DUKPT to 1 and MSKEY to 2; any other type leaves the array's default 0, the
    // same as CLEAR.
    if (type == CryptogramType.CLEAR)
      request[2] = 0;
    else if (type == CryptogramType.SENSITIVE_CIPHER_DUKPTDES)
      request[2] = 1;
    else if (type == CryptogramType.SENSITIVE_CIPHER_MSKEY)
      request[2] = 2;
    request[3] = ownership;
    // The count transceive returns is used as the length of the clear reply copied below.
    response_size = SessionManager.getTransport(reader)
        .transceive(Command.CLSS_PBOC_GET_TLV_DATA, request, resp, SessionManager.getBuffer());
    // Code 0 means plain data: exactly response_size bytes are copied out of the shared buffer so
    // later calls cannot overwrite the result.
    if (resp.code == 0) {
      byte[] out = new byte[response_size];
      System.arraycopy(SessionManager.getBuffer(), 0, out, 0, response_size);
      return new GenAcResult(CryptogramType.CLEAR, out, null, null);
    } else if (resp.code == -1114112) {
      // layout: 10-byte header, 2-byte data length, data, 1-byte check length, check
      if (SessionManager.getBuffer().length < 13)
        throw new StatusException(-4);
      // The first 10 bytes become the tag. With udata_len 8, the data sits at 12..19, the check
      // length at 20 and the check from 21.
      byte[] tag = new byte[10];
      System.arraycopy(SessionManager.getBuffer(), 0, tag, 0, 10);
      short udata_len = ByteUtils.readShort(SessionManager.getBuffer(), 10);
      // 13 reserves the 10-byte header, the 2-byte length and the 1-byte check length. With a
      // 256-byte buffer, the largest accepted udata_len is 243, which puts the check length at
      // index 255, the last byte.
      if (udata_len < 0 || udata_len > SessionManager.getBuffer().length - 13) {
        throw new StatusException(-4);
      }
      byte[] udata = new byte[udata_len];
      System.arraycopy(SessionManager.getBuffer(), 12, udata, 0, udata_len);
      byte ucheck_len = SessionManager.getBuffer()[12 + udata_len];
      // The check length is a signed byte, so values above 127 read as negative and are rejected.
      // It must also fit in the bytes left after offset 13 + udata_len.
      if (ucheck_len < 0 || ucheck_len > SessionManager.getBuffer().length - (13 + udata_len) ) {
        throw new StatusException(-4);
      }
      byte[] ucheck = new byte[ucheck_len];
      System.arraycopy(SessionManager.getBuffer(), 13 + udata_len, ucheck, 0, ucheck_len);
      // Only the DUKPT variant carries a tag; the MSKEY result below passes null in that slot.
      return new GenAcResult(CryptogramType.SENSITIVE_CIPHER_DUKPTDES, udata, tag, ucheck);
    } else if (resp.code == -1114113) {
      // layout: 2-byte data length, data, 1-byte check length, check
      if (SessionManager.getBuffer().length < 3)
        throw new StatusException(-4);
      // Unlike the DUKPT layout, there is no header, so the length sits at offset 0 and the data
      // starts at 2.
      short udata_len = ByteUtils.readShort(SessionManager.getBuffer(), 0);
      // Reserves 3 bytes, the 2-byte length and the 1-byte check length, so reading the byte at 2
      // + udata_len stays inside the buffer.
      if (udata_len < 0 || udata_len > SessionManager.getBuffer().length - 3) {
        throw new StatusException(-4);
      }
      byte[] udata = new byte[udata_len];
      System.arraycopy(SessionManager.getBuffer(), 2, udata, 0, udata_len);
      // udata_len holds the data length. This byte is the length of the key
      // check that follows the data.
      byte ukeycheck_len = SessionManager.getBuffer()[2 + udata_len];
      // Same signed-byte and remaining-space rule as the DUKPT branch. With udata_len 16, the
      // check length is at 18 and the check starts at 19.
      if (ukeycheck_len < 0 || ukeycheck_len > (SessionManager.getBuffer()).length - (3 + udata_len)) {
        throw new StatusException(-4);
      }
      byte[] ukeycheck = new byte[ukeycheck_len];
      System.arraycopy(SessionManager.getBuffer(), 3 + udata_len, ukeycheck, 0, ukeycheck_len);
      return new GenAcResult(CryptogramType.SENSITIVE_CIPHER_MSKEY, udata, null, ukeycheck);
    } else if (CommonException.isRetryable(resp.code)) {
      // Only codes that CommonException.isRetryable accepts are thrown here.
      throw new CommonException(resp.code);
    } else {
      // Any other unmatched code yields null rather than an exception, so callers must test for
      // null.
      return null;
    }
  }

  /**
   * The index is truncated to one byte, so 256 sends 0. A nonzero reply code returns null instead
   * of throwing. On success CapkData parses straight from the shared buffer.
   */
  public CapkData getCapk(int capk_index) throws IOException, StatusException, CommonException {
    CommandResult resp = new CommandResult();
    byte[] ind = new byte[1];
    ind[0] = (byte)capk_index;
    CapkData out = null;
    SessionManager.getTransport(reader)
        .transceive(Command.CLSS_PBOC_GET_CAPK, ind, resp, SessionManager.getBuffer());
    if (resp.code == 0) {
      out = new CapkData();
      out.parse(SessionManager.getBuffer());
    }
    return out;
  }

  public String getVersionInfo() throws CommandException, IOException, StatusException, CommonException {
    CommandResult resp = new CommandResult();
    byte[] data = new byte[0];
    SessionManager.getTransport(reader).transceive(Command.CLSS_PBOC_READ_VER_INFO, data, resp, SessionManager.getBuffer());
    if (resp.code == 0) {
      // The reply is a 1-byte length followed by that many bytes. The byte is signed, so a length
      // above 127 is negative and the String constructor throws. Decoding uses the platform
      // default charset.
      int ver_len = SessionManager.getBuffer()[0];
      return new String(SessionManager.getBuffer(), 1, ver_len);
    }
    throw new CommandException(resp.code);
  }

  public void setTlvData(int key, byte[] val)  throws CommandException, IOException, StatusException, CommonException {
    CommandResult resp = new CommandResult();
    // Layout is a 2-byte key, a 4-byte value length, then the value. For a 3-byte value the
    // request is 9 bytes, with the value at offsets 6..8.
    int request_len = 4 + 2 + val.length;
    byte[] data = new byte[request_len];
    ByteUtils.writeShort((short) key, data, 0);
    ByteUtils.writeInt(val.length, data, 2);
    System.arraycopy(val, 0, data, 6, val.length);
    SessionManager.getTransport(reader).transceive(Command.CLSS_PBOC_SET_TLV_DATA, data, resp, SessionManager.getBuffer());
    if (resp.code != 0) {
      throw new CommandException(resp.code);
    }
  }

  public void addCapk(CapkData capk) throws CommandException, IOException, StatusException, CommonException {
    CommandResult resp = new CommandResult();
    // The CAPK is sent exactly as its own toBytes produces it, with no extra framing.
    byte[] data = capk.toBytes();
    SessionManager.getTransport(reader).transceive(Command.CLSS_PBOC_ADD_CAPK, data, resp, SessionManager.getBuffer());
    if (resp.code != 0) {
      throw new CommandException(resp.code);
    }
  }

  public void addRevocList(TrackPacket packet) throws CommandException, IOException, StatusException, CommonException {
    CommandResult resp = new CommandResult();
    byte[] data = packet.toBytes();
    SessionManager.getTransport(reader).transceive(Command.CLSS_PBOC_ADD_REVOC_LIST,
        data, resp, SessionManager.getBuffer());
    if (resp.code != 0) {
      throw new CommandException(resp.code);
    }
  }

  public void setAidParams(CounterTag val) throws CommandException, IOException, StatusException, CommonException {
    CommandResult resp = new CommandResult();
    byte[] data = val.toBytes();
    SessionManager.getTransport(reader).transceive(Command.CLSS_PBOC_SET_AID_PARAM, data, resp, SessionManager.getBuffer());
    if (resp.code != 0) {
      throw new CommandException(resp.code);
    }
  }

  public void setReaderParams(VisaReaderParam param) throws CommandException, IOException, StatusException, CommonException {
    CommandResult resp = new CommandResult();
    byte[] data = param.toBytes();
    SessionManager.getTransport(reader).transceive(Command.CLSS_PBOC_SET_READER_PARAM, data, resp, SessionManager.getBuffer());
    if (resp.code != 0) {
      throw new CommandException(resp.code);
    }
  }

  /**
   * Both parts are concatenated with no separator or length prefix, so the kernel relies on
   * PreTransProc coming first and on its fixed size.
   */
  public void setTransData(PreTransProc pre, ConfigRecord cfg)  throws CommandException, IOException, StatusException, CommonException {
    CommandResult resp = new CommandResult();
    byte[] pre_data = pre.toBytes();
    byte[] cfg_data = cfg.toBytes();
    byte[] data = new byte[pre_data.length + cfg_data.length];
    System.arraycopy(pre_data, 0, data, 0, pre_data.length);
    System.arraycopy(cfg_data, 0, data, pre_data.length, cfg_data.length);
    SessionManager.getTransport(reader).transceive(Command.CLSS_PBOC_SET_TRANS_DATA, data, resp, SessionManager.getBuffer());
    if (resp.code != 0) {
      throw new CommandException(resp.code);
    }
  }

  public void setFinalSelectData(byte[] input) throws CommandException, IOException, StatusException, CommonException {
    CommandResult resp = new CommandResult();
    // 4-byte length prefix, then the input. A 5-byte input gives a 9-byte request.
    byte[] data = new byte[4 + input.length];
    ByteUtils.writeInt(input.length, data, 0);
    System.arraycopy(input, 0, data, 4, input.length);
    SessionManager.getTransport(reader).transceive(Command.CLSS_PBOC_SET_FINAL_SELECT_DATA,
        data, resp, SessionManager.getBuffer());
    if (resp.code != 0) {
      throw new CommandException(resp.code);
    }
  }

  /**
   * The code is returned, not thrown, so the caller decides what each outcome means. The first 2
   * buffer bytes are copied into out whatever the code, so out must hold at least 2 bytes.
   */
  public int procTrans(byte[] out) throws IOException, StatusException, CommonException {
    CommandResult resp = new CommandResult();
    SessionManager.getTransport(reader).transceive(Command.CLSS_PBOC_PROC_TRANS,
        new byte[0], resp, SessionManager.getBuffer());
    System.arraycopy(SessionManager.getBuffer(), 0, out, 0, 2);
    return resp.code;
  }

  public VisaReaderParam getReaderParams() throws CommandException, IOException, StatusException, CommonException {
    CommandResult resp = new CommandResult();
    SessionManager.getTransport(reader).transceive(Command.CLSS_PBOC_GET_READER_PARAM,
        new byte[0], resp, SessionManager.getBuffer());
    if (resp.code != 0) {
      throw new CommandException(resp.code);
    }
    VisaReaderParam param = new VisaReaderParam();
    // Parses the reader parameters in place from the shared buffer, after the nonzero-code check.
    param.fromBytes(SessionManager.getBuffer());
    return param;
  }

  /**
   * Same 2-byte key, 4-byte length, value layout as setTlvData, sent under a different command.
   */
  public void setEmvUnknownTlvData(int key, byte[] val) throws CommandException, IOException, StatusException, CommonException {
    CommandResult resp = new CommandResult();
    byte[] data = new byte[4 + 2 + val.length];
    ByteUtils.writeShort((short) key, data, 0);
    ByteUtils.writeInt(val.length, data, 2);
    System.arraycopy(val, 0, data, 6, val.length);
    SessionManager.getTransport(reader).transceive(Command.CLSS_PBOC_SET_EMV_UNKNOWN_TLV_DATA,
        data, resp, SessionManager.getBuffer());
    if (resp.code != 0) {
      throw new CommandException(resp.code);
    }
  }

  public byte[] getDataCmd(int key) throws CommandException, IOException, StatusException, CommonException {
    CommandResult resp = new CommandResult();
    byte[] data = new byte[2];
    ByteUtils.writeShort((short)key, data, 0);
    SessionManager.getTransport(reader).transceive(Command.CLSS_PBOC_GET_DATA_CMD, data, resp, SessionManager.getBuffer());
    if (resp.code != 0) {
      throw new CommandException(resp.code);
    }
    // The reply is a 4-byte length and then the data. The check keeps the copy inside the buffer:
    // the length must be non-negative and at most the buffer size minus the 4-byte prefix.
    int len = ByteUtils.readInt(SessionManager.getBuffer(), 0);
    if (len < 0 || len > SessionManager.getBuffer().length - 4) {
      throw new StatusException(-4);
    }
    byte[] out = new byte[len];
    System.arraycopy(SessionManager.getBuffer(), 4, out, 0, len);
    return out;
  }

  public int cardAuth(byte[] out) throws IOException, StatusException, CommonException {
    CommandResult resp = new CommandResult();
    SessionManager.getTransport(reader).transceive(Command.CLSS_PBOC_CARD_AUTH, new byte[0],
        resp, SessionManager.getBuffer());
    // Same contract as procTrans: the raw code comes back and 2 bytes are copied into out
    // regardless of it.
    System.arraycopy(SessionManager.getBuffer(), 0, out, 0, 2);
    return resp.code;
  }

  public void delAllCapk() throws CommandException, IOException, StatusException, CommonException {
    CommandResult resp = new CommandResult();
    SessionManager.getTransport(reader).transceive(Command.CLSS_PBOC_DEL_ALL_CAPK,
        new byte[0], resp, SessionManager.getBuffer());
    if (resp.code != 0) {
      throw new CommandException(resp.code);
    }
  }

  public void delCapk(int key, byte[] input) throws CommandException, IOException, StatusException, CommonException {
    CommandResult resp = new CommandResult();
    byte[] data = new byte[1 + 5];
    data[0] = (byte)key;
    // Exactly the first 5 bytes of input are sent. A shorter input throws
    // ArrayIndexOutOfBoundsException, and bytes past the fifth are ignored.
    System.arraycopy(input, 0, data, 1, 5);
    SessionManager.getTransport(reader).transceive(Command.CLSS_PBOC_DEL_CAPK, data, resp, SessionManager.getBuffer());
    if (resp.code != 0) {
      throw new CommandException(resp.code);
    }
  }

  public void delAllRevocList() throws CommandException, IOException, StatusException, CommonException {
    CommandResult resp = new CommandResult();
    SessionManager.getTransport(reader).transceive(Command.CLSS_PBOC_DEL_ALL_REVOC_LIST,
        new byte[0], resp, SessionManager.getBuffer());
    if (resp.code != 0) {
      throw new CommandException(resp.code);
    }
  }

  public void delRevocList(int index, byte[] input) throws CommandException, IOException, StatusException, CommonException {
    CommandResult resp = new CommandResult();
    byte[] data = new byte[1 + 5];
    data[0] = (byte)index;
    // Copies input.length bytes into the 5 slots after the index, so input must be at most 5
    // bytes. A shorter input leaves the remaining slots zero.
    System.arraycopy(input, 0, data, 1, input.length);
    SessionManager.getTransport(reader).transceive(Command.CLSS_PBOC_DEL_REVOC_LIST, data, resp, SessionManager.getBuffer());
    if (resp.code != 0) {
      throw new CommandException(resp.code);
    }
  }

  public int getCvmType() throws CommandException, IOException, StatusException, CommonException {
    CommandResult resp = new CommandResult();
    SessionManager.getTransport(reader).transceive(Command.CLSS_PBOC_GET_CVM_TYPE,
        new byte[0], resp, SessionManager.getBuffer());
    if (resp.code != 0) {
      throw new CommandException(resp.code);
    }
    // The CVM type is the first reply byte widened as a signed value, so 0x80 and above come back
    // negative.
    return SessionManager.getBuffer()[0];
  }

  public String getTrack1MapData() throws CommandException, IOException, StatusException, CommonException {
    CommandResult resp = new CommandResult();
    SessionManager.getTransport(reader).transceive(Command.CLSS_PBOC_GET_TRACK1_MAP_DATA,
        new byte[0], resp, SessionManager.getBuffer());
    if (resp.code == 0) {
      // Same 1-byte length plus text layout, and the same signed-length limit, as getVersionInfo.
      return new String(SessionManager.getBuffer(), 1, SessionManager.getBuffer()[0]);
    }
    throw new CommandException(resp.code);
  }

  public String getTrack2MapData() throws CommandException, IOException, StatusException, CommonException {
    CommandResult resp = new CommandResult();
    SessionManager.getTransport(reader).transceive(Command.CLSS_PBOC_GET_TRACK2_MAP_DATA,
        new byte[0], resp, SessionManager.getBuffer());
    if (resp.code == 0) {
      // Identical parsing to track 1; only the command differs.
      return new String(SessionManager.getBuffer(), 1, SessionManager.getBuffer()[0]);
    }
    throw new CommandException(resp.code);
  }

  public byte[] getGpoData() throws IOException, StatusException, CommonException {
    CommandResult resp = new CommandResult();
    SessionManager.getTransport(reader).transceive(Command.CLSS_PBOC_GET_GPO_DATA, new byte[0], resp, SessionManager.getBuffer());
    // Unlike getDataCmd, a nonzero code returns null here instead of throwing, though the
    // length-prefixed layout and bound check are the same.
    if (resp.code != 0) {
      return null;
    }
    int len = ByteUtils.readInt(SessionManager.getBuffer(), 0);
    if (len < 0 || len > SessionManager.getBuffer().length - 4) {
      throw new StatusException(-4);
    }
    byte[] out = new byte[len];
    System.arraycopy(SessionManager.getBuffer(), 4, out, 0, len);
    return out;
  }

  public byte[] resendLastCmd() throws CommandException, IOException, StatusException, CommonException {
    CommandResult resp = new CommandResult();
    SessionManager.getTransport(reader).transceive(Command.CLSS_PBOC_RESEND_LAST_CMD,
        new byte[0], resp, SessionManager.getBuffer());
    if (resp.code != 0) {
      throw new CommandException(resp.code);
    }
    // The resent command's reply is reduced to its first 2 bytes, copied so the shared buffer can
    // be reused.
    byte[] out = new byte[2];
    System.arraycopy(SessionManager.getBuffer(), 0, out, 0, 2);
    return out;
  }

  public int procTransUnlockApp() throws CommandException, IOException, StatusException, CommonException {
    CommandResult resp = new CommandResult();
    SessionManager.getTransport(reader).transceive(Command.CLSS_PBOC_PROC_TRANS_UNLOCK_APP,
        new byte[0], resp, SessionManager.getBuffer());
    if (resp.code != 0) {
      throw new CommandException(resp.code);
    }
    // Returns the first reply byte as a signed value.
    return SessionManager.getBuffer()[0];
  }
}
