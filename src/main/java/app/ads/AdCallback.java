package app.ads;

/**
 * Listener of one ad: the ad views report onAdLoaded / onAdFailed, which hand on to onLoaded /
 * onFailed, the calls that the controller overrides.
 */
public abstract class AdCallback {

	public void onLoaded() {
	}

	public void onFailed(AdLoadError error) {
	}

	public void onClosed() {
	}

	/**
	 * Ad views call this. A subclass that overrides it without calling onLoaded keeps the
	 * controller from hearing of the load.
	 */
	public void onAdLoaded() {
		onLoaded();
	}

	public void onAdFailed(AdLoadError error) {
		onFailed(error);
	}
}
