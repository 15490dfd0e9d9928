package nl.jalnedex.core.viewmodels;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.WindowManager;

import nl.jalnedex.bindroid.commands.Command;
import nl.jalnedex.core.R;
import nl.jalnedex.core.activity.RunData;
import nl.jalnedex.core.activity.RunDataFormatter;

/**
 * The save screen of a finished run. It shares mDataViewModel with the recording
 * (ActivityViewModel), so the run's values and the choices made here (share toggles, message)
 * are the ones of the run just recorded. Where the run is saved is up to the app's subclass.
 */
public abstract class ActivitySaveViewModel extends BaseViewModel {

    public final ActivityDataViewModel mDataViewModel = ActivityViewModel.getInstance().mDataViewModel;

    private ProgressDialog mProgressDialog;

    public ActivitySaveViewModel() {
    }

    /** Fills the edit fields with the recorded distance and running time. */
    public void create() {
        RunData runData = mApp.getRunData();
        mDataViewModel.setEditDistanceInMeters(runData.getDistance());
        mDataViewModel.setEditTime(RunDataFormatter.secondesToDisplay(runData.getRunningTime(), true));
    }

    /** Saves the run. */
    public abstract Command getSaveCommand();

    public void showAlertDialog(String title, String message) {
        if (mContext == null) return;
        try {
            new AlertDialog.Builder(mContext)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } catch (WindowManager.BadTokenException e) {
            // the screen is gone
        }
    }

    /** Shows that the run is being saved, until hideProgress(). */
    public void showProgress() {
        if (mContext == null || mProgressDialog != null) return;
        try {
            mProgressDialog = ProgressDialog.show(mContext, getString(R.string.activity_save_progress_title),
                    getString(R.string.activity_save_progress_message), true, false);
        } catch (WindowManager.BadTokenException e) {
            mProgressDialog = null;
        }
    }

    public void hideProgress() {
        if (mProgressDialog != null) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception ignored) {
                // the screen is gone
            }
            mProgressDialog = null;
        }
    }
}
