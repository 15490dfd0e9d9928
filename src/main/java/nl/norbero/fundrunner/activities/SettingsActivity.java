package nl.norbero.fundrunner.activities;

import android.os.Bundle;
import android.widget.CompoundButton;

import nl.norbero.fundrunner.NotificationManager;
import nl.norbero.fundrunner.R;

/**
 * Settings screen, opened from the main menu. Its one setting is whether push notifications are
 * shown (NotificationManager's flag, which the push handler reads); the welcome step offers the
 * same choice.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fundrunner_activity_settings);

        setActionBarConfig(ACTION_BAR_BACK_BUTTON);
        setTitle(getString(R.string.fundrunner_settings_title));

        CompoundButton notifications = findViewById(R.id.fundrunner_settings_notifications);
        // Checked before the listener is set, so showing the stored value writes nothing.
        notifications.setChecked(NotificationManager.getNotificationsEnabled(this));
        notifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                NotificationManager.setNotificationsEnabled(SettingsActivity.this, isChecked);
            }
        });
    }
}
