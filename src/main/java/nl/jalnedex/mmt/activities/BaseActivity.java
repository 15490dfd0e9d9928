/*
 * Base activity that records which instances are started, listens on EventBus between onStart and
 * onStop, and shares fragment, action bar, dialog, keyboard and status bar helpers. The fragment
 * helpers tag each fragment with its class name by default. When a fragment already exists under
 * that tag, they re-insert it in place of the new instance, except for a few listed types. A
 * NotificationEvent can switch the current event by saving its id and starting MainActivity, show
 * a message dialog, or look up a participant and open its detail fragment. Activity results go to
 * the Google sign-in and Facebook wrappers.
 */
package nl.jalnedex.mmt.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.transition.TransitionInflater;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.List;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.api.EventLiveServiceApi;
import nl.jalnedex.mmt.api.models.livenew.FindParticipantsResponse;
import nl.jalnedex.mmt.events.NotificationEvent;
import nl.jalnedex.mmt.fragments.BrowserFragment;
import nl.jalnedex.mmt.fragments.event.content.EventMediaFragment;
import nl.jalnedex.mmt.fragments.event.content.EventUpdatesFragment;
import nl.jalnedex.mmt.fragments.event.livetracking.ParticipantDetailFragment;
import nl.jalnedex.mmt.interfaces.ActivityKeyListener;
import nl.jalnedex.mmt.util.settings.MultiEventSettingsHelper;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.DialogHelpers;
import nl.sybelix.common.FacebookWrapper;
import nl.sybelix.common.GoogleSignInWrapper;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.interfaces.ActionBarFragmentListener;
import nl.sybelix.common.interfaces.FragmentListener;
import nl.sybelix.common.util.StringUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;

@SuppressWarnings("ResourceType")
public class BaseActivity extends AppCompatActivity implements ActionBarFragmentListener, FragmentListener {

    private static final String TAG = BaseActivity.class.getName();

    /**
     * Values for setActionBarConfig. ACTION_BAR_DRAWER_INDICATOR has no case there, so passing it
     * leaves the action bar as it is.
     */
    public static final int ACTION_BAR_BACK_BUTTON = 0;
    public static final int ACTION_BAR_HIDDEN = 1;
    public static final int ACTION_BAR_DRAWER_INDICATOR = 2;
    public static final int ACTION_BAR_CUSTOM = 3;

    protected MmtApplication mApp;

    /**
     * Set to true only by ACTION_BAR_BACK_BUTTON. onOptionsItemSelected reads it to decide whether
     * the home button acts as back.
     */
    private boolean mActionbarBackButtonEnabled;

    public ActivityKeyListener mKeyListener;

    /**
     * Holds only the latest participant lookup, so onDestroy can cancel it. A second lookup
     * replaces the reference to the first.
     */
    protected Call<FindParticipantsResponse> followParticipantCall;

    /**
     * Keyed by the activity's hashCode. The value is true between onStart and onStop, and entries
     * are set to false rather than removed.
     */
    private static HashMap<Integer, Boolean> activeActivities = new HashMap<>();

