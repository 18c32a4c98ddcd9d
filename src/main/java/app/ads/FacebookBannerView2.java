/*
 * Shows a Facebook Audience Network native ad as a banner built in code, with an icon, a title and
 * body, a call-to-action block and an ad-choices button. loadAd creates a new NativeAd on each
 * call. On the first call, when a refresh period is set, it also starts a timer that reloads the
 * ad while the view is attached. A successful load rebuilds the whole layout through buildLayout
 * and then tells the listener. The loading flag keeps requests from overlapping, and onAdLoaded
 * ignores ads that a later load has replaced.
 */
package app.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.smartads.ads.AdSize;
import com.smartads.ads.AdSize.AdBannerSize;

import java.util.Timer;
import java.util.TimerTask;

public class FacebookBannerView2 extends RelativeLayout {
	private NativeAd nativeAd = null;
	private Context context = null;
	private AdCallback listener = null;
	/**
	 * Set once the refresh timer starts, so later loads do not stack more timers; nothing here
	 * clears it again.
	 */
	private boolean refreshScheduled = false;
	private boolean loading = false;
	private boolean adLoaded = false;
	private int failCount = 0;
	private String placementId = "";
	
	public FacebookBannerView2(String placementId, Context context) {
		super(context);
		this.placementId = placementId;
		this.context = context;
	}
	
