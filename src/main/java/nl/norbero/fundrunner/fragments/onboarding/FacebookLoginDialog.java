/*
 * Shows the server's Facebook connect page in a web view inside a dialog and reports a successful
 * connect to the fragment that opened it. onAttach stores the application object, and onCreateView
 * uses it to build the start URL from the host and the user's credential query. The embedded
 * WebViewClient watches each navigation. When a URL contains the success marker, it calls
 * onActivityResult on the target fragment with FACEBOOK_LOGIN_SUCCESS, so a target fragment must
 * be set before the dialog is shown.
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
import android.webkit.WebView;
import android.webkit.WebViewClient;

import nl.norbero.fundrunner.R;
import nl.jalnedex.mmt.MmtApplication;

public class FacebookLoginDialog extends DialogFragment {

	/**
	 * Result code handed to the target fragment's onActivityResult on success; the Twitter dialog
	 * uses 1 for the same purpose.
	 */
	public static final int FACEBOOK_LOGIN_SUCCESS = 2;

	private MmtApplication mApp;

	@Override
	public void onAttach( Activity activity ) {
		super.onAttach( activity );

		mApp = (MmtApplication) activity.getApplication();
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {
		// requestFeature only works before the window's content is set, which is why the title is
		// removed here rather than in onCreateView.
		Dialog dialog = super.onCreateDialog( savedInstanceState );

		// Hides actionbar
		dialog.getWindow().requestFeature( Window.FEATURE_NO_TITLE );

		return dialog;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState ) {

		View v = inflater.inflate( R.layout.fragment_webview_login, container, false );

		WebView webView = v.findViewById( R.id.fundrunner_login_webview );
		webView.setWebViewClient( new FacebookWebViewClient() );
		webView.loadUrl( mApp.getUrlHost() + "/inapp/facebook/startfacebookconnect" + mApp.getUrlUserCredentials() );

		// This logic scales the dialog to 80% of screen width and height.
		Rect displayRectangle = new Rect();
		Window window = getDialog().getWindow();
		window.setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );
		window.getDecorView().getWindowVisibleDisplayFrame( displayRectangle );

		// For example, a visible frame of 1080 by 1920 gives a minimum of 864 by 1536, truncated
		// by the int cast.
		v.setMinimumWidth( (int) ( displayRectangle.width() * 0.8f ) );
		v.setMinimumHeight( (int) ( displayRectangle.height() * 0.8f ) );

		return v;
	}


	class FacebookWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String url ) {

			Log.d( "FacebookLoginDialog", "Url: " + url );

			// This is a substring match, so the marker anywhere in the URL, including its query,
			// counts as success.
			if ( url.contains( "facebookconnectsuccess" ) ) {
				getTargetFragment().onActivityResult( 0, FACEBOOK_LOGIN_SUCCESS, null );
			}

			// Returning false lets the WebView load every URL itself, the success URL included.
			return false;
		}
	}


}
