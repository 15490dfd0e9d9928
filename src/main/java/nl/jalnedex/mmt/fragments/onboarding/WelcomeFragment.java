/*
 * Builds the welcome onboarding screen, where the user chooses a unit system, speed or pace,
 * gender, language and start number. Each radio choice is written straight to the app settings.
 * Every choice is also recorded as a pending profile change, one per field, and the accept button
 * sends that list in a single profile update. The hosting activity must implement LoginListener;
 * it is told setup is finished once that call returns, whether it succeeded or failed. onAttach
 * must run before onCreateView because mApp is used there, and onStop cancels a pending update.
 */
package nl.jalnedex.mmt.fragments.onboarding;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.core.api.service.AccountServiceApi;
import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.fragments.BaseFragment;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.api.models.UserProfileUpdate;
import nl.sybelix.common.interfaces.LoginListener;

import retrofit2.Call;

public class WelcomeFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {

    private static final String TAG = "WelcomeFragment";
    /**
     * Argument key for the just-registered flag; with no arguments the field keeps its default of
     * true.
     */
    private static final String JUST_REGISTERED = "JustRegistered";

    /**
     * Pending profile changes, at most one entry per field because AddProfileUpdateToList replaces
     * older entries; the whole list is sent when the accept button is pressed.
     */
    private List<UserProfileUpdate> UserProfileUpdatesList = new ArrayList<>();
    private LoginListener mLoginListener = null;
    private EditText bibTagText;
    private ArrayAdapter<CharSequence> languageAdapter;
    /**
     * Indexed by spinner position together with shortCodeArray, so both resource arrays must match
     * languages_entries in order and length.
     */
    private int[] lcidArray;
    private String[] shortCodeArray;
    private Spinner languageSpinner;
    /**
     * Kept so onStop can cancel an update that is still running; it stays null until accept is
     * pressed.
     */
    private Call updateUserProfileCall;
    private ProgressBar welcomeProgressBar;
    private MmtApplication mApp;
    private boolean mJustRegistered = true;
    private CheckBox checkboxTerms;

