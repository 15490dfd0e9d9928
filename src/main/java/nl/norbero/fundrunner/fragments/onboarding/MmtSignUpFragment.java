/*
 * Presents an email sign-up form bound to a SignUpViewModel. The name, password and email fields
 * are bound two-way, the validation message's text and visibility follow the view model, and the
 * sign-up button runs its sign-up command. onAttach attaches the view model to the host activity
 * and hands it the host as a LoginListener, which leaves reporting the outcome of sign-up to the
 * view model. onDetach detaches it again.
 */
package nl.norbero.fundrunner.fragments.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bindroid.BindingMode;
import com.bindroid.ui.EditTextTextProperty;
import com.bindroid.ui.UiBinder;

import nl.norbero.fundrunner.R;
import nl.norbero.fundrunner.activities.BaseActivity;
import nl.norbero.fundrunner.plugin.fragments.BaseFragment;
import nl.jalnedex.bindroid.commands.CommandBinder;
import nl.jalnedex.bindroid.converters.VisibilityConverter;
import nl.jalnedex.core.viewmodels.SignUpViewModel;
import nl.sybelix.common.interfaces.LoginListener;

public class MmtSignUpFragment extends BaseFragment {
	private SignUpViewModel mViewModel = new SignUpViewModel( "fundrunner" );

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View v = inflater.inflate( R.layout.fragment_mmt_sign_up_fragment, container, false );

		UiBinder.bind( new EditTextTextProperty( v.findViewById( R.id.sign_up_full_name ) ), mViewModel, "Name", BindingMode.TWO_WAY );
		UiBinder.bind( new EditTextTextProperty( v.findViewById( R.id.onboarding_sign_up_password ) ), mViewModel, "Password", BindingMode.TWO_WAY );
		UiBinder.bind( new EditTextTextProperty( v.findViewById( R.id.sign_up_email_address ) ), mViewModel, "Email", BindingMode.TWO_WAY );

		UiBinder.bind( v, R.id.login_message, "Text", mViewModel, "ValidationMessage" );
		// As in the login form, one ValidationMessage property sets both the text and, via
		// VisibilityConverter, the visibility of the login_message view.
		UiBinder.bind( v, R.id.login_message, "Visibility", mViewModel, "ValidationMessage", new VisibilityConverter() );

		CommandBinder.bind( v.findViewById( R.id.onboarding_sign_up_button ), mViewModel.getSignUpCommand() );

		return v;
	}

	@Override
	public String getActionBarTitle() {
		return getString( R.string.onboarding_sign_up );
	}

	@Override
	public int getActionBarConfig() {
		return BaseActivity.ACTION_BAR_HIDDEN;
	}

	@Override
	public void onAttach( Context context ) {
		super.onAttach( context );
		// Uses getActivity rather than the context argument, since after super.onAttach the host
		// activity is already set. The cast below throws ClassCastException if the host does not
		// implement LoginListener.
		mViewModel.attach( getActivity() );

		final LoginListener loginListener = (LoginListener) getActivity();
		mViewModel.setLoginListener( loginListener );
	}

	@Override
	public void onDetach() {
		mViewModel.detach();
		super.onDetach();
	}
}
