/*
 * Shared base for fragments hosted by a BaseActivity. On attach it keeps the host as action bar
 * listener, context and application source, and also as fragment and menu listener when the host
 * implements those interfaces. On resume it installs the subclass's toolbar, if it returns one, as
 * the support action bar, then pushes the subclass's title and action bar configuration to the
 * host. Subclasses supply the title, config and toolbar, and may override backPressHandled, which
 * defaults to false.
 */
package nl.jalnedex.mmt.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.interfaces.MenuListener;
import nl.sybelix.common.interfaces.ActionBarFragmentListener;
import nl.sybelix.common.interfaces.FragmentListener;

public abstract class BaseFragment extends Fragment {

    protected ActionBarFragmentListener mActionBarFragmentListener;
    protected FragmentListener mFragmentListener;
    protected MenuListener mMenuListener;
    protected Context mContext;
    protected MmtApplication mApp;

    public abstract String getActionBarTitle();
    public abstract int getActionBarConfig();
    public abstract Toolbar getToolbar();

    public boolean backPressHandled(){
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is cast to BaseActivity, so a host of any other type throws a
        // ClassCastException here.
        BaseActivity activity = ((BaseActivity) getActivity());
        if(activity != null) {
            mActionBarFragmentListener = activity;
            mApp = (MmtApplication) activity.getApplication();
        }

        if(activity != null && activity instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) activity;
        }
        if(activity != null && activity instanceof MenuListener) {
            mMenuListener = (MenuListener) activity;
        }
        mContext = activity;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Init toolbar
        Toolbar toolbar = this.getToolbar();
        // A null toolbar leaves the host's current action bar in place, and only the title and
        // config below are updated.
        if(toolbar != null) {
            BaseActivity activity = (BaseActivity) this.getActivity();
            activity.setSupportActionBar(toolbar);
        }

        // Set actionbar title
        mActionBarFragmentListener.setTitle(getActionBarTitle());
        mActionBarFragmentListener.setActionBarConfig(getActionBarConfig());
    }
}