    @Override
    protected void onStart() {
        super.onStart();
        // Because registration is tied to onStart and onStop, NotificationEvents only reach
        // activities that are currently started.
        EventBus.getDefault().register(this);
        activeActivities.put(this.hashCode(), true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        activeActivities.put(this.hashCode(), false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the pending lookup stops its callback from replacing fragments after this
        // activity is gone.
        if(followParticipantCall!= null )
            followParticipantCall.cancel();
    }

    /**
     * Returns true as soon as any recorded activity is started. For example, A stopped (false) and
     * B started (true) gives true, and an empty map gives false.
     */
    public static boolean appHasActiveActivity() {

        boolean activeActivityInApp= false;
        for (Boolean value : activeActivities.values()) {
            if (value != null && value) {
                activeActivityInApp = true;
                break;
            }
        }
        return activeActivityInApp;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is added, so this runs before
        // super.onCreate and before a subclass calls setContentView.
        requestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        mApp = (MmtApplication) getApplication();

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        AnalyticsWrapper.sendAppStateEvent(getString(R.string.analytics_app_state_memory_warning));
    }

    @Override
    public void replaceFragment(int containerViewId, Fragment fragment) {
        // By default the fragment is added to the back stack, has no animations, and gets a tag
        // derived from its class.
        replaceFragment(containerViewId, fragment, true);
    }

    @Override
    public void replaceFragment(int containerViewId, Fragment fragment, boolean addToBackStack) {
        // Animation ids of 0 mean no animation. The call ends in the six-argument overload with a
        // null tag.
        replaceFragment(containerViewId, fragment, 0, 0, addToBackStack);
    }

    public void replaceFragment(int containerViewId, Fragment fragment, String tag) {
        // An explicit tag lets several instances of the same class exist under different tags.
        replaceFragment(containerViewId, fragment, 0, 0, true, tag);
    }

    @Override
    public void replaceFragment(int containerViewId, Fragment fragment, int enter,
                                int exit, int popEnter, int popExit, boolean addToBackStack) {

        if (fragment != null) {

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            // The class name is both the tag and the back stack entry name. The lookup happens
            // before the replace so an existing instance can be reused.
            String tag = getTagForFragment(fragment);

            Fragment found = getSupportFragmentManager().findFragmentByTag(tag);

            if (addToBackStack) {
                transaction.addToBackStack(tag);
            }

            // Animations apply only when both enter and exit are non-zero. With enter set and exit
            // 0, no animations are used, including the pop animations.
            if (enter != 0 && exit != 0) {
                transaction.setCustomAnimations(enter ,exit, popEnter, popExit);
            }

            // Reuse an existing instance with the same tag, except for browser fragments
            if (found == null || fragment instanceof BrowserFragment) {
                transaction.replace(containerViewId, fragment, tag);
            } else {
                Log.w(TAG, "Fragment already found, running that instead.");
                // The passed instance is dropped and the existing one is re-inserted, so any
                // arguments set on the new fragment are lost.
                transaction.replace(containerViewId, found, tag);
            }
            // Committing while allowing state loss avoids an exception after onSaveInstanceState,
            // but the change may be missing when state is restored.
            transaction.commitAllowingStateLoss();
        }
    }

    public void replaceFragment(int containerViewId, Fragment fragment, int enter, int exit, boolean addToBackStack) {
        // A null tag makes the next overload fall back to the class name.
        replaceFragment(containerViewId, fragment, enter, exit, addToBackStack, null);
    }


    public void replaceFragment(int containerViewId, Fragment fragment, int enter, int exit, boolean addToBackStack, String tag) {

        // A null fragment is logged and ignored instead of throwing.
        if (fragment == null) {
            Log.e(TAG, "trying to replace with NULL fragment");
        } else {
            FragmentManager fm = getSupportFragmentManager();
            if(tag == null){
                tag = getTagForFragment(fragment);
            }
            FragmentTransaction transaction = fm.beginTransaction();

            if (addToBackStack) {
                transaction.addToBackStack(tag);
            }

            if (enter != 0 && exit != 0) {
                // The two-argument form sets no pop animations, so popping the back stack is not
                // animated.
                transaction.setCustomAnimations(enter,exit);
            }

            Fragment found = fm.findFragmentByTag(tag);

            // Reuse an existing instance with the same tag, except for fragments that are always recreated
            if (found == null || fragment instanceof BrowserFragment
                    || fragment instanceof EventMediaFragment
                    || fragment instanceof EventUpdatesFragment) {
                // This overload also always uses the new instance for EventMediaFragment and
                // EventUpdatesFragment, which the seven-argument overload reuses.
                transaction.replace(containerViewId, fragment, tag);
            } else {
                Log.w(TAG, "Fragment already found, running that instead.");
                transaction.replace(containerViewId, found, tag);
            }
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void replaceFragmentWithSharedElement(
            int containerViewId,
            Fragment fragmentFrom,
            Fragment fragmentTo,
            boolean addToBackStack,
            View sharedElement,
            String transitionName) {

        FragmentManager fm = getSupportFragmentManager();

        // The target's class name is the tag. The transaction only runs when no fragment has that
        // tag, when the one found is not added, or when it is an EventUpdatesFragment; otherwise
        // the call does nothing.
        String tagName = fragmentTo.getClass().getName();

        Fragment fragment = fm.findFragmentByTag(tagName);

        if (fragment instanceof EventUpdatesFragment || fragment == null || !fragment.isAdded()) {

            FragmentTransaction transaction = fm.beginTransaction();

            if(addToBackStack) {
                // Unlike replaceFragment, the back stack entry has no name.
                transaction.addToBackStack(null);
            }

            // The transitions are only set from Lollipop on, while the shared element is
            // registered on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                fragmentFrom.setSharedElementReturnTransition(TransitionInflater.from(this).inflateTransition(R.transition.trans_move));
                fragmentTo.setSharedElementEnterTransition(TransitionInflater.from(this).inflateTransition(R.transition.trans_move));
                fragmentTo.setEnterTransition(TransitionInflater.from(this).inflateTransition(android.R.transition.slide_right));
            }


            transaction.addSharedElement(sharedElement, transitionName);

            transaction.replace(containerViewId, fragmentTo, tagName);

            // A plain commit throws if state has already been saved, unlike the replaceFragment
            // helpers.
            transaction.commit();
        }
    }

    public void addFragment(int containerViewId, Fragment fragment) {

        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction transaction = fm.beginTransaction();

        // Tagging by class name lets the replaceFragment lookups find this fragment later.
        transaction.add(containerViewId, fragment, fragment.getClass().getName());

        transaction.commit();
    }

    public void addFragment(int containerViewId, Fragment fragment, String tag) {

        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction transaction = fm.beginTransaction();

        transaction.add(containerViewId, fragment, tag);

        transaction.commit();
    }


    public void clearBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        // Popping up to and including the first entry empties the whole back stack. With no
        // entries nothing happens.
        if (fm.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = fm.getBackStackEntryAt(0);
            fm.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void removeFragment(Fragment fragment) {
        if (fragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
        }
    }

    @Override
    public void removeFragment(Fragment fragment, int exitAnim) {

        if (fragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            // An exit animation of 0 means a plain removal with no animation.
            if (exitAnim == 0) {
                transaction.remove(fragment);
            } else {
                // A removal plays the exit animation.
                transaction.setCustomAnimations(0, exitAnim);
                transaction.remove(fragment);
            }
            transaction.commit();
        }
    }


    @Override
    public void closeDrawer() {

    }


    @Override
    public void setTitle(String title) {
        Log.d(TAG, "setTitle: " + title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null ) {
            actionBar.setTitle(title);
        }

    }

    /**
     * Left empty, so the back button flag can only be changed through setActionBarConfig.
     */
    @Override
    public void setActionbarBackButtonEnabled(boolean back){
    }

    @Override
    public void setActionBarConfig(int actionBarConfig) {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            switch (actionBarConfig) {
                case ACTION_BAR_BACK_BUTTON:
                    actionBar.show();
                    actionBar.setHomeButtonEnabled(true);
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setDisplayShowTitleEnabled(true);
                    mActionbarBackButtonEnabled=true;
                    break;
                case ACTION_BAR_CUSTOM:

                    actionBar.show();
                    actionBar.setHomeButtonEnabled(true);
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setDisplayShowTitleEnabled(true);

                    // CUSTOM shows the up arrow but leaves the flag false, so
                    // onOptionsItemSelected returns false for home taps and other handlers must
                    // act on them.
                    mActionbarBackButtonEnabled=false;
                    break;
                case ACTION_BAR_HIDDEN:
                    actionBar.hide();
                    mActionbarBackButtonEnabled=false;
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:

                // When the flag is false, the home tap falls through to return false.
                if(mActionbarBackButtonEnabled){
                    onBackPressed();
                    return true;
                }
                break;
        }

        return false;
    }


    /**
     * Only stores the listener; nothing in this class calls it.
     */
    public void SetKeyListener(ActivityKeyListener keyListener) {
        mKeyListener = keyListener;
    }

    private String getTagForFragment(Fragment frag) {
        // Two instances of the same class get the same tag, which is what lets the helpers reuse
        // an existing one.
        return frag.getClass().getName();
    }


    /**
     * Received through EventBus while the activity is started.
     */
    @Subscribe
    public void onEvent(final NotificationEvent event) {

        // Events with id 0 or an empty message are ignored.
        if (event.EventId == 0 || StringUtil.isNullOrEmpty(event.Message)) {
            return;
        }

        // A switch is needed only when the id matches neither the current event nor its parent
        // event.
        boolean requiresEventSwitch = event.EventId != EventAppConfigManager.getInstance(this).getEventConfigurationModel().Configuration.Id
                && event.EventId != EventAppConfigManager.getInstance(this).getParentModel().Configuration.Id;

        // The title defaults to the current event's name. It is replaced by a matching sub-event's
        // name when one exists, and stays unchanged when none matches.
        String dialogTitle = EventAppConfigManager.getInstance(this).getEventConfigurationModel().Configuration.Name;

        if (requiresEventSwitch) {
            List<EventConfigurationModel> events = EventAppConfigManager.getInstance(this).getParentModel().SubEvents;

            Loop:
            for (EventConfigurationModel eventModel : events) {
                if (eventModel.Configuration.Id == event.EventId) {
                    dialogTitle = eventModel.Configuration.Name;
                    break Loop;
                }
            }
        }

        // Records that the switch dialog was shown, so the final branch does not show a second
        // message dialog.
        boolean dialogShown = false;
        if (requiresEventSwitch) {
            // Handle event-switching, show dialog if event-switch requires confirmation.
            if(event.showDialog) {
                dialogShown = true;
                showNotificationDialog(dialogTitle, event, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MultiEventSettingsHelper.setCurrentMultiEventId(BaseActivity.this, event.EventId);
                        Intent intent = new Intent(BaseActivity.this, MainActivity.class);
                        startActivity(intent);
                    }
                });
            } else {
                // Without a dialog, the new event id is saved and MainActivity starts at once.
                MultiEventSettingsHelper.setCurrentMultiEventId(this, event.EventId);
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            }
        }

        // Live update notifications open the participant that was updated
        if (event.Type != null && event.Type.equals(NotificationEvent.NOTIFICATION_TYPE_LIVEUPDATE)) {
            // With an event switch, showDialog and the live-update type all set, two dialogs
            // appear: the switch dialog and this confirmation.
            if(event.showDialog) {
                DialogHelpers.showConfirmMessagebox(this, dialogTitle, event.Message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        followParticipantFromExternalId(event.externalId);
                    }
                });
            } else {
                followParticipantFromExternalId(event.externalId);
            }
        } else if(!dialogShown && event.showDialog) {


            // A null listener makes OK only dismiss the dialog.
            showNotificationDialog(dialogTitle, event, null);
        }
    }

