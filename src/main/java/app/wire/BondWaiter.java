package app.wire;

import android.bluetooth.BluetoothDevice;

// Holds BluetoothConnection until BondStateReceiver reports the end of a pairing
class BondWaiter {
    private boolean released;

    /**
     * Call before each pairing, or a release left over from the last one makes waitForBond return
     * at once.
     */
    synchronized void reset() {
        released = false;
    }

    synchronized void release() {
        released = true;
        notifyAll();
    }

    // Returns once released, once the device is bonded, or after ms milliseconds
    synchronized void waitForBond(long ms, BluetoothDevice device) throws InterruptedException {
        long deadline = System.currentTimeMillis() + ms;
        long left = ms;
        while (!released && device.getBondState() != BluetoothDevice.BOND_BONDED && left > 0) {
            // Waking at least every POLL_INTERVAL_MS rechecks the bond state even when release is
            // never called.
            wait(Math.min(left, BluetoothConnection.POLL_INTERVAL_MS));
            // Measured against the fixed deadline, so early wake-ups never stretch the total wait
            // past ms.
            left = deadline - System.currentTimeMillis();
        }
    }
}
