/*
 * Tests the stripe, contact and contactless readers against a scripted terminal. Each step queues
 * a result code and reply bytes for a command with terminal.answer, calls the reader, then checks
 * the request payload returned by sent and the parsed result. Non-zero codes are checked for the
 * exception type and code each reader raises: CommonException or ModuleException for the stripe
 * reader, ResultException for the contact reader and StatusCodeException for the contactless one.
 */
package app.wire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/** MsrManager, IccReader and CardReader over the link; then their result codes and track forms. */
public class CardReadersTest extends WireBytesTest {

    // a reply block as the readers size it: the length, all 512 data bytes, then the two flags
    private static byte[] block(String data, int flagOne, int flagTwo) {
        // The block is always 516 bytes: a 2-byte length, the data, zeros up to offset 514, then
        // the two flags. For "6F0102" it starts 00 03 6F 01 02, with the flags at 514 and 515.
        byte[] bytes = hex(data);
        return ByteBuffer.allocate(516).putShort((short) bytes.length).put(bytes).position(514)
                .put((byte) flagOne).put((byte) flagTwo).array();
    }

    @Test
    public void msrSwipesAndReadsClearTracks() throws Exception {
        MsrManager msr = MsrManager.getInstance(context);
        msr.open();
        msr.reset();
        // A swipe status of 00 means swiped and 01 means not.
        terminal.answer(Command.MSR_IS_SWIPED, 0, hex("00"));
        assertTrue(msr.isSwiped());
        terminal.answer(Command.MSR_IS_SWIPED, 0, hex("01"));
        assertFalse(msr.isSwiped());
        // Each track is length-prefixed: 03 and three bytes for track 1, 02 and two for track 2,
        // 00 for an empty track 3. The remaining bytes become the status.
        terminal.answer(Command.MSR_READ, 0, hex("03 B1B2B3 02 C1C2 00 D1D2D3"));
        TrackData tracks = msr.readTrack(CryptogramType.CLEAR, (byte) 7);
        msr.close();
        // Open, reset, swipe check and close each send an empty payload.
        assertEquals(0, sent(Command.MSR_OPEN).length + sent(Command.MSR_RESET).length
                + sent(Command.MSR_IS_SWIPED).length + sent(Command.MSR_CLOSE).length);
        // The read request is the cryptogram type byte, 00 for CLEAR, followed by the track mask.
        assertArrayEquals(hex("00 07"), sent(Command.MSR_READ));
        assertArrayEquals(hex("B1B2B3"), tracks.track1);
        assertArrayEquals(hex("C1C2"), tracks.track2);
        assertEquals(0, tracks.track3.length);
        assertArrayEquals(hex("D1D2D3"), tracks.status);
        assertEquals(CryptogramType.CLEAR, tracks.type);
        assertNull(tracks.ksn);
    }

    @Test
    public void msrCipherFormsAndFailures() throws Exception {
        MsrManager msr = MsrManager.getInstance(context);
        // both cipher forms reach their text field, whose charset name is a hidden (empty) string
        terminal.answer(Command.MSR_READ, -1114112, hex("FFFF9876543210E00001 01B1 01C1 00 024142 D1D2D3"));
        assertThrows(UnsupportedEncodingException.class,
                () -> msr.readTrack(CryptogramType.SENSITIVE_CIPHER_DUKPTDES, (byte) 7));
        // The DUKPT form sends type byte 01, and the master-key form below sends 02 along with its
        // own mask.
        assertArrayEquals(hex("01 07"), sent(Command.MSR_READ));
        terminal.answer(Command.MSR_READ, -1114113, hex("01B1 01C1 00 024142 D1D2D3"));
        assertThrows(UnsupportedEncodingException.class,
                () -> msr.readTrack(CryptogramType.SENSITIVE_CIPHER_MSKEY, (byte) 3));
        assertArrayEquals(hex("02 03"), sent(Command.MSR_READ));

        // Track 1 claims 255 bytes (offsets 1 to 255). Track 2's length at offset 256 then claims
        // 255 more, past the 286-byte reply, so parsing must fail rather than read beyond it.
        byte[] overlong = new byte[286];
        overlong[0] = (byte) 255;
        overlong[256] = (byte) 255;
        terminal.answer(Command.MSR_READ, 0, overlong);
        assertEquals("Malformed track response", assertThrows(IOException.class,
                () -> msr.readTrack(CryptogramType.CLEAR, (byte) 7)).getMessage());

        // A timeout code comes back as a CommonException with that same code.
        terminal.answer(Command.MSR_READ, CommonException.ERROR_TIMEOUT, null);
        assertEquals(CommonException.ERROR_TIMEOUT, assertThrows(CommonException.class,
                () -> msr.readTrack(CryptogramType.CLEAR, (byte) 7)).errorCode);
        // the limit itself is no longer retryable
        terminal.answer(Command.MSR_READ, CommonException.ERROR_LIMIT, null);
        // ERROR_LIMIT is instead wrapped as a ModuleException whose code is BASE_CODE minus the
        // result code.
        assertEquals(ModuleException.BASE_CODE - CommonException.ERROR_LIMIT, assertThrows(ModuleException.class,
                () -> msr.readTrack(CryptogramType.CLEAR, (byte) 7)).code);
        terminal.answer(Command.MSR_OPEN, -65535, null);
        // A code of -65535 is passed through unchanged.
        assertEquals(-65535, assertThrows(ModuleException.class, msr::open).code);
    }

