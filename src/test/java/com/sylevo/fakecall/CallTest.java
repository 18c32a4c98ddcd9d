/*
 * Robolectric tests of the fake-call flow: picking a delay on the schedule page, saving the
 * FakeCall, starting MyService, the service opening OnCallActivity once the delay has passed, the
 * ring screen's answer and decline paths, and the floating tips shown around real phone calls.
 * Results are read back from the newest FakeCall row and from the "fack_call" shared preferences.
 * idle() moves the main looper's clock, so delays of seconds or minutes pass without real waiting.
 * Tips are found as views added to the shadow window manager, and the newest one is last.
 */
package com.sylevo.fakecall;

import android.Manifest;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sylevo.fakecall.activity.DirectoryActivity;
import com.sylevo.fakecall.activity.OnCallActivity;
import com.sylevo.fakecall.activity.ScheduleActivity;
import com.sylevo.fakecall.model.FakeCall;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CallTest extends AppTest {

	/**
	 * Set by schedule() so that a test can open another directory row or hand the schedule's
	 * result back to the directory.
	 */
	private DirectoryActivity directory;
	private Intent openSchedule;

	/**
	 * Opens the schedule for the directory's first row and keeps its intent, which result() needs
	 * later to deliver RESULT_OK.
	 */
	private ScheduleActivity schedule() {
		directory = launch();
		shadowOf(list(directory)).performItemClick(0);
		openSchedule = next(directory);
		return start(openSchedule);
	}

	private static FakeCall newest() {
		// Orders by ID, newest first, with limit "1"; get(0) throws if no call has been saved.
		return FakeCall.find(FakeCall.class, null, null, null, "ID DESC", "1").get(0);
	}

	private static SharedPreferences prefs() {
		// The preference file name is spelled as the app uses it.
		return app().getSharedPreferences("fack_call", Context.MODE_PRIVATE);
	}

	@Test
	public void scheduleSavesTheCallStartsTheServiceAndTheDirectoryReloads() {
		ScheduleActivity schedule = schedule();
		String name = row(list(directory), 0).get(0);
		ListView list = list(schedule);
		// Six delay choices are listed, and the schedule button stays disabled until one is
		// tapped.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("In 5 seconds", row(list, 0).get(0));
		assertFalse(schedule.findViewById(R.id.select_schedule).isEnabled());

		shadowOf(list).performItemClick(0);
		schedule.findViewById(R.id.select_schedule).performClick();
		assertTrue(schedule.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(schedule).getResultCode());
		FakeCall saved = newest();
		assertEquals(name, saved.name);
		// Row 0 means 5 s, so call_time lies 5000 ms after create_date, and "time" stores the 5.
		assertEquals(5000, saved.call_time - saved.create_date);
		assertEquals(5, prefs().getInt("time", 0));
		assertEquals(name, prefs().getString("contact_name", null));
		assertEquals((long) saved.getId(), prefs().getLong("id", 0));
		assertNotNull(prefs().getString("ring_tone_uri", null));
		// The save must also start MyService; a later test builds that service from this intent.
		assertEquals(MyService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

		result(directory, openSchedule, Activity.RESULT_OK, null);
		// Handing RESULT_OK back makes the directory reload its list, which then holds 4 rows.
		assertEquals(4, list(directory).getAdapter().getCount());
	}

	@Test
	public void customTimeIsAnAbsoluteTimeAndAPastOneHasExpired() {
		ScheduleActivity schedule = schedule();
		ListView list = list(schedule);
		Calendar now = Calendar.getInstance();
		// In the first two minutes after midnight, now minus two minutes falls on the day before;
		// the test then picks 00:00 instead, which is still not in the future. For example, at
		// 00:01 it picks 00:00 rather than 23:59.
		boolean pastMidnight = now.get(Calendar.HOUR_OF_DAY) == 0 && now.get(Calendar.MINUTE) < 2;
		// Row 5 is the custom-time row; tapping it opens the time picker read on the next line.
		list.performItemClick(list.getAdapter().getView(5, null, list), 5, 0);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		Calendar past = (Calendar) now.clone();
		past.add(Calendar.MINUTE, -2);
		picker.updateTime(pastMidnight ? 0 : past.get(Calendar.HOUR_OF_DAY), pastMidnight ? 0 : past.get(Calendar.MINUTE));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A time that has passed gives the "Time expired!" snackbar and leaves the schedule button
		// disabled.
		assertSnackbar(schedule, "Time expired!");
		assertFalse(schedule.findViewById(R.id.select_schedule).isEnabled());

		Calendar later = Calendar.getInstance();
		later.add(Calendar.MINUTE, 3);
		// This part runs only when three minutes later is still today; near midnight the picked
		// time would wrap to the early morning and be treated as past.
		if (later.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
			list.performItemClick(list.getAdapter().getView(5, null, list), 5, 0);
			picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
			picker.updateTime(later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE));
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle(0);
			// Once a time is picked, the custom row shows two texts.
			assertEquals(2, row(list, 5).size());
			schedule.findViewById(R.id.select_schedule).performClick();
			FakeCall saved = newest();
			assertEquals(later.get(Calendar.MINUTE), minuteOf(saved.call_time));
			// The picker drops seconds, so a pick three minutes ahead is at least two minutes
			// away: at 10:15:40 it picks 10:18, 140 s later. A gap over 60 s shows that an
			// absolute time was saved, not a short delay.
			assertTrue(saved.call_time > saved.create_date + 60000);
		}
	}

	private static int minuteOf(long millis) {
		// Reads the minute in the default time zone, the same zone the picker used.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return c.get(Calendar.MINUTE);
	}

	@Test
	public void serviceOpensTheCallScreenWhenTheDelayHasPassed() {
		ScheduleActivity schedule = schedule();
		shadowOf(list(schedule)).performItemClick(1);
		schedule.findViewById(R.id.select_schedule).performClick();
		// Runs the service with the intent the save started, as start id 1.
		Robolectric.buildService(MyService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
		// Row 1 rings after 10 s: nothing has started at 9.9 s, and the call screen starts after
		// 100 ms more.
		idle(9900);
		assertNull(shadowOf(app()).getNextStartedActivity());
		idle(100);
		Intent call = shadowOf(app()).getNextStartedActivity();
		assertEquals(OnCallActivity.class.getName(), call.getComponent().getClassName());
		// The service starts the activity from a non-activity context, which Android allows only
		// with FLAG_ACTIVITY_NEW_TASK.
		assertTrue((call.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void aSecondScheduleReplacesTheRingStillPending() {
		ScheduleActivity first = schedule();
		shadowOf(list(first)).performItemClick(4);
		first.findViewById(R.id.select_schedule).performClick();
		ServiceController<MyService> service = Robolectric.buildService(MyService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
		shadowOf(list(directory)).performItemClick(1);
		ScheduleActivity second = start(next(directory));
		shadowOf(list(second)).performItemClick(1);
		second.findViewById(R.id.select_schedule).performClick();
		// The second schedule reaches the same service as start id 2, while the first call is
		// still pending.
		service.startCommand(0, 2);
		idle(9900);
		assertNull(shadowOf(app()).getNextStartedActivity());
		idle(100);
		assertEquals(OnCallActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		// No second call starts in a further five minutes, so the first pending ring was replaced
		// rather than kept.
		idle(300000);
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	private OnCallActivity ring() {
		// Writes the values the ring screen reads; commit() writes them before the activity is
		// built, and the photo is one the content resolver serves.
		prefs().edit().putString("contact_name", "Boss").putString("contact_number", "555-555-555")
				.putString("photo_uri", photo().toString())
				.putString("ring_tone_uri", "content://media/internal/audio/media/1")
				.putString("voice_uri", "file:///sdcard/com.sylevo.fakecall/hello.mp3")
				.putBoolean("is_vibrate", true).commit();
		return Robolectric.buildActivity(OnCallActivity.class).setup().get();
	}

	private Vibrator vibrator() {
		return (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Test
	public void answeredCallShowsTimerAndPlaysTheVoiceUntilHangUp() {
		OnCallActivity call = ring();
		assertEquals("Boss", ((TextView) call.findViewById(R.id.tv_contact)).getText().toString());
		assertEquals("555-555-555", ((TextView) call.findViewById(R.id.tv_number)).getText().toString());
		// players.get(0) is the ring: it is playing and the phone vibrates while the call screen
		// is up.
		assertEquals(1, ((ViewGroup) call.findViewById(R.id.ll_drop_area)).getChildCount());
		assertEquals(State.STARTED, players.get(0).getState());
		assertTrue(shadowOf(vibrator()).isVibrating());

		// Answering releases the ring player (END), stops the vibration, shows the answer area and
		// starts a second player for the voice.
		call.findViewById(R.id.bt_answer).performClick();
		View answerArea = call.findViewById(R.id.ll_answer_area);
		assertEquals(View.VISIBLE, answerArea.getVisibility());
		assertEquals(View.INVISIBLE, call.findViewById(R.id.ll_prepare_call_area).getVisibility());
		assertEquals(State.END, players.get(0).getState());
		assertFalse(shadowOf(vibrator()).isVibrating());
		assertEquals(State.STARTED, players.get(1).getState());
		// One idle at once and two of one second each bring the call timer to "00:03".
		idle(0);
		idle(1000);
		idle(1000);
		assertEquals("00:03", ((TextView) call.findViewById(R.id.jishi)).getText().toString());

		((ViewGroup) answerArea).getChildAt(0).performClick();
		assertTrue(call.isFinishing());
		assertEquals(State.STOPPED, players.get(1).getState());
	}

	@Test
	public void declinedCallStopsRingAndVibration() {
		OnCallActivity call = ring();
		call.findViewById(R.id.bt_decline).performClick();
		assertTrue(call.isFinishing());
		// Declining stops the ring player rather than releasing it, and stops the vibration.
		assertEquals(State.STOPPED, players.get(0).getState());
		assertFalse(shadowOf(vibrator()).isVibrating());
	}

	// ===== Call tips =====

	private static List<View> tips() {
		return ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(
				app().getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	/**
	 * The newest tip is the last view added to the window manager.
	 */
	private static View tip() {
		List<View> views = tips();
		return views.get(views.size() - 1);
	}

	private static String tipName() {
		return ((TextView) tip().findViewById(R.id.name)).getText().toString();
	}

	private static void phoneState(int state, String number) {
		// Sets the shadow call state, then broadcasts the change with an "incoming_number" extra,
		// and idles so the broadcast is delivered.
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("incoming_number", number));
		idle(0);
	}

	@Test
	public void outgoingCallShowsCallingTipThenHangOffTip() {
		// READ_PHONE_STATE is granted before any call broadcast is sent.
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		DeviceData data = DeviceData.install();
		// The outgoing number matches contact 5, so the tip shows the contact's name, Carol, and
		// offers a save button.
		data.contact(5, "Carol", null, "555-0111");
		int before = tips().size();
		app().sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "555-0111"));
		idle(0);
		assertEquals(before + 1, tips().size());
		assertEquals("Carol", tipName());
		assertNotNull(tip().findViewById(R.id.save));

		// The phone-state broadcasts of an outgoing call carry no number.
		phoneState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		phoneState(TelephonyManager.CALL_STATE_IDLE, null);
		// The count is unchanged after the call ends, so the calling tip was swapped for a
		// hang-off tip that offers edit.
		assertEquals(before + 1, tips().size());
		assertNotNull(tip().findViewById(R.id.edit));
		tip().findViewById(R.id.edit).performClick();
		Intent edit = shadowOf(app()).getNextStartedActivity();
		assertEquals(DirectoryActivity.class.getName(), edit.getComponent().getClassName());
		// Edit opens the directory with a FakeCall parcel for Carol and removes the tip.
		assertEquals("Carol", ((FakeCall) edit.getParcelableExtra(DirectoryActivity.FAKE_CALL)).name);
		assertEquals(before, tips().size());
		// Every cursor opened on the device data must have been closed by now.
		assertTrue(data.cursorsClosed());
	}

	@Test
	public void incomingCallTipSavesTheCallerAndHangOffTipOpensTheApp() {
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		int before = tips().size();
		// Ringing alone shows no tip; going off-hook adds one, named by the number because no
		// contact matches it.
		phoneState(TelephonyManager.CALL_STATE_RINGING, "555-0222");
		assertEquals(before, tips().size());
		phoneState(TelephonyManager.CALL_STATE_OFFHOOK, "555-0222");
		assertEquals(before + 1, tips().size());
		assertEquals("555-0222", tipName());

		// Save removes the tip, stores the caller as a new FakeCall and records its id under
		// "id_in_tip".
		tip().findViewById(R.id.save).performClick();
		assertEquals(before, tips().size());
		FakeCall saved = newest();
		assertEquals("555-0222", saved.number);
		assertEquals((long) saved.getId(), prefs().getLong("id_in_tip", -1));

		// The idle state resets "id_in_tip" to -1 and shows a hang-off tip whose open button
		// starts the directory and removes the tip.
		phoneState(TelephonyManager.CALL_STATE_IDLE, "555-0222");
		assertEquals(-1, prefs().getLong("id_in_tip", -1));
		tip().findViewById(R.id.open).performClick();
		assertEquals(DirectoryActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertEquals(before, tips().size());

		// A state change without a number shows nothing.
		phoneState(TelephonyManager.CALL_STATE_IDLE, null);
		assertEquals(before, tips().size());
	}
}
