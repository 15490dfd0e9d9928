/*
 * Contract the training plan module uses to ask its host app for user identity, locale and API
 * settings, the current event and race, and the state of the login and bib-claim steps that gate
 * training plans. Besides the getters it has setters for those flow flags, methods returning the
 * login and workout activity classes, and one asynchronous check that reports through an
 * ApiCallback.
 */
package com.sybelix.trainingplans.interfaces;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import java.util.Locale;

import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.GenericModel;

public interface TrainingPlanConfigProvider {

    // constants
    int STANDARD_TRAINING_PLAN = 0;
    int CUSTOM_TRAINING_PLAN = 1;

    // utilities
    String getAppName();

    String getLCID();

    String getApiEndpoint();

    Locale getLocale();

    String getUserName();

    String getDeviceGuid();

    String getUserGuid();

    boolean isEventApp();

    boolean isLoggedIn();

    Integer getEventId();

    long getRaceDateMsUtc();

    int getRaceDistanceMeters();

    boolean enableSocialShares();

    boolean isLoginForTrainingPlans();

    void loginForTrainingPlans(boolean value);

    boolean userHasPlus();

    boolean isBibClaimed();

    boolean isBibClaimForTrainingPlansMandatory();

    boolean isBibClaimedForTrainingPlans();

    void setBibClaimedForTrainingPlans(boolean claimed);

    void setContinueToTrainingPlans(boolean continueToTrainingPlans);

    void setContinueToBibClaim(boolean continueToBibClaim);

    boolean shouldContinueToBibClaim();

    void startBibClaimForTrainingPlans(Context currentActivity);

    Class getLoginActivity();

    Class getWorkoutActivity();

    // api
    void canStartTrainingPlan(int trainingType, AppCompatActivity mainActivity, ApiCallback<GenericModel> callback);
}
