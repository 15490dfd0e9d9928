/*
 * Builds the app's plain alert dialogs: each show method fills a builder with the caller's title
 * and message, adds OK (and cancel for a confirmation) and passes the dialog to tryShowAlert. That
 * step catches the BadTokenException raised when the context's window is gone, so a result that
 * arrives after its screen has closed logs a warning instead of crashing. The DISMISS listener is
 * shared by every button that only closes the dialog.
 */
package nl.sybelix.common;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.WindowManager;

/**
 * Simple message and confirmation dialogs.
 */
public class DialogHelpers {

    private static final String TAG = "DialogHelpers";

    /**
     * Stateless, so one instance serves every dialog, including several shown at once.
     */
    private static final DialogInterface.OnClickListener DISMISS = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * OK runs onOk, cancel only closes the dialog.
     */
    public static void showConfirmMessagebox(Context context, String title, String message, DialogInterface.OnClickListener onOk) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOk)
                .setNegativeButton(android.R.string.cancel, DISMISS)
                .create();
        tryShowAlert(dialog);
    }

    public static void showMessagebox(Context context, String title, String message) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, DISMISS)
                .create();
        tryShowAlert(dialog);
    }

    /**
     * An error message ("fout") with a warning icon.
     */
    public static void showFoutMelding(Context context, String title, String message) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, DISMISS)
                .create();
        tryShowAlert(dialog);
    }

    /**
     * Shows the dialog unless its activity is already gone.
     */
    public static void tryShowAlert(AlertDialog dialog) {
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            // The dialog is dropped, not queued, so its message is lost and the caller gets no
            // sign that it was not shown.
            Log.w(TAG, "Dialog not shown, its activity is gone: " + e.getMessage());
        }
    }
}
