package app.wire;

// The two code bytes that a command's frames carry: {0x90, index} for a request and its reply,
// {0x91, index} for one that terminal callbacks may interrupt (EMV_*, CLSS_*), and {0xB0, sub}
// for a callback from the terminal; index is the command's code in TerminalProtocol.buildCodeMap
final class FrameCodec {
    private static final byte REQUEST = (byte) 0x90;
    private static final byte INTERRUPTIBLE = (byte) 0x91;
    private static final byte CALLBACK = (byte) 0xB0;
    private static final int CALLBACK_BASE = 215;

    static byte[] encode(Command command) {
        int index = TerminalProtocol.buildCodeMap()[command.ordinal()];
        String name = command.name();
        // Must be tested before the EMV_ prefix, which also matches these names.
        if (name.startsWith("EMV_CALLBACK_")) {
            // Example: index 217 becomes {0xB0, 2}.
            return new byte[]{CALLBACK, (byte) (index - CALLBACK_BASE)};
        }
        if (name.startsWith("EMV_") || name.startsWith("CLSS_")) {
            // The cast keeps only the low 8 bits, so indices 256 apart encode alike and decode
            // returns the first.
            return new byte[]{INTERRUPTIBLE, (byte) index};
        }
        return new byte[]{REQUEST, (byte) index};
    }

    /**
     * Linear search over every command. It needs at least 2 bytes, and an unknown pair throws
     * StatusException(-4).
     */
    static Command decode(byte[] code) throws StatusException {
        for (Command command : Command.values()) {
            byte[] encoded = encode(command);
            if (encoded[0] == code[0] && encoded[1] == code[1]) {
                return command;
            }
        }
        throw new StatusException(-4);
    }

    static boolean supportsCallback(byte[] code) {
        return code[0] == INTERRUPTIBLE;
    }
}
