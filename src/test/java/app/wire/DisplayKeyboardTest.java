package app.wire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** LcdDisplay and KeyboardReader, and the result codes they turn into their exceptions. */
public class DisplayKeyboardTest extends StandInTest {

    @Test
    public void display() throws Exception {
        LcdDisplay lcd = LcdDisplay.getInstance(context);
        String saved = lcd.charset;
        lcd.charset = "ISO-8859-1";
        try {
            // The reply is a length byte, 3, then three ISO-8859-1 bytes; 0xED decodes to 'í',
            // giving "Sí!".
            terminal.answer(Command.LCD_GET_TEXT_BY_ID, 0, new byte[]{3, 'S', (byte) 0xED, '!'});
            lcd.clear();
            lcd.showText("Año");
            lcd.setText((byte) 1, (byte) 2, "Pay");
            assertEquals("Sí!", lcd.readText((byte) 1, (byte) 2));
            lcd.showTextById((byte) 3, (byte) 4);
            lcd.processImage("logo", LcdDisplay.MODE_INVERSE, LcdDisplay.ALIGN_RIGHT, 300, 20);
            lcd.setBacklight(2);
        } finally {
            lcd.charset = saved;
        }
        assertEquals(0, sent(Command.LCD_CLS).length);
        // Text goes out as a length byte then its bytes, so the 'ñ' in "Año" becomes the single
        // byte 0xF1.
        assertArrayEquals(new byte[]{3, 'A', (byte) 0xF1, 'o'}, sent(Command.LCD_SHOW_TEXT));
        // The two byte arguments come first, then the length-prefixed text.
        assertArrayEquals(new byte[]{1, 2, 3, 'P', 'a', 'y'}, sent(Command.LCD_SET_TEXT_BY_ID));
        assertArrayEquals(new byte[]{1, 2}, sent(Command.LCD_GET_TEXT_BY_ID));
        assertArrayEquals(new byte[]{3, 4}, sent(Command.LCD_SHOW_TEXT_BY_ID));
        // The mode and alignment go out as one byte each, then 300 and 20 as two-byte big-endian
        // values (300 = 0x012C gives 1, 44), then the length-prefixed name.
        assertArrayEquals(new byte[]{1, 3, 1, 44, 0, 20, 4, 'l', 'o', 'g', 'o'}, sent(Command.LCD_PROCESS_IMAGE));
        assertArrayEquals(new byte[]{2}, sent(Command.LCD_BACKLIGHT));
    }

    @Test
    public void keys() throws Exception {
        KeyboardReader keyboard = KeyboardReader.getInstance(context);
        terminal.answer(Command.KBD_GET_KEY, 0, new byte[]{KeyboardReader.KEY_CODE_13});
        terminal.answer(Command.KBD_CHECK, 0, new byte[]{1});
        terminal.answer(Command.KBD_HIT, 0, new byte[]{0});
        // The link timeout is read before the keyboard calls so the test can show that readKey
        // puts it back afterwards.
        int timeout = PrinterConfig.getInstance(context).timeout;

        assertEquals(KeyboardReader.KEY_CODE_13, keyboard.readKey(5));
        // isHit reads the reply inverted: a byte of 0 gives true and a byte of 1 gives false.
        assertTrue(keyboard.isHit());
        terminal.answer(Command.KBD_HIT, 0, new byte[]{1});
        assertFalse(keyboard.isHit());
        keyboard.flush();
        keyboard.setBacklight(1);
        keyboard.mute((byte) 1);
        keyboard.lock(0);
        assertEquals(1, keyboard.check(2));

        assertEquals(timeout, PrinterConfig.getInstance(context).timeout);
        // The wait of 5 from the first readKey goes out as a four-byte big-endian int.
        assertArrayEquals(new byte[]{0, 0, 0, 5}, sent(Command.KBD_GET_KEY));
        // the wait is in seconds: a key that comes after the link's own 2 s still arrives
        terminal.fault(Command.KBD_GET_KEY, TerminalStandIn.Fault.LATE);
        assertEquals(KeyboardReader.KEY_CODE_13, keyboard.readKey(2));
        assertEquals(0, sent(Command.KBD_HIT).length);
        assertEquals(0, sent(Command.KBD_FLUSH).length);
        assertArrayEquals(new byte[]{1}, sent(Command.KBD_BACKLIGHT));
        assertArrayEquals(new byte[]{1}, sent(Command.KBD_MUTE));
        assertArrayEquals(new byte[]{0}, sent(Command.KBD_LOCK));
        assertArrayEquals(new byte[]{2}, sent(Command.KBD_CHECK));
    }

