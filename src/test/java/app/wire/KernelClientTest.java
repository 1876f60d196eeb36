package app.wire;

import static app.wire.ClssEntryTest.b;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** KernelClient, reached as SessionManager.getInstance(context).keyHandler. */
public class KernelClientTest extends StandInTest {

    private KernelClient kernel() {
        return SessionManager.getInstance(context).keyHandler;
    }

    /**
     * Queues a GET_TLV_DATA reply with the given result code and always asks for tag 0x9F26 as
     * SENSITIVE_CIPHER_MSKEY; the reply's code, not the requested type, decides how the reply is
     * split, as encryptedTlvData shows.
     */
    private GenAcResult tlv(int code, byte[] data) throws Exception {
        terminal.answer(Command.CLSS_PBOC_GET_TLV_DATA, code, data);
        return kernel().getTlvData(0x9F26, CryptogramType.SENSITIVE_CIPHER_MSKEY, (byte) 1);
    }

    @Test
    public void tlvData() throws Exception {
        kernel().setTlvData(0x9F02, b(1, 2, 3));
        // The tag goes out as two bytes, then a four-byte big-endian length, then the value.
        assertArrayEquals(b(0x9F, 2, 0, 0, 0, 3, 1, 2, 3), sent(Command.CLSS_PBOC_SET_TLV_DATA));
        kernel().setEmvUnknownTlvData(0xDF01, b(7));
        assertArrayEquals(b(0xDF, 1, 0, 0, 0, 1, 7), sent(Command.CLSS_PBOC_SET_EMV_UNKNOWN_TLV_DATA));
        terminal.answer(Command.CLSS_PBOC_GET_TLV_DATA, 0, b(0x11, 0x22, 0x33));
        GenAcResult clear = kernel().getTlvData(0x9F26, CryptogramType.CLEAR, (byte) 1);
        // The tag, then the cryptogram type byte (0 for CLEAR), then the last argument.
        assertArrayEquals(b(0x9F, 0x26, 0, 1), sent(Command.CLSS_PBOC_GET_TLV_DATA));
        assertEquals(CryptogramType.CLEAR, clear.request);
        // With CLEAR the whole reply lands in header.
        assertArrayEquals(b(0x11, 0x22, 0x33), clear.header);
        terminal.answer(Command.CLSS_PBOC_GET_DATA_CMD, 0, b(0, 0, 0, 2, 0, 5, 0xEE));
        // The reply's four-byte length is 2, so only 0, 5 are returned and the trailing 0xEE is
        // ignored.
        assertArrayEquals(b(0, 5), kernel().getDataCmd(0x9F36));
        assertArrayEquals(b(0x9F, 0x36), sent(Command.CLSS_PBOC_GET_DATA_CMD));
    }

    @Test
    public void readerAndAidParams() throws Exception {
        VisaReaderParam param = new VisaReaderParam();
        param.recordId = 0x01020304;
        param.tail[2] = 9;
        kernel().setReaderParams(param);
        byte[] sent = sent(Command.CLSS_PBOC_SET_READER_PARAM);
        // VisaReaderParam is written as a fixed 314-byte block, with recordId big-endian in the
        // first four bytes and tail[2] in the last byte, 313.
        assertEquals(314, sent.length);
        assertArrayEquals(b(1, 2, 3, 4), Arrays.copyOf(sent, 4));
        assertEquals(9, sent[313]);
        terminal.answer(Command.CLSS_PBOC_GET_READER_PARAM, 0,
                ByteBuffer.allocate(314).putInt(7).putShort((short) 0x102).put(313, (byte) 6).array());
        VisaReaderParam read = kernel().getReaderParams();
        assertEquals(7, read.recordId);
        assertEquals(0x102, read.recordSize);
        assertEquals(6, read.tail[2]);
        CounterTag aid = new CounterTag();
        aid.data = b(0xA0, 0, 0, 0, 3);
        kernel().setAidParams(aid);
        assertArrayEquals(aid.data, sent(Command.CLSS_PBOC_SET_AID_PARAM));
        PreTransProc pre = new PreTransProc();
        pre.data = b(1, 2);
        ConfigRecord config = new ConfigRecord();
        config.serialNumber[0] = 3;
        config.counter[1] = 4;
        kernel().setTransData(pre, config);
        sent = sent(Command.CLSS_PBOC_SET_TRANS_DATA);
        // The two data bytes of PreTransProc come first and the ConfigRecord follows at offset 2,
        // 40 bytes in all, with counter[1] as the last byte.
        assertEquals(40, sent.length);
        assertArrayEquals(b(1, 2, 3), Arrays.copyOf(sent, 3));
        assertEquals(4, sent[39]);
        kernel().setFinalSelectData(b(0x6F, 1));
        // Final-select data goes out behind a four-byte big-endian length.
        assertArrayEquals(b(0, 0, 0, 2, 0x6F, 1), sent(Command.CLSS_PBOC_SET_FINAL_SELECT_DATA));
    }

