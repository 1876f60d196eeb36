package app.wire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.io.IOException;

/** ModemController and NetSocket over the link; then their result codes. */
public class ModemNetTest extends WireBytesTest {

    @Test
    public void modemDialsSendsReceivesAndHangsUp() throws Exception {
        ModemController modem = ModemController.getInstance(context);
        modem.reset();
        // A null DialParams and a fresh one are expected to produce the same payload.
        for (DialParams params : new DialParams[]{null, new DialParams()}) {
            modem.dial(params, "5551234", (byte) ModemController.MODE_51);
            assertArrayEquals(hex("0000140A460802010600 33" + text("5551234")), sent(Command.MODEM_DIAL));
        }
        terminal.answer(Command.MODEM_CHECK, 2, null);
        // check returns the result code itself, 2 here, instead of throwing.
        assertEquals(2, modem.check());
        modem.transmit(hex("414243"));
        // Data goes out behind a two-byte big-endian length.
        assertArrayEquals(hex("0003 414243"), sent(Command.MODEM_TXD));
        terminal.answer(Command.MODEM_RXD, 0, hex("0002 4F4B"));
        // The reply's two-byte length, 2, selects the bytes returned.
        assertArrayEquals(hex("4F4B"), modem.receive());
        terminal.answer(Command.MODEM_ASYNC_GET, 0, hex("7E"));
        assertEquals(0x7E, modem.readByte());
        terminal.answer(Command.MODEM_EX_COMMAND, 0, hex("0002 4F4B"));
        assertArrayEquals(hex("4F4B"), modem.exchangeCommand("ATZ", 5));
        // The command text goes first, then the second argument, 5, as two bytes.
        assertArrayEquals(hex(text("ATZ") + "0005"), sent(Command.MODEM_EX_COMMAND));
        modem.onHook();
        modem.hangOff();
        // Summing the lengths checks that all four of these commands go out empty.
        assertEquals(0, sent(Command.MODEM_RESET).length + sent(Command.MODEM_RXD).length
                + sent(Command.MODEM_ONHOOK).length + sent(Command.MODEM_HANGOFF).length);
    }

    @Test
    public void modemPpp() throws Exception {
        ModemController modem = ModemController.getInstance(context);
        modem.pppLogin("ab", "xyz", 3, 5000);
        // User and password in wire form, then 3 and 5000 (0x1388) as four-byte ints.
        assertArrayEquals(hex(text("ab") + text("xyz") + "00000003 00001388"), sent(Command.MODEM_PPP_LOGIN));
        terminal.answer(Command.MODEM_PPP_CHECK, 1, null);
        assertEquals(1, modem.pppCheck());
        terminal.answer(Command.MODEM_PPP_LOGOUT, 7, null);
        // pppCheck returns the result code, and pppLogout does not throw on result 7.
        modem.pppLogout();
        assertEquals(0, sent(Command.MODEM_PPP_CHECK).length + sent(Command.MODEM_PPP_LOGOUT).length);
    }

    @Test
    public void netSocketConnectsSendsAndReceives() throws Exception {
        NetSocket net = NetSocket.getInstance(context);
        terminal.answer(Command.NET_SOCKET, 0, hex("00000003"));
        // The socket type goes out as one byte and the handle comes back as a four-byte int.
        assertEquals(3, net.socket(NetSocket.TYPE_STREAM));
        assertArrayEquals(hex("00"), sent(Command.NET_SOCKET));
        net.connect(3, "10.0.0.1", (short) 8080);
        // The handle as four bytes, the port 8080 as 0x1F90, then the address.
        assertArrayEquals(hex("00000003 1F90" + text("10.0.0.1")), sent(Command.NET_CONNECT));
        net.send(3, hex("414243"), 0);
        // The handle, four-byte flags, a two-byte length, then the data.
        assertArrayEquals(hex("00000003 00000000 0003 414243"), sent(Command.NET_SEND));
        net.sendTo(3, hex("41"), 0, "10.0.0.2", (short) 53);
        // For sendTo the port 53 (0x0035) comes before the length and data, and the address ends
        // the payload.
        assertArrayEquals(hex("00000003 00000000 0035 0001 41" + text("10.0.0.2")), sent(Command.NET_SENDTO));

        terminal.answer(Command.NET_RECV, 0, hex("0002 4F4B"));
        assertArrayEquals(hex("4F4B"), net.recv(3, 100, 0));
        // The handle, the maximum length 100 as 0x0064, then the flags.
        assertArrayEquals(hex("00000003 0064 00000000"), sent(Command.NET_RECV));
        terminal.answer(Command.NET_RECVFROM, 0, hex("0002 4F4B" + text("10.0.0.2") + "0035"));
        String[] from = new String[1];
        short[] port = new short[1];
        assertArrayEquals(hex("4F4B"), net.recvFrom(3, 100, 0, from, port));
        assertArrayEquals(hex("00000003 0064 00000000"), sent(Command.NET_RECVFROM));
        assertEquals("10.0.0.2", from[0]);
        // recvFrom returns the data and hands back the sender's address and port through
        // one-element arrays: the reply's trailing 0x0035 becomes 53.
        assertEquals(53, port[0]);

        terminal.answer(Command.NET_IOCTL, 0, hex("00000002"));
        // ioctl sends three four-byte ints and returns the reply's int.
        assertEquals(2, net.ioctl(3, 1, 0));
        assertArrayEquals(hex("00000003 00000001 00000000"), sent(Command.NET_IOCTL));
        net.closeSocket(3);
        assertArrayEquals(hex("00000003"), sent(Command.NET_CLOSE_SOCKET));
    }

