// Stands in for the card terminal (a device these machines lack): it speaks TerminalProtocol's framing on TCP loopback.
package app.wire;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves one connection at a time in daemon threads; a new connection from the app replaces the old one.
 * Frame: 02 | code(2) | length(2) | payload | XOR of the bytes after 02. Each frame with a good checksum that the app
 * sends (a resend too) is recorded, and a wrapper command joined or a key kept, before it is answered.
 */
public class TerminalStandIn implements Closeable {
    private static final int STX = 0x02;
    private static final int ACK = 0x06;
    private static final int NAK = 0x15;
    private static final byte[] NONE = new byte[0];

    // LATE: acknowledged at once, answered 2.5 s later, as when the terminal waits for a key
    public enum Fault { NAK, BAD_CHECKSUM, SILENCE, LATE }

    public static class Request {
        public final Command command;
        public final byte[] code;
        public final byte[] payload;

        Request(Command command, byte[] code, byte[] payload) {
            this.command = command;
            this.code = code;
            this.payload = payload;
        }
    }

    public volatile String serialNumber = "D180-0001";
    public volatile String exSerialNumber = "D180-0001-EX";
    public volatile String swVersion = "1.0.0";
    public volatile String swReleaseDate = "2026-12-01";
    public volatile String typedDigits = "1234";
    public volatile String maskPan = "603799******1234";
    public volatile String track = "6037990000001234=29121010000000000000";
    public volatile String pinBlock = "0123456789ABCDEF";
    public volatile String ksn = "FFFF9876543210E00001";
    public volatile String typedBillId = "1234567890123";
    public volatile String typedPayId = "12345678";
    public volatile String typedAmount = "10000";
    public volatile String typedMobileNo = "09120000000";
    public final Map<Integer, byte[]> keys = Collections.synchronizedMap(new TreeMap<>());

    private final ServerSocket server;
    private final Map<Command, byte[]> answers = new ConcurrentHashMap<>();
    private final Map<Command, Fault> faults = new ConcurrentHashMap<>();
    private final Map<Command, Deque<byte[]>> callbacks = new ConcurrentHashMap<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final List<byte[]> exchanges = new CopyOnWriteArrayList<>();
    private volatile Socket current;
    private byte[] joining;