    @Test
    public void capksAndRevocationLists() throws Exception {
        CapkData capk = new CapkData();
        capk.serial[0] = (byte) 0xA0;
        capk.checksum = 5;
        kernel().addCapk(capk);
        byte[] sent = sent(Command.CLSS_PBOC_ADD_CAPK);
        // CapkData is 284 bytes: serial starts at 0 and checksum sits at 257.
        assertEquals(284, sent.length);
        assertEquals((byte) 0xA0, sent[0]);
        assertEquals(5, sent[257]);
        terminal.answer(Command.CLSS_PBOC_GET_CAPK, 0, ByteBuffer.allocate(284)
                .put(b(0xA0, 0, 0, 0, 3, 9)).put(257, (byte) 8).put(283, (byte) 'L').array());
        CapkData read = kernel().getCapk(0x109);
        // Only the low byte of the index is sent: 0x109 goes out as 9.
        assertArrayEquals(b(9), sent(Command.CLSS_PBOC_GET_CAPK));
        assertArrayEquals(b(0xA0, 0, 0, 0, 3), read.serial);
        assertEquals(9, read.version);
        assertEquals(8, read.checksum);
        assertEquals('L', read.label[19]);
        kernel().delCapk(9, b(0xA0, 0, 0, 0, 3, 0xEE));
        // The index byte, then only the first five of the six bytes given, so 0xEE is dropped.
        assertArrayEquals(b(9, 0xA0, 0, 0, 0, 3), sent(Command.CLSS_PBOC_DEL_CAPK));
        kernel().delAllCapk();
        assertEquals(0, sent(Command.CLSS_PBOC_DEL_ALL_CAPK).length);

        TrackPacket revoked = new TrackPacket();
        revoked.header[0] = (byte) 0xA0;
        revoked.flag = 9;
        revoked.trailer[2] = 1;
        kernel().addRevocList(revoked);
        // TrackPacket is nine bytes: five header bytes, flag at 5 and three trailer bytes, so
        // trailer[2] is the last.
        assertArrayEquals(b(0xA0, 0, 0, 0, 0, 9, 0, 0, 1), sent(Command.CLSS_PBOC_ADD_REVOC_LIST));
        kernel().delRevocList(9, b(0x12, 0x34, 0x56));
        // A three-byte value is padded with zeros to five bytes after the index byte.
        assertArrayEquals(b(9, 0x12, 0x34, 0x56, 0, 0), sent(Command.CLSS_PBOC_DEL_REVOC_LIST));
        kernel().delAllRevocList();
        assertEquals(0, sent(Command.CLSS_PBOC_DEL_ALL_REVOC_LIST).length);
    }

    @Test
    public void processingAuthAndCvm() throws Exception {
        byte[] out = new byte[2];
        terminal.answer(Command.CLSS_PBOC_PROC_TRANS, 0, b(0x90, 0));
        assertEquals(0, kernel().procTrans(out));
        // procTrans returns the result code and copies the reply into the caller's array.
        assertArrayEquals(b(0x90, 0), out);
        assertEquals(0, sent(Command.CLSS_PBOC_PROC_TRANS).length);
        terminal.answer(Command.CLSS_PBOC_PROC_TRANS_UNLOCK_APP, 0, b(1));
        // With result 0, the reply's single byte is the return value.
        assertEquals(1, kernel().procTransUnlockApp());
        terminal.answer(Command.CLSS_PBOC_RESEND_LAST_CMD, 0, b(0x12, 0x34, 0x56));
        // Only the first two bytes of the three-byte reply come back.
        assertArrayEquals(b(0x12, 0x34), kernel().resendLastCmd());
        terminal.answer(Command.CLSS_PBOC_CARD_AUTH, 0, b(0x6A, 0x82));
        assertEquals(0, kernel().cardAuth(out));
        assertArrayEquals(b(0x6A, 0x82), out);
        terminal.answer(Command.CLSS_PBOC_GET_CVM_TYPE, 0, b(2));
        assertEquals(2, kernel().getCvmType());
    }

    @Test
    public void trackMapsGpoAndVersion() throws Exception {
        terminal.answer(Command.CLSS_PBOC_GET_TRACK1_MAP_DATA, 0, b(4, 'B', '1', '2', '3', 'x'));
        // A track map reply is a length byte then text; bytes past that length, such as 'x', are
        // ignored.
        assertEquals("B123", kernel().getTrack1MapData());
        terminal.answer(Command.CLSS_PBOC_GET_TRACK2_MAP_DATA, 0, b(3, '1', '2', '='));
        assertEquals("12=", kernel().getTrack2MapData());
        terminal.answer(Command.CLSS_PBOC_GET_GPO_DATA, 0, b(0, 0, 0, 2, 0x80, 6, 0xEE));
        // GPO data uses a four-byte length as getDataCmd does, so the extra 0xEE is dropped.
        assertArrayEquals(b(0x80, 6), kernel().getGpoData());
        terminal.answer(Command.CLSS_PBOC_READ_VER_INFO, 0, b(3, '2', '.', '1'));
        assertEquals("2.1", kernel().getVersionInfo());
    }

