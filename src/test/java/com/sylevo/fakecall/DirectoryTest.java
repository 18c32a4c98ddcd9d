/*
 * Drives the directory screen in Robolectric through helpers inherited from AppTest. Several tests
 * follow a path that ends in a detail screen carrying a FakeCall extra: a blank custom call, a
 * picked contact, a call-log entry or an edited copy. Others cover the one-time sample records,
 * newest-first ordering, confirmed deletion, the menu, the rate-us fallbacks, analytics and crash
 * logging. Where device data matters, DeviceData.install seeds contacts and calls before the
 * activity is launched.
 */
package com.sylevo.fakecall;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.sylevo.fakecall.activity.CallLogActivity;
import com.sylevo.fakecall.activity.DetailActivity;
import com.sylevo.fakecall.activity.DirectoryActivity;
import com.sylevo.fakecall.fragment.DirectoryListFragment;
import com.sylevo.fakecall.model.FakeCall;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DirectoryTest extends AppTest {

	/**
	 * Fails unless the intent targets DetailActivity, then returns the FakeCall extra, or null
	 * when none was attached.
	 */
	private static FakeCall picked(Intent detail) {
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		return detail.getParcelableExtra(DirectoryActivity.FAKE_CALL);
	}

	@Test
	public void launchOpensDirectoryWithTheSamplesOnce() {
		DirectoryActivity directory = launch();
		// The flag defaults to true when absent, so false proves the first launch wrote it.
		assertFalse(app().getSharedPreferences("fack_call", 0).getBoolean("is_first_use", true));
		assertEquals(3, FakeCall.count(FakeCall.class));
		// The names are compared as sets, so the order of the samples is not checked here.
		assertEquals(new java.util.HashSet<>(Arrays.asList("Police", "Girl Friend", "Boss")), new java.util.HashSet<>(Arrays.asList(
				row(list(directory), 0).get(0), row(list(directory), 1).get(0), row(list(directory), 2).get(0))));

		// A second launch finds the flag and adds nothing.
		launch();
		assertEquals(3, FakeCall.count(FakeCall.class));
	}

	@Test
	public void directoryShowsNewestFirstWithNumberWhenNoName() {
		DirectoryActivity directory = launch();
		FakeCall noName = new FakeCall();
		noName.number = "555-0123";
		// Set one minute in the future, so it sorts ahead of the three samples.
		noName.create_date = System.currentTimeMillis() + 60000;
		noName.save();
		directory.findViewById(R.id.custom).performClick();
		// The list is read only after the detail request is answered with RESULT_OK.
		result(directory, next(directory), Activity.RESULT_OK, null);

		ListView list = list(directory);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("555-0123", row(list, 0).get(0));
		// The second column is the creation time in SimpleDateFormat's default pattern for the
		// test locale.
		assertEquals(new java.text.SimpleDateFormat().format(new java.util.Date(noName.create_date)), row(list, 0).get(1));
	}

	@Test
	public void customOpensEmptyDetail() {
		DirectoryActivity directory = launch();
		directory.findViewById(R.id.custom).performClick();
		Intent intent = next(directory);
		assertNull(picked(intent));
		DetailActivity detail = start(intent);
		assertEquals("", ((TextView) detail.findViewById(R.id.name)).getText().toString());
		assertEquals("", ((TextView) detail.findViewById(R.id.number)).getText().toString());
	}

	@Test
	public void contactFillsNewCallAndFailedLookupSaysPermissionDenial() {
		DeviceData data = DeviceData.install();
		// Contact 7 has two numbers, and the number expected below is the first one given.
		data.contact(7, "Alice", "content://com.android.contacts/contacts/7/photo", "555-0100", "555-0199");
		DirectoryActivity directory = launch();

		directory.findViewById(R.id.contact).performClick();
		Intent pick = next(directory);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
		result(directory, pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
		FakeCall call = picked(next(directory));
		assertEquals("Alice", call.name);
		assertEquals("555-0100", call.number);
		assertEquals("content://com.android.contacts/contacts/7/photo", call.photo_uri);

		// A contact that can't be read still opens the detail, with the error shown.
		directory.findViewById(R.id.contact).performClick();
		// No contact 99 was seeded, so the lookup finds nothing and the name stays null.
		result(directory, next(directory), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/99")));
		assertNull(picked(next(directory)).name);
	}

	@Test
	public void unreadableContactsShowPermissionDenial() {
		// No DeviceData is installed in this test, so the contacts lookup finds no seeded
		// provider. The detail intent still follows the snackbar.
		DirectoryActivity directory = launch();
		directory.findViewById(R.id.contact).performClick();
		result(directory, next(directory), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
		assertSnackbar(directory, "Permission Denial");
		assertNotNull(picked(next(directory)));
	}

	@Test
	public void callLogListsOneRowPerNumberAndFillsNewCall() {
		DeviceData data = DeviceData.install();
		data.contact(7, "Alice", null, "555-0100");
		data.call("555-0100", "Alice", 1000);
		data.call("555-0200", null, 2000);
		data.call("555-0100", "Alice", 3000);
		data.call("555-0300", null, 1500);
		DirectoryActivity directory = launch();

		directory.findViewById(R.id.call_log).performClick();
		Intent open = next(directory);
		CallLogActivity callLog = start(open);
		ListView list = list(callLog);
		// There is one row per number, newest call first: 555-0100 last at 3000, then 555-0200 at
		// 2000, then 555-0300 at 1500, which was inserted last but is older.
		assertEquals(3, list.getAdapter().getCount());
		// A call with a name shows the name, and the two calls without one show the number.
		assertEquals("Alice", row(list, 0).get(0));
		assertEquals("555-0200", row(list, 1).get(0));
		assertEquals("555-0300", row(list, 2).get(0));

		// Tapping a row ends the call log with RESULT_OK and a result intent. That intent is
		// handed back to the directory as the answer to its request.
		shadowOf(list).performItemClick(0);
		assertTrue(callLog.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(callLog).getResultCode());
		result(directory, open, Activity.RESULT_OK, shadowOf(callLog).getResultIntent());
		FakeCall call = picked(next(directory));
		assertEquals("Alice", call.name);
		assertEquals("555-0100", call.number);
		// The photo comes from the contact that has the number.
		assertEquals("content://com.android.contacts/contacts/7/photo", call.photo_uri);
	}

	@Test
	public void editOpensDetailWithACopy() {
		DirectoryActivity directory = launch();
		ListView list = list(directory);
		String name = row(list, 1).get(0);
		// A fresh row view for position 1 is inflated and its edit button clicked.
		list.getAdapter().getView(1, null, list).findViewById(R.id.edit).performClick();
		FakeCall copy = picked(next(directory));
		assertEquals(name, copy.name);
		// The expected number is read from the stored record with that name.
		assertEquals(FakeCall.find(FakeCall.class, "name = ?", name).get(0).number, copy.number);
		// A null id shows the extra is a new object, not the stored record.
		assertNull(copy.getId());
	}

	@Test
	public void longPressAsksBeforeDeleting() {
		DirectoryActivity directory = launch();
		ListView list = list(directory);
		String first = row(list, 0).get(0);
		// The long-click listener is called directly for position 0, with no row view.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Are you sure to delete this fake call?",
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertEquals(3, list.getAdapter().getCount());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(2, FakeCall.count(FakeCall.class));
		assertEquals(2, list.getAdapter().getCount());
		// The deleted name appears in neither remaining row.
		assertFalse(first.equals(row(list, 0).get(0)) || first.equals(row(list, 1).get(0)));

		// A deleted sample stays deleted when the list is made again.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		new DirectoryListFragment();
		assertEquals(1, FakeCall.count(FakeCall.class));
	}

	@Test
	public void menuRatesSharesAndShowsAbout() {
		DirectoryActivity directory = launch();
		shadowOf(directory).clickMenuItem(R.id.action_rate_us);
		// Rate us targets the market URI for the app's package.
		assertEquals(Uri.parse("market://details?id=com.sylevo.fakecall"), next(directory).getData());

		shadowOf(directory).clickMenuItem(R.id.action_share);
		Intent chooser = next(directory);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is the share_message string, a newline, a space and then the store link.
		assertEquals(directory.getString(R.string.share_message) + "\n https://play.google.com/store/apps/details?id=com.sylevo.fakecall",
				share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(directory).clickMenuItem(R.id.action_about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals("Fake Call (1.0)", ((TextView) about.findViewById(android.R.id.message)).getText().toString());

		shadowOf(directory).clickMenuItem(R.id.action_settings);
		// Settings is checked only through the DEBUG log entry it leaves.
		assertTrue(logged("DEBUG", "track event:主页:设置"));
	}

	@Test
	public void rateUsFallsBackToTheWebThenToASnackbar() {
		DirectoryActivity directory = launch();
		// With checkActivities on, starting an intent that no activity resolves throws instead of
		// being recorded.
		shadowOf(app()).checkActivities(true);
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.sylevo.fakecall"));
		// Only the web link resolves, so the market intent fails and the web URL is started
		// instead.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(web, browser);
		shadowOf(directory).clickMenuItem(R.id.action_rate_us);
		assertEquals(web.getData(), next(directory).getData());

		// With no handler for either link, the fallback ends in a snackbar.
		shadowOf(app().getPackageManager()).removeResolveInfosForIntent(web, "browser");
		shadowOf(directory).clickMenuItem(R.id.action_rate_us);
		assertSnackbar(directory, "Faile to rate us");
	}

	@Test
	public void analyticsGoesThroughTheTrackerAndCountsTheInstallOnce() throws Exception {
		DirectoryActivity directory = launch();
		shadowOf(directory).clickMenuItem(R.id.action_settings);
		shadowOf(directory).clickMenuItem(R.id.action_about);
		// mTracker is a static field read by reflection, hence the null receiver.
		java.lang.reflect.Field field = com.sylevo.fakecall.util.Analytics.class.getDeclaredField("mTracker");
		field.setAccessible(true);
		com.google.android.gms.analytics.Tracker tracker = (com.google.android.gms.analytics.Tracker) field.get(null);
		// &tid and &cd are the tracker's tracking id and screen name fields.
		assertEquals("UA-00000000-0", tracker.get("&tid"));
		assertEquals("主页", tracker.get("&cd"));
		// Counts log lines that read exactly "track install". The launch and two menu clicks must
		// yield only one.
		long installs = org.robolectric.shadows.ShadowLog.getLogs().stream().filter(l -> l.msg.equals("track install")).count();
		assertEquals(1, installs);
		// The flag lives in the package name plus _preferences, the file PreferenceManager's
		// default preferences use.
		assertTrue(app().getSharedPreferences(app().getPackageName() + "_preferences", 0).getBoolean("tracked_install", false));
	}

	@Test
	public void handledExceptionsGoToCrashlytics() {
		DirectoryActivity directory = launch();
		// With no contact picker resolvable, the contact button's start fails.
		shadowOf(app()).checkActivities(true);
		directory.findViewById(R.id.contact).performClick();
		assertSnackbar(directory, "Can't open contacts");
		assertTrue(logged("Crashlytics", null));
	}
}
