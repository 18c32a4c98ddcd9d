/*
 * Ad kinds passed to the AdManager listener: banner, interstitial and native.
 */
package com.smartads.ads;

public enum AdType {
	Banner, Ngs, Native
}
