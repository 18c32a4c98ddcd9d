/*
 * Shows a Facebook Audience Network banner for AdConfig.facebookPlacementId inside a
 * RelativeLayout, sized from the imported AdSize helper and AdManager.scaleBanners. Load requests
 * go through AdManager.runForPlacement with this view's placementId, and the listener retries
 * failed loads before reporting onAdFailed. There is no list of fallback ids, so every retry uses
 * the same Facebook placement.
 */
package app.ads;

import android.content.Context;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;
import com.smartads.ads.AdSize;

public class FacebookBannerView extends RelativeLayout {
    
    private AdView adView = null;
    private AdCallback listener = null;
    private boolean loaded = false;
    private boolean loading = false;
    
    private int failCount = 0;
    private String placementId = "";
    
    public FacebookBannerView(String placementId, Context context) {
        super(context);
        this.placementId = placementId;
        // There are three size cases. Without scaling on a 728-unit screen, the height-90 banner
        // is used. With scaling, a 320x50 ad sits in a box multiplied by AdSize.getScale() and
        // truncated to int; for example, a scale of 1.5 gives a 480x75 box. In every other case, a
        // plain 320x50 banner is added with default layout.
        if(!AdManager.scaleBanners && AdSize.getBannerSize() == AdSize.AdBannerSize.ADSIZE_UNIT_728){
        	adView = new AdView(context, AdConfig.facebookPlacementId, com.facebook.ads.AdSize.BANNER_HEIGHT_90);
        	addView(adView);
        }else if(AdManager.scaleBanners){
        	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(320*AdSize.getScale()),(int)(50*AdSize.getScale()));
        	adView = new AdView(context, AdConfig.facebookPlacementId, com.facebook.ads.AdSize.BANNER_320_50);
    		addView(adView, lp);
        }else{
        	adView = new AdView(context, AdConfig.facebookPlacementId, com.facebook.ads.AdSize.BANNER_320_50);
        	addView(adView);
        }
        
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                AdLog.log("FB: Load Success", "BannerAD");
                loaded = true;
                loading = false;
                failCount = 0;
                if(listener != null) listener.onAdLoaded();
            }

            @Override
            public void onError(Ad ad, AdError error) {
                AdLog.log("FB: Load Failed:" + (error != null ? error.getErrorMessage() : ""), "BannerAD");
                loaded = false;
                loading = false;
                failCount ++;
                // failCount 1 and 2 trigger a reload; the 3rd failure reports onAdFailed. A
                // success or the report resets the count.
                if(failCount < 3){
                    loadAd();
                }else{
                    failCount = 0;
                    if(listener != null) listener.onAdFailed(null);
                }
                
            }
        });
        
    }
    
    /**
     * loading is set before the deferred request runs, so calls made in between are ignored; an
     * exception from adView.loadAd is only printed.
     */
    public void loadAd(){
        if(!loading){
            AdLog.log("FB: Load Ad:" + AdConfig.facebookPlacementId, "BannerAD");
            loaded = false;
            loading = true;
            AdManager.runForPlacement(placementId, new Runnable() {
				
				@Override
				public void run() {
					try {
						adView.loadAd();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
        }
    }

    public void setListener(AdCallback l) {
        this.listener = l;
    }

    public boolean isAdLoaded() {
        return loaded;
    }
    
    /**
     * The Facebook AdView gets no lifecycle calls from this class other than destroy.
     */
    public void pause() {
        // no op
    }

    public void resume() {
    	// no op

    }

    /**
     * Destroys the Facebook view and removes every child of this layout; the adView field keeps
     * its reference.
     */
    public void destroyAd() {
        if(adView != null)
            adView.destroy();
        removeAllViews();
        loaded = false;
    }

}
