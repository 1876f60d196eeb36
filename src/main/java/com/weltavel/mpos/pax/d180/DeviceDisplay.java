/*
 * Builds class-3 display commands and sends them through the shared DeviceCommands exchange, while
 * backlight changes go to LcdDisplay instead. setIdleMessage and showMessage serialise an array of
 * DeviceDispLine into a header followed by per-line records, then read the reply's status byte at
 * offset 0 and an int from offset 1, turning status 1 into ParsException and 2 into
 * DeviceException. showMessage raises the shared PrinterConfig timeout by the message duration for
 * the exchange and restores it afterwards.
 */
package com.weltavel.mpos.pax.d180;

import android.content.Context;

import app.wire.ByteUtils;
import app.wire.DeviceCommands;
import app.wire.LcdDisplay;
import app.wire.PrinterConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class DeviceDisplay {
    private static final byte COMMAND_CLASS = 3;
    private static final byte COMMAND_TYPE_SET_IDLE_MESSAGE = 3;
    private static final byte COMMAND_TYPE_SET_LANGUAGE = 1;
    private static final byte COMMAND_TYPE_SHOW_MESSAGE = 2;
    public static final byte TERMINAL_LANGUAGE_ENGLISH = 2;
    public static final byte TERMINAL_LANGUAGE_FARSI = 1;
    public static final byte WAIT_TYPE_WAIT_FOR_ANY_KEY = 3;
    public static final byte WAIT_TYPE_WAIT_FOR_ENTER = 1;
    public static final byte WAIT_TYPE_WAIT_FOR_ENTER_CANCEL = 2;
    public static final byte WAIT_TYPE_WAIT_FOR_EVER = 4;
    public static final byte WAIT_TYPE_WAIT_FOR_NEXT_COMMAND = 0;
    private static DeviceDisplay instance;
    private DeviceCommands base;
    /**
     * Kept so showMessage can look up the PrinterConfig holding the exchange timeout.
     */
    Context context;
    private LcdDisplay ui;

    private DeviceDisplay(Context appContext) {
        this.base = DeviceCommands.getInstance(appContext);
        this.ui = LcdDisplay.getInstance(appContext);
        this.context = appContext;
    }

    /**
     * Creates the instance only while DeviceException.guard is 0; otherwise returns the current
     * instance, which may still be null.
     */
    public static DeviceDisplay getInstance(Context appContext) {
        if (DeviceException.guard == 0) {
            if (instance == null) {
                instance = new DeviceDisplay(appContext);
            }
            return instance;
        }
        return instance;
    }

    /**
     * The level goes straight to LcdDisplay rather than through a class-3 command, so no status
     * byte is checked here.
     */
    public void scrBacklight(int lightLevel) throws IOException, DeviceException {
        try {
            this.ui.setBacklight(lightLevel);
        } catch (IOException e) {
            throw e;
        } catch (Exception ex) {
            ExceptionUtil.convertException(ex);
        }
    }

    public void setIdleMessage(DeviceDispLine[] lines, byte alignment) throws IOException, ParsException, DeviceException, UnsupportedEncodingException {
        // header of 3 bytes, then per line: inverse flag, alignment, length, content
        int commandLength = 3;
        // Sizes the buffer first: each line adds a 3-byte record header plus its content, so two
        // lines of 4 and 5 bytes give 3 + 7 + 8 = 18 bytes.
        for (int i = 0; i < lines.length; i++) {
            commandLength += lines[i].content.length + 3;
        }
        byte[] command = new byte[commandLength];
        command[0] = COMMAND_TYPE_SET_IDLE_MESSAGE;
        command[1] = alignment;
        // The line count and each content length are cast to one byte, so values above 255 wrap.
        command[2] = (byte) lines.length;
        int commandIndex = 3;
        for (int linesIndex = 0; linesIndex < lines.length; linesIndex++) {
            if (lines[linesIndex].inverse) {
                command[commandIndex++] = 1;
            } else {
                command[commandIndex++] = 0;
            }
            command[commandIndex++] = lines[linesIndex].alignment;
            command[commandIndex++] = (byte) lines[linesIndex].content.length;
            System.arraycopy(lines[linesIndex].content, 0, command, commandIndex, lines[linesIndex].content.length);
            commandIndex += lines[linesIndex].content.length;
        }
        try {
            byte[] response = this.base.exchangeData(COMMAND_CLASS, command);
            byte statusCode = response[0];
            int infoInt = ByteUtils.readInt(response, 1);
            // A status other than 0, 1 or 2 throws nothing and the method simply returns.
            if (statusCode == 0) {
                return;
            }
            if (statusCode == 1) {
                throw new ParsException(infoInt);
            }
            if (statusCode == 2) {
                throw new DeviceException(statusCode, infoInt);
            }
        } catch (IOException e) {
            throw e;
        } catch (ParsException e) {
            throw e;
        } catch (DeviceException e) {
            throw e;
        } catch (Exception ex) {
            ExceptionUtil.convertException(ex);
        }
    }

    public void setLanguage(byte languageCode) throws IOException, ParsException, DeviceException {
        try {
            // The request is the type byte followed by the language code, such as
            // TERMINAL_LANGUAGE_FARSI or TERMINAL_LANGUAGE_ENGLISH.
            byte[] response = this.base.exchangeData(COMMAND_CLASS, new byte[]{COMMAND_TYPE_SET_LANGUAGE, languageCode});
            byte statusCode = response[0];
            int infoInt = ByteUtils.readInt(response, 1);
            if (statusCode != 0) {
                if (statusCode == 1) {
                    throw new ParsException(infoInt);
                }
                if (statusCode == 2) {
                    throw new DeviceException(statusCode, infoInt);
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (ParsException e) {
            throw e;
        } catch (DeviceException e) {
            throw e;
        } catch (Exception ex) {
            ExceptionUtil.convertException(ex);
        }
    }

    public void showMessage(DeviceDispLine[] lines, byte waitEvent, byte waitEventCount, int milisExpire) throws IOException, ParsException, DeviceException, UnsupportedEncodingException {
        // header of 8 bytes, then per line: inverse flag, alignment, length, content
        int commandLength = 8;
        for (int i = 0; i < lines.length; i++) {
            commandLength += lines[i].content.length + 3;
        }
        byte[] command = new byte[commandLength];
        command[0] = COMMAND_TYPE_SHOW_MESSAGE;
        // The expiry time is written big-endian over four bytes, so 5000 ms (0x1388) becomes 00 00
        // 13 88.
        command[1] = (byte) (milisExpire >> 24);
        command[2] = (byte) (milisExpire >> 16);
        command[3] = (byte) (milisExpire >> 8);
        command[4] = (byte) milisExpire;
        // waitEvent takes one of the WAIT_TYPE codes and waitEventCount is sent unchanged.
        command[5] = waitEvent;
        command[6] = waitEventCount;
        command[7] = (byte) lines.length;
        int commandIndex = 8;
        for (int linesIndex = 0; linesIndex < lines.length; linesIndex++) {
            if (lines[linesIndex].inverse) {
                command[commandIndex++] = 1;
            } else {
                command[commandIndex++] = 0;
            }
            command[commandIndex++] = lines[linesIndex].alignment;
            command[commandIndex++] = (byte) lines[linesIndex].content.length;
            System.arraycopy(lines[linesIndex].content, 0, command, commandIndex, lines[linesIndex].content.length);
            commandIndex += lines[linesIndex].content.length;
        }
        // extend the response timeout by the message duration for this exchange only
        PrinterConfig printer = PrinterConfig.getInstance(this.context);
        int saveTimeout = printer.timeout;
        // The timeout is shared state, so any other exchange made through the same PrinterConfig
        // while this call runs also sees the raised value.
        printer.timeout += milisExpire;
        try {
            try {
                byte[] response = this.base.exchangeData(COMMAND_CLASS, command);
                byte statusCode = response[0];
                int infoInt = ByteUtils.readInt(response, 1);
                if (statusCode != 0) {
                    if (statusCode == 1) {
                        throw new ParsException(infoInt);
                    }
                    if (statusCode == 2) {
                        throw new DeviceException(statusCode, infoInt);
                    }
                }
            } catch (IOException e) {
                throw e;
            } catch (ParsException e) {
                throw e;
            } catch (DeviceException e) {
                throw e;
            } catch (Exception ex) {
                ExceptionUtil.convertException(ex);
            }
        } finally {
            // Restored in finally so the raised timeout is undone whether the exchange returns
            // normally or throws.
            printer.timeout = saveTimeout;
        }
    }
}
