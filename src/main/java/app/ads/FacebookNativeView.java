/*
 * Shows a Facebook native ad in a layout inflated from resources, in a long or square shape chosen
 * from AdManager.nativeType when the view is built. The constructor sets fixed pixel sizes on the
 * icon, media, text and button, and adds a small ad-choices button. loadAd releases any earlier ad
 * and requests a new one. On success it posts bindAdViews through AdManager.runWhenReady, which
 * fills in the text and images and registers the view for clicks. scaleView lets callers fit the
 * fixed layout box into a target size.
 */
package app.ads;

import android.content.Context;
import android.view.LayoutInflater;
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
import com.smartads.ads.AdNativeType;
import com.smartads.ads.AdSize;

public class FacebookNativeView extends RelativeLayout {
	private NativeAd nativeAd = null;
	private RelativeLayout adContainer = null;
	private AdCallback listener = null;
	private Context context = null;
	private boolean adLoaded = false;
	private boolean loading = false;
	private int failCount = 0;
	private String placementId = "";
	private int targetWidth = 0;
	private int targetHeight = 0;
	/**
	 * The container's fixed size in pixels: 320 by 100 for the long shape and 320 by 217 for the
	 * square one; scaleView uses the same pair as its source box.
	 */
	private int layoutWidth = 0;
	private int layoutHeight = 0;
	private Button adChoicesButton;
	
	public FacebookNativeView(String placementId, Context context) {
		super(context);
		this.placementId = placementId;
		this.context = context;
		
		if (AdManager.nativeType != AdNativeType.SQUARE && AdManager.nativeType != AdNativeType.SQUARE_ROTATION) {
			layoutWidth = 320;
			layoutHeight = 100;
		} else {
			layoutWidth = 320;
			layoutHeight = 217;
		}
		
		int resId;
		if (AdManager.nativeType != AdNativeType.SQUARE && AdManager.nativeType != AdNativeType.SQUARE_ROTATION) {
			resId = AdUtils.getLayoutId(context, "smartads_native_unit_long");
		} else {
			resId = AdUtils.getLayoutId(context, "smartads_native_unit");
		}
		
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		adContainer = (RelativeLayout) inflater.inflate(resId, null);
		
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
		param.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		this.addView(adContainer, param);
		
		// In the square shape the text row and the icon take a fifth of the height and the text
		// column three fifths of the width; with integer division that is 217/5 = 43 px and
		// 320*3/5 = 192 px.
		if (AdManager.nativeType == AdNativeType.SQUARE || AdManager.nativeType == AdNativeType.SQUARE_ROTATION) {
			LinearLayout textRow = (LinearLayout) adContainer.findViewById(AdUtils.getResId(context, "nativeLyTx"));
			LinearLayout.LayoutParams param_textRow = (LinearLayout.LayoutParams)textRow.getLayoutParams();
			param_textRow.height = layoutHeight/5;
			textRow.setLayoutParams(param_textRow);
			
			ImageView img = (ImageView) adContainer.findViewById(AdUtils.getResId(context, "nativeAdIcon"));
			LinearLayout.LayoutParams param_img = (LinearLayout.LayoutParams) img.getLayoutParams();
			param_img.width = layoutHeight/5;
			param_img.height = layoutHeight/5;
			img.setLayoutParams(param_img);
			
			LinearLayout textColumn = (LinearLayout) adContainer.findViewById(AdUtils.getResId(context, "lyTx"));
			LinearLayout.LayoutParams param_textColumn = (LinearLayout.LayoutParams)textColumn.getLayoutParams();
			param_textColumn.width = layoutWidth * 3 / 5;
			textColumn.setLayoutParams(param_textColumn);
		}
		else {
			// The long shape uses fixed pixels: a 77 px square icon, a 148 by 77 media image and
			// an 83 by 77 button, all 77 px tall.
			ImageView img = (ImageView) adContainer.findViewById(AdUtils.getResId(this.context, "nativeAdIcon"));
			LinearLayout.LayoutParams param_img = (LinearLayout.LayoutParams) img.getLayoutParams();
			param_img.width = 77;
			param_img.height = 77;
			img.setLayoutParams(param_img);
			
			ImageView medIcon = (ImageView) adContainer.findViewById(AdUtils.getResId(this.context, "nativeAdMedia"));
			LinearLayout.LayoutParams param_medIcon = (LinearLayout.LayoutParams) medIcon.getLayoutParams();
			param_medIcon.width = 148;
			param_medIcon.height = 77;
			medIcon.setLayoutParams(param_medIcon);
			
			Button btn = (Button) adContainer.findViewById(AdUtils.getResId(this.context, "nativeAdCallToAction"));
			LinearLayout.LayoutParams param_btn = (LinearLayout.LayoutParams) btn.getLayoutParams();
			param_btn.width = 83;
			param_btn.height = 77;
			btn.setLayoutParams(param_btn);
		}
		
		// Created once and reused for every ad; bindAdViews sets its image and click target for
		// each new ad.
		adChoicesButton = new Button(this.context);
		RelativeLayout.LayoutParams adChoicesParam = new RelativeLayout.LayoutParams((int) (5 * AdSize.getDensity()), (int) (5 * AdSize.getDensity()));
		adChoicesParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adChoicesParam.setMargins((int) (2 * AdSize.getDensity()), 0, 0, (int) (2 * AdSize.getDensity()));
		adContainer.addView(adChoicesButton, adChoicesParam);
	}
	
