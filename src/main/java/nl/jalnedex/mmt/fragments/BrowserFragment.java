/*
 * Shows a URL in a WebView, with the title, URL and action bar style passed as arguments through
 * newInstance. onCreateView reads those arguments and sets up the WebView and a progress bar that
 * follows loading. It then either loads the URL in place or hands it to another app. On attach the
 * fragment registers itself as the host's key listener. Its three back handlers each step back
 * through the WebView history when there is any, and otherwise leave the press to the host.
 */
package nl.jalnedex.mmt.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.interfaces.ActivityKeyListener;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.CoreWebViewClient;
import nl.sybelix.common.interfaces.ActionBarFragmentListener;

public class BrowserFragment extends BaseFragment implements ActivityKeyListener {

    /**
     * Argument keys written by newInstance and read back in onCreateView.
     */
    public static final String TITLE_STRING = "titleString";
    public static final String ACTION_BAR_ADD_HAMBURGER = "actionbarBurger";
    public static final String URL = "url";

    private String mTitleString;
    private boolean _addHamburger;
    private String mUrlToLoad;

    private ActionBarFragmentListener mActionBarListener;

    protected WebView mWebView;
    protected ProgressBar mProgressBar;

    /**
     * The values go into an arguments Bundle, not fields, so a fragment recreated by the system
     * still finds them.
     */
    public static BrowserFragment newInstance(final String titleString, final String urlToLoad,  final boolean addBurger) {

        BrowserFragment f = new BrowserFragment();
        Bundle args = new Bundle();
        args.putString(TITLE_STRING, titleString);
        args.putString(URL, urlToLoad);
        args.putBoolean(ACTION_BAR_ADD_HAMBURGER, addBurger);
        f.setArguments(args);
        return f;
    }

    @Override
    public Toolbar getToolbar() {
        View view = this.getView();

        // Returns null while there is no view, and BaseFragment then skips installing a toolbar.
        return view != null ? view.findViewById(R.id.shared_toolbar) : null;
    }

    @Override
    public String getActionBarTitle() {
        return mTitleString;
    }

    @Override
    public int getActionBarConfig() {
        // The drawer indicator with the hamburger option, the back button without it.
        return _addHamburger ? BaseActivity.ACTION_BAR_DRAWER_INDICATOR : BaseActivity.ACTION_BAR_BACK_BUTTON;
    }

    /**
     * Registers this fragment so onKeyListenerDown receives the host's key presses. The host must
     * be a BaseActivity that is also an ActionBarFragmentListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        BaseActivity hostActivity = (BaseActivity)activity;
        hostActivity.SetKeyListener(this);
        mActionBarListener = (ActionBarFragmentListener)activity;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.shared_browser_fragment, container, false);
        AnalyticsWrapper.reportStartScreen(mContext.getString(R.string.analytics_screen_browser));

        Bundle args = this.getArguments();

        if(args != null){

            mTitleString = args.getString(TITLE_STRING);
            _addHamburger = args.getBoolean(ACTION_BAR_ADD_HAMBURGER);
            mUrlToLoad = args.getString(URL);
        }

        // A non-empty title from the arguments is shown at once. Otherwise the current title stays
        // until the page finishes loading.
        if(mTitleString != null && !mTitleString.isEmpty()){
            mActionBarListener.setTitle(mTitleString);
        }

        mWebView = view.findViewById(R.id.shared_browser_webview);
        mProgressBar = view.findViewById(R.id.shared_progress_bar);
        // The maximum is 95, the same as the hide threshold below, so the bar reads full just
        // before it disappears.
        mProgressBar.setMax(95);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(true);
        mWebView.setVerticalScrollBarEnabled(true);
        // The mixed-content setting exists only from Lollipop on; older versions skip it. A secure
        // page loads no insecure scripts or content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(progress);
                // For example, progress 60 shows the bar at 60 of 95, and progress 97 hides the
                // bar and reveals the WebView. Each call first makes the bar visible again, so a
                // new load shows it even after an earlier load hid it.
                if(progress >= 95) {
                    mProgressBar.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);
                }

                if(progress >= 100){
                    // Final show title
                   mActionBarListener.setTitle(mWebView.getTitle());
                }
            }
        });
        mWebView.setWebViewClient(new CoreWebViewClient(this.getActivity()));
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setBuiltInZoomControls(true);

        // For example, a URL ending in "pdf" opens in another app through ACTION_VIEW while the
        // WebView stays empty. A URL without "external" that does not end in "pdf" loads here.
        if(mUrlToLoad.contains("external") || mUrlToLoad.endsWith("pdf")) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrlToLoad));
            startActivity(browserIntent);
        }
        else{
            mWebView.loadUrl(mUrlToLoad);
        }

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Reloads the URL from the arguments, not the page currently shown, and still passes the
        // event to the superclass.
        if(item.getItemId() == 1){
            // Retry
            mWebView.loadUrl(mUrlToLoad);
        }
        return super.onOptionsItemSelected(item);
    }

    /*
    ** Back press
    */

    @Override
    public Boolean onMenuBackDown(){

        // Boolean, not boolean: null means the press was not handled here, so the caller handles
        // it.
        Boolean handled = null;

        if(mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            handled = true;
        }

        return handled;
    }

    @Override
    public Boolean onKeyListenerDown(int keyCode, KeyEvent event) {

        Boolean handled = null;

        if(keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {

            mWebView.goBack();
            handled = true;
        }

        return handled;
    }

    @Override
    public boolean backPressHandled() {
        // Uses the same history check as the other two handlers but returns a primitive false when
        // there is no history, matching BaseFragment's default.
        boolean handled = false;

        if(mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            handled = true;
        }

        return handled;
    }
}
