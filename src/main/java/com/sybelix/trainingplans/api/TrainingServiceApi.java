package com.sybelix.trainingplans.api;

import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.SchemaDetailsModel;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel;

import retrofit2.Call;

/**
 * Static wrappers of the training-plan API: start the call with the callback and return it, so
 * the caller can cancel it.
 */
public class TrainingServiceApi {

    private TrainingServiceApi() {
    }

    /**
     * The plan of the signed-in user.
     */
    public static Call<SchemaDetailsModel> getMijnSchema(ApiCallback<SchemaDetailsModel> callback) {
        Call<SchemaDetailsModel> call = TrainingPlanApiClient.getTrainingService().getMijnSchema();
        call.enqueue(callback);
        return call;
    }

    /**
     * The dated trainings of the signed-in user's plan.
     */
    public static Call<StatistiekenVoorGebruikerModel> getMijnTrainingen(ApiCallback<StatistiekenVoorGebruikerModel> callback) {
        Call<StatistiekenVoorGebruikerModel> call = TrainingPlanApiClient.getTrainingService().getMijnTrainingen();
        call.enqueue(callback);
        return call;
    }
}
