// Stand-in for the Umeng analytics SDK, whose served 6.x lacks updateOnlineConfig: no analytics
// service is reached, so every call does nothing.
package com.umeng.analytics.game;

import android.content.Context;

public class UMGameAgent {
	public static void init(Context context) {
	}

	public static void setTraceSleepTime(boolean enabled) {
	}

	public static void setSessionContinueMillis(long millis) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
