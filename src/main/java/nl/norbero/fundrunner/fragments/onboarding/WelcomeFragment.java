/*
 * Runs the onboarding welcome screen, where the user must accept the terms and pick a birth date,
 * and may also choose a gender, a newsletter option and notifications. The gender, newsletter and
 * birth date listeners each queue a pending profile change in UserProfileUpdatesList, with at most
 * one entry per field. The accept button checks the terms checkbox and the date, sends the queued
 * list through AccountServiceApi.UpdateUserProfile, and in either callback tells the host's
 * LoginListener that setup is finished. The notifications checkbox writes straight to
 * NotificationManager and never goes into the list.
 */
package nl.norbero.fundrunner.fragments.onboarding;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import nl.norbero.fundrunner.FundrunnerApp;
import nl.norbero.fundrunner.NotificationManager;
import nl.norbero.fundrunner.R;
import nl.norbero.fundrunner.activities.BaseActivity;
import nl.norbero.fundrunner.plugin.fragments.BaseFragment;
import nl.jalnedex.core.api.service.AccountServiceApi;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.api.models.UserProfileUpdate;
import nl.sybelix.common.interfaces.LoginListener;

public class WelcomeFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    private static final String TAG = "WelcomeFragment";
    private FundrunnerApp mApp;
    private Context mContext;
    private CheckBox checkboxTerms;
    private ProgressBar welcomeProgressBar;

    private DatePickerDialog mDatePickerDialog;
    private TextView mDateText;
    private CheckBox mCheckboxNieuwsbrief;

    /**
     * Pending profile changes sent on accept; because AddProfileUpdateToList replaces entries per
     * field, the list only grows to the number of distinct fields the user touched.
     */
    private List<UserProfileUpdate> UserProfileUpdatesList = new ArrayList<>();

    private LoginListener mLoginListener = null;

    @Override
    public void onAttach (Activity activity){
        super.onAttach(activity);
        // The host activity must implement LoginListener, or this cast throws ClassCastException
        // as soon as the fragment attaches.
        mLoginListener = (LoginListener)activity;
        // The application must be a FundrunnerApp; selectGender relies on mApp for its settings.
        mApp = (FundrunnerApp)activity.getApplication();
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_welcome, container, false);
        mDateText = view.findViewById(R.id.textBirthDaySelect);
        // This listener reads checkboxTerms and welcomeProgressBar, which are assigned further
        // down; that works because clicks can only arrive after onCreateView has returned.
        view.findViewById(R.id.accept_terms_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.accept_terms_button) {
                    if (!checkboxTerms.isChecked()) {
                        Toast.makeText(mContext, R.string.onboarding_welcome_terms_required, Toast.LENGTH_SHORT).show();
                    }
                    else if (mDateText.getText().toString().equals(getString(R.string.fundrunner_onboarding_birthday_select))){
                        // Reached while the date label still shows the placeholder prompt, meaning
                        // no date has been picked yet.
                        Toast.makeText(getActivity(),"Vul svp je geboortedatum in",Toast.LENGTH_SHORT).show();
                    }
                    else{
                        // Disabling the button blocks a second submit while the request runs;
                        // neither callback enables it again, since setup ends either way.
                        v.setEnabled(false);
                        welcomeProgressBar.setVisibility(View.VISIBLE);
                        // Sends whatever has been queued; if gender and newsletter were never
                        // touched, only the birth date entry is in the list.
                        AccountServiceApi.UpdateUserProfile(UserProfileUpdatesList, new ApiCallback<GenericModel>() {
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
                                // A failed upload is only logged; setup still finishes just as on
                                // success.
                                mLoginListener.onSetupFinished();
                            }
                        });
                    }
                }
            }
        });

        welcomeProgressBar = view.findViewById(R.id.onboarding_welcome_progressbar);
        checkboxTerms = view.findViewById(R.id.checkbox_terms_privacy);
        mCheckboxNieuwsbrief = view.findViewById(R.id.checkbox_nieuwsbrief);

        mCheckboxNieuwsbrief.setOnCheckedChangeListener( new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The value is "true" or "false"; if the checkbox is never toggled, no newsletter
                // entry is queued at all.
                AddProfileUpdateToList(UserProfileUpdate.UserProfileField.ReceiveNewsLetter,  ""+isChecked);
            }
        });
        //make terms text clickable
        TextView clickableTermsText = view.findViewById(R.id.checkbox_terms_privacy_text);
        clickableTermsText.setMovementMethod(LinkMovementMethod.getInstance());

        mDateText.setOnClickListener(this);

        RadioGroup genderRadioGroup = view.findViewById(R.id.radio_group_gender);
        genderRadioGroup.setOnCheckedChangeListener(this);

        CheckBox checkBoxNotifications = view.findViewById(R.id.checkbox_notifications);
        // Checked before the listener is attached, so this call does not fire it; the next line
        // makes the stored setting match the box.
        checkBoxNotifications.setChecked(true);

        NotificationManager.setNotificationsEnabled(getActivity(), true);
        checkBoxNotifications.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                NotificationManager.setNotificationsEnabled(getActivity(), isChecked);
            }
        });


        return view;
    }

    @Override
    public String getActionBarTitle() {
        // Empty because this screen asks for the action bar to be hidden.
        return "";
    }

    @Override
    public int getActionBarConfig() {
        return BaseActivity.ACTION_BAR_HIDDEN;
    }

    private void selectGender(boolean isMan) {
        // Gender is kept in local app settings as well as being queued for the server.
        mApp.getSettings().setIsMan(isMan);
        AddProfileUpdateToList(UserProfileUpdate.UserProfileField.Gender, isMan ? ""+ UserProfileUpdate.Gender.Male : ""+UserProfileUpdate.Gender.Female);
    }

    /**
     * Drops any queued update for the same field, then appends the new value, so the latest choice
     * wins. Example: newsletter toggled on then off leaves one ReceiveNewsLetter entry holding
     * "false". Removal goes through the iterator so the list can change during the loop without a
     * ConcurrentModificationException.
     */
    private void AddProfileUpdateToList(UserProfileUpdate.UserProfileField userProfileField, String value)
    {
        Iterator<UserProfileUpdate> itr = UserProfileUpdatesList.iterator();
        while (itr.hasNext())
        {
            UserProfileUpdate curr = itr.next();
            if (curr.Field == userProfileField) {
                itr.remove();
            }
        }
        UserProfileUpdatesList.add(new UserProfileUpdate(userProfileField, value));
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any other id is ignored, so clearing the group changes neither the settings nor the
        // queued gender.
        if (checkedId == R.id.radio_male) {
            selectGender(true);
        }
        if (checkedId == R.id.radio_female) {
            selectGender(false);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.textBirthDaySelect) {
            // The dialog is built on the first tap and reused, so its maximum date stays fixed at
            // the time of that first tap.
            if (mDatePickerDialog == null) {
                mDatePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        String dayString;
                        String monthString;
                        // DatePicker months are zero-based; adding one gives the calendar month
                        // used in both strings.
                        month++;
                        if (day < 10) {
                            dayString = "0" + day;
                        } else {
                            dayString = Integer.toString(day);
                        }
                        if (month < 10) {
                            monthString = "0" + month;
                        } else {
                            monthString = Integer.toString(month);
                        }
                        // Example: year 1990, month 0, day 5 becomes "05-01-1990" on screen after
                        // padding.
                        String dateString = dayString + "-" + monthString + "-" + year;
                        mDateText.setText(dateString);

                        // Year-month-day order reuses the same padded parts, so the example above
                        // is queued as "1990-01-05".
                        String dateStringISO = year + "-" + monthString + "-" + dayString;
                        Log.i(TAG, "Sending date string: " + dateStringISO);
                        // Picking another date replaces the previously queued birth date.
                        AddProfileUpdateToList(UserProfileUpdate.UserProfileField.BirthDate, dateStringISO);
                    }
                }, 1990, 1, 1); //month is zero-indexed in DatePickerDialog

                //no birth dates in the future
                long maxDateInMillis = new Date().getTime();
                mDatePickerDialog.getDatePicker().setMaxDate(maxDateInMillis);
            }
            mDatePickerDialog.show();
        }
    }
}
