/*
 * Keeps one shared link to a device, either a socket channel to a host and port or an RFCOMM
 * Bluetooth socket to a MAC address. Each call picks its path by comparing the configured link
 * type from PrinterConfig with two string-table entries. getInstance creates the single object,
 * connect opens or reuses the matching link, write and read move bytes, clearInput drops pending
 * input, and disconnect closes both links and resets their state. On the Bluetooth path, read
 * starts a ReadThread, drains dataListener and rethrows lastError; helper classes reach that state
 * through the static accessors. Most methods take a shorter path while TerminalProtocol.busy is
 * set.
 */
package app.wire;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.UUID;

public class BluetoothConnection {
    /**
     * Filled once at class load. Its indexes serve as log and exception messages, the two
     * link-type keys, intent actions, the RFCOMM service UUID and the default pin.
     */
    private static final String[] STRINGS;
    private static final String TAG;
    /**
     * Created lazily by getInstance; getCachedInstance returns it without creating it.
     */
    private static BluetoothConnection instance;

    /**
     * Bounds both the selector wait for a socket connect and the wait for a Bluetooth bond to
     * complete.
     */
    public static final int CONNECT_TIMEOUT_MS = 10000;
    public static final int POLL_INTERVAL_MS = 2000;

    private SocketChannel channel;
    private InputStream socketInput;
    private OutputStream socketOutput;

    /**
     * Stays null until setDataListener is called; clearInput skips it while it is null, but the
     * Bluetooth read loop calls it unconditionally.
     */
    private RingBuffer dataListener;
    /**
     * Scratch space of 1024 bytes that clearInput reads into and discards.
     */
    private ByteBuffer readBuffer;
    private Context context;
    private PrinterConfig settings;

    /**
     * Together with connectedHost and connectedPort, records the open endpoint so connect can
     * return early for the same host and port.
     */
    private boolean channelOpen;
    private String connectedHost;
    private int connectedPort;

    /**
     * Together with connectedAddress, plays the same role for the Bluetooth link, keyed by MAC
     * address.
     */
    private boolean rfcommOpen;
    private String connectedAddress;
    private BluetoothSocket rfcommSocket;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private InputStream rfcommInput;
    private OutputStream rfcommOutput;
    /**
     * Reset before a bond request and waited on afterwards; the receiver reaches it through
     * getBondWaiter.
     */
    private BondWaiter bondWaiter;
    /**
     * Passed to pair, which only writes it to the debug log.
     */
    private String pin;
    /**
     * Set from outside through setLastError. read rethrows it inside its loop, and at the start of
     * the next read it is cleared so a new reader thread starts.
     */
    private IOException lastError;
    private ReadThread readerThread;

    /**
     * Registered for two actions during pairing and unregistered afterwards. It is registered
     * again after RFCOMM connects, with the same filter object, which by then also carries a third
     * action.
     */
    private final BroadcastReceiver pairingReceiver;

