/*
 * Drives the workout screen around the shared ActivityViewModel. onCreate takes the instance,
 * attaches and creates it, then binds the panels and buttons to the state of its data view model.
 * The map and exercise fragments are added only on a fresh start. The screen's lifecycle is passed
 * on to the view model through resume, pause and destroy. The stop command swaps the run buttons
 * for the close button, and closing resets any started run and answers RESULT_OK.
 */
package nl.jalnedex.mmt.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.bindroid.ui.UiBinder;

import nl.jalnedex.bindroid.commands.CommandBinder;
import nl.jalnedex.bindroid.commands.CommandListener;
import nl.jalnedex.bindroid.converters.IntToStringConverter;
import nl.jalnedex.bindroid.converters.IntToVisibilityConverter;
import nl.jalnedex.core.activity.PermissionsManager;
import nl.jalnedex.core.activity.RunData;
import nl.jalnedex.core.viewmodels.ActivityDataViewModel;
import nl.jalnedex.core.viewmodels.ActivityViewModel;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.fragments.workout.WorkoutMapFragment;
import nl.jalnedex.mmt.fragments.workout.setuprun.WorkoutSetSpeedSettingFragment;
import nl.jalnedex.mmt.fragments.workout.setuprun.WorkoutSetSplitFragment;
import nl.jalnedex.mmt.fragments.workout.target.TrainingPlanTargetFragment;
import nl.sybelix.common.DialogHelpers;

/**
 * Records a workout (a free run, a race run towards its target or a training plan workout): the
 * map with time, distance and speed, the exercise panel when the run has exercises, the buttons of
 * the run (GPS, start, pause, continue, stop) and the GPS signal in the action bar. The menu opens
 * the split and speed settings over it. The run goes on while the screen is in the background;
 * leaving while it runs asks first and then throws it away.
 */
public class WorkoutActivity extends BaseActivity {

