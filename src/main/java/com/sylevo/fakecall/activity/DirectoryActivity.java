/*
 * Hosts the main list of saved fake calls and routes the ways to create, edit, schedule and delete
 * one. New calls start from three floating menu buttons: a blank detail screen, the system contact
 * picker, or the call log screen. Contact and call log results become a FakeCall held in
 * mFakeCall, which is then passed to the detail screen under the FAKE_CALL extra. OK results from
 * the detail and schedule screens reload the list fragment, which calls back through the
 * OnListener methods for edit, schedule and delete. Each resume also places a banner over the
 * decor view and starts a timer that onPause reports.
 */
package com.sylevo.fakecall.activity;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.RelativeLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.sylevo.fakecall.FakeCallApplication;
import com.sylevo.fakecall.R;
import com.sylevo.fakecall.fragment.DirectoryListFragment;
import com.sylevo.fakecall.model.CallHistory;
import com.sylevo.fakecall.model.FakeCall;
import com.sylevo.fakecall.util.Analytics;
import com.smartads.Plugins;

public class DirectoryActivity extends AppCompatActivity implements View.OnClickListener, DirectoryListFragment.OnListener {
    /**
     * Intent extra key under which a FakeCall parcelable travels, both into this activity at
     * launch and out to the detail and schedule screens.
     */
    public static final String FAKE_CALL = DirectoryActivity.class.getSimpleName() + ".FACK_CALL";

    /**
     * Request codes for startActivityForResult, dispatched on in onActivityResult. CUSTOM is also
     * used by startDetailActivity, so any OK result from the detail screen, new call or edit,
     * leads to a list reload.
     */
    private static final int CUSTOM = 1;
    private static final int CONTACT = 2;
    private static final int CALL_LOG = 3;
    private static final int SCHEDULE = 4;

