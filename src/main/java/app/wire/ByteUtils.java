/*
 * Static helpers for byte arrays: big-endian reading and writing of ints and shorts, conversion
 * between bytes and hex text, region comparison, XOR and random filling. None of the methods keep
 * state between calls. The two string fields are set once by the static initializer through decode
 * before any method can run, and bytesToHex formats its output with one of them.
 */
package app.wire;

import java.util.Random;

public class ByteUtils {
	
	/**
	 * Each byte is masked after shifting so that a negative byte's sign extension cannot leak into
	 * the higher bytes; bytes 01 02 03 FF give 0x010203FF. The caller must ensure index + 3 is
	 * inside the array.
	 */
	public static int readInt(byte[] array, int index) {
		int value = 
				(array[index] << 24 & 0xff000000) | 
				(array[index + 1] << 16 & 0x00ff0000) | 
				(array[index + 2] << 8 & 0x0000ff00) |
				(array[index + 3] & 0x000000ff);
		return value;
	}
	
    public static String toHexString(byte[] btValues, int from, int length) {
        
        // A range that runs past the end of the array gives an empty string instead of an
        // exception.
        if (from > btValues.length || from + length > btValues.length) 
        	return "";

        StringBuffer buffer = new StringBuffer();
        
        for (int i = 0; i < length; i++){

        	// OR-ing with 0xffffff00 always yields eight hex digits, so substring(6) keeps exactly
        	// two lowercase digits: 0x0A gives "ffffff0a" and then "0a", and -1 gives "ff".
        	buffer.append( Integer.toHexString(0xffffff00 | btValues[i+from]).substring(6) );
        }
        
        return buffer.toString();
    }
    
    /**
     * Big-endian, most significant byte first, so it is the inverse of readInt.
     */
    public static void writeInt(int value, byte[] array, int index) {
    	array[index] = (byte) ((value >>> 24) & 0xff);
    	array[index + 1] = (byte) ((value >>> 16) & 0xff);
    	array[index + 2] = (byte) ((value >>> 8) & 0xff);
    	array[index + 3] = (byte) (value & 0xff);
    }
    
    public static void writeShort(short value, byte[] array, int index) {
    	array[index] = (byte) ((value >>> 8) & 0xff);
    	array[index + 1] = (byte) (value & 0xff);
    }    
    
    public static void fillRandom(byte[] array) {
    	Random rand = new Random();
    	rand.nextBytes(array);
    }
    
    /**
     * Gives false when either region overruns its array; a zero length with offsets inside the
     * arrays gives true.
     */
    public static boolean regionEquals(byte[] b1, int offset1, byte[] b2, int offset2, int len) {
    	if(offset1 + len > b1.length || offset2 + len > b2.length) {
    		return false;
    	}
    	
    	for(int i = 0; i < len; ++i) {
    		if(b1[offset1 + i] != b2[offset2 + i]) {
    			return false;
    		}
    	}
    	
    	return true;
    }
    
    /**
     * An odd-length input gets a leading '0', so "abc" becomes "0abc" and decodes to {0x0a, 0xbc};
     * an empty string gives an empty array.
     */
    public static byte[] hexToBytes(String hexString) {
    	int len = hexString.length();
        if (len % 2 == 1) {
            hexString = "0" + hexString;
            len = hexString.length();
        }
        byte[] btReturn = new byte[len >= 2 ? len/2 : len];
        byte[] charArray = hexString.getBytes();
        
        for (int i = 0; i < hexString.length()/2; i++) {
            byte ch1 = charArray[i * 2];
            if ((ch1 >= 'a') && (ch1 <= 'z')) {
                ch1 = (byte) (ch1 - 'a' + 10);
            } else if ((ch1 >= 'A') && (ch1 <= 'Z')) {
                ch1 = (byte) (ch1 - 'A' + 10);
            } else {
                ch1 = (byte) (ch1 - '0');
            }
            byte ch2 = charArray[i * 2 + 1];
            if ((ch2 >= 'a') && (ch2 <= 'z')) {
                ch2 = (byte) (ch2 - 'a' + 10);
            } else if ((ch2 >= 'A') && (ch2 <= 'Z')) {
                ch2 = (byte) (ch2 - 'A' + 10);
            } else {
                ch2 = (byte) (ch2 - '0');
            }
            // The first character becomes the high nibble; "bc" gives (11 << 4) + 12 = 0xbc.
            btReturn[i] = (byte) ((ch1 << 4) + ch2);
        }

        return btReturn;
    }
    
