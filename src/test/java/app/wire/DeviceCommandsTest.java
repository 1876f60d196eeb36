package app.wire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/** DeviceCommands, and the result codes it turns into PrinterException or CommonException. */
public class DeviceCommandsTest extends StandInTest {

    @Test
    public void readsTheTerminal() throws Exception {
        DeviceCommands device = DeviceCommands.getInstance(context);
        byte[] version = {1, 2, 3, 4, 5, 6, 7, 8};
        byte[] info = new byte[30];
        // Non-zero bytes at both ends of the 30-byte reply make the array comparison catch a reply
        // that is cut short or shifted.
        info[0] = 9;
        info[29] = 7;
        byte[] random = {8, 7, 6, 5, 4, 3, 2, 1};
        terminal.serialNumber = "SN-42";
        terminal.exSerialNumber = "EXSN-42";
        terminal.answer(Command.BASE_READ_VER_INFO, 0, version);
        terminal.answer(Command.BASE_READ_TERM_INFO, 0, info);
        terminal.answer(Command.BASE_BATTERY_CHECK, 0, new byte[]{87});
        terminal.answer(Command.BASE_GET_RANDOM, 0, random);
        terminal.answer(Command.BASE_GET_DATETIME, 0, new byte[]{0x20, 0x26, 3, 0x15, 0x12, 0x30, 0});

        assertEquals("SN-42", device.readSn());
        assertEquals("EXSN-42", device.readExSn());
        assertArrayEquals(version, device.readVersionInfo());
        assertArrayEquals(info, device.readTermInfo());
        assertEquals(87, device.getBatteryLevel());
        assertArrayEquals(random, device.getRandom());
        // the hex format of ByteUtils.bytesToHex is a hidden string: the date reaches the app but comes back empty
        assertEquals("", device.getDateTime());
        // Every read goes out with an empty payload; the replies above are queued per command, so
        // the order of the calls does not matter.
        for (Command command : new Command[]{Command.BASE_READ_SN, Command.BASE_READ_EXSN, Command.BASE_READ_VER_INFO,
                Command.BASE_READ_TERM_INFO, Command.BASE_BATTERY_CHECK, Command.BASE_GET_RANDOM,
                Command.BASE_GET_DATETIME}) {
            assertEquals(0, sent(command).length);
        }
    }

    @Test
    public void controlsTheTerminal() throws Exception {
        DeviceCommands device = DeviceCommands.getInstance(context);
        device.beep();
        device.beepWithDuration(DeviceCommands.MODE_BLINK, 300);
        device.setDateTime("260315123000");
        device.sleep();
        device.reboot();
        assertTrue(device.ping());

        assertEquals(0, sent(Command.BASE_BEEP).length);
        // The mode goes first as one byte, then the duration 300 as two big-endian bytes: 300 =
        // 0x012C, so 1 and 44.
        assertArrayEquals(new byte[]{2, 1, 44}, sent(Command.BASE_BEEF));
        // setDateTime packs each pair of hex digits into one byte, so "260315123000" becomes 0x26,
        // 0x03, 0x15, 0x12, 0x30, 0x00.
        assertArrayEquals(new byte[]{0x26, 3, 0x15, 0x12, 0x30, 0}, sent(Command.BASE_SET_DATETIME));
        assertEquals(0, sent(Command.BASE_SLEEP).length);
        assertEquals(0, sent(Command.BASE_REBOOT).length);
        assertEquals(0, sent(Command.BASE_PING).length);
        // an odd number of hex digits is read with a leading zero
        device.setDateTime("60315123000");
        // "60315123000" is read as "060315123000", so the first byte is 6 rather than 0x60.
        assertArrayEquals(new byte[]{6, 3, 0x15, 0x12, 0x30, 0}, sent(Command.BASE_SET_DATETIME));

        terminal.close();
        // Once the link is closed, ping reports false instead of throwing, where it gave true
        // while the terminal was open.
        assertFalse(device.ping());
    }

