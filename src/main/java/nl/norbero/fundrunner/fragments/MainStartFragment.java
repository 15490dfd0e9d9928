/*
 * Builds the start screen: the intro pager with its page indicator, an ad web view and a button
 * that starts the wizard. It resets the action bar to standard navigation and reports the app
 * name, with the drawer indicator, as its action bar setup.
 */
package nl.norbero.fundrunner.fragments;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.viewpagerindicator.PageIndicator;

import nl.norbero.fundrunner.FundrunnerApp;
import nl.norbero.fundrunner.R;
import nl.norbero.fundrunner.WrapContentViewPager;
import nl.norbero.fundrunner.activities.BaseActivity;
import nl.norbero.fundrunner.activities.MainActivity;
import nl.norbero.fundrunner.adapters.StartPagerAdapter;
import nl.norbero.fundrunner.plugin.fragments.BaseFragment;

public class MainStartFragment extends BaseFragment {

  public static int SELECT_ACTIVITEIT_REQUEST_CODE = 566;
  public static int ACTIVITY_REQUEST_CODE          = 567;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View v = inflater.inflate(R.layout.main_start, container, false);

    // Only a BaseActivity provides the support action bar here; when there is no action bar, the
    // navigation mode is left as it is.
    final ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
    if (actionBar != null) {
      actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    DisplayMetrics metrics = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

    WrapContentViewPager viewPager = v.findViewById(R.id.pager);
    // The activity serves as both context and display source, and the adapter sizes its images to
    // this activity's screen width.
    viewPager.setAdapter(new StartPagerAdapter(getActivity(), getActivity()));
    PageIndicator circlePageIndicator = v.findViewById(R.id.start_page_indicator);
    circlePageIndicator.setViewPager(viewPager);

    WebView webView = v.findViewById(R.id.fundrunner_webview_ad);
    // The ad page address is the app's URL host followed by the path from resources.
    webView.loadUrl(FundrunnerApp.get().getUrlHost() + getString(R.string.fundrunner_ad_url));

    // The hosting activity must be a MainActivity; in any other activity the cast fails on click.
    v.findViewById(R.id.btnGo).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ((MainActivity)getActivity()).startFundrunnerWizard();
      }
    });
    return v;
  }

  @Override
  public String getActionBarTitle() {
    return getString(R.string.fundrunner_app_name);
  }

  @Override
  public int getActionBarConfig() {
    return BaseActivity.ACTION_BAR_DRAWER_INDICATOR;
  }
}
