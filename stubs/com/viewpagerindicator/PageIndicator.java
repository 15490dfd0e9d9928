// Stand-in for ViewPagerIndicator's com.viewpagerindicator.PageIndicator (served only as sources, apklib).
package com.viewpagerindicator;

import android.support.v4.view.ViewPager;

/** An indicator that follows the pages of a ViewPager. */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

    void setViewPager(ViewPager view);
}
