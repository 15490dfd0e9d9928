/*
 * First step of race onboarding: collects a start number, or a family name when the event has no
 * bibs, together with a birth date. Both are prefilled from LiveTrackingSettings. When the user
 * presses next, they are sent with the event id to connectBib. An OK response saves the values and
 * the race id, passes the external id to the onboarding listener and moves on to
 * GPSPermissionFragment. A rejected response or a failed call shows an error in the form. mApp,
 * mContext and the two listeners are inherited fields.
 */
package nl.jalnedex.mmt.fragments.raceonboarding;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.jalnedex.core.util.LiveTrackingSettings;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.api.TrackMeServiceApi;
import nl.jalnedex.mmt.api.models.BibConnectModel;
import nl.jalnedex.mmt.fragments.raceonboarding.base.RaceOnBoardingBaseFragment;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;
import nl.sybelix.common.util.StringUtil;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import retrofit2.Call;

public class BibNumberFragment extends RaceOnBoardingBaseFragment {

    /**
     * Argument key; onCreateView reads it with a default of true when the key is missing.
     */
    public static final String ARG_ARE_BIBS_AVAILABLE = "areBibAvailable";
    /**
     * Set from the settings or the date picker; null means no date has been chosen, which blocks
     * the next step.
     */
    public DateTime mDateOfBirth;

    /**
     * Holds the current field text, or null when the field is empty.
     */
    private String mBibTag;
    private EditText mDateOfBirthEditText;
    private EditText mBibEditText;
    private TextView mBibFormErrorTextView;
    private LinearLayout mFormContainer;
    private LinearLayout mLoadingContainer;

    private Button mNextButton;
    /**
     * Kept so onStop can cancel a connect request that is still running.
     */
    private Call<BibConnectModel> connectBibCall;

    boolean areBibsAvailable;
    private DateTimeFormatter fmt;

