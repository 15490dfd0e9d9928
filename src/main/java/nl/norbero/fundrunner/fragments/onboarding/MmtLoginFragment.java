/*
 * Presents an email login form bound to a LoginViewModel, plus a link that opens the
 * forgot-password flow in MainActivity. onCreateView binds the username and password fields
 * two-way to the view model, binds the validation message's text and visibility, and ties the
 * login button to the view model's login command. onAttach attaches the view model to the host
 * activity and registers a listener that notifies the host, which must implement LoginListener,
 * once the command has run. onDetach detaches the view model again.
 */
package nl.norbero.fundrunner.fragments.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bindroid.BindingMode;
import com.bindroid.ui.EditTextTextProperty;
import com.bindroid.ui.UiBinder;

import nl.norbero.fundrunner.R;
import nl.norbero.fundrunner.activities.BaseActivity;
import nl.norbero.fundrunner.activities.MainActivity;
import nl.norbero.fundrunner.activities.OnboardingActivity;
import nl.norbero.fundrunner.plugin.fragments.BaseFragment;
import nl.jalnedex.bindroid.commands.CommandBinder;
import nl.jalnedex.bindroid.commands.CommandListener;
import nl.jalnedex.bindroid.converters.VisibilityConverter;
import nl.jalnedex.core.viewmodels.LoginViewModel;
import nl.sybelix.common.interfaces.LoginListener;

public class MmtLoginFragment extends BaseFragment {
	/**
	 * Created once per fragment instance and bound again to each new view in onCreateView.
	 */
	private LoginViewModel   mViewModel = new LoginViewModel( "fundrunner" );
	private TextView mTextWachtwoordVergeten;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View v = inflater.inflate( R.layout.fragment_mmt_login_fragment, container, false );

		UiBinder.bind( new EditTextTextProperty( v.findViewById( R.id.login_username ) ), mViewModel, "Username", BindingMode.TWO_WAY );
		UiBinder.bind( new EditTextTextProperty( v.findViewById( R.id.login_password ) ), mViewModel, "Password", BindingMode.TWO_WAY );
		UiBinder.bind( v, R.id.login_message, "Text", mViewModel, "ValidationMessage" );
		// The single ValidationMessage property drives both the message text and, through
		// VisibilityConverter, whether the message view is shown.
		UiBinder.bind( v, R.id.login_message, "Visibility", mViewModel, "ValidationMessage", new VisibilityConverter() );
		CommandBinder.bind( v.findViewById( R.id.mmt_fragment_login_button ), mViewModel.getLoginCommand() );

		mTextWachtwoordVergeten = v.findViewById( R.id.mmt_login_wachtwoord_vergeten_textview );
		mTextWachtwoordVergeten.setPaintFlags( mTextWachtwoordVergeten.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		mTextWachtwoordVergeten.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {

				OnboardingActivity activity = (OnboardingActivity) getActivity();
				// getActivity is null when the fragment is not attached, so a late click simply
				// does nothing.
				if ( activity != null ) {
					Intent myIntent = new Intent( activity, MainActivity.class );
					myIntent.putExtra( MainActivity.INTENT_FORGOT_PASSWORD, true );
					startActivity( myIntent );
				}

			}
		} );

		return v;
	}

	@Override
	public void onAttach( Activity activity ) {
		super.onAttach( activity );
		mViewModel.attach( activity );

		// The cast throws ClassCastException if the host activity does not implement
		// LoginListener.
		final LoginListener loginListener = (LoginListener) activity;
		mViewModel.getLoginCommand().addCommandListener( new CommandListener() {
			@Override
			public void onAfterInvoke() {
				// false is passed to onLoginSuccess each time the login command finishes running.
				loginListener.onLoginSuccess( false );
			}
		} );
	}

	@Override
	public void onDetach() {
		mViewModel.detach();
		super.onDetach();
	}

	@Override
	public String getActionBarTitle() {
		return null;
	}

	@Override
	public int getActionBarConfig() {
		return BaseActivity.ACTION_BAR_BACK_BUTTON;
	}
}
