/*
 * Shows a Google Mobile Ads banner whose ad unit comes from the static AdConfig fields, stepping
 * through AdConfig.adUnitIds when loads fail. AdConfig.networkIndex selects the unit: -1 means
 * defaultAdUnitId, and any other value is an index into adUnitIds; because the field is static,
 * every banner shares and advances it. Each failure either moves to the next unit with a fresh
 * AdView or retries the current one, and after the third failure on the final unit the listener
 * gets onAdFailed. The loading flag stops loadAd from starting a second request while one is
 * pending.
 */
package app.ads;

import android.content.Context;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class BannerAdView extends RelativeLayout {
    
    private AdView adView = null;
    private Context context = null;
    private AdCallback listener = null;
    private boolean loaded = false;
    private boolean loading = false;
    
    private int failCount = 0;
    private String placementId = "";
    
    public BannerAdView(String placementId, Context context) {
        super(context);
        this.placementId = placementId;
        this.context = context;
        recreateAdView();
    }
    
    private AdListener createAdListener(){
        
        return new AdListener() {
            
            @Override
            public void onAdFailedToLoad(int code) {
                AdLog.log("AM: Load Failed:" + code, "BannerAD");
                
                loaded = false;
                // loading must be cleared before any retry, or the guard in loadAd would drop the
                // request.
                loading = false;
                
                // Example with three unit ids starting at index 0: the first two failures move to
                // index 1 and then 2, and three more failures at index 2 retry twice and then
                // report, five failures in all; networkIndex stays at 2 afterwards.
                if(AdConfig.networkIndex == -1){
                    failCount ++;
                    if(failCount < 3){
                        loadAd();
                    }else{
                        failCount = 0;
                        if(listener != null) listener.onAdFailed(null);
                    }
                }else{
                    if(AdConfig.networkIndex < AdConfig.adUnitIds.length - 1){
                        AdLog.log("AM: Load Next", "BannerAD");
                        AdConfig.networkIndex ++;
                        // A new AdView is needed because the unit id is set only when the view is
                        // created.
                        recreateAdView();
                        loadAd();
                        
                    }else{
                        failCount ++;
                        if(failCount < 3){
                            loadAd();
                        }else{
                            failCount = 0;
                            if(listener != null) listener.onAdFailed(null);
                        }
                    }
                }
            }
            
            @Override
            public void onAdLoaded() {
                AdLog.log("AM: Load Success", "BannerAD");
                loaded = true;
                loading = false;
                failCount = 0;
                if(listener != null) listener.onAdLoaded();
            }
            
        };
        
    }
    
    private String getCurrentAdUnitId(){
        String unitId;
        if(AdConfig.networkIndex == -1){
            unitId = AdConfig.defaultAdUnitId;
        }else{
            // An empty list also resets the shared index to -1, so later calls go straight to the
            // default unit.
            if(AdConfig.adUnitIds.length == 0){
                AdConfig.networkIndex = -1;
                unitId = AdConfig.defaultAdUnitId;
            }else{
                // An index past the end is clamped to the last id; for example, index 5 with three
                // ids uses adUnitIds[2].
                unitId = 
                        AdConfig.networkIndex <= AdConfig.adUnitIds.length-1
                        ? AdConfig.adUnitIds[AdConfig.networkIndex]
                        : AdConfig.adUnitIds[AdConfig.adUnitIds.length-1];
            }
        }
        
        return unitId;
    }

    /**
     * destroyAd first destroys the old view and removes every child, so only the new AdView is
     * attached. The new view gets its own listener and a size chosen by AdConfig.useSmartBanner.
     */
    private void recreateAdView(){
        destroyAd();
        this.loaded = false;
        this.adView = new AdView(this.context);
        this.adView.setAdUnitId(getCurrentAdUnitId());
        this.adView.setAdSize(AdConfig.useSmartBanner ? AdSize.SMART_BANNER : AdSize.BANNER);
        this.adView.setAdListener(createAdListener());
        this.addView(adView);
    }
    
    /**
     * Ignored while a request is pending; loaded stays false until onAdLoaded sets it.
     */
    public void loadAd(){
        if(!loading){
            AdLog.log("AM: Load Ad:" + getCurrentAdUnitId(), "BannerAD");
            loaded = false;
            loading = true;
            adView.loadAd(AdMediationHelper.createAdRequest());
        }
    }

    public void setListener(AdCallback l) {
        this.listener = l;
    }

    public boolean isAdLoaded() {
        return loaded;
    }
    
    public void pause() {
        if(adView != null)
            adView.pause();
    }

    public void resume() {
        if(adView != null)
            adView.resume();
    }

    /**
     * Removes every child of this layout, not only the ad view.
     */
    public void destroyAd() {
        if(adView != null)
            adView.destroy();
        removeAllViews();
        loaded = false;
    }

}
