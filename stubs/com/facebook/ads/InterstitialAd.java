// Stand-in for the Facebook Audience Network SDK, which fails bytecode verification under
// Robolectric: there is no ad server, so every load is answered on the main thread with a plain
// placeholder ad.
package com.facebook.ads;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;

public class InterstitialAd implements Ad {
	private final Context context;
	private InterstitialAdListener listener;
	private boolean loaded = false;

	public InterstitialAd(Context context, String placementId) {
		this.context = context;
	}

	public void setAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		Placeholder.MAIN.post(new Runnable() {
			@Override
			public void run() {
				loaded = true;
				if (listener != null) {
					listener.onAdLoaded(InterstitialAd.this);
				}
			}
		});
	}

	public boolean isAdLoaded() {
		return loaded;
	}

	/**
	 * Covers the screen with the placeholder until it is tapped.
	 */
	public boolean show() {
		if (!loaded) {
			return false;
		}
		loaded = false;
		final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final View view = Placeholder.view(context, "Ad (tap to close)");
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				windowManager.removeViewImmediate(view);
				if (listener != null) {
					listener.onInterstitialDismissed(InterstitialAd.this);
				}
			}
		});
		windowManager.addView(view, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_TOAST, 0, PixelFormat.OPAQUE));
		if (listener != null) {
			listener.onInterstitialDisplayed(this);
		}
		return true;
	}
}
