/*
 * Shows a dialog fragment for following a participant in live tracking. It inflates a layout with
 * two buttons and wraps it in an AlertDialog that uses an animated theme and has a done button. A
 * factory method stores the given registration in a field before the framework builds the dialog.
 */
package nl.jalnedex.mmt.fragments.event.livetracking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import nl.jalnedex.mmt.R;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;

public class LiveTrackingFollowDialog extends DialogFragment
{
    private Registration mRegistration;

    /**
     * Hands the registration over through a setter rather than through fragment arguments, so it
     * is set directly on the returned instance.
     */
    public static LiveTrackingFollowDialog newInstance(Registration registration)
    {
        LiveTrackingFollowDialog newDialog = new LiveTrackingFollowDialog();
        newDialog.setRegistration(registration);
        return newDialog;
    }

    private void setRegistration(Registration registration)
    {
        mRegistration = registration;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        // Passes a null parent because the AlertDialog supplies the container once the view is
        // handed over through setView.
        View v = factory.inflate(R.layout.live_tracking_follow_dialog,null);
        Button enableNotificationsButton = v.findViewById(R.id.live_tracking_follow_dialog_enable_push_notifications_button);
        enableNotificationsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });

        Button unfollowButton = v.findViewById(R.id.live_tracking_follow_dialog_unfollow_button);
        unfollowButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });
        // The builder takes the activity as its context, so the fragment must be attached when the
        // dialog is created.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.Dialog_Animated_theme);
        builder.setPositiveButton(R.string.done,new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                // Dismisses through the fragment rather than the dialog, so the fragment manager
                // also removes the fragment.
                dismiss();
            }
        })
               .setView(v);
        return builder.create();
    }
}
