/*
 * Hosts the app's home screen: a navigation drawer that swaps fragments into one container, or,
 * when the launch intent asks for it, a single browser page for password recovery or profile
 * editing. onCreate picks the mode from the launch intent and the login state held by
 * FundrunnerApp, and may send the user to OnboardingActivity instead. Drawer selections arrive in
 * onNavigationDrawerItemSelected, which either replaces the container fragment or starts the
 * wizard. The wizard's result comes back in onActivityResult and may hand over to
 * ActivityActivity. Notification extras put on the intent by makeIntentForNotification are read
 * once in onResume and shown through NotificationDialogActivity.
 */
package nl.norbero.fundrunner.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import nl.norbero.fundrunner.EventNotificationHandler;
import nl.norbero.fundrunner.FundrunnerApp;
import nl.norbero.fundrunner.R;
import nl.norbero.fundrunner.fragments.BrowserFragment;
import nl.norbero.fundrunner.fragments.MainNavigationDrawerFragment;
import nl.norbero.fundrunner.fragments.MainStartFragment;
import nl.norbero.fundrunner.plugin.activities.FundrunnerWizardActivity;
import nl.norbero.fundrunner.util.FundrunnerDialogHelpers;
import nl.jalnedex.core.activity.Inschrijving;
import nl.jalnedex.core.app.DefaultExceptionHandler;
import nl.jalnedex.mmt.api.models.UrlFactory;
import nl.sybelix.common.api.models.fundrunner.FundrunnerSummary;

public class MainActivity extends BaseActivity implements MainNavigationDrawerFragment.NavigationDrawerCallbacks {
    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private MainNavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Drawer positions. onNavigationDrawerItemSelected compares the index reported by the drawer
     * against these values, and an index that matches none of them changes nothing.
     */
    public static final int NAV_HOME = 0;
    public static final int NAV_ACTIVITY = 1;
    public static final int NAV_PROFIEL = 2;
    public static final int NAV_VOORDEEL = 3;
    public static final int NAV_INFORMATIE = 4;

    /**
     * Request code that onActivityResult matches before it handles a wizard result.
     */
    public static int SELECT_ACTIVITEIT_REQUEST_CODE = 566;

    /**
     * Boolean intent extras. When either one is true, onCreate shows only the matching browser
     * page with a back button and skips the drawer set-up.
     */
    public static final String INTENT_FORGOT_PASSWORD = "ForgotPasswordIntent";
    public static final String INTENT_EDIT_PROFILE = "EditProfileIntent";
    /**
     * Keys for the notification extras that makeIntentForNotification writes and onResume reads
     * and then removes.
     */
    public static final String EXTRA_NOTIFICATION_MESSAGE = "message";
    public static final String EXTRA_NOTIFICATION_LINK_URL = "link";
    public static final String EXTRA_NOTIFICATION_IMG_URL = "img";

    /**
     * Used to store the last screen title.
     */
    private CharSequence mTitle;

    /**
     * Set only when the drawer opens one of its web pages, so that onKeyDown can offer key presses
     * to that page first. It is not cleared when Home or Activity is chosen afterwards.
     */
    private BrowserFragment mBrowserFragment;

    private FundrunnerApp mApp;


