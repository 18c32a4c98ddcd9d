/*
 * Prints rather than asserts. The only checks are the exceptions raised when no intent is started,
 * or the list or a row view is missing.
 */
package com.sylevo.fakecall;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sylevo.fakecall.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command of the README: starts the launcher activity, lets the splash pass, follows
 * the intent it starts and prints the directory that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Advances the main-looper clock 1.5 seconds. If the splash starts nothing by then, next
		// is null and the test throws.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		System.out.println("Splash finished: " + welcome.isFinishing() + "; opens " + screen.getSimpleName());

		// Built with the started intent, so the screen sees any extras the splash put in it.
		Activity directory = Robolectric.buildActivity(screen, next).setup().get();
		// Runs the work posted to the main looper within two seconds before the list is read.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		ListView list = (ListView) directory.findViewById(android.R.id.list);
		ListAdapter rows = list.getAdapter();
		System.out.println(directory.getTitle() + ", " + rows.getCount() + " fake calls:");
		for (int i = 0; i < rows.getCount(); i++) {
			// A null convertView asks the adapter for a fresh row at each position.
			View row = rows.getView(i, null, list);
			System.out.println("  " + ((TextView) row.findViewById(R.id.name_number)).getText()
					+ "  created " + ((TextView) row.findViewById(R.id.create_date)).getText());
		}
	}
}
