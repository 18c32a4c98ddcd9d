// Stand-in for the Facebook Audience Network SDK, which fails bytecode verification under
// Robolectric: there is no ad server, so every load is answered on the main thread with a plain
// placeholder ad.
package com.facebook.ads;

public class AdSize {
	public static final AdSize BANNER_320_50 = new AdSize(320, 50);
	public static final AdSize BANNER_HEIGHT_90 = new AdSize(-1, 90);

	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