    /**
     * The flag is stored in the fragment arguments rather than a field, so it is still available
     * when the fragment is recreated.
     */
    public static WelcomeFragment newInstance(boolean justRegistered) {
        WelcomeFragment f = new WelcomeFragment();
        Bundle args = new Bundle();
        args.putBoolean(JUST_REGISTERED, justRegistered);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement LoginListener.
        mLoginListener = (LoginListener) activity;
        mApp = (MmtApplication) activity.getApplication();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.onboarding_welcome_fragment, container, false);

        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_welcome));

        Bundle args = getArguments();
        if (args != null) {
            mJustRegistered = args.getBoolean(JUST_REGISTERED);
        }

        checkboxTerms = view.findViewById(R.id.checkbox_terms_privacy);

        // The template's "terms" and "policy" placeholders are filled with anchor tags;
        // Html.fromHtml turns them into link spans, and LinkMovementMethod makes them tappable
        // inside the checkbox label.
        String termsAndConditions = StringFormatter.from(getString(R.string.onboarding_accept_terms_template))
                .with("terms", "<a href='http://company.example/home/algemenevoorwaarden'>" + getString(R.string.onboarding_accept_terms_terms) + "</a>")
                .with("policy", "<a href='http://company.example/home/privacypolicy'>" + getString(R.string.onboarding_accept_terms_privacy) + "</a>")
                .toString();
        checkboxTerms.setText(Html.fromHtml(termsAndConditions));
        checkboxTerms.setMovementMethod(LinkMovementMethod.getInstance());
        // Returning users neither see the checkbox nor need it checked, because the click handler
        // tests mJustRegistered first.
        checkboxTerms.setVisibility(mJustRegistered ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.accept_terms_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.accept_terms_button) {
                    if (mJustRegistered && !checkboxTerms.isChecked()) {
                        Toast.makeText(mContext, R.string.onboarding_welcome_terms_required, Toast.LENGTH_SHORT).show();
                    } else {
                        // The button is disabled before the call so a second tap cannot send the
                        // list twice.
                        v.setEnabled(false);
                        welcomeProgressBar.setVisibility(View.VISIBLE);
                        updateUserProfileCall = AccountServiceApi.UpdateUserProfile(UserProfileUpdatesList, new ApiCallback<GenericModel>() {
                            @Override
                            public void onSuccess(GenericModel genericModel) {
                                welcomeProgressBar.setVisibility(View.GONE);
                                Log.i(TAG, genericModel.toString());
                                mLoginListener.onSetupFinished();
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                welcomeProgressBar.setVisibility(View.GONE);
                                Log.e(TAG, "Error tijdens posten welcome data.", error);
                                // A failed upload still finishes setup, so onboarding never blocks
                                // on the network; radio choices were already saved to the local
                                // settings.
                                mLoginListener.onSetupFinished();
                            }
                        });
                    }
                }
            }
        });

        // Loaded before setDefaultUi and before any spinner callback reads them.
        shortCodeArray = mApp.getResources().getStringArray(R.array.languages_values);
        lcidArray = mApp.getResources().getIntArray(R.array.languages_lcid);

        // Assigned after the click listener is attached, but that listener reads it only on a
        // click, which comes after this method returns.
        welcomeProgressBar = view.findViewById(R.id.onboarding_welcome_progressbar);

        RadioGroup radioGroupMeasurement = view.findViewById(R.id.radio_group_measurement);
        radioGroupMeasurement.setOnCheckedChangeListener(this);

        RadioGroup radioGroupPreferredSpeedType = view.findViewById(R.id.radio_group_speed_or_pace);
        radioGroupPreferredSpeedType.setOnCheckedChangeListener(this);

        RadioGroup radioGroupGender = view.findViewById(R.id.radio_group_gender);
        radioGroupGender.setOnCheckedChangeListener(this);

        languageSpinner = view.findViewById(R.id.spinner_language);
        languageAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.languages_entries, R.layout.onboarding_welcome_spinner_item);
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(languageAdapter);
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Both arrays are read at the same position. For example, position 2 sends
                // lcidArray[2] as a decimal string and switches the app locale to
                // shortCodeArray[2].
                AddProfileUpdateToList(UserProfileUpdate.UserProfileField.Language, "" + lcidArray[position]);
                mApp.setLocale(new Locale(shortCodeArray[position]));
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });

        bibTagText = view.findViewById(R.id.bib_tag_text);
        bibTagText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Every edit replaces the previous StartNumber entry, so only the final text is
                // sent; a cleared field sends an empty string.
                AddProfileUpdateToList(UserProfileUpdate.UserProfileField.StartNumber, s.toString());
            }
        });

        // Runs after the listeners are attached, so the defaults it checks pass through
        // onCheckedChanged and seed both the settings and the pending list.
        setDefaultUi(view);

        return view;
    }

    /**
     * Preselects the speed or pace choice from the settings, and the unit system and language from
     * the event configuration.
     */
    private void setDefaultUi(final View view)
    {
        if (mApp.getSettings().showSnelheidInPace()) {
            ((RadioButton)view.findViewById(R.id.radio_pace)).setChecked(true);
        } else {
            ((RadioButton)view.findViewById(R.id.radio_speed)).setChecked(true);
        }

        // When the event configuration is null, the unit radio and the language spinner are left
        // as the layout defines them.
        EventConfigurationModel.AppConfigModel model = EventAppConfigManager.getInstance(mContext).getEventConfigurationModel().Configuration;
        if (model != null) {
            // Only UnitSystem 1 selects metric; any other value selects imperial.
            if (model.UnitSystem == 1) { // Metric
                ((RadioButton)view.findViewById(R.id.radio_metric)).setChecked(true);
            } else {
                ((RadioButton)view.findViewById(R.id.radio_imperial)).setChecked(true);
            }

            // The int array is boxed into a list so indexOf can find the spinner position of
            // DefaultLCID; an LCID that is not in the array gives -1.
            List<Integer> lcidList = new ArrayList<>();
            for (int lcid: lcidArray) {
                lcidList.add(lcid);
            }

            languageSpinner.setSelection(lcidList.indexOf(Integer.valueOf(model.DefaultLCID)));
        }
    }

    @Override
    public Toolbar getToolbar() {
        return null;
    }

    @Override
    public String getActionBarTitle() {
        // As in setDefaultUi, the event configuration may be absent; the title then has no name.
        EventConfigurationModel.AppConfigModel model = EventAppConfigManager.getInstance(mContext).getEventConfigurationModel().Configuration;
        // Fills the template's "welcome" and "eventname" placeholders.
        String welcome = StringFormatter.fromResource(mContext, R.string.onboarding_event_welcome_actionbar_title_template)
                .with("welcome", mContext.getString(R.string.onboarding_event_welcome_actionbar_title_1))
                .with("eventname", model != null ? model.Name : "")
                .toString();
        return welcome;
    }

    @Override
    public int getActionBarConfig() {
        return BaseActivity.ACTION_BAR_HIDDEN;
    }

    private void selectGender(final boolean isMale) {
        mApp.getSettings().setIsMan(isMale);
        // The gender value is sent as the string form of the Gender enum constant.
        AddProfileUpdateToList(UserProfileUpdate.UserProfileField.Gender, isMale ? "" + UserProfileUpdate.Gender.Male : "" + UserProfileUpdate.Gender.Female);
    }

    private void selectMeasurementUnit(final boolean isMetric) {
        mApp.getSettings().speedUnitIsMetric(isMetric);
        // PreferredUnit is coded "1" for metric and "2" for imperial, while SpeedKind below uses
        // "2" for pace and "1" for speed.
        AddProfileUpdateToList(UserProfileUpdate.UserProfileField.PreferredUnit, isMetric ? "1" : "2");
    }

    private void selectPaceOrSpeed(final boolean isPace) {
        mApp.getSettings().snelheidInPace(isPace);

        AddProfileUpdateToList(UserProfileUpdate.UserProfileField.SpeedKind, isPace ? "2" : "1");
    }

    /**
     * Removes every existing entry for the field and then appends the new one, so the list holds
     * each field's latest value. For example, choosing metric and then imperial leaves a single
     * PreferredUnit entry with "2".
     */
    private void AddProfileUpdateToList(final UserProfileUpdate.UserProfileField field, final String value) {
        Iterator<UserProfileUpdate> iterator = UserProfileUpdatesList.iterator();
        while (iterator.hasNext()) {
            UserProfileUpdate curr = iterator.next();
            if (curr.Field == field) {
                iterator.remove();
            }
        }

        UserProfileUpdatesList.add(new UserProfileUpdate(field, value));
    }

    /**
     * One listener serves all three radio groups. Each checked id belongs to a single button, so
     * at most one branch runs; an id that matches no button does nothing.
     */
    @Override
    public void onCheckedChanged(final RadioGroup group, final int checkedId) {
        if (checkedId == R.id.radio_metric) {
            selectMeasurementUnit(true);
        }

        if (checkedId == R.id.radio_imperial) {
            selectMeasurementUnit(false);
        }

        if (checkedId == R.id.radio_speed) {
            selectPaceOrSpeed(false);
        }

        if (checkedId == R.id.radio_pace) {
            selectPaceOrSpeed(true);
        }

        if (checkedId == R.id.radio_male) {
            selectGender(true);
        }

        if (checkedId == R.id.radio_female) {
            selectGender(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (updateUserProfileCall != null) {
            updateUserProfileCall.cancel();
        }
    }
}
