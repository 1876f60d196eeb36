/*
 * Drives the contactless kernel, reached through SessionManager's deviceHandler, against the
 * scripted terminal. It covers parameter downloads and deletes, the transaction steps, TLV setting
 * and cryptogram generation. Fixed-size records are checked byte by byte, and replies are checked
 * in each layout generateCryptogram parses. Result codes are checked for the CommandException,
 * CommonException or StatusException each one turns into.
 */
package app.wire;

import static app.wire.ClssEntryTest.b;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** ContactlessKernel, reached as SessionManager.getInstance(context).deviceHandler. */
public class ContactlessKernelTest extends StandInTest {
    /**
     * These result codes select the two cipher reply layouts that generateCryptogram parses, named
     * as in CryptogramType.
     */
    static final int DUKPT = -1114112;
    static final int MS_KEY = -1114113;

    private ContactlessKernel kernel() {
        return SessionManager.getInstance(context).deviceHandler;
    }

    @Test
    public void downloads() throws Exception {
        CapkData capk = new CapkData();
        capk.serial[0] = (byte) 0xA0;
        capk.version = 9;
        capk.payload[247] = 8;
        capk.label[19] = 7;
        kernel().downloadCapk(capk);
        byte[] sent = sent(Command.CLSS_INTEGRATE_DOWNLOAD_CAPK);
        // The CAPK record is 284 bytes. serial starts at 0 and version is at 5, payload[247] lands
        // at 256 so payload starts at 9, and label ends the record at 283.
        assertEquals(284, sent.length);
        assertArrayEquals(b(0xA0, 0, 0, 0, 0, 9), Arrays.copyOf(sent, 6));
        assertEquals(8, sent[256]);
        assertEquals(7, sent[283]);
        AppData app = new AppData();
        app.data = b(0xA0, 0, 0, 0, 3, 1);
        kernel().downloadApp(app);
        // Records that only wrap a data array are sent as-is, with no length.
        assertArrayEquals(app.data, sent(Command.CLSS_INTEGRATE_DOWNLOAD_APP));
        VisaAidParam visaAid = new VisaAidParam();
        visaAid.data = b(1, 2);
        kernel().downloadVisaAidParam(visaAid);
        assertArrayEquals(visaAid.data, sent(Command.CLSS_INTEGRATE_DOWNLOAD_VISA_AID_PARAM));
        VisaReaderParam visaReader = new VisaReaderParam();
        visaReader.recordId = 0x01020304;
        visaReader.tail[2] = 5;
        kernel().downloadVisaReaderParam(visaReader);
        sent = sent(Command.CLSS_INTEGRATE_DOWNLOAD_VISA_READER_PARAM);
        // recordId is written big-endian at 0 to 3, and tail[2] at 313 ends a 314-byte record.
        assertEquals(314, sent.length);
        assertArrayEquals(b(1, 2, 3, 4), Arrays.copyOf(sent, 4));
        assertEquals(5, sent[313]);
        McAidParam mcAid = new McAidParam();
        mcAid.data = b(3, 4);
        kernel().downloadMcAidParam(mcAid);
        assertArrayEquals(mcAid.data, sent(Command.CLSS_INTEGRATE_DOWNLOAD_MC_AID_PARAM));
        McReaderParam mcReader = new McReaderParam();
        mcReader.header[0] = 6;
        mcReader.status = 7;
        mcReader.data2P[1] = 8;
        kernel().downloadMcReaderParam(mcReader);
        sent = sent(Command.CLSS_INTEGRATE_DOWNLOAD_MC_READER_PARAM);
        // This reader record is 52 bytes, with header at 0, status at 31 and data2P starting at
        // 50.
        assertEquals(52, sent.length);
        assertEquals(6, sent[0]);
        assertEquals(7, sent[31]);
        assertEquals(8, sent[51]);
        McTermConfig mcTerm = new McTermConfig();
        mcTerm.data = b(5, 6, 7);
        kernel().downloadMcTermConfig(mcTerm);
        assertArrayEquals(mcTerm.data, sent(Command.CLSS_INTEGRATE_DOWNLOAD_MC_TERM_CONFIG));
    }

    @Test
    public void deletes() throws Exception {
        kernel().deleteAid(b(0xA0, 0, 0, 0, 4));
        assertArrayEquals(b(5, 0xA0, 0, 0, 0, 4), sent(Command.CLSS_INTEGRATE_DELETE_ONE_AID));
        kernel().deleteAllAid();
        assertEquals(0, sent(Command.CLSS_INTEGRATE_DELETE_ALL_AID).length);
        kernel().deleteCapk(0x105, b(0xA0, 0, 0, 0, 3, 0xEE));
        assertArrayEquals(b(5, 0xA0, 0, 0, 0, 3), sent(Command.CLSS_INTEGRATE_DELETE_ONE_CAPK));
        kernel().deleteAllCapk();
        assertEquals(0, sent(Command.CLSS_INTEGRATE_DELETE_ALL_CAPK).length);
    }

