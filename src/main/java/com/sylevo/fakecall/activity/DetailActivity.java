/*
 * Edits one FakeCall and then hands it to a scheduling screen. onCreate binds the views, takes the
 * call from the intent (or starts a blank one) and fills the UI from it. Text watchers, editor
 * actions and focus loss copy typed text into the shared mFakeCall field. Photo, contact,
 * ringtone, voice and schedule pickers are launched with request codes. onActivityResult routes
 * each result into a setter, which updates the model and then redraws its part of the UI. A
 * successful schedule result closes this screen with RESULT_OK.
 */
package com.sylevo.fakecall.activity;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.sylevo.fakecall.FakeCallApplication;
import com.sylevo.fakecall.MyService;
import com.sylevo.fakecall.R;
import com.sylevo.fakecall.model.FakeCall;
import com.sylevo.fakecall.util.Analytics;
import com.smartads.Plugins;

import java.io.File;
import java.util.Date;

public class DetailActivity extends AppCompatActivity implements View.OnClickListener, TextView.OnEditorActionListener, View.OnFocusChangeListener {
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to route
     * each picker's result, so every value must stay distinct.
     */
    private static final int SELECT_PHOTO = 1;
    private static final int OPEN_CONTACT = 2;
    private static final int SELECT_RINGTONE = 3;
    private static final int SELECT_SCHEDULE = 4;
    private static final int SELECT_PHOTO_KITKAT = 5;
    private static final int SELECT_VOICE = 6;

    private FrameLayout mDefaultPhotoFrameLayout;
    private FrameLayout mSelectPhotoFrameLayout;
    private ImageView mPhotoImageButton;
    private ImageButton mDeletePhotoImageButton;
    private EditText mNameEditText;
    private EditText mNumberEditText;
    private ImageButton mOpenContact;
    private Button mSelectRingtoneButton;
    private Switch mVibrateSwitch;
    private Button mSelectScheduleButton;

    /**
     * The call being edited. Every listener and setter writes into this one object, and each
     * updateUI method reads from it.
     */
    private FakeCall mFakeCall;
    private Button mSelectVoickButton;

    /**
     * Wall-clock time of the last onResume; onPause subtracts it to report how long the screen was
     * shown.
     */
    private long mStartTime;
    /**
     * Overlay holding the banner, added to the decor view on resume. It is kept so that the next
     * resume can remove it first.
     */
    private RelativeLayout mAdContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        initActionBar();


        mDefaultPhotoFrameLayout = (FrameLayout) findViewById(R.id.default_photo);
        mDefaultPhotoFrameLayout.setOnClickListener(this);


        mSelectPhotoFrameLayout = (FrameLayout)findViewById(R.id.select_photo);

        mPhotoImageButton = (ImageView) findViewById(R.id.photo);
        mPhotoImageButton.setOnClickListener(this);

        mDeletePhotoImageButton = (ImageButton) findViewById(R.id.delete_photo);
        mDeletePhotoImageButton.setOnClickListener(this);

