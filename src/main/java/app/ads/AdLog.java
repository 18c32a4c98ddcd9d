package app.ads;

import android.util.Log;

/**
 * Logs of the ad library, written in debug mode only.
 */
public class AdLog {

	public static boolean isEnabled() {
		return AdManager.debugMode;
	}

	/**
	 * The tag comes second, the reverse of Log.d. With debugMode off nothing is written.
	 */
	public static void log(String message, String tag) {
		if (isEnabled()) {
			Log.d(tag, message);
		}
	}
}
