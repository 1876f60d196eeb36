/*
 * Gates Android log output behind a shared global level and a public switch for each severity, and
 * offers a short toast helper. Every log method writes only when logLevel is 0 and its own flag is
 * set.
 */
package app.wire;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * 应用程序的日志。
 */
public class AppLogger {
    /**
     * These severity switches are public and mutable, so any caller can silence one level at
     * runtime without touching the others.
     */
    public static boolean verboseEnabled = true;
    public static boolean debugEnabled = true;
    public static boolean infoEnabled = true;
    public static boolean warnEnabled = true;
    public static boolean errorEnabled = true;
	/** Logging is only active while this is 0. */
	public static int logLevel;

	/**
	 * Make a toast for the message.
	 */
	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	//===============================================================
	// Logger-related methods.
    //===============================================================
	public static void logVerbose(String tag, String msg) {
		// Both checks must pass. A nonzero logLevel silences every level even when its flag is
		// true, and since logLevel starts at 0, all levels log until it is changed.
		if (logLevel == 0 && verboseEnabled) {
            Log.v(tag, msg);
		}
    }

    public static void logDebug(String tag, String msg) {
        if (logLevel == 0 && debugEnabled) {
			Log.d(tag, msg);
		}
	}

	public static void logInfo(String tag, String info) {
        if (logLevel == 0 && infoEnabled) {
			Log.i(tag, info);
		}
	}

	public static void logWarning(String tag, String msg) {
        if (logLevel == 0 && warnEnabled) {
			Log.w(tag, msg);
		}
	}

	public static void logError(String tag, String error) {
        if (logLevel == 0 && errorEnabled) {
            Log.e(tag, error);
        }
    }
}
