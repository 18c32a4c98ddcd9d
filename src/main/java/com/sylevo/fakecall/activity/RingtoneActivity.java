/*
 * Lets the user pick a ringtone from a list fragment and returns it to the calling activity as the
 * data of a RESULT_OK Intent. The fragment reports each pick through onSelectRingtong, which
 * stores the Uri and enables the confirm button, and onClick then packs that Uri into the result
 * and finishes. Each onResume records a start time that onPause turns into a timing event, and one
 * second later lays a banner ad layer over the decor view in place of the previous one. Analytics
 * events record the screen view, picks, confirmations and both kinds of back navigation.
 */
package com.sylevo.fakecall.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.sylevo.fakecall.FakeCallApplication;
import com.sylevo.fakecall.R;
import com.sylevo.fakecall.fragment.RingtoneListFragment;
import com.sylevo.fakecall.util.Analytics;
import com.smartads.Plugins;

/**
 * Ringtone Selector
 */
public class RingtoneActivity extends AppCompatActivity
        implements View.OnClickListener, RingtoneListFragment.OnListener {

    /**
     * Uri from the most recent fragment pick; it stays null until onSelectRingtong has run.
     */
    private Uri mSelectedRingtoneUri;

    /**
     * Enabled once a ringtone has been picked; clicking it returns mSelectedRingtoneUri to the
     * caller.
     */
    private Button mSelectRingtongButton;

    /**
     * Set in onResume and read in onPause, so each timing event covers one resumed period.
     */
    private long mStartTime;
    /**
     * Ad layer added to the decor view by the last resume; it is removed before a new layer is
     * added, so repeated resumes do not stack banners.
     */
    private RelativeLayout mAdContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ring_tone);
        initActionBar();

        mSelectRingtongButton = (Button) findViewById(R.id.select_ringtone);
        mSelectRingtongButton.setOnClickListener(this);

        Analytics.getInstance(this).sendScreenView("铃声页");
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
            case R.id.select_ringtone:
                Intent intent = new Intent();
                intent.setData(mSelectedRingtoneUri);
                setResult(Activity.RESULT_OK, intent);
                finish();

                // finish only schedules the activity to close, so this event is still sent after
                // it.
                Analytics.getInstance(this).sendEvent("铃声页", "确定铃声");
                break;
        }
    }

    @Override
    public void onSelectRingtong(Uri uri) {
        mSelectedRingtoneUri = uri;
        mSelectRingtongButton.setEnabled(true);

        Analytics.getInstance(this).sendEvent("铃声页", "选择铃声");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The back event is sent for every menu item, not just the home button.
        Analytics.getInstance(this).sendEvent("铃声页", "后退", "导航栏");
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
        Plugins.loadNewBannerAd(FakeCallApplication.NAME);
        // The one-second delay gives the decor view time to be laid out, so its getHeight reflects
        // the real window size.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                int displayHeight = getWindowManager().getDefaultDisplay().getHeight();
                int contentHeight = getWindow().getDecorView().getHeight();
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // The margin is the gap between display and decor heights; for example a 1920
                // display with an 1800 decor gives 120, lifting the banner by that much, and abs
                // keeps it non-negative.
                params.bottomMargin = Math.abs(displayHeight - contentHeight);
                //Form layout
                RelativeLayout layout = new RelativeLayout(RingtoneActivity.this);
                layout.addView(Plugins.adBanner(FakeCallApplication.NAME), params);
                // Added to the decor view so the banner sits over the whole window, not inside the
                // content layout. Each resume puts its layer in place of the last one.
                ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
                rootView.removeView(mAdContainer);
                mAdContainer = layout;
                rootView.addView(layout,
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                );
            }
        }, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Elapsed milliseconds since the matching onResume.
        long dur = System.currentTimeMillis() - mStartTime;
        Analytics.getInstance(this).sendTimingEvent("铃声页", "打开时间", dur);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Analytics.getInstance(this).sendEvent("铃声页", "后退", "后退键");
    }
}
