/*
 * Builds the email sign-up screen: it inflates the form, binds each input and the validation
 * message to a SignUpViewModel by property name, and hooks the sign-up button to the view model's
 * command. The view model lives as long as the fragment, is attached to the host activity in
 * onAttach and detached in onDetach, and the host activity also acts as the login listener that
 * hears the outcome.
 */
package nl.jalnedex.mmt.fragments.onboarding;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bindroid.BindingMode;
import com.bindroid.ui.CompoundButtonCheckedProperty;
import com.bindroid.ui.EditTextTextProperty;
import com.bindroid.ui.UiBinder;

import nl.jalnedex.bindroid.commands.CommandBinder;
import nl.jalnedex.bindroid.converters.VisibilityConverter;
import nl.jalnedex.core.viewmodels.SignUpViewModel;
import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.fragments.BaseFragment;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.interfaces.LoginListener;
import nl.sybelix.common.picasso.PicassoWrapper;

public class MmtSignUpFragment extends BaseFragment {

    /**
     * Created with the fragment, so the same view model instance is reused across onCreateView
     * calls and is connected to a host only between onAttach and onDetach.
     */
    private SignUpViewModel mViewModel = new SignUpViewModel();

    // This is called when the Fragment is first attached to its context.
    // onCreate(Bundle) will be called after this.
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        Activity activity = getActivity();

        // The host activity must implement LoginListener; any other host fails this cast with a
        // ClassCastException when the fragment is attached.
        LoginListener loginListener = (LoginListener)activity;
        // The view model is attached and given its listener here, so both are in place before
        // onCreateView binds the form fields to it.
        mViewModel.attach(activity);
        mViewModel.setLoginListener(loginListener);
    }

    @Override
    public void onDetach() {
        // Undoes the attach done in onAttach before the fragment leaves its host.
        mViewModel.detach();
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.onboarding_sign_up_email_fragment, container, false);

        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_mmt_signup));

        // The backdrop is optional in the layout; when it is absent, no image load is started.
        final ImageView backdrop = v.findViewById(R.id.sign_up_image);

        if (backdrop != null)
        {
            // Loads the event's configured menu photo, scaled with fit and centerInside so it lies
            // within the image view's bounds.
            PicassoWrapper
                    .with(mContext)
                    .load(EventAppConfigManager.getInstance(mContext).getEventConfigurationModel().Configuration.MenuPhotoUrl)
                    .centerInside()
                    .fit()
                    .into(backdrop);
        }

        EditTextTextProperty inputFullName = new EditTextTextProperty(v.findViewById(R.id.sign_up_full_name));
        // The property name strings must match the view model's property names; TWO_WAY keeps the
        // typed text and the view model value in step in both directions.
        UiBinder.bind(inputFullName, mViewModel, "Name", BindingMode.TWO_WAY);


        EditTextTextProperty inputPassword = new EditTextTextProperty(v.findViewById(R.id.sign_up_password));
        UiBinder.bind(inputPassword, mViewModel, "Password", BindingMode.TWO_WAY);

        EditTextTextProperty inputEmail = new EditTextTextProperty(v.findViewById(R.id.sign_up_email_address));
        UiBinder.bind(inputEmail, mViewModel, "Email", BindingMode.TWO_WAY);

        CompoundButtonCheckedProperty inputNewsLetter = new CompoundButtonCheckedProperty(v.findViewById(R.id.checkbox_nieuwsbrief));
        UiBinder.bind(inputNewsLetter, mViewModel, "Newsletter", BindingMode.TWO_WAY);

        // The message view takes both its text and its visibility from ValidationMessage, with
        // VisibilityConverter turning that value into a visibility.
        UiBinder.bind(v, R.id.signup_message, "Text", mViewModel, "ValidationMessage");
        UiBinder.bind(v, R.id.signup_message, "Visibility", mViewModel, "ValidationMessage", new VisibilityConverter());


        // The button is bound to the view model's sign-up command rather than given a click
        // listener, so the command decides what a press does.
        CommandBinder.bind(v.findViewById(R.id.sign_up_button), mViewModel.getSignUpCommand());

        //region accept terms

        String urlTermsAndConditions = "<a href=\"https://live.eventsite.example/home/terms\">%s</a>";
        String urlPrivacyStatement = "<a href=\"https://live.eventsite.example/home/privacy\">%s</a>";

        // Each %s is replaced by a localized label, giving an anchor whose visible text is that
        // label; Html.fromHtml below turns it into a link span.
        String acceptTermsTerms = String.format(urlTermsAndConditions, getString(R.string.onboarding_accept_terms_terms));
        String acceptTermsPrivacy = String.format(urlPrivacyStatement, getString(R.string.onboarding_accept_terms_privacy));

        TextView textViewTerms = v.findViewById(R.id.text_view_tandc);

        TextView textViewPrivacy = v.findViewById(R.id.text_view_privacy);

        textViewTerms.setText(Html.fromHtml(acceptTermsTerms));
        textViewPrivacy.setText(Html.fromHtml(acceptTermsPrivacy));

        // set the movement method so that links in the html text are clickable
        textViewTerms.setMovementMethod(LinkMovementMethod.getInstance());
        textViewPrivacy.setMovementMethod(LinkMovementMethod.getInstance());

        //endregion


        return v;
    }

    @Nullable
    @Override
    public Toolbar getToolbar() {
        // Supplies no fragment-owned toolbar; getActionBarConfig below asks the activity for its
        // hidden action bar setting.
        return null;
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.onboarding_sign_up);
    }

    @Override
    public int getActionBarConfig()
    {
        return BaseActivity.ACTION_BAR_HIDDEN;
    }
}
