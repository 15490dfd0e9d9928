/*
 * Shows one race participant's detail screen: a header with initials, name and bib, a follow,
 * notify and GPS button bar, a sponsor banner, and a stack of timing cards that switches between
 * live tracking and results. The registration arrives as a sticky EventBus event posted by the
 * factory methods; onCreateView reads it, and onResume reads it again along with an optional
 * sticky ParticipantResult that decides the display state. While live, GetPositionResponse events
 * received between onStart and onStop, plus forceUpdate's direct fetch, feed
 * displayLiveTrackingCards, which picks cards by the participant's state. A finished single-sport
 * participant can switch to results, which are fetched by external id when none were supplied.
 * Cards are created lazily, reused across updates, and attached to fixed FrameLayout containers
 * only when they are detached.
 */
package nl.jalnedex.mmt.fragments.event.livetracking;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashSet;

import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.core.util.LiveTrackingSettings;
import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.activities.event.RaceOnboardingActivity;
import nl.jalnedex.mmt.api.EventLiveServiceApi;
import nl.jalnedex.mmt.api.models.livenew.EventRacesModel;
import nl.jalnedex.mmt.api.models.livenew.FollowRequest;
import nl.jalnedex.mmt.api.models.livenew.GetPositionResponse;
import nl.jalnedex.mmt.api.models.livenew.LiveRacePosition;
import nl.jalnedex.mmt.api.models.livenew.ParticipantSummary;
import nl.jalnedex.mmt.api.models.livenew.SportType;
import nl.jalnedex.mmt.events.live.FollowRequestEvent;
import nl.jalnedex.mmt.fragments.BaseFragment;
import nl.jalnedex.mmt.livetracking.Constants;
import nl.jalnedex.mmt.livetracking.EventRacesHelper;
import nl.jalnedex.mmt.notifications.NotificationSettingHelper;
import nl.jalnedex.mmt.ui.cards.timing.CountdownCard;
import nl.jalnedex.mmt.ui.cards.timing.FinishTimeCard;
import nl.jalnedex.mmt.ui.cards.timing.MultiSportSplitsCard;
import nl.jalnedex.mmt.ui.cards.timing.MultiSportStatsCard;
import nl.jalnedex.mmt.ui.cards.timing.RaceGoalCard;
import nl.jalnedex.mmt.ui.cards.timing.RaceStartRunCard;
import nl.jalnedex.mmt.ui.cards.timing.ResultsCard;
import nl.jalnedex.mmt.ui.cards.timing.SingleSportSplitsCard;
import nl.jalnedex.mmt.ui.cards.timing.SingleSportStatsCard;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;
import nl.sybelix.common.api.models.Event.results.GetPersonalResultsResponse;
import nl.sybelix.common.api.models.Event.results.ParticipantResult;
import nl.sybelix.common.picasso.PicassoWrapper;
import nl.sybelix.common.util.ScreenUtil;
import nl.sybelix.common.util.StringUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;

public class ParticipantDetailFragment extends BaseFragment {

    private static final String TAG = ParticipantDetailFragment.class.getSimpleName();

    /**
     * Argument key set only by newLeaderboardInstance. When it is true, onCreateView follows a
     * participant that is not yet tracked and fetches its position at once.
     */
    private static final String FORCE_UPDATE_KEY = "forceUpdateComingFromLeaderboard";

    private static final int DISPLAY_STATE_LOADING = 0;
    private static final int DISPLAY_STATE_LIVE_TRACKING = 1;
    private static final int DISPLAY_STATE_RESULTS = 2;

    /**
     * Set in onResume: RESULTS when a sticky ParticipantResult was waiting, otherwise
     * LIVE_TRACKING. It switches to RESULTS for finished single-sport participants, and back to
     * LIVE_TRACKING when the results API answers empty. While it is RESULTS, onEvent ignores
     * positions.
     */
    private int mCurrentDisplayState;

    private ImageView mBannerView;
    private Button mViewOnMapButton;

    private Toolbar mToolbar;

    private LinearLayout mContent;

    /**
     * Looked up from the registration's RaceId in onResume and replaced only when the helper finds
     * a summary. While it is null, displayLiveTrackingCards draws nothing.
     */
    private EventRacesModel.EventRaceSummary mCurrentRace;

    private CountdownCard mCountdownCard;

    private Registration mRegistration;
    /**
     * Holds the first position that displayLiveTrackingCards receives and each matching one from
     * onEvent. The map button centres the camera on it, and the single-sport splits card receives
     * it when first built.
     */
    private LiveRacePosition mLiveRacePosition;
    /**
     * Comes from a sticky event in onResume or from the results API. When it is non-null,
     * setResultsCards draws result cards instead of fetching.
     */
    private ParticipantResult mParticipantResult;

    private SingleSportStatsCard mSingleSportStatsCard;
    private MultiSportStatsCard mMultiSportStatsCard;
    private SingleSportSplitsCard mSingleSportSplitsCard;
    private MultiSportSplitsCard mMultiSportSplitsCard;

    private RaceStartRunCard mStartRunCard;
    private RaceGoalCard mRaceGoalCard;

    private FinishTimeCard mFinishCard;

    private ResultsCard mResultsCard;
    /**
     * Set once the results API answers with no results. From then on, a finished single-sport
     * participant keeps the live finish and splits cards instead of retrying results.
     */
    private boolean mApiHasFailedResults = false;