    @Test
    public void exchangesDataInChunksOf1024() throws Exception {
        byte[] input = new byte[2500];
        for (int i = 0; i < input.length; i++) {
            // Each byte depends on its index, so chunks joined out of order or at the wrong offset
            // would not match the input.
            input[i] = (byte) (i * 7);
        }
        byte[] answer = {0, 0, 0, 0, 0, 42};
        terminal.answer(Command.CMD_EXCHANGE_DATA, 0, answer);

        assertArrayEquals(answer, DeviceCommands.getInstance(context).exchangeData((byte) 4, input));

        // exchanges() puts the chunks back together into one array: the type byte 4 followed by
        // all 2500 input bytes.
        List<byte[]> joined = terminal.exchanges();
        assertEquals(1, joined.size());
        assertEquals(4, joined.get(0)[0]);
        assertArrayEquals(input, Arrays.copyOfRange(joined.get(0), 1, joined.get(0).length));
        List<byte[]> chunks = chunks();
        assertEquals(3, chunks.size());
        // 2500 bytes split at 1024 give 1024, 1024 and 2500 - 2048 = 452.
        int[] lengths = {1024, 1024, 452};
        for (int i = 0; i < 3; i++) {
            // Each chunk starts with a 13-byte header before its data: the type byte, then the
            // total length, the chunk's offset and the chunk's length as 4-byte big-endian ints.
            ByteBuffer chunk = ByteBuffer.wrap(chunks.get(i));
            assertEquals(4, chunk.get());
            assertEquals(2500, chunk.getInt());
            assertEquals(i * 1024, chunk.getInt());
            assertEquals(lengths[i], chunk.getInt());
            assertEquals(13 + lengths[i], chunks.get(i).length);
            // The first data byte after the header is the input byte at that chunk's offset.
            assertEquals(input[i * 1024], chunk.get());
        }
    }

    @Test
    public void calculatesCmac() throws Exception {
        byte[] cmac = {1, 1, 2, 3, 5, 8, 13, 21};
        terminal.answer(Command.CMD_CALC_CMAC, 0, cmac);
        assertArrayEquals(cmac, DeviceCommands.getInstance(context).calcCmac(new byte[]{9, 8, 7}));
        // The data goes out behind a two-byte big-endian length, here 0 and 3.
        assertArrayEquals(new byte[]{0, 3, 9, 8, 7}, sent(Command.CMD_CALC_CMAC));
    }

    @Test
    public void retryableCodesBecomeCommonException() {
        DeviceCommands device = DeviceCommands.getInstance(context);
        // ERROR_UNKNOWN and, below, ERROR_TIMEOUT come back as CommonException carrying the same
        // code instead of being mapped; the 2000 bytes would have needed two chunks.
        terminal.answer(Command.CMD_EXCHANGE_DATA, CommonException.ERROR_UNKNOWN, null);
        CommonException e = assertThrows(CommonException.class, () -> device.exchangeData((byte) 4, new byte[2000]));
        assertEquals(CommonException.ERROR_UNKNOWN, e.errorCode);
        // the first chunk failed: the second is never sent
        assertEquals(1, chunks().size());

        terminal.answer(Command.CMD_CALC_CMAC, CommonException.ERROR_TIMEOUT, null);
        e = assertThrows(CommonException.class, () -> device.calcCmac(new byte[]{1}));
        assertEquals(CommonException.ERROR_TIMEOUT, e.errorCode);
    }

    @Test
    public void otherCodesBecomePrinterException() {
        DeviceCommands device = DeviceCommands.getInstance(context);
        terminal.answer(Command.CMD_CALC_CMAC, CommonException.ERROR_LIMIT, null);
        PrinterException e = assertThrows(PrinterException.class, () -> device.calcCmac(new byte[]{1}));
        // ERROR_LIMIT is mapped to PrinterException.ERROR_CODE_A minus that code.
        assertEquals(PrinterException.ERROR_CODE_A - CommonException.ERROR_LIMIT, e.code);

        // Plain result codes are mapped as well: 5 gives ERROR_CODE_F and, below, 3 gives
        // ERROR_CODE_D.
        terminal.answer(Command.CMD_EXCHANGE_DATA, 5, null);
        e = assertThrows(PrinterException.class, () -> device.exchangeData((byte) 4, new byte[]{1}));
        assertEquals(PrinterException.ERROR_CODE_F, e.code);

        terminal.answer(Command.BASE_READ_SN, 3, null);
        e = assertThrows(PrinterException.class, device::readSn);
        assertEquals(PrinterException.ERROR_CODE_D, e.code);

        // -65535 is passed through unchanged as the exception's code.
        terminal.answer(Command.BASE_BEEP, -65535, null);
        e = assertThrows(PrinterException.class, device::beep);
        assertEquals(-65535, e.code);

        // a random number shorter than 8 bytes is refused even with result 0
        terminal.answer(Command.BASE_GET_RANDOM, 0, new byte[4]);
        e = assertThrows(PrinterException.class, device::getRandom);
        assertEquals(PrinterException.ERROR_CODE_A, e.code);
    }

    /**
     * Collects the payload of every CMD_EXCHANGE_DATA request in the order sent, one entry per
     * chunk, whereas terminal.exchanges() joins them.
     */
    private List<byte[]> chunks() {
        List<byte[]> chunks = new java.util.ArrayList<>();
        for (TerminalStandIn.Request request : terminal.requests()) {
            if (request.command == Command.CMD_EXCHANGE_DATA) {
                chunks.add(request.payload);
            }
        }
        return chunks;
    }
}
