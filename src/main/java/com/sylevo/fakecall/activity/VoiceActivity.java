/*
 * Lets the user pick a voice recording from a list fragment, or clear it, and returns the choice
 * to the calling activity. The fragment reports each pick through onSelectVoice, which stores the
 * Uri and enables the select button. Select returns a RESULT_OK Intent carrying that Uri as data,
 * while clear returns RESULT_OK with an Intent whose data is left unset, so the caller receives no
 * voice Uri. onResume and onPause bracket each visible period for a timing event, and analytics
 * record the screen view and back navigation.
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
import android.widget.Button;

import com.sylevo.fakecall.R;
import com.sylevo.fakecall.fragment.VoiceListFragment;
import com.sylevo.fakecall.util.Analytics;

/**
 * Voice Selector
 */
public class VoiceActivity extends AppCompatActivity
        implements View.OnClickListener, VoiceListFragment.OnListener {

    /**
     * Uri from the latest fragment pick; it stays null until onSelectVoice has run.
     */
    private Uri mSelectVoiceUri;

    private Button mSelectVoiceButton;
    private Button mClearVoiceButton;

    private long mStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice);
        initActionBar();

        mSelectVoiceButton = (Button) findViewById(R.id.select_voice);
        mSelectVoiceButton.setOnClickListener(this);
        // Clear is wired to the same handler and is told apart from select by view id.
        mClearVoiceButton = (Button) findViewById(R.id.clear_voice);
        mClearVoiceButton.setOnClickListener(this);

        Analytics.getInstance(this).sendScreenView("人声页");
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
        // Both branches share this Intent; only the select branch sets its data.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.clear_voice:
                Analytics.getInstance(this).sendEvent("人声页", "取消人声");
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            case R.id.select_voice:
                intent.setData(mSelectVoiceUri);
                setResult(Activity.RESULT_OK, intent);
                finish();

                Analytics.getInstance(this).sendEvent("人声页", "确定人声");
                break;
        }
    }

    @Override
    public void onSelectVoice(Uri uri) {
        // Picks are not sent to analytics here, unlike confirm and clear.
        mSelectVoiceButton.setEnabled(true);
        mSelectVoiceUri = uri;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The back event is sent for every menu item, not just home.
        Analytics.getInstance(this).sendEvent("人声页", "后退", "导航栏");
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
        Analytics.getInstance(this).sendTimingEvent("人声页", "打开时间", dur);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Analytics.getInstance(this).sendEvent("人声页", "后退", "后退键");
    }
}
