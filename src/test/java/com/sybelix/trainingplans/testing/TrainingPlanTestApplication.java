/*
 * Acts as the host application for training-plan tests and answers the TrainingPlanConfigProvider
 * questions with fixed values or with public fields that tests set. onCreate initialises the API
 * client with this object as both context and config provider, so module code that needs the
 * client depends on it having run. Bib claim and purchase outcomes come from bibClaimed and
 * planAllowed. startBibClaimForTrainingPlans opens nothing and only counts its calls in
 * bibClaimsStarted.
 */
package com.sybelix.trainingplans.testing;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.api.TrainingPlanApiClient;
import com.sybelix.trainingplans.interfaces.TrainingPlanConfigProvider;

import java.util.Locale;

import nl.jalnedex.core.testing.CoreTestApplication;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.GenericModel;

/**
 * A host of the training-plan module for tests: starts the API client as MmtApplication does;
 * its bib claim and purchase answers are set by the test.
 */
public class TrainingPlanTestApplication extends CoreTestApplication implements TrainingPlanConfigProvider {

    /** The login and the workout screens the host opens. */
    public static class LoginActivity extends Activity {
    }

    /**
     * An empty activity class that getWorkoutActivity returns.
     */
    public static class WorkoutActivity extends Activity {
    }

    /**
     * Read by isBibClaimed; tests set it before they build an activity.
     */
    public boolean bibClaimed;
    /**
     * Copied into IsOk of the result that canStartTrainingPlan hands back; it is true unless a
     * test turns it off.
     */
    public boolean planAllowed = true;
    /**
     * Incremented once per startBibClaimForTrainingPlans call, so a test can count claim attempts.
     */
    public int bibClaimsStarted;
    /**
     * These three private flags are changed and read only through their setter and getter pairs
     * below.
     */
    private boolean loginForTrainingPlans;
    private boolean bibClaimedForTrainingPlans;
    private boolean continueToBibClaim;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application passes itself twice, as the context and as the config provider.
        TrainingPlanApiClient.init(this, this);
        AnalyticsWrapper.init(this, 0, "");
    }

    @Override public String getAppName() { return "Test"; }
    @Override public String getLCID() { return "1033"; }
    /**
     * The endpoint is read from the module's api_host string resource.
     */
    @Override public String getApiEndpoint() { return getString(R.string.api_host); }
    @Override public Locale getLocale() { return Locale.ENGLISH; }
    @Override public boolean isEventApp() { return true; }
    @Override public Integer getEventId() { return 1; }
    @Override public long getRaceDateMsUtc() { return -1; }
    @Override public int getRaceDistanceMeters() { return -1; }
    @Override public boolean enableSocialShares() { return false; }
    @Override public boolean isLoginForTrainingPlans() { return loginForTrainingPlans; }
    @Override public void loginForTrainingPlans(boolean value) { loginForTrainingPlans = value; }
    @Override public boolean userHasPlus() { return false; }
    @Override public boolean isBibClaimed() { return bibClaimed; }
    @Override public boolean isBibClaimForTrainingPlansMandatory() { return true; }
    @Override public boolean isBibClaimedForTrainingPlans() { return bibClaimedForTrainingPlans; }
    @Override public void setBibClaimedForTrainingPlans(boolean claimed) { bibClaimedForTrainingPlans = claimed; }
    /**
     * The value is ignored and nothing is stored.
     */
    @Override public void setContinueToTrainingPlans(boolean continueToTrainingPlans) { }
    @Override public void setContinueToBibClaim(boolean value) { continueToBibClaim = value; }
    @Override public boolean shouldContinueToBibClaim() { return continueToBibClaim; }
    @Override public void startBibClaimForTrainingPlans(Context currentActivity) { bibClaimsStarted++; }
    @Override public Class getLoginActivity() { return LoginActivity.class; }
    @Override public Class getWorkoutActivity() { return WorkoutActivity.class; }

    @Override
    public void canStartTrainingPlan(int trainingType, AppCompatActivity mainActivity, ApiCallback<GenericModel> callback) {
        GenericModel result = new GenericModel();
        result.IsOk = planAllowed;
        // The callback runs synchronously, before canStartTrainingPlan returns, with no network
        // call.
        callback.onSuccess(result);
    }
}
