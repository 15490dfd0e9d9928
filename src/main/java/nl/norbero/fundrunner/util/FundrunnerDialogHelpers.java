/*
 * Static helpers that build and show two alert dialogs around unposted activity backups. One
 * offers to post the first stored backup, either opening the activity screen in its save mode or
 * discarding that backup; the other reports a failed post and sends the user back to the main
 * screen. Both hand the finished dialog to DialogHelpers.tryShowAlert rather than calling show
 * directly.
 */
package nl.norbero.fundrunner.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import nl.norbero.fundrunner.FundrunnerApp;
import nl.norbero.fundrunner.R;
import nl.norbero.fundrunner.activities.ActivityActivity;
import nl.norbero.fundrunner.activities.MainActivity;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.DialogHelpers;

public class FundrunnerDialogHelpers {
    /**
     * Precondition: the backup manager holds at least one backup id, since get(0) on an empty list
     * throws before any dialog is built. Only that first id is offered and, on "Nee, verwijder",
     * discarded.
     */
    public static void showBackupOpslaanMelding(final FundrunnerApp application, final Activity activity) {
        final String backupId = application.getBackupManager().getBackupIds().get(0);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Cancelable, so closing the dialog with back or an outside tap keeps the backup
        // untouched.
        builder.setTitle("Back-up opslaan?")
                .setMessage("Je hebt een back-up van een niet-geposte activiteit.\n\nWil je die nu posten?")
                .setCancelable(true)
                .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AnalyticsWrapper.sendButtonPressEvent("shared_backup_save");
                        dialog.dismiss();
                        // Opens ActivityActivity with DISPLAY_SAVE_FRAGMENT set. The backup is kept.
                        Intent i = new Intent(activity, ActivityActivity.class);
                        i.putExtra(ActivityActivity.DISPLAY_SAVE_FRAGMENT, true);
                        activity.startActivity(i);
                    }
                })
                .setNegativeButton("Nee, verwijder", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Discards the id captured when the dialog was built, so the same backup
                        // is removed even if the list has changed meanwhile.
                        application.getBackupManager().discardBackup(backupId);
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();

        DialogHelpers.tryShowAlert(alert);
    }

    /**
     * Shown when posting failed; its single button leaves the current screen.
     */
    public static void showBackupOpslaanFailed(final Activity activity) {
        AlertDialog dlg = new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_shared_network_error_title)
                .setMessage("Je activiteit kan niet gepost worden door een slechte verbinding. Er is een back-up op je telefoon gemaakt. \n\nSluit hierna de app volledig af en probeer later opnieuw te posten (binnen 24 uur).")
                .setNegativeButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent i = new Intent(activity, MainActivity.class);
                        // FLAG_ACTIVITY_CLEAR_TOP brings back an existing MainActivity in the task
                        // and closes the screens above it; finish then removes the calling
                        // activity as well.
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(i);
                        activity.finish();
                    }
                })
                .create();

        DialogHelpers.tryShowAlert(dlg);
    }
}
