package app.ads;

import android.content.Context;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.smartads.ads.AdNativeType;

import java.util.Timer;
import java.util.TimerTask;

/**
 * AdMob banner scaled to fit a target box once the AdView has been measured.
 */
public class AdMobBannerView extends RelativeLayout {
	private AdView adView = null;
	private AdCallback listener = null;
	private boolean adLoaded = false;
	private boolean loading = false;
	private int failCount = 0;
	private String placementId = "";
	private Timer retryTimer = null;
	private int targetWidth = 0;
	private int targetHeight = 0;
	
	public AdMobBannerView(String placementId, Context context) {
		super(context);
		this.placementId = placementId;
		
		adView = new AdView(context);
		adView.setAdUnitId(AdConfig.admobBannerId);
		// Square native types use a medium rectangle; all others use a large banner.
		adView.setAdSize(AdManager.nativeType == AdNativeType.SQUARE || AdManager.nativeType == AdNativeType.SQUARE_ROTATION ? AdSize.MEDIUM_RECTANGLE : AdSize.LARGE_BANNER);
		addView(adView);
		adView.setAdListener(new AdListener() {
			
			@Override
			public void onAdFailedToLoad(int errorCode) {
				AdLog.log("AM: Load Failed:" + errorCode, "NativeAD");
				adLoaded = false;
				loading = false;
				
				failCount++;
				// Retries reuse the target size stored by the last loadAd call; as with the
				// Facebook views, three failures in a row reach the listener, and a later load
				// starts the count again.
				if(failCount < 3) {
					loadAd(targetWidth, targetHeight);
				}
				else {
					failCount = 0;
					if(listener != null) {
						listener.onFailed(null);
					}
				}
			}
			
			@Override
			public void onAdLoaded() {
				AdLog.log("AM: Load Success", "NativeAD");
				adLoaded = true;
				loading = false;
				failCount = 0;
				
				AdManager.runWhenReady(placementId, new Runnable() {
					@Override
					public void run() {
						scaleWhenReady(targetWidth, targetHeight);
					}
				});

				if(listener != null) {
					listener.onLoaded();
				}
			}
		});
	}
	
	// Scales the whole view so the ad fits the target box (minus 10px) keeping its aspect ratio
	private void scaleToFit(int targetWidth, int targetHeight) {
		// -1 for either dimension means use the default size.
		if(targetWidth == -1) {
			targetWidth = com.smartads.ads.AdSize.getDefaultWidth();
		}
		if(targetHeight == -1) {
			targetHeight = com.smartads.ads.AdSize.getDefaultHeight();
		}
		
		float widthHeightRatio = adView.getWidth() * 1.0f / (adView.getHeight() * 1.0f);
		float widthHeightRatioTarget = targetWidth * 1.0f / (targetHeight * 1.0f);
		float scaleX;
		float scaleY;
		
		// If the ad is narrower in aspect than the box, height bounds it; otherwise width does.
		// With the ad at 320x100 and the box at 600x100, height bounds it: 90/100 gives 0.9 on
		// both axes.
		if(widthHeightRatio < widthHeightRatioTarget) {
			// The 10px removed gives 5px padding on each side.
			float targetHeightNoPadding = (targetHeight - 10) * 1.0f;
			scaleX = (widthHeightRatio * targetHeightNoPadding) / adView.getWidth();
			scaleY = targetHeightNoPadding / adView.getHeight();
		}else {
			float targetWidthNoPadding = (targetWidth - 10) * 1.0f;
			scaleX = targetWidthNoPadding / adView.getWidth();
			scaleY = (targetWidthNoPadding / widthHeightRatio) / adView.getHeight();
		}
		
		setScaleX(scaleX);
		setScaleY(scaleY);
	}

	public void pause() {
		if(adView != null) {
			adView.pause();
		}
	}

	public void loadAd(int targetWidth, int targetHeight) {
		if(!loading) {
			AdLog.log("AM: Load Ad:" + AdConfig.admobBannerId, "NativeAD");
			
			this.targetWidth = targetWidth;
			this.targetHeight = targetHeight;
			adLoaded = false;
			loading = true;
			
			adView.loadAd(AdMediationHelper.createAdRequest());
		}
	}

	public void setListener(AdCallback listener) {
		this.listener = listener;
	}

	public boolean isAdLoaded() {
		return adLoaded;
	}

	public void resume() {
		if(adView != null) {
			adView.resume();
		}
	}

	/**
	 * Scaling needs a measured width; a zero width means the view is not laid out yet.
	 */
	public void scaleWhenReady(final int width, final int height) {
		int adViewWidth = adView.getWidth();
		
		if(adViewWidth != 0) {
			scaleToFit(width, height);
		}
		else {
			// Cancels any earlier poll so only one runs at a time.
			if(retryTimer != null) {
				retryTimer.cancel();
				retryTimer = null;
			}
			
			// Poll until the ad view has been laid out
			final Timer timer = new Timer();
			retryTimer = timer;
			// Polls every 1 ms on the timer thread; the scale itself is posted through
			// runWhenReady. The task stops its own timer, which release or a later call may
			// already have taken out of the field.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					int adViewWidth = adView.getWidth();
					if(adViewWidth != 0) {
						AdManager.runWhenReady(placementId, new Runnable() {
							@Override
							public void run() {
								scaleToFit(width, height);
							}
						});

						timer.cancel();
					}
				}
			}, 0, 1);
		}
	}

	/**
	 * Destroys the AdView and stops any pending scale poll; the view should not be loaded again
	 * afterwards.
	 */
	public void release() {
		if(adView != null) {
			adView.destroy();
		}
		
		removeAllViews();
		adLoaded = false;
		
		if(retryTimer != null) {
			retryTimer.cancel();
			retryTimer = null;
		}
	}
}
