/*
 * Application base class that exposes itself through a static instance set in onCreate, a shared
 * thread pool for background tasks, and the ad Configuration. Configuration.init reads a raw JSON
 * resource whose top-level keys name maps of string keys to string values. It replaces the stored
 * maps, records the fetch time, marks AdManager configured, then calls applyPending on every
 * registered controller. On any read or parse error it prints the trace and returns early, leaving
 * the configured flag and pending requests untouched.
 */
package com.smartads.plugin;

import android.app.Application;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ads.AdController;
import app.ads.AdManager;

/**
 * Base application of an app that uses the ad library: holds the ad configuration and runs the
 * library's background work.
 */
public class GameApplication extends Application {

	private static GameApplication instance;

	private final Configuration configuration = new Configuration();
	private final ExecutorService executor = Executors.newCachedThreadPool();

	public static GameApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		// The instance is set before super.onCreate so code run from there can already reach
		// getInstance.
		instance = this;
		super.onCreate();
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public void submit(Runnable task) {
		executor.submit(task);
	}

	/**
	 * The control maps of the ads, read from the settings file res/raw/smartads_settings.json.
	 */
	public class Configuration {
		private static final int PLUGIN_VERSION = 11;

		private final Map<String, Map<String, String>> controls = new HashMap<>();
		private long lastFetchTime = 0;

		/**
		 * Loads the settings, stamps the fetch time and replays the ad requests that waited for
		 * them.
		 */
		public void init() {
			try {
				int id = getResources().getIdentifier("smartads_settings", "raw", getPackageName());
				InputStream in = getResources().openRawResource(id);
				// The \\A delimiter makes next() return the whole stream as one string.
				JSONObject settings = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
				in.close();
				controls.clear();
				for (Iterator<String> names = settings.keys(); names.hasNext(); ) {
					String name = names.next();
					JSONObject control = settings.getJSONObject(name);
					Map<String, String> map = new HashMap<>();
					for (Iterator<String> keys = control.keys(); keys.hasNext(); ) {
						String key = keys.next();
						// getString turns non-string JSON values into text, so numbers and
						// booleans are stored as strings.
						map.put(key, control.getString(key));
					}
					controls.put(name, map);
				}
				lastFetchTime = System.currentTimeMillis();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			AdManager.configured = true;
			for (AdController controller : AdManager.controllers.values()) {
				controller.applyPending();
			}
		}

		public Map<String, String> getControlMap(String name) {
			Map<String, String> control = controls.get(name);
			// An absent name yields a new empty map each time, so writes to it are not kept.
			return control != null ? control : new HashMap<String, String>();
		}

		public long getLastFetchTime() {
			return lastFetchTime;
		}

		public int getPluginVersion() {
			return PLUGIN_VERSION;
		}
	}
}
