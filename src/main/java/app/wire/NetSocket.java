package app.wire;

import android.content.Context;

import java.io.IOException;

/**
 * Singleton wrapper that encodes socket-style calls into terminal commands and decodes their
 * fixed-size replies. Every reply length read from the device goes through checkedLength before
 * any copy.
 */
public class NetSocket
{
    private static NetSocket instance;
    private final TerminalProtocol transport;
    private final int bufferSize;
    private Context context;
    /**
     * Static, so a change made through ioctl applies to every later blocking call in the process.
     */
    private static int socketTimeout;
    public static final int FAMILY_INET = 1, FAMILY_INET6 = 2, TYPE_STREAM = 1, TYPE_DGRAM = 2;
    public static final int PROTO_TCP = 3, PROTO_UDP = 4;
    public static final int FLAG_BLOCK = 5, FLAG_NONBLOCK = 6;
    public static final int OPT_RCVBUF = 11, OPT_REUSE = 7, OPT_NODELAY = 8, OPT_KEEPALIVE = 9, OPT_LINGER = 10;
    public static final int SHUT_WRITE = 2, SHUT_READ = 1, SHUT_BOTH = 4;
    public static final int POLL_READ = 8, POLL_WRITE = 16, MASK_ALL = 255;
    public static final int LEVEL_SOCKET = 1, LEVEL_IP = 2, LEVEL_TCP = 4;

    static {
        socketTimeout = 20000;
    }

    /**
     * The reply buffers in recv and recvFrom allocate 10240 bytes directly rather than reading
     * bufferSize.
     */
    private NetSocket(final Context context) {
        this.bufferSize = 10240;
        this.transport = TerminalProtocol.getInstance(context);
        this.context = context;
    }

    /**
     * The Context from the first call is kept; later calls get the same instance whatever context
     * they pass.
     */
    public static NetSocket getInstance(final Context context) {
        if (NetSocket.instance == null) {
            NetSocket.instance = new NetSocket(context);
        }
        return NetSocket.instance;
    }

    /**
     * The argument is not sent; the request is always one zero byte. The reply is a 4-byte int
     * read with ByteUtils.readInt.
     */
    public int socket(final int n) throws NetException, IOException, StatusException, CommonException {
        final CommandResult commandResult = new CommandResult();

        try {
            final byte[] array = new byte[1];

            final int n2 = 4;
            final byte[] array2 = new byte[n2];
            this.transport.transceive(Command.NET_SOCKET, array, commandResult, array2);
            if (commandResult.code != 0) {
                throw new NetException(commandResult.code);
            }
            return ByteUtils.readInt(array2, 0);
        }
        catch (NetException ex) {
            throw ex;
        }
    }

    /**
     * Request layout: int n at 0, short n2 at 4, host length byte at 6, host bytes from 7. A
     * 10-byte host gives a 17-byte request.
     */
    public int ping(final String s, final int n, final int n2) throws NetException, IOException, StatusException, CommonException {
        final CommandResult commandResult = new CommandResult();
        final byte[] bytes = s.getBytes();
        final byte[] array = new byte[bytes.length + 7];
        ByteUtils.writeInt(n, array, 0);
        ByteUtils.writeShort((short) n2, array, 4);
        array[6] = (byte) bytes.length;
        System.arraycopy(bytes, 0, array, 7, bytes.length);
        final PrinterConfig instance = PrinterConfig.getInstance(this.context);
        final int timeout = instance.timeout;
        // The shared config timeout is raised by n for this call only. The finally block restores
        // it even when transceive throws.
        instance.timeout += n;
        try {
            final byte[] array2 = new byte[4];
            this.transport.transceive(Command.NET_PING, array, commandResult, array2);
            if (commandResult.code != 0) {
                throw new NetException(commandResult.code);
            }
            return ByteUtils.readInt(array2, 0);
        }
        finally {
            instance.timeout = timeout;
        }
    }

