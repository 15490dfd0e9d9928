/*
 * Application class: it keeps a static reference to itself, registers for push notifications,
 * starts crash reporting and analytics at creation, installs MultiDex, and hands each resumed
 * activity to BaseActivity.
 */
package nl.norbero.fundrunner;

import android.app.Activity;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;

import io.fabric.sdk.android.Fabric;

import nl.norbero.fundrunner.activities.BaseActivity;
import nl.norbero.fundrunner.plugin.FundRunnerPluginCallback;
import nl.jalnedex.core.BaseApplication;
import nl.sybelix.common.AnalyticsWrapper;

public class FundrunnerApp extends BaseApplication implements FundRunnerPluginCallback {

    /**
     * Null until onCreate has run, so get() returns null before that.
     */
    private static FundrunnerApp instance;

    public static FundrunnerApp get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Called with no arguments, so register receives an empty tag array.
        registerTagsForPushNotifications();

        Fabric.with(this, new Crashlytics(), new Answers());
        // Fundrunner screens report to analytics too; it has no event, so event id 0.
        AnalyticsWrapper.init(this, 0, getAppNaam());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public int getApplicationVariant() {
        return 201;
    }

    @Override
    public void registerTagsForPushNotifications(String... tags) {
        NotificationManager.register(this, tags);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        BaseActivity.setLastActivity(activity);
    }
}
