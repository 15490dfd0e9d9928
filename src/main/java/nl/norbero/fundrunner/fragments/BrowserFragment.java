/*
 * Shows a web page in a WebView inside the app, with a title and an action bar style chosen by the
 * caller. newInstance packs the title, URL and hamburger flag into the arguments, and onCreateView
 * reads them back, sets the title, configures the WebView and starts loading. A progress bar
 * tracks loading, and once loading completes the page's own title replaces the given one. Back
 * presses, whether from the hardware key or the menu, step back through the WebView history while
 * there is any.
 */
package nl.norbero.fundrunner.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import nl.norbero.fundrunner.R;
import nl.norbero.fundrunner.activities.BaseActivity;
import nl.norbero.fundrunner.plugin.fragments.BaseFragment;
import nl.jalnedex.mmt.interfaces.ActivityKeyListener;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.CoreWebViewClient;
import nl.sybelix.common.interfaces.ActionBarFragmentListener;

public class BrowserFragment extends BaseFragment implements ActivityKeyListener {

  public static final String TITLE_STRING        = "titleString";
  public static final String URL                 = "url";
  public static final String ACTION_BAR_ADD_HAMBURGER = "actionbarBurger";

  /**
   * Filled from the arguments in onCreateView; until then the title is null and the action bar
   * config falls back to the back button.
   */
  private String  mTitleString;
  private String  mUrlToLoad;
  private boolean mAddHamburger;
  protected ProgressBar mProgressBar;
  protected WebView     mWebView;
  private ActionBarFragmentListener mActionBarListener;

  public static BrowserFragment newInstance(String title, String url, boolean addBurger) {
    BrowserFragment fragment = new BrowserFragment();
    Bundle args = new Bundle();
    args.putString(TITLE_STRING, title);
    args.putString(URL, url);
    args.putBoolean(ACTION_BAR_ADD_HAMBURGER, addBurger);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public String getActionBarTitle() {
    return mTitleString;
  }

  @Override
  public int getActionBarConfig() {
    // The drawer indicator when the hamburger flag was passed, otherwise the back button.
    return mAddHamburger ? BaseActivity.ACTION_BAR_DRAWER_INDICATOR : BaseActivity.ACTION_BAR_BACK_BUTTON;
  }

  @Override
  public void onAttach(Activity activity) {
    // The activity must be a BaseActivity, which takes this fragment as its key listener, and also
    // an ActionBarFragmentListener, which takes title updates; either cast fails otherwise.
    super.onAttach(activity);
    ((BaseActivity) activity).SetKeyListener(this);
    mActionBarListener = (ActionBarFragmentListener) activity;
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fundrunner_browser_fragment, container, false);
    AnalyticsWrapper.reportStartScreen("browser");
    Bundle args = getArguments();
    if (args != null) {
      mTitleString = args.getString(TITLE_STRING);
      mAddHamburger = args.getBoolean(ACTION_BAR_ADD_HAMBURGER);
      mUrlToLoad = args.getString(URL);
    }
    if (mTitleString != null && !mTitleString.isEmpty()) {
      mActionBarListener.setTitle(mTitleString);
    }

    mWebView = v.findViewById(R.id.shared_browser_webview);
    mProgressBar = v.findViewById(R.id.shared_progress_bar);
    // With a maximum of 95 the bar is full at 95 percent, where it is hidden; at 50 percent it
    // shows about 53 percent full (50 of 95).
    mProgressBar.setMax(95);
    mWebView.getSettings().setJavaScriptEnabled(true);
    mWebView.setHorizontalScrollBarEnabled(true);
    mWebView.setVerticalScrollBarEnabled(true);
    mWebView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int progress) {
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setProgress(progress);
        if (progress >= 95) {
          mProgressBar.setVisibility(View.GONE);
          mWebView.setVisibility(View.VISIBLE);
        }
        // At full progress the action bar shows the loaded page's title instead of the one from
        // the arguments; earlier ticks leave it unchanged.
        if (progress >= 100) {
          mActionBarListener.setTitle(mWebView.getTitle());
        }
      }
    });
    mWebView.setWebViewClient(new CoreWebViewClient(getActivity()));
    // Overview mode together with a wide viewport lays the page out at its own viewport width and
    // zooms out to fit the screen; the zoom controls let the user zoom back in.
    mWebView.getSettings().setLoadWithOverviewMode(true);
    mWebView.getSettings().setUseWideViewPort(true);
    mWebView.getSettings().setBuiltInZoomControls(true);
    Log.i("BrowserFragment", mUrlToLoad);
    mWebView.loadUrl(mUrlToLoad);
    setHasOptionsMenu(true);
    return v;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Menu item id 1 reloads the URL from the arguments, not the current page; the event still
    // goes on to the base class.
    if (item.getItemId() == 1) {
      mWebView.loadUrl(mUrlToLoad);
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public Boolean onMenuBackDown() {
    // Null, not false, marks the press as not handled; true is returned only after stepping back
    // in the WebView history.
    Boolean handled = null;
    if (mWebView.canGoBack()) {
      mWebView.goBack();
      handled = true;
    }
    return handled;
  }

  @Override
  public Boolean onKeyListenerDown(int keyCode, KeyEvent event) {
    Boolean handled = null;
    // mWebView is null until onCreateView has run, so key events before then fall through, as do
    // those after this fragment was replaced: its web view is no longer shown.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && isAdded() && mWebView != null && mWebView.canGoBack()) {
      mWebView.goBack();
      handled = true;
    }
    return handled;
  }

}
