/*
 * Base screen class that provides fragment navigation helpers, action bar setup and a shared
 * record of the most recently shown activity. Fragments are tagged with their class name unless a
 * tag is given, so callers can find them again with findFragmentByTag. Most replace helpers commit
 * allowing state loss, while add, remove and the shared-element replace use a plain commit. A
 * static weak reference to the last started or resumed activity, together with its isResumed flag,
 * lets hasActiveActivity report whether a screen is visible. onCreate forces a Dutch locale before
 * the superclass sets up the screen, and results are forwarded to the sign-in wrappers.
 */
package nl.norbero.fundrunner.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.transition.TransitionInflater;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

import java.lang.ref.WeakReference;
import java.util.Locale;

import nl.norbero.fundrunner.R;
import nl.jalnedex.mmt.interfaces.ActivityKeyListener;
import nl.sybelix.common.FacebookWrapper;
import nl.sybelix.common.GoogleSignInWrapper;
import nl.sybelix.common.interfaces.ActionBarFragmentListener;
import nl.sybelix.common.interfaces.FragmentListener;

public class BaseActivity extends AppCompatActivity implements ActionBarFragmentListener, FragmentListener
{
	private static final String TAG = BaseActivity.class.getName();

	/**
	 * setActionBarConfig handles BACK_BUTTON and HIDDEN; any other value leaves the action bar
	 * unchanged.
	 */
	public final static int ACTION_BAR_BACK_BUTTON = 0;
	public final static int ACTION_BAR_HIDDEN = 1;
	public final static int ACTION_BAR_DRAWER_INDICATOR = 2;

	/**
	 * Written only by setActionBarConfig; it decides whether onOptionsItemSelected treats home as
	 * back.
	 */
	private boolean mActionbarBackButtonEnabled;
	
	/**
	 * Weak, so this static field does not keep a destroyed activity alive; get returns null once
	 * it has been collected.
	 */
	private static WeakReference<Activity> lastActivity = null;

    /**
     * True from onStart or onResume until onStop, so a started but paused activity still counts as
     * active.
     */
    private boolean isResumed;
    public ActivityKeyListener mKeyListener;

	/**
	 * Returns false when no activity is recorded, when it has been collected, or when it is
	 * neither of the two BaseActivity types. For the plugin type it reads that class's own
	 * isResumed field.
	 */
	public static boolean hasActiveActivity()
	{
		boolean result = false;

		Activity a = getLastActivity();
		if (a != null) {

			//if the activity in question is a base activity, use its visibility flag
			if (a instanceof BaseActivity)
				result = ((BaseActivity) a).isResumed;
			else if (a instanceof nl.norbero.fundrunner.plugin.activities.BaseActivity)
				result = ((nl.norbero.fundrunner.plugin.activities.BaseActivity) a).isResumed;

		}
		return result;
	}

	/**
	 * Overwrites the record; onStart and onResume also overwrite it with this activity.
	 */
	public static void setLastActivity(final Activity lastActivity) {
		BaseActivity.lastActivity = new WeakReference<Activity>(lastActivity);
	}

	public static Activity getLastActivity()
	{
		if( lastActivity == null)
			return null;
		return lastActivity.get();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before content exists, and the locale has to be set
		// before super.onCreate so that resources resolve in Dutch.
		this.requestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        setLocaleHack();
		super.onCreate(savedInstanceState);
	}

