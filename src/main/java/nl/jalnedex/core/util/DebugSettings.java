/*
 * Stores one developer flag, whether to use the test API, in the default shared preferences; when
 * unset it reads as false.
 */
package nl.jalnedex.core.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Developer switches kept in the default preferences.
 */
public class DebugSettings {

    private static final String KEY_USE_TEST_API = "debug_use_test_api";

    private DebugSettings() {
    }

    public static boolean useTestApi(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_USE_TEST_API, false);
    }

    public static void useTestApi(Context context, boolean useTestApi) {
        // apply() saves asynchronously, but reads in this process see the value at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_USE_TEST_API, useTestApi).apply();
    }
}
