/*
 * Defines the checked exception for device-side failures, carrying a numeric type from
 * ExcptionTypes and a numeric code. ExceptionUtil creates it when translating library exceptions,
 * and DeviceKeypad creates it when the device answers with result code 2. Its message is built
 * from three strings that a static block decodes when the class is initialised.
 */
package com.weltavel.mpos.pax.d180;

/**
exception
*/

public class DeviceException extends Exception 
{

	private static final long serialVersionUID = 1L;

	/**
	 * DeviceKeypad.getInstance and DevicePed.getInstance only create their singleton while this is
	 * 0. If it is non-zero and no instance exists yet, they return null.
	 */
	public static int guard;

	public int exceptionType = ExcptionTypes.EXCEPTION_TYPE_NO_EXCEPTION;
	
	public int exceptionCode = 0;    
    
	/**
	 * Delegates with an empty detail message, so the text holds only the decoded parts, the type
	 * and the code.
	 */
	DeviceException(int errorType, int errorCode) 
	{
		this(errorType, errorCode, "");
	}
	
	DeviceException(int errorType, int errorCode, String message) 
	{
		// The message reads part 2, type, part 0, code, part 1, message. For type 1003 and code 5,
		// the numbers land between those decoded pieces in that order.
		super(
			MESSAGE_PARTS[2] + errorType + 
			MESSAGE_PARTS[0] + errorCode + MESSAGE_PARTS[1] + message);
		
		exceptionType = errorType;
		exceptionCode = errorCode;
	}
	
	private static final String MESSAGE_PARTS[];
	static {
		String parts[] = new String[3];
		// Fills all three slots by the same XOR loop; each position's key value is picked by its
		// index modulo 5.
		for (int j = 0; j < parts.length; j++) {
            String string1 = "";
            char chars[] = string1.toCharArray();
            int temp = chars.length;
            int k = 0;
            // each character is XORed with a repeating five-value key
            while (temp > k) {
                int last = k % 5;
                int rand;
                if (last == 0)
                    rand = 83;
                else
                    if (last == 1)
                        rand = 84;
                    else
                        if (last == 2)
                            rand = 43;
                        else
                            if (last == 3)
                                rand = 18;
                            else
                                rand = 61;
                chars[k] = (char) (rand ^ chars[k]);
                k++;
            }
            parts[j] = new String(chars).intern();
		}
		MESSAGE_PARTS = parts;
    }
    
}