    @Test
    public void transaction() throws Exception {
        TransInitParam init = new TransInitParam();
        kernel().initTransaction(init);
        // initTransaction fills in a timeout of 500 and sends it as 4 big-endian bytes, 0x1F4.
        assertEquals(500, init.timeout);
        assertArrayEquals(b(0, 0, 1, 0xF4), sent(Command.CLSS_INTEGRATE_TRANS_INIT));
        byte[] result = new byte[256];
        result[0] = 1;
        result[255] = 2;
        terminal.answer(Command.CLSS_INTEGRATE_TRANS_START, 0, result);
        assertArrayEquals(result, kernel().startTransaction().data);
        terminal.answer(Command.CLSS_INTEGRATE_WAIT_CARD_STATUS, 0, b(3));
        int timeout = PrinterConfig.getInstance(context).timeout;
        assertEquals(3, kernel().waitCardStatus());
        // The shared PrinterConfig timeout is the same after waitCardStatus as before it.
        assertEquals(timeout, PrinterConfig.getInstance(context).timeout);
        result[0] = 4;
        terminal.answer(Command.CLSS_INTEGRATE_TRASN_WAVE_FINISH, 0, result);
        assertArrayEquals(result, kernel().finishWave(b(0x91, 0x0A, 0x30)).data);
        // The wave-finish data goes out behind a 2-byte length of 3.
        assertArrayEquals(b(0, 3, 0x91, 0x0A, 0x30), sent(Command.CLSS_INTEGRATE_TRASN_WAVE_FINISH));
        kernel().cancelTransaction();
        assertEquals(0, sent(Command.CLSS_INTEGRATE_TRANS_CANCEL).length);
    }

    @Test
    public void tlvsAndClearCryptogram() throws Exception {
        TlvItem amount = new TlvItem();
        amount.prefix[0] = (byte) 0x9F;
        amount.prefix[1] = 2;
        amount.type = 1;
        amount.flags = 3;
        TlvItem currency = new TlvItem();
        currency.prefix[1] = 0x5F;
        kernel().setTlvs(new TlvItem[]{amount, currency});
        byte[] sent = sent(Command.CLSS_INTEGRATE_SET_TLV);
        // Each item is 32 bytes: prefix at 0 and 1, type at 4 and flags at 31. So the second
        // item's prefix[1] falls at 33.
        assertEquals(64, sent.length);
        assertArrayEquals(b(0x9F, 2, 0, 0, 1), Arrays.copyOf(sent, 5));
        assertEquals(3, sent[31]);
        assertEquals(0x5F, sent[33]);

        terminal.answer(Command.CLSS_INTEGRATE_GET_TLV, 0, b(0x9F, 0x26, 2, 0x11, 0x22));
        GenAcResult clear = kernel().generateCryptogram(0x01020304, (byte) 5, CryptogramType.CLEAR, (byte) 1);
        // The request is the 4-byte int, the byte 5, the cryptogram type (0 for CLEAR) and the
        // final byte. With code 0 the whole reply becomes the header.
        assertArrayEquals(b(1, 2, 3, 4, 5, 0, 1), sent(Command.CLSS_INTEGRATE_GET_TLV));
        assertEquals(CryptogramType.CLEAR, clear.request);
        assertArrayEquals(b(0x9F, 0x26, 2, 0x11, 0x22), clear.header);
        assertNull(clear.footer);
        assertNull(clear.trailer);
    }