    @Test
    public void iccReadsAtrDetectsAndExchangesApdus() throws Exception {
        IccReader icc = IccReader.getInstance(context);
        // The init reply is a length-prefixed ATR, and the request is just the slot byte.
        terminal.answer(Command.ICC_INIT, 0, hex("04 3B650000"));
        assertArrayEquals(hex("3B650000"), icc.getInfo((byte) 1));
        assertArrayEquals(hex("01"), sent(Command.ICC_INIT));
        terminal.answer(Command.ICC_DETECT, 0, hex("00"));
        assertTrue(icc.isPresent((byte) 1));
        terminal.answer(Command.ICC_DETECT, 0, hex("02"));
        assertFalse(icc.isPresent((byte) 1));
        // getStatus gives the raw detect status, 2 here, while isPresent was true only for 00.
        assertEquals(2, icc.getStatus((byte) 1));
        assertArrayEquals(hex("01"), sent(Command.ICC_DETECT));

        // The block is built from header, data, Lc and Le. The request below is the slot, the
        // 4-byte header, Lc as 2 bytes, the data and Le as 2 bytes.
        SizedBlock apdu = new SizedBlock(hex("00A40400"), hex("3F00"), (short) 2, (short) 0x100);
        terminal.answer(Command.ICC_ISOCOMMAND, 0, block("6F0102", 0x90, 0));
        VariableBlock reply = icc.transceive((byte) 1, apdu);
        assertArrayEquals(hex("01 00A40400 0002 3F00 0100"), sent(Command.ICC_ISOCOMMAND));
        // The length comes from the block's first two bytes, and the flags from offsets 514 and
        // 515.
        assertEquals(3, reply.length);
        assertArrayEquals(hex("6F0102"), Arrays.copyOf(reply.data, 3));
        assertEquals((byte) 0x90, reply.flagOne);
        assertEquals(0, reply.flagTwo);

        icc.sendAutoResponse((byte) 1, (byte) 2);
        assertArrayEquals(hex("01 02"), sent(Command.ICC_AUTO_RESP));
        icc.closeIcc((byte) 1);
        assertArrayEquals(hex("01"), sent(Command.ICC_CLOSE));

        // Result 4 maps to ResultException.ERROR_CODE_4, and -65535 is passed through unchanged.
        terminal.answer(Command.ICC_CLOSE, 4, null);
        assertEquals(ResultException.ERROR_CODE_4,
                assertThrows(ResultException.class, () -> icc.closeIcc((byte) 1)).code);
        terminal.answer(Command.ICC_ISOCOMMAND, -65535, null);
        assertEquals(-65535, assertThrows(ResultException.class, () -> icc.transceive((byte) 1, apdu)).code);
    }