    /**
     * Searches the current event for the query "id:" plus the external id; for example, "123"
     * becomes "id:123". Failures are ignored.
     */
    protected void followParticipantFromExternalId(String externalId) {

        // Find participants on event with specified external id:
        followParticipantCall = EventLiveServiceApi.FindParticipants(
                mApp.getEventId(),
                "id:" + externalId,
                new ApiCallback<FindParticipantsResponse>() {
                    @Override
                    public void onSuccess(FindParticipantsResponse participantsResponse) {
                        // Only the first registration is used. A null or empty response leaves the
                        // screen unchanged.
                        if(participantsResponse != null &&
                                participantsResponse.Registrations != null &&
                                !participantsResponse.Registrations.isEmpty() &&
                                participantsResponse.Registrations.get(0) != null)
                        {
                            // This goes through the overload that reuses an existing fragment
                            // under the same tag. If a ParticipantDetailFragment is already
                            // present, it is re-shown and the new registration is dropped.
                            replaceFragment(R.id.main_activity_container,
                                    ParticipantDetailFragment.newInstance(participantsResponse.Registrations.get(0)));
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                    }
                });
    }


    //region dialog helpers
    private void showNotificationDialog(String title, final NotificationEvent event, DialogInterface.OnClickListener onDialogClickListener) {
        // Builds a vertical layout with an optional image above the message text, and wraps it in
        // a dialog.
        final String imgUrl = event.imgUrl;
        LinearLayout parent = new LinearLayout(this);
        parent.setOrientation(LinearLayout.VERTICAL);
        parent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        int padding = (int) getResources().getDimension(R.dimen.margin_medium);
        if(imgUrl!=null) {

            Resources r = getResources();
            // 144 dp in pixels; for example, a density of 2.0 gives 288 px.
            final int heightInPx = (int) (144 * r.getDisplayMetrics().density);

            final ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            imageView.setAdjustViewBounds(true);
            imageView.setPadding(padding, padding, padding, padding);

            parent.addView(imageView);

            final Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // Images narrower than 1.8:1 get a fixed height instead of bounds adjustment.
                    // A 1000×800 image (1.25) is fixed at 144 dp, while a 1920×1000 image (1.92)
                    // keeps wrap content.
                    if(((float) bitmap.getWidth()) / bitmap.getHeight() < 1.8) {
                        imageView.setAdjustViewBounds(false);
                        imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightInPx));
                    }
                    imageView.setImageBitmap(bitmap);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };
            // Picasso holds targets weakly, so storing the target in the view's tag keeps it alive
            // until the bitmap arrives.
            imageView.setTag(target);

