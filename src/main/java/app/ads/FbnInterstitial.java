/*
 * Builds an interstitial from a Facebook NativeAd. loadAd makes a new NativeAd each time and
 * retries a failed load up to three times before telling the listener. show lays out the title,
 * cover image, body, call-to-action and a Close button in a full-screen window added through the
 * WindowManager. Closing removes that window, notifies the listener and clears the showing flag
 * that show set. show clears adLoaded, so each load is shown at most once.
 */
package app.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

/**
 * Interstitial made of a Facebook native ad, shown full screen in a window of its own until it is
 * closed.
 */
public class FbnInterstitial {
	private NativeAd nativeAd = null;
	private Context context = null;
	private AdCallback listener = null;
	private boolean adLoaded = false;
	private boolean loading = false;
	private int failCount = 0;
	private View adView = null;

	public FbnInterstitial(String placementId, Context context) {
		this.context = context;
	}

	public void loadAd() {
		if(!loading) {
			AdLog.log("FBN: Load Ad:" + AdConfig.fbNativeId, "GameAD");
			adLoaded = false;
			loading = true;

			// Each load gets a fresh NativeAd, so nativeAd always refers to the newest request,
			// and onAdLoaded compares against it.
			nativeAd = new NativeAd(context, AdConfig.fbNativeId);
			nativeAd.setAdListener(new AdListener() {
				@Override
				public void onError(Ad ad, AdError error) {
					AdLog.log("FBN: Load Failed:" + (error != null ? error.getErrorMessage() : ""), "GameAD");
					// loading is cleared before the retry, since loadAd does nothing while it is
					// true.
					loading = false;
					failCount++;
					if(failCount < 3) {
						loadAd();
					}
					else {
						failCount = 0;
						if(listener != null) {
							listener.onFailed(new AdLoadError(error != null ? error.getErrorMessage() : null,
									error != null ? error.getErrorCode() : 0));
						}
					}
				}

				@Override
				public void onAdLoaded(Ad ad) {
					// Ignores a callback from a NativeAd that a newer load has replaced.
					if (ad != nativeAd) {
						return;
					}
					AdLog.log("FBN: Load Success", "GameAD");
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

			nativeAd.loadAd();
		}
	}

	public void setListener(AdCallback listener) {
		this.listener = listener;
	}

	public boolean isAdLoaded() {
		return adLoaded;
	}

	public void show() {
		if(isAdLoaded()) {
			AdLog.log("FBN: Show Ad", "GameAD");
			adLoaded = false;
			AdMediationHelper.markNgsShowing();

			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER);
			layout.setBackgroundColor(Color.WHITE);

			TextView title = new TextView(context);
			title.setTextColor(Color.BLACK);
			title.setTextSize(20);
			title.setText(nativeAd.getAdTitle());
			layout.addView(title);

			ImageView cover = new ImageView(context);
			NativeAd.downloadAndDisplayImage(nativeAd.getAdCoverImage(), cover);
			// A weight of 1 with a height of 0 lets the cover take all the height the other rows
			// leave.
			layout.addView(cover, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

			TextView body = new TextView(context);
			body.setTextColor(Color.BLACK);
			body.setText(nativeAd.getAdBody());
			layout.addView(body);

			Button callToAction = new Button(context);
			callToAction.setText(nativeAd.getAdCallToAction());
			layout.addView(callToAction);

			Button close = new Button(context);
			close.setText("Close");
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			layout.addView(close);

			// Hands the layout to the SDK for click and impression handling.
			nativeAd.registerViewForInteraction(layout);

			// The window is not tied to an activity, so a system window type is chosen by API
			// level.
			int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? WindowManager.LayoutParams.TYPE_TOAST : WindowManager.LayoutParams.TYPE_PHONE;
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT,
					type, 0, PixelFormat.OPAQUE);
			// The layout is kept so dismiss can remove exactly this window.
			adView = layout;
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(adView, params);
		}
	}

	/**
	 * Called from the Close button; adView is nulled, so a repeated call skips the window removal.
	 */
	private void dismiss() {
		if(adView != null) {
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeViewImmediate(adView);
			adView = null;
		}
		AdLog.log("FBN: Closed", "GameAD");
		if(listener != null) {
			listener.onClosed();
		}
		AdMediationHelper.clearNgsShowing();
	}

	public void reset() {
		adLoaded = false;
	}
}
