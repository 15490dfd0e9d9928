/*
 * Hosts the activity-tracking screen. Without a logged-in user it only shows a dialog offering to
 * go to onboarding. Otherwise it attaches the ActivityViewModel, may start timing, and shows
 * either the save fragment in backup mode or the pager fragment, depending on intent extras.
 * Pause, resume and destroy are forwarded to the view model, with null checks because it stays
 * null when nobody is logged in. Leaving asks for confirmation unless the save fragment is
 * present; confirming discards backups, stops and resets the view model and opens MainActivity.
 */
package nl.norbero.fundrunner.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import nl.norbero.fundrunner.FundrunnerApp;
import nl.norbero.fundrunner.GpsSignalActionProvider;
import nl.norbero.fundrunner.R;
import nl.norbero.fundrunner.fragments.activity.ActivityPagerFragment;
import nl.norbero.fundrunner.fragments.activity.ActivitySaveFragment;
import nl.jalnedex.core.activity.Inschrijving;
import nl.jalnedex.core.activity.PermissionsManager;
import nl.jalnedex.core.viewmodels.ActivityViewModel;
import nl.sybelix.common.DialogHelpers;

public class ActivityActivity extends BaseActivity
{
	private String TAG = this.getClass().getName();
	private FundrunnerApp mApp;
    /**
     * Starts true and becomes false once the user accepts the location re-ask dialog, so that
     * dialog appears at most until then.
     */
    private boolean mCanAskForPermissions = true;
	/**
	 * Keys of boolean intent extras read in onCreate: one starts timing, the other opens the save
	 * fragment instead of the pager.
	 */
	public static final String START_TIME = "start_time";
	public static final String DISPLAY_SAVE_FRAGMENT = "ShowSaveFragment";

	private ActivityViewModel mViewModel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Log.d(TAG, "onCreate ActivityActivity");

		mApp = (FundrunnerApp) this.getApplication();

		// When not logged in no content view is set and mViewModel stays null, which is why the
		// lifecycle methods below check it for null.
		if (!mApp.isLoggedIn())
			showLoginDialog();
		else
		{
			setContentView(R.layout.activity_activity);

            if (mViewModel == null) {
                mViewModel = ActivityViewModel.getInstance();
            }

            // attach binds this activity before create, so the view model has its host when it is
            // created.
            mViewModel.attach(this);
			mViewModel.create();

			Intent intent = getIntent();

			boolean showSavingFragment = false;

			// Both extras default to false, so a plain launch neither starts timing nor shows the
			// save fragment.
			if (null != intent) {
				boolean startTime = intent.getBooleanExtra(START_TIME, false);
				showSavingFragment = intent.getBooleanExtra(DISPLAY_SAVE_FRAGMENT, false);
				if (startTime)
					mViewModel.doStartTime();
			}

			// Installs an empty Inschrijving only when none exists, and keeps an existing one
			// untouched.
			if (!mApp.getRunData().hasInschrijving())
				mApp.getRunData().setInschrijving(new Inschrijving());

			// The save fragment replaces the container without a back-stack entry. The pager is
			// added only on a fresh start, because after recreation the fragment manager restores
			// it itself and adding it again would stack a second copy.
			if (showSavingFragment) {
				ActivitySaveFragment activitySaveFragment = new ActivitySaveFragment();
				activitySaveFragment.setIsSavingBackup(true);
				replaceFragment(R.id.activity_activity_container, activitySaveFragment, false);
			} else {
				if (savedInstanceState == null)
					addFragment(R.id.activity_activity_container, new ActivityPagerFragment());
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// the view model is only set up when the user is logged in
		if (mViewModel != null)
			mViewModel.destroy();
		// Clears PermissionsManager's asking state every time this screen is destroyed, whether or
		// not anyone was logged in.
		PermissionsManager.resetAskingForPermissions();
		super.onDestroy();
	}
	
	@Override
	protected void onPause() 
	{
		if (mViewModel != null)
			mViewModel.pause();
		super.onPause();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		if (mViewModel != null)
			mViewModel.resume(mApp);
	}

	
	/**
	 * Yes logs out, dismisses and opens onboarding; No only dismisses, leaving this screen without
	 * content.
	 */
	private void showLoginDialog()
	{
		new AlertDialog.Builder(this)
			.setTitle(R.string.onboarding_log_in)
			.setMessage(getString(R.string.dialog_fundrunner_activiteit_not_logged_in))
			.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					mApp.logout();
					dialog.dismiss();
					startLoginActivity();
				}
			})
			.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			})
			.show();
	}
	
	private void startLoginActivity()
	{
		Intent intent = new Intent(mApp.getApplicationContext(), OnboardingActivity.class);
        // NEW_TASK together with CLEAR_TASK replaces the whole task, so back cannot return to this
        // screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK); 
        startActivity(intent);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem gpsMenuItem = menu.add("GPS status");
        MenuItemCompat.setActionProvider(gpsMenuItem, new GpsSignalActionProvider(this));
        MenuItemCompat.setShowAsAction(gpsMenuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS); // display button as icon in action bar

        return true;
    }

    @Override
    public void onBackPressed() {
        // BaseActivity tags fragments with their class name, which is what lets this lookup find
        // the save fragment. While it is added, back works normally; otherwise the user must
        // confirm leaving.
        Fragment activitySaveFragment = getSupportFragmentManager().findFragmentByTag(ActivitySaveFragment.class.getName());
        if (activitySaveFragment != null && activitySaveFragment.isAdded())
        {
            super.onBackPressed();
        }
        else
        {
            DialogHelpers.showConfirmMessagebox(this,
                    getString(R.string.dialog_fundrunner_bevestiging),
                    getString(R.string.dialog_fundrunner_activiteit_go_back),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Confirming drops every stored backup before finishing, so the
                            // unsaved run cannot be resumed.
                            mApp.getBackupManager().discardAllBackups();
                            finishActivityActivity();
                        }
                    });
        }
    }

    /**
     * Stops, resets, detaches and destroys the view model in that order, then finishes and opens
     * MainActivity. It dereferences mViewModel, so it may only be called when the user was logged
     * in.
     */
    public void finishActivityActivity() {
        mViewModel.getStopCommand().Invoke(null);
        mViewModel.performHardResetWithoutWarning();
        mViewModel.detach();
        mViewModel.destroy();
        finish();

        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The re-ask dialog runs after any permission result in which GPS permission is still
        // missing.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Asks again only once. After the user agrees, mCanAskForPermissions is false, so a second
        // refusal shows no dialog.
        if (!PermissionsManager.hasGPSPermissions(this) && mCanAskForPermissions)
            DialogHelpers.showConfirmMessagebox(this
                    , getString(R.string.error)
                    , "We hebben je locatie nodig om je tijd te kunnen volgen! Zonder toestemming zal je afstand niet gemeten worden. \n\nWil je het nu aanzetten?"
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Resets PermissionsManager's asking state before requesting again,
                            // then clears mCanAskForPermissions so a second refusal shows no
                            // dialog.
                            PermissionsManager.resetAskingForPermissions();
                            PermissionsManager.requestGPSPermissions(ActivityActivity.this);
                            mCanAskForPermissions = false;
                        }
                    }
            );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        // The action bar home button behaves exactly like back, including the confirmation; other
        // items return false.
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
        }
        return result;
    }
}
