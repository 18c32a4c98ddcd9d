/*
 * Wraps one interstitial ad and steps through a shared list of ad unit ids when loads fail.
 * createAd picks the id from AdConfig.fallbackIndex and attaches a new listener, and loadAd posts
 * the request through AdManager.runWhenReady for the placement. On each failure the listener
 * either retries the same id or moves the shared index forward and rebuilds the ad. show needs
 * both the local flag and the SDK to report a loaded ad, and marks a showing state that onAdClosed
 * clears.
 */
package app.ads;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

public class AdMobInterstitial {
	private InterstitialAd interstitialAd = null;
	private Context context = null;
	private AdCallback listener = null;
	private boolean adLoaded = false;
	/**
	 * Set by loadAd and cleared by the load callbacks; while it is true, further loadAd calls are
	 * ignored, so only one request runs at a time.
	 */
	private boolean loading = false;
	private int failCount = 0;
	private String placementId = "";
	
	public AdMobInterstitial(String placementId, Context context) {
		this.placementId = placementId;
		this.context = context;
		
		createAd();
	}
	
	private AdListener createAdListener() {
		return new AdListener() {
			@Override
			public void onAdClosed() {
				AdLog.log("AM: Closed", "GameAD");
				if(listener != null) {
					listener.onClosed();
				}
				AdMediationHelper.clearNgsShowing();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				AdLog.log("AM: Load Failed:" + errorCode, "GameAD");
				if(listener != null) {
					listener.onFailed(null);
				}
				adLoaded = false;
				loading = false;
				
				// An index of -1 means the default id is in use, so there is no list to fall back
				// to and the same id is retried.
				if(AdConfig.fallbackIndex == -1) {
					failCount++;
					if(failCount < 3) {
						loadAd();
					}
					else {
						failCount = 0;
						if(listener != null) {
							listener.onFailed(new AdLoadError(null, errorCode));
						}
					}
				}
				else if(AdConfig.fallbackIndex >= AdConfig.adUnitIds.length-1) {
					// At or past the last list entry, getCurrentAdUnitId keeps returning that last
					// id, so it is retried; with three ids, any index of 2 or more lands here.
					failCount++;
					if(failCount < 3) {
						loadAd();
					}
					else {
						failCount = 0;
						if(listener != null) {
							listener.onFailed(new AdLoadError(null, errorCode));
						}
					}
				}
				else {
					// Switch to the next ad unit id in the fallback list
					AdLog.log("AM: Load Next", "GameAD");
					// Moves the shared config index forward, affecting every instance, and
					// rebuilds the ad for the new id, which gets its own retries.
					failCount = 0;
					AdConfig.fallbackIndex++;
					createAd();
					loadAd();
				}
			}

			@Override
			public void onAdLeftApplication() {
			}

			@Override
			public void onAdLoaded() {
				AdLog.log("AM: Load Success", "GameAD");
				adLoaded = true;
				loading = false;
				failCount = 0;
				if(listener != null) {
					listener.onLoaded();
				}
			}
		};
	}
	
	/**
	 * Index -1 gives the default id; an empty list resets the index to -1 and also gives the
	 * default; an index past the end is clamped, so ids {a, b} with index 5 give b.
	 */
	private String getCurrentAdUnitId() {
		String currentUnitId;
		if(AdConfig.fallbackIndex != -1) {
			if(AdConfig.adUnitIds.length == 0) {
				AdConfig.fallbackIndex = -1;
				currentUnitId = AdConfig.defaultAdUnitId;
			}
			else {
				if(AdConfig.fallbackIndex <= AdConfig.adUnitIds.length - 1) {
					currentUnitId = AdConfig.adUnitIds[AdConfig.fallbackIndex];
				}
				else {
					currentUnitId = AdConfig.adUnitIds[AdConfig.adUnitIds.length-1];
				}
			}
		}
		else {
			currentUnitId = AdConfig.defaultAdUnitId;
		}
		return currentUnitId;
	}
	
	/**
	 * The unit id is set when the ad is built, so switching ids needs a new InterstitialAd and a
	 * new listener.
	 */
	private void createAd() {
		adLoaded = false;
		
		interstitialAd = new InterstitialAd(context);
		interstitialAd.setAdUnitId(getCurrentAdUnitId());
		interstitialAd.setAdListener(createAdListener());
	}

	public void loadAd() {
		if(!loading) {
			AdLog.log("AM: Load Ad:" + getCurrentAdUnitId(), "GameAD");
			
			adLoaded = false;
			loading = true;
			AdManager.runWhenReady(placementId, new Runnable() {
				@Override
				public void run() {
					interstitialAd.loadAd(AdMediationHelper.createAdRequest());
				}
			});
		}
	}

	public void setListener(AdCallback listener) {
		this.listener = listener;
	}

	public boolean isAdLoaded() {
		return adLoaded;
	}

	/**
	 * The flag drops before show, so a second call returns without showing until another load
	 * succeeds.
	 */
	public void show() {
		if(isAdLoaded()) {
			if(interstitialAd.isLoaded()) {
				AdLog.log("AM: Show Ad", "GameAD");
				adLoaded = false;
				AdMediationHelper.markNgsShowing();
				interstitialAd.show();
			}
		}
	}

	/**
	 * Clears only the local flag, so show does nothing until the next successful load, even if the
	 * SDK still holds an ad.
	 */
	public void reset() {
		adLoaded = false;
	}
}
