package app.ads;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings and shared state of the ad library.
 */
public class AdConfig {

	// ===== Ad units (Google's published test units for AdMob) =====
	public static String defaultAdUnitId = "ca-app-pub-3940256099942544/1033173712";
	/**
	 * Read together with networkIndex. A failure on index 0 of two units moves the banner to the
	 * second unit.
	 */
	public static String[] adUnitIds = new String[0];
	public static String admobBannerId = "ca-app-pub-3940256099942544/6300978111";
	public static String facebookPlacementId = "fakecall_banner";
	public static String fbBannerId = "fakecall_native_banner";
	public static String fbNativeId = "fakecall_native";
	public static String fbInterstitialId = "fakecall_interstitial";
	public static boolean useSmartBanner = false;
	public static boolean designedForFamilies = false;

	/**
	 * Positions in adUnitIds that a failed load falls forward through; -1 keeps the default unit.
	 */
	public static int networkIndex = -1;
	public static int fallbackIndex = -1;

	// ===== Mediation =====
	/**
	 * "0" reads the global control maps, "2" the China ones inside China, others by region.
	 */
	public static String adSource = "0";
	/**
	 * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms. A negative value makes any fetched
	 * configuration stale, so the network loaders return null.
	 */
	public static long configExpireMillis = 24 * 60 * 60 * 1000L;
	public static boolean autoEnabled = false;
	/**
	 * -1 until set. An index past the end of bannerAdmobList takes its last entry, e.g. 5 on "4,7"
	 * gives 7.
	 */
	public static int bannerAdmobIndex = -1;
	public static String[] bannerAdmobList = new String[0];
	public static int ngsAdmobIndex = -1;
	public static String[] ngsAdmobList = new String[0];
	public static boolean removeExcluded = false;
	public static String[] excludedNetworks = new String[0];
	/**
	 * Seconds between banner refreshes, not milliseconds.
	 */
	public static int bannerRefreshSeconds = 30;
	public static int nativeWithBanner = 0;
	public static int nativeWithNgs = 0;

	// ===== Interstitial state =====
	public static boolean inGame = false;
	public static boolean started = false;
	/**
	 * Rises when an interstitial is shown; the tests detect a show by this count growing.
	 */
	public static int gameAdCount = 0;
	public static List<AdEntry> gameAdEntries = null;
	/**
	 * Networks forced at a given show count.
	 */
	public static Map<Integer, String> gameAdOrder = new HashMap<>();
}
