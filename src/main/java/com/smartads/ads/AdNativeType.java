package com.smartads.ads;

/**
 * Shape of the native ad: square (320x217) or long (320x100).
 */
public enum AdNativeType {
	/**
	 * The value in use is AdManager.nativeType, which starts as SQUARE.
	 */
	SQUARE, SQUARE_ROTATION, LONG
}