    /**
     * Sets both the JVM default locale and the base context configuration to nl_NL, but only when
     * the current language differs, so repeated creates do nothing.
     */
    private void setLocaleHack() {
        String lang = "nl";
        Configuration config = getBaseContext().getResources().getConfiguration();

        if (!"".equals(lang) && !config.locale.getLanguage().equals(lang))
        {
            Log.d("LOCALE", "Setting locale to dutch");
            Locale locale = new Locale(lang, "NL");
            Locale.setDefault(locale);
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
    }

	// OTHER FRAGMENT METHODS

	@Override
	public void replaceFragment(int container, Fragment fragment) {
        // The short overload pushes onto the back stack and uses no animations.
        replaceFragment(container,fragment, true);
	}

    @Override
    public void replaceFragment(int container, Fragment fragment, boolean addToBackStack) {
        // Zero animation ids mean no custom animation, because animations are applied only when
        // enter and exit are both nonzero.
        replaceFragment(container, fragment, 0,0, addToBackStack);
    }

    /**
     * A null fragment is logged and ignored. The class name serves as both back-stack name and
     * fragment tag. For example, enter set and exit 0 gives no animation, because both must be
     * nonzero.
     */
    @Override
    public void replaceFragment(int container, Fragment fragment, int enter, int exit, int popEnter, int popExit, boolean addToBack){
        if (fragment == null) {
            Log.e(TAG, "trying to replace with NULL fragment");
            return;
        }
        String tag = fragment.getClass().getName();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (addToBack)
            fragmentTransaction.addToBackStack(tag);
        if( enter != 0 && exit != 0)
            fragmentTransaction.setCustomAnimations(enter, exit, popEnter, popExit);
        fragmentTransaction.replace(container, fragment, tag);
        // commitAllowingStateLoss does not throw after the state has been saved, but the change
        // may be lost if the activity is later restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

	public void replaceFragment(int container, Fragment fragment, int enter, int exit, boolean addToBack){
        // A null tag makes the next overload fall back to the class name.
        replaceFragment(container, fragment, enter, exit, addToBack, null);
    }

	/**
	 * Unlike the overload above, this one sets no pop animations, and it catches and logs any
	 * exception thrown while committing.
	 */
	public void replaceFragment(int container, Fragment fragment, int enter, int exit, boolean addToBack, String tag){
		if(fragment == null)
			Log.e(TAG, "trying to replace with NULL fragment");
		else
		{
			FragmentManager fm = getSupportFragmentManager();
            if (tag == null)
                tag = fragment.getClass().getName();
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			if (addToBack)
				fragmentTransaction.addToBackStack(tag);
            if( enter != 0 && exit != 0)
			    fragmentTransaction.setCustomAnimations(enter,exit);
			fragmentTransaction.replace(container, fragment, tag);
			try {
                fragmentTransaction.commitAllowingStateLoss();
            }catch (Exception ex){Log.e(TAG,"Error replacing fragment "+fragment.getClass().getName(), ex);}
		}
	}

    /**
     * The transitions are inflated only on Lollipop and later, and the back-stack entry is
     * unnamed. The plain commit throws IllegalStateException if it runs after the state has been
     * saved.
     */
    @Override
    public void replaceFragmentWithSharedElement(int container, Fragment fragmentFrom, Fragment fragmentTo, boolean addToBack, View sharedIcon, String transitionName){
        FragmentManager fragmentManager = getSupportFragmentManager();

        String backStateName = fragmentTo.getClass().getName();

        fragmentManager.findFragmentByTag(backStateName);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (addToBack)
            fragmentTransaction.addToBackStack(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fragmentFrom.setSharedElementReturnTransition(TransitionInflater.from(this).inflateTransition(R.transition.trans_move));
            fragmentTo.setSharedElementEnterTransition(TransitionInflater.from(this).inflateTransition(R.transition.trans_move));

            fragmentTo.setEnterTransition(TransitionInflater.from(this).inflateTransition(android.R.transition.slide_right));
        }

        // The transition name links sharedIcon to the view in fragmentTo.
        fragmentTransaction.addSharedElement(sharedIcon, transitionName);
        fragmentTransaction.replace(container, fragmentTo, backStateName);
        fragmentTransaction.commit();
    }

	/**
	 * Has no null check and uses a plain commit; the class-name tag lets ActivityActivity find its
	 * fragments later.
	 */
	public void addFragment(int container, Fragment fragment)
	{
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(container, fragment, fragment.getClass().getName());
		fragmentTransaction.commit();
	}

	/**
	 * Popping inclusively from the first entry empties the whole stack, so three entries all go.
	 * The pop runs asynchronously.
	 */
	public void clearBackStack()
	{
		FragmentManager manager = getSupportFragmentManager();
		if (manager.getBackStackEntryCount() > 0) {
			FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
			manager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	public void removeFragment(Fragment fragment) {
		if (fragment != null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			fragmentTransaction.remove(fragment);
			fragmentTransaction.commit();
		}
	}

	/**
	 * A nonzero animation is used as both the enter and the pop-exit animation, with exit left at
	 * 0; 0 means a plain remove.
	 */
	@Override
	public void removeFragment(Fragment fragment, int animation) {
		if (fragment != null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			if (animation == 0)
				fragmentTransaction.remove(fragment);
			else
			{
				fragmentTransaction.setCustomAnimations(animation,0, 0, animation);
				fragmentTransaction.remove(fragment);
			}
			fragmentTransaction.commit();
		}
	}

	/**
	 * No drawer here, so this does nothing.
	 */
	@Override
	public void closeDrawer() {
		// do nothing
	}

	@Override
	public void setTitle(String title) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(title);
		}
	}

	/**
	 * Empty, so the back-button flag changes only through setActionBarConfig.
	 */
	@Override
	public void setActionbarBackButtonEnabled(boolean enabled) {
	}

	@Override
	public void setActionBarConfig(int config) 
	{
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			switch (config) {
			// Shows the bar with up arrow and title, and turns on home-as-back handling.
			case ACTION_BAR_BACK_BUTTON:
				actionBar.show();
				actionBar.setHomeButtonEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowTitleEnabled(true);
				mActionbarBackButtonEnabled = true;
				break;
			
			case ACTION_BAR_HIDDEN:
				actionBar.hide();
				mActionbarBackButtonEnabled = false;
				break;
			}
		}		
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
		boolean result = false;
		int itemid = item.getItemId();

		// Returns false while the flag is off, so other handlers can take the home item.
		if (mActionbarBackButtonEnabled) {
			if (itemid == android.R.id.home) {
				onBackPressed();
				result = true;
			}
		}

		return result;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results with request code 9001 are parsed as Google sign-in results; every result,
		// including that one, is also passed to the Facebook wrapper.
		if (requestCode == 9001)
		{
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			GoogleSignInWrapper.handleSignInResult(result);
		}

		Log.d(TAG, "onActivityResult");
		FacebookWrapper.getInstance().onActivityResult(requestCode, resultCode, data);
	}

    public void SetKeyListener(ActivityKeyListener listener) {
        mKeyListener = listener;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Both onStart and onResume record this activity, so coming back from another screen also
        // counts.
        lastActivity = new WeakReference<Activity>(this);
        isResumed = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        lastActivity = new WeakReference<Activity>(this);
        isResumed = true;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // onStop clears only the flag and keeps the reference, so hasActiveActivity returns false
        // for a stopped activity; onPause does not clear it.
        isResumed = false;
    }
}
