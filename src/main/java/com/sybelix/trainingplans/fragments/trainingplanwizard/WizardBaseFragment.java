package com.sybelix.trainingplans.fragments.trainingplanwizard;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.sybelix.trainingplans.activities.TrainingPlanActivity;
import com.sybelix.trainingplans.models.TrainingPlanModel;

/**
 * A step of the training-plan wizard hosted by TrainingPlanActivity. The step reads and writes the
 * host's model, which is set before onCreateView runs.
 */
public abstract class WizardBaseFragment extends Fragment {

  protected TrainingPlanModel mTrainingPlanModel;
  private boolean mPrefilled;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    mTrainingPlanModel = ((TrainingPlanActivity) context).getTrainingPlanModel();
  }

  /**
   * The user's known data is filled in once, the first time the step's view exists, so a later
   * view of the same step keeps what the user changed.
   */
  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    if (!mPrefilled && savedInstanceState == null) {
      mPrefilled = true;
      prefillUserData();
    }
  }

  /**
   * Shows the step's message when its input is not valid.
   *
   * @return true when the wizard may go on
   */
  public boolean validateStep() {
    String message = validateInput();
    if (message != null) {
      new AlertDialog.Builder(getActivity())
          .setMessage(message)
          .setPositiveButton(android.R.string.ok, null)
          .show();
      return false;
    }
    return true;
  }

  /**
   * @return null when the step's input is valid, otherwise the message for the user
   */
  protected abstract String validateInput();

  /**
   * Fills the step with what is already known of the user.
   */
  protected abstract void prefillUserData();
}