    @Test
    public void netSocketPingsResolvesAndReadsDevice() throws Exception {
        NetSocket net = NetSocket.getInstance(context);
        terminal.answer(Command.NET_PING, 0, hex("00000014"));
        assertEquals(20, net.ping("10.0.0.1", 3000, 4));
        // The timeout 3000 as 0x00000BB8, the count 4 as two bytes, then the address; the reply
        // int 0x14 is 20.
        assertArrayEquals(hex("00000BB8 0004" + text("10.0.0.1")), sent(Command.NET_PING));
        terminal.answer(Command.NET_DNS_RESOLVE, 0, hex(text("10.0.0.3")));
        assertEquals("10.0.0.3", net.resolveDns("a.io"));
        assertArrayEquals(hex(text("a.io")), sent(Command.NET_DNS_RESOLVE));
        terminal.answer(Command.NET_DEVGET, 0, hex(text("10.0.0.5") + text("255.0.0.0") + text("") + text("8.8.8.8")));
        // getDeviceInfo returns the four strings in reply order and keeps an empty one as "".
        assertArrayEquals(new String[]{"10.0.0.5", "255.0.0.0", "", "8.8.8.8"}, net.getDeviceInfo(1));
        assertArrayEquals(hex("00000001"), sent(Command.NET_DEVGET));
    }

    @Test
    public void failuresBecomeModemAndNetExceptions() throws Exception {
        ModemController modem = ModemController.getInstance(context);
        NetSocket net = NetSocket.getInstance(context);
        terminal.answer(Command.MODEM_TXD, 4, null);
        assertEquals(ModemException.ERR_IO,
                assertThrows(ModemException.class, () -> modem.transmit(hex("41"))).code);
        terminal.answer(Command.MODEM_RESET, -65535, null);
        assertEquals(-65535, assertThrows(ModemException.class, modem::reset).code);

        // a failed login gives back the link timeout it lengthened
        int timeout = PrinterConfig.getInstance(context).timeout;
        terminal.answer(Command.MODEM_PPP_LOGIN, 2, null);
        // pppLogin failures are reported as NetException with BASE_CODE minus the code, here 2.
        assertEquals(NetException.BASE_CODE - 2,
                assertThrows(NetException.class, () -> modem.pppLogin("ab", "xyz", 3, 5000)).code);
        assertEquals(timeout, PrinterConfig.getInstance(context).timeout);

        terminal.answer(Command.NET_CONNECT, 9, null);
        assertEquals(NetException.BASE_CODE - 9,
                assertThrows(NetException.class, () -> net.connect(3, "10.0.0.1", (short) 80)).code);
        terminal.answer(Command.NET_SOCKET, -65535, null);
        assertEquals(-65535, assertThrows(NetException.class, () -> net.socket(NetSocket.TYPE_STREAM)).code);
        // a DNS answer whose length byte runs past the 16-byte reply
        terminal.answer(Command.NET_DNS_RESOLVE, 0, hex("10"));
        // The reply holds only the length byte 0x10, so resolveDns throws IOException with the
        // message "Malformed reply".
        assertEquals("Malformed reply", assertThrows(IOException.class, () -> net.resolveDns("a.io")).getMessage());
    }
}