    /**
     * Request is one length byte followed by the name bytes. The reply is read from a 16-byte
     * buffer: a length byte at 0, then the text.
     */
    public String resolveDns(final String s) throws NetException, IOException, StatusException, CommonException {
        final CommandResult commandResult = new CommandResult();
        final byte[] bytes = s.getBytes();
        final byte[] array = new byte[bytes.length + 1];
        array[0] = (byte) bytes.length;
        System.arraycopy(bytes, 0, array, 1, bytes.length);
        try {
            final int n = 16;
            final byte[] array2 = new byte[n];
            this.transport.transceive(Command.NET_DNS_RESOLVE, array, commandResult, array2);
            if (commandResult.code != 0) {
                throw new NetException(commandResult.code);
            }

            // The length byte is signed, so a value of 0x80 or above reads as negative and
            // checkedLength rejects it. A length over 15 does not fit after the prefix and is also
            // rejected.
            final int n2 = checkedLength(array2, 1, array2[0]);
            final byte[] array3 = new byte[n2];
            System.arraycopy(array2, 1, array3, 0, n2);
            return new String(array3);

        }
        catch (NetException ex) {
            throw ex;
        }
    }

    /**
     * Same request layout as ping: int at 0, short port at 4, host length at 6, host from 7.
     * Nothing is read back, so an empty reply buffer is passed.
     */
    public void connect(final int n, final String s, final short n2) throws NetException, IOException, StatusException, CommonException {
        final CommandResult commandResult = new CommandResult();
        final byte[] bytes = s.getBytes();
        final byte[] array = new byte[bytes.length + 7];
        ByteUtils.writeInt(n, array, 0);
        ByteUtils.writeShort(n2, array, 4);
        array[6] = (byte) bytes.length;
        System.arraycopy(bytes, 0, array, 7, bytes.length);
        final PrinterConfig instance = PrinterConfig.getInstance(this.context);
        final int timeout = instance.timeout;
        // Connect can block on the device, so the shared timeout is extended by socketTimeout
        // (20000 unless ioctl changed it) and restored in finally.
        instance.timeout += NetSocket.socketTimeout;
        try {
            try {
                this.transport.transceive(Command.NET_CONNECT, array, commandResult, new byte[0]);
                if (commandResult.code != 0) {
                    throw new NetException(commandResult.code);
                }
            }
            catch (NetException ex) {
                throw ex;
            }
        }
        finally {
            instance.timeout = timeout;
        }
    }

    /**
     * Request layout: int n at 0, int n2 at 4, data length as a short at 8, data from 10. 100
     * bytes of data give a 110-byte request.
     */
    public void send(final int n, final byte[] array, final int n2) throws NetException, IOException, StatusException, CommonException {
        final CommandResult commandResult = new CommandResult();
        final byte[] array2 = new byte[array.length + 10];
        ByteUtils.writeInt(n, array2, 0);
        ByteUtils.writeInt(n2, array2, 4);
        ByteUtils.writeShort((short) array.length, array2, 8);
        System.arraycopy(array, 0, array2, 10, array.length);
        final PrinterConfig instance = PrinterConfig.getInstance(this.context);
        final int timeout = instance.timeout;
        instance.timeout += NetSocket.socketTimeout;
        try {
            try {
                this.transport.transceive(Command.NET_SEND, array2, commandResult, new byte[0]);
                if (commandResult.code != 0) {
                    throw new NetException(commandResult.code);
                }
            }
            catch (NetException ex) {
                throw ex;
            }
        }
        finally {
            instance.timeout = timeout;
        }
    }

    /**
     * Request layout: int n at 0, int n2 at 4, port short at 8, data length short at 10, data from
     * 12, then a host length byte and the host bytes. 100 data bytes and a 9-byte host give 100 +
     * 12 + 1 + 9 = 122 bytes.
     */
    public void sendTo(final int n, final byte[] array, final int n2, final String s, final short n3) throws NetException, IOException, StatusException, CommonException {
        final CommandResult commandResult = new CommandResult();
        final byte[] bytes = s.getBytes();
        final byte[] array2 = new byte[array.length + 12 + 1 + bytes.length];
        ByteUtils.writeInt(n, array2, 0);
        ByteUtils.writeInt(n2, array2, 4);
        ByteUtils.writeShort(n3, array2, 8);
        ByteUtils.writeShort((short) array.length, array2, 10);
        System.arraycopy(array, 0, array2, 12, array.length);
        array2[array.length + 12] = (byte) bytes.length;
        System.arraycopy(bytes, 0, array2, array.length + 12 + 1, bytes.length);
        final PrinterConfig instance = PrinterConfig.getInstance(this.context);
        final int timeout = instance.timeout;
        instance.timeout += NetSocket.socketTimeout;
        try {
            try {
                this.transport.transceive(Command.NET_SENDTO, array2, commandResult, new byte[0]);
                if (commandResult.code != 0) {
                    throw new NetException(commandResult.code);
                }
            }
            catch (NetException ex) {
                throw ex;
            }
        }
        finally {
            instance.timeout = timeout;
        }
    }

