/*
 * Wraps one Google Analytics tracker, configured from an XML resource, as a lazily built
 * process-wide singleton. Each public send method calls a private underscore helper that builds
 * the hit and sends it. The event and timing sends first run _trackInstall, which sends a one-time
 * install event the first time any of them is called; screen views skip this check. The Context
 * from the first getInstance call is kept for the life of the instance.
 */
package com.sylevo.fakecall.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sylevo.fakecall.R;

public class Analytics {
	/**
	 * Created by the first getInstance call; later calls ignore their Context argument.
	 */
	private static Analytics instance;
	/**
	 * Static, but assigned only in the private constructor, so it is null until getInstance has
	 * run once.
	 */
	private static Tracker mTracker;
	private Context context;

	private Analytics(Context context) {
		this.context = context;
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this.context);
		// With dry run off, hits are actually sent rather than only processed locally.
		analytics.setDryRun(false);
		mTracker = analytics.newTracker(R.xml.app_tracker);
		mTracker.enableExceptionReporting(true);
		mTracker.enableAdvertisingIdCollection(true);
	}

	/**
	 * Checks once without the lock and again inside it, so only one thread builds the instance.
	 */
	public static Analytics getInstance(Context context) {
		if (instance == null) {
			synchronized (Analytics.class) {
				if (instance == null) {
					instance = new Analytics(context);
				}
			}
		}
		return instance;
	}

	private Tracker getTracker() {
		return mTracker;
	}

	private void _sendScreenView(String screenName) {
		Tracker tracker = getTracker();
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	private void _sendEvent(String category, String action, String label) {
		Tracker tracker = getTracker();
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.build());
	}
	private void _sendEvent(String category, String action) {
		Tracker tracker = getTracker();
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.build());
	}


	private void _trackInstall() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// The flag is written before the event is sent; commit writes synchronously, so a second
		// call straight after finds it set.
		if (!settings.getBoolean("tracked_install", false)) {
			settings.edit().putBoolean("tracked_install", true).commit();
			Log.d("DEBUG", "track install");
			_sendEvent("Statistics", "install");
		}
	}
	public void sendEvent(String category, String action) {
		_trackInstall();
		Log.d("DEBUG", "track event:"+category+":"+action);
		_sendEvent(category, action);
	}

	public void sendEvent(String category, String action, String label) {
		_trackInstall();
		Log.d("DEBUG", "track event:"+category+":"+action+":"+label);
		_sendEvent(category, action, label);
	}

	/**
	 * The only public send that doesn't run the install check.
	 */
	public void sendScreenView(String screenName){
		_sendScreenView(screenName);
	}

	public void sendTimingEvent(String category,String action, long value, String label){
		_trackInstall();
		_sendTimingEvent(category, action, value, label);
	}

	/**
	 * The action goes into the timing variable; the tip controllers pass the value as a duration
	 * in milliseconds.
	 */
	private void _sendTimingEvent(String category,String action, long value, String label){
		Tracker tracker = getTracker();
		tracker.send(new HitBuilders.TimingBuilder()
				.setCategory(category)
				.setVariable(action)
				.setValue(value)
				.setLabel(label)
				.build());
	}
	public void sendTimingEvent(String category,String action, long value){
		_trackInstall();
		_sendTimingEvent(category, action, value);
	}
	private void _sendTimingEvent(String category,String action, long value){
		Tracker tracker = getTracker();
		tracker.send(new HitBuilders.TimingBuilder()
				.setCategory(category)
				.setVariable(action)
				.setValue(value)
				.build());
	}

}
