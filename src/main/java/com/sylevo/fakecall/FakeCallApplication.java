/*
 * Sets up app-wide services when the process starts: Crashlytics through Fabric, the Sugar ORM
 * context and the ad plugin's entry and ad setup calls, all keyed by NAME. It shuts the Sugar
 * context down again on terminate.
 */
package com.sylevo.fakecall;

import android.support.annotation.NonNull;

import com.crashlytics.android.Crashlytics;
import com.orm.SugarContext;
import com.smartads.Plugins;
import com.smartads.plugin.GameApplication;

import io.fabric.sdk.android.Fabric;

public class FakeCallApplication extends GameApplication {

    public static final String NAME = "FakeCallApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        SugarContext.init(this);
        Plugins.onEnter(NAME, getApplicationContext());
        Plugins.initNgsAd(NAME);
        Plugins.initBannerAd(NAME);
    }

    /**
     * Reports a caught throwable to Crashlytics without rethrowing it, so callers can recover and
     * carry on.
     */
    public static final void handleException(@NonNull Throwable throwable) {
        Crashlytics.logException(throwable);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        SugarContext.terminate();
    }
}
