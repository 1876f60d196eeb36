/*
 * Runs a loop that reads raw bytes from a BluetoothConnection's RFCOMM input stream and copies
 * each chunk into the connection's data listener. That listener is a RingBuffer installed by the
 * constructor. The loop stops on the first IOException, which is printed and stored on the
 * connection through setLastError.
 */
package app.wire;

import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;

class ReadThread extends Thread {
    private static final String messages;
    /**
     * Each read copies at most 10240 bytes, the same size as the ring buffer capacity set in the
     * constructor.
     */
    private byte[] buffer = new byte[10240];
    final BluetoothConnection owner;

    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int pos = 0;
        if (length > pos) {
            do {
                int keyPos = pos;
                while (true) {
                    char c = chars[pos];
                    int key;
                    switch (keyPos % 5) {
                        case 0:
                            key = 1;
                            break;
                        case 1:
                            key = 43;
                            break;
                        case 2:
                            key = 60;
                            break;
                        case 3:
                            key = 65;
                            break;
                        default:
                            key = 49;
                            break;
                    }
                    chars[pos] = (char) (c ^ key);
                    keyPos++;
                    if (length != 0) {
                        break;
                    }
                    pos = length;
                }
                pos = keyPos;
            } while (length > pos);
        }
        messages = new String(chars).intern();
    }

    public ReadThread(BluetoothConnection connection) {
        this.owner = connection;
        // The listener is installed here, before the thread starts, so run finds a listener to
        // write to.
        BluetoothConnection.setDataListener(connection, new RingBuffer(10240));
    }

    @Override
    public void run() {
        // Gives this thread a Looper so that Android Handlers can be created on it.
        Looper.prepare();
        while (true) {
            // busy is sampled before the blocking read, so a change made during the read only
            // counts on the next pass.
            boolean busy = TerminalProtocol.busy;
            try {
                InputStream input = BluetoothConnection.getRfcommInput(this.owner);
                byte[] buf = this.buffer;
                int size = input.read(buf);
                // End of stream is treated as an error unless busy was set, in which case the loop
                // simply reads again.
                if (size < 0) {
                    if (!busy) {
                        throw new IOException(new StringBuilder(messages).append(size).toString());
                    }
                } else {
                    // Only the first size bytes of the shared buffer are passed on, since the rest
                    // still hold data from earlier reads.
                    BluetoothConnection.getDataListener(this.owner).write(this.buffer, size);
                }
            } catch (IOException e) {
                e.printStackTrace();
                BluetoothConnection.setLastError(this.owner, e);
                break;
            }
        }
    }
}
