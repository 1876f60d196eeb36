package app.wire;

/** StandInTest with the byte notation the manager tests write requests and answers in. */
public abstract class WireBytesTest extends StandInTest {

    /** Hex digits to bytes; spaces are ignored. */
    static byte[] hex(String digits) {
        return ByteUtils.hexToBytes(digits.replace(" ", ""));
    }

    /** A length byte and the ASCII of the text, in hex. */
    static String text(String value) {
        // Two hex digits per value hold only for lengths up to 255 and characters up to U+00FF.
        StringBuilder digits = new StringBuilder(String.format("%02X", value.length()));
        for (char c : value.toCharArray()) {
            digits.append(String.format("%02X", (int) c));
        }
        return digits.toString();
    }
}
