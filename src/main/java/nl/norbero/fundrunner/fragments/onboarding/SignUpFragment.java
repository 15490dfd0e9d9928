/*
 * Acts as the onboarding entry screen, offering five routes: a forgot-password link, skipping
 * login, email login, Facebook login and email sign-up. Email login and email sign-up swap
 * MmtLoginFragment or MmtSignUpFragment into the onboarding container, while skipping hands
 * control to the host's startMainActivity. The Facebook route first obtains an access token
 * through FacebookWrapper and then sends it to the account service. On a positive reply it stores
 * the user's identity in the application object and restarts OnboardingActivity in a fresh task,
 * with an extra saying whether the account is new. A loading indicator covers the whole Facebook
 * exchange.
 */
package nl.norbero.fundrunner.fragments.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import nl.norbero.fundrunner.R;
import nl.norbero.fundrunner.activities.BaseActivity;
import nl.norbero.fundrunner.activities.MainActivity;
import nl.norbero.fundrunner.activities.OnboardingActivity;
import nl.norbero.fundrunner.plugin.fragments.BaseFragment;
import nl.jalnedex.core.api.service.AccountServiceApi;
import nl.sybelix.common.DialogHelpers;
import nl.sybelix.common.FacebookWrapper;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.CacheManager;
import nl.sybelix.common.api.models.LoginModel;

public class SignUpFragment extends BaseFragment {

	/**
	 * Set in onAttach, where the cast throws ClassCastException unless the host is an
	 * OnboardingActivity; the click handlers below rely on it.
	 */
	private OnboardingActivity mOnBoardingActivity;

	private TextView mTextWachtwoordVergeten;

	@Override
	public void onAttach( Activity activity ) {
		super.onAttach( activity );

		mOnBoardingActivity = (OnboardingActivity) activity;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

		View    view = inflater.inflate( R.layout.fragment_sign_up, container, false );

		mTextWachtwoordVergeten = view.findViewById( R.id.fragment_sign_up_forgot_password );
		mTextWachtwoordVergeten.setPaintFlags( mTextWachtwoordVergeten.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );
		mTextWachtwoordVergeten.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {

				OnboardingActivity activity = (OnboardingActivity) getActivity();
				if ( activity != null ) {
					Intent myIntent = new Intent( activity, MainActivity.class );
					myIntent.putExtra( MainActivity.INTENT_FORGOT_PASSWORD, true );
					startActivity( myIntent );
				}

			}
		} );

		View buttonSkipLogin = view.findViewById( R.id.skip_log_in );
		buttonSkipLogin.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				mOnBoardingActivity.startMainActivity();
			}
		} );

		View buttonLogInWithEmail = view.findViewById( R.id.log_in_button );
		buttonLogInWithEmail.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {

				// Use MMT's login page
				if ( mOnBoardingActivity.mMmtLoginFragment == null ) {
					mOnBoardingActivity.mMmtLoginFragment = new MmtLoginFragment();
				}

				mOnBoardingActivity.skipWelcomeScreen = true;
				mOnBoardingActivity.replaceFragment( R.id.onboarding_activity_container, mOnBoardingActivity.mMmtLoginFragment );
			}
		} );

		View buttonLogInWithFacebook = view.findViewById( R.id.sign_up_facebook );
		buttonLogInWithFacebook.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {

				// Shown before the Facebook round trip starts. The cancel, error, server success
				// and server failure callbacks below each hide it again.
				showLoadingIndicator( true );

				FacebookWrapper.getInstance().logInWithReadPermissions( getActivity(), new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess( final LoginResult loginResult ) {
						Log.d( "OnboardingActivity", "Facebook reports OK" );

						// Only the token string from the Facebook login result is sent to the
						// account service.
						AccountServiceApi.ConnectFacebook( loginResult.getAccessToken().getToken(), null, new ApiCallback<LoginModel>() {
							@Override
							public void onSuccess( LoginModel mmtLoginModel ) {
								Log.d( "OnboardingActivity", "Server reports OK" );
								showLoadingIndicator( false );

								// When IsOk is false, the server answered but refused the
								// connection, so the user only sees a toast and stays on this
								// screen.
								if ( mmtLoginModel.IsOk == true ) {
									mApp.setUserGuid( mmtLoginModel.UserGuid );
									mApp.setUserNaam( mmtLoginModel.Naam );
									mApp.setUserName( mmtLoginModel.UserName );

									// Tell the onboarding activity whether a new account was made or an existing account was logged in via Facebook
									Intent intent = new Intent( mContext, OnboardingActivity.class );
									// NEW_TASK with CLEAR_TASK discards the current task,
									// including this screen, and NO_HISTORY keeps the new
									// OnboardingActivity out of the back stack once it is left.
									intent.setFlags( Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
									// Exactly one of the two extras is set to true; for example,
									// IsNewUser true yields EXTRA_FACEBOOK_SIGNED_UP.
									intent.putExtra( mmtLoginModel.IsNewUser ? FacebookWrapper.EXTRA_FACEBOOK_SIGNED_UP : FacebookWrapper.EXTRA_FACEBOOK_LOGGED_IN, true );
									mContext.startActivity( intent );
								} else {
									Toast.makeText( mContext, R.string.onboarding_facebook_sign_up_failed_dialog, Toast.LENGTH_SHORT ).show();
								}
							}

							@Override
							public void onFailure( Throwable error ) {
								showLoadingIndicator( false );
								// Server failures are only logged; no message is shown to the user
								// here.
								Log.i( "signupfragment", ( error != null ) ? error.toString() : "Fout tijdens inloggen Facebook." );
							}
						} );
					}

					@Override
					public void onCancel() {
						showLoadingIndicator( false );
					}

					@Override
					public void onError( FacebookException error ) {
						showLoadingIndicator( false );
					}
				} );

			}
		} );

		View buttonSignUpWithEmail = view.findViewById( R.id.sign_up_email );
		buttonSignUpWithEmail.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// Unlike the email login route, this creates a new sign-up fragment on every tap.
				mFragmentListener.replaceFragment( R.id.onboarding_activity_container, new MmtSignUpFragment() );
			}
		} );

		return view;
	}

	private void showLoadingIndicator( boolean show ) {
		// getView is null once the view has been destroyed, so a late Facebook or server callback
		// skips the update instead of crashing.
		View v = getView();
		if ( v != null ) {
			v.findViewById( R.id.fragment_signup_loading ).setVisibility( show ? View.VISIBLE : View.GONE );
		}
	}

	private boolean isNetworkAvailable() {
		boolean result = true;

		if ( !CacheManager.isNetworkAvailable( mContext ) ) {
			DialogHelpers.showFoutMelding( mContext, getString( R.string.dialog_shared_network_error_title ), getString( R.string.dialog_shared_network_error_message ) );
			result = false;
		}

		return result;
	}


	@Override
	public String getActionBarTitle() {
		return getString( R.string.onboarding_sign_up );
	}

	@Override
	public int getActionBarConfig() {
		return BaseActivity.ACTION_BAR_HIDDEN;
	}
}
