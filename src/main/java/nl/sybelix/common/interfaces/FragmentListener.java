package nl.sybelix.common.interfaces;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Lets a fragment ask its host to change fragments or close the drawer.
 */
public interface FragmentListener {
    public void replaceFragment(int containerId, Fragment fragment);

    public void replaceFragment(int containerId, Fragment fragment, boolean addToBackStack);

    public void replaceFragment(int containerId, Fragment fragment, int enter,
                                       int exit, int popIn, int popOut, boolean addToBackStack);

    /**
     * Takes the fragment being removed and the one being added separately, plus the shared view
     * and its transition name.
     */
    public void replaceFragmentWithSharedElement(int containerId,
                                                        Fragment removeFragment, Fragment addFragment,
                                                        boolean addToBackStack, View sharedElement, String transitionName);

    public void removeFragment(Fragment fragment, int exit);

    public void closeDrawer();
}
