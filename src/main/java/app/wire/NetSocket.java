/*
 * Exposes socket-style networking (create, ping, DNS lookup, connect, send, receive, control,
 * close, device query) as commands sent through a shared TerminalProtocol transport. Each public
 * operation packs its arguments into a byte request, calls transceive with a command, a
 * CommandResult and a fixed-size reply buffer, and throws NetException when the result code is
 * nonzero. The connect, send, sendTo, recv and recvFrom operations first raise the shared
 * PrinterConfig timeout by socketTimeout, and ping raises it by its first int. Each of these
 * restores the saved value in a finally block. ioctl with request 3 changes socketTimeout for
 * later blocking calls, and checkedLength bounds every length read from a reply.
 */
package app.wire;

import android.content.Context;

import java.io.IOException;

public class NetSocket
{
    /**
     * Created on the first getInstance call and reused afterwards, so later calls with a different
     * Context still get the instance built with the first one.
     */
    private static NetSocket instance;
    private final TerminalProtocol transport;
    private final int bufferSize;
    private Context context;
    /**
     * Static, so it is shared by every caller. It is set to 20000 at class load and changed only
     * by ioctl request 3. It uses the same unit as PrinterConfig.timeout, because it is added to
     * that field.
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

    private NetSocket(final Context context) {
        this.bufferSize = 10240;
        // Both the transport and PrinterConfig are obtained from the Context kept here, which ties
        // them to whichever Context first created this object.
        this.transport = TerminalProtocol.getInstance(context);
        this.context = context;
    }

    public static NetSocket getInstance(final Context context) {
        if (NetSocket.instance == null) {
            NetSocket.instance = new NetSocket(context);
        }
        return NetSocket.instance;
    }

    public int socket(final int type) throws NetException, IOException, StatusException, CommonException {
        final CommandResult commandResult = new CommandResult();

        try {
            final byte[] request = new byte[1];

            final byte[] reply = new byte[4];
            this.transport.transceive(Command.NET_SOCKET, request, commandResult, reply);
            if (commandResult.code != 0) {
                throw new NetException(commandResult.code);
            }
            // The result is the int at reply offset 0. The call fails with NetException before
            // this line when the device reports a nonzero code.
            return ByteUtils.readInt(reply, 0);
        }
        catch (NetException ex) {
            throw ex;
        }
    }

    public int ping(final String s, final int n, final int n2) throws NetException, IOException, StatusException, CommonException {
        final CommandResult commandResult = new CommandResult();
        final byte[] bytes = s.getBytes();
        // Layout: n as an int at 0, n2 as a short at 4, the text length byte at 6, text from 7.
        // For "abc" the request is 3 + 7 = 10 bytes. The length byte keeps only the low 8 bits of
        // the byte count.
        final byte[] array = new byte[bytes.length + 7];
        ByteUtils.writeInt(n, array, 0);
        ByteUtils.writeShort((short) n2, array, 4);
        array[6] = (byte) bytes.length;
        System.arraycopy(bytes, 0, array, 7, bytes.length);
        final PrinterConfig instance = PrinterConfig.getInstance(this.context);
        final int timeout = instance.timeout;
        // The wait for this reply is extended by n itself, the same value sent at offset 0. The
        // finally block puts back the saved value, even when transceive throws.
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

    public String resolveDns(final String name) throws NetException, IOException, StatusException, CommonException {
        final CommandResult commandResult = new CommandResult();
        // getBytes() uses the platform default charset, so the length prefix counts encoded bytes,
        // not characters.
        final byte[] bytes = name.getBytes();
        final byte[] request = new byte[bytes.length + 1];
        request[0] = (byte) bytes.length;
        System.arraycopy(bytes, 0, request, 1, bytes.length);
        try {
            final byte[] reply = new byte[16];
            this.transport.transceive(Command.NET_DNS_RESOLVE, request, commandResult, reply);
            if (commandResult.code != 0) {
                throw new NetException(commandResult.code);
            }

            // The reply holds a length byte at 0 and text from 1. A stored 9 yields the 9 bytes at
            // offsets 1 to 9. A byte of 128 or more reads as negative, and any length above 15
            // overruns the 16-byte buffer; both raise IOException.
            final int length = checkedLength(reply, 1, reply[0]);
            final byte[] text = new byte[length];
            System.arraycopy(reply, 1, text, 0, length);
            return new String(text);

        }
        catch (NetException ex) {
            throw ex;
        }
    }

    public void connect(final int handle, final String host, final short port) throws NetException, IOException, StatusException, CommonException {
        final CommandResult commandResult = new CommandResult();
        final byte[] bytes = host.getBytes();
        // Layout: handle int at 0, port short at 4, host length byte at 6, host from 7. A host of
        // 8 bytes gives a 15-byte request.
        final byte[] request = new byte[bytes.length + 7];
        ByteUtils.writeInt(handle, request, 0);
        ByteUtils.writeShort(port, request, 4);
        request[6] = (byte) bytes.length;
        System.arraycopy(bytes, 0, request, 7, bytes.length);
        final PrinterConfig instance = PrinterConfig.getInstance(this.context);
        final int timeout = instance.timeout;
        // Connecting can block on the device, so the shared timeout gets socketTimeout extra and
        // is restored in the finally block below.
        instance.timeout += NetSocket.socketTimeout;
        try {
            try {
                this.transport.transceive(Command.NET_CONNECT, request, commandResult, new byte[0]);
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
     * Request layout: int handle at 0, int flags at 4, data length as a short at 8, data from 10. 100
     * bytes of data give a 110-byte request.
     */
    public void send(final int handle, final byte[] data, final int flags) throws NetException, IOException, StatusException, CommonException {
        final CommandResult commandResult = new CommandResult();
        final byte[] request = new byte[data.length + 10];
        ByteUtils.writeInt(handle, request, 0);
        ByteUtils.writeInt(flags, request, 4);
        // The length field is a short, so only the low 16 bits of data.length are sent, while the
        // full array is still copied.
        ByteUtils.writeShort((short) data.length, request, 8);
        System.arraycopy(data, 0, request, 10, data.length);
        final PrinterConfig instance = PrinterConfig.getInstance(this.context);
        final int timeout = instance.timeout;
        instance.timeout += NetSocket.socketTimeout;
        try {
            try {
                this.transport.transceive(Command.NET_SEND, request, commandResult, new byte[0]);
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
     * Request layout: int handle at 0, int flags at 4, port short at 8, data length short at 10, data from
     * 12, then a host length byte and the host bytes. 100 data bytes and a 9-byte host give 100 +
     * 12 + 1 + 9 = 122 bytes.
     */
    public void sendTo(final int handle, final byte[] data, final int flags, final String host, final short port) throws NetException, IOException, StatusException, CommonException {
        final CommandResult commandResult = new CommandResult();
        final byte[] bytes = host.getBytes();
        final byte[] request = new byte[data.length + 12 + 1 + bytes.length];
        ByteUtils.writeInt(handle, request, 0);
        ByteUtils.writeInt(flags, request, 4);
        ByteUtils.writeShort(port, request, 8);
        ByteUtils.writeShort((short) data.length, request, 10);
        System.arraycopy(data, 0, request, 12, data.length);
        // The host length byte follows the data, so its position moves with the data length. With
        // 100 data bytes it sits at 112 and the host starts at 113.
        request[data.length + 12] = (byte) bytes.length;
        System.arraycopy(bytes, 0, request, data.length + 12 + 1, bytes.length);
        final PrinterConfig instance = PrinterConfig.getInstance(this.context);
        final int timeout = instance.timeout;
        instance.timeout += NetSocket.socketTimeout;
        try {
            try {
                this.transport.transceive(Command.NET_SENDTO, request, commandResult, new byte[0]);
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
     * Request is 10 bytes: int handle at 0, maxLength as a short at 4, int flags at 6.
     */
    public byte[] recv(final int handle, final int maxLength, final int flags) throws NetException, IOException, StatusException, CommonException {
        final CommandResult commandResult = new CommandResult();
        final byte[] request = new byte[10];
        ByteUtils.writeInt(handle, request, 0);
        ByteUtils.writeShort((short)maxLength, request, 4);
        ByteUtils.writeInt(flags, request, 6);
        final PrinterConfig instance = PrinterConfig.getInstance(this.context);
        final int timeout = instance.timeout;
        instance.timeout += NetSocket.socketTimeout;
        try {
            // Fixed 10240-byte reply. A length short at 0 is followed by the data, so at most
            // 10238 data bytes can be returned.
            final byte[] reply = new byte[10240];
            try {
                this.transport.transceive(Command.NET_RECV, request, commandResult, reply);
                if (commandResult.code != 0) {
                    throw new NetException(commandResult.code);
                }
            }
            catch (NetException ex) {
                throw ex;
            }
            // The declared length must fit after the 2-byte header. For example, a stored 5
            // returns bytes 2 to 6, and a negative short raises IOException.
            final int length = checkedLength(reply, 2, ByteUtils.readShort(reply, 0));
            final byte[] data = new byte[length];
            System.arraycopy(reply, 2, data, 0, length);
            return data;
        }
        finally {
            instance.timeout = timeout;
        }
    }

    /**
     * sender and senderPort are optional out-parameters; when non-null, only element 0 receives the
     * sender text or port.
     */
    public byte[] recvFrom(final int handle, final int maxLength, final int flags, final String[] sender, final short[] senderPort) throws NetException, IOException, StatusException, CommonException {
        final CommandResult commandResult = new CommandResult();
        final byte[] request = new byte[10];
        ByteUtils.writeInt(handle, request, 0);
        ByteUtils.writeShort((short) maxLength, request, 4);
        ByteUtils.writeInt(flags, request, 6);
        final PrinterConfig instance = PrinterConfig.getInstance(this.context);
        final int timeout = instance.timeout;
        instance.timeout += NetSocket.socketTimeout;
        try {
            final byte[] reply = new byte[10240];
            try {
                this.transport.transceive(Command.NET_RECVFROM, request, commandResult, reply);
                if (commandResult.code != 0) {
                    throw new NetException(commandResult.code);
                }
            }
            catch (NetException ex) {
                throw ex;
            }
            // Reply layout: data length (short), data, sender length (byte), sender, sender port (short)
            final int length = checkedLength(reply, 2, ByteUtils.readShort(reply, 0));
            final byte[] data = new byte[length];
            System.arraycopy(reply, 2, data, 0, length);
            // Example: 3 data bytes put the sender length byte at 5, the sender text from 6, and
            // the port right after the text.
            final int senderOffset = length + 2;
            // Confirms that the sender length byte itself lies inside the reply before it is read.
            checkedLength(reply, senderOffset, 1);
            final byte senderLength = reply[senderOffset];
            // Checked even when sender is null, so a malformed sender field still fails the call.
            checkedLength(reply, senderOffset + 1, senderLength);
            if (sender != null) {
                final byte[] senderBytes = new byte[senderLength];
                System.arraycopy(reply, senderOffset + 1, senderBytes, 0, senderLength);
                sender[0] = new String(senderBytes);
            }
            if (senderPort != null) {
                // The port bounds are checked only when a port is requested, so a reply that ends
                // after the sender text still succeeds when senderPort is null.
                checkedLength(reply, senderOffset + 1 + senderLength, 2);
                senderPort[0] = ByteUtils.readShort(reply, senderOffset + 1 + senderLength);
            }
            return data;
        }
        finally {
            instance.timeout = timeout;
        }
    }

    public int ioctl(final int handle, final int cmd, final int value) throws NetException, IOException, StatusException, CommonException {
        final CommandResult commandResult = new CommandResult();
        // Three ints back to back: handle at 0, cmd at 4, value at 8.
        final byte[] request = new byte[12];
        ByteUtils.writeInt(handle, request, 0);
        ByteUtils.writeInt(cmd, request, 4);
        ByteUtils.writeInt(value, request, 8);
        final byte[] reply = new byte[4];
        try {
            this.transport.transceive(Command.NET_IOCTL, request, commandResult, reply);
            if (commandResult.code != 0) {
                throw new NetException(commandResult.code);
            }
        }
        catch (NetException ex) {
            throw ex;
        }
        final int result = ByteUtils.readInt(reply, 0);
        // Request 3 also sets the extra timeout used by blocking calls
        if (cmd == 3) {
            // This runs only after the device accepted the request, because a nonzero code has
            // already thrown. A value of zero or below is stored as 1, so 0 becomes 1 while 5000
            // stays 5000.
            NetSocket.socketTimeout = ((value <= 0) ? 1 : value);
        }
        return result;
    }

    public void closeSocket(final int handle) throws NetException, IOException, StatusException, CommonException {
        final CommandResult commandResult = new CommandResult();
        // The request is just the handle as an int; the reply is empty.
        final byte[] request = new byte[4];
        try {
            ByteUtils.writeInt(handle, request, 0);
            this.transport.transceive(Command.NET_CLOSE_SOCKET, request, commandResult, new byte[0]);
            if (commandResult.code != 0) {
                throw new NetException(commandResult.code);
            }
        }
        catch (NetException ex) {
            throw ex;
        }
    }

    public String[] getDeviceInfo(final int device) throws NetException, IOException, StatusException, CommonException {
        final CommandResult commandResult = new CommandResult();
        final byte[] request = new byte[4];
        ByteUtils.writeInt(device, request, 0);
        // The 64-byte reply carries four strings, each a length byte followed by its bytes. Every
        // length byte and string is bounds-checked before copying, so a truncated or oversized
        // entry raises IOException.
        final byte[] reply = new byte[64];
        try {
            this.transport.transceive(Command.NET_DEVGET, request, commandResult, reply);
            if (commandResult.code != 0) {
                throw new NetException(commandResult.code);
            }
        }
        catch (NetException ex) {
            throw ex;
        }
        // Four length-prefixed strings follow one another in the reply
        final String[] info = new String[4];
        final int firstLength = checkedLength(reply, 1, reply[0]);
        final byte[] first = new byte[firstLength];
        System.arraycopy(reply, 1, first, 0, firstLength);

        info[0] = new String(first);
        // Example with lengths 3, 4, 5 and 6: first at 1 to 3, second length at 4 with bytes 5 to
        // 8, third length at 9 with bytes 10 to 14, fourth length at 15 with bytes 16 to 21.
        int offset = firstLength + 1;
        checkedLength(reply, offset, 1);
        final int secondLength = checkedLength(reply, offset + 1, reply[offset]);
        final byte[] second = new byte[secondLength];
        // Moves past the length byte so the copy starts at the string bytes; the later += then
        // lands on the next length byte.
        offset = offset + 1;
        System.arraycopy(reply, offset, second, 0, secondLength);

        info[1] = new String(second);
        offset += secondLength;
        checkedLength(reply, offset, 1);
        final int thirdLength = checkedLength(reply, offset + 1, reply[offset]);
        final byte[] third = new byte[thirdLength];
        offset = offset + 1;
        System.arraycopy(reply, offset, third, 0, thirdLength);
        info[2] = new String(third);
        offset += thirdLength;
        checkedLength(reply, offset, 1);
        final int fourthLength = checkedLength(reply, offset + 1, reply[offset]);
        final byte[] fourth = new byte[fourthLength];
        // The last string is copied from offset + 1 directly, since offset is not advanced after
        // it.
        System.arraycopy(reply, offset + 1, fourth, 0, fourthLength);

        info[3] = new String(fourth);
        return info;
    }

    private static int checkedLength(final byte[] buf, final int offset, final int length) throws IOException {
        // Passes when buf[offset, offset + length) lies inside the array. Comparing against
        // buf.length - offset avoids the int overflow that offset + length could hit. With a
        // 16-byte buffer, offset 1 allows lengths up to 15, and 16 fails.
        if (length < 0 || offset < 0 || offset > buf.length || length > buf.length - offset) {
            throw new IOException("Malformed reply");
        }
        // The length is returned unchanged, so callers can validate and use the value in one
        // expression.
        return length;
    }
}