    /**
     * Only the first length bytes are combined, so both inputs must hold at least that many.
     */
    static public byte[] xor(byte[] a, byte[] b, int length) {
        byte[] result = new byte[length];
        for (int i=0; i<length; i++){
            result[i] =(byte)(a[i]^b[i]);
        }
        return result;
    }
    
    public static boolean enabled = false;
    
	public static String bytesToHex(byte[] data) {
		StringBuffer buf = new StringBuffer(data.length * 2);
		for(int i= 0; i < data.length; ++i) {
			// Masking with 0xf0 before the unsigned shift keeps high in 0 to 15 even for negative
			// bytes.
			byte high = (byte) ((data[i] & 0xf0) >>> 4);
			byte low = (byte) (data[i] & 0x0f);
			// each nibble becomes its ASCII hex digit code before formatting
			if (high >= 10 && high <= 15) {
				high = (byte) (high - 10 + 'A');
			} else {
				high = (byte) (high + '0');
			}
			if (low >= 10 && low <= 15) {
				low = (byte) (low - 10 + 'A');
			} else {
				low = (byte) (low + '0');
			}
			// The text appended per nibble is whatever hexFormat produces for that character code.
			buf.append(String.format(hexFormat, high));
			buf.append(String.format(hexFormat, low));
		}
		return buf.toString();
	}

	private static final String hexFormat;
	private static final String unusedText;

    public static int min(int v1, int v2) {
    	return v1 < v2 ? v1: v2;
    }
    
    /**
     * The output starts with a newline, each byte is two lowercase digits and a space, and a
     * newline follows every 16th byte; 20 bytes give one full line of 16 and a line of 4.
     */
    public static String hexDump(byte[] buffer, int index, int length) {
    	
        if (index > buffer.length || index + length > buffer.length) 
        	return "";

        StringBuffer buf = new StringBuffer();
        buf.append("\n");
        
        for (int i = 0; i < length; i++){

        	buf.append( Integer.toHexString(0xffffff00 | buffer[i+index]).substring(6) );
        	buf.append(" ");

            if( (i+1)%16 == 0 ) {
            	buf.append("\n");
            }
        }
        return buf.toString();
    }

    public static short readShort(byte[] buffer, int index) {
    	// The cast to short keeps the sign, so bytes FF FF read as -1.
    	return (short) (((buffer[index] << 8) & 0x0000FF00) |  
    		 	       (buffer[index + 1] & 0x000000FF));
    }
    
    static {
    	hexFormat = decode("");
    	unusedText = decode("");
    }

    // Each character is XOR-ed with a repeating five-value key.
    private static String decode(String text) {
    	// XOR is its own inverse, and the key repeats every five characters, so the sixth
    	// character uses the first key again; the result is interned.
    	char[] charArray = text.toCharArray();
    	for (int i = 0; i < charArray.length; i++) {
    		int key;
    		switch (i % 5) {
    		case 0:
    			key = 29;
    			break;
    		case 1:
    			key = 17;
    			break;
    		case 2:
    			key = 66;
    			break;
    		case 3:
    			key = 101;
    			break;
    		default:
    			key = 79;
    			break;
    		}
    		charArray[i] = (char) (charArray[i] ^ key);
    	}
    	return new String(charArray).intern();
    }
		
}
