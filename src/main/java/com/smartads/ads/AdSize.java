package com.smartads.ads;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen measures that size the ads, read once by init.
 */
public class AdSize {

	/**
	 * The widest standard banner the screen fits, in dp: 728x90, 468x60 or 320x50.
	 */
	public enum AdBannerSize {
		ADSIZE_UNIT_320, ADSIZE_UNIT_468, ADSIZE_UNIT_728
	}

	/**
	 * Zero until init runs. Before that getBannerSize gives the 320 size and getScale gives 0.
	 */
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	private static float density = 1;

	public static void init(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		density = dm.density;
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	public static float getDensity() {
		return density;
	}

	public static AdBannerSize getBannerSize() {
		// Example: 1080 px at density 2.625 is about 411 dp, so the 320 size.
		float widthDp = screenWidth / density;
		if (widthDp >= 728) {
			return AdBannerSize.ADSIZE_UNIT_728;
		} else if (widthDp >= 468) {
			return AdBannerSize.ADSIZE_UNIT_468;
		}
		return AdBannerSize.ADSIZE_UNIT_320;
	}

	/**
	 * Scale that stretches a 320 px wide banner across the screen width.
	 */
	public static float getScale() {
		// Example: a screen 1080 px wide gives 3.375.
		return screenWidth / 320f;
	}

	public static boolean isTablet() {
		// 600 dp smallest width. 1200x1920 px at density 2 is 600 dp, so it counts as a tablet.
		return Math.min(screenWidth, screenHeight) / density >= 600;
	}

	/**
	 * The native ad box, 320x217 dp, for callers that give no size.
	 */
	public static int getDefaultWidth() {
		// Example: density 3 gives a box of 960 x 651 px.
		return (int) (320 * density);
	}

	public static int getDefaultHeight() {
		return (int) (217 * density);
	}
}
