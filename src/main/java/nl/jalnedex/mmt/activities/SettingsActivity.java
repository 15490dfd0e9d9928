package nl.jalnedex.mmt.activities;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import nl.jalnedex.core.Settings;
import nl.jalnedex.mmt.R;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.util.LocaleUtil;

/**
 * The app's settings, opened from the drawer and the options menu: push notifications on or off
 * (the flag EventNotificationHandler reads), metric or imperial units, Celsius or Fahrenheit, pace
 * or speed, and the language. Each choice is stored as soon as it is made.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        setActionBarConfig(ACTION_BAR_BACK_BUTTON);
        setTitle(getString(R.string.settings_title));
        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_settings));

        final Settings settings = mApp.getSettings();

        // Each box shows the stored value before its listener is set, so showing it writes nothing.
        CompoundButton notifications = findViewById(R.id.settings_notifications);
        final String notificationsKey = getString(R.string.settings_general_notifications_key);
        notifications.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(notificationsKey, true));
        notifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).edit().putBoolean(notificationsKey, isChecked).apply();
            }
        });

        CompoundButton metric = findViewById(R.id.settings_units_metric);
        metric.setChecked(settings.speedUnitIsMetric());
        metric.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.speedUnitIsMetric(isChecked);
            }
        });

        CompoundButton celsius = findViewById(R.id.settings_temperature_celsius);
        celsius.setChecked(settings.tempUnitIsCelsius());
        celsius.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.tempUnitIsCelsius(isChecked);
            }
        });

        CompoundButton pace = findViewById(R.id.settings_speed_in_pace);
        pace.setChecked(settings.showSnelheidInPace());
        pace.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.snelheidInPace(isChecked);
            }
        });

        setupLanguage(findViewById(R.id.settings_language), settings);
    }

    /**
     * languages_entries and languages_values are parallel. A saved locale that is not listed (a
     * device locale such as "en_GB") selects the entry of its language, or the first entry.
     */
    private void setupLanguage(Spinner spinner, Settings settings) {
        final List<String> values = Arrays.asList(getResources().getStringArray(R.array.languages_values));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.languages_entries));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        Locale current = settings.getLocale();
        int position = values.indexOf(current.toString());
        if (position < 0) {
            position = Math.max(0, values.indexOf(current.getLanguage()));
        }
        final int shownPosition = position;
        spinner.setSelection(shownPosition);

        // The spinner reports its first selection itself; only a different choice is a change.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            private int mSelected = shownPosition;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == mSelected) {
                    return;
                }
                mSelected = position;
                Locale locale = LocaleUtil.parseLocale(values.get(position));
                mApp.setLocale(locale);
                // Push messages come in the chosen language from now on.
                mApp.registerForNotification(locale);
                recreate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
