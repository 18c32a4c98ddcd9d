// Stand-in for the Umeng analytics SDK, whose served 6.x lacks updateOnlineConfig: no analytics
// service is reached, so every call does nothing.
package com.umeng.analytics;

public class MobclickAgent {
	public static void onPageStart(String page) {
	}

	public static void onPageEnd(String page) {
	}
}