	/**
	 * Reached through the runWhenReady task posted by onAdLoaded; returns at once when there is no
	 * ad object.
	 */
	private void bindAdViews() {
		if(nativeAd != null) {
			// clearAd takes the container off; a new ad puts it back.
			if(adContainer.getParent() == null) {
				addView(adContainer);
			}
			ImageView nativeAdIcon = (ImageView) adContainer.findViewById(AdUtils.getResId(context, "nativeAdIcon"));
			TextView nativeAdTitle = (TextView) adContainer.findViewById(AdUtils.getResId(context, "nativeAdTitle"));
			ImageView nativeAdMedia = (ImageView) adContainer.findViewById(AdUtils.getResId(context, "nativeAdMedia"));
			Button nativeAdCallToAction = (Button) adContainer.findViewById(AdUtils.getResId(context, "nativeAdCallToAction"));
			
			nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
			
			nativeAdTitle.setText(nativeAd.getAdTitle());
			
			// The icon and cover image are downloaded through the SDK helper, while the ad-choices
			// icon goes through AdImageLoader for this placement.
			NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), nativeAdIcon);
			NativeAd.downloadAndDisplayImage(nativeAd.getAdCoverImage(), nativeAdMedia);
			AdImageLoader.loadCachedBackgroundThen(placementId, this.context, adChoicesButton, nativeAd.getAdChoicesIcon().getUrl());
			
			// Registers this whole view, so the SDK handles clicks anywhere in it.
			nativeAd.registerViewForInteraction(this);
			// The button keeps the ad it shows, even while a reload replaces the field.
			final NativeAd shownAd = nativeAd;
			adChoicesButton.setOnClickListener(new OnClickListener(){
				 public void onClick(View v){
					 AdLog.log("FB: Icon", "GameAD");
					 AdUtils.openLink(context, shownAd.getAdChoicesLinkUrl());
				 }
			});
		}
	}

	public void pause() {
		
	}

	public void loadAd(final int targetWidth, final int targetHeight) {
		if(!loading) {
			AdLog.log("FB: Load Ad:" + AdConfig.fbNativeId, "NativeAD");
			
			// The size is stored only so that retries after a failure can reuse it.
			this.targetWidth = targetWidth;
			this.targetHeight = targetHeight;
			adLoaded = false;
			loading = true;
			
			// The ad that this load replaces is let go.
			if(nativeAd != null) {
				nativeAd.unregisterView();
				nativeAd.destroy();
			}
			nativeAd = new NativeAd(context, AdConfig.fbNativeId);
			nativeAd.setAdListener(new AdListener() {
				@Override
				public void onError(Ad ad, AdError error) {
					AdLog.log("FB: Load Failed!" + "Code=" + error.getErrorCode() + " Mes=" + error.getErrorMessage(), "NativeAD:");
					adLoaded = false;
					loading = false;
					
					failCount++;
					if(failCount < 3) {
						// Retries use the stored size; loading was cleared just above, so the call
						// is not blocked. Three failures in a row reach the listener, and a later
						// load starts the count again.
						loadAd(FacebookNativeView.this.targetWidth, FacebookNativeView.this.targetHeight);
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
					// A success from an ad that a later load replaced is ignored.
					if (nativeAd != ad) {
						return;
					}
					AdLog.log("FB: Load Success", "NativeAD");
					adLoaded = true;
					loading = false;
					failCount = 0;

					// Binding is posted, while the listener is called straight away, so the
					// listener may run before the views are filled.
					AdManager.runWhenReady(placementId, new Runnable() {
						@Override
						public void run() {
							bindAdViews();
						}
					});
					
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

	// Scales the given view so the layout fits the target box keeping its aspect ratio
	public void scaleView(int targetWidth, int targetHeight, View view) {
		// The two scales always come out equal, keeping the aspect ratio. For the long layout
		// (ratio 3.2) and a 640 by 100 target (ratio 6.4), the height limits and both scales are
		// 100/100 = 1. For a 160 by 200 target the width limits: 160/320 = 0.5 and (160/3.2)/100 =
		// 0.5.
		float widthHeightRatio = layoutWidth * 1.0f / (layoutHeight * 1.0f);
		float widthHeightRatioTarget = targetWidth * 1.0f / (targetHeight * 1.0f);
		float scaleX;
		float scaleY;
		
		if(widthHeightRatio < widthHeightRatioTarget) {
			scaleX = (widthHeightRatio * targetHeight*1.0f) / layoutWidth;
			scaleY = (targetHeight * 1.0f) / layoutHeight;
		}
		else {
			scaleX = (targetWidth * 1.0f) / layoutWidth;
			scaleY = (targetWidth*1.0f/widthHeightRatio) / layoutHeight;
		}
		
		// The scale applies to the passed view around its pivot, which by default is the view's
		// centre.
		view.setScaleX(scaleX);
		view.setScaleY(scaleY);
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
	 * Removes every child, including the container and its ad-choices button, and releases the
	 * current ad.
	 */
	public void clearAd() {
		removeAllViews();
		adLoaded = false;
		if(nativeAd != null) {
			nativeAd.unregisterView();
			nativeAd.destroy();
		}
	}
}