    /**
     * Request is 10 bytes: int n at 0, n2 as a short at 4, int n3 at 6.
     */
    public byte[] recv(final int n, final int n2, final int n3) throws NetException, IOException, StatusException, CommonException {
        final CommandResult commandResult = new CommandResult();
        final byte[] array = new byte[10];
        ByteUtils.writeInt(n, array, 0);
        ByteUtils.writeShort((short)n2, array, 4);
        ByteUtils.writeInt(n3, array, 6);
        final PrinterConfig instance = PrinterConfig.getInstance(this.context);
        final int timeout = instance.timeout;
        instance.timeout += NetSocket.socketTimeout;
        try {
            final byte[] array2 = new byte[10240];
            try {
                this.transport.transceive(Command.NET_RECV, array, commandResult, array2);
                if (commandResult.code != 0) {
                    throw new NetException(commandResult.code);
                }
            }
            catch (NetException ex) {
                throw ex;
            }
            // The reply starts with a 2-byte data length. A value that does not fit after the
            // prefix in the 10240-byte buffer, or is negative, raises IOException before the copy.
            final int n4 = checkedLength(array2, 2, ByteUtils.readShort(array2, 0));
            final byte[] array3 = new byte[n4];
            System.arraycopy(array2, 2, array3, 0, n4);
            return array3;
        }
        finally {
            instance.timeout = timeout;
        }
    }

    /**
     * array and array2 are optional out-parameters; when non-null, only element 0 receives the
     * sender text or port.
     */
    public byte[] recvFrom(final int n, final int n2, final int n3, final String[] array, final short[] array2) throws NetException, IOException, StatusException, CommonException {
        final CommandResult commandResult = new CommandResult();
        final byte[] array3 = new byte[10];
        ByteUtils.writeInt(n, array3, 0);
        ByteUtils.writeShort((short) n2, array3, 4);
        ByteUtils.writeInt(n3, array3, 6);
        final PrinterConfig instance = PrinterConfig.getInstance(this.context);
        final int timeout = instance.timeout;
        instance.timeout += NetSocket.socketTimeout;
        try {
            final byte[] array4 = new byte[10240];
            try {
                this.transport.transceive(Command.NET_RECVFROM, array3, commandResult, array4);
                if (commandResult.code != 0) {
                    throw new NetException(commandResult.code);
                }
            }
            catch (NetException ex) {
                throw ex;
            }
            // Reply layout: data length (short), data, sender length (byte), sender, sender port (short)
            final int n4 = checkedLength(array4, 2, ByteUtils.readShort(array4, 0));
            final byte[] array5 = new byte[n4];
            System.arraycopy(array4, 2, array5, 0, n4);
            // Offset of the sender length byte. With 5 data bytes it is 7, the sender starts at 8
            // and the port at 8 + sender length.
            final int n5 = n4 + 2;
            // Confirms the length byte itself lies inside the buffer before it is read.
            checkedLength(array4, n5, 1);
            final byte b = array4[n5];
            // Checked even when array is null, so a malformed sender field still fails the call.
            checkedLength(array4, n5 + 1, b);
            if (array != null) {
                final byte[] array6 = new byte[b];
                System.arraycopy(array4, n5 + 1, array6, 0, b);
                array[0] = new String(array6);
            }
            if (array2 != null) {
                checkedLength(array4, n5 + 1 + b, 2);
                final short short1 = ByteUtils.readShort(array4, n5 + 1 + b);
                array2[0] = new Short(short1);
            }
            return array5;
        }
        finally {
            instance.timeout = timeout;
        }
    }

