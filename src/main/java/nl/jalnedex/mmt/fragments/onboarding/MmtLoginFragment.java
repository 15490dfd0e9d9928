/*
 * Log-in screen whose state lives in a LoginViewModel that lasts as long as the fragment. onCreate
 * registers one listener on the model's log-in command, and onAttach and onDetach connect the
 * model to the current activity. onCreateView binds the two inputs, the validation message and the
 * button to that model. After the command runs, the hosting activity gets onLoginSuccess(false) if
 * it is a LoginListener.
 */
package nl.jalnedex.mmt.fragments.onboarding;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bindroid.BindingMode;
import com.bindroid.ui.EditTextTextProperty;
import com.bindroid.ui.UiBinder;

import nl.jalnedex.bindroid.commands.CommandBinder;
import nl.jalnedex.bindroid.commands.CommandListener;
import nl.jalnedex.bindroid.converters.VisibilityConverter;
import nl.jalnedex.core.viewmodels.LoginViewModel;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.fragments.BaseFragment;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.interfaces.LoginListener;

/**
 * E-mail log-in form. The fields are bound two-way to the view model; its log-in command checks
 * them, asks the account server and, once logged in, tells the host (a LoginListener).
 */
public class MmtLoginFragment extends BaseFragment {

    /**
     * Created with the fragment rather than the view, so every view this fragment inflates binds
     * to the same model.
     */
    private final LoginViewModel mViewModel = new LoginViewModel();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Added once for this fragment; it tells whichever activity hosts it at that moment.
        mViewModel.getLoginCommand().addCommandListener(new CommandListener() {
            @Override
            public void onAfterInvoke() {
                // Read when the command runs, so it is the activity attached at that moment, or
                // null once detached.
                Activity activity = getActivity();
                if (activity instanceof LoginListener) {
                    ((LoginListener) activity).onLoginSuccess(false);
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Paired with detach in onDetach, so the model holds the activity only while the fragment
        // is attached.
        mViewModel.attach(getActivity());
    }

    @Override
    public void onDetach() {
        mViewModel.detach();
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.onboarding_login_fragment, container, false);

        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_mmt_login));

        UiBinder.bind(new EditTextTextProperty(v.findViewById(R.id.login_username)), mViewModel, "Username", BindingMode.TWO_WAY);
        UiBinder.bind(new EditTextTextProperty(v.findViewById(R.id.login_password)), mViewModel, "Password", BindingMode.TWO_WAY);
        // Text and visibility of the message both follow ValidationMessage; the converter turns
        // its value into a visibility.
        UiBinder.bind(v, R.id.login_message, "Text", mViewModel, "ValidationMessage");
        UiBinder.bind(v, R.id.login_message, "Visibility", mViewModel, "ValidationMessage", new VisibilityConverter());
        // Pressing the button runs the same command whose listener was added in onCreate.
        CommandBinder.bind(v.findViewById(R.id.mmt_fragment_login_button), mViewModel.getLoginCommand());

        return v;
    }

    @Nullable
    @Override
    public Toolbar getToolbar() {
        // No toolbar of its own, matching the hidden action bar below.
        return null;
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.onboarding_log_in);
    }

    @Override
    public int getActionBarConfig() {
        return BaseActivity.ACTION_BAR_HIDDEN;
    }
}
