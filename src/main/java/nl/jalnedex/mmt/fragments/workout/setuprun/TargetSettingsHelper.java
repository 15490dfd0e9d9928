/*
 * Persists and reads numeric workout targets in the private "target_settings" preferences, keyed
 * by the target number written as a string, so target 2 is stored under "2".
 * saveTargetSetting(Context, Inschrijving) picks the field that matches the registration's goal
 * and writes it through the private overload. getTargetSetting reads it back, giving 0 when
 * nothing was ever stored for that key.
 */
package nl.jalnedex.mmt.fragments.workout.setuprun;

import android.content.Context;
import android.content.SharedPreferences;

import nl.jalnedex.core.activity.Inschrijving;

public class TargetSettingsHelper {
    private final static String TARGET_SETTINGS = "target_settings";

    public static float getTargetSetting(Context context, int target) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(TARGET_SETTINGS, Context.MODE_PRIVATE);
        return sharedPreferences.getFloat(target + "", 0);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * getTargetSetting call right after already sees the new value.
     */
    private static void saveTargetSetting(Context context, int target, float value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(TARGET_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putFloat(target + "", value);
        editor.apply();
    }

    public static void saveTargetSetting(Context context, Inschrijving inschrijving) {
        // The goal number doubles as the storage key. Goal 0 writes distance and time even when
        // they are zero. The other cases skip a zero so an earlier stored value survives. Any goal
        // not listed, such as 5, writes nothing.
        switch (inschrijving.getDoel()) {
            case 0:
                // slaat zowel de afstand (1) als de streeftijd (2) op
                saveTargetSetting(context, 1, inschrijving.AfstandInMeters);
                saveTargetSetting(context, 2, inschrijving.StreeftijdInSecondes);
                break;
            case 1:
                if (inschrijving.AfstandInMeters != 0) {
                    saveTargetSetting(context, 1, inschrijving.AfstandInMeters);
                }
                break;
            case 2:
                if (inschrijving.StreeftijdInSecondes != 0) {
                    saveTargetSetting(context, 2, inschrijving.StreeftijdInSecondes);
                }
                break;
            case 3:
                if (inschrijving.DoelSnelheid != 0) {
                    saveTargetSetting(context, 3, inschrijving.DoelSnelheid);
                }
                break;
            case 4:
                if (inschrijving.DoelKcal != 0) {
                    saveTargetSetting(context, 4, inschrijving.DoelKcal);
                }
                break;
            case 6:
                if (inschrijving.DoelHartslagZone != 0) {
                    saveTargetSetting(context, 6, inschrijving.DoelHartslagZone);
                }
                break;
        }
    }
}
