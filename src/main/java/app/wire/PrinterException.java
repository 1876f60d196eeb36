/*
 * Exception carrying a printer error code. The constructor and buildMessage map the raw code the
 * same way: -65535 stays as it is, and any other value n becomes ERROR_CODE_A - n. The mapped code
 * picks a text from the messages table that the static initializer unmasks. A formatted suffix
 * then adds the code and its negation.
 */
package app.wire;

public class PrinterException extends Exception {

	private static final long serialVersionUID = 1L;
	
	private static final String[] messages;
	
	public static final int ERROR_CODE_H = -524543;
	
	public static final int ERROR_CODE_G = -524294;

	public static final int ERROR_CODE_F = -524293;

	public static final int ERROR_CODE_E = -524292;

	public static final int ERROR_CODE_D = -524291;

	public static final int ERROR_CODE_C = -524290;

	public static final int ERROR_CODE_B = -524289;

	public static final int ERROR_CODE_A = -524288;
	
	public int code;
	
	/**
	 * Package-private, so only code in app.wire can create this exception.
	 */
	PrinterException(int code) {

		super(buildMessage(code));
		
		// -65535 is kept as is, any other value is mapped below ERROR_CODE_A
		this.code = code == -65535 ? -65535 : ERROR_CODE_A - code;
	}

	private static String buildMessage(int param) {
		
		// The constructor's mapping is repeated here because super must be called before code can
		// be assigned. Raw 3 maps to -524288 - 3 = -524291, which is ERROR_CODE_D, so messages[4]
		// is used.
		int code = param == -65535 ? param : ERROR_CODE_A - param;
		
		String string;

		switch (code) {
			// ERROR_CODE_H is ERROR_CODE_A - 255, so it comes from raw code 255.
			case ERROR_CODE_H:
				string = messages[1];
				break;
			case ERROR_CODE_G:
				string = messages[2];
				break;
			case ERROR_CODE_F:
				string = messages[9];
				break;
			case ERROR_CODE_E:
				string = messages[3];
				break;
			case ERROR_CODE_D:
				string = messages[4];
				break;
			case ERROR_CODE_C:
				string = messages[8];
				break;
			case ERROR_CODE_B:
				string = messages[6];
				break;
			case -65535:
				string = messages[5];
				break;
			default:
				// Raw 0 maps to ERROR_CODE_A itself, which has no case here, so the message is
				// only the formatted suffix.
				string = "";
			}
				
		
		// messages[7] is used as a format string with two int arguments, the mapped code and its
		// negation, e.g. -524291 and 524291.
		return string + String.format(messages[7], code, -code);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Throwable#printStackTrace()
	 */
	@Override
	public void printStackTrace() {
		// Writes messages[0] followed by the mapped code to standard error before the usual stack
		// trace.
		System.err.println(messages[0] + code);
		super.printStackTrace();
	}
	
	static {
        // messages are kept XOR-masked and unmasked when the class loads
        String[] garbled = { "", "", "", "", "", "", "", "", "", "" };
        String[] res = new String[garbled.length];

        for (int n = 0; n < garbled.length; n++) {
            char[] chars = garbled[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                // Same five-character repeating key scheme, with this class's own key values.
                switch (i % 5) {
                    case 0:
                        key = 121;
                        break;
                    case 1:
                        key = 0xe;
                        break;
                    case 2:
                        key = 61;
                        break;
                    case 3:
                        key = 62;
                        break;
                    default:
                        key = 43;
                }

                chars[i] = (char) (chars[i] ^ key);
            }
            res[n] = new String(chars).intern();
        }

        messages = res;
	}
}
