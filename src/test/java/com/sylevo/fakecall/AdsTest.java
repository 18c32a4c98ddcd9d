/*
 * Robolectric tests that launch the app from its launcher and check its ads: the mediated banner
 * overlay that stays the same object from page to page, the interstitial that raises
 * AdConfig.gameAdCount, the native ad container, the on-disk image cache and the controller's
 * lifecycle calls. The helpers find the app's AdController by FakeCallApplication.NAME and find
 * the banner as the last child of a window's decor view. Each test therefore launches a page and
 * idles the main looper before it asserts anything. The image-cache test runs a local HttpServer
 * that counts requests and breaks some downloads partway.
 */
package com.sylevo.fakecall;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.smartads.Plugins;
import com.smartads.plugin.GameApplication;
import com.sun.net.httpserver.HttpServer;
import com.sylevo.fakecall.activity.DirectoryActivity;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import app.ads.AdConfig;
import app.ads.AdController;
import app.ads.AdImageLoader;
import app.ads.AdManager;
import app.ads.AdMediationHelper;
import app.ads.FacebookBannerView;
import app.ads.FacebookBannerView2;
import app.ads.FacebookNativeView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class AdsTest extends AppTest {

	/**
	 * Looks up the controller stored under the app's name in AdManager's shared map; the tests
	 * call it only after launch() has started the app.
	 */
	static AdController controller() {
		return AdManager.controllers.get(FakeCallApplication.NAME);
	}

	/**
	 * The interstitial test writes into this map before launching, so it relies on the app reading
	 * the same map object.
	 */
	static Map<String, String> control(String name) {
		return GameApplication.getInstance().getConfiguration().getControlMap(name);
	}

	/** The banner container that the page put over its window, 1 s after it resumed. */
	private static ViewGroup banner(Activity page) {
		// Idling first lets any delayed attachment run, so the overlay is in place before the
		// decor view is read.
		idle(1000);
		ViewGroup decor = (ViewGroup) page.getWindow().getDecorView();
		// The overlay is taken to be the decor view's last child, so a view added later on top of
		// it would be picked instead.
		ViewGroup overlay = (ViewGroup) decor.getChildAt(decor.getChildCount() - 1);
		return (ViewGroup) overlay.getChildAt(0);
	}

	/** Pauses and resumes the page, as when it comes back from a screen it opened, and counts its layers. */
	private static int comeBack(Activity page) {
		// Pausing and then resuming must not stack a second overlay; callers compare the decor
		// view's child count before and after this call.
		android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(page);
		instrumentation.callActivityOnResume(page);
		// Called only for its one-second idle, so that a re-attach after the resume has time to
		// happen before the count.
		banner(page);
		return ((ViewGroup) page.getWindow().getDecorView()).getChildCount();
	}

	/**
	 * Lists the views added straight to the window manager rather than into an activity; the
	 * interstitial test looks for the ad's TextView here.
	 */
	static List<View> windows() {
		return ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(
				app().getSystemService(android.content.Context.WINDOW_SERVICE))).getViews();
	}

	@Test
	public void mediatedBannerSitsAtTheBottomOfDirectoryDetailAndRingtone() {
		DirectoryActivity directory = launch();
		ViewGroup container = banner(directory);
		assertEquals(1, container.getChildCount());
		View shown = container.getChildAt(0);
		// Mediation may fill the slot with either banner class, so both are accepted.
		assertTrue(shown instanceof FacebookBannerView || shown instanceof FacebookBannerView2);
		int layers = ((ViewGroup) directory.getWindow().getDecorView()).getChildCount();
		assertEquals(layers, comeBack(directory));
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
		// The container must carry the ALIGN_PARENT_BOTTOM rule, which keeps the banner at the
		// bottom of the page.
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);

		directory.findViewById(R.id.custom).performClick();
		Activity detail = start(next(directory));
		// The same container object is expected on the next page, and its root view shows it has
		// been moved into the detail page's window.
		assertSame(container, banner(detail));
		assertSame(detail.getWindow().getDecorView(), container.getRootView());
		layers = ((ViewGroup) detail.getWindow().getDecorView()).getChildCount();
		assertEquals(layers, comeBack(detail));

		detail.findViewById(R.id.select_ringtone).performClick();
		Activity ringtone = start(next(detail));
		assertSame(container, banner(ringtone));
		// After three pages it still holds one child, so moving it between pages does not add a
		// second banner.
		assertEquals(1, container.getChildCount());
	}

	@Test
	public void loadedInterstitialShowsOnDirectoryAndSchedule() {
		// Set before launch so that the directory reads the setting when it opens.
		control("ngs_ctrl").put("fbn", "-1");
		// Each interstitial shown should add exactly one to this counter: +1 at launch, +2 after
		// the schedule page opens.
		int count = AdConfig.gameAdCount;
		DirectoryActivity directory = launch();
		assertTrue(AdMediationHelper.isNgsShowing());
		assertEquals(count + 1, AdConfig.gameAdCount);
		TextView ad = null;
		// Keeps the last TextView among the window views, which is the one added most recently; if
		// there is none, ad stays null and the next assertion throws.
		for (View window : windows()) {
			ad = window instanceof TextView ? (TextView) window : ad;
		}
		assertEquals("Ad (tap to close)", ad.getText().toString());
		ad.performClick();
		assertFalse(AdMediationHelper.isNgsShowing());

		// Lets the close from the tap run before a row is tapped.
		idle(0);
		org.robolectric.Shadows.shadowOf(list(directory)).performItemClick(0);
		start(next(directory));
		assertTrue(AdMediationHelper.isNgsShowing());
		assertEquals(count + 2, AdConfig.gameAdCount);
	}

	@Test
	public void nativeAdFillsItsContainer() {
		launch();
		AdController controller = controller();
		controller.createNativeContainer();
		// At 320 by 217 the container's scale is expected to stay exactly 1.
		controller.setNativePosition(320, 217);
		idle(0);
		ViewGroup container = (ViewGroup) controller.detachNativeView();
		assertEquals(1, container.getChildCount());
		FacebookNativeView ad = (FacebookNativeView) container.getChildAt(0);
		TextView title = (TextView) ad.findViewById(R.id.nativeAdTitle);
		assertEquals("Placeholder ad", title.getText().toString());
		assertEquals(1f, container.getScaleX(), 0.001f);

		// A cleared ad's next load shows again.
		ad.clearAd();
		ad.loadAd(320, 217);
		idle(0);
		assertEquals("Placeholder ad", ((TextView) ad.findViewById(R.id.nativeAdTitle)).getText().toString());
	}

	@Test
	public void imageCacheStoresAndReusesAFile() throws Exception {
		// An 8 by 8 PNG encoded in memory; the server sends these bytes, or half of them for the
		// broken paths.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		AtomicInteger hits = new AtomicInteger();
		// Port 0 lets the system pick a free port; base is built from the port it picked.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			// Every request is counted, failed ones too, and the waits below key on this count.
			hits.incrementAndGet();
			if (exchange.getRequestURI().getPath().startsWith("/cut")) {
				// The connection drops halfway through the body.
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(png.toByteArray(), 0, png.size() / 2);
				exchange.getResponseBody().flush();
				throw new java.io.IOException("connection lost");
			}
			boolean found = exchange.getRequestURI().getPath().endsWith(".png");
			// A .png path gets 200 with the exact length; any other path gets 404, where -1 means
			// no body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
			if (found) {
				exchange.getResponseBody().write(png.toByteArray());
			}
			exchange.close();
		});
		server.start();
		try {
			String base = "http://localhost:" + server.getAddress().getPort() + "/";
			Activity page = launch();
			ImageView first = new ImageView(page);
			AdImageLoader.loadCachedBackgroundThen(FakeCallApplication.NAME, page, first, base + "icon.png");
			// Polls for up to 500 × 10 ms, about 5 s, idling the main looper each time so a bitmap
			// handed back to it gets set.
			for (int i = 0; i < 500 && !(first.getBackground() instanceof BitmapDrawable); i++) {
				Thread.sleep(10);
				idle(0);
			}
			assertTrue(first.getBackground() instanceof BitmapDrawable);
			// The cache file is named by the full URL's hashCode under cacheDir/adCache.
			assertTrue(new File(page.getCacheDir(), "adCache/" + (base + "icon.png").hashCode()).exists());

			ImageView second = new ImageView(page);
			AdImageLoader.loadCachedBackground(page, second, base + "icon.png");
			idle(0);
			assertTrue(second.getBackground() instanceof BitmapDrawable);
			// Still one request: the second view was filled from the file, after only idle(0).
			assertEquals(1, hits.get());

			AdImageLoader.cacheImage(page, base + "cover.png");
			AdImageLoader.cacheImage(page, base + "missing");
			File cover = new File(page.getCacheDir(), "adCache/" + (base + "cover.png").hashCode());
			// Waits until three requests have arrived (one earlier plus cover and missing), then
			// 100 ms more so the files can be written.
			for (int i = 0; i < 500 && hits.get() < 3; i++) {
				Thread.sleep(10);
			}
			Thread.sleep(100);
			assertTrue(cover.exists());
			// A 404 leaves no cache file.
			assertFalse(new File(page.getCacheDir(), "adCache/" + (base + "missing").hashCode()).exists());

			// A download cut off partway is neither kept nor shown.
			ImageView cut = new ImageView(page);
			ImageView cutThen = new ImageView(page);
			// Each entry point is tried once with a broken URL; the wait ends at six requests,
			// three earlier plus these three.
			AdImageLoader.loadCachedBackground(page, cut, base + "cut1.png");
			AdImageLoader.loadCachedBackgroundThen(FakeCallApplication.NAME, page, cutThen, base + "cut2.png");
			AdImageLoader.cacheImage(page, base + "cut3.png");
			for (int i = 0; i < 500 && hits.get() < 6; i++) {
				Thread.sleep(10);
			}
			Thread.sleep(100);
			idle(0);
			for (int i = 1; i <= 3; i++) {
				assertFalse(new File(page.getCacheDir(), "adCache/" + (base + "cut" + i + ".png").hashCode()).exists());
			}
			assertFalse(cut.getBackground() instanceof BitmapDrawable);
			assertFalse(cutThen.getBackground() instanceof BitmapDrawable);
		} finally {
			// stop(0) closes the server at once, without waiting for open exchanges.
			server.stop(0);
		}
	}

	@Test
	public void lifecycleCallsPauseResumeAndReleaseTheAds() {
		DirectoryActivity directory = launch();
		ViewGroup container = banner(directory);
		AdController controller = controller();
		controller.onPause(app());
		// onPause clears AdConfig.inGame and onResume sets it again.
		assertFalse(AdConfig.inGame);
		controller.onResume(app());
		assertTrue(AdConfig.inGame);
		assertTrue(controller.clearAdFocus());

		controller.releaseAds();
		assertEquals(0, container.getChildCount());
		// The showing flag is cleared first, so a count that stays the same shows that released
		// ads make adNgs show nothing.
		AdMediationHelper.clearNgsShowing();
		int count = AdConfig.gameAdCount;
		Plugins.adNgs(FakeCallApplication.NAME, -1);
		assertEquals(count, AdConfig.gameAdCount);

		controller.destroy();
		controller.createBannerContainer();
		// After destroy, a new banner container is a fresh object, not the released one.
		assertNotSame(container, Plugins.adBanner(FakeCallApplication.NAME));
	}
}