    public static BibNumberFragment newInstance(boolean areBibsAvailable) {
        BibNumberFragment fragment = new BibNumberFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_ARE_BIBS_AVAILABLE, areBibsAvailable);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.race_onboarding_bib_fragment, null);
        // ISO date format, such as 1988-01-01, used only for the text shown in the date field.
        fmt = ISODateTimeFormat.date().withLocale(mApp.getLocale());

        mFormContainer = v.findViewById(R.id.race_onboarding_bib_form_layout);
        mLoadingContainer = v.findViewById(R.id.race_onboarding_bib_loading_layout);
        mDateOfBirthEditText = v.findViewById(R.id.race_onboarding_dob_input);
        mBibEditText = v.findViewById(R.id.race_onboarding_bib_number_input);

        Bundle args = getArguments();
        if (args != null) {
            areBibsAvailable = args.getBoolean(ARG_ARE_BIBS_AVAILABLE, true);
            // Without bibs, the same field asks for a family name, and its text is still sent as
            // mBibTag. The TextInputLayout holds the field in an inner frame.
            if (!areBibsAvailable) {
                ((TextInputLayout)mBibEditText.getParent().getParent()).setHint(getString(R.string.onboarding_bibnumber_enterfamilyname));
            }
        }

        mBibFormErrorTextView = v.findViewById(R.id.race_onboarding_form_error_textview);
        mNextButton = v.findViewById(R.id.race_onboarding_bib_next_button);
        // Marks this screen as step 1 of race onboarding.
        setStep(1);
        setToolbar(v.findViewById(R.id.race_onboarding_toolbar));
        setupScreenForBibRegistration();

        AnalyticsWrapper.reportStartScreen("Bib claim - number");

        return v;
    }

    private void showLoading(boolean showLoading) {
        if (showLoading) {
            mFormContainer.setVisibility(View.INVISIBLE);
            mLoadingContainer.setVisibility(View.VISIBLE);
        } else {
            mLoadingContainer.setVisibility(View.GONE);
            mFormContainer.setVisibility(View.VISIBLE);
        }
    }

    private void setupScreenForBibRegistration() {
        // Runs before the text watcher is attached, so prefilling the field does not trigger it;
        // mBibTag is already set directly from the settings.
        tryPrefillFromSettings();

        // Opening the picker on focus covers the first tap on the field, and the click listener
        // below covers later taps while the field keeps focus.
        mDateOfBirthEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showDatePickerDialog();
                }
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryGoToNextScreen();
                AnalyticsWrapper.sendButtonPressEvent("bib_claim_number_click_on_next");

            }
        });

        mDateOfBirthEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });


        mBibEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An emptied field clears mBibTag, so next asks for a bib again.
                mBibTag = StringUtil.isNotNullOrEmpty(s.toString()) ? s.toString() : null;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    private void tryPrefillFromSettings() {
        mBibTag = LiveTrackingSettings.getBibTag(mContext);
        mDateOfBirth = LiveTrackingSettings.getBirthDate(mContext);

        if (mBibTag != null) {
            mBibEditText.setText(mBibTag);
        }

        if (mDateOfBirth != null) {
            mDateOfBirthEditText.setText(mDateOfBirth.toString(fmt));
        }
    }

    @Override
    public void tryGoToNextScreen() {
        // The birth date is checked first. If both values are missing, only the birthday error is
        // shown.
        if (mDateOfBirth == null) {
            showFormError(getString(R.string.race_onboarding_error_enter_birthday));
        } else if (mBibTag == null) {
            showFormError(getString(R.string.race_onboarding_error_enter_bib));
        } else {
            showLoading(true);
            // The birth date is sent as year-month-day, for example 1988-01-01, and the bib text
            // may be a family name when bibs are unavailable.
            connectBibCall = TrackMeServiceApi.connectBib(mApp.getEventId(), mBibTag, mDateOfBirth.toString(ISODateTimeFormat.yearMonthDay()), false, new ApiCallback<BibConnectModel>() {
                @Override
                public void onSuccess( BibConnectModel bibConnectModel) {
                    if (bibConnectModel.IsOk) {
                        // The values are saved only after the server accepts them, so the next
                        // prefill shows the accepted pair.
                        LiveTrackingSettings.saveBibTag(getContext(), mBibTag);
                        LiveTrackingSettings.saveBirthDate(getActivity(), mDateOfBirth);
                        LiveTrackingSettings.saveParticipantRaceId(getContext(), bibConnectModel.RaceId);

                        Registration registration = new Registration();
                        registration.ExternalId = bibConnectModel.ExternalId;
                        registration.EventId = 0;

                        mRaceOnboardingListener.setExternalId(registration);
                        mFragmentListener.replaceFragment(R.id.race_onboarding_container, new GPSPermissionFragment(),
                                R.anim.fragment_slide_in_from_right,
                                R.anim.fragment_slide_out_left,
                                R.anim.fragment_slide_in_from_left,
                                R.anim.fragment_slide_out_right,
                                true);
                    } else {
                        showLoading(false);
                        // The status message depends on areBibsAvailable, so a rejection is worded
                        // for a bib or for a family name.
                        showFormError(bibConnectModel.getStatusString(getActivity(), areBibsAvailable));
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    // showFormError also hides the loading view, so the form comes back after a
                    // failed call.
                    showFormError(error.getMessage());
                }
            });
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // Stops a connect request that is still running, so its callback does not run after the
        // screen is stopped.
        if (connectBibCall != null) {
            connectBibCall.cancel();
        }
    }

    private void showFormError(String errorMessage) {
        // Restores the form, because this can be called while the loading view is showing.
        mLoadingContainer.setVisibility(View.GONE);
        mFormContainer.setVisibility(View.VISIBLE);
        mBibFormErrorTextView.setVisibility(View.VISIBLE);
        mBibFormErrorTextView.setText(errorMessage);
    }

    /**
     * The picker uses zero-based months and Joda uses one-based months, hence the +1 and -1
     * conversions. For example, picking March gives monthOfYear 2, which is stored as 3. Without a
     * date, the picker opens at 1 January 1988.
     */
    private void showDatePickerDialog() {
        if (mDateOfBirth == null) {
            new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // Starts from the current instant and replaces only the date fields, so the
                    // time of day is kept; both the display format and the sent format use the
                    // date alone.
                    mDateOfBirth = new DateTime().withYear(year).withMonthOfYear(monthOfYear + 1).withDayOfMonth(dayOfMonth);
                    mDateOfBirthEditText.setText(mDateOfBirth.toString(fmt));
                }
            }, 1988, 0, 1).show();
        } else {
            new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    mDateOfBirth = new DateTime().withYear(year).withMonthOfYear(monthOfYear + 1).withDayOfMonth(dayOfMonth);
                    mDateOfBirthEditText.setText(mDateOfBirth.toString(fmt));
                }
            }, mDateOfBirth.getYear(), mDateOfBirth.getMonthOfYear() - 1, mDateOfBirth.getDayOfMonth()).show();
        }
    }
}
