/*
 * Checked exception carrying a numeric code derived from a raw result value, with a message picked
 * from the msgs table that the static initializer builds at class load. The raw value -65535 is
 * kept unchanged; any other value r becomes ERROR_CODE_0 - r.
 */
package app.wire;

public class ResultException extends Exception {
	
	/**
	 * Codes 0 to 7 descend by one from -196608; ERROR_CODE_8 lies outside that run.
	 */
	public static final int ERROR_CODE_0 = -196608;
	public static final int ERROR_CODE_1 = -196609;
	public static final int ERROR_CODE_2 = -196610;
	public static final int ERROR_CODE_3 = -196611;
	public static final int ERROR_CODE_4 = -196612;
	public static final int ERROR_CODE_5 = -196613;
	public static final int ERROR_CODE_6 = -196614;
	public static final int ERROR_CODE_7 = -196615;
	public static final int ERROR_CODE_8 = -196863;
	
	public int code;
	private static final long serialVersionUID = 1L;

	/**
	 * A result of 1 maps to -196609, which is ERROR_CODE_1; a result of 0 maps to ERROR_CODE_0,
	 * which has no message entry.
	 */
	ResultException(int result) {
		super(buildMessage(result));
		if(result == -65535) {
			code = result;
		}
		else {
			code = ERROR_CODE_0 - result;
		}
	}
	
	/**
	 * The mapping is repeated here because the message must be built for super() before the code
	 * field can be assigned.
	 */
	private static String buildMessage(int code) {
        String msg = "";
        if(code != -65535) {
            code = ERROR_CODE_0 - code;
        }
        switch(code) {
        case -65535:
            msg = msgs[3];
            break;
        case ERROR_CODE_1:
            msg = msgs[2];
            break;
        case ERROR_CODE_2:
            msg = msgs[7];
        	break;
        case ERROR_CODE_3:
            msg = msgs[10];
        	break;
        case ERROR_CODE_4:
            msg = msgs[1];
        	break;
        case ERROR_CODE_5:
            msg = msgs[5];
        	break;
        case ERROR_CODE_6:
            msg = msgs[9];
        	break;
        case ERROR_CODE_7:
            msg = msgs[8];
        	break;
        case ERROR_CODE_8:
            msg = msgs[6];
        	break;
        default:
        }
        
        // Every message ends with msgs[4] formatted with the code and its negation; unmatched
        // codes get only this suffix.
        return msg + String.format(msgs[4], new Object[]{code, -code});	}

	private static final String[] msgs;

	static {
		msgs = new String[] {
				decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode("")
		};
	}

	// Each character is XOR-ed with a repeating five-value key.
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 34;
				break;
			case 1:
				key = 84;
				break;
			case 2:
				key = 4;
				break;
			case 3:
				key = 39;
				break;
			default:
				key = 64;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

    @Override
	public void printStackTrace() {
    	// Writes msgs[0] followed by the code to standard error before the usual trace.
    	System.err.println(msgs[0] + code);
    	super.printStackTrace();
	}	

}
