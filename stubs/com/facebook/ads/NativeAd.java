// Stand-in for the Facebook Audience Network SDK, which fails bytecode verification under
// Robolectric: there is no ad server, so every load is answered on the main thread with a plain
// placeholder ad.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

public class NativeAd implements Ad {
	public static class Image {
		private final String url;

		Image(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}
	}

	private AdListener listener;
	private View registeredView;

	public NativeAd(Context context, String placementId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		Placeholder.MAIN.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onAdLoaded(NativeAd.this);
				}
			}
		});
	}

	public String getAdTitle() {
		return "Placeholder ad";
	}

	public String getAdSubtitle() {
		return null;
	}

	public String getAdBody() {
		return "No ad server is reached here.";
	}

	public String getAdCallToAction() {
		return "Open";
	}

	public Image getAdIcon() {
		return new Image("placeholder:icon");
	}

	public Image getAdCoverImage() {
		return new Image("placeholder:cover");
	}

	public Image getAdChoicesIcon() {
		return new Image("placeholder:choices");
	}

	public String getAdChoicesLinkUrl() {
		return "about:blank";
	}

	public void registerViewForInteraction(View view) {
		registeredView = view;
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onAdClicked(NativeAd.this);
				}
			}
		});
	}

	public void unregisterView() {
		if (registeredView != null) {
			registeredView.setOnClickListener(null);
			registeredView = null;
		}
	}

	/**
	 * Stops callbacks to the listener.
	 */
	public void destroy() {
		listener = null;
	}

	/**
	 * Draws the placeholder colour: there is no image to fetch.
	 */
	public static void downloadAndDisplayImage(Image image, ImageView view) {
		view.setImageDrawable(new android.graphics.drawable.ColorDrawable(Color.rgb(0x8b, 0x9d, 0xc3)));
	}
}
