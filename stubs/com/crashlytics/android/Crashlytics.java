// Stand-in for Crashlytics, which no registry serves: there is no crash-report server, so a
// handled exception is written to the log under the tag "Crashlytics".
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
	public static void logException(Throwable throwable) {
		Log.w("Crashlytics", "Non-fatal exception", throwable);
	}
}