    @Test
    public void strings() throws Exception {
        KeyboardReader keyboard = KeyboardReader.getInstance(context);
        String saved = keyboard.charset;
        keyboard.charset = "ISO-8859-1";
        byte[] lengths = new byte[1];
        byte[] result = new byte[1];
        try {
            // A string reply holds a status byte, a length byte and the text; status 0 means the
            // text is returned.
            terminal.answer(Command.KBD_GET_STRING, 0, new byte[]{0, 4, '5', '6', '7', '8'});
            terminal.answer(Command.KBD_GET_HZ_STRING, 0, new byte[]{0, 2, 'J', (byte) 0xF3});
            assertEquals("5678", keyboard.getString(1, 2, 0, 10, 20, "ñ", lengths));
            assertEquals("Jó", keyboard.getHzString(0, 10, "Name", result));

            // status 13 (cancelled) gives null, another status fails
            terminal.answer(Command.KBD_GET_STRING, 0, new byte[]{13});
            assertNull(keyboard.getString(1, 2, 0, 10, 20, null, lengths));
            // The reply's status byte is copied into the caller's array even when null is
            // returned.
            assertEquals(13, lengths[0]);
            terminal.answer(Command.KBD_GET_STRING, 0, new byte[]{7});
            KeyboardException e = assertThrows(KeyboardException.class,
                    () -> keyboard.getString(1, 2, 0, 10, 20, null, new byte[1]));
            // Status 7 is reported as KeyboardException.BASE_CODE + 1.
            assertEquals(KeyboardException.BASE_CODE + 1, e.code);
        } finally {
            keyboard.charset = saved;
        }
        // getHzString wrote the reply's status, 0, into result[0].
        assertEquals(0, result[0]);
        // The last getString call had no default text: bytes 1, 2, 0, then 10 and 20 as two-byte
        // values, then a zero length.
        assertArrayEquals(new byte[]{1, 2, 0, 0, 10, 0, 20, 0}, sent(Command.KBD_GET_STRING));
        // terminal.requests() keeps every request in order, so its first entry is the first
        // getString call, whose default "ñ" adds length 1 and 0xF1.
        assertArrayEquals(new byte[]{1, 2, 0, 0, 10, 0, 20, 1, (byte) 0xF1},
                terminal.requests().get(0).payload);
        // The first argument goes out as one byte, 10 as two bytes, then the length-prefixed
        // prompt.
        assertArrayEquals(new byte[]{0, 0, 10, 4, 'N', 'a', 'm', 'e'}, sent(Command.KBD_GET_HZ_STRING));
    }

    @Test
    public void codesBecomeLcdExceptionAndKeyboardException() {
        terminal.answer(Command.LCD_CLS, 5, null);
        LcdException lcd = assertThrows(LcdException.class, LcdDisplay.getInstance(context)::clear);
        // A positive code c becomes BASE_CODE - c, here BASE_CODE - 5, while -65535 is passed
        // through unchanged; the keyboard follows the same rule below.
        assertEquals(LcdException.BASE_CODE - 5, lcd.errorCode);
        terminal.answer(Command.LCD_BACKLIGHT, -65535, null);
        lcd = assertThrows(LcdException.class, () -> LcdDisplay.getInstance(context).setBacklight(1));
        assertEquals(-65535, lcd.errorCode);

        KeyboardReader keyboard = KeyboardReader.getInstance(context);
        terminal.answer(Command.KBD_GET_KEY, 9, null);
        KeyboardException kbd = assertThrows(KeyboardException.class, () -> keyboard.readKey(1));
        assertEquals(KeyboardException.BASE_CODE - 9, kbd.code);
        terminal.answer(Command.KBD_FLUSH, -65535, null);
        kbd = assertThrows(KeyboardException.class, keyboard::flush);
        assertEquals(-65535, kbd.code);
    }
}
