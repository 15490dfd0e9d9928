/*
 * Drives the save screen for a finished run: it prefills distance and time, checks the
 * social-media choices and logins, and posts either the current run data or a stored backup to the
 * server through TijdOpslaan. A local backup is created when the screen is created and again, with
 * the social toggles, when the request fails; a post answered with IsOk discards the backups. The
 * save command runs doSave, then trySaveAndQuit, then saveAndQuit, which wraps the result handling
 * in mCallback and passes it to saveActivityOnline, whose own callback sends a wear event and
 * discards the posted backup before delegating. Dialogs report each validation error or outcome.
 */
package nl.norbero.fundrunner.viewmodels;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.maps.model.LatLng;

import nl.norbero.fundrunner.FundrunnerApp;
import nl.norbero.fundrunner.R;
import nl.norbero.fundrunner.activities.ActivityActivity;
import nl.norbero.fundrunner.activities.MainActivity;
import nl.norbero.fundrunner.plugin.api.FundrunnerApiClient;
import nl.jalnedex.bindroid.commands.Command;
import nl.jalnedex.core.activity.DataPoint;
import nl.jalnedex.core.activity.DataPointSafe;
import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.core.activity.TijdBackupManager;
import nl.jalnedex.core.interfaces.events.WearMessageEvent;
import nl.jalnedex.core.viewmodels.ActivitySaveViewModel;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.ActivitySaveModel;
import nl.sybelix.common.api.models.TijdOpslaanModel;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class FundrunnerActivitySaveViewModel extends ActivitySaveViewModel {

    /**
     * Set from outside through the setters; trySaveAndQuit refuses to post to a network whose
     * toggle is on while its flag is still false.
     */
    private boolean mFacebookVerified = false;
    private boolean mTwitterVerified = false;
    /**
     * Last general alert shown, kept so showAlertDialog does not stack a second one while it is
     * visible.
     */
    private AlertDialog mAlertDialog;
    /**
     * Outcome handler of the latest save attempt; replaced on each attempt.
     */
    private ApiCallback<TijdOpslaanModel> mCallback;
    private ActivityActivity mActivity;
    private TijdBackupManager mBackupManager;
    private FundrunnerApp mApp;
    private Command mSaveCommand;
    /**
     * Set together with mBackup by setBackup; a non-null mBackup switches saveAndQuit to posting
     * that backup under this id.
     */
    private String mBackupId;
    private ActivitySaveModel mBackup;

    public FundrunnerActivitySaveViewModel(ActivityActivity targetActivity) {
        super();

        mActivity = targetActivity;
        mApp = (FundrunnerApp)targetActivity.getApplication();
        mBackupManager = mApp.getBackupManager();
    }

    @Override
    public void create() {
        // Stores a backup with both social flags off, so a stored copy exists before any post is
        // tried.
        mBackupManager.createBackup(false, false);

        // Prefills the editable distance in meters and the running time from the app's current run
        // data.
        mDataViewModel.setEditDistanceInMeters(mApp.getRunData().getDistance());
        mDataViewModel.setEditTime(RunDataFormatter.getRunningTimeFormatted());
    }

    public void setFacebookVerified(boolean facebookVerified) {
        this.mFacebookVerified = facebookVerified;
    }

    public void setTwitterVerified(boolean twitterVerified) {
        this.mTwitterVerified = twitterVerified;
    }

    /** Backup mode of the save screen: saving posts this stored backup instead of the run data. */
    public void setBackup(String backupId, ActivitySaveModel backup) {
        mBackupId = backupId;
        mBackup = backup;
    }

    @Override
    public Command getSaveCommand() {
        // Built once and cached, so every caller gets the same command instance.
        if (mSaveCommand != null) return mSaveCommand;
        mSaveCommand = new Command() {
            @Override
            public boolean Invoke(View sender, Object... parameters) {
                // doSave returns true in every case; the outcome is shown through dialogs instead.
                return doSave();
            }
        };
        return mSaveCommand;
    }

    private boolean doSave() {
        Log.d("ActivitySaveViewModel", "facebooktoggle = " + mDataViewModel.getFacebookToggle());
        Log.d("ActivitySaveViewModel", "twittertoggle = " + mDataViewModel.getTwitterToggle());
        // When a latest data point exists its position is stored in settings before any
        // validation, so it is kept even if saving stops at a dialog.
        if(DataPointSafe.getLatestDataPoint() != null) {
            DataPoint lastLocation = DataPointSafe.getLatestDataPoint();
            mApp.saveLatLngToSettings(new LatLng(lastLocation.latitude, lastLocation.longitude));
        }
        // Example: posting on with Facebook and Twitter both off shows the warning; posting off
        // goes on regardless of the toggles.
        if(mDataViewModel.getPostToSocialMedia() &&
                !mDataViewModel.getFacebookToggle() &&
                !mDataViewModel.getTwitterToggle()) {
            showMissingSocialNetworkDialog();

        } else {
            trySaveAndQuit();
        }

        return true;
    }

    private void trySaveAndQuit() {
        // Facebook is checked before Twitter, so at most one error shows per attempt. Without
        // posting to social media nothing is posted, so neither needs a login.
        if(mDataViewModel.getPostToSocialMedia() && mFacebookVerified == false && mDataViewModel.getFacebookToggle()) {
            showAlertDialog("Fout", "Je bent niet ingelogd met Facebook");
        } else if(mDataViewModel.getPostToSocialMedia() && mTwitterVerified == false && mDataViewModel.getTwitterToggle()) {
            showAlertDialog("Fout", "Je bent niet ingelogd met Twitter");
        } else {
            saveAndQuit();
        }
    }

    public void saveAndQuit() {
        // A Facebook post needs non-empty message text; null and "" are both refused before any
        // progress is shown.
        if(mDataViewModel.getPostToSocialMedia() && mDataViewModel.getFacebookToggle() &&
                (mDataViewModel.getFacebookMessage() == null || mDataViewModel.getFacebookMessage().isEmpty())) {
            showAlertDialog("Fout", "Je Facebook bericht is leeg. Typ een bericht om door te kunnen gaan");
        } else {
            showProgress();
            // Results are ignored when mActivity is null, so no dialog or progress change is
            // attempted without a screen.
            mCallback = new ApiCallback<TijdOpslaanModel>() {
                @Override
                public void onSuccess(TijdOpslaanModel tijdOpslaanModel) {
                    if(mActivity == null) {
                        return;
                    }
                    // On IsOk all backups are dropped, not only the posted one; the screen then
                    // shows the share-success dialog, whose OK closes it, or closes at once when
                    // nothing was posted to social media.
                    if(tijdOpslaanModel.IsOk) {
                        mApp.getBackupManager().discardAllBackups();
                        hideProgress();
                        if(mDataViewModel.getPostToSocialMedia()) {
                            showPostSuccessDialog();
                        } else {
                            mActivity.finishActivityActivity();
                        }
                    } else {
                        // A server-side refusal shows its ErrorMessage and keeps the screen open,
                        // without making a new backup.
                        hideProgress();
                        showAlertDialog("Fout", tijdOpslaanModel.ErrorMessage);
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    if(mActivity == null) {
                        return;
                    }
                    // A transport failure stores a fresh backup recording the Facebook and Twitter
                    // toggles as they stand now.
                    mBackupManager.createBackup(mDataViewModel.getFacebookToggle(),
                            mDataViewModel.getTwitterToggle());
                    hideProgress();
                    showErrorDialog(error);
                }
            };
            // Both flags stay false unless posting to social media is on; then they copy the
            // toggles. Example: posting off with Facebook on sends postFacebook false.
            boolean postTwitter = false;
            boolean postFacebook = false;
            if(mDataViewModel.getPostToSocialMedia()) {
                postTwitter = mDataViewModel.getTwitterToggle();
                postFacebook = mDataViewModel.getFacebookToggle();
            }

            // Backup mode: the stored model is sent with the current flags written into it;
            // otherwise a model is built from the run data under the run's backup id.
            if(mBackup != null) {
                mBackup.postToFacebook = postFacebook;
                mBackup.postToTwitter = postTwitter;
                saveActivityOnline(mBackupId, mBackup, mCallback);
            } else {
                saveActivityOnline(mApp.getRunData().backupId, mBackupManager.runDataToModel(postFacebook, postTwitter), mCallback);
            }
        }
    }

    /***
     * opslaan van activity op server
     */
    public void saveActivityOnline(final String backupId, ActivitySaveModel toSave, final ApiCallback<TijdOpslaanModel> callback) {
        // The request is enqueued, so both callbacks run later, after this method has returned.
        Call<TijdOpslaanModel> call = FundrunnerApiClient.getService(FundrunnerApp.get()).TijdOpslaan(toSave);

        call.enqueue(new ApiCallback<TijdOpslaanModel>() {
            @Override
            public void onSuccess(TijdOpslaanModel tijdOpslaanModel) {
                if(tijdOpslaanModel.IsOk) {
                    // stuur bevestiging van online save
                    EventBus.getDefault().post(new WearMessageEvent("messsageActivitySavedOnlineSucces", true));
                    // haal backup van lokale opslag
                    mBackupManager.discardBackup(backupId == null ? mApp.getRunData().getBackupId() : backupId);
                } else {
                    EventBus.getDefault().post(new WearMessageEvent("messsageActivitySavedOnlineFailed", true));
                }
                // geef callback terug
                callback.onSuccess(tijdOpslaanModel);
            }

            @Override
            public void onFailure(Throwable error) {
                // Failures are passed on unchanged; no wear event is sent and nothing is discarded
                // here.
                callback.onFailure(error);
            }
        });
    }

    /**
     * Shown by doSave; its button only closes it, leaving the screen open for another try.
     */
    public void showMissingSocialNetworkDialog() {
        new AlertDialog.Builder(mActivity)
                .setTitle("Waarschuwing")
                .setMessage("Om je prestatie om te zetten in een donatie moet je minimaal één social netwerk ‘aan’ zetten.")
                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void showAlertDialog(String title, String message) {
        // A new alert is built only when none is showing, so a message arriving while one is up is
        // dropped, not queued.
        if(mAlertDialog == null || !mAlertDialog.isShowing()) {
            mAlertDialog = new AlertDialog.Builder(mActivity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Toon een dialoog dat de activiteit succesvol is gedeeld; bij OK wordt de activiteit afgesloten.
     */
    private void showPostSuccessDialog() {
        // Not cancelable, so OK is the only way out, and it also closes the activity screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(getString(R.string.dialog_fundrunner_succesvol_gedeeld_titel))
                .setMessage(getString(R.string.dialog_fundrunner_succesvol_gedeeld))
                .setCancelable(false)
                .setNeutralButton(getString(R.string.dialog_fundrunner_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mActivity.finishActivityActivity();
                    }
                });
        AlertDialog alert = builder.create();

        try {
            alert.show();
        } catch (WindowManager.BadTokenException ex) {
            //Suppress to prevent crash when dialog is showed after fragment is destroyed.
        }
    }

    private void showErrorDialog(Throwable throwable) {
        // Title and message use the same string resource; the throwable itself is not shown.
        String messageToDisplay = getString(R.string.fundrunner_activity_save_error_saving_message);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(getString(R.string.fundrunner_activity_save_error_saving_message))
                .setMessage(messageToDisplay)
                .setCancelable(true)
                .setNegativeButton("ok", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.dismiss();

                        // mContext is inherited from the base view model; CLEAR_TOP returns to an
                        // existing MainActivity and closes the screens above it before this screen
                        // is finished.
                        Intent i = new Intent(mContext, MainActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mActivity.startActivity(i);
                        mActivity.finishActivityActivity();
                    }
                });
        AlertDialog alert = builder.create();

        try {
            alert.show();
        } catch(WindowManager.BadTokenException ex) {
            //Suppress to prevent crash when dialog is showed after fragment is destroyed.
        }
    }
}
