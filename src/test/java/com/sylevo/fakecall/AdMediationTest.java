/*
 * Robolectric tests of the ad mediation rules: weighted network picks, network lists from the
 * control maps, region and screen-size gating, the ngsorder show strategy, interstitial fallback,
 * the banner refresh timer, and the AdMob banner's unit fallback and retries. The shared AdConfig
 * and AdManager statics are reset around each test. Edits made through AdsTest.control take effect
 * on the next call that reads the maps.
 */
package com.sylevo.fakecall;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.ads.AdCallback;
import app.ads.AdConfig;
import app.ads.AdController;
import app.ads.AdEntry;
import app.ads.AdLoadError;
import app.ads.AdManager;
import app.ads.AdMediationHelper;
import app.ads.BannerAdView;

import static com.sylevo.fakecall.AdsTest.control;
import static com.sylevo.fakecall.AdsTest.controller;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The mediation rules that the control maps drive.
 */
public class AdMediationTest extends AppTest {

	/**
	 * The method runs both before and after each test, so static changes cannot leak between tests
	 * in any order.
	 */
	@Before
	@After
	public void defaults() {
		AdConfig.bannerAdmobIndex = -1;
		AdConfig.bannerAdmobList = new String[0];
		AdConfig.removeExcluded = false;
		AdConfig.excludedNetworks = new String[0];
		AdConfig.configExpireMillis = 24 * 60 * 60 * 1000L;
		AdConfig.adSource = "0";
		AdConfig.networkIndex = -1;
		AdConfig.adUnitIds = new String[0];
		AdManager.debugMode = false;
	}

	private static List<AdEntry> entries(int... priorities) {
		List<AdEntry> entries = new ArrayList<>();
		for (int i = 0; i < priorities.length; i++) {
			AdEntry entry = new AdEntry();
			entry.name = "n" + i;
			entry.priority = priorities[i];
			entries.add(entry);
		}
		return entries;
	}

	private static Set<String> picks(List<AdEntry> entries) {
		Set<String> picked = new HashSet<>();
		// With 300 draws, a network with a nonzero share is almost never missed; for weights 1:1
		// the chance is 2 in 2^300.
		for (int i = 0; i < 300; i++) {
			picked.add(AdMediationHelper.pickWeightedNetwork(entries));
		}
		return picked;
	}

	private static String banners() {
		StringBuilder ids = new StringBuilder();
		for (AdEntry entry : AdMediationHelper.loadBannerNetworks()) {
			ids.append(entry.name).append('=').append(entry.priority).append(' ');
		}
		return ids.toString().trim();
	}

	@Test
	public void weightedPickGivesEachNetworkItsShare() {
		// Weight 0 never wins against weight 3, equal weights both appear, all-zero weights still
		// return the first entry, and an empty list gives null.
		assertEquals(new HashSet<>(List.of("n1")), picks(entries(0, 3)));
		assertEquals(new HashSet<>(List.of("n0", "n1")), picks(entries(1, 1)));
		assertEquals(new HashSet<>(List.of("n0")), picks(entries(0, 0)));
		assertNull(AdMediationHelper.pickWeightedNetwork(new ArrayList<AdEntry>()));
	}

	@Test
	public void controlMapsGiveTheNetworksWhileTheConfigurationIsFresh() {
		assertEquals("admob=1 facebook=1 fbn=1", banners());
		assertEquals(3, AdMediationHelper.loadNgsNetworks().size());
		assertEquals(2, AdMediationHelper.loadNativeNetworks().size());

		// A priority of -1 drops that network, and exe=off turns the whole ad kind off.
		control("banner_ctrl").put("fbn", "-1");
		assertEquals("admob=1 facebook=1", banners());
		control("banner_ctrl").put("exe", "off");
		assertNull(AdMediationHelper.loadBannerNetworks());

		// A negative expiry makes the loaded configuration count as stale, so both lists are null.
		AdConfig.configExpireMillis = -1;
		assertNull(AdMediationHelper.loadNgsNetworks());
		assertNull(AdMediationHelper.loadNativeNetworks());
	}

	@Test
	public void admobListSetsAdmobsPriorityByIndexClampedToTheList() {
		// With index -1 admob takes the first list value, 4; index 5 is past the end of the
		// two-value list, so it clamps to the last value, 7.
		control("banner_ctrl").put("admob_list", "4,7");
		assertEquals("admob=4 facebook=1 fbn=1", banners());
		AdConfig.bannerAdmobIndex = 5;
		assertEquals("admob=7 facebook=1 fbn=1", banners());
		// Once the admob key is gone, admob is appended after the others; an unparsable list value
		// gives priority 0.
		control("banner_ctrl").remove("admob");
		assertEquals("facebook=1 fbn=1 admob=7", banners());
		control("banner_ctrl").put("admob_list", "4,x");
		assertEquals("facebook=1 fbn=1 admob=0", banners());

		AdConfig.removeExcluded = true;
		AdConfig.excludedNetworks = new String[]{"admob", "fbn"};
		assertEquals("facebook=1", banners());
	}

	@Test
	public void chinaSourceReadsTheChinaMaps() {
		Locale locale = Locale.getDefault();
		try {
			// A China locale with source 2 reads cn_b_ctrl, so turning that map off empties the
			// banners; source 0 goes back to the global banner_ctrl.
			Locale.setDefault(Locale.CHINA);
			AdConfig.adSource = "2";
			control("cn_b_ctrl").put("exe", "off");
			assertNull(AdMediationHelper.loadBannerNetworks());
			AdConfig.adSource = "0";
			assertEquals("admob=1 facebook=1 fbn=1", banners());
		} finally {
			Locale.setDefault(locale);
		}
	}