    // region onCreates, onResume, etc etc
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fundrunner_main_activity);

        mApp = (FundrunnerApp) getApplication();
        // Makes sure an Inschrijving exists before any screen reads it, such as the summary read
        // in onActivityResult.
        if (!mApp.getRunData().hasInschrijving()) {
            mApp.getRunData().setInschrijving(new Inschrijving());
        }

        // Redirects to onboarding only when the user is logged out and the intent carries an
        // action other than SKIP_LOGIN. OnboardingActivity.startMainActivity sets SKIP_LOGIN so a
        // logged-out user is let through, and an intent with no action also passes. In the
        // redirect case the drawer is never set up.
        if (!mApp.isLoggedIn() && getIntent().getAction() != null && !getIntent().getAction().equals(OnboardingActivity.SKIP_LOGIN)) {
            startLoginActivity();
        }
        // check for specific intents
        else if (getIntent().getBooleanExtra(INTENT_FORGOT_PASSWORD, false)) {

            setActionBarConfig(ACTION_BAR_BACK_BUTTON);

            BrowserFragment fragment = BrowserFragment.newInstance("Wachtwoord vergeten",
                    mApp.getUrlHost() + "/inapp/account/passwordrecovery", false);

            addFragment(R.id.fundrunner_fragment_container, fragment);

        } else if (getIntent().getBooleanExtra(INTENT_EDIT_PROFILE, false)) {
            setActionBarConfig(ACTION_BAR_BACK_BUTTON);
            String url = UrlFactory.getUrl(mApp, "/inapp/profiel/edit", null);
            BrowserFragment fragment = BrowserFragment.newInstance("Bewerk profiel", url, false);

            addFragment(R.id.fundrunner_fragment_container, fragment);

        } else {

            if (savedInstanceState == null) {
                // Set default exception handler
                Thread.setDefaultUncaughtExceptionHandler(DefaultExceptionHandler.getInstance(mApp));
            }

            mTitle = getTitle();

            // Set up the drawer.
            mNavigationDrawerFragment = (MainNavigationDrawerFragment)
                    getFragmentManager().findFragmentById(R.id.navigation_drawer);
            mNavigationDrawerFragment.setUp(
                    R.id.navigation_drawer,
                    findViewById(R.id.drawer_layout));

            // Only on first creation; after a configuration change the fragment manager restores
            // the existing start fragment itself.
            if (savedInstanceState == null) {
                addFragment(R.id.fundrunner_fragment_container, new MainStartFragment());
            }

            // check for backups on opening
            if (mApp.isLoggedIn() && mApp.getBackupManager().hasBackup()) {
                FundrunnerDialogHelpers.showBackupOpslaanMelding(mApp, this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(EXTRA_NOTIFICATION_MESSAGE)) {
            // open notification dialog activity
            String message = intent.getStringExtra(EXTRA_NOTIFICATION_MESSAGE);
            String linkUrl = intent.getStringExtra(EXTRA_NOTIFICATION_LINK_URL);
            String imgUrl = intent.getStringExtra(EXTRA_NOTIFICATION_IMG_URL);

            // Removing the extras and storing the intent back means the next onResume finds no
            // message and does not open the dialog again, for example when the dialog activity
            // closes.
            intent.removeExtra(EXTRA_NOTIFICATION_MESSAGE);
            intent.removeExtra(EXTRA_NOTIFICATION_LINK_URL);
            intent.removeExtra(EXTRA_NOTIFICATION_IMG_URL);

            setIntent(intent);

            NotificationDialogActivity.start(
                    new EventNotificationHandler.NotificationEvent(message, linkUrl, imgUrl)
            );
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that the following onResume sees the extras of a
        // notification delivered to this running instance. The CLEAR_TOP and SINGLE_TOP flags from
        // makeIntentForNotification route such intents here.
        setIntent(intent);
    }

    // for the web fragment to handle back button
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Gives the browser fragment the first claim on a key press. A null fragment, or a false
        // answer from it, both fall through to the default key handling.
        Boolean handledByBrowserFragment = mBrowserFragment != null
                ? mBrowserFragment.onKeyListenerDown(keyCode, event)
                : null;
        return handledByBrowserFragment != null && handledByBrowserFragment
                ? handledByBrowserFragment
                : super.onKeyDown(keyCode, event);
    }
    // endregion

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        if (position == NAV_HOME) {
            replaceFragment(R.id.fundrunner_fragment_container, new MainStartFragment(), false);

        } else if (position == NAV_ACTIVITY) {
            // Activity does not swap fragments; it goes through the login and backup checks in
            // startFundrunnerWizard.
            startFundrunnerWizard();
        } else if (position == NAV_VOORDEEL) {

            // The page URL is the host, then the path resource, then the user's credential suffix
            // from the app. Each web entry also stores its fragment in mBrowserFragment for key
            // handling.
            mBrowserFragment = BrowserFragment.newInstance(getString(R.string.main_voordeel_title),
                    mApp.getUrlHost() + getString(R.string.fundrunner_voordeel_url) + mApp.getUrlUserCredentials(), false);
            replaceFragment(R.id.fundrunner_fragment_container, mBrowserFragment);
        } else if (position == NAV_INFORMATIE) {


            mBrowserFragment = BrowserFragment.newInstance(getString(R.string.main_voordeel_title),
                    mApp.getUrlHost() + getString(R.string.fundrunner_informatie_url) + mApp.getUrlUserCredentials(), false);
            replaceFragment(R.id.fundrunner_fragment_container, mBrowserFragment);
        } else if (position == NAV_PROFIEL) {
            mBrowserFragment = BrowserFragment.newInstance(getString(R.string.main_profiel_title),
                    mApp.getUrlHost() + getString(R.string.fundrunner_profiel_url) + mApp.getUrlUserCredentials(), false);
            replaceFragment(R.id.fundrunner_fragment_container, mBrowserFragment);
        }
    }

    // region Start fundrunner wizard

    public void startFundrunnerWizard() {
        // The checks run in a fixed order. A logged-out user gets the login prompt, a pending
        // backup gets the backup notice, and only when neither applies is the wizard opened for a
        // result.
        if (!mApp.isLoggedIn()) {
            showLoginDialog();
        } else if (mApp.getBackupManager().hasBackup()) {
            // toon melding ivm backup opslaan
            FundrunnerDialogHelpers.showBackupOpslaanMelding(mApp, this);
        } else {
            Intent intent = new Intent(this, FundrunnerWizardActivity.class);
            startActivityForResult(intent, MainStartFragment.SELECT_ACTIVITEIT_REQUEST_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A wizard that returned RESULT_OK clears the run data first. It then hands over to
        // ActivityActivity only if goedDoelSummary, campagneSummary and activiteitSummary are all
        // set. If any of them is missing, the user stays on this screen.
        if (requestCode == SELECT_ACTIVITEIT_REQUEST_CODE) {

            Log.d("MainActivity", "onActivityResult");

            if (resultCode == RESULT_OK) {
                mApp.getRunData().reset();
                FundrunnerSummary summary = mApp.getRunData().getInschrijving().FundrunnerSummary;
                if (summary.goedDoelSummary != null
                        && summary.campagneSummary != null
                        && summary.activiteitSummary != null)
                {
                    //start openbare activiteit
                    Intent intent = new Intent(this, ActivityActivity.class);
                    intent.putExtra(ActivityActivity.START_TIME, true);
                    startActivity(intent);

                    // nu bij deze activiteiten alle gegevens in de inschrijving.
                    finish(); // Finish de activity zodat je niet terug kan wanneer je op de homescreen bent.
                }
            }
        }
    }

    // endregion

    private void showLoginDialog() {

        // Choosing yes logs the app out before opening onboarding. Choosing no only closes the
        // dialog and leaves the user on the drawer screen.
        new AlertDialog.Builder(this)
                .setTitle(R.string.onboarding_log_in)
                .setMessage(getString(R.string.dialog_fundrunner_activiteit_not_logged_in))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        mApp.logout();
                        dialog.dismiss();
                        startLoginActivity();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();

    }

    /**
     * Called after the main menu is inflated. It shows the logo instead of the title text in the
     * action bar.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(false);

            actionBar.setLogo(R.drawable.logo);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    private void startLoginActivity() {
        Intent intent = new Intent(this, OnboardingActivity.class);
        startActivity(intent);
    }

    //region Menu, options etc.

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mNavigationDrawerFragment != null && !mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.main, menu);
            restoreActionBar();
            return true;
        }
        // The main menu is not inflated when the drawer is open. It is also skipped when the
        // drawer was never set up, which is the case in the password-recovery and profile-edit
        // modes.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }

        // Returning false for any other item lets the framework offer it to the fragments.
        return false;
    }

    //endregion

    public static Intent makeIntentForNotification(Context context, EventNotificationHandler.NotificationEvent event) {
        // Builds the intent that a notification opens, with the event's fields as extras. With
        // CLEAR_TOP and SINGLE_TOP, a running MainActivity that ends up on top receives the intent
        // through onNewIntent instead of a new instance being created.
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(EXTRA_NOTIFICATION_MESSAGE, event.message);
        intent.putExtra(EXTRA_NOTIFICATION_LINK_URL, event.linkUrl);
        intent.putExtra(EXTRA_NOTIFICATION_IMG_URL, event.imgUrl);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

}