            Picasso
                .with(this)
                .load(imgUrl)
                .into(target);
        }
        TextView text = new TextView(this);
        text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int paddingHor = (int) getResources().getDimension(R.dimen.margin_xlarge);
        text.setPadding(paddingHor, padding, paddingHor, padding);

        parent.addView(text);
        text.setText(event.Message);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setView(parent);
        builder.setPositiveButton(android.R.string.ok, onDialogClickListener);
        // The extra button appears only when a link is present, and opens it with ACTION_VIEW.
        if(event.linkUrl != null) {
            builder.setNeutralButton("OPEN LINK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(event.linkUrl));
                    startActivity(intent);
                }
            });
        }
        builder.show();
    }
    //endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results with request code 9001 are parsed as Google sign-in results. Every result,
        // whatever its code, also goes to the Facebook wrapper.
        if (requestCode == 9001 ) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            GoogleSignInWrapper.handleSignInResult(result);
        }
        Log.d(TAG, "onActivityResult");
        FacebookWrapper.getInstance().onActivityResult(requestCode, resultCode, data);
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void hideStatusBar(boolean hide) {

        // Showing the bar clears the fullscreen and translucent flags and, from Lollipop on,
        // colours it. Hiding it only sets fullscreen and leaves the other flags as they are.
        if (!hide) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
            }
        } else {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
        }
    }


    public void hideKeyboard() {
        View currentFocus = getCurrentFocus();
        // Without a focused view there is no window token, so nothing is hidden.
        if(currentFocus != null) {
            InputMethodManager inputManager =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(
                    currentFocus.getWindowToken(),
                    0);
        }
    }
    public void showKeyboard() {
        InputMethodManager inputManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // This toggles the keyboard, so calling it while the keyboard is visible hides it.
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
    }
}