	/**
	 * Does nothing until an ad object exists; each call removes the previous children, so the
	 * layout is built from scratch for the current ad.
	 */
	private void buildLayout() {
		if(nativeAd != null) {
			removeAllViews();
			
			RelativeLayout adContainer = new RelativeLayout(context);
			adContainer.setBackgroundColor(Color.WHITE);
			
			ImageView nativeAdIcon = new ImageView(context);
			TextView nativeAdTitle = new TextView(context);
			nativeAdTitle.setGravity(Gravity.CENTER_VERTICAL);
			nativeAdTitle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			nativeAdTitle.setTextColor(Color.BLACK);
			TextView nativeAdBody = new TextView(context);
			nativeAdBody.setGravity(Gravity.TOP);
			nativeAdBody.setTextColor(Color.BLACK);
			
			RelativeLayout.LayoutParams adContainerParam;
			RelativeLayout.LayoutParams adIconParam;
			RelativeLayout.LayoutParams adTextParams;
			RelativeLayout.LayoutParams adCallToActionParams;
			
			// Sizes are dp times the screen density. At density 2 the 468 unit is 640 by 100 px on
			// tablets and full width by 120 px on phones. The 110 dp right text margin equals the
			// call-to-action width, so the text ends where the button starts.
			if (AdSize.getBannerSize() == AdBannerSize.ADSIZE_UNIT_468) {
				if(AdSize.isTablet()) {
					adContainerParam = new RelativeLayout.LayoutParams((int)(320 * AdSize.getDensity()), (int)(50 * AdSize.getDensity()));
				}else {
					adContainerParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)(60 * AdSize.getDensity()));
				}
				
				adIconParam = new RelativeLayout.LayoutParams((int)(50 * AdSize.getDensity()), (int)(50 * AdSize.getDensity()));
				adTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				nativeAdTitle.setTextSize(12);
				nativeAdBody.setTextSize(12);
				adTextParams.leftMargin = (int) (48 * AdSize.getDensity());
				adTextParams.rightMargin = (int) (110 * AdSize.getDensity());
				adCallToActionParams = new RelativeLayout.LayoutParams((int)(110 * AdSize.getDensity()), RelativeLayout.LayoutParams.MATCH_PARENT);
			}
			else if(AdSize.getBannerSize() == AdBannerSize.ADSIZE_UNIT_728) {
				if(AdSize.isTablet()) {
					adContainerParam = new RelativeLayout.LayoutParams((int)(400 * AdSize.getDensity()), (int)(72 * AdSize.getDensity()));
				}else {
					adContainerParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)(72 * AdSize.getDensity()));
				}
				
				adIconParam = new RelativeLayout.LayoutParams((int)(72 * AdSize.getDensity()), (int)(72 * AdSize.getDensity()));
				adTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				nativeAdTitle.setTextSize(15);
				nativeAdBody.setTextSize(15);
				adTextParams.leftMargin = (int) (72 * AdSize.getDensity());
				adTextParams.rightMargin = (int) (144 * AdSize.getDensity());
				adCallToActionParams = new RelativeLayout.LayoutParams((int)(144 * AdSize.getDensity()), RelativeLayout.LayoutParams.MATCH_PARENT);
			}
			else {
				if(AdSize.isTablet()) {
					adContainerParam = new RelativeLayout.LayoutParams((int)(320 * AdSize.getDensity()), (int)(50 * AdSize.getDensity()));
				}else {
					adContainerParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)(50 * AdSize.getDensity()));
				}
				
				adIconParam = new RelativeLayout.LayoutParams((int)(50 * AdSize.getDensity()), (int)(50 * AdSize.getDensity()));
				adTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				nativeAdTitle.setTextSize(10);
				nativeAdBody.setTextSize(10);
				adTextParams.leftMargin = (int) (50 * AdSize.getDensity());
				adTextParams.rightMargin = (int) (100 * AdSize.getDensity());
				adCallToActionParams = new RelativeLayout.LayoutParams((int)(100 * AdSize.getDensity()), RelativeLayout.LayoutParams.MATCH_PARENT);
			}
			
			adIconParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// On tablets the icon gets a 2 dp inset on its left, top and bottom sides.
			if(AdSize.isTablet()) {
				adIconParam.setMargins((int) (2 * AdSize.getDensity()), (int) (2 * AdSize.getDensity()), 0, (int) (2 * AdSize.getDensity()));
			}
			
			this.addView(adContainer, adContainerParam);
			
			String adTitleText;
			// When the subtitle is present it takes the bold line in place of the title; the title
			// is used when the subtitle is null or empty.
			if (TextUtils.isEmpty(nativeAd.getAdSubtitle())) {
				adTitleText = nativeAd.getAdTitle();
			} else {
				adTitleText = nativeAd.getAdSubtitle();
			}
			String adBodyText = nativeAd.getAdBody();
			nativeAdTitle.setText(adTitleText);
			nativeAdBody.setText(adBodyText);
			
			
			adContainer.addView(nativeAdIcon, adIconParam);
			
			LinearLayout adMidText = new LinearLayout(context);
			adMidText.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams textNameLayout = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			// Equal weights split the column height between title and body; further down the title
			// is held to one line and the body to two, each cut off with an ellipsis.
			textNameLayout.weight = 1;
			textNameLayout.setMargins((int) (8 * AdSize.getDensity()), (int) (6 * AdSize.getDensity()), 0, 0);
			adMidText.addView(nativeAdTitle, textNameLayout);
			LinearLayout.LayoutParams textBodyLayout = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			textBodyLayout.weight = 1;
			textBodyLayout.setMargins((int) (8 * AdSize.getDensity()), (int) (3 * AdSize.getDensity()), 0, (int) (5 * AdSize.getDensity()));
			adMidText.addView(nativeAdBody, textBodyLayout);
			adContainer.addView(adMidText, adTextParams);
			nativeAdTitle.setLines(1);
			nativeAdTitle.setEllipsize(TruncateAt.END);
			nativeAdBody.setLines(2);
			nativeAdBody.setEllipsize(TruncateAt.END);
			
			
			LinearLayout nativeAdCallToAction = new LinearLayout(context);
			nativeAdCallToAction.setBackgroundColor(Color.parseColor("#65b436"));
			LinearLayout.LayoutParams textCapLayout = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			adCallToActionParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			nativeAdCallToAction.setGravity(Gravity.CENTER);
			TextView callTxt = new TextView(context);
			callTxt.setTextColor(Color.WHITE);
			callTxt.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			callTxt.setText(nativeAd.getAdCallToAction());
			callTxt.setTextSize(17);
			nativeAdCallToAction.addView(callTxt, textCapLayout);
			adContainer.addView(nativeAdCallToAction, adCallToActionParams);
			
			AdImageLoader.loadCachedBackgroundThen(placementId, this.context, nativeAdIcon, nativeAd.getAdIcon().getUrl());
			
			Button adChoicesButton = new Button(this.context);
			AdImageLoader.loadCachedBackgroundThen(placementId, this.context, adChoicesButton, nativeAd.getAdChoicesIcon().getUrl());
			// The ad-choices button is a 15 dp square pinned to the bottom left with a 2 dp
			// margin; its image comes from the ad's ad-choices icon URL.
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int) (15 * AdSize.getDensity()), (int) (15 * AdSize.getDensity()));
			param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			param.setMargins((int) (2 * AdSize.getDensity()), 0, 0, (int) (2 * AdSize.getDensity()));
			adContainer.addView(adChoicesButton, param);
			
			// Hands the white container and its children to the SDK for click handling, while the
			// ad-choices button gets its own listener that opens the ad's choices link.
			nativeAd.registerViewForInteraction(adContainer);
			// The button keeps the ad it shows, even while a refresh replaces the field.
			final NativeAd shownAd = nativeAd;
			adChoicesButton.setOnClickListener(new OnClickListener(){
				 public void onClick(View v){
					 AdLog.log("FBN: Icon", "BannerAD");
					 AdUtils.openLink(context, shownAd.getAdChoicesLinkUrl());
				 }
			});
		}
	}

	/**
	 * Has no effect; the refresh timer keeps running while the host is paused.
	 */
	public void pause() {
		
	}

	public void loadAd() {
		if(!loading) {
			AdLog.log("FBN: Load Ad:" + AdConfig.fbBannerId, "BannerAD");
			loading = true;
			// The timer has no initial delay, so if the first load is still running when it fires,
			// the loading guard ignores that tick; after that it fires every bannerRefreshSeconds,
			// so 30 gives a 30000 ms period.
			if(!refreshScheduled && AdConfig.bannerRefreshSeconds > 0) {
				refreshScheduled = true;
				Timer timer = new Timer();
				timer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						AdManager.runWhenReady(placementId, new Runnable() {
							@Override
							public void run() {
								// A refresh happens only while the view has a parent; a detached
								// view just logs, and the timer keeps firing.
								if (getParent() != null) {
									AdLog.log("FBN: Refresh Ad:" + AdConfig.bannerRefreshSeconds, "BannerAD");
									loadAd();
								} else {
									AdLog.log("FBN: Refresh Ad Failed", "BannerAD");
								}
							}
						});
					}
				}, 0, AdConfig.bannerRefreshSeconds * 1000);
			}
			
			// The field always points at the newest request, which lets onAdLoaded tell a replaced
			// ad from the current one.
			nativeAd = new NativeAd(context, AdConfig.fbBannerId);
			nativeAd.setAdListener(new AdListener() {
				@Override
				public void onError(Ad ad, AdError error) {
					// The error may be null, in which case an empty message is logged.
					AdLog.log("FBN: Load Failed:" + ((error != null) ? error.getErrorMessage() : ""), "BannerAD");
					
					loading = false;
					failCount++;
					// Up to three attempts in a row (the first load and two retries); the counter
					// resets on success and when the third failure is reported, so a later load
					// gets its retries again.
					if(failCount < 3) {
						loadAd();
					}
					else {
						failCount = 0;
						if(listener != null) {
							listener.onFailed(null);
						}
					}
				}
	
				@Override
				public void onAdLoaded(Ad ad) {
					// A late success from an ad that a refresh replaced returns without changing
					// the flags or the layout.
					if (ad != nativeAd) {
						return;
					}
					AdLog.log("FBN: Load Success", "BannerAD");
					adLoaded = true;
					loading = false;
					failCount = 0;
					// The layout is rebuilt before the listener is told, so the listener sees a
					// filled view.
					buildLayout();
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

	public void resume() {
		
	}

	public void setListener(AdCallback listener) {
		this.listener = listener;
	}

	public boolean isAdLoaded() {
		return adLoaded;
	}

	/**
	 * Empties the view and the loaded flag but keeps the ad object and the refresh timer, so a
	 * later refresh can fill the view again.
	 */
	public void clearAd() {
		removeAllViews();
		adLoaded = false;
	}

}
