package nl.sybelix.common.interfaces;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Lets a fragment ask its host to change fragments or close the drawer.
 */
public interface FragmentListener {
    public void replaceFragment(int containerId, Fragment fragment);

    public void replaceFragment(int containerId, Fragment fragment, boolean b);

    public void replaceFragment(int containerId, Fragment fragment, int enter,
                                       int exit, int popIn, int popOut, boolean b);

    /**
     * Takes the fragment being removed and the one being added separately, plus the view v and
     * name s.
     */
    public void replaceFragmentWithSharedElement(int containerId,
                                                        Fragment removeFragment, Fragment addFragment,
                                                        boolean b, View v, String s);

    public void removeFragment(Fragment fragment, int exit);

    public void closeDrawer();
}
