/*
 * Shows the signed-in user's name and photo, read from MmtApplication each time onLoad runs, or a
 * not-logged-in text with a placeholder. Every constructor calls setup, which looks up the views
 * once; onLoad fills them and installs the click handler on the content view. The login state is
 * read when the text and photo are bound and read again inside the click handler, so a tap follows
 * the current state even if the tile was not reloaded after signing in or out.
 */
package nl.jalnedex.mmt.ui.cards;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.api.models.UrlFactory;
import nl.jalnedex.mmt.fragments.BrowserFragment;
import nl.jalnedex.mmt.interfaces.LoadTile;
import nl.sybelix.common.interfaces.FragmentListener;
import nl.sybelix.common.picasso.PicassoWrapper;
import nl.sybelix.common.picasso.transformations.PicassoCircleTransform;

/**
 * Tile with the signed-in user's name and photo, or "not logged in". A tap opens the log-in when
 * nobody is signed in, and the user's profile page otherwise.
 */
public class OverviewProfileCard extends FrameLayout implements LoadTile {
    private View mContent;
    private ImageView imgPhoto;
    private TextView txtName;
    private TextView txtAction;

    public OverviewProfileCard(Context context) {
        super(context);
        setup();
    }

    public OverviewProfileCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public OverviewProfileCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        View v = inflate(getContext(), R.layout.tile_profile, this);
        mContent = v.findViewById(R.id.tile_profile_content);
        imgPhoto = v.findViewById(R.id.tile_profile_image);
        txtName = v.findViewById(R.id.tile_profile_name);
        txtAction = v.findViewById(R.id.tile_profile_action);
    }

    @Override
    public void onLoad(Fragment fragment, EventConfigurationModel.EventTileSummary tileSummary) {
        final FragmentActivity activity = fragment.getActivity();
        // A detached fragment has no activity and so no application to read; the tile then keeps
        // its inflated look and gets no click handler.
        if (activity == null)
            return;
        final MmtApplication app = (MmtApplication) activity.getApplication();
        final boolean loggedIn = app.isLoggedIn();

        txtName.setText(loggedIn ? app.getUserName() : getResources().getString(R.string.onboarding_not_logged_in));
        txtAction.setText(loggedIn ? R.string.tile_profile_show : R.string.tile_profile_log_in);

        // Logged-out users get no URL; a logged-in user whose photo URL is null also falls back to
        // the placeholder.
        String photoUrl = loggedIn ? app.getSettings().getPasFotoUrl() : null;
        if (photoUrl == null) {
            // The placeholder is a local drawable loaded with Picasso itself and ringed in light
            // grey, while a remote photo goes through PicassoWrapper.
            Picasso.with(getContext()).load(R.drawable.profile_placeholder)
                    .transform(new PicassoCircleTransform(getResources().getColor(R.color.sportHiveGreyLight)))
                    .centerCrop().fit().into(imgPhoto);
        } else {
            PicassoWrapper.with(getContext()).load(photoUrl)
                    .transform(new PicassoCircleTransform(true)).centerCrop().fit().into(imgPhoto);
        }

        // The home fragment takes over the tile's own click listener, so the tap is caught on the
        // content that covers the tile.
        mContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked again at tap time rather than using the loggedIn value captured above,
                // so the action matches the state when the tile is tapped.
                if (!app.isLoggedIn()) {
                    activity.startActivity(new Intent(activity, app.getLoginActivity()));
                } else if (activity instanceof FragmentListener) {
                    // A signed-in tap only acts when the host activity implements
                    // FragmentListener; the main container then gets a BrowserFragment with the
                    // user's name and the profile URL for this event.
                    String url = UrlFactory.showMobileProfileForWebView(app, app.getEventId());
                    ((FragmentListener) activity).replaceFragment(R.id.main_activity_container,
                            BrowserFragment.newInstance(app.getUserName(), url, false), true);
                }
            }
        });
    }
}
