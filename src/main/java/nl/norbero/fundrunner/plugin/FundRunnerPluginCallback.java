/*
 * Hooks an application can implement to hear about activity resumes and register push tags.
 */
package nl.norbero.fundrunner.plugin;

import android.app.Activity;

public interface FundRunnerPluginCallback {
    void onActivityResumed(Activity activity);

    void registerTagsForPushNotifications(String... tags);
}
