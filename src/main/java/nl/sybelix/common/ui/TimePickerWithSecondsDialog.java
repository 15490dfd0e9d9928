/*
 * A DialogFragment that shows a TimeWithSecondsPicker inside an AlertDialog. newInstance puts the
 * start time in the arguments and keeps the watcher only in a field. After recreation that field
 * is empty, so onCreateDialog takes the watcher from the parent fragment or the activity if either
 * implements TimeWatcher. The picker's value is saved in onSaveInstanceState and overrides the
 * argument on recreation. OK splits the picker's total into hours, minutes and seconds for the
 * watcher.
 */
package nl.sybelix.common.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import nl.sybelix.common.R;

/**
 * A dialog with a TimeWithSecondsPicker. OK tells the watcher the chosen time (it reads the total
 * through getTimePicker().getDuurInSecondes()); cancel leaves it untold.
 */
public class TimePickerWithSecondsDialog extends DialogFragment {

    private static final String ARG_SECONDS = "initialSeconds";
    private static final String STATE_SECONDS = "seconds";

    private TimeWithSecondsPicker.TimeWatcher mTimeWatcher;
    private TimeWithSecondsPicker mTimePicker;

    public static TimePickerWithSecondsDialog newInstance(TimeWithSecondsPicker.TimeWatcher watcher, int initialSeconds) {
        TimePickerWithSecondsDialog dialog = new TimePickerWithSecondsDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_SECONDS, initialSeconds);
        dialog.setArguments(args);
        // The watcher is not stored in the arguments, so it lasts only as long as this instance.
        dialog.mTimeWatcher = watcher;
        return dialog;
    }

    /**
     * Returns null until onCreateDialog has built the dialog.
     */
    public TimeWithSecondsPicker getTimePicker() {
        return mTimePicker;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mTimeWatcher == null) {
            // Recreated by the system: the watcher is the fragment or activity that showed it.
            if (getParentFragment() instanceof TimeWithSecondsPicker.TimeWatcher) {
                mTimeWatcher = (TimeWithSecondsPicker.TimeWatcher) getParentFragment();
            } else if (getActivity() instanceof TimeWithSecondsPicker.TimeWatcher) {
                mTimeWatcher = (TimeWithSecondsPicker.TimeWatcher) getActivity();
            }
        }

        mTimePicker = new TimeWithSecondsPicker(getActivity());
        int seconds = getArguments() == null ? 0 : getArguments().getInt(ARG_SECONDS);
        // The saved value holds what the user had set before recreation, so it takes precedence
        // over the start time.
        if (savedInstanceState != null) {
            seconds = savedInstanceState.getInt(STATE_SECONDS, seconds);
        }
        mTimePicker.setDuurInSecondes(seconds);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.time_picker_with_seconds_title)
                .setView(mTimePicker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mTimeWatcher != null) {
                            int total = mTimePicker.getDuurInSecondes();
                            // For example, a total of 3725 seconds is reported as 1 hour, 2
                            // minutes and 5 seconds.
                            mTimeWatcher.onTimeChanged(total / 3600, (total % 3600) / 60, total % 60);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // If state is saved before the dialog is built, nothing is stored here and the argument is
        // used again on recreation.
        if (mTimePicker != null) {
            outState.putInt(STATE_SECONDS, mTimePicker.getDuurInSecondes());
        }
    }
}
