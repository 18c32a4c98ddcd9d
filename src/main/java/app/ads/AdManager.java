package app.ads;

import com.smartads.ads.AdNativeType;
import com.smartads.ads.AdType;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one AdController per placement (page name) and the library-wide switches.
 */
public class AdManager {

	public interface Listener {
		void onReceiveAd(String placement, AdType type);

		void onAdClosed(String placement, AdType type);
	}

	/**
	 * Keyed by page name. Plugins.onEnter puts a new controller, replacing the one of a page that
	 * enters again.
	 */
	public static final Map<String, AdController> controllers = new HashMap<>();
	public static boolean configured = false;
	public static Listener listener = null;
	public static boolean debugMode = false;
	public static boolean scaleBanners = false;
	public static AdNativeType nativeType = AdNativeType.SQUARE;

	/**
	 * Runs the task on the main thread of the placement's controller, once it has been inited.
	 */
	public static void runWhenReady(String placement, Runnable task) {
		// A placement with no controller drops the task, so nothing posted for a page runs before
		// its onEnter.
		AdController controller = controllers.get(placement);
		if (controller != null) {
			controller.postToMainThread(task);
		}
	}

	public static void runForPlacement(String placement, Runnable task) {
		runWhenReady(placement, task);
	}
}
