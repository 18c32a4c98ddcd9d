/*
 * Hosts the call-log list fragment. When the fragment reports a selection, it returns that
 * CallHistory to the caller under CALL_HISTORY with RESULT_OK and finishes. The toolbar's up arrow
 * finishes without setting a result, so the caller sees RESULT_CANCELED.
 */
package com.sylevo.fakecall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.sylevo.fakecall.R;
import com.sylevo.fakecall.fragment.CallLogListFragment;
import com.sylevo.fakecall.model.CallHistory;

/**
 * Call log Selector: returns the picked CallHistory with RESULT_OK.
 */
public class CallLogActivity extends AppCompatActivity implements CallLogListFragment.OnListener {

    /**
     * The extra key is prefixed with the class name to keep it distinct from other extras.
     */
    public static final String CALL_HISTORY = CallLogActivity.class.getSimpleName() + ".CALL_HISTORY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_log);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is non-null here because the toolbar was just set as the action bar.
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    @Override
    public void onSelectCallHistory(CallHistory history) {
        Intent intent = new Intent();
        // CallHistory is Parcelable, so it can travel in the result intent.
        intent.putExtra(CALL_HISTORY, history);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
