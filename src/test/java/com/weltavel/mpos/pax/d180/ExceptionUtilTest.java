/*
 * Checks how failures turn into exceptions. A nonzero result code on a plain command becomes a
 * DeviceException typed by the manager that sent it, and a malformed reply becomes a protocol
 * error. The status byte of a wrapper answer becomes either a ParsException or a DeviceException.
 */
package com.weltavel.mpos.pax.d180;

import app.wire.Command;
import app.wire.CommonException;
import app.wire.KeyboardException;
import app.wire.PedException;
import app.wire.PrinterException;
import app.wire.LcdException;
import app.wire.StandInTest;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import static org.junit.Assert.*;

public class ExceptionUtilTest extends StandInTest {

    /**
     * Passes only if the call throws DeviceException with exactly this type and this code.
     */
    private static void assertConverted(int type, int code, ThrowingRunnable call) {
        DeviceException e = assertThrows(DeviceException.class, call);
        assertEquals(type, e.exceptionType);
        assertEquals(code, e.exceptionCode);
    }

    @Test
    public void sdkExceptionsBecomeDeviceExceptions() {
        terminal.answer(Command.BASE_BEEP, 3, null);
        terminal.answer(Command.LCD_BACKLIGHT, 4, null);
        terminal.answer(Command.KBD_MUTE, 5, null);
        terminal.answer(Command.PED_GET_VER, 6, null);
        // longer than the reply buffer of the command: a bad frame to the protocol
        terminal.answer(Command.BASE_READ_VER_INFO, 0, new byte[16]);
        // For these four commands the expected code is the exception class's constant minus the
        // terminal's result code; for example, a 4 on LCD_BACKLIGHT gives LcdException.BASE_CODE -
        // 4.
        assertConverted(ExcptionTypes.EXCEPTION_TYPE_PAX_BASE_SYSTEM, PrinterException.ERROR_CODE_A - 3,
                () -> DeviceBasic.getInstance(context).beep());
        assertConverted(ExcptionTypes.EXCEPTION_TYPE_PAX_UI_MANAGER, LcdException.BASE_CODE - 4,
                () -> DeviceDisplay.getInstance(context).scrBacklight(1));
        assertConverted(ExcptionTypes.EXCEPTION_TYPE_PAX_KEYBOARD_MANAGER, KeyboardException.BASE_CODE - 5,
                () -> DeviceKeypad.getInstance(context).kbmute((byte) 0));
        assertConverted(ExcptionTypes.EXCEPTION_TYPE_PAX_PED_MANAGER, PedException.BASE_CODE - 6,
                () -> DevicePed.getInstance(context).pedGetVer());
        assertConverted(ExcptionTypes.EXCEPTION_TYPE_PAX_PROTOCOL, -4, () -> DeviceBasic.getInstance(context).readVerInfo());
        // A busy result on the wrapper command keeps CommonException.ERROR_BUSY itself as the
        // code, with nothing subtracted.
        terminal.answer(Command.CMD_EXCHANGE_DATA, CommonException.ERROR_BUSY, null);
        assertConverted(ExcptionTypes.EXCEPTION_TYPE_PAX_COMMON, CommonException.ERROR_BUSY,
                () -> DeviceDisplay.getInstance(context).setLanguage(DeviceDisplay.TERMINAL_LANGUAGE_FARSI));
        // an answer with no data: the wrapper's own NullPointerException
        terminal.answer(Command.CMD_EXCHANGE_DATA, 0, null);
        assertConverted(ExcptionTypes.EXCEPTION_TYPE_PAX, -1, () -> DeviceBasic.getInstance(context).getSwVersion());
    }

    @Test
    public void statusAnswers() {
        // Status 1 with info bytes FF FF FF FA, the big-endian int -6, yields a ParsException, not
        // a DeviceException.
        terminal.answer(Command.CMD_EXCHANGE_DATA, 0, new byte[]{1, -1, -1, -1, -6});
        assertEquals(ParsException.PARS_ERR_CANCEL_BY_USER, assertThrows(ParsException.class,
                () -> DeviceDisplay.getInstance(context).setLanguage(DeviceDisplay.TERMINAL_LANGUAGE_FARSI)).exceptionCode);
        terminal.answer(Command.CMD_EXCHANGE_DATA, 0, new byte[]{2, 0, 0, 1, 2});
        // Status 2 with info 00 00 01 02 gives a DeviceException of type 2 and code 1 * 256 + 2 =
        // 258.
        assertConverted(2, 258, () -> TrnManager.getInstance(context).giveResponse(new ResponseTrnParam("X", (byte) 1, 1000)));
    }
}
