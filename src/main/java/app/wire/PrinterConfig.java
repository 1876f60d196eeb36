/*
 * Keeps one printer connection configuration backed by SharedPreferences. The constructor calls
 * load, which reads each field from the preferences and falls back to the field's current value;
 * save writes the fields back and logs whether the commit succeeded. The preferences file name,
 * the keys, the defaults and the log text come from a string table unmasked by the first static
 * initializer. A second static initializer unmasks the log tag. Both run when the class loads,
 * before any instance's field initializers read strings.
 */
package app.wire;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

public class PrinterConfig {
	private static PrinterConfig instance = null;
    
    private static final String prefsName;
    /**
     * These defaults read strings, which the static initializer has filled before any instance
     * exists, even though strings is declared further down.
     */
    public String linkType = strings[0];
    public String address = strings[2];
	public int port = 10297;
	public String macAddress = strings[1];
	public int timeout = 2000;
	private static String logTag;
    private SharedPreferences prefs;
    private Context context;

    static {
        // Strings are kept XOR-masked and unmasked when the class loads.
        // Entry 0 is the preferences file name, the other nine form the string table.
        String[] garbled = { "", "", "", "", "", "", "", "", "", "" };
        String[] decoded = new String[garbled.length];

        for (int n = 0; n < garbled.length; n++) {
            char[] arr = garbled[n].toCharArray();
            for (int i = 0; i < arr.length; i++) {
                int xor;
                // Same five-character repeating key scheme as Printer, with different key values.
                switch (i % 5) {
                    case 0:
                        xor = 0x56;
                        break;
                    case 1:
                        xor = 0x13;
                        break;
                    case 2:
                        xor = 0x72;
                        break;
                    case 3:
                        xor = 0x24;
                        break;
                    default:
                        xor = 0x60;
                }
                arr[i] = (char) (arr[i] ^ xor);
            }
            decoded[n] = new String(arr).intern();
        }

        prefsName = decoded[0];
        // Dropping entry 0 shifts every index by one, so strings[3] is decoded[4].
        strings = Arrays.copyOfRange(decoded, 1, decoded.length);
    }
    private static final String[] strings;

    private PrinterConfig(Context context) {
		this.context = context;
        load();
    }

    public static PrinterConfig getInstance(Context context) {
		if (instance == null) {
			instance = new PrinterConfig(context);
		}

		return instance;
	}

	public void load() {
    	// prefs is assigned only here, and save relies on it; the constructor's call to load means
    	// it is set on every instance.
    	prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    	
    	// A key with no stored value returns the current field value, so the defaults stay until
    	// save has stored something.
    	linkType = prefs.getString(strings[4], linkType);
    	address = prefs.getString(strings[3], address);
    	port = prefs.getInt(strings[6], port);
    	timeout = prefs.getInt(strings[7], timeout);
    	macAddress = prefs.getString(strings[5], macAddress);
    }

    public void save() {
    	SharedPreferences.Editor edit = prefs.edit();
    	
    	edit.putString(strings[4], linkType);
    	edit.putString(strings[3], address);
    	edit.putInt(strings[6], port);
    	edit.putInt(strings[7], timeout);
    	edit.putString(strings[5], macAddress);

    	// commit writes synchronously and returns whether it succeeded; that boolean is appended
    	// to the strings[8] text in the log line.
    	boolean bool = edit.commit();
    	
    	AppLogger.logInfo(logTag, strings[8] + bool);
    }
	
	static {
        char[] arr = "".toCharArray();

        for (int i = 0; i < arr.length; i++) {
            int xor;
            switch (i % 5) {
                case 0:
                    xor = 0x56;
                    break;
                case 1:
                    xor = 0x13;
                    break;
                case 2:
                    xor = 0x72;
                    break;
                case 3:
                    xor = 0x24;
                    break;
                default:
                    xor = 0x60;
            }
            arr[i] = (char) (arr[i] ^ xor);
        }

        // Only save reads logTag.
        logTag = new String(arr).intern();
    }
}