    private FloatingActionMenu mAddFakeCallMenu;
    private FloatingActionButton mCustomButton;
    private FloatingActionButton mContactButton;
    private FloatingActionButton mCallLogButton;
    /**
     * The call being built or edited; set by the contact, call log, edit and schedule paths just
     * before it is sent on, and read by startDetailActivity.
     */
    private FakeCall mFakeCall;
    /**
     * Wall-clock time of the last onResume; onPause subtracts it to get how long the screen was
     * visible.
     */
    private long mStartTime;
    /**
     * Banner container that the last onResume added to the decor view; kept so the next resume can
     * remove it before adding a new one.
     */
    private RelativeLayout mAdContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_directory);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mAddFakeCallMenu = (FloatingActionMenu) findViewById(R.id.add_fake_call_menu);

        mCustomButton = (FloatingActionButton) findViewById(R.id.custom);
        mCustomButton.setOnClickListener(this);

        mContactButton = (FloatingActionButton) findViewById(R.id.contact);
        mContactButton.setOnClickListener(this);

        mCallLogButton = (FloatingActionButton) findViewById(R.id.call_log);
        mCallLogButton.setOnClickListener(this);

        // If the launching intent carries a FakeCall, go straight to the detail screen, once: a
        // recreated activity, whose intent still holds the extra, does not open it again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            mFakeCall = intent.getParcelableExtra(FAKE_CALL);
            if (mFakeCall != null) {
                startDetailActivity();
            }
        }

        Analytics.getInstance(this).sendScreenView("主页");

        Plugins.adNgs(FakeCallApplication.NAME, -1);
        Plugins.loadNewNgsAd(FakeCallApplication.NAME);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.custom:
                // Each button first closes the floating menu without animation, so the menu is
                // collapsed when the user comes back.
                mAddFakeCallMenu.close(false);
                // No FAKE_CALL extra is set, so the detail screen opens empty; an OK result
                // returns as CUSTOM and reloads the list.
                startActivityForResult(new Intent(this, DetailActivity.class), CUSTOM);
                Analytics.getInstance(this).sendEvent("主页", "自定义添加");
                break;
            case R.id.contact:
                mAddFakeCallMenu.close(false);
                openContact();
                Analytics.getInstance(this).sendEvent("主页", "从通讯录添加");
                break;
            case R.id.call_log:
                mAddFakeCallMenu.close(false);
                openCallLog();
                Analytics.getInstance(this).sendEvent("主页", "从通话记录添加");
                break;
            default:
                break;
        }
    }

    private void openCallLog() {
        startActivityForResult(new Intent(this, CallLogActivity.class), CALL_LOG);
    }

    private void openContact() {
        try {
            // ACTION_PICK on the contacts table returns a contact URI in the result data, read
            // under CONTACT in onActivityResult. If the picker cannot be launched, the error is
            // reported and a snackbar is shown instead of crashing.
            startActivityForResult(new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI), CONTACT);
        } catch (Exception e) {
            FakeCallApplication.handleException(e);
            Snackbar.make(mAddFakeCallMenu, "Can't open contacts", Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, so nothing is reloaded or opened.
        if (resultCode == RESULT_OK) {
            Uri uri;
            CallHistory callHistory;

            switch (requestCode) {
                // CUSTOM and SCHEDULE mean the call was already saved or scheduled by the other
                // screen; only the list needs refreshing.
                case CUSTOM:
                case SCHEDULE:
                    reloadDirectory();
                    break;
                case CONTACT:
                    // The picked contact URI is turned into mFakeCall to prefill the detail
                    // screen. The detail screen opens even when the lookup fails, carrying
                    // whichever fields were filled.
                    uri = data.getData();
                    createFakeCallByContact(uri);
                    startDetailActivity();
                    break;
                case CALL_LOG:
                    // CallLogActivity hands back the chosen entry as a parcelable under its
                    // CALL_HISTORY key.
                    callHistory = data.getParcelableExtra(CallLogActivity.CALL_HISTORY);
                    createFakeCallByCallHistory(callHistory);
                    startDetailActivity();
                    break;
                default:
                    break;
            }
        }
    }

    private void reloadDirectory() {
        // Finds the list fragment placed in the layout under R.id.fragment and asks it to requery;
        // a null result fails the instanceof check, so nothing happens.
        DirectoryListFragment fragment = (DirectoryListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (fragment instanceof ListFragment) {
            fragment.reloadDirectory();
        }
    }

    private void createFakeCallByCallHistory(CallHistory callHistory) {
        // Only number, name and photo URI are copied; other fields keep the values of a new
        // FakeCall.
        mFakeCall = new FakeCall();
        mFakeCall.number = callHistory.number;
        mFakeCall.name = callHistory.name;
        mFakeCall.photo_uri = callHistory.photoUri;
    }

    /**
     * Fills name, first string phone number and photo from the picked contact URI. Any exception,
     * including a null cursor, ends with a snackbar and a partly empty FakeCall.
     */
    private void createFakeCallByContact(Uri uri) {
        mFakeCall = new FakeCall();

        try {

            ContentResolver contentResolver = getContentResolver();
            Cursor cursorInfo = contentResolver.query(uri, null, null, null, null);
            if (cursorInfo.moveToFirst()) {
                // The contact _ID links this row to its rows in the Phone data table.
                String id = cursorInfo.getString(cursorInfo.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

                int nameIndex = cursorInfo.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                // Values are read only when their type is string; a null display name leaves name
                // null.
                int nameType = cursorInfo.getType(nameIndex);
                mFakeCall.name = nameType == Cursor.FIELD_TYPE_STRING ? cursorInfo.getString(nameIndex) : null;

                // A contact can have several phone rows; the loop keeps the first whose NUMBER is
                // a string and stops, so a contact with none leaves number null.
                Cursor phones = getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                int phoneNumIndex = phones.getColumnIndex(Phone.NUMBER);
                String phoneNum = null;
                while (phones.moveToNext()) {
                    int phoneType = phones.getType(phoneNumIndex);
                    if (phoneType == Cursor.FIELD_TYPE_STRING) {
                        phoneNum = phones.getString(phoneNumIndex);
                        break;
                    }
                }
                phones.close();
                mFakeCall.number = phoneNum;

                int photoUriIndex = cursorInfo.getColumnIndex(ContactsContract.Contacts.PHOTO_URI);
                int photoUriType = cursorInfo.getType(photoUriIndex);
                mFakeCall.photo_uri = photoUriType == Cursor.FIELD_TYPE_STRING ? cursorInfo.getString(photoUriIndex) : null;
            }
            // Closed after the phone query, so on the normal path both cursors are released before
            // returning.
            cursorInfo.close();

        } catch (Exception e) {
            Snackbar.make(mAddFakeCallMenu, "Permission Denial", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Passes mFakeCall under FAKE_CALL to the detail screen; the CUSTOM request code makes an OK
     * result reload the list.
     */
    private void startDetailActivity() {
        Intent intent = new Intent(this, DetailActivity.class);
        intent.putExtra(FAKE_CALL, mFakeCall);
        startActivityForResult(intent, CUSTOM);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_directory, menu);
        return true;
    }

    @Override
    public void onEitFakeCall(FakeCall fakeCall) {
        // The list item is wrapped in a new FakeCall through its copy constructor before going to
        // the detail screen.
        mFakeCall = new FakeCall(fakeCall);
        startDetailActivity();
        Analytics.getInstance(this).sendEvent("主页", "假电话编辑");
    }

    @Override
    public void onScheduleFakeCall(FakeCall fakeCall) {
        mFakeCall = new FakeCall(fakeCall);
        // A call whose ringtone is null or empty gets the system default ringtone URI, so the
        // schedule screen always receives a set ringtone.
        if (mFakeCall.ring_tone_uri == null || mFakeCall.ring_tone_uri.isEmpty()) {
            mFakeCall.setRingToneUri(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        }
        Intent intent = new Intent(DirectoryActivity.this, ScheduleActivity.class);
        intent.putExtra(FAKE_CALL, mFakeCall);
        startActivityForResult(intent, SCHEDULE);
        Analytics.getInstance(this).sendEvent("主页", "假电话定时");
    }

    @Override
    public void onDeleteFakeCall(final FakeCall fakeCall) {
        // Deletion waits for confirmation: OK deletes and reloads the list, Cancel only logs. The
        // start event below is sent as soon as the dialog appears, before either choice.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage("Are you sure to delete this fake call?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        fakeCall.delete();
                        reloadDirectory();
                        Analytics.getInstance(DirectoryActivity.this).sendEvent("主页", "删除假电话", "确认删除");
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Analytics.getInstance(DirectoryActivity.this).sendEvent("主页", "删除假电话", "取消删除");
                    }
                })
                .create();
        // Called after create() but before show(), since the dialog installs its content on show()
        // and window features must be requested before that.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.show();

        Analytics.getInstance(this).sendEvent("主页", "删除假电话", "开始");
    }


    @Override
    protected void onResume() {
        super.onResume();

        mStartTime = System.currentTimeMillis();
        Plugins.loadNewBannerAd(FakeCallApplication.NAME);
        // Waits 1 s so the decor view has been laid out and its height is real. The banner is then
        // placed over the whole window, lifted from the bottom by the gap between display height
        // and decor height. For example, display 1920 and decor 1776 give a 144 px margin. The
        // container of an earlier resume is taken off, so one stays.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                int screenHeight = getWindowManager().getDefaultDisplay().getHeight(); //获取屏幕高度
                int contentHeight = getWindow().getDecorView().getHeight(); //获取内容界面高度
                RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // Math.abs keeps the margin non-negative if the decor view reports a height larger
                // than the display.
                relativeParams.bottomMargin = Math.abs(screenHeight - contentHeight);
                RelativeLayout ad_container = new RelativeLayout(DirectoryActivity.this);
                ad_container.addView(Plugins.adBanner(FakeCallApplication.NAME), relativeParams);
                ViewGroup decorViewGroup = (ViewGroup) getWindow().getDecorView();
                decorViewGroup.removeView(mAdContainer);
                mAdContainer = ad_container;
                // The container spans the whole window, so the bottom and centre rules above place
                // the banner against the window edges.
                decorViewGroup.addView(ad_container, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            }
        }, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Milliseconds since the matching onResume, sent as a timing event.
        long duration = System.currentTimeMillis() - mStartTime;
        Analytics.getInstance(this).sendTimingEvent("主页", "打开时间", duration);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; unknown ids go to the superclass, which decides the
        // result. The settings item only logs an event.
        boolean isHandled = true;

        switch (item.getItemId()) {
            case R.id.action_settings:
                Analytics.getInstance(this).sendEvent("主页", "设置");
                break;
            case R.id.action_rate_us:
                rateUs();
                Analytics.getInstance(this).sendEvent("主页", "评价");
                break;
            case R.id.action_share:
                share();
                Analytics.getInstance(this).sendEvent("主页", "分享");
                break;
            case R.id.action_about:
                about();
                Analytics.getInstance(this).sendEvent("主页", "关于");
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }

        return isHandled;
    }

    private void share() {
        String shareBody = getString(R.string.share_message);
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        // The body is followed by a newline and the store link, which starts with a space from
        // getPlayStoreUrlString.
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody + "\n" + getPlayStoreUrlString());

        sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share)));
        } catch (ActivityNotFoundException e) {
            FakeCallApplication.handleException(e);
        }
    }

    @NonNull
    private String getPlayStoreUrlString() {
        // The leading space separates the link within the share text; rateUs trims it before
        // parsing.
        return " https://play.google.com/store/apps/details?id=" + getPackageName();
    }

    private void rateUs() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW, uri);

        // These flags open the store in its own task and document and keep it out of this
        // activity's history.
        deepLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        try {
            startActivity(deepLinkIntent);
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getPlayStoreUrlString().trim())));
            } catch (Exception ex) {
                Snackbar.make(mAddFakeCallMenu, "Faile to rate us", Snackbar.LENGTH_LONG).show();
            }
        }
    }

    private void about() {
        PackageManager manager = getPackageManager();
        String packageName = getPackageName();
        try {
            // Flag 0 asks for basic package info; versionName is shown in parentheses after the
            // app name.
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            String version = info.versionName;

            String appName = getResources().getString(R.string.app_name);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.about)
                    .setMessage(appName + " (" + version + ")")
                    .show();
        } catch (PackageManager.NameNotFoundException e) {
            FakeCallApplication.handleException(e);
        }
    }
}
