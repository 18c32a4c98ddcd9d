/*
 * Static helpers for the ad library: which networks each ad kind may use, lookups of the loaded
 * configuration's control maps and of resources by name, integer parsing with a fallback, opening
 * a link, and wrapping a bitmap as a drawable. The control-map lookup and toDrawable both go
 * through GameApplication.getInstance(), so they need the application's onCreate to have run
 * first.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.smartads.plugin.GameApplication;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AdUtils {
	/**
	 * These are fixed allow-lists by ad kind: banners and interstitials accept all three network
	 * keys, while native ads accept only admob and facebook.
	 */
	private static final List<String> BANNER_NETWORKS = Arrays.asList("admob", "facebook", "fbn");
	private static final List<String> NGS_NETWORKS = Arrays.asList("admob", "facebook", "fbn");
	private static final List<String> NATIVE_NETWORKS = Arrays.asList("admob", "facebook");

	/**
	 * The named control map of the loaded configuration; empty when it has none.
	 */
	public static Map<String, String> getControlMap(Context context, String name) {
		// The context argument is not used; the map comes from the application's shared
		// Configuration.
		return GameApplication.getInstance().getConfiguration().getControlMap(name);
	}

	public static boolean isBannerAllowed(String network) {
		return BANNER_NETWORKS.contains(network);
	}

	public static boolean isNgsAllowed(String network) {
		return NGS_NETWORKS.contains(network);
	}

	public static boolean isNativeAllowed(String network) {
		return NATIVE_NETWORKS.contains(network);
	}

	public static int parseIntOrDefault(String value, int defaultValue) {
		// Any failure, including null or text such as "x", yields defaultValue.
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static int getLayoutId(Context context, String name) {
		// getIdentifier returns 0 when no layout of that name exists in the app's package.
		return context.getResources().getIdentifier(name, "layout", context.getPackageName());
	}

	public static int getResId(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}

	public static void openLink(Context context, String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// NEW_TASK lets the view be started from a non-activity context such as the
			// application.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			// A failure, such as no app able to handle the link, is only printed.
			e.printStackTrace();
		}
	}

	public static Drawable toDrawable(Bitmap bitmap) {
		return new BitmapDrawable(GameApplication.getInstance().getResources(), bitmap);
	}
}
