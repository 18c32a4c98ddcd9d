/*
 * Wraps one Facebook InterstitialAd. loadAd posts the SDK load to the placement's controller
 * thread, and the SDK listener updates the loaded, loading and failure-count state. show displays
 * the ad only when both this class and the SDK report it loaded. The AdCallback from setListener
 * hears a success at once, a failure only after three in a row, and each dismissal. markNgsShowing
 * on show and clearNgsShowing on dismissal bracket the time the interstitial is on screen.
 */
package app.ads;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

/**
 * Facebook Audience Network interstitial that retries a failed load up to three times.
 */
public class FacebookInterstitial {
	private InterstitialAd interstitialAd = null;
	private AdCallback listener = null;
	private boolean adLoaded = false;
	/**
	 * Guards against a second load while one is in flight; loadAd sets it and either SDK outcome
	 * clears it.
	 */
	private boolean loading = false;
	private int failCount = 0;
	private String placementId = "";

	public FacebookInterstitial(String placementId, Context context) {
		this.placementId = placementId;

		interstitialAd = new InterstitialAd(context, AdConfig.fbInterstitialId);
		interstitialAd.setAdListener(new InterstitialAdListener() {
			@Override
			public void onInterstitialDisplayed(Ad ad) {
				AdLog.log("FB: Shown", "GameAD");
			}

			@Override
			public void onInterstitialDismissed(Ad ad) {
				AdLog.log("FB: Closed", "GameAD");
				if(listener != null) {
					listener.onClosed();
				}
				AdMediationHelper.clearNgsShowing();
			}

			@Override
			public void onError(Ad ad, AdError error) {
				AdLog.log("FB: Load Failed:" + (error != null ? error.getErrorMessage() : ""), "GameAD");
				adLoaded = false;
				loading = false;
				failCount++;
				// The first load and two retries; the third failure in a row reaches the listener.
				if(failCount < 3) {
					loadAd();
				}
				else {
					// Resetting the count lets the next loadAd start a fresh run of three
					// attempts.
					failCount = 0;
					if(listener != null) {
						listener.onFailed(new AdLoadError(error != null ? error.getErrorMessage() : null,
								error != null ? error.getErrorCode() : 0));
					}
				}
			}

			@Override
			public void onAdLoaded(Ad ad) {
				AdLog.log("FB: Load Success", "GameAD");
				adLoaded = true;
				loading = false;
				failCount = 0;
				if(listener != null) {
					listener.onLoaded();
				}
			}

			@Override
			public void onAdClicked(Ad ad) {
			}
		});
	}

	public void loadAd() {
		if(!loading) {
			AdLog.log("FB: Load Ad:" + AdConfig.fbInterstitialId, "GameAD");
			adLoaded = false;
			loading = true;
			// runWhenReady does nothing when no controller is registered for placementId; loading
			// then stays true until an SDK callback clears it.
			AdManager.runWhenReady(placementId, new Runnable() {
				@Override
				public void run() {
					interstitialAd.loadAd();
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

	public void show() {
		// The flag is cleared before show so the ad cannot be shown twice.
		if(isAdLoaded() && interstitialAd.isAdLoaded()) {
			AdLog.log("FB: Show Ad", "GameAD");
			adLoaded = false;
			AdMediationHelper.markNgsShowing();
			interstitialAd.show();
		}
	}

	public void reset() {
		adLoaded = false;
	}
}
