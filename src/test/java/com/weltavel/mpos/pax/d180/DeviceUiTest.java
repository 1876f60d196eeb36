package com.weltavel.mpos.pax.d180;

import app.wire.Command;
import app.wire.PrinterConfig;
import app.wire.StandInTest;

import org.junit.Test;

import java.io.UnsupportedEncodingException;
import java.util.List;

import static org.junit.Assert.*;

public class DeviceUiTest extends StandInTest {

    @Test
    public void display() throws Exception {
        int timeout = PrinterConfig.getInstance(context).timeout;
        DeviceDisplay display = DeviceDisplay.getInstance(context);
        DeviceDispLine[] lines = {new DeviceDispLine("PAY".getBytes(), DeviceDispLine.DEV_DISP_LINE_ALIGN_LEFT, false),
                new DeviceDispLine("OK".getBytes(), DeviceDispLine.DEV_DISP_LINE_ALIGN_RIGHT, true)};
        display.scrBacklight(3);
        display.setLanguage(DeviceDisplay.TERMINAL_LANGUAGE_ENGLISH);
        display.setIdleMessage(lines, DeviceDispLine.DEV_DISP_LINE_ALIGN_CENTER);
        display.showMessage(lines, DeviceDisplay.WAIT_TYPE_WAIT_FOR_ENTER, (byte) 1, 3000);
        // showMessage waits up to 3000 ms, yet the shared timeout reads the same after it returns.
        assertEquals(timeout, PrinterConfig.getInstance(context).timeout);
        assertArrayEquals(new byte[]{3}, sent(Command.LCD_BACKLIGHT));
        List<byte[]> exchanges = terminal.exchanges();
        assertArrayEquals(new byte[]{3, 1, 2}, exchanges.get(0));
        // The idle message is class 3, type 3, the overall alignment byte and the line count 2.
        // Each line then has two bytes from its alignment and flag, a length byte and the text: 3
        // before PAY, 2 before OK.
        assertArrayEquals(new byte[]{3, 3, 0, 2, 0, 1, 3, 'P', 'A', 'Y', 1, 2, 2, 'O', 'K'}, exchanges.get(1));
        // showMessage is class 3, type 2, then the wait as a four-byte big-endian int (0x0BB8 = 11
        // * 256 + 184 = 3000), two one-byte options, and the same lines with no overall alignment
        // byte.
        assertArrayEquals(new byte[]{3, 2, 0, 0, 0x0B, (byte) 0xB8, 1, 1, 2, 0, 1, 3, 'P', 'A', 'Y', 1, 2, 2, 'O', 'K'},
                exchanges.get(2));
    }

    @Test
    public void keypad() throws Exception {
        int timeout = PrinterConfig.getInstance(context).timeout;
        DeviceKeypad keypad = DeviceKeypad.getInstance(context);
        keypad.kblight(5);
        keypad.kbmute((byte) 1);
        assertArrayEquals(new byte[]{5}, sent(Command.KBD_BACKLIGHT));
        assertArrayEquals(new byte[]{1}, sent(Command.KBD_MUTE));
        DeviceDispLine line = new DeviceDispLine("AMT".getBytes(), DeviceDispLine.DEV_DISP_LINE_ALIGN_LEFT, false);
        // A 999 ms wait is refused before anything is sent, as the empty exchange list then shows.
        assertEquals(ParsException.PARS_ERR_INVALID_TIMEOUT, assertThrows(ParsException.class,
                () -> keypad.getNumericString(999, (byte) 6, (byte) '.', true, "PIN?", line, (byte) 1)).exceptionCode);
        assertTrue(terminal.exchanges().isEmpty());
        // the request reaches the terminal and it answers the typed digits, but the charset name is a hidden (empty)
        // string: decoding the answer fails
        assertThrows(UnsupportedEncodingException.class,
                () -> keypad.getNumericString(5000, (byte) 6, (byte) '.', true, "PIN?", line, (byte) 1));
        // The wait 5000 is 0x1388 = 19 * 256 + 136; the prompt PIN? carries a one-byte length 4,
        // unlike the four-byte lengths of the TrnManager commands.
        assertArrayEquals(new byte[]{5, 1, 0, 0, 0x13, (byte) 0x88, 6, '.', 1, 4, 'P', 'I', 'N', '?', 1, 0, 1, 3, 'A', 'M', 'T'},
                terminal.exchanges().get(0));
        assertEquals(timeout, PrinterConfig.getInstance(context).timeout);
    }

    @Test
    public void ped() throws Exception {
        terminal.answer(Command.PED_GET_VER, 0, new byte[]{5, 'P', 'E', 'D', '2', '1'});
        // The answer's first byte is the text length, 5, and the rest becomes the returned
        // version.
        assertEquals("PED21", DevicePed.getInstance(context).pedGetVer());
        assertEquals(0, sent(Command.PED_GET_VER).length);
    }
}
