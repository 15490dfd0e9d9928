/*
 * Debug screen with one switch that shows whether the test API is in use and saves every change
 * through DebugSettings. The switch starts from the saved value, and each toggle writes the new
 * value immediately.
 */
package nl.jalnedex.mmt.activities;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import nl.jalnedex.core.util.DebugSettings;
import nl.jalnedex.mmt.R;

public class DebugActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_activity);

        // With the back-button configuration, tapping home calls onBackPressed.
        setActionBarConfig(ACTION_BAR_BACK_BUTTON);

        Switch liveTrackingTestSwitch = findViewById(R.id.debug_live_tracking_switch);
        liveTrackingTestSwitch.setChecked(DebugSettings.useTestApi(this));
        liveTrackingTestSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DebugSettings.useTestApi(DebugActivity.this, isChecked);
            }
        });
    }
}