    @Test
    public void encryptedCryptogram() throws Exception {
        // DUKPT layout: 10 bytes go to footer, then a 2-byte header length (0002) and the header,
        // then a 1-byte cipher length (3) and the cipher into trailer. Request byte 5 is 1 for
        // this type.
        terminal.answer(Command.CLSS_INTEGRATE_GET_TLV, DUKPT, b(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0, 2, 0x9F, 0x26, 3, 7, 8, 9));
        GenAcResult dukpt = kernel().generateCryptogram(1, (byte) 2, CryptogramType.SENSITIVE_CIPHER_DUKPTDES, (byte) 0);
        assertEquals(1, sent(Command.CLSS_INTEGRATE_GET_TLV)[5]);
        assertEquals(CryptogramType.SENSITIVE_CIPHER_DUKPTDES, dukpt.request);
        assertArrayEquals(b(0x9F, 0x26), dukpt.header);
        assertArrayEquals(b(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), dukpt.footer);
        assertArrayEquals(b(7, 8, 9), dukpt.trailer);

        // Master-key layout: no footer, just a 2-byte header length of 3, the header, then a
        // cipher length of 2 and the cipher.
        terminal.answer(Command.CLSS_INTEGRATE_GET_TLV, MS_KEY, b(0, 3, 0x5A, 1, 2, 2, 0xC1, 0xC2));
        GenAcResult msKey = kernel().generateCryptogram(1, (byte) 2, CryptogramType.SENSITIVE_CIPHER_MSKEY, (byte) 0);
        assertEquals(2, sent(Command.CLSS_INTEGRATE_GET_TLV)[5]);
        assertEquals(CryptogramType.SENSITIVE_CIPHER_MSKEY, msKey.request);
        assertArrayEquals(b(0x5A, 1, 2), msKey.header);
        assertNull(msKey.footer);
        assertArrayEquals(b(0xC1, 0xC2), msKey.trailer);

        // cipher lengths of 0x80 and above are read unsigned
        byte[] cipher = new byte[200];
        Arrays.fill(cipher, (byte) 0x5C);
        // The layout follows the result code, not the requested type, so a CLEAR request still
        // parses these cipher replies. A length byte of 200 (0xC8) must not turn negative.
        byte[] dukptLong = ByteBuffer.allocate(213).put(b(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0, 0, 200)).put(cipher).array();
        terminal.answer(Command.CLSS_INTEGRATE_GET_TLV, DUKPT, dukptLong);
        assertArrayEquals(cipher, kernel().generateCryptogram(1, (byte) 2, CryptogramType.CLEAR, (byte) 0).trailer);
        terminal.answer(Command.CLSS_INTEGRATE_GET_TLV, MS_KEY, ByteBuffer.allocate(203).put(b(0, 0, 200)).put(cipher).array());
        assertArrayEquals(cipher, kernel().generateCryptogram(1, (byte) 2, CryptogramType.CLEAR, (byte) 0).trailer);

        // data lengths beyond the reply buffer (0x27F4 leaves no room for the cipher length)
        byte[][] malformed = {b(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0x7F, 0xFF), b(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0x27, 0xF4),
                b(0x27, 0xFE)};
        // In each case the declared header length runs past the reply buffer, and each must end in
        // StatusException -4.
        int[] codes = {DUKPT, DUKPT, MS_KEY};
        for (int i = 0; i < 3; i++) {
            terminal.answer(Command.CLSS_INTEGRATE_GET_TLV, codes[i], malformed[i]);
            try {
                kernel().generateCryptogram(1, (byte) 2, CryptogramType.CLEAR, (byte) 0);
                fail();
            } catch (StatusException e) {
                assertEquals(-4, e.errorCode);
            }
        }
    }

    @Test
    public void resultCodes() throws Exception {
        // Kernel codes become CommandException with BASE_CODE minus the code (9 gives BASE_CODE -
        // 9, -1114111 gives BASE_CODE + 1114111). CommonException codes stay CommonException.
        terminal.answer(Command.CLSS_INTEGRATE_DELETE_ALL_AID, 9, null);
        terminal.answer(Command.CLSS_INTEGRATE_TRANS_START, -1114111, null);
        terminal.answer(Command.CLSS_INTEGRATE_TRANS_CANCEL, CommonException.ERROR_UNKNOWN, null);
        terminal.answer(Command.CLSS_INTEGRATE_WAIT_CARD_STATUS, CommonException.ERROR_TIMEOUT, null);
        try {
            kernel().deleteAllAid();
            fail();
        } catch (CommandException e) {
            assertEquals(CommandException.BASE_CODE - 9, e.code);
        }
        try {
            kernel().startTransaction();
            fail();
        } catch (CommandException e) {
            assertEquals(CommandException.BASE_CODE + 1114111, e.code);
        }
        try {
            kernel().cancelTransaction();
            fail();
        } catch (CommonException e) {
            assertEquals(CommonException.ERROR_UNKNOWN, e.errorCode);
        }
        int timeout = PrinterConfig.getInstance(context).timeout;
        try {
            kernel().waitCardStatus();
            fail();
        } catch (CommonException e) {
            assertEquals(CommonException.ERROR_TIMEOUT, e.errorCode);
        }
        // The timeout is restored even when the wait fails.
        assertEquals(timeout, PrinterConfig.getInstance(context).timeout);

        // ERROR_BUSY passes through as a CommonException, while a plain 6 becomes CommandException
        // BASE_CODE - 6.
        terminal.answer(Command.CLSS_INTEGRATE_GET_TLV, CommonException.ERROR_BUSY, null);
        try {
            kernel().generateCryptogram(1, (byte) 2, CryptogramType.CLEAR, (byte) 0);
            fail();
        } catch (CommonException e) {
            assertEquals(CommonException.ERROR_BUSY, e.errorCode);
        }
        terminal.answer(Command.CLSS_INTEGRATE_GET_TLV, 6, null);
        try {
            kernel().generateCryptogram(1, (byte) 2, CryptogramType.CLEAR, (byte) 0);
            fail();
        } catch (CommandException e) {
            assertEquals(CommandException.BASE_CODE - 6, e.code);
        }
    }
}
