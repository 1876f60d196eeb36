/*
 * Drives a terminal's LCD by packing each request into a byte array and sending it through a
 * shared TerminalProtocol with a command constant. A nonzero result code is turned into an
 * LcdException. Texts and image names are encoded with the public charset field, and their length
 * fields are single bytes. Callers obtain the single instance through getInstance, which needs a
 * Context the first time.
 */
package app.wire;

import android.content.Context;

import java.io.IOException;

public class LcdDisplay {
    /**
     * Cached by getInstance, and the constructor is private, so getInstance is the only way to
     * obtain an object.
     */
    private static LcdDisplay instance;
    public static final byte MODE_NORMAL = 0;
    public static final byte MODE_INVERSE = 1;
    public static final byte MODE_BLINK = 2;
    public static final byte ALIGN_LEFT = 0;
    public static final byte ALIGN_CENTER = 1;
    public static final byte ALIGN_RIGHT = 3;
    public static final byte STYLE_PLAIN = 0;
    public static final byte STYLE_BOLD = 1;
    /**
     * Also the starting value of charset, which callers may replace. It governs encoding in
     * setText, showText and processImage and decoding in readText.
     */
    private static final String DEFAULT_CHARSET = decryptString("");
    private final TerminalProtocol protocol;
    public String charset = DEFAULT_CHARSET;
    private LcdDisplay(Context context) {
        // The protocol is fetched once here and reused for every command this instance sends.
        this.protocol = TerminalProtocol.getInstance(context);
    }

    // Decodes an XOR-masked string constant.
    private static String decryptString(String encoded) {
        // Same scheme as the decoder in CommonException, but with its own key for each position
        // modulo 5.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 20;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public static LcdDisplay getInstance(Context context) {
        // An instance is created only while debugMode is 0 and none exists yet. The Context passed
        // on later calls is ignored, and with a nonzero debugMode the cached value, possibly still
        // null, is returned.
        if (StatusException.debugMode == 0 && LcdDisplay.instance == null)
            LcdDisplay.instance = new LcdDisplay(context);
        return LcdDisplay.instance;
    }

    public String readText(byte idByte1, byte idByte2) throws LcdException, IOException, StatusException, CommonException {
        CommandResult result = new CommandResult();
        byte[] request = {idByte1, idByte2};
        // The reply is read as a length byte followed by that many text bytes, all within this
        // 1024-byte buffer.
        byte[] response = new byte[1024];
        protocol.transceive(Command.LCD_GET_TEXT_BY_ID, request, result, response);
        // Any nonzero code left by transceive becomes an LcdException. On 0, the text is decoded
        // from index 1 for response[0] bytes, where the length is read as a signed Java byte.
        if (result.code == 0)
            return new String(response, 1, response[0], this.charset);
        throw new LcdException(result.code);
    }

    public void clear() throws LcdException, IOException, StatusException, CommonException {
        CommandResult result = new CommandResult();
        // Empty request and response arrays mean the command carries no payload and no reply data
        // is read.
        protocol.transceive(Command.LCD_CLS, new byte[0], result, new byte[0]);
        if (result.code != 0)
            throw new LcdException(result.code);
    }

    public void setText(byte idByte1, byte idByte2, String text) throws LcdException, IOException, StatusException, CommonException {
        CommandResult result = new CommandResult();
        byte[] bytes = text.getBytes(this.charset);
        // The layout is two id bytes, one length byte, then the encoded text. The cast keeps only
        // the low 8 bits, so a 300-byte text would be sent with length 44.
        byte[] request = new byte[3 + bytes.length];
        request[0] = idByte1;
        request[1] = idByte2;
        request[2] = (byte) (bytes.length);
        System.arraycopy(bytes, 0, request, 3, bytes.length);
        this.protocol.transceive(Command.LCD_SET_TEXT_BY_ID, request, result, new byte[0]);
        if (result.code == 0)
            return;
        throw new LcdException(result.code);
    }

    public void setBacklight(int level) throws LcdException, IOException, StatusException, CommonException {
        CommandResult result = new CommandResult();
        byte[] request = new byte[1];
        // Only the low 8 bits of level are sent, so 256 goes out as 0.
        request[0] = (byte) level;
        this.protocol.transceive(Command.LCD_BACKLIGHT, request, result, new byte[0]);
        if (result.code == 0)
            return;
        throw new LcdException(result.code);
    }

    public void showText(String text) throws LcdException, IOException, StatusException, CommonException {
        CommandResult result = new CommandResult();
        byte[] bytes = text.getBytes(this.charset);
        // Same length-prefixed layout as setText, without the id bytes.
        byte[] request = new byte[1 + bytes.length];
        request[0] = (byte) (bytes.length);
        System.arraycopy(bytes, 0, request, 1, bytes.length);
        this.protocol.transceive(Command.LCD_SHOW_TEXT, request, result, new byte[0]);
        if (result.code == 0)
            return;
        throw new LcdException(result.code);
    }

    public void processImage(String imageName, byte option1, byte option2, int x, int y) throws LcdException, IOException, StatusException, CommonException {
        CommandResult result = new CommandResult();
        byte[] bytes = imageName.getBytes(this.charset);
        byte[] request = new byte[7 + bytes.length];
        request[0] = option1;
        request[1] = option2;
        // Each coordinate goes out high byte first in two bytes, so x = 300 gives 1 and 44. These
        // four bytes sit between the two option bytes and the name length.
        request[2] = (byte) (x / 256);
        request[3] = (byte) (x % 256);
        request[4] = (byte) (y / 256);
        request[5] = (byte) (y % 256);
        request[6] = (byte) (bytes.length);
        System.arraycopy(bytes, 0, request, 7, bytes.length);
        this.protocol.transceive(Command.LCD_PROCESS_IMAGE, request, result, new byte[0]);
        if (result.code == 0)
            return;
        throw new LcdException(result.code);
    }

    public void showTextById(byte idByte1, byte idByte2) throws LcdException, IOException, StatusException, CommonException {
        CommandResult result = new CommandResult();
        // Same two-byte id request as readText, but no reply data is read.
        byte[] request = {idByte1, idByte2};
        this.protocol.transceive(Command.LCD_SHOW_TEXT_BY_ID, request, result, new byte[0]);
        if (result.code == 0)
            return;
        throw new LcdException(result.code);
    }
}
