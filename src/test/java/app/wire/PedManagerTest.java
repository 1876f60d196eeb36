package app.wire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** PedManager over the link; then its result codes. */
public class PedManagerTest extends WireBytesTest {

    @Test
    public void writesKeysAndReadsCheckValueAndVersion() throws Exception {
        PedManager ped = PedManager.getInstance(context);
        KeyPart part = new KeyPart();
        part.data = hex("0102 1122334455667788");
        KeyBlock block = new KeyBlock();
        ped.writeKey(part, block);
        // The key part's bytes go out first, then the fresh KeyBlock adds 00 and four zero bytes.
        assertArrayEquals(hex("0102 1122334455667788 00 00000000"), sent(Command.PED_WRITE_KEY));

        terminal.answer(Command.PED_GET_KCV, 0, hex("A1B2C3D4"));
        ped.getKeyCheckValue((byte) 1, (byte) 2, block);
        assertArrayEquals(hex("0102 01 00000000"), sent(Command.PED_GET_KCV));
        // The four check-value bytes of the reply are stored in block.data.
        assertArrayEquals(hex("A1B2C3D4"), block.data);

        ped.writeTik((byte) 3, (byte) 1, (byte) 4, hex("A0A1A2A3"), hex("FFFF9876543210E00000"), block);
        // block now carries A1B2C3D4 from getKeyCheckValue, so those bytes follow the three index
        // bytes and the two given arrays.
        assertArrayEquals(hex("03 01 04 A0A1A2A3 FFFF9876543210E00000 00 A1B2C3D4"), sent(Command.PED_WRITE_TIK));

        RsaKey rsa = new RsaKey();
        rsa.data = hex("00000400 010001");
        ped.writeRsaKey((byte) 5, rsa);
        // The index byte, then the RsaKey's data as given.
        assertArrayEquals(hex("05 00000400 010001"), sent(Command.PED_WRITE_RSA_KEY));

        ped.erase();
        assertEquals(0, sent(Command.PED_ERASE).length);
        ped.setKeyTag(hex("54414731"));
        assertArrayEquals(hex("54414731"), sent(Command.PED_SET_KEY_TAG));
        ped.setFunctionKey((byte) 1);
        assertArrayEquals(hex("01"), sent(Command.PED_SET_FUNCKEY));

        terminal.answer(Command.PED_GET_VER, 0, hex(text("V1.02")));
        assertEquals("V1.02", ped.getVersion());
    }

    @Test
    public void getsPinBlocksAndVerifiesPins() throws Exception {
        PedManager ped = PedManager.getInstance(context);
        // The link timeout is noted so the test can check that the PIN calls put it back.
        int timeout = PrinterConfig.getInstance(context).timeout;

        terminal.answer(Command.PED_MS_GET_PIN, 0, hex("0123456789ABCDEF"));
        assertArrayEquals(hex("0123456789ABCDEF"), ped.getMsPin((byte) 1, "4111", hex("0406"), (byte) 1, 30000));
        // The index, the PIN text, the length 2 of the extra bytes followed by them, the mode
        // byte, and 30000 as the four-byte 0x00007530.
        assertArrayEquals(hex("01" + text("4111") + "02 0406 01 00007530"), sent(Command.PED_MS_GET_PIN));

        terminal.answer(Command.PED_DUKPT_GET_PIN, 0, hex("FEDCBA9876543210 FFFF9876543210E00002"));
        // A null array goes out as length 0 with nothing after it.
        PinResult pin = ped.getDukptPin((byte) 2, "4111", null, (byte) 1, 30000);
        assertArrayEquals(hex("02" + text("4111") + "00 01 00007530"), sent(Command.PED_DUKPT_GET_PIN));
        // The DUKPT reply splits into an 8-byte PIN block and a 10-byte KSN.
        assertArrayEquals(hex("FEDCBA9876543210"), pin.pinBlock);
        assertArrayEquals(hex("FFFF9876543210E00002"), pin.ksn);

        terminal.answer(Command.PED_ICC_VERIFY_PLAIN_PIN, 0, hex("9000"));
        assertArrayEquals(hex("9000"), ped.verifyPlainPin((byte) 1, "4111", (byte) 1, 30000));
        assertArrayEquals(hex("01" + text("4111") + "01 00007530"), sent(Command.PED_ICC_VERIFY_PLAIN_PIN));

        IccData icc = new IccData();
        icc.keyBits = 16;
        icc.key[0] = (byte) 0xAB;
        icc.key[1] = (byte) 0xCD;
        icc.ivBits = 32;
        icc.iv[3] = 7;
        icc.mode = 1;
        terminal.answer(Command.PED_ICC_VERIFY_CIPHER_PIN, 0, hex("6983"));
        assertArrayEquals(hex("6983"), ped.verifyCipherPin((byte) 1, "4111", icc, (byte) 1, 30000));
        // IccData goes out as keyBits, a 256-byte key field whose last two bytes hold the 16-bit
        // key AB CD, ivBits, the iv ending in 7, the mode and eight zero bytes, then the byte
        // argument and the timeout.
        assertArrayEquals(hex("01" + text("4111") + "00000010" + "00".repeat(254) + "ABCD 00000020 00000007 01"
                + "00".repeat(8) + "01 00007530"), sent(Command.PED_ICC_VERIFY_CIPHER_PIN));
        assertEquals(timeout, PrinterConfig.getInstance(context).timeout);
    }

