/*
 * Shows the server's Twitter connect page in a web view inside a dialog and reports a successful
 * connect to the fragment that opened it. Before loading, onCreateView clears all cookies, the web
 * view cache and saved form data so that an earlier Twitter session cannot sign the user in
 * automatically. The URL is built from the host and credential query held by the application
 * object stored in onAttach. TwitterWebViewClient watches each navigation. On a URL containing the
 * success marker, it calls the target fragment's onActivityResult with TWITTER_REQUEST_CODE and
 * TWITTER_LOGIN_SUCCESS, so a target fragment must be set before the dialog is shown.
 */
package nl.norbero.fundrunner.fragments.onboarding;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import nl.norbero.fundrunner.FundrunnerApp;
import nl.norbero.fundrunner.R;

public class TwitterLoginDialog extends DialogFragment {

	public static final int TWITTER_LOGIN_SUCCESS = 1;
	/**
	 * Request code sent with the success result, which lets the receiver tell it apart from the
	 * Facebook dialog, which sends 0.
	 */
	public static final int TWITTER_REQUEST_CODE = 1338;

	private FundrunnerApp mApp;

	@Override
	public void onAttach( Activity activity ) {
		super.onAttach( activity );

		mApp = (FundrunnerApp) activity.getApplication();
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {
		Dialog dialog = super.onCreateDialog( savedInstanceState );

		// Hides actionbar
		dialog.getWindow().requestFeature( Window.FEATURE_NO_TITLE );

		return dialog;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState ) {

		View v = inflater.inflate( R.layout.fragment_webview_login, container, false );

		// Clears all cookies to prevent auto sign in
		CookieSyncManager.createInstance( getActivity() );
		// On older platform versions CookieManager required a CookieSyncManager instance to exist
		// first, hence the createInstance call just above.
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();


		WebView webView = v.findViewById( R.id.fundrunner_login_webview );

		WebSettings ws = webView.getSettings();
		// Passing true also removes cached files on disk, not only those held in memory.
		webView.clearCache(true);
		ws.setSaveFormData(false);
		ws.setSavePassword(false);
		webView.setWebViewClient( new TwitterWebViewClient() );

		final String url = mApp.getUrlHost() + "/inapp/twitter/starttwitterconnect" + mApp.getUrlUserCredentials();
		Log.i( "TwitterLoginDialog", "Loading Twitter connect page" );
		webView.loadUrl( url );

		// This logic scales the dialog to 80% of screen width and height.
		Rect displayRectangle = new Rect();
		Window window = getDialog().getWindow();
		window.setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );
		window.getDecorView().getWindowVisibleDisplayFrame( displayRectangle );

		// Same 80% sizing as the Facebook dialog; for example, a visible frame of 720 by 1280
		// gives a minimum of 576 by 1024.
		v.setMinimumWidth( (int) ( displayRectangle.width() * 0.8f ) );
		v.setMinimumHeight((int)(displayRectangle.height() * 0.8f));

		return v;
	}

	class TwitterWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String url ) {

			Log.d( "TwitterLoginDialog", "Url: " + url );

			if ( url.contains( "twitterconnectsuccess" ) ) {
				getTargetFragment().onActivityResult( TWITTER_REQUEST_CODE, TWITTER_LOGIN_SUCCESS, null );
			}

			// Returning false lets the web view keep loading every URL, the success page included.
			return false;
		}
	}


}
