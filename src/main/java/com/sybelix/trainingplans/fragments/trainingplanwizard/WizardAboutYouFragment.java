/*
 * Wizard step that collects the runner's previous race distance and time, years of running
 * experience, gender, age and weight. onCreateView fills each input from
 * mTrainingPlanModel.Options and then attaches listeners that write every change straight back
 * into that model, so the model, not the views, carries the answers between wizard steps. The race
 * time comes back from a picker dialog through onTimeChanged, and the gender radios report through
 * onCheckedChanged. validateInput only requires a race distance, and prefillUserData can overwrite
 * the age field from a stored birth date.
 */
package com.sybelix.trainingplans.fragments.trainingplanwizard;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.adapters.WizardPlanSpinnerAdapter;

import nl.jalnedex.core.util.LiveTrackingSettings;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.converters.SecondsToDisplay;
import nl.sybelix.common.ui.TimePickerWithSecondsDialog;
import nl.sybelix.common.ui.TimeWithSecondsPicker;

import org.joda.time.DateTime;
import org.joda.time.Years;

public class WizardAboutYouFragment extends WizardBaseFragment implements TimeWithSecondsPicker.TimeWatcher,
    CompoundButton.OnCheckedChangeListener {

  private TimePickerWithSecondsDialog mTimePickerDialog;
  private RadioGroup mRadioGroup;
  private RadioButton mButtonMale;
  private RadioButton mButtonFemale;
  private static final int MIN_AGE = 8;
  private static final int MAX_AGE = 120;
  private static final int MIN_WEIGHT = 30;
  private static final int MAX_WEIGHT = 200;

  private EditText  mAge;
  private EditText  mWeight;
  private TextView  mTimeText;

  public WizardAboutYouFragment() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.wizard_about_you_fragment, container, false);

    // This is read from the same array that gives the adapter its values, so spinner position i
    // maps to distancesInM[i] meters.
    final int[] distancesInM = getResources().getIntArray(R.array.training_plan_wizard_distances_meters);
    Spinner distanceSpinner = v.findViewById(R.id.training_plan_previous_distance_spinner);
    distanceSpinner.setAdapter(new WizardPlanSpinnerAdapter(getActivity(), getResources().getStringArray(R.array.training_plan_wizard_distances_text),
        getResources().getIntArray(R.array.training_plan_wizard_distances_meters)));


    // The loop has no break, so if a distance occurs twice the last matching position wins; a
    // stored distance that is not in the array leaves the spinner where it was.
    if(mTrainingPlanModel.Options.PreviousRaceDistanceInM != null) {
      for (int i = 0; i < distancesInM.length; i++) {
        if (distancesInM[i] == mTrainingPlanModel.Options.PreviousRaceDistanceInM) {
          distanceSpinner.setSelection(i);
        }
      }
    } else {
      distanceSpinner.setSelection(0);
    }

    // Each pick stores the meters at that position, not the position itself; picking position 2
    // stores distancesInM[2].
    distanceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        mTrainingPlanModel.Options.PreviousRaceDistanceInM = distancesInM[position];
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    //Time
    mTimeText = v.findViewById(R.id.training_plan_wizard_previous_time);
    // Only a positive stored time is shown; null and 0 both show the not-selected text, the same
    // rule onTimeChanged uses.
    if (mTrainingPlanModel.Options.PreviousRaceTimeInS != null && mTrainingPlanModel.Options.PreviousRaceTimeInS > 0) {
      mTimeText.setText(SecondsToDisplay.secondesToDisplay(mTrainingPlanModel.Options.PreviousRaceTimeInS, false));
    } else {
      mTimeText.setText(getString(R.string.training_plan_not_selected));
    }

    v.findViewById(R.id.wizard_about_you_previous_time_container).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The dialog is kept in a field because onTimeChanged reads the total seconds back from
        // it; it opens at the stored time, or at 0 when none is stored, and reports to this
        // fragment as its TimeWatcher.
        mTimePickerDialog = TimePickerWithSecondsDialog.newInstance(WizardAboutYouFragment.this,
            mTrainingPlanModel.Options.PreviousRaceTimeInS == null ? 0 : mTrainingPlanModel.Options.PreviousRaceTimeInS);
        mTimePickerDialog.show(getChildFragmentManager(), null);
      }
    });


    // How long have you been running spinner
    final TypedArray years = getResources().obtainTypedArray(R.array.years_running_experience_values);
    Spinner yearsExperienceSpinner = v.findViewById(R.id.training_plan_how_long_running_spinner);

    yearsExperienceSpinner.setAdapter(new WizardPlanSpinnerAdapter(getActivity(), getResources().getStringArray(R.array.years_running_experience),
        getResources().getIntArray(R.array.years_running_experience_values)));

    // A null experience is matched as 0, and getInt also falls back to 0, so a missing value
    // selects an entry whose value is 0 if there is one; as with distance, the last match wins.
    for(int i = 0; i < years.length(); i++) {
      if(years.getInt(i, 0) == (mTrainingPlanModel.Options.YearsTrainingExperience == null ? 0 : mTrainingPlanModel.Options.YearsTrainingExperience)) {
        yearsExperienceSpinner.setSelection(i);
      }
    }

    yearsExperienceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The TypedArray stays open for this listener, which turns the picked position back into
        // its years value.
        mTrainingPlanModel.Options.YearsTrainingExperience = years.getInt(position, 0);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    // Gender
    mRadioGroup = v.findViewById(R.id.training_plan_radio_group_gender);
    mButtonMale = v.findViewById(R.id.training_plan_radio_male);
    mButtonFemale = v.findViewById(R.id.training_plan_radio_female);

    // Gender is stored as 1 for male and 2 for female; any positive value other than 1 checks
    // female, and null or 0 leaves both radios unchecked.
    if(mTrainingPlanModel.Options.Gender != null && mTrainingPlanModel.Options.Gender > 0) {
      boolean genderMale = mTrainingPlanModel.Options.Gender == 1 ? true : false;
      mButtonMale.setChecked(genderMale);
      mButtonFemale.setChecked(!genderMale);
    }
    // Listeners are attached after the checks are restored, so restoring does not call
    // onCheckedChanged.
    mButtonMale.setOnCheckedChangeListener(this);
    mButtonFemale.setOnCheckedChangeListener(this);

    //Age
    mAge = v.findViewById(R.id.training_plan_age_number_picker);

    //Weight
    mWeight = v.findViewById(R.id.training_plan_weight_number_picker);

    // Null or 0 leaves the field empty instead of showing 0; weight follows the same rule below.
    if (mTrainingPlanModel.Options.AgeInYears != null && mTrainingPlanModel.Options.AgeInYears > 0) {
      mAge.setText(Integer.toString(mTrainingPlanModel.Options.AgeInYears));
    }

    if (mTrainingPlanModel.Options.WeightInKg != null && mTrainingPlanModel.Options.WeightInKg > 0) {
      mWeight.setText(Integer.toString(mTrainingPlanModel.Options.WeightInKg));
    }

    mAge.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // Clearing the field keeps the last stored age rather than resetting it; typing 4 and then
        // 2 stores 4 and then 42.
        if(!s.toString().isEmpty()) {
          mTrainingPlanModel.Options.AgeInYears = Integer.parseInt(mAge.getText().toString());
        }
      }
    });

    mWeight.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        if(!s.toString().isEmpty()) {
          mTrainingPlanModel.Options.WeightInKg = Integer.parseInt(mWeight.getText().toString());
        }
      }
    });

    // Reported each time the view is created, so coming back to this step reports the screen
    // again.
    AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_training_plan_wizard_about));
    return v;
  }

  @Override
  protected String validateInput() {
    // Only the distance is required; the method returns null when valid and the error text
    // otherwise.
    boolean isValid = mTrainingPlanModel.Options.PreviousRaceDistanceInM != null;
    if (!isValid) {
      return getString(R.string.training_plan_your_goal_fields_verification);
    }
    return null;
  }

  /**
   * The hours, minutes and seconds arguments are ignored; the total duration is read from the
   * picker in seconds.
   */
  @Override
  public void onTimeChanged(int hours, int minutes, int seconds) {
    mTrainingPlanModel.Options.PreviousRaceTimeInS = mTimePickerDialog.getTimePicker().getDuurInSecondes();
    // Same display rule as onCreateView: a total of 0 seconds shows the not-selected text instead
    // of a zero time.
    if(mTrainingPlanModel.Options.PreviousRaceTimeInS > 0) {
      mTimeText.setText(SecondsToDisplay.secondesToDisplay(mTrainingPlanModel.Options.PreviousRaceTimeInS, false));
    } else {
      mTimeText.setText(getString(R.string.training_plan_not_selected));
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Unchecking a radio also calls this, so only the newly checked one writes the model; 1 and 2
    // match how onCreateView reads Gender back.
    if(isChecked) {
      int id = buttonView.getId();
      if (id == R.id.training_plan_radio_male) {
        mTrainingPlanModel.Options.Gender = 1;
      } else if (id == R.id.training_plan_radio_female) {
        mTrainingPlanModel.Options.Gender = 2;
      }
    }
  }

  /**
   * Age counts full years, truncated. A birthday one day away still gives the lower age. Setting
   * the text fires the age watcher, so the model is updated too. Before the view exists, or
   * without a stored birth date (no bib claimed), nothing is filled.
   */
  @Override
  protected void prefillUserData() {
    DateTime birthDate = LiveTrackingSettings.getBirthDate(getActivity());
    if (birthDate == null) {
      return;
    }
    DateTime now = new DateTime(System.currentTimeMillis());
    Years age = Years.yearsBetween(birthDate, now);

    if(mAge != null) {
      mAge.setText(String.valueOf(age.getYears()));
    }
  }
}
