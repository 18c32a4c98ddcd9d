/*
 * Shows a splash screen for 1.5 seconds, then opens DirectoryActivity and finishes itself. On the
 * first launch it also seeds three sample FakeCall records, guarded by the "is_first_use" flag in
 * the "fack_call" preferences. Because onCreate already runs on the UI thread, runOnUiThread runs
 * initSample straight away, before the delayed switch fires.
 */
package com.sylevo.fakecall.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.sylevo.fakecall.FakeCallApplication;
import com.sylevo.fakecall.model.FakeCall;
import com.sylevo.fakecall.util.Analytics;
import com.smartads.Plugins;

import java.util.Date;

/**
 * APP welcome
 */
public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.getInstance(this).sendScreenView("欢迎页");
        // The Handler is bound to the main looper, so the activity switch runs on the UI thread
        // after 1500 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(WelcomeActivity.this, DirectoryActivity.class));
                WelcomeActivity.this.finish();
            }
        }, 1500);

        Plugins.loadNewNgsAd(FakeCallApplication.NAME);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initSample();
            }
        });
    }

    private void initSample() {
        SharedPreferences sp = getSharedPreferences("fack_call", Context.MODE_PRIVATE);
        // The flag defaults to true when absent, so only a launch with no stored flag seeds the
        // samples.
        boolean isFirst = sp.getBoolean("is_first_use", true);
        if (isFirst) {
            // The flag is cleared before the saves, so if a save fails the samples are not retried
            // on a later launch.
            sp.edit().putBoolean("is_first_use", false).commit();
            FakeCall boss = new FakeCall();
            boss.name = "Boss";
            boss.number = "555-555-555";
            boss.create_date = new Date().getTime();
            boss.save();
            FakeCall girlFriend = new FakeCall();
            girlFriend.name = "Girl Friend";
            girlFriend.number = "111-111-111";
            girlFriend.create_date = new Date().getTime();
            girlFriend.save();
            FakeCall police = new FakeCall();
            police.name = "Police";
            police.number = "911";
            police.create_date = new Date().getTime();
            police.save();
        }
    }
}
