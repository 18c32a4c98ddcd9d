/*
 * Runs banner, native and interstitial ads for one page across the "admob", "facebook" and "fbn"
 * networks (native covers only admob and facebook), picking a network by weight through
 * AdMediationHelper and falling back to whichever network has already loaded. init must run first,
 * because it builds the main-thread Handler that every view swap and timer tick is posted through.
 * Requests that arrive before AdManager.configured is true only set a pending flag, and
 * applyPending replays them later. Load callbacks from the ad views lead to onBannerLoaded or
 * onNativeLoaded, which put the chosen view into its container and notify AdManager.listener.
 * loadGameAd picks a ready interstitial network, and showGameAd decides from the show type and an
 * "ngsorder" rule string whether and when it appears.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.smartads.ads.AdSize;
import com.smartads.ads.AdType;
import com.smartads.plugin.GameApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class AdController {

	/**
	 * Passed to every ad view and listener callback, and used for page analytics in onResume and
	 * onPause only when it is non-empty.
	 */
	private String pageName = "";
	private Context context = null;
	private Activity activity = null;
	/**
	 * Stays null until init, so postToMainThread drops anything posted before then.
	 */
	private Handler handler = null;
	/**
	 * Controls whether init sets up analytics, AdSize and the application configuration.
	 */
	private boolean initEnabled = false;

	/**
	 * These three flags record requests made while AdManager.configured was false; applyPending
	 * replays each one that is set.
	 */
	private boolean bannerPending = false;
	private boolean gameAdPending = false;
	private boolean nativePending = false;

	// ===== Banner Ads =====
	private RelativeLayout bannerContainer = null;
	/**
	 * Network whose view is in the container now: "" after a reset and null after releaseAds, and
	 * both count as nothing shown.
	 */
	private String shownBanner = null;
	/**
	 * Last weighted pick; onBannerLoaded lets this network replace a banner that is already
	 * showing.
	 */
	private String weightedBanner = null;
	private Timer bannerTimer = null;
	private BannerAdView admobBanner = null;
	private FacebookBannerView facebookBanner = null;
	private FacebookBannerView2 fbnBanner = null;

	// ===== Interstitial Ads =====
	public String gameAdNetwork = null;
	public AdMobInterstitial admobInterstitial = null;
	public FacebookInterstitial facebookInterstitial = null;
	public FbnInterstitial fbnInterstitial = null;
	/**
	 * Set by show type 0 when its rule allowed a show; the next show type 1 call then skips its
	 * own show and clears the flag.
	 */
	private boolean gameAdShown = false;

	// ===== Native Ads =====
	private RelativeLayout nativeContainer = null;
	private String shownNative = null;
	private String weightedNative = null;
	private AdMobBannerView admobNative = null;
	private FacebookNativeView facebookNative = null;
	/**
	 * Stored so that loadAd, scaleView and a pending replay all use the most recent requested
	 * position.
	 */
	private int nativeX = 0;
	private int nativeY = 0;

	public AdController(boolean enabled) {
		initEnabled = enabled;
	}

	/**
	 * Does nothing when init has not run yet; exceptions from posting are printed, not thrown.
	 */
	public void postToMainThread(Runnable r) {
		try {
			if (handler != null) {
				handler.post(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeping the Activity matters later: canShowGameAd treats a controller with no Activity
	 * differently when the game is not in the foreground.
	 */
	public void init(Activity activity, String p) {
		this.activity = activity;
		init((Context) activity, p);
	}

	public void init(Context context, String p) {
		this.context = context;
		this.pageName = p;
		// inGame is set back to false in onPause and back to true in onResume, and canShowGameAd
		// reads it.
		AdConfig.inGame = true;
		AdConfig.started = true;
		// The Handler is built only once, so calling init again keeps the first one.
		if (handler == null) {
			handler = new Handler(this.context.getMainLooper());
		}
		if (this.initEnabled) {
			// UMGameAgent.init itself runs only in debug mode; the calls below run whenever
			// initEnabled is true.
			if (AdManager.debugMode) {
				UMGameAgent.init(this.context);
				UMGameAgent.setTraceSleepTime(false);
			}
			// 1 * 60 * 1000 = 60000 ms of background time before a new session starts.
			UMGameAgent.setSessionContinueMillis(1 * 60 * 1000);
			UMGameAgent.updateOnlineConfig(this.context);
			AdSize.init(this.context);
			GameApplication.getInstance().getConfiguration().init();
		}
	}

	public boolean clearAdFocus() {
		if (bannerContainer != null) {
			bannerContainer.clearFocus();
		}
		if (nativeContainer != null) {
			nativeContainer.clearFocus();
		}
		return true;
	}

	/**
	 * Also resumes every ad view that has been created; they share one try block, so an exception
	 * from one view skips the views after it.
	 */
	public void onResume(Context context) {
		AdConfig.inGame = true;

		if (bannerContainer != null) {
			bannerContainer.clearFocus();
		}

		if (nativeContainer != null) {
			nativeContainer.clearFocus();
		}

		if (!TextUtils.isEmpty(pageName)) {
			MobclickAgent.onPageStart(pageName);
		}

		UMGameAgent.onResume(context);

		try {
			if (admobBanner != null) {
				admobBanner.resume();
			}
			if (facebookBanner != null) {
				facebookBanner.resume();
			}

			if (fbnBanner != null) {
				fbnBanner.resume();
			}

			if (admobNative != null) {
				admobNative.resume();
			}
			if (facebookNative != null) {
				facebookNative.resume();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onPause(Context context) {
		// Clearing inGame keeps canShowGameAd from showing interstitials while paused, except for
		// a controller with no Activity.
		AdConfig.inGame = false;

		if (!TextUtils.isEmpty(pageName)) {
			MobclickAgent.onPageEnd(pageName);
		}

		UMGameAgent.onPause(context);

		try {
			if (admobBanner != null) {
				admobBanner.pause();
			}
			if (facebookBanner != null) {
				facebookBanner.pause();
			}
			if (fbnBanner != null) {
				fbnBanner.pause();
			}

			if (admobNative != null) {
				admobNative.pause();
			}
			if (facebookNative != null) {
				facebookNative.pause();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With the containers dropped, startBannerAds and setNativePosition do nothing until the
	 * create*Container methods run again.
	 */
	public void destroy() {
		releaseAds();
		bannerContainer = null;
		nativeContainer = null;
	}

	/**
	 * Runs on the main thread. Each replayed method checks AdManager.configured again and sets its
	 * flag back if configuration is still missing.
	 */
	public void applyPending() {
		postToMainThread(new Runnable() {

			@Override
			public void run() {
				if (bannerPending) {
					startBannerAds();
				}
				if (gameAdPending) {
					loadInterstitialsIfReady();
				}
				if (nativePending) {
					setNativePosition(nativeX, nativeY);
				}
			}

		});
	}

	/**
	 * Banner, interstitial and native groups each have their own try block, so a failure in one
	 * group still lets the others run, and the fields are nulled either way.
	 */
	public void releaseAds() {

		// release banner ads
		try {
			if (bannerContainer != null) {
				bannerContainer.removeAllViews();
			}
			if (admobBanner != null) {
				admobBanner.destroyAd();
			}
			if (facebookBanner != null) {
				facebookBanner.destroyAd();
			}
			if (fbnBanner != null) {
				fbnBanner.clearAd();
			}
			// Cancelling the timer stops further refreshBanner posts; loadBanners makes a new
			// timer only while this field is null.
			if (bannerTimer != null) {
				bannerTimer.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		admobBanner = null;
		facebookBanner = null;
		fbnBanner = null;
		bannerTimer = null;
		shownBanner = null;
		weightedBanner = null;

		// release game ads
		try {
			if (admobInterstitial != null) {
				admobInterstitial.reset();
			}
			if (facebookInterstitial != null) {
				facebookInterstitial.reset();
			}
			if (fbnInterstitial != null) {
				fbnInterstitial.reset();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		admobInterstitial = null;
		facebookInterstitial = null;
		fbnInterstitial = null;
		gameAdNetwork = null;
		// Clearing the flag makes the next show type 1 call act on its own.
		gameAdShown = false;

		// release native
		try {
			if (nativeContainer != null) {
				nativeContainer.removeAllViews();
			}
			if (admobNative != null) {
				admobNative.release();
			}
			if (facebookNative != null) {
				facebookNative.clearAd();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		admobNative = null;
		facebookNative = null;
		shownNative = null;
		weightedNative = null;
	}

	/********************* Banner Ads START **********************/
	private String chooseBannerNetwork() {
		// Gives "" when loading or picking throws, which the callers treat as no pick.
		String bannerNetwork = "";
		try {
			List<AdEntry> bannerNetworksList = AdMediationHelper
					.loadBannerNetworks();
			bannerNetwork = AdMediationHelper
					.pickWeightedNetwork(bannerNetworksList);
			AdMediationHelper
					.logNetworkList(bannerNetworksList, "BannerAD");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bannerNetwork;
	}

	/**
	 * Called on each timer tick on the main thread. It picks by weight again and shows that
	 * network if it has loaded, or falls back to showDefaultBanner; unknown names are ignored.
	 */
	private void refreshBanner() {
		// choose a network weight to show ad
		if (bannerContainer != null) {
			weightedBanner = chooseBannerNetwork();
			if (!TextUtils.isEmpty(weightedBanner)) {
				AdLog.log("CurrentBanner=" + weightedBanner, "BannerAD");
				if ("admob".equalsIgnoreCase(weightedBanner)) {
					showAdmobBanner();
				} else if ("facebook".equalsIgnoreCase(weightedBanner)) {
					showFacebookBanner();
				} else if ("fbn".equalsIgnoreCase(weightedBanner)) {
					showFbnBanner();
				}
			}
		}
	}

	/**
	 * An empty shownBanner makes onBannerLoaded show whichever network loads first. Loading starts
	 * only when the pick is non-empty.
	 */
	private void resetBanner() {
		// reset shown ad type
		shownBanner = "";

		// choose a network to show ad
		weightedBanner = chooseBannerNetwork();
		if (!TextUtils.isEmpty(weightedBanner)) {
			// start default loading process
			if (admobBanner != null) {
				admobBanner.loadAd();
			}
			if (facebookBanner != null) {
				facebookBanner.loadAd();
			}
			if (fbnBanner != null) {
				fbnBanner.loadAd();
			}
		}
	}

	/**
	 * Creates one view per listed network and never creates a second one. Creating a view does not
	 * load it; resetBanner and showDefaultBanner start the loads.
	 */
	private void loadBanners() {
		try {
			List<AdEntry> bannerNetworksList = AdMediationHelper
					.loadBannerNetworks();
			if (bannerNetworksList == null) {
				return;
			}

			for (AdEntry bannerNetwork : bannerNetworksList) {
				if (bannerNetwork != null) {
					if ("admob".equals(bannerNetwork.name)) {
						if (admobBanner == null) {
							createAdmobBanner();
						}
					} else if ("facebook".equals(bannerNetwork.name)) {
						if (facebookBanner == null) {
							createFacebookBanner();
						}
					}else if ("fbn".equals(bannerNetwork.name)) {
						if (fbnBanner == null) {
							createFbnBanner();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// start banner ad timer
		if (bannerTimer == null && isExeOn()) {
			Map<String, String> conversionMap = AdMediationHelper
					.fetchBannerControl();
			int banner_refresh_time = AdUtils.parseIntOrDefault(
					conversionMap.get("refresh"), 30);
			// A type of 0 cancels the timer after its first tick, so only the single refresh at 5
			// s happens; any other value keeps it repeating.
			final int type = AdUtils.parseIntOrDefault(
					conversionMap.get("type"), 1);

			bannerTimer = new Timer();
			bannerTimer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					// TimerTask runs on the timer thread, so the refresh is posted over to the
					// main thread, where the container is changed.
					postToMainThread(new Runnable() {
						@Override
						public void run() {
							refreshBanner();
							if (type == 0) {
								AdLog.log("Stop Timer for Banner",
										"BannerAD");
								bannerTimer.cancel();
							}
						}
					});
				}
			}, 5000, banner_refresh_time * 1000);
		}
	}

	/**
	 * The listener sends the "admob" tag to onBannerLoaded, which decides whether this view is
	 * shown.
	 */
	private void createAdmobBanner() {
		admobBanner = new BannerAdView(pageName, context);
		admobBanner.setListener(new AdCallback() {
			@Override
			public void onLoaded() {
				AdController.this.onBannerLoaded("admob");
			}
		});
	}

	private void createFacebookBanner() {
		facebookBanner = new FacebookBannerView(pageName, context);
		facebookBanner.setListener(new AdCallback() {
			@Override
			public void onLoaded() {
				AdController.this.onBannerLoaded("facebook");
			}
		});
	}
	
	private void createFbnBanner() {
		fbnBanner = new FacebookBannerView2(pageName, context);
		fbnBanner.setListener(new AdCallback() {
			@Override
			public void onLoaded() {
				AdController.this.onBannerLoaded("fbn");
			}
		});
	}

	/**
	 * shownBanner is set before the swap is posted, so repeated calls do not post the same swap
	 * twice. If this view has not loaded, the first loaded network in the default order is shown
	 * instead.
	 */
	private void showAdmobBanner() {
		if (admobBanner != null && admobBanner.isAdLoaded()) {
			if (!"admob".equals(shownBanner)) {
				shownBanner = "admob";
				postToMainThread(new Runnable() {
					@Override
					public void run() {
						bannerContainer.removeAllViews();
						bannerContainer.addView(admobBanner);
					}
				});
			}
		} else {
			showDefaultBanner();
		}
	}

	private void showFacebookBanner() {
		if (facebookBanner != null && facebookBanner.isAdLoaded()) {
			if (!"facebook".equals(shownBanner)) {
				shownBanner = "facebook";
				postToMainThread(new Runnable() {
					@Override
					public void run() {
						bannerContainer.removeAllViews();
						bannerContainer.addView(facebookBanner);
					}
				});
			}
		} else {
			showDefaultBanner();
		}
	}
	
	private void showFbnBanner() {
		if (fbnBanner != null && fbnBanner.isAdLoaded()) {
			if (!"fbn".equals(shownBanner)) {
				shownBanner = "fbn";
				postToMainThread(new Runnable() {
					@Override
					public void run() {
						bannerContainer.removeAllViews();
						bannerContainer.addView(fbnBanner);
					}
				});
			}
		} else {
			showDefaultBanner();
		}
	}

	/**
	 * Shows the first loaded view in the order admob, facebook, fbn, then asks every created view
	 * that has not loaded to load again. The show calls cannot come back here, because each one
	 * reached has a loaded view.
	 */
	private void showDefaultBanner() {
		String defaultNetwork = "";
		if (admobBanner != null && admobBanner.isAdLoaded()) {
			defaultNetwork = "admob";
			// show admob first
			showAdmobBanner();
		} else if (facebookBanner != null && facebookBanner.isAdLoaded()) {
			defaultNetwork = "facebook";
			// facebook second
			showFacebookBanner();
		} else if (fbnBanner != null && fbnBanner.isAdLoaded()) {
			defaultNetwork = "fbn";
			// fbn third
			showFbnBanner();
		}

		if (admobBanner != null && !admobBanner.isAdLoaded()) {
			admobBanner.loadAd();
		}
		if (facebookBanner != null && !facebookBanner.isAdLoaded()) {
			facebookBanner.loadAd();
		}
		if (fbnBanner != null && !fbnBanner.isAdLoaded()) {
			fbnBanner.loadAd();
		}
		if (!TextUtils.isEmpty(defaultNetwork)) {
			AdLog.log("AD: Default : " + defaultNetwork, "BannerAD");
		}
	}

	/**
	 * Needs the context from init; calling it again keeps the existing container.
	 */
	public void createBannerContainer() {
		if (bannerContainer == null) {
			bannerContainer = new RelativeLayout(context);
			bannerContainer.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	/**
	 * Does nothing without a container. Otherwise it creates the views, then resetBanner picks a
	 * network and starts loading.
	 */
	public void startBannerAds() {
		if (bannerContainer != null) {
			if (AdManager.configured) {
				bannerPending = false;
				loadBanners();
				resetBanner();
			} else {
				bannerPending = true;
			}
		}
	}

	/**
	 * bannerContainer must already exist. Removing it from its old parent lets the caller add it
	 * to a new layout.
	 */
	public View detachBannerView() {
		ViewGroup parentView = (ViewGroup) bannerContainer.getParent();
		if (parentView != null) {
			parentView.removeView(bannerContainer);
		}
		return bannerContainer;
	}

	/**
	 * Accepts "on", "true" or "1" for "exe", in any letter case. A missing or empty control map or
	 * value gives false.
	 */
	private boolean isExeOn() {
		Map<String, String> bannerControl = AdMediationHelper.fetchBannerControl();
		if (bannerControl == null || bannerControl.size() <= 0) {
			return false;
		}

		if (TextUtils.isEmpty(bannerControl.get("exe"))) {
			return false;
		}

		return ("on".equalsIgnoreCase(bannerControl.get("exe"))
				|| "true".equalsIgnoreCase(bannerControl.get("exe")) || "1"
				.equalsIgnoreCase(bannerControl.get("exe")));
	}

	private void onBannerLoaded(String network) {
		// Example: the weighted pick is facebook and admob loads first, so admob is shown because
		// nothing was shown yet; when facebook loads later, it matches the pick and replaces
		// admob.
		if (TextUtils.isEmpty(shownBanner) || network.equalsIgnoreCase(weightedBanner)) {
			if ("admob".equalsIgnoreCase(network)) {
				showAdmobBanner();
			} else if ("facebook".equalsIgnoreCase(network)) {
				showFacebookBanner();
			} else if ("fbn".equalsIgnoreCase(network)) {
				showFbnBanner();
			}
		}
		// The listener is told about every banner load, whether or not that banner was shown.
		if (AdManager.listener != null) {
			AdManager.listener.onReceiveAd(pageName, AdType.Banner);
		}
	}

	// /********************* Banner ADS END **********************/

	// /********************* Native ADS START **********************/
	private String chooseNativeNetwork() {
		// Gives "" when loading or picking throws.
		String nativeNetwork = "";
		try {
			List<AdEntry> nativeNetworksList = AdMediationHelper
					.loadNativeNetworks();
			nativeNetwork = AdMediationHelper
					.pickWeightedNetwork(nativeNetworksList);
			AdMediationHelper
					.logNetworkList(nativeNetworksList, "NativeAD");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nativeNetwork;
	}

	/**
	 * Same rule as showAdmobBanner. Both native paths set the container's scale back to 1 before
	 * swapping views.
	 */
	private void showAdmobNative() {
		if (admobNative != null && admobNative.isAdLoaded()) {
			if (!"admob".equals(shownNative)) {
				shownNative = "admob";
				postToMainThread(new Runnable() {
					@Override
					public void run() {
						nativeContainer.setScaleX(1);
						nativeContainer.setScaleY(1);
						nativeContainer.removeAllViews();
						nativeContainer.addView(admobNative);
					}
				});
			}
		} else {
			showDefaultNative();
		}
	}

	private void showFacebookNative() {
		if (facebookNative != null && facebookNative.isAdLoaded()) {
			if (!"facebook".equals(shownNative)) {
				shownNative = "facebook";
				postToMainThread(new Runnable() {
					@Override
					public void run() {
						nativeContainer.setScaleX(1);
						nativeContainer.setScaleY(1);
						nativeContainer.removeAllViews();
						// Facebook native is laid out at a fixed 320 by 217 and then scaled by the
						// view itself to the target box.
						nativeContainer
								.addView(facebookNative,
										new RelativeLayout.LayoutParams(
												320,
												217));
						// nativeX and nativeY are read when the runnable runs, so a later
						// setNativePosition call before then changes the box used.
						facebookNative.scaleView(nativeX, nativeY,
								nativeContainer);
					}
				});
			}
		} else {
			showDefaultNative();
		}
	}

	/**
	 * Shows the first loaded view in the order admob, facebook, then reloads each created view
	 * that has not loaded, using the stored position.
	 */
	private void showDefaultNative() {
		String defaultNetwork = "";
		if (admobNative != null && admobNative.isAdLoaded()) {
			defaultNetwork = "admob";
			// show admob first
			showAdmobNative();
		} else if (facebookNative != null && facebookNative.isAdLoaded()) {
			defaultNetwork = "facebook";
			// facebook second
			showFacebookNative();
		}

		if (admobNative != null && !admobNative.isAdLoaded()) {
			admobNative.loadAd(nativeX, nativeY);
		}
		if (facebookNative != null && !facebookNative.isAdLoaded()) {
			facebookNative.loadAd(nativeX, nativeY);
		}
		if (!TextUtils.isEmpty(defaultNetwork)) {
			AdLog.log("AD: Default : " + defaultNetwork, "NativeAd");
		}
	}

	/**
	 * Only "admob" and "facebook" entries create native views; any other name in the list is
	 * passed over.
	 */
	private void loadNativeAds() {
		try {
			List<AdEntry> nativeNetworksList = AdMediationHelper
					.loadNativeNetworks();
			if (nativeNetworksList == null) {
				return;
			}

			for (AdEntry nativeNetwork : nativeNetworksList) {
				if (nativeNetwork != null) {
					if ("admob".equals(nativeNetwork.name)) {
						if (admobNative == null) {
							createAdmobNative();
						}
					} else if ("facebook".equals(nativeNetwork.name)) {
						if (facebookNative == null) {
							createFacebookNative();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void createAdmobNative() {
		admobNative = new AdMobBannerView(pageName, context);
		admobNative.setListener(new AdCallback() {
			@Override
			public void onLoaded() {
				AdController.this.onNativeLoaded("admob");
			}
		});
	}

	private void createFacebookNative() {
		facebookNative = new FacebookNativeView(pageName, context);
		facebookNative.setListener(new AdCallback() {
			@Override
			public void onLoaded() {
				AdController.this.onNativeLoaded("facebook");
			}
		});
	}

	private void onNativeLoaded(String network) {
		// Same rule as onBannerLoaded: it shows when nothing is shown yet or when this network is
		// the weighted pick.
		if (TextUtils.isEmpty(shownNative) || network.equalsIgnoreCase(weightedNative)) {
			if ("admob".equalsIgnoreCase(network)) {
				showAdmobNative();
			} else if ("facebook".equalsIgnoreCase(network)) {
				showFacebookNative();
			}
		}
		if (AdManager.listener != null) {
			AdManager.listener.onReceiveAd(pageName, AdType.Native);
		}
	}

	/**
	 * Unlike resetBanner, this starts loading even when the weighted pick is empty.
	 */
	private void resetNative() {
		// reset shown ad type
		shownNative = "";

		// choose a network to show ad
		weightedNative = chooseNativeNetwork();
		// start default loading process
		if (admobNative != null) {
			admobNative.loadAd(nativeX, nativeY);
		}
		if (facebookNative != null) {
			facebookNative.loadAd(nativeX, nativeY);
		}
	}

	/**
	 * The position is stored before the configured check, so a pending replay through applyPending
	 * uses the latest values.
	 */
	public void setNativePosition(int adX, int adY) {
		nativeX = adX;
		nativeY = adY;
		if (nativeContainer != null) {
			if (AdManager.configured) {
				nativePending = false;
				loadNativeAds();
				resetNative();
			} else {
				nativePending = true;
			}
		}
	}

	/**
	 * Needs the context from init; calling it again keeps the existing container.
	 */
	public void createNativeContainer() {
		if (nativeContainer == null) {
			nativeContainer = new RelativeLayout(context);
			nativeContainer.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	/**
	 * nativeContainer must already exist before this is called.
	 */
	public View detachNativeView() {
		ViewGroup parentView = (ViewGroup) nativeContainer.getParent();
		if (parentView != null) {
			parentView.removeView(nativeContainer);
		}
		return nativeContainer;
	}

	// /********************* Native ADS END **********************/

	// /********************* Interstitial ADS START ***********************/
	private String pickWeightedNetwork(Set<String> networks) {
		// Returns null for no candidates, and also when none of them appear in gameAdEntries with
		// a priority above 0.
		if (networks == null || networks.size() == 0) {
			return null;
		}
		// The highest priority wins, and because the test is strictly greater, the earlier entry
		// wins a tie. Example: admob 3 and facebook 5 both in the set gives facebook.
		String currentNgs = null;
		int currentPriority = 0;
		for (AdEntry gan : AdConfig.gameAdEntries) {
			if (networks.contains(gan.name)) {
				if (gan.priority > currentPriority) {
					currentPriority = gan.priority;
					currentNgs = gan.name;
				}
			}
		}
		return currentNgs;
	}

	/**
	 * A network that is missing gets created, which also starts its load. A created one that has
	 * not loaded is loaded again, and a loaded one is left as it is.
	 */
	private synchronized void loadInterstitials() {
		try {
			List<AdEntry> ngsPlatformsList = AdMediationHelper
					.loadNgsNetworks();
			if (ngsPlatformsList == null) {
				return;
			}

			for (AdEntry ngsPlatform : ngsPlatformsList) {
				if (ngsPlatform != null) {
					if ("admob".equals(ngsPlatform.name)) {
						if (admobInterstitial == null) {
							createAdmobInterstitial();
						} else if (!admobInterstitial.isAdLoaded()) {
							admobInterstitial.loadAd();
						}
					} else if ("facebook".equals(ngsPlatform.name)) {
						if (facebookInterstitial == null) {
							createFacebookInterstitial();
						} else if (!facebookInterstitial.isAdLoaded()) {
							facebookInterstitial.loadAd();
						}
					} else if ("fbn".equals(ngsPlatform.name)) {
						if (fbnInterstitial == null) {
							createFbnInterstitial();
						} else if (!fbnInterstitial.isAdLoaded()) {
							fbnInterstitial.loadAd();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tells the listener with the Ngs type for any network; the network argument is not read.
	 */
	private void onNgsAdClosed(String network) {
		if (AdManager.listener != null) {
			AdManager.listener.onAdClosed(pageName, AdType.Ngs);
		}
	}

	private void onNgsAdReceived(String network) {
		if (AdManager.listener != null) {
			AdManager.listener.onReceiveAd(pageName, AdType.Ngs);
		}
	}

	/**
	 * Unlike the banner creators, the interstitial creators start loading at once.
	 */
	private void createAdmobInterstitial() {
		admobInterstitial = new AdMobInterstitial(pageName, context);
		admobInterstitial.setListener(new AdCallback() {
			@Override
			public void onLoaded() {
				AdController.this.onNgsAdReceived("admob");
			}

			@Override
			public void onClosed() {
				AdController.this.onNgsAdClosed("admob");
			}
		});
		admobInterstitial.loadAd();
	}

	private void createFacebookInterstitial() {
		facebookInterstitial = new FacebookInterstitial(pageName, context);
		facebookInterstitial.setListener(new AdCallback() {
			@Override
			public void onLoaded() {
				AdController.this.onNgsAdReceived("facebook");
			}

			@Override
			public void onClosed() {
				AdController.this.onNgsAdClosed("facebook");
			}
		});
		facebookInterstitial.loadAd();
	}
	
	private void createFbnInterstitial() {
		fbnInterstitial = new FbnInterstitial(pageName, context);
		fbnInterstitial.setListener(new AdCallback() {
			@Override
			public void onLoaded() {
				AdController.this.onNgsAdReceived("fbn");
			}

			@Override
			public void onClosed() {
				AdController.this.onNgsAdClosed("fbn");
			}
		});
		fbnInterstitial.loadAd();
	}

	/**
	 * Looks up the per-network key "ngsorder:<network>" first, then the shared "ngsorder" key. It
	 * may return null.
	 */
	private String getNgsOrder(String ngsPlatform) {
		Map<String, String> gameAdStrategy = AdUtils.getControlMap(context,
				"ad_ctrl");
		String ngsOrder = gameAdStrategy.get("ngsorder:" + ngsPlatform);
		if (TextUtils.isEmpty(ngsOrder)) {
			ngsOrder = gameAdStrategy.get("ngsorder");
		}
		return ngsOrder;
	}

	/**
	 * Any name other than the three handled networks, "vungle" included, counts as not ready.
	 * network must be non-null.
	 */
	private boolean isNetworkReady(String network) {
		if (network.equalsIgnoreCase("admob")) {
			return admobInterstitial != null
					&& admobInterstitial.isAdLoaded();
		} else if (network.equalsIgnoreCase("facebook")) {
			return facebookInterstitial != null
					&& facebookInterstitial.isAdLoaded();
		} else if (network.equalsIgnoreCase("fbn")) {
			return fbnInterstitial != null
					&& fbnInterstitial.isAdLoaded();
		}
		return false;
	}

	/**
	 * Removes each network that is not ready and picks again, so the loop ends once a ready one is
	 * found or none is left to pick, and the caller's set is changed.
	 */
	private String pickReadyNetwork(Set<String> networks) {
		String network = pickWeightedNetwork(networks);
		while (network != null && !isNetworkReady(network)) {
			networks.remove(network);
			network = pickWeightedNetwork(networks);
		}
		return network;
	}

	/**
	 * When no Ngs is on screen and the game is not in the foreground, it returns true only for a
	 * controller that was set up with a Context and no Activity.
	 */
	private boolean canShowGameAd() {
		if (AdMediationHelper.isNgsShowing()) {
			AdLog.log("FD: A Ngs is on the Screen", "GameAD");
			return false;
		} else if (!AdConfig.inGame) {
			AdLog.log("FD: Not in Game Can not show", "GameAD");
			return activity == null;
		}
		return true;
	}

	/**
	 * gameAdCount goes up before the loaded check, so a call that shows nothing still moves the
	 * count that the ngsorder rules compare against.
	 */
	private void showGameAdNetwork(String network) {
		if (!canShowGameAd()) {
			return;
		}
		AdLog.log("Show=" + network, "GameAD");
		AdConfig.gameAdCount++;
		if (network.equalsIgnoreCase("admob")) {
			if (admobInterstitial != null && admobInterstitial.isAdLoaded()) {
				admobInterstitial.show();
			}
		} else if (network.equalsIgnoreCase("facebook")) {
			if (facebookInterstitial != null
					&& facebookInterstitial.isAdLoaded()) {
				facebookInterstitial.show();
			}
		}else if (network.equalsIgnoreCase("fbn")) {
			if (fbnInterstitial != null
					&& fbnInterstitial.isAdLoaded()) {
				fbnInterstitial.show();
			}
		}
	}

	/**
	 * -1 shows at once. In a restricted region only show type 0 shows, with no rule applied.
	 * Elsewhere the ngsorder rule decides.
	 */
	private void showGameAd(int showType) {
		if (showType == -1) {
			AdLog.log("ShowType=Immediately", "GameAD");
			showGameAdNetwork(gameAdNetwork);
		} else if (RegionChecker.getInstance().isRestricted()) {
			if (showType == 0) {
				AdLog.log("ShowType=CN", "GameAD");
				showGameAdNetwork(gameAdNetwork);
			}
		} else {
			if (showType > 1 || showType < 0) {
				// only show types 0 and 1 are handled
				return;
			}

			boolean strategyOff = false;
			String ngsOrder = getNgsOrder(gameAdNetwork);
			if (ngsOrder == null) {
				ngsOrder = "";
			}
			// Rule fields are split on "|" and each is split on ":". Example "before:3|2:1": while
			// gameAdCount is below 3 the ad shows; after that it shows when randomUpTo(3) is below
			// 2. An empty rule gives one empty field, so strategyOff stays false and the ad shows.
			String[] params = ngsOrder.split("\\|");
			if (params.length > 0) {

				String[] gs = params[0].split(":");
				if (gs.length > 1) {
					int oc = Integer.parseInt(gs[1]);
					if (AdConfig.gameAdCount < oc) {
						strategyOff = !("before".equalsIgnoreCase(gs[0]));
					} else if (params.length > 1) {
						String[] bg = params[1].split(":");
						int bs = Integer.parseInt(bg[0]);
						int rs = Integer.parseInt(bg[1]);
						strategyOff = !(AdMath.randomUpTo(bs + rs) < bs);
					}
				}
			}

			// Type 0 records its decision in gameAdShown for the type 1 call that follows.
			if (showType == 0) {
				AdLog.log("ShowType=" + ngsOrder, "GameAD");
				if (!strategyOff) {
					gameAdShown = true;
					showGameAdNetwork(gameAdNetwork);
				} else {
					gameAdShown = false;
				}
			} else {
				// Type 1 shows only if the type 0 before it did not. The delay in ms comes from
				// the value of the third field, and a positive value in the fourth field replaces
				// it with randomUpTo(delay). Example "…|delay:2000" waits 2000 ms.
				if (!gameAdShown) {
					int adt = 0;
					if (params.length > 2) {
						String[] at = params[2].split(":");
						if (at.length > 1) {
							adt = Integer.parseInt(at[1]);
						}
					}

					if (params.length > 3) {
						String[] rg = params[3].split(":");
						if (rg.length > 1) {
							int rs = Integer.parseInt(rg[1]);
							if (rs > 0) {
								adt = AdMath.randomUpTo(adt);
							}
						}
					}

					AdLog.log("ADT=" + adt, "GameAD");
					if (adt == 0) {
						showGameAdNetwork(gameAdNetwork);
					} else {
						// A new Timer is made for each delayed show and cancelled after it fires;
						// the show itself runs on the main thread.
						Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								postToMainThread(new Runnable() {
									@Override
									public void run() {
										showGameAdNetwork(gameAdNetwork);
										timer.cancel();
									}
								});
							}
						}, adt);
					}
				}
				// Cleared after every type 1 call, so a type 0 decision affects at most one type 1
				// call.
				gameAdShown = false;
			}

		}
	}

	/**
	 * Show type 1 reuses the network already chosen. Any other call reloads the entries and picks
	 * again.
	 */
	public void loadGameAd(int showType) {
		if (showType == 1 && gameAdNetwork != null) {
			showGameAd(showType);
		} else {
			try {
				gameAdNetwork = null;
				AdConfig.gameAdEntries = AdMediationHelper.loadNgsNetworks();
				AdMediationHelper
						.logNetworkList(AdConfig.gameAdEntries, "GameAD");
			} catch (Exception e) {
				AdConfig.gameAdEntries = null;
			}

			// the configured order may force vungle at the current count
			if ("vungle".equals(AdConfig.gameAdOrder
					.get(AdConfig.gameAdCount))) {
				gameAdNetwork = "vungle";
			} else {
				try {
					gameAdNetwork = AdMediationHelper
							.pickWeightedNetwork(AdConfig.gameAdEntries);
				} catch (Exception e) {
					gameAdNetwork = null;
				}
			}
			if (gameAdNetwork != null) {
				AdLog.log("WeightGameAd=" + gameAdNetwork, "GameAD");
				// The candidate set holds every other entry name. The weighted pick is left out
				// because it is tested on its own just below.
				Set<String> networks = new HashSet<String>(
						AdConfig.gameAdEntries.size());
				for (AdEntry gan : AdConfig.gameAdEntries) {
					if (!gameAdNetwork.equals(gan.name)) {
						networks.add(gan.name);
					}
				}

				if (!isNetworkReady(gameAdNetwork)) {
					gameAdNetwork = pickReadyNetwork(networks);
				}
				if (gameAdNetwork != null) {
					AdLog.log("CacheGameAd=" + gameAdNetwork, "GameAD");
					showGameAd(showType);
				}
			}
		}
	}

	/**
	 * Called directly, or by applyPending when an earlier request was made before configuration
	 * finished.
	 */
	public void loadInterstitialsIfReady() {
		if (AdManager.configured) {
			gameAdPending = false;
			loadInterstitials();
		} else {
			gameAdPending = true;
		}
	}

	public void doNothing() {
	}
	// /********************* Interstitial ADS END ***********************/
}
