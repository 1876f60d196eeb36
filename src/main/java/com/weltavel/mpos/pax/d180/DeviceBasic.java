/*
 * Wraps a shared DeviceCommands object with one method per terminal operation: each call is
 * forwarded, an IOException is rethrown unchanged, and any other exception is passed to
 * ExceptionUtil.convertException, after which the method returns a default such as null, 0, false
 * or an empty string. The two software queries instead send a raw class-6 command through
 * exchangeData and decode the reply themselves: a status byte at offset 0, an int read from offset
 * 1, then length-prefixed text. The object is a singleton obtained through getInstance.
 */
package com.weltavel.mpos.pax.d180;

import android.content.Context;

import app.wire.BluetoothConnection;
import app.wire.ByteUtils;
import app.wire.DeviceCommands;

import java.io.IOException;

public class DeviceBasic {
    /**
     * Command class byte given to exchangeData; the single type byte sent after it selects the
     * query.
     */
    private static final byte COMMAND_CLASS = 6;
    private static final byte COMMAND_TYPE_GET_SW_RELEASE_DATE = 2;
    private static final byte COMMAND_TYPE_GET_SW_VERSION = 1;
    private static DeviceBasic instance;
    private DeviceCommands base;
    Context context;

    private DeviceBasic(Context appContext) {
        this.base = DeviceCommands.getInstance(appContext);
        this.context = appContext;
    }

    /**
     * Creates the singleton only while DeviceException.guard is 0; otherwise nothing is created
     * and the current instance, possibly still null, is returned. The context from the first
     * creating call is the one kept.
     */
    public static DeviceBasic getInstance(Context appContext) {
        if (DeviceException.guard == 0) {
            if (instance == null) {
                instance = new DeviceBasic(appContext);
            }
            return instance;
        }
        return instance;
    }

    public void beep() throws IOException, DeviceException {
        try {
            this.base.beep();
        } catch (IOException e) {
            throw e;
        } catch (Exception ex) {
            ExceptionUtil.convertException(ex);
        }
    }

    public void beepF(byte beepMilis, int totalMillis) throws IOException, DeviceException {
        try {
            this.base.beepWithDuration(beepMilis, totalMillis);
        } catch (IOException e) {
            throw e;
        } catch (Exception ex) {
            ExceptionUtil.convertException(ex);
        }
    }

    /**
     * Unlike the other wrappers, an IOException is not rethrown here but also goes to
     * convertException, so false comes back for any failure that convertException does not turn
     * into a throw.
     */
    public boolean ping() throws IOException, DeviceException {
        try {
            return this.base.ping();
        } catch (Exception ex) {
            ExceptionUtil.convertException(ex);
            return false;
        }
    }

    public void reboot() throws IOException, DeviceException {
        try {
            this.base.reboot();
        } catch (IOException e) {
            throw e;
        } catch (Exception ex) {
            ExceptionUtil.convertException(ex);
        }
    }

    public void sleep() throws IOException, DeviceException {
        try {
            this.base.sleep();
        } catch (IOException e) {
            throw e;
        } catch (Exception ex) {
            ExceptionUtil.convertException(ex);
        }
    }

    public byte[] readVerInfo() throws IOException, DeviceException {
        try {
            return this.base.readVersionInfo();
        } catch (IOException e) {
            throw e;
        } catch (Exception ex) {
            ExceptionUtil.convertException(ex);
            return null;
        }
    }

    public byte[] getTermInfo() throws IOException, DeviceException {
        try {
            return this.base.readTermInfo();
        } catch (IOException e) {
            throw e;
        } catch (Exception ex) {
            ExceptionUtil.convertException(ex);
            return null;
        }
    }

    public int batteryCheck() throws IOException, DeviceException {
        try {
            return this.base.getBatteryLevel();
        } catch (IOException e) {
            throw e;
        } catch (Exception ex) {
            ExceptionUtil.convertException(ex);
            return 0;
        }
    }

    /**
     * Disconnects the Bluetooth link for the stored context directly, without going through
     * DeviceCommands, and declares no checked exceptions.
     */
    public void closeConnection() {
        BluetoothConnection.getInstance(this.context).disconnect();
    }

    public byte[] pciGetRandom() throws IOException, DeviceException {
        try {
            return this.base.getRandom();
        } catch (IOException e) {
            throw e;
        } catch (Exception ex) {
            ExceptionUtil.convertException(ex);
            return null;
        }
    }

    public String getSwReleaseDate() throws IOException, ParsException, DeviceException {
        try {
            byte[] response = this.base.exchangeData(COMMAND_CLASS, new byte[]{COMMAND_TYPE_GET_SW_RELEASE_DATE});
            byte statusCode = response[0];
            int infoInt = ByteUtils.readInt(response, 1);
            // Status 1 maps to ParsException and 2 to DeviceException, both carrying the int from
            // offset 1; any other nonzero status falls through and the reply is parsed as if it
            // succeeded.
            if (statusCode != 0) {
                if (statusCode == 1) {
                    throw new ParsException(infoInt);
                }
                if (statusCode == 2) {
                    throw new DeviceException(statusCode, infoInt);
                }
            }
            // the text follows its one-byte length at offset 5
            byte length = response[5];
            // The length byte is signed, so a value above 127 is negative and the allocation
            // throws, ending in the generic catch below. A reply of 0, four info bytes, 3, 'a',
            // 'b', 'c' yields "abc", decoded with the platform default charset.
            byte[] dataArr = new byte[length];
            System.arraycopy(response, 6, dataArr, 0, length);
            return new String(dataArr, 0, length);
        } catch (IOException e) {
            throw e;
        } catch (ParsException e) {
            throw e;
        } catch (DeviceException e) {
            throw e;
        } catch (Exception ex) {
            ExceptionUtil.convertException(ex);
            return "";
        }
    }

    public String getSwVersion() throws IOException, ParsException, DeviceException {
        try {
            // Same exchange and reply layout as getSwReleaseDate, with type byte 1 asking for the
            // version text.
            byte[] response = this.base.exchangeData(COMMAND_CLASS, new byte[]{COMMAND_TYPE_GET_SW_VERSION});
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
            // the text follows its one-byte length at offset 5
            byte length = response[5];
            byte[] dataArr = new byte[length];
            System.arraycopy(response, 6, dataArr, 0, length);
            return new String(dataArr, 0, length);
        } catch (IOException e) {
            throw e;
        } catch (ParsException e) {
            throw e;
        } catch (DeviceException e) {
            throw e;
        } catch (Exception ex) {
            ExceptionUtil.convertException(ex);
            return "";
        }
    }

    public String readSN() throws IOException, DeviceException {
        try {
            return this.base.readSn();
        } catch (IOException e) {
            throw e;
        } catch (Exception ex) {
            ExceptionUtil.convertException(ex);
            return "";
        }
    }

    /**
     * Uses the separate readExSn command instead of readSn; failures are handled the same way.
     */
    public String exReadSN() throws IOException, DeviceException {
        try {
            return this.base.readExSn();
        } catch (IOException e) {
            throw e;
        } catch (Exception ex) {
            ExceptionUtil.convertException(ex);
            return "";
        }
    }
}
