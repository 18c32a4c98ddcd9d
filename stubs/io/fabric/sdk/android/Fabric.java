// Stand-in for Fabric, which no registry serves: it starts the given kits, and the Crashlytics
// stand-in needs no start.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
	public static void with(Context context, Object... kits) {
	}
}
