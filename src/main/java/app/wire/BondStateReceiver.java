/*
 * Reacts to Bluetooth broadcasts on behalf of a BluetoothConnection. For a bond-state change it
 * reads the device extra and logs the new state. When bonding ends, either bonded or with no bond,
 * it also releases the connection's bond waiter so that whatever waits on it can continue; the
 * bonding-in-progress state is only logged. One further action is only logged, and another
 * disconnects the cached BluetoothConnection instance rather than the one held here.
 */
package app.wire;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BondStateReceiver extends BroadcastReceiver{
/**
 * Connection whose bond waiter is released; the disconnect branch does not use it.
 */
private final BluetoothConnection manager;
BondStateReceiver(BluetoothConnection manager)
{
this.manager=manager;
}

    /**
     * Built once at class load; onReceive picks entries by index as the extra key, the actions it
     * compares against, and the log tag and messages.
     */
    private static final String[] strings={decode(""),decode(""),decode(""),decode(""),decode(""),decode(""),decode(""),decode(""),decode(""),decode("")};

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 107;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 28;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 37;
                    break;
            }
            // XOR is its own inverse, so the same key sequence both masks and unmasks a character.
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

@Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        BluetoothDevice device = intent.getParcelableExtra(strings[6]);
        if (strings[7].equals(action)) {
            switch (device.getBondState()) {
                case BluetoothDevice.BOND_BONDING:
                    AppLogger.logDebug(strings[9], strings[2]);
                    break;
                case BluetoothDevice.BOND_BONDED:
                    AppLogger.logDebug(strings[9], strings[1]);
                    BluetoothConnection.getBondWaiter(manager).release();
                    break;
                case BluetoothDevice.BOND_NONE:
                    AppLogger.logDebug(strings[9], strings[0]);
                    BluetoothConnection.getBondWaiter(manager).release();
                    break;
            }
            return;
        }
        if (action.equals(strings[8])) {
            AppLogger.logInfo(strings[9], strings[5]);
            return;
        }
        if (strings[4].equals(action)) {
            AppLogger.logInfo(strings[9], strings[3]);
            BluetoothConnection.getCachedInstance().disconnect();
        }
    }
}
