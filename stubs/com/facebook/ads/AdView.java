// Stand-in for the Facebook Audience Network SDK, which fails bytecode verification under
// Robolectric: there is no ad server, so every load is answered on the main thread with a plain
// placeholder ad.
package com.facebook.ads;

import android.content.Context;
import android.util.TypedValue;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {
	private final AdSize size;
	private AdListener listener;

	public AdView(Context context, String placementId, AdSize size) {
		super(context);
		this.size = size;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		Placeholder.MAIN.post(new Runnable() {
			@Override
			public void run() {
				removeAllViews();
				int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size.height, getResources().getDisplayMetrics());
				int width = size.width < 0 ? LayoutParams.MATCH_PARENT
						: (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size.width, getResources().getDisplayMetrics());
				addView(Placeholder.view(getContext(), "Ad"), new LayoutParams(width, height));
				if (listener != null) {
					listener.onAdLoaded(AdView.this);
				}
			}
		});
	}

	public void destroy() {
		removeAllViews();
	}
}