    /**
     * Sends three ints at offsets 0, 4 and 8 and returns the int the device replies with.
     */
    public int ioctl(final int n, final int n2, final int n3) throws NetException, IOException, StatusException, CommonException {
        final CommandResult commandResult = new CommandResult();
        final byte[] array = new byte[12];
        ByteUtils.writeInt(n, array, 0);
        ByteUtils.writeInt(n2, array, 4);
        ByteUtils.writeInt(n3, array, 8);
        final int n4 = 4;
        final byte[] array2 = new byte[n4];
        try {
            this.transport.transceive(Command.NET_IOCTL, array, commandResult, array2);
            if (commandResult.code != 0) {
                throw new NetException(commandResult.code);
            }
        }
        catch (NetException ex) {
            throw ex;
        }
        final int int1 = ByteUtils.readInt(array2, 0);
        // Request 3 also sets the extra timeout used by blocking calls
        if (n2 == 3) {
            // Runs only after the device accepted the request. A zero or negative value is stored
            // as 1, so blocking calls always get some extra time.
            NetSocket.socketTimeout = ((n3 <= 0) ? 1 : n3);
        }
        return int1;
    }

    /**
     * Request is just the 4-byte handle; there is no reply payload.
     */
    public void closeSocket(final int n) throws NetException, IOException, StatusException, CommonException {
        final CommandResult commandResult = new CommandResult();
        final byte[] array = new byte[4];
        try {
            ByteUtils.writeInt(n, array, 0);
            this.transport.transceive(Command.NET_CLOSE_SOCKET, array, commandResult, new byte[0]);
            if (commandResult.code != 0) {
                throw new NetException(commandResult.code);
            }
        }
        catch (NetException ex) {
            throw ex;
        }
    }

    /**
     * Reply is read from a 64-byte buffer holding four strings, each preceded by a signed length
     * byte. The whole run must fit in 64 bytes.
     */
    public String[] getDeviceInfo(final int n) throws NetException, IOException, StatusException, CommonException {
        final CommandResult commandResult = new CommandResult();
        final byte[] array = new byte[4];
        ByteUtils.writeInt(n, array, 0);
        int n2 = 4;
        final byte[] array2 = new byte[64];
        try {
            this.transport.transceive(Command.NET_DEVGET, array, commandResult, array2);
            if (commandResult.code != 0) {
                throw new NetException(commandResult.code);
            }
        }
        catch (NetException ex) {
            throw ex;
        }
        // Four length-prefixed strings follow one another in the reply
        final String[] array3 = new String[n2];
        final int n3 = checkedLength(array2, 1, array2[0]);
        final byte[] array4 = new byte[n3];
        System.arraycopy(array2, 1, array4, 0, n3);

        array3[0] = new String(array4);
        // The next length byte sits right after the first string. With a first string of 3 bytes
        // it is at offset 4.
        n2 = n3 + 1;
        checkedLength(array2, n2, 1);
        final int n4 = checkedLength(array2, n2 + 1, array2[n2]);
        final byte[] array5 = new byte[n4];
        n2 = n2 + 1;
        System.arraycopy(array2, n2, array5, 0, n4);

        array3[1] = new String(array5);
        n2 += n4;
        checkedLength(array2, n2, 1);
        final int n5 = checkedLength(array2, n2 + 1, array2[n2]);
        final byte[] array6 = new byte[n5];
        n2 = n2 + 1;
        System.arraycopy(array2, n2, array6, 0, n5);
        array3[2] = new String(array6);
        n2 += n5;
        checkedLength(array2, n2, 1);
        final int n6 = checkedLength(array2, n2 + 1, array2[n2]);
        final byte[] array7 = new byte[n6];
        System.arraycopy(array2, n2 + 1, array7, 0, n6);

        array3[3] = new String(array7);
        return array3;
    }

    /**
     * Returns length unchanged when buf holds length bytes starting at offset; otherwise throws
     * IOException. Example: a 16-byte buffer, offset 1 and length 20 throws; length 15 passes.
     */
    private static int checkedLength(final byte[] buf, final int offset, final int length) throws IOException {
        // Written as buf.length - offset so the comparison cannot overflow for large lengths.
        if (length < 0 || offset < 0 || offset > buf.length || length > buf.length - offset) {
            throw new IOException("Malformed reply");
        }
        return length;
    }
}
