/*
 * Shows a URL in a WebView inside a dialog and reports the outcome through a DialogResultListener.
 * The inner WebView client inspects each navigated URL for success markers, sets mSuccessReported
 * and passes a result code to the listener; other URLs go to CoreWebViewClient. A dismissal
 * without an earlier success, or a released back key, reports EVENT_REGISTRATION_CANCELLED.
 * setDialogResultListener must be called before the dialog is shown, because every callback calls
 * mListener without a null check.
 */
package nl.sybelix.common.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.CoreWebViewClient;
import nl.sybelix.common.R;
import nl.sybelix.common.util.ScreenUtil;

public class BrowserDialog extends Dialog {
    public static final int EVENT_REGISTRATION_CANCELLED = 0;
    public static final int EVENT_REGISTRATION_SUCCESS = 1;
    public static final int FACEBOOK_CONNECT_SUCCESS = 11;
    public static final int TWITTER_CONNECT_SUCCESS = 12;

    public static final int WHATEVER_CANCELLED = 721077;

	private static final String TAG = BrowserDialog.class.getSimpleName();
    protected ProgressBar mProgressBar;
	protected WebView mWebView;

    private DialogResultListener mListener;
    /**
     * Set once a success URL is seen, so the dismiss listener no longer reports a cancellation.
     */
    private boolean mSuccessReported;
	private Context mContext;
	private String mUrlToLoad;

    public BrowserDialog(Activity activity, String url) {
		super(activity);
		mUrlToLoad = url;
		mContext = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = getLayoutInflater();

		View view = inflater.inflate(R.layout.browser_dialog_fragment, null);
        AnalyticsWrapper.reportStartScreen(mContext.getString(R.string.analytics_screen_browser));
		
		// Makes the content at least 80% of the screen each way, e.g. 864 by 1536 pixels on a 1080
		// by 1920 screen.
		view.setMinimumWidth((int) (ScreenUtil.getScreenSize(mContext).x * 0.8f));
		view.setMinimumHeight((int) (ScreenUtil.getScreenSize(mContext).y * 0.8f));
        mWebView = view.findViewById(R.id.browser_dialog_webview);
        mProgressBar = view.findViewById(R.id.shared_progress_bar);
        mProgressBar.setMax(100);
        
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.setWebViewClient(new customWebViewClient(getOwnerActivity()));
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(newProgress);
                // Hides the bar at 99 or more; the next progress event makes it visible again.
                if (newProgress >= 99) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        });

        // Clears the cache including disk files, so the page is fetched fresh.
        mWebView.clearCache(true);
        Log.i(TAG, "Loading: " + mUrlToLoad);
        mWebView.loadUrl(mUrlToLoad);

		// Must come before setContentView, since Android rejects window features once content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(view);
		
		// A dismissal reports EVENT_REGISTRATION_CANCELLED unless a success was reported before.
		setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!mSuccessReported) {
					mListener.onDialogResult(EVENT_REGISTRATION_CANCELLED, null);
				}
			}
		});
		
		setOnKeyListener(new Dialog.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean result = false;
				// Acts only on the release of a back press that was not cancelled, and returns
				// true to consume it.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled()) {
					mListener.onDialogResult(EVENT_REGISTRATION_CANCELLED, null);
					dialog.cancel();
					result = true;
				}
				
				return result;
			}
		});
	}

	public void setDialogResultListener(DialogResultListener listener) {
		mListener = listener;
	}
	
	/**
	 * Receives one of the result constants; every call made here passes null as the response.
	 */
	public interface DialogResultListener {
		void onDialogResult(int result, String response);
	}
	
	class customWebViewClient extends CoreWebViewClient {

        public customWebViewClient(Activity activity) {
            super(activity);
        }

        @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Starts true so that matched success URLs are consumed and never loaded; only other
			// URLs take the base client's decision.
			boolean result = true;
			Log.d(TAG, "Url: " + url);
			
			// The order matters: both specific markers contain "connectsuccess", so testing the
			// generic one first would report every connect as EVENT_REGISTRATION_SUCCESS. Matching
			// ignores case.
			if (url.toLowerCase().contains("twitterconnectsuccess")) {
                String verifier = null;
                String requestToken = null;

                Uri uriParts = Uri.parse(url);
                verifier = uriParts.getQueryParameter("oauth_verifier");
                requestToken = uriParts.getQueryParameter("oauth_token");

                mSuccessReported = true;
                mListener.onDialogResult(TWITTER_CONNECT_SUCCESS,null);


            } else if (url.toLowerCase().contains("facebookconnectsuccess")) {
				mSuccessReported = true;
				mListener.onDialogResult(FACEBOOK_CONNECT_SUCCESS, null);
			} else if (url.toLowerCase().contains("connectsuccess")) {
                mSuccessReported = true;
                mListener.onDialogResult(EVENT_REGISTRATION_SUCCESS, null);
            }  else {
                result = super.shouldOverrideUrlLoading(view, url);
            }
			return result;
		}
	}
}
