/*
 * Keeps app settings and profile values as key-value pairs in one private SharedPreferences file.
 * Each getter reads its key and falls back to a fixed default. Each setter writes through
 * edit().apply(), so the value is readable at once and reaches disk in the background. Heart-rate
 * zone lower bounds share one key prefix, with the zone number 1 to 5 appended. clearAccount
 * removes the profile keys and the theme in a single edit, leaving locale, units, pace,
 * audio-coach interval and activity in place.
 */
package nl.jalnedex.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import nl.sybelix.common.util.LocaleUtil;

/**
 * The user's app settings and the profile values the account server reports, kept in the
 * preferences file "app_settings" so they survive a restart.
 */
public class Settings {

    /**
     * Every Settings instance opens this same file by name, so a value written through one
     * instance is seen by the others in the process.
     */
    private static final String PREFS_NAME = "app_settings";

    private static final String KEY_LOCALE = "locale";
    private static final String KEY_SPEED_METRIC = "speed_unit_metric";
    private static final String KEY_TEMP_CELSIUS = "temp_unit_celsius";
    private static final String KEY_SPEED_IN_PACE = "speed_in_pace";
    private static final String KEY_AUDIO_COACH_INTERVAL = "audio_coach_interval";
    private static final String KEY_DEFAULT_THEME = "default_theme";
    private static final String KEY_PASFOTO_URL = "pasfoto_url";
    private static final String KEY_HAS_PLUS = "has_plus";
    private static final String KEY_GEWICHT = "gewicht_kg";
    private static final String KEY_LICHAAMSVET = "lichaamsvet_percentage";
    private static final String KEY_IS_MAN = "is_man";
    private static final String KEY_LEEFTIJD = "leeftijd";
    private static final String KEY_LENGTE = "lengte_cm";
    /**
     * This is a prefix rather than a full key: zone 3 is stored under "hartslagzone_lower_3".
     */
    private static final String KEY_HARTSLAGZONE = "hartslagzone_lower_";
    private static final String KEY_MAX_HARTSLAG = "max_hartslag";
    private static final String KEY_ACTIVITEIT = "activiteit";

    /**
     * The split interval of the audio coach when none was chosen.
     */
    public static final String DEFAULT_AUDIO_COACH_INTERVAL = "1km";
    /**
     * The Fundrunner activity (running) preset for apps that do not let the user pick one.
     */
    public static final int DEFAULT_ACTIVITEIT = 1;

    private final SharedPreferences mPreferences;