    public TerminalStandIn(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(this::acceptLoop);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void answer(Command command, int resultCode, byte[] data) {
        answers.put(command, result(resultCode, data == null ? NONE : data));
    }

    public void fault(Command command, Fault fault) {
        faults.put(command, fault);
    }

    public void callback(Command request, Command callback, byte[] data) {
        callbacks.computeIfAbsent(request, c -> new ArrayDeque<>()).add(frame(FrameCodec.encode(callback), data));
    }

    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public List<byte[]> exchanges() {
        return new ArrayList<>(exchanges);
    }

    @Override
    public void close() {
        try {
            server.close();
            if (current != null) {
                current.close();
            }
        } catch (IOException ignored) {
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "terminal-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket socket = server.accept();
                Socket previous = current;
                current = socket;
                if (previous != null) {
                    previous.close();
                }
                daemon(() -> serve(socket));
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            PushbackInputStream in = new PushbackInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] frame;
            while ((frame = readGoodFrame(in, out)) != null) {
                Command command = record(frame);
                Fault fault = command == null ? null : faults.remove(command);
                if (fault == Fault.NAK) {
                    out.write(NAK);
                    continue;
                }
                if (fault == Fault.SILENCE) {
                    while (in.read() >= 0) {
                        // never answered: the app times out and disconnects
                    }
                    return;
                }
                out.write(ACK);
                if (fault == Fault.LATE) {
                    try {
                        Thread.sleep(2500);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                Deque<byte[]> queued = command == null ? null : callbacks.remove(command);
                for (byte[] callback : queued == null ? new ArrayDeque<byte[]>() : queued) {
                    byte[] reply;
                    if (!sendUntilAck(in, out, callback, false) || (reply = readGoodFrame(in, out)) == null) {
                        return;
                    }
                    record(reply);
                    out.write(ACK);
                }
                byte[] code = {frame[1], frame[2]};
                byte[] answer = frame(code, reply(command, Arrays.copyOfRange(frame, 5, frame.length - 1)));
                if (!sendUntilAck(in, out, answer, fault == Fault.BAD_CHECKSUM)) {
                    return;
                }
            }
        } catch (IOException e) {
            // the link is gone; the app reconnects on its next request
        }
    }

    // Reads frames, answering each bad checksum with NAK; null at the end of the stream
    private static byte[] readGoodFrame(PushbackInputStream in, OutputStream out) throws IOException {
        while (true) {
            int b;
            while ((b = in.read()) != STX) {
                if (b < 0) {
                    return null;
                }
            }
            byte[] header = in.readNBytes(4);
            int length = header.length < 4 ? 0 : ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
            byte[] rest = in.readNBytes(length + 1);
            if (header.length < 4 || rest.length < length + 1) {
                return null;
            }
            byte[] frame = ByteBuffer.allocate(5 + rest.length).put((byte) STX).put(header).put(rest).array();
            if (xor(frame) == frame[frame.length - 1]) {
                return frame;
            }
            out.write(NAK);
        }
    }

    private static byte xor(byte[] frame) {
        byte sum = 0;
        for (int i = 1; i < frame.length - 1; i++) {
            sum ^= frame[i];
        }
        return sum;
    }

    private static byte[] frame(byte[] code, byte[] payload) {
        byte[] frame = ByteBuffer.allocate(6 + payload.length).put((byte) STX).put(code)
                .putShort((short) payload.length).put(payload).array();
        frame[frame.length - 1] = xor(frame);
        return frame;
    }

    // Sends the frame (the first time with a wrong checksum if asked) again on each NAK; false at the end of the stream
    private static boolean sendUntilAck(PushbackInputStream in, OutputStream out, byte[] frame, boolean corrupt)
            throws IOException {
        int b;
        do {
            byte[] sent = frame.clone();
            sent[sent.length - 1] ^= corrupt ? (byte) 0xFF : 0;
            corrupt = false;
            out.write(sent);
            out.flush();
        } while ((b = in.read()) == NAK);
        if (b == STX) {
            in.unread(b);
        }
        return b >= 0;
    }

    private Command record(byte[] frame) {
        byte[] code = {frame[1], frame[2]};
        Command command;
        try {
            command = FrameCodec.decode(code);
        } catch (StatusException e) {
            command = null;
        }
        requests.add(new Request(command, code, Arrays.copyOfRange(frame, 5, frame.length - 1)));
        return command;
    }

    private byte[] reply(Command command, byte[] payload) {
        byte[] set = command == null ? null : answers.get(command);
        byte[] data = NONE;
        if (command == Command.CMD_EXCHANGE_DATA) {
            byte[] whole;
            try {
                whole = join(payload);
            } catch (RuntimeException e) {
                // a malformed chunk: recorded empty, answered as invalid input
                joining = null;
                whole = NONE;
            }
            if (whole != null) {
                exchanges.add(whole);
                data = wrapperAnswer(whole);
            }
        } else if (command == Command.BASE_READ_SN || command == Command.BASE_READ_EXSN) {
            byte[] sn = bytes(command == Command.BASE_READ_SN ? serialNumber : exSerialNumber);
            data = ByteBuffer.allocate(1 + sn.length).put((byte) sn.length).put(sn).array();
        }
        return set != null ? set : result(0, data);
    }

    // Joins the chunks class(1) | total(4) | offset(4) | chunkLen(4) | chunk; the whole command once complete
    private byte[] join(byte[] payload) {
        ByteBuffer in = ByteBuffer.wrap(payload);
        byte commandClass = in.get();
        int total = in.getInt(), offset = in.getInt(), chunkLength = in.getInt();
        if (offset == 0 || joining == null) {
            joining = new byte[1 + total];
            joining[0] = commandClass;
        }
        in.get(joining, 1 + offset, chunkLength);
        if (offset + chunkLength < total) {
            return null;
        }
        byte[] whole = joining;
        joining = null;
        return whole;
    }

    // The terminal application's answer: status(1) | info(4) | data
    private byte[] wrapperAnswer(byte[] command) {
        ByteBuffer in = ByteBuffer.wrap(command);
        try {
            byte commandClass = in.get();
            byte type = in.get();
            if (commandClass == 6 && (type == 1 || type == 2)) {
                byte[] text = bytes(type == 1 ? swVersion : swReleaseDate);
                return status(0, 0, ByteBuffer.allocate(1 + text.length).put((byte) text.length).put(text).array());
            } else if (commandClass == 3) {
                return status(0, 0, NONE);
            } else if (commandClass == 5 && type == 1) {
                return status(0, 0, string(typedDigits));
            } else if (commandClass == 4 && type == 1) {
                byte keyType = in.get();
                byte[] key = readString(in);
                if (keyType == 4) {
                    readString(in);
                    readString(in);
                }
                if (in.hasRemaining()) {
                    return status(1, -8, NONE);
                } else if (keyType < 1 || keyType > 4) {
                    return status(1, -2, NONE);
                } else if (key.length != 8 && key.length != 16 && key.length != 24) {
                    return status(1, -3, NONE);
                }
                keys.put((int) keyType, key);
                return status(0, 0, NONE);
            } else if (commandClass == 4 && type == 2) {
                String[] sent = {text(in), text(in), text(in), text(in), text(in)};
                in.get();
                in.getInt();
                String[] party = {text(in), text(in), text(in), text(in)};
                byte manualFlag = in.get();
                in.get();
                if (in.hasRemaining()) {
                    return status(1, -8, NONE);
                }
                String amount = manualFlag == 1 ? typedAmount : sent[1];
                LocalDateTime now = LocalDateTime.now();
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                for (String field : new String[]{ksn, now.format(DateTimeFormatter.ofPattern("yyMMdd")),
                        now.format(DateTimeFormatter.ofPattern("HHmmss")), pinBlock, track, maskPan, sent[2], amount,
                        manualFlag == 1 ? typedBillId : party[0], manualFlag == 1 ? typedPayId : party[1],
                        manualFlag == 1 ? typedMobileNo : party[2]}) {
                    data.writeBytes(string(field));
                }
                return status(0, 0, data.toByteArray());
            } else if (commandClass == 4 && type == 3) {
                String inputData = text(in);
                in.get();
                in.getInt();
                if (!in.hasRemaining()) {
                    return status(0, 0, string("APPROVED " + inputData));
                }
            }
        } catch (BufferUnderflowException e) {
            // shorter than its layout: invalid input
        }
        return status(1, -8, NONE);
    }

    private static byte[] readString(ByteBuffer in) {
        int length = in.getInt();
        if (length < 0 || length > in.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] value = new byte[length];
        in.get(value);
        return value;
    }

    private static String text(ByteBuffer in) {
        return new String(readString(in), StandardCharsets.UTF_8);
    }

    private static byte[] bytes(String value) {
        return value == null ? NONE : value.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] string(String value) {
        byte[] text = bytes(value);
        return ByteBuffer.allocate(4 + text.length).putInt(text.length).put(text).array();
    }

    private static byte[] status(int status, int info, byte[] data) {
        return ByteBuffer.allocate(5 + data.length).put((byte) status).putInt(info).put(data).array();
    }

    private static byte[] result(int resultCode, byte[] data) {
        return ByteBuffer.allocate(4 + data.length).putInt(resultCode).put(data).array();
    }
}