    @Test
    public void resultCodesAndLengths() throws Exception {
        // Replies are queued per command, so both can be set up before either call.
        terminal.answer(Command.CLSS_PBOC_SET_TLV_DATA, 4, null);
        terminal.answer(Command.CLSS_PBOC_READ_VER_INFO, -65535, null);
        try {
            kernel().setTlvData(0x9F02, b(1));
            fail();
        } catch (CommandException e) {
            // Code 4 becomes CommandException.BASE_CODE - 4; -65535 below passes through
            // unchanged.
            assertEquals(CommandException.BASE_CODE - 4, e.code);
        }
        try {
            kernel().getVersionInfo();
            fail();
        } catch (CommandException e) {
            assertEquals(-65535, e.code);
        }
        // codes handed back, or null, without an exception
        terminal.answer(Command.CLSS_PBOC_CARD_AUTH, 3, b(0x69, 0x85));
        byte[] out = new byte[2];
        // cardAuth returns a non-zero code instead of throwing and still fills the caller's array.
        assertEquals(3, kernel().cardAuth(out));
        assertArrayEquals(b(0x69, 0x85), out);
        terminal.answer(Command.CLSS_PBOC_GET_CAPK, 1, null);
        // Result 1 makes getCapk, and getGpoData below, return null.
        assertNull(kernel().getCapk(1));
        terminal.answer(Command.CLSS_PBOC_GET_GPO_DATA, 1, null);
        assertNull(kernel().getGpoData());
        // a 4-byte length that is negative or beyond the reply buffer
        terminal.answer(Command.CLSS_PBOC_GET_DATA_CMD, 0, b(0, 0, 0x28, 0));
        terminal.answer(Command.CLSS_PBOC_GET_GPO_DATA, 0, b(0xFF, 0xFF, 0xFF, 0xFF));
        try {
            kernel().getDataCmd(0x9F36);
            fail();
        } catch (StatusException e) {
            assertEquals(-4, e.errorCode);
        }
        try {
            kernel().getGpoData();
            fail();
        } catch (StatusException e) {
            assertEquals(-4, e.errorCode);
        }
    }

    @Test
    public void encryptedTlvData() throws Exception {
        // A DUKPT reply: ten bytes that become footer, a two-byte length 2 with 0x9F 0x26 as
        // header, then a length byte 3 with 7, 8, 9 as trailer.
        GenAcResult dukpt = tlv(ContactlessKernelTest.DUKPT, b(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0, 2, 0x9F, 0x26, 3, 7, 8, 9));
        // The third request byte is the requested type, 2 for SENSITIVE_CIPHER_MSKEY, yet the
        // reply's DUKPT code sets the result's type.
        assertEquals(2, sent(Command.CLSS_PBOC_GET_TLV_DATA)[2]);
        assertEquals(CryptogramType.SENSITIVE_CIPHER_DUKPTDES, dukpt.request);
        assertArrayEquals(b(0x9F, 0x26), dukpt.header);
        assertArrayEquals(b(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), dukpt.footer);
        assertArrayEquals(b(7, 8, 9), dukpt.trailer);
        // The MS_KEY layout has no ten-byte prefix, so footer stays null; length 3 gives header
        // and length 2 gives trailer.
        GenAcResult msKey = tlv(ContactlessKernelTest.MS_KEY, b(0, 3, 0x5A, 1, 2, 2, 0xC1, 0xC2));
        assertEquals(CryptogramType.SENSITIVE_CIPHER_MSKEY, msKey.request);
        assertArrayEquals(b(0x5A, 1, 2), msKey.header);
        assertNull(msKey.footer);
        assertArrayEquals(b(0xC1, 0xC2), msKey.trailer);

        // data lengths beyond the buffer or negative, and a check length of 0x80 (negative as a byte)
        byte[][] malformed = {b(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0x7F, 0xFF), b(0x80, 0), b(0, 1, 0x5A, 0x80)};
        int[] codes = {ContactlessKernelTest.DUKPT, ContactlessKernelTest.MS_KEY, ContactlessKernelTest.MS_KEY};
        for (int i = 0; i < 3; i++) {
            try {
                tlv(codes[i], malformed[i]);
                fail();
            } catch (StatusException e) {
                assertEquals(-4, e.errorCode);
            }
        }
        try {
            // ERROR_CANCELLED comes back as CommonException with the same code, while code 2 just
            // yields null.
            tlv(CommonException.ERROR_CANCELLED, null);
            fail();
        } catch (CommonException e) {
            assertEquals(CommonException.ERROR_CANCELLED, e.errorCode);
        }
        assertNull(tlv(2, null));
    }
}