    @Test
    public void computesMacsDesKsnAndRsa() throws Exception {
        PedManager ped = PedManager.getInstance(context);
        terminal.answer(Command.PED_MS_GET_MAC, 0, hex("1122334455667788"));
        assertArrayEquals(hex("1122334455667788"), ped.getMsMac((byte) 1, hex("0102030405"), 5, (byte) 0));
        // The index, the two-byte length 5, the data, then the mode byte.
        assertArrayEquals(hex("01 0005 0102030405 00"), sent(Command.PED_MS_GET_MAC));

        terminal.answer(Command.PED_DUKPT_GET_MAC, 0, hex("8877665544332211 FFFF9876543210E00003"));
        MacResult mac = ped.dukptGetMac((byte) 2, hex("0102"), (byte) 1);
        assertArrayEquals(hex("02 0002 0102 01"), sent(Command.PED_DUKPT_GET_MAC));
        // The reply splits into an 8-byte MAC and a 10-byte KSN.
        assertArrayEquals(hex("8877665544332211"), mac.mac);
        assertArrayEquals(hex("FFFF9876543210E00003"), mac.ksn);

        terminal.answer(Command.PED_MS_CALC_DES, 0, hex("0008 A1A2A3A4A5A6A7A8"));
        assertArrayEquals(hex("A1A2A3A4A5A6A7A8"), ped.calcMsDes((byte) 1, hex("0102030405"), 5, (byte) 1));
        // calcMsDes pads the five data bytes with zeros to eight and sends the padded length
        // 0x0008; the reply's two-byte length selects the result.
        assertArrayEquals(hex("01 0008 0102030405000000 01"), sent(Command.PED_MS_CALC_DES));

        terminal.answer(Command.PED_DUKPT_DES, 0, hex("0008 B1B2B3B4B5B6B7B8 FFFF9876543210E00004"));
        DukptDesResult des = ped.dukptDes((byte) 2, (byte) 1, hex("FFFF987654321000"), hex("0102030405"), (byte) 0);
        // Unlike calcMsDes, dukptDes sends the five data bytes unpadded after their length 0x0005.
        assertArrayEquals(hex("02 01 FFFF987654321000 0005 0102030405 00"), sent(Command.PED_DUKPT_DES));
        assertArrayEquals(hex("B1B2B3B4B5B6B7B8"), des.data);
        // The ten bytes after the length-prefixed data come back as extra.
        assertArrayEquals(hex("FFFF9876543210E00004"), des.extra);

        terminal.answer(Command.PED_DUKPT_GET_KSN, 0, hex("FFFF9876543210E00005"));
        assertArrayEquals(hex("FFFF9876543210E00005"), ped.getDukptKsn((byte) 2));
        assertArrayEquals(hex("02"), sent(Command.PED_DUKPT_GET_KSN));
        ped.increaseDukptKsn((byte) 3);
        assertArrayEquals(hex("03"), sent(Command.PED_DUKPT_INCREASE_KSN));

        terminal.answer(Command.PED_RSA_RECOVER, 0, hex("C1C2C3C4" + "EE".repeat(128)));
        RsaResult rsa = ped.rsaRecover((byte) 1, hex("01020304"));
        // The index, then a four-byte length and the data; the reply's first four bytes become
        // data and the 128 after them extra.
        assertArrayEquals(hex("01 00000004 01020304"), sent(Command.PED_RSA_RECOVER));
        assertArrayEquals(hex("C1C2C3C4"), rsa.data);
        assertArrayEquals(hex("EE".repeat(128)), rsa.extra);
    }

    @Test
    public void failuresBecomePedExceptions() throws Exception {
        PedManager ped = PedManager.getInstance(context);
        terminal.answer(Command.PED_ERASE, 3, null);
        // Code 3 becomes PedException.BASE_CODE - 3; -65535 below passes through unchanged.
        assertEquals(PedException.BASE_CODE - 3, assertThrows(PedException.class, ped::erase).errorCode);
        terminal.answer(Command.PED_GET_VER, -65535, null);
        assertEquals(-65535, assertThrows(PedException.class, ped::getVersion).errorCode);

        // a failed PIN entry gives back the link timeout it lengthened
        int timeout = PrinterConfig.getInstance(context).timeout;
        terminal.answer(Command.PED_ICC_VERIFY_PLAIN_PIN, 5, null);
        assertEquals(PedException.BASE_CODE - 5, assertThrows(PedException.class,
                () -> ped.verifyPlainPin((byte) 1, "4111", (byte) 1, 30000)).errorCode);
        assertEquals(timeout, PrinterConfig.getInstance(context).timeout);

        // answers shorter than the request asks for
        terminal.answer(Command.PED_RSA_RECOVER, 0, hex("C1C2C3C4"));
        // A four-byte reply lacks the 128 extra bytes and gives PedException.BASE_CODE with
        // nothing subtracted.
        assertEquals(PedException.BASE_CODE, assertThrows(PedException.class,
                () -> ped.rsaRecover((byte) 1, hex("01020304"))).errorCode);
        terminal.answer(Command.PED_MS_CALC_DES, 0, hex("0010 A1A2A3A4A5A6A7A8"));
        // A DES reply claiming 16 bytes but holding 8 ends in a plain RuntimeException; the
        // getClass() check rules out any subclass, PedException included.
        assertEquals(RuntimeException.class, assertThrows(RuntimeException.class,
                () -> ped.calcMsDes((byte) 1, hex("0102030405"), 5, (byte) 1)).getClass());
    }
}