	/**
	 * A 240x300 dp screen is too small for native ads, so the native list is null.
	 */
	@Test
	@Config(qualifiers = "w240dp-h300dp")
	public void smallScreenGetsNoNativeAds() {
		assertNull(AdMediationHelper.loadNativeNetworks());
	}

	/** Launches with only facebook weighted for interstitials and one loaded, none on screen. */
	private AdController interstitials(String ngsorder) {
		// With admob at weight 0 and fbn removed, facebook is the only interstitial network that
		// can be picked.
		control("ngs_ctrl").put("admob", "0");
		control("ngs_ctrl").put("fbn", "-1");
		control("ad_ctrl").put("ngsorder", ngsorder);
		launch();
		AdMediationHelper.clearNgsShowing();
		controller().loadInterstitialsIfReady();
		idle(0);
		return controller();
	}

	/**
	 * Reloads, then judges whether loadGameAd showed an ad by whether gameAdCount rose.
	 */
	private static boolean shows(AdController controller, int showType) {
		int count = AdConfig.gameAdCount;
		AdMediationHelper.clearNgsShowing();
		controller.loadInterstitialsIfReady();
		idle(0);
		controller.loadGameAd(showType);
		return AdConfig.gameAdCount > count;
	}

	@Test
	public void ngsorderShowsBeforeOrAfterACountThenByRatio() {
		// before:1000 lets a type 0 call show, while after:1000 holds it back.
		AdController controller = interstitials("before:1000");
		assertTrue(shows(controller, 0));
		control("ad_ctrl").put("ngsorder", "after:1000");
		assertEquals(false, shows(controller, 0));
		// A type 1 call shows when the type 0 before it did not.
		assertTrue(shows(controller, 1));

		// Past the count the ratio decides: 1:0 lets type 0 show but not type 1, and 0:1 blocks
		// type 0. An ngsorder:facebook key then overrides the global order for facebook.
		control("ad_ctrl").put("ngsorder", "after:0|1:0");
		assertTrue(shows(controller, 0));
		assertEquals(false, shows(controller, 1));
		control("ad_ctrl").put("ngsorder", "after:0|0:1");
		assertEquals(false, shows(controller, 0));
		control("ad_ctrl").put("ngsorder:facebook", "before:1000");
		assertTrue(shows(controller, 0));
	}

	@Test
	public void unloadedPickFallsBackToALoadedNetwork() throws Exception {
		AdController controller = interstitials("");
		// Admob's weight of 1000 makes it the likely pick although only facebook is loaded; the
		// show still happens through facebook, whose loaded flag is then cleared.
		control("ngs_ctrl").put("admob", "1000");
		assertTrue(shows(controller, -1));
		assertEquals(false, controller.facebookInterstitial.isAdLoaded());

		// With nothing loaded, nothing is shown.
		int count = AdConfig.gameAdCount;
		AdMediationHelper.clearNgsShowing();
		controller.loadGameAd(-1);
		assertEquals(count, AdConfig.gameAdCount);
		// The search ends when the one left has priority 0.
		control("ngs_ctrl").put("admob", "0");
		// The call runs on a daemon thread with a 10 s join, so a search that never ends fails the
		// test instead of hanging it.
		Thread search = new Thread(() -> controller.loadGameAd(-1));
		search.setDaemon(true);
		search.start();
		search.join(10000);
		assertFalse(search.isAlive());
		assertEquals(count, AdConfig.gameAdCount);
	}

	@Test
	public void bannerTimerRefreshesOnceForTypeZero() throws Exception {
		AdManager.debugMode = true;
		// With refresh 1 and type 0, the run should log a current banner and then stop the timer.
		control("banner_ctrl").put("refresh", "1");
		control("banner_ctrl").put("type", "0");
		launch();
		for (int i = 0; i < 800 && !logged("BannerAD", "Stop Timer for Banner"); i++) {
			Thread.sleep(10);
			idle(0);
		}
		assertTrue(logged("BannerAD", "CurrentBanner="));
		assertTrue(logged("BannerAD", "Stop Timer for Banner"));
	}

	@Test
	public void admobBannerMovesThroughTheUnitsThenRetriesThreeTimes() {
		launch();
		// networkIndex 0 starts the banner at the first of two units, so one failure moves it to
		// unit-b.
		AdConfig.networkIndex = 0;
		AdConfig.adUnitIds = new String[]{"unit-a", "unit-b"};
		List<AdLoadError> failures = new ArrayList<>();
		BannerAdView banner = new BannerAdView(FakeCallApplication.NAME, app());
		banner.setListener(new AdCallback() {
			@Override
			public void onFailed(AdLoadError error) {
				failures.add(error);
			}
		});
		banner.loadAd();
		((AdView) banner.getChildAt(0)).getAdListener().onAdFailedToLoad(3);
		AdView next = (AdView) banner.getChildAt(0);
		assertEquals("unit-b", next.getAdUnitId());
		// On the last unit the first two failures are retried silently; the third reaches onFailed
		// once.
		next.getAdListener().onAdFailedToLoad(3);
		next.getAdListener().onAdFailedToLoad(3);
		assertEquals(0, failures.size());
		next.getAdListener().onAdFailedToLoad(3);
		assertEquals(1, failures.size());
	}
}
