/*
 * Builds the share text and link once, in newLiveTrackingInstance, by filling string resources
 * with StringFormatter. It stores both in the fragment arguments, and onCreateDialog reads them
 * back. The dialog shows them, its share button sends them through an ACTION_SEND chooser, and
 * cancel only closes it. Create it only through the factory, since onCreateDialog expects both
 * arguments.
 */
package nl.sybelix.common.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import nl.sybelix.common.R;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.interfaces.SocialShareConfigProvider;

/**
 * Shows what will be shared about a participant (the text and the link to follow them live) and,
 * on "share", lets the user pick the app to share it with.
 */
public class SocialShareDialogFragment extends DialogFragment {

    private static final String ARG_TEXT = "shareText";
    private static final String ARG_URL = "shareUrl";

    /**
     * The text and link are made here, from the provider, so the dialog keeps them when it is
     * recreated.
     */
    public static SocialShareDialogFragment newLiveTrackingInstance(SocialShareConfigProvider provider, String displayName, String chipCode) {
        // Fills the resource's {eventId} and {chipcode}. Keys are matched exactly, so a
        // placeholder spelt any other way stays in the link as written.
        String url = StringFormatter
                .fromResource(provider.getContext(), R.string.social_share_url_live_tracking)
                .with("eventId", provider.getEventId())
                .with("chipcode", chipCode)
                .toString();
        String text = StringFormatter
                .fromResource(provider.getContext(), R.string.social_share_description_live_tracking)
                .with("name", displayName)
                .with("eventName", provider.getAppName())
                .toString();

        SocialShareDialogFragment fragment = new SocialShareDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String text = getArguments().getString(ARG_TEXT);
        final String url = getArguments().getString(ARG_URL);

        // Text and link are shown on separate lines.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.social_share_title)
                .setMessage(text + "\n" + url)
                .setPositiveButton(R.string.social_share_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, text);
                        // The subject gets the text alone, and the body puts the link after it,
                        // separated by a space.
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text + " " + url);
                        // createChooser makes the system show its app picker every time, with the
                        // dialog's title, instead of using a default app.
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.social_share_title)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
