package nl.norbero.fundrunner.adapters;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of the live run screen: one page per fragment in the given list, in list order, so page
 * i is fragments.get(i) and matches the action-bar tab at position i.
 */
public class ActivityPagerAdapter extends FragmentPagerAdapter {

  private final ArrayList<Fragment> mFragments;

  /**
   * The fragment manager should be the pager fragment's child manager, so the pages leave with
   * it. The activity is the host; the pages need nothing from it here.
   */
  public ActivityPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments, Activity activity) {
    super(fm);
    mFragments = fragments;
  }

  @Override
  public Fragment getItem(int position) {
    return mFragments.get(position);
  }

  @Override
  public int getCount() {
    return mFragments.size();
  }
}
