package com.sylevo.fakecall;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sylevo.fakecall.activity.DirectoryActivity;
import com.sylevo.fakecall.activity.WelcomeActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.ads.AdMediationHelper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app from its launcher under Robolectric; every media source plays for a second.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void host() {
		// Every source reports a duration of 1000 ms and a preparation delay of 0.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Players are recorded in creation order, so tests index them as get(0), get(1) and so on.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// The showing flag is static, so it is cleared so that each test starts with no
		// interstitial.
		AdMediationHelper.clearNgsShowing();
		ShadowLog.clear();
		// The support library queues snackbars in one process-wide manager; an earlier test's
		// snackbar must not hold up this test's.
		try {
			// The static manager is set to null so that no snackbar queued by an earlier test is
			// still held. If the class or field cannot be found, the test fails at once.
			java.lang.reflect.Field manager = Class.forName("android.support.design.widget.SnackbarManager")
					.getDeclaredField("sSnackbarManager");
			manager.setAccessible(true);
			manager.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	protected static void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	/** Starts the launcher activity, lets the splash pass and opens the screen it starts. */
	protected static DirectoryActivity launch() {
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// The splash holds for 1.5 s before it starts the next screen.
		idle(1500);
		return start(shadowOf(welcome).getNextStartedActivity());
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T start(Intent intent) {
		try {
			// The activity is built from the class the intent names, with the intent itself, so it
			// sees the extras.
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			T activity = Robolectric.buildActivity(type, intent).setup().get();
			// Runs what creation and resume posted before the test inspects the screen.
			idle(0);
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	protected static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Hands the started activity's result back to the activity that started it. */
	protected static void result(Activity activity, Intent started, int code, Intent data) {
		shadowOf(activity).receiveResult(started, code, data);
		idle(0);
	}

	/** Waits for a snackbar with the text; one left by an earlier page first makes way for it. */
	protected static void assertSnackbar(Activity activity, String expected) {
		// This allows up to 20 steps of 100 ms, 2 s of looper time in all. A snackbar from an
		// earlier page must be dismissed before the queued one appears.
		for (int i = 0; i < 20; i++) {
			idle(100);
			if (snackbarShows(activity.getWindow().getDecorView(), expected)) {
				return;
			}
		}
		throw new AssertionError("No snackbar: " + expected);
	}

	private static boolean snackbarShows(View view, String expected) {
		if (view.getId() == android.support.design.R.id.snackbar_text) {
			return expected.equals(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (snackbarShows(((ViewGroup) view).getChildAt(i), expected)) {
					return true;
				}
			}
		}
		return false;
	}

	protected static ListView list(Activity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/** The texts of one list row's text views, in layout order. */
	protected static List<String> row(ListView list, int position) {
		List<String> texts = new ArrayList<>();
		// A fresh row view is built from the adapter, so rows that are not laid out can still be
		// read.
		collect(list.getAdapter().getView(position, null, list), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// Visibility is checked only on text views. The children of a hidden group are still
		// collected.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	protected static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// A null text matches any message under the tag.
			if (item.tag.equals(tag) && (text == null || item.msg.contains(text))) {
				return true;
			}
		}
		return false;
	}

	/** A small picture the host's content resolver serves. */
	protected static android.net.Uri photo() {
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		android.net.Uri uri = android.net.Uri.parse("content://photos/1");
		shadowOf(app().getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream(png.toByteArray()));
		return uri;
	}

	protected static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
