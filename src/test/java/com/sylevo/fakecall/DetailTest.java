/*
 * Robolectric tests of the custom-call detail page, which the directory's "custom" button opens:
 * the checks made before scheduling and the photo, contact, ringtone and voice pickers. Each
 * picker is reached by tapping its button, taking the intent the page started with next() and
 * handing a result back with result(). DeviceData.install() seeds contacts and ringtones, and the
 * players list from AppTest lets the tests check that a picker previews the tapped sound.
 */
package com.sylevo.fakecall;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sylevo.fakecall.activity.DetailActivity;
import com.sylevo.fakecall.activity.DirectoryActivity;
import com.sylevo.fakecall.activity.RingtoneActivity;
import com.sylevo.fakecall.activity.ScheduleActivity;
import com.sylevo.fakecall.activity.VoiceActivity;
import com.sylevo.fakecall.model.FakeCall;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetailTest extends AppTest {

	private DetailActivity detail() {
		DirectoryActivity directory = launch();
		directory.findViewById(R.id.custom).performClick();
		return start(next(directory));
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void scheduleChecksNumberAndRingtoneThenOpensSchedule() {
		DetailActivity detail = detail();
		// The phone number is checked before the ringtone: with no number the page shows its
		// snackbar and starts nothing.
		detail.findViewById(R.id.select_schedule).performClick();
		assertSnackbar(detail, "Please input phone number");
		assertNull(next(detail));

		type(detail, R.id.name, "Mum");
		type(detail, R.id.number, "555-0142");
		// Tapping the vibrate control sets is_viberate to 1 in the FakeCall that is passed on.
		detail.findViewById(R.id.virate).performClick();
		detail.findViewById(R.id.select_schedule).performClick();
		assertSnackbar(detail, "Please select a ringtone");
		assertNull(next(detail));

		Uri ring = DeviceData.install().ringtone("Marimba");
		detail.findViewById(R.id.select_ringtone).performClick();
		// The ringtone comes back as the result intent's data Uri, as the real picker returns it.
		result(detail, next(detail), Activity.RESULT_OK, new Intent().setData(ring));
		detail.findViewById(R.id.select_schedule).performClick();
		Intent schedule = next(detail);
		assertEquals(ScheduleActivity.class.getName(), schedule.getComponent().getClassName());
		// The schedule page receives the whole FakeCall as a parcel under
		// DirectoryActivity.FAKE_CALL.
		FakeCall call = schedule.getParcelableExtra(DirectoryActivity.FAKE_CALL);
		assertEquals("Mum", call.name);
		assertEquals("555-0142", call.number);
		assertEquals(1, call.is_viberate);
		assertEquals(ring.toString(), call.ring_tone_uri);

		// A saved schedule closes the detail with OK, so the directory reloads.
		result(detail, schedule, Activity.RESULT_OK, null);
		// An OK from the schedule page finishes the detail page with OK, which the directory
		// relies on to reload.
		assertTrue(detail.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
	}

	@Test
	public void photoIsPickedAndDeleted() {
		DetailActivity detail = detail();
		View defaultPhoto = detail.findViewById(R.id.default_photo);
		View selectPhoto = detail.findViewById(R.id.select_photo);
		defaultPhoto.performClick();
		Intent pick = next(detail);
		// The photo is asked for with ACTION_OPEN_DOCUMENT, and the result grants read access to
		// the picked Uri.
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		result(detail, pick, Activity.RESULT_OK, new Intent().setData(photo())
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
		// A picked photo hides the default image and shows the picked one; delete switches them
		// back.
		assertEquals(View.GONE, defaultPhoto.getVisibility());
		assertEquals(View.VISIBLE, selectPhoto.getVisibility());

		detail.findViewById(R.id.delete_photo).performClick();
		assertEquals(View.VISIBLE, defaultPhoto.getVisibility());
		assertEquals(View.GONE, selectPhoto.getVisibility());
	}

	@Test
	public void contactFillsNameAndNumber() {
		DeviceData.install().contact(3, "Bob", null, "555-0177");
		DetailActivity detail = detail();
		detail.findViewById(R.id.open_contact).performClick();
		// The result Uri names contact 3, which DeviceData seeded with Bob's name and number.
		result(detail, next(detail), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/3")));
		assertEquals("Bob", text(detail, R.id.name));
		assertEquals("555-0177", text(detail, R.id.number));
	}

	@Test
	public void ringtonePickerPlaysAndReturnsTheTappedRingtone() {
		DeviceData data = DeviceData.install();
		data.ringtone("Marimba");
		Uri xylophone = data.ringtone("Xylophone");
		DetailActivity detail = detail();
		detail.findViewById(R.id.select_ringtone).performClick();
		Intent open = next(detail);
		RingtoneActivity picker = start(open);
		ListView list = list(picker);
		// Both seeded ringtones are listed in the order they were added, and select stays disabled
		// until one is tapped.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Xylophone", list.getAdapter().getItem(1));
		assertFalse(picker.findViewById(R.id.select_ringtone).isEnabled());

		shadowOf(list).performItemClick(1);
		// Tapping a row starts the newest media player to preview it; select then returns that
		// ringtone's Uri.
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
		picker.findViewById(R.id.select_ringtone).performClick();
		Intent chosen = shadowOf(picker).getResultIntent();
		assertEquals(xylophone, chosen.getData());

		result(detail, open, Activity.RESULT_OK, chosen);
		assertEquals("Xylophone", text(detail, R.id.select_ringtone));
	}

	@Test
	public void unknownRingtoneFallsBackToTheDefault() {
		DeviceData.install().ringtone("Marimba");
		DetailActivity detail = detail();
		detail.findViewById(R.id.select_ringtone).performClick();
		// Id 99 matches no seeded ringtone, so the page falls back to the default label and shows
		// the failure snackbar, whose text is spelled as the app has it.
		result(detail, next(detail), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/internal/audio/media/99")));
		assertEquals(detail.getString(R.string.default_ringtong), text(detail, R.id.select_ringtone));
		assertSnackbar(detail, "Failed to select ringtong, default ringtone is used");
	}

	@Test
	public void voicePickerPlaysReturnsAndClearsTheVoice() throws Exception {
		// An empty hello.mp3 in the app's folder on external storage is the only voice file the
		// picker should list.
		File folder = new File(Environment.getExternalStorageDirectory(), "com.sylevo.fakecall");
		folder.mkdirs();
		File voice = new File(folder, "hello.mp3");
		new java.io.FileOutputStream(voice).close();

		DetailActivity detail = detail();
		detail.findViewById(R.id.select_voice).performClick();
		Intent open = next(detail);
		VoiceActivity picker = start(open);
		ListView list = list(picker);
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
		picker.findViewById(R.id.select_voice).performClick();
		// The picker returns the file's Uri, and the detail page then shows its file name.
		assertEquals(Uri.fromFile(voice), shadowOf(picker).getResultIntent().getData());
		result(detail, open, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals("hello.mp3", text(detail, R.id.select_voice));

		detail.findViewById(R.id.select_voice).performClick();
		VoiceActivity again = start(next(detail));
		// Clear voice still finishes with OK; the intent it returns leaves the voice button's text
		// empty.
		again.findViewById(R.id.clear_voice).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
		result(detail, open, Activity.RESULT_OK, shadowOf(again).getResultIntent());
		assertEquals("", ((Button) detail.findViewById(R.id.select_voice)).getText().toString());
	}
}