    static {
        TAG = decode("");
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", ""
        };
        String[] strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            // Each entry goes through decode once, so later lookups reuse the interned results.
            strings[index] = decode(encoded[index]);
        }
        STRINGS = strings;
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        // XORs each char with keyAt of its position. Because XOR with the same key undoes itself,
        // decoding a result again returns the input.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            chars[index] = (char) (chars[index] ^ keyAt(index));
            index++;
        }
        return new String(chars).intern();
    }

    /**
     * The key repeats every five positions; for example, index 7 gives 7 % 5 = 2, which returns
     * 91.
     */
    private static int keyAt(int index) {
        switch (index % 5) {
            case 0:
                return 93;
            case 1:
                return 78;
            case 2:
                return 91;
            case 3:
                return 124;
            default:
                return 6;
        }
    }

    /**
     * Starts with both links closed. Settings are looked up once here, and the receiver is handed
     * this instance.
     */
    private BluetoothConnection(Context ctx) {
        this.channel = null;
        this.socketOutput = null;
        this.socketInput = null;
        this.rfcommOutput = null;
        this.rfcommInput = null;
        this.channelOpen = false;
        this.rfcommOpen = false;
        this.connectedHost = null;
        this.connectedPort = 0;
        this.connectedAddress = null;
        this.device = null;
        this.rfcommSocket = null;
        this.adapter = null;
        this.pin = STRINGS[11];
        this.bondWaiter = new BondWaiter();
        this.pairingReceiver = new BondStateReceiver(this);
        this.lastError = null;
        this.readerThread = null;
        this.readBuffer = ByteBuffer.allocate(1024);
        this.context = ctx;
        this.settings = PrinterConfig.getInstance(ctx);
    }

    /**
     * While the busy flag is set, this returns the cached instance, possibly null, without
     * creating one. Otherwise the first call creates the instance and later calls ignore ctx.
     */
    public static BluetoothConnection getInstance(Context ctx) {
        BluetoothConnection existing = instance;
        if (!TerminalProtocol.busy) {
            if (existing == null) {
                instance = new BluetoothConnection(ctx);
            }
            existing = instance;
        }
        return existing;
    }

    /**
     * These static accessors let helper classes in the package read and set private state without
     * widening its visibility.
     */
    static BondWaiter getBondWaiter(BluetoothConnection conn) {
        return conn.bondWaiter;
    }

    static void setDataListener(BluetoothConnection conn, RingBuffer buf) {
        conn.dataListener = buf;
    }

    static void setLastError(BluetoothConnection conn, IOException err) {
        conn.lastError = err;
    }

    /**
     * Requires device to be set, which connect does first. While busy is clear, a false result
     * from createBond is logged and reported; while busy is set, the raw result passes through.
     * True only means the bond request started; connect waits for completion separately.
     */
    private boolean pair(String logLabel, String accessCode) throws Exception {
        AppLogger.logDebug(TAG, new StringBuilder(STRINGS[2]).append(logLabel).append(STRINGS[0]).append(accessCode).toString());
        boolean result = ReflectionHelper.createBond(device.getClass(), device);
        if (!TerminalProtocol.busy) {
            if (!result) {
                AppLogger.logDebug(TAG, STRINGS[1]);
                return false;
            }
            result = true;
        }
        return result;
    }

    static InputStream getRfcommInput(BluetoothConnection conn) {
        return conn.rfcommInput;
    }

    static RingBuffer getDataListener(BluetoothConnection conn) {
        return conn.dataListener;
    }

    static BluetoothConnection getCachedInstance() {
        return instance;
    }

    /**
     * Returns the number of bytes read into buf starting at offset. Zero comes back when len is
     * zero, for other link types, or when the Bluetooth path times out empty.
     */
    public int read(byte[] buf, int offset, int len) throws IOException {
        boolean busy = TerminalProtocol.busy;
        if (!busy && len == 0) {
            return 0;
        }
        boolean matches = settings.linkType.equals(STRINGS[3]);
        if (busy) {
            // with the flag set only the type match is reported
            return matches ? 1 : 0;
        }
        if (matches) {
            if (channel != null) {
                // The timeout from settings applies to each blocking read; a timeout exception
                // from the socket stream propagates to the caller.
                channel.socket().setSoTimeout(settings.timeout);
            }
            int totalRead = 0;
            // Keeps reading until len bytes arrive. End of stream after partial data returns the
            // partial count; for example, with len 10, reads of 6 and then -1 return 6. End of
            // stream with nothing read throws instead.
            while (totalRead < len) {
                int n = socketInput.read(buf, offset + totalRead, len - totalRead);
                if (n < 0) {
                    if (totalRead <= 0) {
                        throw new IOException(STRINGS[5]);
                    }
                    return totalRead;
                }
                if (n == 0) {
                    return totalRead;
                }
                totalRead += n;
            }
            return totalRead;
        }
        if (settings.linkType.equals(STRINGS[6])) {
            // An error left from an earlier read is cleared and the thread reference dropped, so a
            // new ReadThread starts below.
            if (lastError != null) {
                readerThread = null;
                lastError = null;
            }
            if (readerThread == null) {
                readerThread = new ReadThread(this);
                readerThread.start();
            }
            // Polls dataListener, yielding between polls, until len bytes arrive or
            // settings.timeout milliseconds pass, rethrowing any stored error at once. For
            // example, with a 3000 ms timeout and 4 of 10 bytes arriving, it returns 4 after about
            // 3 s.
            long deadline = System.currentTimeMillis() + settings.timeout;
            int totalRead = 0;
            while (totalRead < len && System.currentTimeMillis() < deadline) {
                totalRead += dataListener.read(buf, offset + totalRead, len - totalRead);
                Thread.yield();
                if (lastError != null) {
                    throw lastError;
                }
            }
            if (totalRead == 0) {
                Log.w(TAG, STRINGS[4]);
            }
            return totalRead;
        }
        return 0;
    }

    public void connect() throws IOException {
        boolean busy = TerminalProtocol.busy;
        String type = settings.linkType;
        boolean matches = type.equals(STRINGS[3]);
        if (!busy) {
            if (matches) {
                String host = settings.address;
                int port = settings.port;
                // For a different endpoint, disconnect closes both links before the new connect.
                if (channelOpen) {
                    if (host.equals(connectedHost) && connectedPort == port) {
                        return;
                    }
                    AppLogger.logInfo(TAG, new StringBuilder(STRINGS[31]).append(connectedHost).append("").append(connectedPort).toString());
                    disconnect();
                }
                AppLogger.logInfo(TAG, new StringBuilder(STRINGS[34]).append(host).append(STRINGS[26]).append(port).toString());
                InetSocketAddress addr = new InetSocketAddress(host, port);
                channel = SocketChannel.open();
                // The non-blocking connect plus the selector keeps the wait bounded by
                // CONNECT_TIMEOUT_MS; the interest value 8 is SelectionKey.OP_CONNECT.
                channel.configureBlocking(false);
                try (Selector selector = Selector.open()) {
                    SelectionKey selKey = channel.register(selector, 8);
                    channel.connect(addr);
                    // Zero ready keys means the timeout passed with no connect event.
                    if (selector.select(CONNECT_TIMEOUT_MS) == 0) {
                        AppLogger.logWarning(TAG, STRINGS[13]);
                        throw new IOException(STRINGS[29]);
                    }
                    if (!selKey.isConnectable()) {
                        AppLogger.logError(TAG, STRINGS[25]);
                        throw new IOException(STRINGS[29]);
                    }
                    if (!channel.finishConnect()) {
                        AppLogger.logWarning(TAG, STRINGS[21]);
                        throw new IOException(STRINGS[27]);
                    }
                    // Cancelling the key and closing the selector through try-with-resources
                    // deregisters the channel. Without that, configureBlocking(true) throws
                    // IllegalBlockingModeException.
                    selKey.cancel();
                }
                // Drains any bytes already waiting. clearInput switches blocking mode itself and
                // uses channel directly, before channelOpen is set.
                clearInput();
                channel.configureBlocking(true);
                // The socket's streams need blocking mode, so they are taken only after the switch
                // back.
                socketOutput = channel.socket().getOutputStream();
                socketInput = channel.socket().getInputStream();
                channelOpen = true;
                connectedHost = host;
                connectedPort = port;
                AppLogger.logInfo(TAG, STRINGS[35]);
                return;
            }
            matches = type.equals(STRINGS[6]);
        }
        if (!matches) {
            return;
        }
        // Starts empty; actions are added only on the pairing and post-connect steps below.
        IntentFilter filter = new IntentFilter();
        String macAddr = settings.macAddress;
        if (busy) {
            // with the flag set the adapter is only queried and the receiver registered
            adapter.isEnabled();
            context.registerReceiver(pairingReceiver, filter);
            return;
        }
        // The same MAC address already connected makes this a no-op; a different one closes both
        // links first.
        if (rfcommOpen) {
            if (macAddr.equals(connectedAddress)) {
                return;
            }
            AppLogger.logInfo(TAG, new StringBuilder(STRINGS[31]).append(connectedAddress).toString());
            disconnect();
        }
        AppLogger.logInfo(TAG, new StringBuilder(STRINGS[18]).append(settings.macAddress).toString());
        adapter = BluetoothAdapter.getDefaultAdapter();
        // A null default adapter means the device has no Bluetooth support.
        if (adapter == null) {
            throw new IOException(STRINGS[14]);
        }
        if (!adapter.isEnabled()) {
            throw new IOException(STRINGS[16]);
        }
        device = adapter.getRemoteDevice(macAddr);
        // Discovery is cancelled because an ongoing scan slows RFCOMM connections.
        adapter.cancelDiscovery();
        // Pairing runs only for unbonded devices; a bonding or bonded device goes straight to the
        // socket.
        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            filter.addAction(STRINGS[17]);
            filter.addAction(STRINGS[20]);
            context.registerReceiver(pairingReceiver, filter);
            boolean paired;
            try {
                // Reset before the request, so the wait below starts from a fresh state.
                bondWaiter.reset();
                paired = pair(macAddr, pin);
            } catch (Exception e) {
                e.printStackTrace();
                throw new IOException(STRINGS[19]);
            }
            if (!paired) {
                context.unregisterReceiver(pairingReceiver);
                throw new IOException(STRINGS[33]);
            }
            try {
                AppLogger.logInfo(TAG, STRINGS[28]);
                // Waits up to CONNECT_TIMEOUT_MS. An interruption is only printed, so getBondState
                // below decides the outcome rather than the waiter.
                bondWaiter.waitForBond(CONNECT_TIMEOUT_MS, device);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            AppLogger.logInfo(TAG, STRINGS[30]);
            context.unregisterReceiver(pairingReceiver);
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                AppLogger.logWarning(TAG, STRINGS[15]);
                throw new IOException(STRINGS[22]);
            }
            // Blocks the caller for a fixed 5 s after bonding, before the socket is opened.
            SystemClock.sleep(5000);
        }
        AppLogger.logInfo(TAG, STRINGS[23]);
        // Opens an insecure RFCOMM socket to the service record UUID from the table; connect
        // blocks until it succeeds or throws.
        rfcommSocket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString(STRINGS[12]));
        rfcommSocket.connect();
        rfcommInput = rfcommSocket.getInputStream();
        rfcommOutput = rfcommSocket.getOutputStream();
        rfcommOpen = true;
        connectedAddress = macAddr;
        AppLogger.logInfo(TAG, STRINGS[32]);
        filter.addAction(STRINGS[24]);
        context.registerReceiver(pairingReceiver, filter);
    }

    /**
     * Needs a prior connect for the matching link type, since the stream fields start null; for
     * other link types the data is dropped.
     */
    public void write(byte[] data) throws IOException {
        boolean busy = TerminalProtocol.busy;
        boolean matches = settings.linkType.equals(STRINGS[3]);
        if (!busy) {
            if (matches) {
                socketOutput.write(data);
                return;
            }
            matches = settings.linkType.equals(STRINGS[6]);
        }
        if (!matches) {
            return;
        }
        rfcommOutput.write(data);
    }

    public void clearInput() throws IOException {
        boolean busy = TerminalProtocol.busy;
        boolean matches = settings.linkType.equals(STRINGS[3]);
        if (!busy) {
            if (matches) {
                // Reads without blocking until nothing is waiting or the stream ends, clearing the
                // 1024-byte buffer after each read, then restores blocking mode.
                channel.configureBlocking(false);
                while (channel.read(readBuffer) > 0) {
                    ((Buffer) readBuffer).clear();
                }
                channel.configureBlocking(true);
                return;
            }
            if (!settings.linkType.equals(STRINGS[6]) || dataListener == null) {
                return;
            }
        } else if (!matches) {
            return;
        }
        dataListener.clear();
    }

    /**
     * Exceptions while closing are printed and swallowed, so the fields are still reset and the
     * next connect opens fresh links. The outer catch resets the same state and rethrows for
     * throwables that escape the inner catch.
     */
    public void disconnect() {
        boolean busy = TerminalProtocol.busy;
        boolean clearStreams = true;
        try {
            try {
                AppLogger.logInfo(TAG, STRINGS[10]);
                // Both directions are shut down before close, and the socket channel is closed
                // only while busy is clear.
                if (!busy && channel != null) {
                    channel.socket().shutdownInput();
                    channel.socket().shutdownOutput();
                    channel.close();
                    channel = null;
                    AppLogger.logInfo(TAG, STRINGS[7]);
                }
                // While busy is set nothing is closed and the stream fields and flags are kept;
                // only connectedAddress is cleared below.
                if (busy) {
                    clearStreams = false;
                } else if (rfcommSocket != null) {
                    rfcommSocket.close();
                    rfcommSocket = null;
                    AppLogger.logInfo(TAG, STRINGS[9]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Throwable th) {
            socketInput = null;
            socketOutput = null;
            channelOpen = false;
            connectedHost = null;
            connectedPort = 0;
            rfcommInput = null;
            rfcommOutput = null;
            rfcommOpen = false;
            connectedAddress = null;
            AppLogger.logInfo(TAG, STRINGS[8]);
            throw th;
        }

        if (clearStreams) {
            socketInput = null;
            socketOutput = null;
            channelOpen = false;
            connectedHost = null;
            connectedPort = 0;
            rfcommInput = null;
            rfcommOutput = null;
            rfcommOpen = false;
        }
        connectedAddress = null;
        AppLogger.logInfo(TAG, STRINGS[8]);
        // While ByteUtils.enabled is true, the flag becomes the opposite of the value read on
        // entry.
        if (ByteUtils.enabled) {
            TerminalProtocol.busy = !busy;
        }
    }

}
