package app.wire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Printer and SerialPortManager, and the result codes they turn into their exceptions. */
public class PrinterPortTest extends StandInTest {

    @Test
    public void prints() throws Exception {
        // Printer is a singleton, so the charset changed here is put back in the finally block to
        // keep it from leaking into later tests.
        Printer printer = Printer.getInstance(context);
        String saved = printer.charset;
        printer.charset = "ISO-8859-1";
        // Every PRN_GET_STATUS is answered with result 0 and the single byte 2, which getStatus is
        // expected to return.
        terminal.answer(Command.PRN_GET_STATUS, 0, new byte[]{2});
        try {
            printer.reset();
            printer.setSpaces((byte) 2, (byte) 3);
            // setIndent(300) goes out as two big-endian bytes: 300 = 1 * 256 + 44, hence {1, 44}
            // below.
            printer.setIndent(300);
            printer.setGray(4);
            printer.printText("Olá");
            printer.feed(30);
            printer.start();
            assertEquals(2, printer.getStatus());
        } finally {
            printer.charset = saved;
        }
        assertEquals(0, sent(Command.PRN_RESET).length);
        assertArrayEquals(new byte[]{2, 3}, sent(Command.PRN_SET_SPACES));
        assertArrayEquals(new byte[]{1, 44}, sent(Command.PRN_SET_INDENT));
        assertArrayEquals(new byte[]{0, 4}, sent(Command.PRN_SET_GRAY));
        // The text goes out as a two-byte length of 3 characters followed by ISO-8859-1 bytes,
        // where á is the single byte 0xE1.
        assertArrayEquals(new byte[]{0, 3, 'O', 'l', (byte) 0xE1}, sent(Command.PRN_STR));
        assertArrayEquals(new byte[]{0, 30}, sent(Command.PRN_FEED));
        assertEquals(0, sent(Command.PRN_START).length);
        assertEquals(0, sent(Command.PRN_GET_STATUS).length);
    }

    @Test
    public void printsAnImageIn40RowBlocks() throws Exception {
        // A 10-pixel-wide image with 41 rows overflows one 40-row block by one row, so two
        // PRN_IMAGE requests are expected.
        Bitmap bitmap = Bitmap.createBitmap(10, 41, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(9, 40, Color.BLACK);
        Printer.getInstance(context).printImage(bitmap);

        List<byte[]> blocks = new ArrayList<>();
        for (TerminalStandIn.Request request : terminal.requests()) {
            if (request.command == Command.PRN_IMAGE) {
                blocks.add(request.payload);
            }
        }
        assertEquals(2, blocks.size());
        byte[] first = blocks.get(0);
        assertEquals(1 + 40 * 4, first.length);
        // The first block starts with its row count, 40. Each row then takes 4 bytes: a two-byte
        // width of 2 (10 pixels round up to 2 bytes) and the pixel bytes with the leftmost pixel
        // in the top bit. The black pixel at x 0 gives 0x80, and the second row is all zero.
        assertArrayEquals(new byte[]{40, 0, 2, (byte) 0x80, 0, 0, 2, 0, 0}, java.util.Arrays.copyOf(first, 9));
        // The second block holds only row 40; its black pixel at x 9 is the second bit from the
        // top of the second byte, 0x40.
        assertArrayEquals(new byte[]{1, 0, 2, 0, 0x40}, blocks.get(1));
    }

    @Test
    public void serialPort() throws Exception {
        SerialPortManager port = SerialPortManager.getInstance(context);
        // The receive answer is a four-byte length, 3, followed by that many data bytes.
        terminal.answer(Command.PORT_RECV, 0, new byte[]{0, 0, 0, 3, 'a', 'b', 'c'});
        int timeout = PrinterConfig.getInstance(context).timeout;

        port.openPort((byte) 1, "9600,8,n,1");
        port.resetPort((byte) 1);
        port.sendData((byte) 1, new byte[]{9, 8, 7});
        assertArrayEquals(new byte[]{'a', 'b', 'c'}, port.receiveData((byte) 1, 16, 500));
        port.closePort((byte) 1);

        // receiveData is expected to leave the shared config's timeout as it found it.
        assertEquals(timeout, PrinterConfig.getInstance(context).timeout);
        // Open sends the port number, a one-byte length of 10 and the ASCII settings text.
        assertArrayEquals(new byte[]{1, 10, '9', '6', '0', '0', ',', '8', ',', 'n', ',', '1'}, sent(Command.PORT_OPEN));
        assertArrayEquals(new byte[]{1}, sent(Command.PORT_RESET));
        // The data follows the port number and a four-byte length of 3.
        assertArrayEquals(new byte[]{1, 0, 0, 0, 3, 9, 8, 7}, sent(Command.PORT_SEND));
        // Receive asks for up to 16 bytes as a four-byte number and gives the timeout 500 as two
        // bytes, 0x01F4.
        assertArrayEquals(new byte[]{1, 0, 0, 0, 16, 1, (byte) 0xF4}, sent(Command.PORT_RECV));
        assertArrayEquals(new byte[]{1}, sent(Command.PORT_CLOSE));
    }

    @Test
    public void codesBecomeProtocolExceptionAndPortException() {
        terminal.answer(Command.PRN_START, 2, null);
        ProtocolException printer = assertThrows(ProtocolException.class, Printer.getInstance(context)::start);
        // A printer result code of 2 maps to ERROR_CODE_C, while -65535 below passes through
        // unchanged.
        assertEquals(ProtocolException.ERROR_CODE_C, printer.code);
        terminal.answer(Command.PRN_GET_STATUS, -65535, null);
        printer = assertThrows(ProtocolException.class, Printer.getInstance(context)::getStatus);
        assertEquals(-65535, printer.code);

        SerialPortManager serial = SerialPortManager.getInstance(context);
        terminal.answer(Command.PORT_CLOSE, 4, null);
        PortException port = assertThrows(PortException.class, () -> serial.closePort((byte) 1));
        // A port code of 4 becomes BASE_CODE minus 4; -65535 again passes through as is, and the
        // timeout is still unchanged after the failed receive.
        assertEquals(PortException.BASE_CODE - 4, port.code);
        terminal.answer(Command.PORT_RECV, -65535, null);
        int timeout = PrinterConfig.getInstance(context).timeout;
        port = assertThrows(PortException.class, () -> serial.receiveData((byte) 1, 4, 500));
        assertEquals(-65535, port.code);
        assertEquals(timeout, PrinterConfig.getInstance(context).timeout);
    }
}
