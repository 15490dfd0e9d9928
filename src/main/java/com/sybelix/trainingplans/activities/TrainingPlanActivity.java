package com.sybelix.trainingplans.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.fragments.trainingplanwizard.WizardAboutYouFragment;
import com.sybelix.trainingplans.fragments.trainingplanwizard.WizardBaseFragment;
import com.sybelix.trainingplans.interfaces.TrainingPlanConfigProvider;
import com.sybelix.trainingplans.models.TrainingPlanModel;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.activity.Inschrijving;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel;

import org.greenrobot.eventbus.EventBus;

/**
 * Entry of the training-plan module. Before the wizard shows, the host's gates are passed in
 * order: logged in (else the host's login opens and brings the user back), bib claimed when the
 * host makes it mandatory (else the host's bib claim opens over this screen), and the host allows
 * starting a plan. A training picked on the host's home tile (posted sticky) becomes the run's
 * training (its title and exercises) and opens the host's workout screen instead of the wizard.
 */
public class TrainingPlanActivity extends AppCompatActivity {

    private TrainingPlanConfigProvider mProvider;
    private final TrainingPlanModel mTrainingPlanModel = new TrainingPlanModel();
    private StatistiekenVoorGebruikerModel.InschrijvingSamenvatting mTraining;
    /** The purchase gate was asked; set once, so returning to the screen asks nothing again. */
    private boolean mStartRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProvider = (TrainingPlanConfigProvider) getApplication();
        setContentView(R.layout.training_plan_activity);

        mTraining = EventBus.getDefault().removeStickyEvent(StatistiekenVoorGebruikerModel.InschrijvingSamenvatting.class);
        if (savedInstanceState == null) {
            mProvider.setContinueToBibClaim(false);
        } else {
            // The wizard was shown before the activity was recreated.
            mStartRequested = getSupportFragmentManager().findFragmentById(R.id.training_plan_wizard_container) != null;
        }

        findViewById(R.id.training_plan_wizard_next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextStep();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkGates();
    }

    public TrainingPlanModel getTrainingPlanModel() {
        return mTrainingPlanModel;
    }

    private void checkGates() {
        if (mStartRequested || isFinishing()) {
            return;
        }
        if (!mProvider.isLoggedIn()) {
            // The host reopens training plans after a login made for them.
            mProvider.loginForTrainingPlans(true);
            startActivity(new Intent(this, mProvider.getLoginActivity()));
            finish();
            return;
        }
        mProvider.loginForTrainingPlans(false);

        if (mTraining != null) {
            Inschrijving training = new Inschrijving();
            training.Titel = mTraining.Titel;
            training.Oefeningen = mTraining.Oefeningen;
            ((BaseApplication) getApplication()).getRunData().setInschrijving(training);
            startActivity(new Intent(this, mProvider.getWorkoutActivity()));
            finish();
            return;
        }

        if (mProvider.isBibClaimForTrainingPlansMandatory() && !mProvider.isBibClaimed() && !mProvider.isBibClaimedForTrainingPlans()) {
            if (mProvider.shouldContinueToBibClaim()) {
                // Back from the bib claim without a claim: no plan.
                mProvider.setContinueToBibClaim(false);
                finish();
            } else {
                mProvider.setContinueToBibClaim(true);
                mProvider.startBibClaimForTrainingPlans(this);
            }
            return;
        }
        mProvider.setContinueToBibClaim(false);

        mStartRequested = true;
        mProvider.canStartTrainingPlan(TrainingPlanConfigProvider.STANDARD_TRAINING_PLAN, this, new ApiCallback<GenericModel>() {
            @Override
            public void onSuccess(GenericModel result) {
                if (result.IsOk) {
                    showFirstStep();
                } else {
                    if (result.ErrorMessage != null && !result.ErrorMessage.isEmpty()) {
                        Toast.makeText(TrainingPlanActivity.this, result.ErrorMessage, Toast.LENGTH_LONG).show();
                    }
                    finish();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                finish();
            }
        });
    }

    private void showFirstStep() {
        if (isFinishing() || getSupportFragmentManager().findFragmentById(R.id.training_plan_wizard_container) != null) {
            return;
        }
        getSupportFragmentManager().beginTransaction()
                .add(R.id.training_plan_wizard_container, new WizardAboutYouFragment())
                .commit();
    }

    /**
     * The about-you step is the wizard's only step: once its input is valid the wizard is done.
     */
    private void nextStep() {
        Fragment step = getSupportFragmentManager().findFragmentById(R.id.training_plan_wizard_container);
        if (step instanceof WizardBaseFragment && ((WizardBaseFragment) step).validateStep()) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