    @Test
    public void piccOpensDetectsExchangesAndRemoves() throws Exception {
        CardReader picc = CardReader.getInstance(context);
        picc.openField();
        // The detect reply is the tag type 41 ('A'), a UID prefixed by its length 04, the SAK 20,
        // and the remaining bytes as the ATS.
        terminal.answer(Command.PICC_DETECT, 0, hex("41 04 A1A2A3A4 20 0578"));
        DetectResult card = picc.detectCard((byte) 'A');
        assertArrayEquals(hex("41"), sent(Command.PICC_DETECT));
        assertEquals('A', card.tagType);
        assertArrayEquals(hex("A1A2A3A4"), card.uid);
        assertEquals(0x20, card.sak);
        assertArrayEquals(hex("0578"), card.ats);

        Apdu header = new Apdu();
        header.cla = 0;
        header.ins = (byte) 0xB0;
        header.p1 = 1;
        header.p2 = 2;
        // Mode 'W' sends 57, a 2-byte length of 6, then the header bytes. Mode 'R' sends only 52
        // and parses the reply back into an Apdu whose toBytes equals the bytes after the length.
        picc.transceive((byte) 'W', header);
        assertArrayEquals(hex("57 0006 00B001 0000 02"), sent(Command.PICC_SETUP));
        terminal.answer(Command.PICC_SETUP, 0, hex("0006 00A404 0000 0C"));
        Apdu read = picc.transceive((byte) 'R', null);
        assertArrayEquals(hex("52"), sent(Command.PICC_SETUP));
        assertArrayEquals(hex("00A404 0000 0C"), read.toBytes());

        terminal.answer(Command.PICC_ISOCOMMAND, 0, block("9000", 1, 2));
        SizedBlock challenge = new SizedBlock(hex("0084 0000"), new byte[0], (short) 0, (short) 8);
        VariableBlock reply = picc.sendIsoCommand((byte) 5, challenge);
        // Slot 05, the header, Lc 0000 for the empty data, then Le 0008.
        assertArrayEquals(hex("05 00840000 0000 0008"), sent(Command.PICC_ISOCOMMAND));
        assertEquals(2, reply.length);
        assertEquals(2, reply.flagTwo);

        assertTrue(picc.isCardRemoved((byte) 1, (byte) 2));
        assertArrayEquals(hex("01 02"), sent(Command.PICC_REMOVE));
        // Result 0 gives true and result 6 gives false rather than an exception.
        terminal.answer(Command.PICC_REMOVE, 6, null);
        assertFalse(picc.isCardRemoved((byte) 1, (byte) 2));
        picc.setLight((byte) 3, (byte) 1);
        assertArrayEquals(hex("03 01"), sent(Command.PICC_LIGHT));
        picc.closeField();
        assertEquals(0, sent(Command.PICC_OPEN).length + sent(Command.PICC_CLOSE).length);

        // Detect code 3 yields null rather than throwing.
        terminal.answer(Command.PICC_DETECT, 3, null);
        assertNull(picc.detectCard((byte) 'A'));
        terminal.answer(Command.PICC_OPEN, 2, null);
        // Open code 2 maps to StatusCodeException.ERROR_CODE_C, and -65535 is passed through
        // unchanged.
        assertEquals(StatusCodeException.ERROR_CODE_C, assertThrows(StatusCodeException.class, picc::openField).code);
        terminal.answer(Command.PICC_REMOVE, -65535, null);
        assertEquals(-65535, assertThrows(StatusCodeException.class,
                () -> picc.isCardRemoved((byte) 1, (byte) 2)).code);
    }

    @Test
    public void piccMifareAndFelica() throws Exception {
        CardReader picc = CardReader.getInstance(context);
        picc.m1Authenticate((byte) 'A', (byte) 4, hex("FFFFFFFFFFFF"), hex("A1A2A3A4"));
        // The key type 'A' (41) and block 04 are followed by the key and the UID, each prefixed by
        // its own length byte (06 and 04).
        assertArrayEquals(hex("41 04 06FFFFFFFFFFFF 04A1A2A3A4"), sent(Command.PICC_M1_AUTH));
        String block = "00112233445566778899AABBCCDDEEFF";
        // The read reply is the length 10 (16) followed by the block, and only the 16 block bytes
        // are returned.
        terminal.answer(Command.PICC_M1_READ_BLOCK, 0, hex("10" + block));
        assertArrayEquals(hex(block), picc.m1ReadBlock((byte) 4));
        assertArrayEquals(hex("04"), sent(Command.PICC_M1_READ_BLOCK));
        picc.m1WriteBlock((byte) 5, hex(block));
        assertArrayEquals(hex("05 10" + block), sent(Command.PICC_M1_WRITE_BLOCK));
        picc.m1Operate((byte) '+', (byte) 4, 100, (byte) 5);
        // The operation byte '+' (2B), the source block 04, 100 as 4 bytes (00000064), then the
        // destination block 05.
        assertArrayEquals(hex("2B 04 00000064 05"), sent(Command.PICC_M1_OPERATE));
        picc.initFelica((byte) 8, (byte) 1);
        assertArrayEquals(hex("08 01"), sent(Command.PICC_INIT_FELICA));
    }
}
