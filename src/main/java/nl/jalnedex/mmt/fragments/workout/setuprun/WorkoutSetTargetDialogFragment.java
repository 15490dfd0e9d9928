/*
 * Dialog that asks for a target time over a race distance. newInstance works out the distance,
 * race name and starting seconds from the race, the registration or the stored target, and packs
 * them into arguments. onCreateDialog builds an AlertDialog around a TimeWithSecondsPicker from
 * those arguments. The Set button is rewired after showing so saveTarget can refuse a zero time
 * and keep the dialog open; on success it stores an Inschrijving through TargetSettingsHelper and
 * calls onTargetSet. The picker's value survives recreation under STATE_SECONDS, but the listener
 * is a plain field and is not kept.
 */
package nl.jalnedex.mmt.fragments.workout.setuprun;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import nl.jalnedex.core.activity.Inschrijving;
import nl.jalnedex.core.util.LiveTrackingSettings;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.api.models.livenew.EventRacesModel;
import nl.jalnedex.mmt.livetracking.EventRacesHelper;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;
import nl.sybelix.common.ui.TimeWithSecondsPicker;

/**
 * Sets the user's target for the race: the time to run its distance in. "Set" stores the target
 * (TargetSettingsHelper) and tells the listener onTargetSet; "No goal" tells onTargetDropped.
 */
public class WorkoutSetTargetDialogFragment extends DialogFragment {

    /**
     * Host callbacks; neither is called when no listener was set.
     */
    public interface TargetDialogListener {
        void onTargetSet();

        void onTargetDropped();
    }

    /**
     * Argument keys filled by newInstance and read in onCreateDialog.
     */
    private static final String ARG_DOEL = "doel";
    private static final String ARG_DISTANCE = "distanceInM";
    private static final String ARG_RACE_NAME = "raceName";
    private static final String ARG_SECONDS = "seconds";
    /**
     * Key for the picker's current seconds, which take precedence over ARG_SECONDS after
     * recreation.
     */
    private static final String STATE_SECONDS = "stateSeconds";

    private TargetDialogListener mTargetListener;
    private TimeWithSecondsPicker mTimePicker;

    /**
     * doel is the kind of target (0: distance and time). The race (or else the registration's race)
     * gives the distance; the time starts at the target set before, or else at the registration's
     * expected finish time.
     */
    public static WorkoutSetTargetDialogFragment newInstance(BaseActivity activity, int doel, Registration registration, EventRacesModel.EventRaceSummary race) {
        // A missing race is looked up by the registration's race id, and it may still end up null.
        if (race == null && registration != null) {
            race = EventRacesHelper.getRaceSummary(registration.RaceId);
        }

        int seconds = 0;
        // A stored target takes precedence; for example, a registration expecting 3300 s is
        // ignored once a target was set.
        if (LiveTrackingSettings.getTargetSet(activity)) {
            seconds = (int) TargetSettingsHelper.getTargetSetting(activity, 2);
        } else if (registration != null && registration.ExpectedFinishTimeInS != null) {
            // Seconds stay 0 when neither source applies, and saveTarget then refuses until a time
            // is picked.
            seconds = registration.ExpectedFinishTimeInS.intValue();
        }

        Bundle args = new Bundle();
        args.putInt(ARG_DOEL, doel);
        // Without any race, the distance falls back to the stored target setting, cast to int.
        args.putInt(ARG_DISTANCE, race != null ? race.DistanceInM : (int) TargetSettingsHelper.getTargetSetting(activity, 1));
        // A null name makes onCreateDialog use the plain title.
        args.putString(ARG_RACE_NAME, race != null ? race.Name : null);
        args.putInt(ARG_SECONDS, seconds);

        WorkoutSetTargetDialogFragment fragment = new WorkoutSetTargetDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setTargetListener(TargetDialogListener listener) {
        mTargetListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no arguments, every int reads as 0 and the plain title is used.
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();

        mTimePicker = new TimeWithSecondsPicker(getActivity());
        // The saved picker value comes first, so a rotation keeps the user's edit instead of
        // resetting to the starting time.
        mTimePicker.setDuurInSecondes(savedInstanceState != null
                ? savedInstanceState.getInt(STATE_SECONDS) : args.getInt(ARG_SECONDS));

        String title = args.getString(ARG_RACE_NAME) == null
                ? getString(R.string.workout_set_target_title)
                : StringFormatter.fromResource(getActivity(), R.string.workout_set_target_title_race)
                        .with("race", args.getString(ARG_RACE_NAME)).format();

        // The positive button gets no listener here; its real one is attached in onShow.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(mTimePicker)
                .setPositiveButton(R.string.workout_set_target_set, null)
                .setNeutralButton(R.string.workout_set_target_drop, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Dropping stores nothing here; only the listener acts on it.
                        if (mTargetListener != null) {
                            mTargetListener.onTargetDropped();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        // "Set" only closes the dialog once a time is chosen.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // Buttons exist only after the dialog is shown; replacing the click listener skips
                // AlertDialog's automatic dismiss.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Doel and distance come from the arguments, and the time is read from the
                        // picker at click time.
                        if (saveTarget(args.getInt(ARG_DOEL), args.getInt(ARG_DISTANCE), mTimePicker.getDuurInSecondes())) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null if onCreateDialog has not run yet.
        if (mTimePicker != null) {
            outState.putInt(STATE_SECONDS, mTimePicker.getDuurInSecondes());
        }
    }

    private boolean saveTarget(int doel, int distanceInM, int seconds) {
        // Zero or negative times are refused with a hint, and the dialog stays open.
        if (seconds <= 0) {
            Toast.makeText(getActivity(), R.string.workout_set_target_enter_time, Toast.LENGTH_SHORT).show();
            return false;
        }
        // Only doel, distance and time are filled before the target is saved.
        Inschrijving target = new Inschrijving();
        target.setDoel(doel);
        target.AfstandInMeters = distanceInM;
        target.StreeftijdInSecondes = seconds;
        TargetSettingsHelper.saveTargetSetting(getActivity(), target);

        // Called after saving, so the listener already sees the stored target.
        if (mTargetListener != null) {
            mTargetListener.onTargetSet();
        }
        return true;
    }
}
