/*
 * Shared activity base that wraps support FragmentManager transactions, sets the action bar mode
 * that fragments request, and tracks whether it is started. The two- and three-argument
 * replaceFragment overloads pass through the five-argument one to the six-argument version, which
 * defaults the tag to the fragment's class name, optionally adds a back-stack entry under that
 * tag, and commits while allowing state loss. The mode chosen in setActionBarConfig decides
 * whether onOptionsItemSelected treats the home button as back. On each resume the application is
 * notified if it implements FundRunnerPluginCallback.
 */
package nl.norbero.fundrunner.plugin.activities;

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

import nl.norbero.fundrunner.plugin.FundRunnerPluginCallback;
import nl.jalnedex.core.BaseApplication;
import nl.sybelix.common.interfaces.ActionBarFragmentListener;
import nl.sybelix.common.interfaces.FragmentListener;

public class BaseActivity extends AppCompatActivity implements ActionBarFragmentListener, FragmentListener {

    private static final String TAG = BaseActivity.class.getName();
    public static final int ACTION_BAR_BACK_BUTTON = 0;
    public static final int ACTION_BAR_HIDDEN = 1;
    public static final int ACTION_BAR_DRAWER_INDICATOR = 2;
    /**
     * Set only by setActionBarConfig; it gates home-button handling in onOptionsItemSelected.
     */
    private boolean mActionbarBackButtonEnabled;
    protected BaseApplication mApp;
    /**
     * True from onStart until onStop, so it also stays true while the activity is started but
     * paused.
     */
    public boolean isResumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes before
        // super.onCreate and before any setContentView in subclasses.
        requestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        // The application must extend BaseApplication, or this cast throws.
        mApp = (BaseApplication) getApplication();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void closeDrawer() {
        // do nothing
    }

    @Override
    public void replaceFragment(int containerId, Fragment newFragment) {
        // Defaults to adding a back-stack entry, with no animations.
        replaceFragment(containerId, newFragment, true);
    }

    @Override
    public void replaceFragment(int containerId, Fragment newFragment, boolean addToBackStack) {
        replaceFragment(containerId, newFragment, 0, 0, addToBackStack);
    }

    @Override
    public void replaceFragment(int containerId, Fragment newFragment, int enterAnimation, int exitAnimation, int popEnterAnimation, int popExitAnimation, boolean addToBackStack) {
        // A null fragment is logged and skipped instead of being committed.
        if (newFragment == null) {
            Log.e(TAG, "trying to replace with NULL fragment");
            return;
        }
        String tag = newFragment.getClass().getName();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(tag);
        }
        // Animations are applied only when both enter and exit are non-zero; pop animations passed
        // alone are ignored.
        if (enterAnimation != 0 && exitAnimation != 0) {
            fragmentTransaction.setCustomAnimations(enterAnimation, exitAnimation, popEnterAnimation, popExitAnimation);
        }
        fragmentTransaction.replace(containerId, newFragment, tag);
        // commitAllowingStateLoss does not throw after the activity has saved its state, but the
        // change may be lost if the activity is later recreated.
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void replaceFragment(int containerId, Fragment newFragment, int enterAnimation, int exitAnimation, boolean addToBackStack) {
        replaceFragment(containerId, newFragment, enterAnimation, exitAnimation, addToBackStack, null);
    }

    public void replaceFragment(int containerId, Fragment newFragment, int enterAnimation, int exitAnimation, boolean addToBackStack, String tag) {
        if (newFragment == null) {
            Log.e(TAG, "trying to replace with NULL fragment");
            return;
        }

        Log.i(TAG, "ReplaceFragment " + newFragment.getClass().getName());
        FragmentManager fm = getSupportFragmentManager();

        // With no tag given, the class name is used, so findFragmentByTag with that name finds the
        // fragment.
        if(tag == null) {
            tag = newFragment.getClass().getName();
        }
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(tag);
        }
        if (enterAnimation != 0 && exitAnimation != 0) {
            // Only enter and exit animations are set, so popping this entry runs without
            // animation.
            fragmentTransaction.setCustomAnimations(enterAnimation, exitAnimation);
        }
        fragmentTransaction.replace(containerId, newFragment, tag);

        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void replaceFragmentWithSharedElement(int containerId, Fragment currentFragment, Fragment newFragment, boolean addToBackStack, View sharedElement, String transitionName) {
        FragmentManager fm = getSupportFragmentManager();
        String fragmentClassName = newFragment.getClass().getName();
        fm.findFragmentByTag(fragmentClassName);
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        if (addToBackStack) {
            // This back-stack entry has no name, unlike the other replace methods, which name
            // entries by their tag.
            fragmentTransaction.addToBackStack(null);
        }

        // Slide transitions need API 21; older devices get a plain replace with the shared
        // element.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            newFragment.setEnterTransition(TransitionInflater.from(this).inflateTransition(android.R.transition.slide_right));
        }
        fragmentTransaction.addSharedElement(sharedElement, transitionName);
        fragmentTransaction.replace(containerId, newFragment, fragmentClassName);

        // A plain commit throws IllegalStateException if called after the activity state has been
        // saved.
        fragmentTransaction.commit();
    }

    public void addFragment(int containerId, Fragment newFragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.add(containerId, newFragment, newFragment.getClass().getName());
        // Tagged by class name, the same way the replace methods tag fragments by default.
        fragmentTransaction.commit();
    }

    public void clearBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // Popping inclusively back to the oldest entry empties the whole back stack; the pop
            // runs asynchronously.
            FragmentManager.BackStackEntry stackEntry = fm.getBackStackEntryAt(0);
            fm.popBackStack(stackEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void removeFragment(Fragment currentFragment) {
        if (currentFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
        }
    }

    @Override
    public void removeFragment(Fragment currentFragment, int animation) {
        if (currentFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            if (animation == 0) {
                transaction.remove(currentFragment);
            } else {
                // The animation is passed as both enter and pop-exit, with exit and pop-enter left
                // at zero.
                transaction.setCustomAnimations(animation, 0, 0, animation);
                transaction.remove(currentFragment);
            }
            transaction.commit();
        }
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
     * Does nothing; the back-button flag changes only through setActionBarConfig.
     */
    @Override
    public void setActionbarBackButtonEnabled(boolean enabled) {
        // do nothing
    }

    @Override
    public void setActionBarConfig(int actionBarConfig) {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // Any other value, including ACTION_BAR_DRAWER_INDICATOR, leaves the bar and the
            // back-button flag unchanged.
            switch (actionBarConfig) {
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

                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isResumed = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;

        // The application receives this callback only if it implements FundRunnerPluginCallback.
        if (mApp != null && mApp instanceof FundRunnerPluginCallback) {
            ((FundRunnerPluginCallback)mApp).onActivityResumed(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isResumed = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // Home acts as back only after ACTION_BAR_BACK_BUTTON has been applied; every other item
        // returns false without calling super.
        if (mActionbarBackButtonEnabled && id == android.R.id.home) {
            onBackPressed();
            handled = true;
        }
        return handled;
    }
}
