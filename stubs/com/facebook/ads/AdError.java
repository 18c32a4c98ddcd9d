// Stand-in for the Facebook Audience Network SDK, which fails bytecode verification under
// Robolectric: there is no ad server, so every load is answered on the main thread with a plain
// placeholder ad.
package com.facebook.ads;

public class AdError {
	private final int code;
	private final String message;

	public AdError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getErrorCode() {
		return code;
	}

	public String getErrorMessage() {
		return message;
	}
}