    private ImageView mTopPhotoView;
    private TextView mTextInitials;
    private TextView mTextName;
    private TextView mTextDescription;

    private ProgressBar progressBar;
    /**
     * Kept so onStop can cancel a results request that is still pending.
     */
    private Call getResultsByExternalIdCall;

    /**
     * True only when this screen started following the participant itself, so onPause can send the
     * matching unfollow. Cleared once the user follows, unfollows or changes notifications here.
     */
    private boolean removeParticipantOnPause = false;

    /**
     * Hands the registration over as a sticky EventBus event rather than as fragment arguments.
     * onCreateView reads it back with getStickyEvent, so a later postSticky of another
     * Registration before the view is built would replace it.
     */
    public static ParticipantDetailFragment newInstance(Registration selectedRegistration) {
        EventBus.getDefault().postSticky(selectedRegistration);
        return new ParticipantDetailFragment();
    }

    /**
     * Same hand-over as newInstance, but the FORCE_UPDATE_KEY argument makes onCreateView follow
     * an untracked participant for the lifetime of this screen.
     */
    public static ParticipantDetailFragment newLeaderboardInstance(Registration selectedRegistration) {
        EventBus.getDefault().postSticky(selectedRegistration);
        ParticipantDetailFragment participantDetailFragment = new ParticipantDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(FORCE_UPDATE_KEY, true);
        participantDetailFragment.setArguments(bundle);

        return participantDetailFragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
        // Registering here and unregistering in onStop limits delivery of GetPositionResponse
        // events to onEvent to the started period.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
        EventBus.getDefault().unregister(this);
        if (getResultsByExternalIdCall != null) {
            getResultsByExternalIdCall.cancel();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.participant_detail_fragment, container, false);
        mContent = v.findViewById(R.id.content_layout);
        // May be null. The button bar, the header and most later steps check for that before using
        // it.
        mRegistration = EventBus.getDefault().getStickyEvent(Registration.class);

        // Only for leaderboard instances whose participant is not tracked yet. The manager is
        // called directly rather than through the bus. A fresh position is fetched, and the flag
        // arranges the matching unfollow in onPause unless the user makes their own choice first.
        if (getArguments() != null && getArguments().getBoolean(FORCE_UPDATE_KEY) && mRegistration != null
                && !mApp.getLiveTrackingManager().isBeingTracked(mRegistration.ExternalId)) {
            mApp.getLiveTrackingManager().handleFollowRequest(new FollowRequestEvent(mContext, true, mRegistration, new FollowRequest()));
            forceUpdate();
            removeParticipantOnPause = true;
        }

        mTopPhotoView = v.findViewById(R.id.backdrop);
        mTextInitials = v.findViewById(R.id.live_tracking_detail_initials_circle);
        mTextName = v.findViewById(R.id.live_tracking_detail_name);
        mTextDescription = v.findViewById(R.id.live_tracking_detail_description);

        mViewOnMapButton = v.findViewById(R.id.participant_activity_button_show_on_map);
        mBannerView = v.findViewById(R.id.participant_activity_footer_banner_view);
        mViewOnMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener moves the camera to the last known position once the map is ready.
                // Without a position the map keeps its own starting view.
                final LiveTrackingMapFragment mapFragment = LiveTrackingMapFragment.newInstance(mRegistration);
                mapFragment.setMapStatusListener(new LiveTrackingMapFragment.MapStatusListener() {
                    @Override
                    public void onMapInitialized() {
                        if (mLiveRacePosition != null && mLiveRacePosition.position != null) {
                            mapFragment.moveCameraTo(new LatLng(mLiveRacePosition.position.latitude, mLiveRacePosition.position.longitude));
                        }
                    }
                });
                mFragmentListener.replaceFragment(R.id.main_activity_container, mapFragment);
            }
        });
        progressBar = v.findViewById(R.id.participant_activity_loading_progress);
        // Tints the indeterminate spinner with the registration's style colour. MULTIPLY blends
        // that colour with the drawable's own colours rather than replacing them.
        if (progressBar != null && mRegistration != null) {
            Drawable progressDrawable = progressBar.getIndeterminateDrawable();
            progressDrawable.setColorFilter(mRegistration.getStyleColor(), PorterDuff.Mode.MULTIPLY);
        }

        mToolbar = v.findViewById(R.id.toolbar);
        CollapsingToolbarLayout collapsingToolbar = v.findViewById(R.id.collapsing_toolbar);
        if (collapsingToolbar != null) {
            // Hides the title text while the toolbar is expanded; the name shows in mTextName
            // instead.
            collapsingToolbar.setExpandedTitleTextAppearance(R.style.InvisibleHeaderText);
        }
        // The button bar reads mRegistration and the follow state, so it runs after mRegistration
        // has been read above.
        setupButtonBar(v);
        setupBannerView();

        return v;
    }

    /**
     * Shows one of two bars: GPS and share buttons when the app user is this participant, follow
     * and notify buttons otherwise. Each listener posts its request or opens onboarding and then
     * updates its own icons and labels at once, rather than waiting for the manager to answer.
     */
    private void setupButtonBar(View v) {
        final LinearLayout liveTrackingBar = v.findViewById(R.id.participant_detail_fragment_buttons_live_tracking);
        final LinearLayout participantBar = v.findViewById(R.id.participant_detail_fragment_buttons_participants);
        // Evaluates to false when mRegistration is null, so without a registration the follow bar
        // is shown.
        liveTrackingBar.setVisibility(checkIfAppUserIsParticipant() ? View.GONE : View.VISIBLE);
        participantBar.setVisibility(checkIfAppUserIsParticipant() ? View.VISIBLE : View.GONE);

        // Gps tracking button (app user only),
        final LinearLayout gpsTrackingButton = v.findViewById(R.id.participant_detail_fragment_gps_button);
        final ImageView gpsTrackingButtonImage = v.findViewById(R.id.participant_detail_fragment_gps_image);
        final TextView gpsTrackingButtonText = v.findViewById(R.id.participant_detail_fragment_gps_text);

        // The icon reflects the stored GPS permission when the view is built; it is only set here.
        if (LiveTrackingSettings.getGpsTrackingPermission(getContext())) {
            gpsTrackingButtonImage.setImageResource(R.drawable.ic_location_on);
            gpsTrackingButtonText.setText(R.string.event_timing_live_gps_tracking_on);
        } else {
            gpsTrackingButtonImage.setImageResource(R.drawable.ic_location_off);
            gpsTrackingButtonText.setText(R.string.event_timing_live_gps_tracking_off);
        }

        // The GPS and share buttons both open RaceOnboardingActivity and differ only in the
        // integer they pass.
        gpsTrackingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RaceOnboardingActivity.start(getActivity(), 1);
            }
        });

        // Social progress button (app user only)
        final LinearLayout shareProgressButton = v.findViewById(R.id.participant_detail_fragment_share_progress_button);

        // Hidden unless the event configuration enables social sharing.
        shareProgressButton.setVisibility(
            EventAppConfigManager.getInstance(getContext()).getEventConfigurationModel().Configuration.FeatureSocialSharingEnabled
                ? View.VISIBLE : View.GONE
        );

        shareProgressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RaceOnboardingActivity.start(getActivity(), 2);
            }
        });

        // Notify me button
        final LinearLayout notifyMeButton = v.findViewById(R.id.participant_activity_button_notification);
        final ImageView notifyMeButtonImage = v.findViewById(R.id.participant_activity_button_notification_image);

        // Follow button
        final LinearLayout followingStateButton = v.findViewById(R.id.live_tracking_detail_follow_button);
        final ImageView followingCheckMarkImage = followingStateButton.findViewById(R.id.live_tracking_detail_follow_button_check_image);
        final TextView followingTextView = followingStateButton.findViewById(R.id.live_tracking_detail_follow_button_text);

        // Label and check mark are taken from the manager once here; afterwards only the click
        // listeners below change them.
        followingCheckMarkImage.setVisibility(checkIfFollowing() ? View.VISIBLE : View.GONE);
        followingTextView.setText(checkIfFollowing() ? getString(R.string.event_timing_live_tracking_following) : getString(R.string.event_timing_live_tracking_follow));

        followingStateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user's own choice stays after this screen: no unfollow on pause.
                removeParticipantOnPause = false;
                // Unfollowing sends SharePushNotification = false and shows the empty bell. The
                // stored notification flag, which the notify button reads, is not changed here.
                if (checkIfFollowing()) {
                    FollowRequest followRequest = new FollowRequest();
                    followRequest.SharePushNotification = false;
                    EventBus.getDefault().post(new FollowRequestEvent(mContext, false, mRegistration, followRequest));
                    notifyMeButtonImage.setImageResource(R.drawable.ic_notifications_none_white_24px);
                    followingCheckMarkImage.setVisibility(View.GONE);
                    followingTextView.setText(getString(R.string.event_timing_live_tracking_follow));
                } else {
                    EventBus.getDefault().post(new FollowRequestEvent(mContext, true, mRegistration, new FollowRequest()));
                    followingCheckMarkImage.setVisibility(View.VISIBLE);
                    followingTextView.setText(getString(R.string.event_timing_live_tracking_following));
                }
            }
        });

        // The initial bell comes from the stored per-ExternalId flag, and stays empty when there
        // is no registration.
        boolean currentlyEnabled = false;

        if (mRegistration != null) {
            currentlyEnabled = NotificationSettingHelper.notificationsEnabled(mContext, mRegistration.ExternalId);
        }

        notifyMeButtonImage.setImageResource(currentlyEnabled
            ? R.drawable.ic_notifications_white_24px : R.drawable.ic_notifications_none_white_24px);

        // Always sends a follow request (follow = true) carrying the flipped notification setting,
        // so turning notifications on or off also follows the participant. Example: stored false
        // sends SharePushNotification true, saves true, shows the toast and the filled bell.
        // Stored true sends false and saves false, with no toast.
        notifyMeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // flip the current setting
                if (mRegistration != null) {
                    boolean currentlyEnabled = NotificationSettingHelper.notificationsEnabled(mContext, mRegistration.ExternalId);
                    FollowRequest followRequest = new FollowRequest();
                    followRequest.SharePushNotification = !currentlyEnabled;
                    EventBus.getDefault().post(new FollowRequestEvent(mContext, true, mRegistration, followRequest));
                    removeParticipantOnPause = false;
                    NotificationSettingHelper.saveNotificationState(mContext, mRegistration.ExternalId, !currentlyEnabled);
                    if (!currentlyEnabled) {
                        Toast.makeText(mContext,
                            StringFormatter.from(getString(R.string.event_timing_live_tracking_notifications_enabled))
                                .with("name", mRegistration.DisplayName)
                                .toString(),
                            Toast.LENGTH_LONG).show();
                    }
                    // currentlyEnabled still holds the old value, so an old true gives the empty
                    // bell.
                    notifyMeButtonImage.setImageResource(currentlyEnabled ? R.drawable.ic_notifications_none_white_24px : R.drawable.ic_notifications_white_24px);
                    followingCheckMarkImage.setVisibility(View.VISIBLE);
                    followingTextView.setText(getString(R.string.event_timing_live_tracking_following));
                }
            }
        });
    }

    @Override
    public Toolbar getToolbar() {
        return mToolbar;
    }

    @Override
    public String getActionBarTitle() {
        // Returns an empty title when there is no registration.
        return mRegistration != null ? mRegistration.DisplayName : "";
    }

    @Override
    public int getActionBarConfig() {
        return BaseActivity.ACTION_BAR_BACK_BUTTON;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on each resume so the share item from onCreateOptionsMenu appears.
        setHasOptionsMenu(true);

        // One-shot flag in the "comingFromWizard" preferences. It is cleared before the refresh,
        // so each time it is set triggers one forceUpdate.
        if (getActivity().getSharedPreferences("comingFromWizard", Context.MODE_PRIVATE)
                        .getBoolean("comingFromWizard", false)) {
            getActivity().getSharedPreferences("comingFromWizard", Context.MODE_PRIVATE)
                    .edit().putBoolean("comingFromWizard", false).apply();
            forceUpdate();
        }

        // Read again on each resume. onPause re-posts mRegistration as sticky, so returning to
        // this screen finds the same participant.
        Registration registration = EventBus.getDefault().getStickyEvent(Registration.class);
        if (registration != null) {
            EventRacesModel.EventRaceSummary raceSummary = EventRacesHelper.getRaceSummary(registration.RaceId);
            if (raceSummary != null) {
                mCurrentRace = raceSummary;
            }
        }

        // removeStickyEvent consumes the result, so it applies to one resume only. A later resume
        // without a new result goes back to live tracking, and the result replaces mRegistration
        // with its own Registration.
        ParticipantResult result = EventBus.getDefault().removeStickyEvent(ParticipantResult.class);

        if (result != null) {
            mParticipantResult = result;
            mRegistration = result.Registration;
            mCurrentDisplayState = DISPLAY_STATE_RESULTS;
        } else {
            if (registration != null) {
                mRegistration = registration;
            }
            mCurrentDisplayState = DISPLAY_STATE_LIVE_TRACKING;
        }

        // Runs after mRegistration has been settled above, so the header shows the final
        // participant.
        setRegistrationUi();
        if (mCurrentDisplayState == DISPLAY_STATE_LIVE_TRACKING) {
            // Resumes the manager's updates for live tracking; setResultsCards pauses them again
            // when results take over.
            mApp.getLiveTrackingManager().onResume();
            // onEvent matches positions by chip code, so a registration with an empty one would
            // never draw anything. A local waiting-for-gunshot position is drawn instead, which
            // shows the countdown.
            if (mRegistration != null && StringUtil.isNullOrEmpty(mRegistration.Chipcode)) {
                LiveRacePosition liveRacePosition = new LiveRacePosition();
                liveRacePosition.eventId = mRegistration.EventId;
                liveRacePosition.raceId = mRegistration.RaceId;
                liveRacePosition.position = new ParticipantSummary(ParticipantSummary.State.WAITING_GUNSHOT);

                displayLiveTrackingCards(liveRacePosition);
            }
        } else {
            setResultsCards();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mRegistration != null) {
            // Posted sticky again so a later resume or new instance can read the participant back.
            EventBus.getDefault().postSticky(mRegistration);

            if (removeParticipantOnPause) {
                // Unfollows only when this screen started the follow itself and the user did not
                // act on follow or notifications here.
                mApp.getLiveTrackingManager().handleFollowRequest(new FollowRequestEvent(mContext, false, mRegistration, new FollowRequest()));
            }
        }
        mApp.getLiveTrackingManager().onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.shared_share_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            handled = true;
        } else if (item.getItemId() == R.id.action_share) {

            // Without a registration there is nothing to share, so the item goes to the
            // superclass.
            if (mRegistration == null) {
                return super.onOptionsItemSelected(item);
            }

            // The link template is filled with the event id and chip code, and the description
            // with the participant's and event's names. The description goes in the subject and
            // the link in the body. handled stays false in this branch, so
            // super.onOptionsItemSelected is still called and its result returned.
            String url = StringFormatter
                .fromResource(getContext(), nl.sybelix.common.R.string.social_share_url_live_tracking)
                .with("eventId", Integer.toString(mApp.getEventId()))
                .with("chipcode", mRegistration.Chipcode)
                .toString();

            String shareText = StringFormatter
                .fromResource(getContext(), nl.sybelix.common.R.string.social_share_description_live_tracking)
                .with("name", mRegistration.DisplayName)
                .with("eventName", EventAppConfigManager.getInstance(getContext())
                    .getEventConfigurationModel().Configuration.Name)
                .toString();

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareText);
            shareIntent.putExtra(Intent.EXTRA_TEXT, url);
            startActivity(Intent.createChooser(shareIntent, "Share"));
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;

    }

    /**
     * Shows the sponsor logo only when the event configuration has a logo URL; otherwise the
     * banner is gone. A tap opens the live-tracking sponsor link, or the general SponsorUrl when
     * that link is empty.
     */
    private void setupBannerView() {
        String sponsorUrlString =
                EventAppConfigManager.getInstance(getActivity()).getEventConfigurationModel().Configuration.LiveTrackingSponsorLogoUrl;

        if (StringUtil.isNotNullOrEmpty(sponsorUrlString)) {
            mBannerView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = mBannerView.getLayoutParams();
            // Reserve the banner height up front so the layout does not jump once the logo has loaded
            params.height = ScreenUtil.getScreenWidth(getActivity()) * 3 / 20;
            mBannerView.setLayoutParams(params);

            PicassoWrapper.with(getActivity())
                    .load(sponsorUrlString)
                    .centerInside()
                    .fit()
                    .into(mBannerView);

            // The navigate URL is read once here, while the fallback SponsorUrl is read at each
            // tap.
            final String navigateUrl =
                EventAppConfigManager.getInstance(getActivity()).getEventConfigurationModel().Configuration.LiveTrackingSponsorNavigateUrl;

            mBannerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url;
                    if (StringUtil.isNotNullOrEmpty(navigateUrl)) {
                        url = navigateUrl;
                    } else {
                        url =
                                EventAppConfigManager.getInstance(getActivity()).getEventConfigurationModel()
                                .Configuration.SponsorUrl;
                    }

                    // Any exception from parsing or starting the intent, for example when no
                    // activity can handle the URL, is only printed; the tap then has no visible
                    // effect.
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            mBannerView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the header only when a registration exists. With a country code the description reads
     * bib label, Bibtag, country code. With only a bib it reads bib label and Bibtag. With neither
     * it is INVISIBLE, which keeps its space. The initials background must be a GradientDrawable,
     * and SRC_IN replaces its colour with the style colour. The top photo comes from the event
     * configuration, not from the participant.
     */
    private void setRegistrationUi() {
        if (mRegistration != null) {
            mTextInitials.setText(mRegistration.Initials);
            GradientDrawable background = (GradientDrawable) mTextInitials.getBackground();
            background.setColorFilter(mRegistration.getStyleColor(), PorterDuff.Mode.SRC_IN);

            mTextName.setText(mRegistration.DisplayName);
            if (mRegistration.CountryCode != null) {
                mTextDescription.setVisibility(View.VISIBLE);
                mTextDescription.setText(
                        getString(R.string.bib_short)
                        + " " + mRegistration.Bibtag
                        + " " + mRegistration.CountryCode
                );
            } else if (mRegistration.Bibtag != null) {
                mTextDescription.setVisibility(View.VISIBLE);
                mTextDescription.setText(getString(R.string.bib_short)
                                         + " " + mRegistration.Bibtag);
            } else {
                mTextDescription.setVisibility(View.INVISIBLE);
            }

            PicassoWrapper.with(mContext)
                    .load(EventAppConfigManager
                            .getInstance(getActivity()).getEventConfigurationModel().Configuration.TopPhotoUrl)
                    .fit()
                    .centerCrop()
                    .into(mTopPhotoView);
        }
    }

    /**
     * Chooses the live cards from the participant's state. A null model becomes a WAITING_GUNSHOT
     * summary. Drawing stops when there is no activity, no summary or no race. mLiveRacePosition
     * is stored only when still null, so a null model leaves it null. The finish distance is
     * computed once, formatted with one decimal, and only the finish-card states use it.
     */
    private void displayLiveTrackingCards(LiveRacePosition participantPositionModel) {

        if (getActivity() == null) return;
        // Create a summary if we have none.
        ParticipantSummary participantSummary;
        if (participantPositionModel == null) {
            participantSummary = new ParticipantSummary(ParticipantSummary.State.WAITING_GUNSHOT);
        } else {
            participantSummary = participantPositionModel.position;
        }

        if (participantSummary == null || mCurrentRace == null) return;

        if (mLiveRacePosition == null) {
            mLiveRacePosition = participantPositionModel;
        }

        progressBar.setVisibility(View.INVISIBLE);

        //Get finish distance
        String finishDistance = RunDataFormatter.getFormattedDistanceInKmOrMile(
            mCurrentRace.DistanceInM, true, Constants.ONE_DECIMAL_FORMAT);

        // Multi-sport STARTED and FINISHED share the started cards. DID_NOT_FINISH and
        // MIGHT_NOT_FINISH share one layout. DID_NOT_START and DISQUALIFIED only attach the finish
        // card with a state text and do not detach cards that earlier states added.
        switch (participantSummary.getState()) {
            case WAITING_GUNSHOT:
                displayLiveTrackingWaitingCards();
                break;

            case STARTED:
                if (isMultiSport()) {
                    displayLiveTrackingStartedMultiSportCard(participantPositionModel, participantSummary);
                } else {
                    displayLiveTrackingStartedSingleSportCards(participantPositionModel, participantSummary);
                }
                break;

            case FINISHED:
                if (isMultiSport()) {
                    displayLiveTrackingStartedMultiSportCard(participantPositionModel, participantSummary);
                } else {
                    displayLiveTrackingFinishedSingleSportCards(participantPositionModel);
                }
                break;

            case DID_NOT_FINISH:
            case MIGHT_NOT_FINISH:
                displayLiveTrackingMightNotFinishCards(participantPositionModel, participantSummary, finishDistance);
                break;
            case DID_NOT_START:
                if (mFinishCard == null) {
                    mFinishCard = new FinishTimeCard(mApp, mContext, mRegistration.getStyleColor());
                }
                addCard(mFinishCard, R.id.participant_activity_card_finish_container);
                mFinishCard.loadView(mCurrentRace.Name, getString(R.string.event_timing_live_tracking_participant_state_did_not_start), finishDistance);
                break;
            case DISQUALIFIED:
                if (mFinishCard == null) {
                    mFinishCard = new FinishTimeCard(mApp, mContext, mRegistration.getStyleColor());
                }
                addCard(mFinishCard, R.id.participant_activity_card_finish_container);
                mFinishCard.loadView(mCurrentRace.Name, getString(R.string.event_timing_live_tracking_participant_state_disqualified), finishDistance);
                break;
            default:
                break;
        }

    }

    /**
     * Clears the stack, then shows the finish card with a did-not-finish or might-not-finish text
     * and the splits card for the sport type. The single-sport splits card receives
     * mLiveRacePosition only when first built; later updates go through loadView.
     */
    private void displayLiveTrackingMightNotFinishCards(LiveRacePosition participantPositionModel, ParticipantSummary participantSummary, String finishDistance) {
        removeAllCards();
        if (mFinishCard == null) {
            mFinishCard = new FinishTimeCard(mApp, mContext, mRegistration.getStyleColor());
        }
        addCard(mFinishCard, R.id.participant_activity_card_finish_container);

        if (!isMultiSport()) {
            if (mSingleSportSplitsCard == null) {
                mSingleSportSplitsCard = new SingleSportSplitsCard(mApp, getActivity(),
                    mLiveRacePosition, getSportType());
            }
            addCard(mSingleSportSplitsCard, R.id.participant_activity_card_splits_container);
            mSingleSportSplitsCard.loadView(participantPositionModel);
        } else {
            if (mMultiSportSplitsCard == null) {
                mMultiSportSplitsCard = new MultiSportSplitsCard(mContext);
            }
            addCard(mMultiSportSplitsCard, R.id.participant_activity_card_splits_container);
            mMultiSportSplitsCard.loadView(mCurrentRace, participantPositionModel);
        }

        mFinishCard.loadView(mCurrentRace.Name, getString(
            (participantSummary.getState() == ParticipantSummary.State.DID_NOT_FINISH)
                ? R.string.event_timing_live_tracking_participant_state_did_not_finish
                : R.string.event_timing_live_tracking_participant_state_might_not_finish), finishDistance);
    }


    /**
     * Switches to results when the configuration wants native results and the results API has not
     * answered empty. The switch pauses live updates and makes onEvent ignore positions. Otherwise
     * it hides the map button and shows the estimated finish time, speed and splits from the live
     * position.
     */
    private void displayLiveTrackingFinishedSingleSportCards(LiveRacePosition participantPositionModel) {
        if (EventAppConfigManager.getInstance(getActivity()).showNativeAppResults()
                && !mApiHasFailedResults) {
            mCurrentDisplayState = DISPLAY_STATE_RESULTS;
            setResultsCards();
        } else {
            removeCard(mResultsCard);
            setShowOnMapButtonVisibility(View.GONE);
            removeAllCards();

            if (mFinishCard == null) {
                mFinishCard = new FinishTimeCard(mApp, mContext, mRegistration.getStyleColor());
            }
            if (mSingleSportSplitsCard == null) {
                mSingleSportSplitsCard =
                    new SingleSportSplitsCard(mApp, getActivity(), mLiveRacePosition, getSportType());
            }

            addCard(mFinishCard, R.id.participant_activity_card_finish_container);
            addCard(mSingleSportSplitsCard, R.id.participant_activity_card_splits_container);

            mFinishCard.loadView(mCurrentRace, participantPositionModel.position.estimatedFinishTimeInS, participantPositionModel.position.speedInKmH);
            mSingleSportSplitsCard.loadView(participantPositionModel);
        }
    }

    /**
     * Used for both started and finished multi-sport participants. The stats and splits cards are
     * reloaded with each position, and the goal and start-run cards are added when the app user is
     * this participant.
     */
    private void displayLiveTrackingStartedMultiSportCard(LiveRacePosition participantPositionModel, ParticipantSummary participantSummary) {
        setShowOnMapButtonVisibility(View.VISIBLE);
        removeAllCards();

        if (mMultiSportStatsCard == null) {
            mMultiSportStatsCard = new MultiSportStatsCard(getActivity(), mRegistration.getStyleColor());
        }
        if (mMultiSportSplitsCard == null) {
            mMultiSportSplitsCard = new MultiSportSplitsCard(getActivity());
        }
        addCard(mMultiSportStatsCard, R.id.participant_activity_card_stats_container);
        addCard(mMultiSportSplitsCard, R.id.participant_activity_card_splits_container);

        mMultiSportStatsCard.loadView(mCurrentRace, participantPositionModel, participantSummary);
        mMultiSportSplitsCard.loadView(mCurrentRace, participantPositionModel);

        displayRaceGoalAndStartRunCard();
    }

    /**
     * Reloads the single-sport stats and splits cards with each position and keeps the map button
     * visible. removeAllCards first detaches every card, so only the cards for this state remain.
     */
    private void displayLiveTrackingStartedSingleSportCards(LiveRacePosition participantPositionModel, ParticipantSummary participantSummary) {
        setShowOnMapButtonVisibility(View.VISIBLE);
        removeAllCards();

        if (mSingleSportStatsCard == null) {
            mSingleSportStatsCard = new SingleSportStatsCard(mApp, getActivity(), mRegistration.getStyleColor());
        }
        if (mSingleSportSplitsCard == null) {
            mSingleSportSplitsCard = new SingleSportSplitsCard(mApp, getActivity(), mLiveRacePosition, getSportType());
        }
        addCard(mSingleSportStatsCard, R.id.participant_activity_card_stats_container);
        addCard(mSingleSportSplitsCard, R.id.participant_activity_card_splits_container);

        mSingleSportStatsCard.loadView(mCurrentRace, participantSummary);
        mSingleSportSplitsCard.loadView(participantPositionModel);

        displayRaceGoalAndStartRunCard();
    }

    /**
     * if the app user is the current participant, display Goal and start run card
     */
    private void displayRaceGoalAndStartRunCard() {

        // The stored id is checked for null before the comparison. The goal and start-run cards
        // are not part of removeAllCards, so once added they stay through later state changes.
        String participantExternalId = LiveTrackingSettings.getParticipantExternalId(mContext);

        if (participantExternalId != null && mRegistration.ExternalId.equals(participantExternalId)) {
            if (mRaceGoalCard == null) {
                mRaceGoalCard = new RaceGoalCard((BaseActivity) getActivity(), mRegistration, mCurrentRace);
            }

            if (mStartRunCard == null) {
                mStartRunCard = new RaceStartRunCard(mApp, mContext);
            }

            addCard(mRaceGoalCard, R.id.participant_activity_card_race_goal_container);
            addCard(mStartRunCard, R.id.participant_activity_card_race_start_run_container);
        }
    }

    /**
     * The countdown card is built once from the race start time and name. A later change of
     * mCurrentRace does not rebuild it until resetAllCards clears it. The equals check is false
     * when no participant id is stored, so only the app user's own registration gets the goal and
     * start-run cards.
     */
    private void displayLiveTrackingWaitingCards() {
        setShowOnMapButtonVisibility(View.GONE);
        removeAllCards();

        if (mCountdownCard == null) {
            mCountdownCard = new CountdownCard(
                mApp,
                mContext,
                mRegistration.getStyleColor(),
                mCurrentRace.StartTimeUtc,
                mCurrentRace.Name);
        }

        if (mRegistration.ExternalId.equals(LiveTrackingSettings.getParticipantExternalId(mContext))) {

            if (mRaceGoalCard == null) {
                mRaceGoalCard = new RaceGoalCard((BaseActivity) getActivity(), mRegistration, mCurrentRace);
            }

            if (mStartRunCard == null) {
                mStartRunCard = new RaceStartRunCard(mApp, mContext);
            }

            addCard(mRaceGoalCard, R.id.participant_activity_card_race_goal_container);
            addCard(mStartRunCard, R.id.participant_activity_card_race_start_run_container);
        }

        addCard(mCountdownCard, R.id.participant_activity_card_countdown_container);
    }

    /**
     * Pauses live updates, then resets every card so each is rebuilt with result data. Without a
     * result it starts the API request, which calls back here once a result arrives. A Validity in
     * the DQ to DNF range shows the state card. The splits card is built from the result's splits,
     * with sport type UNKNOWN when no race is known.
     */
    private void setResultsCards() {
        mApp.getLiveTrackingManager().onPause();

        resetAllCards();
        if (mParticipantResult == null) {
            getParticipantResultFromApi();
        } else {

            if (mFinishCard == null) {
                mFinishCard = new FinishTimeCard(mApp, mContext, mRegistration.getStyleColor());
                // Data is loaded only on creation, which the reset above makes sure of on every
                // call. A DQ, DNS or DNF result shows its state instead of a time.
                if (mParticipantResult.Validity != null && mParticipantResult.Validity >= ParticipantResult.DQ && mParticipantResult.Validity <= ParticipantResult.DNF) {
                    mFinishCard.loadDNFView(mCurrentRace, mParticipantResult);
                } else {
                    mFinishCard.loadView(mCurrentRace, mParticipantResult.ChipTimeInS, mParticipantResult.SpeedInKmH);
                }
            }
            addCard(mFinishCard, R.id.participant_activity_card_finish_container);

            if (mResultsCard == null) {
                mResultsCard = new ResultsCard(mContext, mRegistration, mParticipantResult);
            }
            addCard(mResultsCard, R.id.participant_activity_card_results_container);

            if (mSingleSportSplitsCard == null) {
                mSingleSportSplitsCard = new SingleSportSplitsCard(
                    mApp,
                    getActivity(),
                    mParticipantResult.Splits,
                    mCurrentRace != null ? mCurrentRace.sportType : SportType.UNKNOWN);
            }
            addCard(mSingleSportSplitsCard, R.id.participant_activity_card_splits_container);
        }
    }

    /**
     * Detaches all cards and drops the ones whose data is loaded only when they are built. The
     * multi-sport cards and the goal and start-run cards keep their objects.
     */
    private void resetAllCards() {
        removeAllCards();

        mCountdownCard = null;

        mSingleSportStatsCard = null;
        mSingleSportSplitsCard = null;

        mResultsCard = null;

        mFinishCard = null;
    }

    /**
     * removeCard skips null and detached cards, so this can run before any card exists. The goal
     * and start-run cards are not removed here.
     */
    private void removeAllCards() {

        removeCard(mCountdownCard);

        removeCard(mSingleSportStatsCard);
        removeCard(mMultiSportStatsCard);

        removeCard(mMultiSportSplitsCard);
        removeCard(mSingleSportSplitsCard);

        removeCard(mResultsCard);

        removeCard(mFinishCard);
    }

    /**
     * Requests results for the single ExternalId and uses the first entry returned. On failure the
     * spinner is hidden and the state stays RESULTS, so no cards appear and position events stay
     * ignored.
     */
    private void getParticipantResultFromApi() {
        if (mParticipantResult == null) {
            HashSet<String> externalIds = new HashSet<>();
            externalIds.add(mRegistration.ExternalId);
            progressBar.setVisibility(View.VISIBLE);

            getResultsByExternalIdCall = EventLiveServiceApi.getResultsByExternalId(mApp.getEventId(), externalIds, new ApiCallback<GetPersonalResultsResponse>() {
                @Override
                public void onSuccess(GetPersonalResultsResponse getPersonalResultsResponse) {
                    progressBar.setVisibility(View.INVISIBLE);

                    if (getPersonalResultsResponse != null && !getPersonalResultsResponse.Results.isEmpty()) {
                        mParticipantResult = getPersonalResultsResponse.Results.get(0);
                        setResultsCards();
                    } else {
                        // An empty answer drops back to live tracking for good. Polling, paused
                        // for the results, starts again, so the next position event redraws the
                        // live cards.
                        mApiHasFailedResults = true;
                        mCurrentDisplayState = DISPLAY_STATE_LIVE_TRACKING;
                        mApp.getLiveTrackingManager().onResume();
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
        } else {
            setResultsCards();
        }
    }

    /**
     * Attaches only views without a parent, so repeated calls on each update do not add a card
     * twice. A card already attached stays in its current container.
     */
    private void addCard(View card, int container) {
        if (card.getParent() == null) {
            ((FrameLayout) mContent.findViewById(container)).addView(
                    card,
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Safe to call with null or with a detached card.
     */
    private void removeCard(View card) {
        if (card != null && card.getParent() != null) {
            ((ViewGroup) card.getParent()).removeView(card);
        }
    }

    @Subscribe
    public void onEvent(GetPositionResponse response) {

        // Positions are ignored while results are shown, so the live feed cannot overwrite them,
        // and without a registration, which has no chip code to match.
        if (mCurrentDisplayState != DISPLAY_STATE_RESULTS && mRegistration != null) {
            // Each entry whose chip code matches redraws the cards; if several match, the last one
            // drawn stays shown.
            for (LiveRacePosition participantModel : response.LiveRacePositions) {
                if (participantModel.chipCode.equals(mRegistration.Chipcode)) {
                    mLiveRacePosition = participantModel;
                    displayLiveTrackingCards(participantModel);
                }
            }
        }
    }

    /**
     * Fetches this participant's position once instead of waiting for the next event and draws the
     * first entry. An empty answer draws the waiting state, and a failure draws nothing. On a
     * fresh fragment, onCreateView calls this before onResume sets mCurrentRace, so the
     * synchronous no-chip-code branch draws nothing at that point; onResume then draws the
     * placeholder itself.
     */
    private void forceUpdate() {
        if (mRegistration != null && mRegistration.Chipcode != null) {
            mApp.getLiveTrackingManager().getLivePosition(mRegistration, new ApiCallback<GetPositionResponse>() {
                @Override
                public void onSuccess(GetPositionResponse getPositionResponse) {
                    if (getPositionResponse != null && getPositionResponse.LiveRacePositions != null && !getPositionResponse.LiveRacePositions.isEmpty()) {
                        LiveRacePosition livePosition = getPositionResponse.LiveRacePositions.get(0);
                        if (livePosition != null) {
                            displayLiveTrackingCards(livePosition);
                        }
                    } else {
                        displayLiveTrackingCards(null);
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                }
            });

        } else {
            displayLiveTrackingCards(null);
        }
    }

    /**
     * False when the race is unknown, so an unknown race gets single-sport cards.
     */
    public boolean isMultiSport() {
        return mCurrentRace != null && mCurrentRace.sportType == SportType.MULTISPORT;
    }

    private SportType getSportType() {
        // Defaults to RUNNING for the live splits cards, while setResultsCards uses UNKNOWN when
        // there is no race.
        return mCurrentRace != null ? mCurrentRace.sportType : SportType.RUNNING;
    }

    private boolean checkIfFollowing() {
        // Asks the manager each time; false without a registration.
        return mRegistration != null && mApp.getLiveTrackingManager().isBeingTracked(mRegistration.ExternalId);
    }

    private boolean checkIfAppUserIsParticipant() {
        // False when the registration or its ExternalId is missing, or no participant id is
        // stored.
        return (mRegistration != null
                && mRegistration.ExternalId != null
                && mRegistration.ExternalId.equals(LiveTrackingSettings.getParticipantExternalId(getContext())));
    }

    private void setShowOnMapButtonVisibility(int visibility) {
        if (mViewOnMapButton != null) {
            // The button stays hidden whenever the application's isChineseApp() returns true,
            // whatever visibility is requested; it is ignored before the view exists.
            mViewOnMapButton.setVisibility(MmtApplication.getApp().isChineseApp() ? View.GONE : visibility);
        }
    }

}
