/*
 * Lets the user choose when a fake call should ring, either as a preset delay from the schedule
 * fragment or as a clock time from a time picker, and then saves the call and starts the service.
 * The fragment reports each choice through onSelectSchedule into mTime and mIndex, and choosing
 * the last entry of R.array.schedule_seconds opens a TimePickerDialog. onTimeSet replaces mTime
 * with an absolute millisecond time, and onDismiss either rejects a time that is not in the future
 * or passes it back to the fragment. Confirming runs finishBack, which saves the call before
 * mirroring it into the "fack_call" preferences and starting MyService, since the preferences need
 * the saved id and call_time.
 */
package com.sylevo.fakecall.activity;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import com.sylevo.fakecall.FakeCallApplication;
import com.sylevo.fakecall.MyService;
import com.sylevo.fakecall.R;
import com.sylevo.fakecall.fragment.ScheduleFragment;
import com.sylevo.fakecall.model.FakeCall;
import com.sylevo.fakecall.util.Analytics;
import com.smartads.Plugins;

import java.util.Calendar;
import java.util.Date;

/**
 * Schedule Selector
 */
public class ScheduleActivity extends AppCompatActivity
        implements ScheduleFragment.OnListener,
        View.OnClickListener,
        TimePickerDialog.OnTimeSetListener,
        DialogInterface.OnDismissListener {

    private long mStartTime;

    private Button mSelectScheduleButton;

    /**
     * Taken from the DirectoryActivity.FAKE_CALL extra, or a new call when that extra is absent.
     */
    private FakeCall mFakeCall;

    private TimePickerDialog mTimePickerDialog;

    /**
     * Position of the last fragment choice, sent with the confirm event.
     */
    private int mIndex;

    /**
     * Either a delay in seconds from the fragment or epoch milliseconds from the picker;
     * saveFakeCallWithTime tells the two apart by size.
     */
    private long mTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);
        initActionBar();

        mSelectScheduleButton = (Button) findViewById(R.id.select_schedule);
        mSelectScheduleButton.setOnClickListener(this);

        Intent intent = getIntent();
        if (intent != null) {
            mFakeCall = intent.getParcelableExtra(DirectoryActivity.FAKE_CALL);
            if (mFakeCall == null) {
                mFakeCall = new FakeCall();
            }
        }

        Analytics.getInstance(this).sendScreenView("定时页");
        Plugins.adNgs(FakeCallApplication.NAME,-1);
    }

    private void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    @Override
    public void onSelectSchedule(int position, long seconds) {
        mTime = seconds;
        mIndex = position;
        mSelectScheduleButton.setEnabled(true);
        int[] values = getResources().getIntArray(R.array.schedule_seconds);
        // The last array entry stands for the custom time, which the picker then supplies.
        if (position == values.length - 1) {// Custom value
            showTimePickerDialog();
        }
        Analytics.getInstance(this).sendEvent("定时页", "选择定时", String.valueOf(position));
    }

    private void showTimePickerDialog() {
        // The picker opens at the current hour and minute in 24-hour mode.
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        mTimePickerDialog = new TimePickerDialog(this, this, hour, minute, true);
        mTimePickerDialog.setOnDismissListener(this);
        mTimePickerDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_schedule:
                finishBack();
                Analytics.getInstance(this).sendEvent("定时页", "确定定时", String.valueOf(mIndex));
                break;
        }
    }

    private void finishBack() {
        saveFakeCallWithTime(mTime);
        // set fakecall
        converFakeCallToSharedPreference();
        // set alarm counter
        startFackCallService();
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Only hour and minute are replaced, so the date and current seconds stay; choosing an
        // earlier hour gives a past time, which onDismiss rejects.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hourOfDay);
        time.set(Calendar.MINUTE, minute);
        mTime = time.getTimeInMillis();
        // Dismissing here also triggers onDismiss, which checks the new mTime.
        mTimePickerDialog.dismiss();
        mTimePickerDialog = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every dismissal, including a cancel; any mTime not after now disables confirm
        // and shows the snackbar.
        if (mTime <= new Date().getTime()) {
            mSelectScheduleButton.setEnabled(false);
            Snackbar.make(mSelectScheduleButton, "Time expired!", Snackbar.LENGTH_LONG).show();
        } else {
            updateCustomSchedule(mTime);
        }
    }

    private void updateCustomSchedule(long millis) {
        ScheduleFragment fragment = (ScheduleFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment);
        // instanceof is also false for null, so nothing happens when the fragment is not found.
        if (fragment instanceof ScheduleFragment) {
            fragment.customSchedule(millis);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closing an open picker here also triggers onDismiss.
        if (mTimePickerDialog != null) {
            mTimePickerDialog.dismiss();
        }
    }

    private void saveFakeCallWithTime(long time) {
        mFakeCall.create_date = new Date().getTime();

        // Small values are a delay in seconds, larger ones an absolute time in millis
        if (time < 2000) {
            // For example, a 300-second delay gives a call_time 300000 ms after create_date;
            // picker values are epoch milliseconds, far above 2000.
            mFakeCall.call_time = mFakeCall.create_date + time * 1000;
        } else {
            mFakeCall.call_time = time;
        }
        mFakeCall.save();
    }

    private void converFakeCallToSharedPreference() {
        SharedPreferences sp = getSharedPreferences("fack_call", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("id", mFakeCall.getId());
        editor.putString("contact_name", mFakeCall.name);
        editor.putString("contact_number", mFakeCall.number);
        editor.putString("photo_uri", mFakeCall.photo_uri);
        editor.putString("ring_tone_uri", mFakeCall.ring_tone_uri);
        editor.putString("voice_uri", mFakeCall.voice_uri);
        // Only a value of 1 counts as vibrate; any other value stores false.
        if (mFakeCall.is_viberate == 1) {
            editor.putBoolean("is_vibrate", true);
        } else {
            editor.putBoolean("is_vibrate", false);
        }
        // The cast applies to the difference before division, so 300000 ms becomes 300 seconds.
        int time = (int) (mFakeCall.call_time - mFakeCall.create_date) / 1000;
        editor.putInt("time", time);
        // commit writes synchronously, so the values are stored before startFackCallService runs.
        editor.commit();
    }

    private void startFackCallService() {
        Intent service = new Intent(this, MyService.class);
        startService(service);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Analytics.getInstance(this).sendEvent("定时页", "后退", "导航栏");
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mStartTime = System.currentTimeMillis();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Elapsed milliseconds since the matching onResume.
        long dur = System.currentTimeMillis() - mStartTime;
        Analytics.getInstance(this).sendTimingEvent("定时页", "打开时间", dur);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Analytics.getInstance(this).sendEvent("定时页", "后退", "后退键");
    }
}
