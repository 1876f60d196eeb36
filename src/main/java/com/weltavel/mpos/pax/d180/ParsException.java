/*
 * Reports request and input failures with negative error codes, from -1 to -13. DeviceKeypad
 * throws it for a timeout under 1000 and when the device replies with result code 1, passing the
 * device's code through. The constructor builds the message by looking up a decoded text for the
 * code and appending a formatted suffix with the code itself. printStackTrace adds a line with the
 * code before the usual trace. The message table is decoded by a static block during class
 * initialisation, before any constructor can read it.
 */
package com.weltavel.mpos.pax.d180;

/**
exception
*/

public class ParsException extends Exception {

	private static final long serialVersionUID = 1L;
    
    public int exceptionCode = 0;

	public static final int PARS_ERR_DO_TITK_KEY_INJECTION = -1;
	public static final int PARS_ERR_INVALID_KEY_TYPE = -2;
	public static final int PARS_ERR_INVALID_KEY_LEN = -3;
	public static final int PARS_ERR_INVALID_TIMEOUT = -4;
	public static final int PARS_ERR_READ_MAG_CARD_ERROR = -5;
	public static final int PARS_ERR_CANCEL_BY_USER = -6;
	public static final int PARS_ERR_TIMEOUT = -7;
	public static final int PARS_ERR_INVALID_INPUT_PARA = -8;
	public static final int PARS_ERR_INVALID_INPUT_DATA_LEN = -9;
	public static final int PARS_ERR_INVALID_AMOUNT = -10;
	public static final int PARS_ERR_PINKEY_NOT_EXIST = -11;
	public static final int PARS_ERR_MACKEY_NOT_EXIST = -12;
	public static final int PARS_ERR_DATAKEY_NOT_EXIST = -13;
    
	/**
	 * Package-private, so only classes in this package can create it.
	 */
	ParsException(int errorCode) {

		super(searchMessage(errorCode));
		exceptionCode = errorCode;
		
	}

	/**
	 * The table indices do not follow code order. For example, -4 (INVALID_TIMEOUT) picks entry 6,
	 * and any code not listed picks entry 5. The result is that entry followed by
	 * String.format(MESSAGES[9], errorCode).
	 */
	private static String searchMessage(int errorCode) {
		String message = "";
		switch (errorCode) {

		case PARS_ERR_DO_TITK_KEY_INJECTION:
			message = MESSAGES[4];
			break;

		case PARS_ERR_INVALID_KEY_TYPE:
			message = MESSAGES[0];
			break;

		case PARS_ERR_INVALID_KEY_LEN:
			message = MESSAGES[13];
			break;

		case PARS_ERR_INVALID_TIMEOUT:
			message = MESSAGES[6];
			break;

		case PARS_ERR_READ_MAG_CARD_ERROR:
			message = MESSAGES[1];
			break;

		case PARS_ERR_CANCEL_BY_USER:
			message = MESSAGES[10];
			break;

		case PARS_ERR_TIMEOUT:
			message = MESSAGES[3];
			break;

		case PARS_ERR_INVALID_INPUT_PARA:
			message = MESSAGES[12];
			break;

		case PARS_ERR_INVALID_INPUT_DATA_LEN:
			message = MESSAGES[7];
			break;
			
		case PARS_ERR_INVALID_AMOUNT:
			message = MESSAGES[8];
			break;

		case PARS_ERR_PINKEY_NOT_EXIST:
			message = MESSAGES[14];
			break;

		case PARS_ERR_MACKEY_NOT_EXIST:
			message = MESSAGES[2];
			break;

		case PARS_ERR_DATAKEY_NOT_EXIST:
			message = MESSAGES[11];
			break;

		default:
			message = MESSAGES[5];
			break;
		}
		
		return message + String.format(MESSAGES[9], errorCode);
	}
	
	/**
	 * Prints the error code and then the stack trace to the System.err stream.
	 */
	@Override
	public void printStackTrace() {
		
		// Writes entry 15 followed by the numeric code to System.err, then the standard trace.
		System.err.println(MESSAGES[15] + exceptionCode);
		
		super.printStackTrace();
	}
	
	private static final String MESSAGES[];
	static {
		// Sixteen slots, and every index 0-15 is used by searchMessage or printStackTrace.
		String messages[] = new String[16];
		for (int i = 0; i < messages.length; i++) {
			String 	string1 = "";
            char charArray[] = string1.toCharArray();
            int temp = charArray.length;
            int j = 0;
            // each character is XORed with a repeating five-value key
            while (temp > j) {
                // The key position is computed as j modulo 5, and the key value for that position
                // is XORed into the character.
                char k = (char)(j % 5);
                int m;
                if (k == 0)
                    m = 85;
                else
                if (k == 1)
                    m = 127;
                else
                if (k == 2)
                    m = 46;
                else
                if (k == 3)
                    m = 111;
                else
                    m = 7;
                charArray[j] = (char)(m ^ charArray[j]);
                j++;
            }

            messages[i] = (new String(charArray)).intern();
		}
		MESSAGES = messages;
	} 
	
}