    public Settings(Context context) {
        // MODE_PRIVATE keeps the file readable by this app only.
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Never null: the device's locale until one is set.
     */
    public Locale getLocale() {
        // Null means no locale was ever stored. The device default is then returned without being
        // stored, so it follows later changes to the device locale.
        String locale = mPreferences.getString(KEY_LOCALE, null);
        return locale == null ? Locale.getDefault() : LocaleUtil.parseLocale(locale);
    }

    public void setLocale(Locale locale) {
        // Stores Locale.toString(), for example "nl_NL", which getLocale turns back into a Locale
        // through LocaleUtil.parseLocale. A null locale throws here.
        mPreferences.edit().putString(KEY_LOCALE, locale.toString()).apply();
    }

    public boolean speedUnitIsMetric() {
        // Defaults to true, so speed is metric until the user chooses otherwise.
        return mPreferences.getBoolean(KEY_SPEED_METRIC, true);
    }

    /**
     * This overload has the getter's name; passing a boolean selects the setter.
     */
    public void speedUnitIsMetric(boolean isMetric) {
        mPreferences.edit().putBoolean(KEY_SPEED_METRIC, isMetric).apply();
    }

    public boolean tempUnitIsCelsius() {
        return mPreferences.getBoolean(KEY_TEMP_CELSIUS, true);
    }

    public void tempUnitIsCelsius(boolean isCelsius) {
        mPreferences.edit().putBoolean(KEY_TEMP_CELSIUS, isCelsius).apply();
    }

    public boolean showSnelheidInPace() {
        return mPreferences.getBoolean(KEY_SPEED_IN_PACE, true);
    }

    public void snelheidInPace(boolean inPace) {
        mPreferences.edit().putBoolean(KEY_SPEED_IN_PACE, inPace).apply();
    }

    /**
     * One of "1min", "5min", "10min", "500m"/"500yd", "1km"/"1mi", "5km"/"5mi"; never null.
     */
    public String getAudioCoachInterval() {
        // If the key was never written, this returns DEFAULT_AUDIO_COACH_INTERVAL. Writing null
        // through putString removes the key, so the default comes back then too.
        return mPreferences.getString(KEY_AUDIO_COACH_INTERVAL, DEFAULT_AUDIO_COACH_INTERVAL);
    }

    public void setAudioCoachInterval(String interval) {
        mPreferences.edit().putString(KEY_AUDIO_COACH_INTERVAL, interval).apply();
    }

    public int getDefaultTheme() {
        // Reads 0 until a theme is set, and again after clearAccount removes the key.
        return mPreferences.getInt(KEY_DEFAULT_THEME, 0);
    }

    public void setDefaultTheme(int theme) {
        mPreferences.edit().putInt(KEY_DEFAULT_THEME, theme).apply();
    }

    public String getPasFotoUrl() {
        // Null until a URL is set, and again after clearAccount.
        return mPreferences.getString(KEY_PASFOTO_URL, null);
    }

    public void setPasFotoUrl(String url) {
        mPreferences.edit().putString(KEY_PASFOTO_URL, url).apply();
    }

    public void setHasPlusAccountSetting(boolean hasPlus) {
        mPreferences.edit().putBoolean(KEY_HAS_PLUS, hasPlus).apply();
    }

    public void setGewichtInKg(double gewicht) {
        // Narrowed to float for storage, so a value reads back with float precision only.
        mPreferences.edit().putFloat(KEY_GEWICHT, (float) gewicht).apply();
    }

    public void setLichaamsvetPercentage(double percentage) {
        mPreferences.edit().putFloat(KEY_LICHAAMSVET, (float) percentage).apply();
    }

    public void setIsMan(boolean isMan) {
        mPreferences.edit().putBoolean(KEY_IS_MAN, isMan).apply();
    }

    public void setLeeftijd(int leeftijd) {
        mPreferences.edit().putInt(KEY_LEEFTIJD, leeftijd).apply();
    }

    public void setLengteInCm(int lengte) {
        mPreferences.edit().putInt(KEY_LENGTE, lengte).apply();
    }

    public void setHartslagzone1Lower(int value) {
        setHartslagzoneLower(1, value);
    }

    public void setHartslagzone2Lower(int value) {
        setHartslagzoneLower(2, value);
    }

    public void setHartslagzone3Lower(int value) {
        setHartslagzoneLower(3, value);
    }

    public void setHartslagzone4Lower(int value) {
        setHartslagzoneLower(4, value);
    }

    public void setHartslagzone5Lower(int value) {
        setHartslagzoneLower(5, value);
    }

    private void setHartslagzoneLower(int zone, int value) {
        // Builds the key from the prefix and zone, for example zone 5 gives
        // "hartslagzone_lower_5". Calling it again for the same zone overwrites the earlier value.
        mPreferences.edit().putInt(KEY_HARTSLAGZONE + zone, value).apply();
    }

    public void setMaxHartslag(int value) {
        mPreferences.edit().putInt(KEY_MAX_HARTSLAG, value).apply();
    }

    public int getActiviteit() {
        // Falls back to DEFAULT_ACTIVITEIT (1) while no value is stored. clearAccount leaves this
        // key alone.
        return mPreferences.getInt(KEY_ACTIVITEIT, DEFAULT_ACTIVITEIT);
    }

    /**
     * Forgets what belongs to the account that was logged in; the app settings stay.
     */
    void clearAccount() {
        // All removals go through one editor, so they are applied together in a single apply call.
        SharedPreferences.Editor editor = mPreferences.edit()
                .remove(KEY_PASFOTO_URL)
                .remove(KEY_HAS_PLUS)
                .remove(KEY_DEFAULT_THEME)
                .remove(KEY_GEWICHT)
                .remove(KEY_LICHAAMSVET)
                .remove(KEY_IS_MAN)
                .remove(KEY_LEEFTIJD)
                .remove(KEY_LENGTE)
                .remove(KEY_MAX_HARTSLAG);
        // Covers zones 1 through 5, the same zones the five public zone setters write.
        for (int zone = 1; zone <= 5; zone++) {
            editor.remove(KEY_HARTSLAGZONE + zone);
        }
        // apply updates the in-memory values at once and writes the file asynchronously.
        editor.apply();
    }
}