    private ActivityViewModel mViewModel;
    private View mIdleButtons;
    private View mCloseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workout_activity);
        setTitle(getString(R.string.workout_title));
        setActionBarConfig(ACTION_BAR_BACK_BUTTON);

        // The view model outlives this screen, so it is attached here; attach and create come
        // before bindButtons, which reads its mDataViewModel and commands.
        mViewModel = ActivityViewModel.getInstance();
        mViewModel.attach(this);
        mViewModel.create();

        bindButtons();

        // After recreation the FragmentManager restores both fragments itself; adding them again
        // would stack a second copy in each container.
        if (savedInstanceState == null) {
            addFragment(R.id.workout_map_container, new WorkoutMapFragment());
            RunData runData = mApp.getRunData();
            // hasInschrijving is checked first because getInschrijving is only read when there is
            // one; runs without exercises get no target panel.
            if (runData.hasInschrijving() && runData.getInschrijving().hasOefeningen()) {
                addFragment(R.id.workout_target_container, new TrainingPlanTargetFragment());
            }
        }
        // This runs on recreation too, so a stopped run still shows only the close button; it
        // needs bindButtons to have set mIdleButtons and mCloseButton first.
        showStopped(mApp.getRunData().isStopped());
    }

    private void bindButtons() {
        View root = findViewById(R.id.workout_activity_root);
        ActivityDataViewModel data = mViewModel.mDataViewModel;

        // All four panels read the same State property, each with its own state constant, so the
        // run's state decides which panel shows.
        UiBinder.bind(root, R.id.workout_panel_gps_off, "Visibility", data, "State",
                new IntToVisibilityConverter(ActivityDataViewModel.STATE_GPS_UIT));
        UiBinder.bind(root, R.id.workout_panel_gps_searching, "Visibility", data, "State",
                new IntToVisibilityConverter(ActivityDataViewModel.STATE_GPS_ZOEKEN));
        UiBinder.bind(root, R.id.workout_panel_running, "Visibility", data, "State",
                new IntToVisibilityConverter(ActivityDataViewModel.STATE_RUNNING));
        UiBinder.bind(root, R.id.workout_panel_idle, "Visibility", data, "State",
                new IntToVisibilityConverter(ActivityDataViewModel.STATE_GESTOPT));

        // The texts of both buttons follow PausedState: each converter compares it with one
        // constant and chooses between the two strings it is given.
        UiBinder.bind(root, R.id.workout_button_start, "Text", data, "PausedState",
                new IntToStringConverter(ActivityDataViewModel.PAUSED_STATE_NIET_GESTART, getString(R.string.workout_button_start), getString(R.string.workout_button_continue)));
        UiBinder.bind(root, R.id.workout_button_pause, "Text", data, "PausedState",
                new IntToStringConverter(ActivityDataViewModel.PAUSED_STATE_AUTOPAUZE, getString(R.string.workout_button_autopaused), getString(R.string.workout_button_pause)));

        CommandBinder.bind(findViewById(R.id.workout_button_enable_gps), mViewModel.getEnableGpsCommand());
        CommandBinder.bind(findViewById(R.id.workout_button_search_gps), mViewModel.getSearchGpsCommand());
        // Start is bound to two buttons and stop to two, one in each panel where the action can be
        // taken, so both copies run the same command.
        CommandBinder.bind(findViewById(R.id.workout_button_start_searching), mViewModel.getStartCommand());
        CommandBinder.bind(findViewById(R.id.workout_button_start), mViewModel.getStartCommand());
        CommandBinder.bind(findViewById(R.id.workout_button_pause), mViewModel.getPauseCommand());
        CommandBinder.bind(findViewById(R.id.workout_button_stop), mViewModel.getStopCommand());
        CommandBinder.bind(findViewById(R.id.workout_button_stop_idle), mViewModel.getStopCommand());

        // This also fires when the Back dialog invokes stop, just before finishWorkout closes the
        // screen.
        mViewModel.getStopCommand().addCommandListener(new CommandListener() {
            @Override
            public void onAfterInvoke() {
                showStopped(true);
            }
        });

        mIdleButtons = findViewById(R.id.workout_panel_idle_holder);
        mCloseButton = findViewById(R.id.workout_button_close);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWorkout();
            }
        });
    }

    /**
     * A stopped run keeps its numbers on the screen; only closing is left.
     */
    private void showStopped(boolean stopped) {
        // For example, showStopped(true) hides the idle holder and shows the close button; false
        // does the reverse.
        mIdleButtons.setVisibility(stopped ? View.GONE : View.VISIBLE);
        mCloseButton.setVisibility(stopped ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mViewModel.resume(mApp);
    }

    @Override
    protected void onPause() {
        // The view model is paused before super.onPause and destroyed before super.onDestroy.
        mViewModel.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mViewModel.destroy();
        // Permission asking is reset when the screen ends, so a later workout screen starts over
        // with it.
        PermissionsManager.resetAskingForPermissions();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.workout_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.workout_menu_splits) {
            // Both settings pages share one container and replace each other there; passing true
            // is what lets onBackPressed treat a back stack entry as an open settings page.
            replaceFragment(R.id.workout_settings_container, new WorkoutSetSplitFragment(), true);
            return true;
        } else if (id == R.id.workout_menu_speed) {
            replaceFragment(R.id.workout_settings_container, new WorkoutSetSpeedSettingFragment(), true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        RunData runData = mApp.getRunData();
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // A settings page is open: back to the run.
            super.onBackPressed();
        } else if (runData.isInProgress()) {
            // Leaving a run in progress needs a confirmation; cancelling the dialog leaves the run
            // going.
            DialogHelpers.showConfirmMessagebox(this,
                    getString(R.string.workout_stop_title),
                    getString(R.string.workout_stop_message),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The run is stopped first, then finishWorkout resets it because it
                            // has started.
                            mViewModel.getStopCommand().Invoke(null);
                            finishWorkout();
                        }
                    });
        } else {
            finishWorkout();
        }
    }

    /**
     * Forgets the run (a stopped one has been seen) and closes the screen.
     */
    private void finishWorkout() {
        // A run that never started has nothing to reset.
        if (mApp.getRunData().hasStarted()) {
            mViewModel.performHardResetWithoutWarning();
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The GPS search is repeated only when the GPS request came back with the permissions
        // granted; a denial leaves the state as it was.
        if (requestCode == PermissionsManager.REQUEST_GPS_PERMISSIONS && PermissionsManager.hasGPSPermissions(this)) {
            mViewModel.getSearchGpsCommand().Invoke(null);
        }
    }
}
