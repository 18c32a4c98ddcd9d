package app.ads;

import java.util.Locale;

/**
 * Tells the region from the device's locale: China, where interstitials are restricted, or
 * overseas.
 */
public class RegionChecker {
	private static final RegionChecker instance = new RegionChecker();

	public static RegionChecker getInstance() {
		return instance;
	}

	public boolean isChinaRegion() {
		// The locale is read on each call, so a locale change applies at once. Only country "CN"
		// counts, in any letter case.
		return "CN".equalsIgnoreCase(Locale.getDefault().getCountry());
	}

	public boolean isOverseasRegion() {
		return !isChinaRegion();
	}

	public boolean isRestricted() {
		return isChinaRegion();
	}
}
