package app.wire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

/** TerminalProtocol's framing, resends, timeouts and callbacks, over BluetoothConnection's TCP link. */
public class TerminalProtocolTest extends StandInTest {

    /**
     * The nine bytes the app is expected to write for a blinking beep of 300, compared verbatim
     * with every attempt.
     */
    private static final byte[] BEEF_FRAME = {2, (byte) 0x90, 0x25, 0, 3, 2, 1, 44, (byte) 0x99};

    @Test
    public void frameAsSentAndFiveNaks() throws Exception {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // readNBytes returns an empty array only at end of stream, so the peer answers every
            // complete frame with 0x15 until the app closes the connection.
            Thread peer = peer(server, (in, out) -> {
                byte[] frame;
                while ((frame = in.readNBytes(BEEF_FRAME.length)).length > 0) {
                    got.writeBytes(frame);
                    out.write(0x15);
                }
            });
            StatusException e = assertThrows(StatusException.class,
                    () -> DeviceCommands.getInstance(context).beepWithDuration(DeviceCommands.MODE_BLINK, 300));
            // After the fifth refusal the app stops resending and reports -2; the join waits for
            // the peer so that every frame is in got before the checks.
            assertEquals(-2, e.errorCode);
            peer.join();
        }
        byte[] sent = got.toByteArray();
        // Five attempts of 9 bytes each, 45 bytes in all, each equal to BEEF_FRAME.
        assertEquals(5 * BEEF_FRAME.length, sent.length);
        for (int i = 0; i < 5; i++) {
            assertArrayEquals(BEEF_FRAME, Arrays.copyOfRange(sent, i * 9, i * 9 + 9));
        }
    }

    @Test
    public void badChecksumNakedThenAcked() throws Exception {
        // the battery reply: result 0, level 87; the stand-in's BAD_CHECKSUM cannot show whether the app checks it
        byte[] reply = {2, (byte) 0x90, 34, 0, 5, 0, 0, 0, 0, 87, (byte) 0xE0};
        // Filled in by the peer thread; the join below makes those writes visible to the test
        // thread.
        byte[] answers = new byte[2];
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread peer = peer(server, (in, out) -> {
                // The peer takes the 6-byte request and acknowledges it with 0x06. It then sends
                // the reply with its last byte inverted and records the app's answer.
                in.readNBytes(6);
                out.write(0x06);
                reply[10] ^= 0xFF;
                out.write(reply);
                answers[0] = (byte) in.read();
                // Inverting a second time restores the byte, so the second copy of the reply is
                // intact.
                reply[10] ^= 0xFF;
                out.write(reply);
                answers[1] = (byte) in.read();
            });
            assertEquals(87, DeviceCommands.getInstance(context).getBatteryLevel());
            // Drops the singleton link's connection to this one-off server before the server is
            // closed.
            BluetoothConnection.getInstance(context).disconnect();
            peer.join();
        }
        // The corrupted reply is refused with 0x15 and the intact one accepted with 0x06.
        assertArrayEquals(new byte[]{0x15, 0x06}, answers);
    }

    @Test
    public void replyParsed() throws Exception {
        terminal.answer(Command.EMV_PROC_TRANS, 0x01020304, new byte[]{7, 8, 9});
        CommandResult result = new CommandResult();
        byte[] response = new byte[16];
        int length = TerminalProtocol.getInstance(context).transceive(Command.EMV_PROC_TRANS, new byte[]{5, 6}, result, response);

        TerminalStandIn.Request request = terminal.requests().get(0);
        byte[] code = FrameCodec.encode(Command.EMV_PROC_TRANS);
        assertEquals((byte) 0x91, code[0]);
        // The command's two-byte code goes out unchanged, and the protocol copies those same two
        // bytes into extraA and extraB of the result.
        assertArrayEquals(code, request.code);
        assertArrayEquals(new byte[]{5, 6}, request.payload);
        assertEquals(0x01020304, result.code);
        assertEquals(code[0], result.extraA);
        assertEquals(code[1], result.extraB);
        // transceive returns the payload length, 3, and copies the payload to the start of the
        // caller's buffer.
        assertEquals(3, length);
        assertArrayEquals(new byte[]{7, 8, 9}, Arrays.copyOf(response, 3));
    }

    @Test
    public void nakResent() throws Exception {
        terminal.fault(Command.BASE_BEEP, TerminalStandIn.Fault.NAK);
        DeviceCommands.getInstance(context).beep();
        List<TerminalStandIn.Request> requests = terminal.requests();
        assertEquals(2, requests.size());
        assertEquals(Command.BASE_BEEP, requests.get(0).command);
        assertEquals(Command.BASE_BEEP, requests.get(1).command);
    }

    @Test
    public void silentTerminalTimesOutThenReconnects() throws Exception {
        DeviceCommands device = DeviceCommands.getInstance(context);
        terminal.fault(Command.BASE_BEEP, TerminalStandIn.Fault.SILENCE);
        assertThrows(IOException.class, device::beep);
        device.beep();
        assertEquals(2, terminal.requests().size());
    }

    @Test
    public void callbacksServedThroughCardChannel() throws Exception {
        Channel channel = new Channel();
        TerminalProtocol protocol = TerminalProtocol.getInstance(context);
        // The three callbacks arrive while EMV_PROC_TRANS waits, ahead of its final one-byte
        // answer, which is why transceive returns 1.
        terminal.callback(Command.EMV_PROC_TRANS, Command.EMV_CALLBACK_INPUT_AMOUNT, new byte[]{1});
        terminal.callback(Command.EMV_PROC_TRANS, Command.EMV_CALLBACK_GET_HOLDER_PWD, new byte[]{2, 1, 4, 12});
        terminal.callback(Command.EMV_PROC_TRANS, Command.EMV_CALLBACK_UNKNOWN_TLV_DATA,
                new byte[]{(byte) 0x9F, 0x26, 0, 0, 0, 3});
        terminal.answer(Command.EMV_PROC_TRANS, 0, new byte[]{1});
        // The channel serves the callbacks; setDevice(null) in finally keeps it off the singleton
        // protocol for later tests.
        protocol.setDevice(channel);
        try {
            assertEquals(1, protocol.transceive(Command.EMV_PROC_TRANS, new byte[0], new CommandResult(), new byte[32]));
        } finally {
            protocol.setDevice(null);
        }
        // transmit got the four holder-password bytes as ints, and writeData got tag 0x9F26 with
        // length 3.
        assertEquals("2 1 4 12 9f26 3", channel.calls);
        // Each answer starts with a four-byte result of 0. The amount answer then carries the
        // names the channel listed, "1500" as 0x05DC and "20" as 20, in four bytes each. The TLV
        // answer carries the three bytes the channel wrote.
        assertAnswers(new byte[]{0, 0, 0, 0, 0, 0, 5, (byte) 0xDC, 0, 0, 0, 20},
                new byte[]{0, 0, 0, 0}, new byte[]{0, 0, 0, 0, 0x0A, 0x0B, 0x0C});
    }

    @Test
    public void defaultCallbackAnswersWithoutChannel() throws Exception {
        TerminalProtocol.getInstance(context).setDevice(null);
        terminal.callback(Command.EMV_PROC_TRANS, Command.EMV_CALLBACK_INPUT_AMOUNT, new byte[]{1});
        terminal.callback(Command.EMV_PROC_TRANS, Command.EMV_CALLBACK_GET_HOLDER_PWD, new byte[]{2, 1, 4, 12});
        terminal.callback(Command.EMV_PROC_TRANS, Command.EMV_CALLBACK_UNKNOWN_TLV_DATA,
                new byte[]{(byte) 0x9F, 0x26, 0, 0, 0, 3});
        TerminalProtocol.getInstance(context).transceive(Command.EMV_PROC_TRANS, new byte[0], new CommandResult(), new byte[32]);
        // With no channel, the amount and password callbacks are answered with -7 in four
        // big-endian bytes, and the TLV callback with -1; no data follows.
        assertAnswers(new byte[]{-1, -1, -1, -7}, new byte[]{-1, -1, -1, -7}, new byte[]{-1, -1, -1, -1});
    }

    @Test
    public void callbackOnlyWhileAnInterruptibleRequestWaits() {
        // A callback that arrives while a plain beep waits is refused, and the beep fails with -4.
        terminal.callback(Command.BASE_BEEP, Command.EMV_CALLBACK_INPUT_AMOUNT, new byte[]{1});
        StatusException e = assertThrows(StatusException.class, DeviceCommands.getInstance(context)::beep);
        assertEquals(-4, e.errorCode);
        // a callback longer than the caller's buffer is refused too
        terminal.callback(Command.EMV_PROC_TRANS, Command.EMV_CALLBACK_INPUT_AMOUNT, new byte[6]);
        e = assertThrows(StatusException.class, () -> TerminalProtocol.getInstance(context)
                .transceive(Command.EMV_PROC_TRANS, new byte[0], new CommandResult(), new byte[4]));
        assertEquals(-4, e.errorCode);
    }

    @Test
    public void tcpLink() throws Exception {
        BluetoothConnection link = BluetoothConnection.getInstance(context);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // connect uses whatever port the config holds at the moment it is called.
            PrinterConfig.getInstance(context).port = server.getLocalPort();
            link.connect();
            try (Socket peer = server.accept()) {
                link.write(new byte[]{1, 2, 3});
                assertArrayEquals(new byte[]{1, 2, 3}, peer.getInputStream().readNBytes(3));

                peer.getOutputStream().write(new byte[]{9, 8, 7, 6});
                byte[] in = new byte[4];
                assertEquals(4, link.read(in, 0, 4));
                assertArrayEquals(new byte[]{9, 8, 7, 6}, in);

                // the rest of a stale reply is cleared: the next read gets what follows
                peer.getOutputStream().write(new byte[]{5, 5, 5, 5});
                // Reads one of the four stale bytes; clearInput drops the other three, so the next
                // read returns the fresh 4.
                assertEquals(1, link.read(in, 0, 1));
                link.clearInput();
                peer.getOutputStream().write(4);
                assertEquals(1, link.read(in, 0, 1));
                assertEquals(4, in[0]);

                link.disconnect();
                // After disconnect the peer sees end of stream.
                assertEquals(-1, peer.getInputStream().read());
            }
        }
        // each connect closes the selector it waited on
        PrinterConfig.getInstance(context).port = terminal.getPort();
        // Counts the process's open file descriptors through /proc on Linux. The margin of ten
        // allows for unrelated descriptors, while twenty leaked selectors would exceed it.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            link.connect();
            link.disconnect();
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }

    @Test
    public void bluetoothTypeMatchesNoBranch() throws Exception {
        PrinterConfig config = PrinterConfig.getInstance(context);
        BluetoothConnection link = BluetoothConnection.getInstance(context);
        // Closes any open connection so that the requests below go through the bluetooth link
        // type.
        link.disconnect();
        config.linkType = "bluetooth";
        try {
            link.connect();
            link.write(new byte[]{1});
            assertEquals(0, link.read(new byte[1], 0, 1));
            assertThrows(IOException.class, DeviceCommands.getInstance(context)::beep);
            assertTrue(terminal.requests().isEmpty());
        } finally {
            // The config is a singleton, so the link type is put back; the last beep shows that
            // the TCP link works again.
            config.linkType = "";
        }
        DeviceCommands.getInstance(context).beep();
        assertEquals(1, terminal.requests().size());
    }

    /**
     * Points the config at the server and serves exactly one accepted connection with the script
     * on a new thread. An IOException, such as when the app closes the socket, just ends the
     * thread. The thread is returned so the test can join it before reading what the script
     * recorded.
     */
    private Thread peer(ServerSocket server, Script script) {
        PrinterConfig.getInstance(context).port = server.getLocalPort();
        Thread thread = new Thread(() -> {
            try (Socket socket = server.accept()) {
                script.run(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException e) {
                // the app hung up
            }
        });
        thread.start();
        return thread;
    }

    private interface Script {
        void run(InputStream in, OutputStream out) throws IOException;
    }

    // the callback answer frames the terminal got, in order, under {0xB0, sub}
    private void assertAnswers(byte[]... payloads) {
        Command[] callbacks = {Command.EMV_CALLBACK_INPUT_AMOUNT, Command.EMV_CALLBACK_GET_HOLDER_PWD,
                Command.EMV_CALLBACK_UNKNOWN_TLV_DATA};
        List<TerminalStandIn.Request> requests = terminal.requests();
        assertEquals(Command.EMV_PROC_TRANS, requests.get(0).command);
        // The transaction request plus one answer per callback, in the order the callbacks were
        // queued.
        assertEquals(4, requests.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(callbacks[i], requests.get(i + 1).command);
            assertArrayEquals(FrameCodec.encode(callbacks[i]), requests.get(i + 1).code);
            assertEquals((byte) 0xB0, requests.get(i + 1).code[0]);
            assertArrayEquals(payloads[i], requests.get(i + 1).payload);
        }
    }

    /**
     * CardChannel used to serve the callbacks. It logs the arguments of transmit and writeData
     * into calls, lists "1500" and "20" as names, and returns 0 from every method.
     */
    private static class Channel implements CardChannel {
        String calls = "";

        public int listNames(String[] names) {
            names[0] = "1500";
            names[1] = "20";
            return 0;
        }

        public int transmit(int mode, int first, int second, int third) {
            calls += mode + " " + first + " " + second + " " + third;
            return 0;
        }

        public int writeData(short tag, int length, byte[] data) {
            calls += " " + Integer.toHexString(tag & 0xFFFF) + " " + length;
            // Fills the first length bytes of the caller's buffer from {0x0A, 0x0B, 0x0C}.
            System.arraycopy(new byte[]{0x0A, 0x0B, 0x0C}, 0, data, 0, length);
            return 0;
        }

        public void processAdvice() {
        }

        public void close() {
        }

        public int getCount() {
            return 0;
        }

        public int getLength() {
            return 0;
        }

        public int getStatus() {
            return 0;
        }

        public int initialize(byte[] vendor, byte[] id, byte[] password, byte[] reserved) {
            return 0;
        }

        public int transmitBlocks(int type, int count, StatusBlock[] blocks) {
            return 0;
        }

        public int transmitEntries(int type, int count, ResponseBlockEntry[] entries) {
            return 0;
        }
    }
}
