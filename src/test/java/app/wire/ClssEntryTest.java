/*
 * Drives the contactless entry commands, reached through SessionManager's cardHandler, against the
 * scripted terminal. Each test checks the request payload, how replies are parsed into strings,
 * arrays and records, and how result codes become ClssException codes or, for finalSelect, a
 * return value.
 */
package app.wire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.nio.ByteBuffer;

/** ClssEntryCommands, reached as SessionManager.getInstance(context).cardHandler. */
public class ClssEntryTest extends StandInTest {

    /**
     * Each int is cut to its low 8 bits, so 0xA0 gives the byte -96. ContactlessKernelTest imports
     * this helper too.
     */
    static byte[] b(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private ClssEntryCommands entry() {
        return SessionManager.getInstance(context).cardHandler;
    }

    @Test
    public void versionsAndAidLists() throws Exception {
        // The version is length-prefixed, so 5 takes "V1.02" and the trailing 'x' is ignored.
        terminal.answer(Command.CLSS_ENTRY_READ_VER_INFO, 0, b(5, 'V', '1', '.', '0', '2', 'x'));
        assertEquals("V1.02", entry().readAppVersion());
        // Only the low byte of 0x103 is sent, so the payload is just 3.
        entry().setMcVersion(0x103);
        assertArrayEquals(b(3), sent(Command.CLSS_ENTRY_SET_MC_VERSION));
        byte[] aid = b(0xA0, 0, 0, 0, 3, 0x10, 0x10);
        entry().addAidList(aid, 1, 2);
        // The AID goes out with a length byte, then the two ints one byte each.
        assertArrayEquals(b(7, 0xA0, 0, 0, 0, 3, 0x10, 0x10, 1, 2), sent(Command.CLSS_ENTRY_ADD_AID_LIST));
        entry().delAidList(aid);
        assertArrayEquals(b(7, 0xA0, 0, 0, 0, 3, 0x10, 0x10), sent(Command.CLSS_ENTRY_DEL_AID_LIST));
        entry().delAllAidList();
        assertEquals(0, sent(Command.CLSS_ENTRY_DEL_ALL_AID_LIST).length);
    }

    @Test
    public void preProcessing() throws Exception {
        PacketHeader header = new PacketHeader();
        header.flags = 1;
        header.typeCode = 2;
        header.macAddress[0] = 3;
        header.ipAddress[3] = 4;
        header.trailer[2] = 5;
        entry().setPreProcInfo(header);
        byte[] info = sent(Command.CLSS_ENTRY_SET_PRE_PROC_INFO);
        // The header encodes to 34 bytes. flags is at 0, typeCode at 3 and macAddress from 6, so
        // ipAddress starts at 24 and trailer at 31.
        assertEquals(34, info.length);
        assertArrayEquals(b(1, 0, 0, 2, 0, 0, 3), java.util.Arrays.copyOf(info, 7));
        assertEquals(4, info[27]);
        assertEquals(5, info[33]);
        // a HeaderBlock around the same header reads back what it wrote
        HeaderBlock block = new HeaderBlock();
        block.statusC = 6;
        block.counter = 7;
        block.inner = header;
        HeaderBlock copy = new HeaderBlock();
        copy.fromBytes(block.toBytes());
        assertEquals(6, copy.statusC);
        assertEquals(7, copy.counter);
        assertArrayEquals(header.toBytes(), copy.inner.toBytes());
        PreTransProc proc = new PreTransProc();
        proc.data = b(0, 0, 0x27, 0x10);
        entry().setPreTransProc(proc);
        // The pre-transaction data is sent as-is, with no length prefix.
        assertArrayEquals(proc.data, sent(Command.CLSS_ENTRY_PRE_TRANS_PROC));
        entry().delPreProcInfo(b(0xA0, 0, 0, 0, 4));
        assertArrayEquals(b(5, 0xA0, 0, 0, 0, 4), sent(Command.CLSS_ENTRY_DEL_PRE_PROC_INFO));
        entry().delAllPreProcInfo();
        assertEquals(0, sent(Command.CLSS_ENTRY_DEL_ALL_PRE_PROC_INFO).length);

        // In this 38-byte reply, serialNumber starts at 0, typeCode is at 17, statusFlags at 25
        // and counter starts at 36.
        byte[] flags = new byte[38];
        flags[0] = 'S';
        flags[17] = 6;
        flags[25] = 7;
        flags[36] = 8;
        terminal.answer(Command.CLSS_ENTRY_GET_PRE_PROC_INTER_FLG, 0, flags);
        ConfigRecord record = entry().getPreProcInterFlag();
        assertEquals('S', record.serialNumber[0]);
        assertEquals(6, record.typeCode);
        assertEquals(7, record.statusFlags);
        assertEquals(8, record.counter[0]);
    }

    @Test
    public void selectionAndCandidates() throws Exception {
        // Both ints are sent as their low byte, so 0x101 and 2 become 01 02.
        entry().selectApp(0x101, 2);
        assertArrayEquals(b(1, 2), sent(Command.CLSS_ENTRY_APPSLT));
        PreTransProc proc = new PreTransProc();
        proc.data = b(1, 2);
        AidInfo aid = new AidInfo();
        aid.data = b(0xA0, 3);
        entry().selectUnlockApp(proc, aid);
        // The two records are joined without lengths.
        assertArrayEquals(b(1, 2, 0xA0, 3), sent(Command.CLSS_ENTRY_APP_SELECT_UNLOCK_APP));

        // On code 0, the second reply byte 3 counts the bytes after it, so 2 + 3 = 5 bytes are
        // copied and config's sixth byte stays 0 while EE is dropped.
        terminal.answer(Command.CLSS_ENTRY_FINAL_SELECT, 0, b(9, 3, 0xA0, 0xA1, 0xA2, 0xEE));
        byte[] config = new byte[6];
        assertEquals(0, entry().finalSelect(config));
        assertArrayEquals(b(9, 3, 0xA0, 0xA1, 0xA2, 0), config);
        // A 4-byte length of 3 selects 6F 01 02, and the trailing EE is ignored.
        terminal.answer(Command.CLSS_ENTRY_GET_FINAL_SELECT_DATA, 0, b(0, 0, 0, 3, 0x6F, 1, 2, 0xEE));
        assertArrayEquals(b(0x6F, 1, 2), entry().getFinalSelectData());
        entry().delCurCandApp();
        assertEquals(0, sent(Command.CLSS_ENTRY_DEL_CUR_CAND_APP).length);
        terminal.answer(Command.CLSS_ENTRY_GET_ERROR_CODE, 0, ByteBuffer.allocate(4).putInt(-13).array());
        assertEquals(-13, entry().getErrorCode());
    }

    @Test
    public void nonZeroResultCodes() throws Exception {
        // Non-zero codes become ClssException with BASE_CODE minus the code, 7 giving BASE_CODE -
        // 7 and -2 giving BASE_CODE + 2, except -65535, which passes through unchanged.
        // getErrorCode throws even though its reply carries data.
        terminal.answer(Command.CLSS_ENTRY_APPSLT, 7, null);
        terminal.answer(Command.CLSS_ENTRY_READ_VER_INFO, -65535, null);
        terminal.answer(Command.CLSS_ENTRY_GET_ERROR_CODE, -2, b(0, 0, 0, 1));
        try {
            entry().selectApp(1, 0);
            fail();
        } catch (ClssException e) {
            assertEquals(ClssException.BASE_CODE - 7, e.code);
        }
        try {
            entry().readAppVersion();
            fail();
        } catch (ClssException e) {
            assertEquals(-65535, e.code);
        }
        try {
            entry().getErrorCode();
            fail();
        } catch (ClssException e) {
            assertEquals(ClssException.BASE_CODE + 2, e.code);
        }
        // finalSelect hands the code back and leaves the caller's array alone
        terminal.answer(Command.CLSS_ENTRY_FINAL_SELECT, 5, b(9, 1, 1));
        byte[] config = new byte[3];
        assertEquals(5, entry().finalSelect(config));
        assertArrayEquals(new byte[3], config);
    }
}
