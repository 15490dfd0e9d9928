package nl.jalnedex.mmt.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

/**
 * Error dialogs of the event app.
 */
public class MmtDialogHelpers {

    private static final String TAG = "MmtDialogHelpers";

    /**
     * Shows an error dialog with a single OK button. A dialog needs a running activity; from any
     * other context (for example the application context) the message is shown as a toast.
     */
    public static void showFoutMelding(Context context, String title, String message) {
        if (context == null) {
            return;
        }
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            try {
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
                Log.e(TAG, "Could not show error dialog", e);
            }
        } else {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
}
