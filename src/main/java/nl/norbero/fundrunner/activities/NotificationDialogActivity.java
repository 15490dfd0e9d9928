/*
 * Shows a notification message, with an optional image and link, as a dialog hosted by an
 * otherwise empty activity. start copies the event's fields into extras and launches this activity
 * from BaseActivity.getLastActivity. onCreate passes the extras on as NotificationDialogFragment
 * arguments, and the fragment builds the dialog in onCreateDialog. Dismissing the dialog finishes
 * the host activity unless the activity is being recreated for a configuration change, so the two
 * close together.
 */
package nl.norbero.fundrunner.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import nl.norbero.fundrunner.EventNotificationHandler;
import nl.norbero.fundrunner.R;

public class NotificationDialogActivity extends AppCompatActivity {

    /**
     * Intent extra keys shared by start and onCreate. The link and image keys also serve as the
     * fragment's argument keys.
     */
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_LINK_URL = "linkUrl";
    public static final String EXTRA_IMG_URL = "imgUrl";

    public static void start(EventNotificationHandler.NotificationEvent event) {
        // If there is no last activity, the event is dropped without any message. The intent is
        // started from that activity's context, so no new-task flag is needed.
        Activity activity = BaseActivity.getLastActivity();
        if (activity != null) {
            Intent i = new Intent(activity, NotificationDialogActivity.class);
            i.putExtra(EXTRA_MESSAGE, event.message);
            i.putExtra(EXTRA_LINK_URL, event.linkUrl);
            i.putExtra(EXTRA_IMG_URL, event.imgUrl);

            activity.startActivity(i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification_dialog);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        String message = intent.getStringExtra(EXTRA_MESSAGE);
        String linkUrl = intent.getStringExtra(EXTRA_LINK_URL);
        String imgUrl = intent.getStringExtra(EXTRA_IMG_URL);

        // After recreation the fragment manager restores the dialog fragment itself.
        if (message != null && savedInstanceState == null) {
            NotificationDialogFragment dialogFragment =
                    NotificationDialogFragment.newInstance(message, linkUrl, imgUrl);

            dialogFragment.show(getSupportFragmentManager(),
                    NotificationDialogFragment.class.getSimpleName());
        }
    }

    public static class NotificationDialogFragment extends DialogFragment {

        /**
         * Holds the same string as the activity's EXTRA_MESSAGE, so both constants read the same
         * argument.
         */
        public static final String EXTRA_MESSAGE = "message";

        public static NotificationDialogFragment newInstance(String message,
                                                             String linkUrl,
                                                             String imgUrl) {
            NotificationDialogFragment fragment = new NotificationDialogFragment();

            Bundle args = new Bundle();
            args.putString(NotificationDialogFragment.EXTRA_MESSAGE, message);
            args.putString(NotificationDialogActivity.EXTRA_LINK_URL, linkUrl);
            args.putString(NotificationDialogActivity.EXTRA_IMG_URL, imgUrl);

            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // A configuration change destroys the dialog, which also triggers onDismiss. The
            // isChangingConfigurations check keeps the host alive so the restored fragment can
            // show the dialog again. Any other dismissal, including the OK and link buttons,
            // finishes the host.
            if (getActivity() != null && !getActivity().isChangingConfigurations())
                getActivity().finish();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            // If the arguments or the message are missing, the host is finished and null is
            // returned instead of showing an empty dialog.
            if (args == null) {
                getActivity().finish();
                return null;
            }

            String message = args.getString(EXTRA_MESSAGE);
            final String linkUrl = args.getString(NotificationDialogActivity.EXTRA_LINK_URL);
            final String imgUrl = args.getString(NotificationDialogActivity.EXTRA_IMG_URL);

            if (message == null) {
                getActivity().finish();
                return null;
            }

            Context context = getActivity();

            final LinearLayout container = new LinearLayout(context);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            );

            int margin = (int)NotificationDialogFragment.this.getResources()
                    .getDimension(R.dimen.margin_medium);

            if (imgUrl != null) {
                // 144 dp converted to pixels, for example 288 px at density 2.0. It is used only
                // for images that are tall relative to their width.
                final int maxHeight = (int)(144 * getResources().getDisplayMetrics().density);

                final ImageView imageView = new ImageView(context);
                imageView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                );
                imageView.setAdjustViewBounds(true);
                imageView.setPadding(margin, margin, margin, margin);
                container.addView(imageView);

                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap,
                                               Picasso.LoadedFrom from) {

                        // The width-to-height ratio decides the layout. A 1200×600 image (ratio
                        // 2.0) keeps the wrap-content view whose bounds follow the bitmap. An
                        // 800×600 image (ratio about 1.33) gets full width and a fixed height of
                        // maxHeight.
                        float aspectRatio = (float)bitmap.getWidth() / (float)bitmap.getHeight();
                        if (aspectRatio < 1.8) {
                            imageView.setAdjustViewBounds(false);
                            imageView.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, maxHeight));
                        }

                        imageView.setImageBitmap(bitmap);
                    }

                    // A failed load leaves the image view empty but still in the layout, with its
                    // padding.
                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                };
                // Picasso holds targets only weakly, so the view tag keeps this anonymous target
                // reachable until the bitmap arrives.
                imageView.setTag(target);
                Picasso.with(context).load(imgUrl).into(target);
            }

            final TextView textView = new TextView(context);
            textView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            );
            int marginLarge = (int)NotificationDialogFragment.this.getResources()
                    .getDimension(R.dimen.margin_xlarge);

            textView.setPadding(marginLarge, margin, marginLarge, margin);
            container.addView(textView);

            textView.setText(message);

            // The OK button has no listener. AlertDialog dismisses on any button press, which
            // reaches onDismiss and finishes the host.
            AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity())
                    .setTitle("FundRunner")
                    .setView(container)
                    .setPositiveButton(android.R.string.ok, null);

            // The link button appears only for a non-null URL that URLUtil accepts. Pressing it
            // hands the URL to whichever app can view it.
            if (linkUrl != null && URLUtil.isValidUrl(linkUrl)) {
                builder.setNeutralButton("OPEN LINK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(linkUrl));
                        startActivity(i);
                    }
                });
            }
            return builder.create();
        }
    }
}
