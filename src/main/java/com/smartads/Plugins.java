package com.smartads;

import android.content.Context;
import android.view.View;

import app.ads.AdController;
import app.ads.AdManager;

/**
 * The app's entry to the ad library: each call goes to the AdController of that page name.
 */
public class Plugins {

	/**
	 * Starts a new controller for the page; its init loads the ad configuration.
	 */
	public static void onEnter(String name, Context context) {
		AdController controller = new AdController(true);
		// Registered before init, so anything init posts through AdManager for this page finds
		// this controller.
		AdManager.controllers.put(name, controller);
		controller.init(context, name);
	}

	public static void initNgsAd(String name) {
		// Throws NullPointerException when onEnter was not called for this name first. The same
		// holds for each call below.
		AdManager.controllers.get(name).loadInterstitialsIfReady();
	}

	public static void loadNewNgsAd(String name) {
		AdManager.controllers.get(name).loadInterstitialsIfReady();
	}

	/**
	 * showType -1 shows a loaded interstitial at once; 0 and 1 follow the ngsorder strategy.
	 */
	public static void adNgs(String name, int showType) {
		AdManager.controllers.get(name).loadGameAd(showType);
	}

	public static void initBannerAd(String name) {
		AdManager.controllers.get(name).createBannerContainer();
	}

	public static void loadNewBannerAd(String name) {
		AdManager.controllers.get(name).startBannerAds();
	}

	/**
	 * Takes the banner container from the page that showed it last, for the caller to add.
	 */
	public static View adBanner(String name) {
		// The view leaves its previous parent, so the caller must add it to a layout itself.
		return AdManager.controllers.get(name).detachBannerView();
	}
}