        mNameEditText = (EditText) findViewById(R.id.name);
        mNameEditText.setOnEditorActionListener(this);
        mNameEditText.setOnFocusChangeListener(this);
        mNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the model in step with every edit. This also fires when updateUI calls
                // setText, so mFakeCall must be assigned before updateUI runs.
                mFakeCall.name = s.toString();
            }
        });

        mNumberEditText = (EditText) findViewById(R.id.number);
        mNumberEditText.setOnEditorActionListener(this);
        mNumberEditText.setOnFocusChangeListener(this);
        mNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mFakeCall.number = s.toString();
            }
        });

        mOpenContact = (ImageButton) findViewById(R.id.open_contact);
        mOpenContact.setOnClickListener(this);

        mSelectRingtoneButton = (Button) findViewById(R.id.select_ringtone);
        mSelectRingtoneButton.setOnClickListener(this);

        mVibrateSwitch = (Switch) findViewById(R.id.virate);
        mVibrateSwitch.setOnClickListener(this);

        mSelectScheduleButton = (Button) findViewById(R.id.select_schedule);
        mSelectScheduleButton.setOnClickListener(this);

        mSelectVoickButton = (Button) findViewById(R.id.select_voice);
        mSelectVoickButton.setOnClickListener(this);

        // The call arrives as a parcelable extra under the same key that selectSchedule uses to
        // send it on; with no extra, a blank FakeCall is edited.
        Intent intent = getIntent();
        if (intent != null) {
            mFakeCall = intent.getParcelableExtra(DirectoryActivity.FAKE_CALL);
            if (mFakeCall == null)
                mFakeCall = new FakeCall();
        } else
            mFakeCall = new FakeCall();


        // Runs after mFakeCall is set, because the setText calls inside it trigger the text
        // watchers, which write into the model.
        updateUI();

        Analytics.getInstance(this).sendScreenView("编辑假电话页");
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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.default_photo:
            case R.id.photo:
                selectPhoto();

                Analytics.getInstance(this).sendEvent("编辑假电话页", "添加照片");
                break;
            case R.id.delete_photo:
                deletePhoto();

                Analytics.getInstance(this).sendEvent("编辑假电话页", "删除照片");
                break;
            case R.id.open_contact:
                openContact();

                Analytics.getInstance(this).sendEvent("编辑假电话页", "打开联系人");
                break;
            case R.id.select_ringtone:
                selectRingtong();

                Analytics.getInstance(this).sendEvent("编辑假电话页", "选择铃声");
                break;
            case R.id.select_voice:
                selectVoice();

                Analytics.getInstance(this).sendEvent("编辑假电话页", "选择人声");
                break;
            case R.id.virate:
                // The switch state is stored as an int flag, 1 for on and 0 for off, which
                // updateUI reads back into the switch.
                mFakeCall.is_viberate = mVibrateSwitch.isChecked() ? 1 : 0;

                Analytics.getInstance(this).sendEvent("编辑假电话页", "选择震动", String.valueOf(mFakeCall.is_viberate));
                break;
            case R.id.select_schedule:
                // Scheduling is only offered once check() passes; otherwise the snackbar from
                // check() explains what is missing.
                if (check()) {
                    selectSchedule();

                    Analytics.getInstance(this).sendEvent("编辑假电话页", "定时", "检查成功");
                } else
                    Analytics.getInstance(this).sendEvent("编辑假电话页", "定时", "检查失败");
                break;
        }
    }

    private void selectVoice() {
        Intent intet = new Intent(this, VoiceActivity.class);
        // When a voice is already chosen, its URI is sent as the intent data; the picked URI comes
        // back through SELECT_VOICE.
        if (mFakeCall.voice_uri != null) {
            intet.setData(mFakeCall.getVoiceUri());
        }
        startActivityForResult(intet, SELECT_VOICE);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean check() {
        boolean result = false;
        // Checks the number before the ringtone, so only the first missing item is reported. For
        // example, with both unset, the user sees only the phone number message.
        if (mFakeCall.number == null || mFakeCall.number.isEmpty())
            Snackbar.make(mSelectScheduleButton, "Please input phone number", Snackbar.LENGTH_LONG).show();
        else if (mFakeCall.ring_tone_uri == null || mFakeCall.ring_tone_uri.isEmpty())
            Snackbar.make(mSelectScheduleButton, "Please select a ringtone", Snackbar.LENGTH_LONG).show();
        else
            result = true;
        return result;
    }

    private void selectSchedule() {
        Intent intent = new Intent(this, ScheduleActivity.class);
        // Sends the current model on under the same extra key, so the scheduling screen receives
        // everything edited here.
        intent.putExtra(DirectoryActivity.FAKE_CALL, mFakeCall);
        startActivityForResult(intent, SELECT_SCHEDULE);
    }

    private void selectRingtong() {
        Intent intent = new Intent(this, RingtoneActivity.class);
        // Passes the current ringtone URI as intent data when one is set; the result returns under
        // SELECT_RINGTONE.
        if (mFakeCall.ring_tone_uri != null) {
            intent.setData(mFakeCall.getRingToneUri());
        }
        startActivityForResult(intent, SELECT_RINGTONE);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void selectPhoto() {
        // Before KitKat, an ACTION_GET_CONTENT chooser is used. From KitKat on,
        // ACTION_OPEN_DOCUMENT is used with the persistable-grant flag, so onActivityResult can
        // keep read access to the chosen image. Both ask only for image/jpeg.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            intent.setType("image/jpeg");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Photo"), SELECT_PHOTO);
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/jpeg");
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startActivityForResult(intent, SELECT_PHOTO_KITKAT);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so the model keeps its earlier values.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SELECT_PHOTO:
                    setPhoto(data.getData());
                    break;
                case OPEN_CONTACT:
                    fillInfoByContact(data.getData());
                    break;
                case SELECT_RINGTONE:
                    setRingtong(data.getData());
                    break;
                case SELECT_VOICE:
                    setVoice(data.getData());
                    break;
                case SELECT_PHOTO_KITKAT:
                    // takePersistableUriPermission accepts only the read and write grant bits, so
                    // all other flags on the result are masked off. Persisting the grant keeps the
                    // stored photo_uri readable after this activity is gone.
                    final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        getContentResolver().takePersistableUriPermission(data.getData(), takeFlags);
                    setPhoto(data.getData());
                    break;
                case SELECT_SCHEDULE:
                    // A confirmed schedule ends editing: RESULT_OK goes back to whoever opened
                    // this screen, and this activity closes.
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    }

    private void setVoice(Uri voiceUri) {
        // A null URI clears the stored voice, and the button text then goes blank.
        if (voiceUri != null)
            mFakeCall.voice_uri = voiceUri.toString();
        else
            mFakeCall.voice_uri = null;
        updateUIVoice();
    }

    private void updateUIVoice() {
        if (mFakeCall.voice_uri == null || mFakeCall.voice_uri.isEmpty()) {
            mSelectVoickButton.setText(null);
        } else {
            // Shows only the last path segment of the stored URI. For example, a URI whose path is
            // /music/hello.mp3 shows hello.mp3.
            Uri uri = Uri.parse(mFakeCall.voice_uri);
            File file = new File(uri.getPath());
            mSelectVoickButton.setText(file.getName());
        }
    }

    private void saveFakeCallWithTime(long time) {
        // Stamps the creation time first, because a relative delay is measured from it. For
        // example, time 30 gives call_time = create_date + 30000, while time 1700000000000 is
        // stored unchanged.
        mFakeCall.create_date = new Date().getTime();
        // small values are a delay in seconds, larger ones an absolute time in milliseconds
        if (time < 2000) {
            mFakeCall.call_time = mFakeCall.create_date + time * 1000;
        } else
            mFakeCall.call_time = time;
        mFakeCall.save();
    }

    private void converFakeCallToSharedPreference() {
        // Copies the model into the fack_call preferences. The time saved is the delay in seconds:
        // for example, call_time 30000 ms after create_date gives 30.
        SharedPreferences sharedPreferences = getSharedPreferences("fack_call", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // getId() comes from the Sugar record, so the model is expected to have been saved before
        // this runs.
        editor.putLong("id", mFakeCall.getId());
        editor.putString("contact_name", mFakeCall.name);
        editor.putString("contact_number", mFakeCall.number);
        editor.putString("photo_uri", mFakeCall.photo_uri);
        editor.putString("ring_tone_uri", mFakeCall.ring_tone_uri);
        if (mFakeCall.is_viberate == 1)
            editor.putBoolean("is_vibrate", true);
        else
            editor.putBoolean("is_vibrate", false);
        int time = (int) (mFakeCall.call_time - mFakeCall.create_date) / 1000;
        editor.putInt("time", time);
        // commit() writes synchronously, so the values are stored before the method returns.
        editor.commit();
    }

    private void startFackCallService() {
        Intent intent = new Intent(this, MyService.class);
        startService(intent);
    }

    private void setRingtong(Uri ringtongUri) {
        // The model's setter stores the URI, and the button is then redrawn from what was stored.
        mFakeCall.setRingToneUri(ringtongUri);
        updateUIRingtone();
    }

    private void updateUIRingtone() {
        if (mFakeCall.ring_tone_uri == null || mFakeCall.ring_tone_uri.isEmpty()) {
            mSelectRingtoneButton.setText(null);
        } else {
            // Looks up the stored URI among the system ringtones to show its title.
            RingtoneManager manager = new RingtoneManager(this);
            manager.setType(RingtoneManager.TYPE_RINGTONE);
            int pos = manager.getRingtonePosition(mFakeCall.getRingToneUri());
            Ringtone ringtone = manager.getRingtone(pos);
            if (ringtone != null)
                mSelectRingtoneButton.setText(ringtone.getTitle(this));
            else {
                // When no Ringtone comes back for the stored URI, the system default ringtone URI
                // replaces it in the model. The snackbar tells the user about the switch.
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                mFakeCall.ring_tone_uri = uri.toString();
                mSelectRingtoneButton.setText(R.string.default_ringtong);
                Snackbar.make(mSelectScheduleButton, "Failed to select ringtong, default ringtone is used", Snackbar.LENGTH_LONG).show();
            }
        }
    }

    private void setPhoto(Uri imgUri) {
        mFakeCall.setPhotoUri(imgUri);
        updateUIPhoto();
    }

    private void deletePhoto() {
        // Clears the photo through the model's setter; updateUIPhoto then shows the default frame
        // when photo_uri is null or empty.
        mFakeCall.setPhotoUri(null);
        updateUIPhoto();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (v.getId()) {
            case R.id.name:
                mFakeCall.name = v.getText().toString();
                break;
            case R.id.number:
                mFakeCall.number = v.getText().toString();
                break;
        }
        // Returning true marks the editor action as handled, so the IME's default action for it
        // does not run.
        return true;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Saves the field's text when it loses focus, in addition to the text watchers.
        if (!hasFocus) {
            switch (v.getId()) {
                case R.id.name:
                    mFakeCall.name = ((EditText) v).getText().toString();
                    break;
                case R.id.number:
                    mFakeCall.number = ((EditText) v).getText().toString();
                    break;
            }
        }
    }


    private void openContact() {
        try {
            // Any failure to launch the contact picker is reported to Crashlytics and shown as a
            // snackbar instead of crashing.
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, OPEN_CONTACT);
        } catch (Exception e) {
            FakeCallApplication.handleException(e);
            Snackbar.make(mOpenContact, "Can't open contacts", Snackbar.LENGTH_LONG).show();
        }
    }

    private void fillInfoByContact(Uri contactData) {
        try {
            ContentResolver contentResolver = getContentResolver();
            // Reads the picked contact's row for its id, display name and photo column. Nothing
            // changes if the cursor is empty.
            Cursor cursor = contentResolver.query(contactData, null, null, null, null);
            if (cursor.moveToFirst()) {
                String contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                int nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                int nameIndexType = cursor.getType(nameIndex);
                // Only a string-typed name is used; any other type stores null, which clears the
                // name field.
                mFakeCall.name = nameIndexType == Cursor.FIELD_TYPE_STRING ? cursor.getString(nameIndex) : null;
                // Phone numbers are kept in a separate table, so a second query matches rows by
                // contact id.
                Cursor numberCursor = getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        new String[]{contactId}, null);
                String number = null;
                int numberIndex = numberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                // Takes the first row whose number is a string. If there is none, number stays
                // null and the number field is cleared.
                while (numberCursor.moveToNext()) {
                    int numberIndexType = numberCursor.getType(numberIndex);
                    if (numberIndexType == Cursor.FIELD_TYPE_STRING) {
                        number = numberCursor.getString(numberIndex);
                        break;
                    }
                }
                numberCursor.close();
                mFakeCall.number = number;

                int photoIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI);
                int phtotIndexType = cursor.getType(photoIndex);
                mFakeCall.photo_uri = (phtotIndexType == Cursor.FIELD_TYPE_STRING) ? cursor.getString(photoIndex) : null;
                updateUIOfNamePhonePhoto();
            }
            cursor.close();
        } catch (Exception e) {
            // Any exception here, including a missing column whose index -1 makes getType fail, is
            // shown as this one toast, and the model may be left partly filled.
            Toast.makeText(this, "Permission Denial", Toast.LENGTH_LONG).show();
        }
    }

    private void updateUIOfNamePhonePhoto() {
        mNameEditText.setText(mFakeCall.name);
        mNumberEditText.setText(mFakeCall.number);
        updateUIPhoto();
    }

    private void updateUIPhoto() {
        // Exactly one of the two frames is visible: the default frame when there is no photo URI,
        // otherwise the selected-photo frame with the image loaded.
        if (mFakeCall.photo_uri == null || mFakeCall.photo_uri.isEmpty()) {
            mDefaultPhotoFrameLayout.setVisibility(View.VISIBLE);
            mSelectPhotoFrameLayout.setVisibility(View.GONE);
        } else {
            mDefaultPhotoFrameLayout.setVisibility(View.GONE);
            mSelectPhotoFrameLayout.setVisibility(View.VISIBLE);
            mPhotoImageButton.setImageURI(mFakeCall.getPhotoUri());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Analytics.getInstance(this).sendEvent("编辑假电话页", "后退", "导航栏");

        boolean result = true;
        // The toolbar's up arrow closes the screen; other items go to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else
            result = super.onOptionsItemSelected(item);
        return result;
    }

    private void updateUI() {
        updateUIOfNamePhonePhoto();

        // The stored flag counts as on only when it equals 1.
        mVibrateSwitch.setChecked(mFakeCall.is_viberate == 1);

        updateUIRingtone();

        updateUIVoice();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each touch-down, the keyboard is hidden if the touch falls outside the focused
        // EditText. The event is still dispatched normally afterwards.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {

                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        boolean result = false;
        if (v != null && v instanceof EditText) {
            // Gets the view's top-left corner in window coordinates and builds its bounds from
            // width and height. Strict comparisons mean a touch exactly on an edge counts as
            // outside. For example, a view at (40,300) sized 600x120 keeps the keyboard for
            // (100,350) and hides it for (100,500).
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            if (!(event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom)) {
                result = true;
            }
        }
        return result;
    }

    private void hideKeyboard(IBinder token) {
        // A view no longer attached to a window has no token, and then nothing is done.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard up if it was shown explicitly rather than
            // implicitly.
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the timer on every resume, so each visible stretch is timed separately.
        mStartTime = System.currentTimeMillis();

        Plugins.loadNewBannerAd(FakeCallApplication.NAME);

        // Runs one second later on the UI thread, once the decor view has a measured height to
        // compare with the display.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
                int decorViewHeight = getWindow().getDecorView().getHeight();
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // Lifts the banner by the gap between the display height and the decor view
                // height. For example, 1920 and 1794 give a bottom margin of 126 pixels.
                layoutParams.bottomMargin = Math.abs(screenHeight - decorViewHeight);
                RelativeLayout relativeLayout = new RelativeLayout(DetailActivity.this);
                relativeLayout.addView(Plugins.adBanner(FakeCallApplication.NAME), layoutParams);
                ViewGroup decor = (ViewGroup) getWindow().getDecorView();
                // A full-size overlay is added to the decor view on each resume, in place of the
                // one that an earlier resume added.
                decor.removeView(mAdContainer);
                mAdContainer = relativeLayout;
                decor.addView(relativeLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Elapsed milliseconds since the matching onResume. For example, a pause 4500 ms after
        // resume reports 4500.
        long spend = System.currentTimeMillis() - mStartTime;
        Analytics.getInstance(this).sendTimingEvent("编辑假电话页", "打开时间", spend);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Sent after super.onBackPressed(), so the event still goes out while the activity is
        // finishing.
        Analytics.getInstance(this).sendEvent("编辑假电话页", "后退", "后退键");
    }
}
