package com.sybelix.trainingplans.api;

import nl.sybelix.common.api.models.SchemaDetailsModel;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The training-plan API. The user is the one TrainingPlanApiClient adds to every request.
 */
public interface TrainingService {

    // Returns: SchemaDetailsModel, Schema null when the user has no plan
    @GET("trainingplans/mijnschema")
    Call<SchemaDetailsModel> getMijnSchema();

    // Returns: StatistiekenVoorGebruikerModel, the dated trainings of the user's plan
    @GET("trainingplans/mijntrainingen")
    Call<StatistiekenVoorGebruikerModel> getMijnTrainingen();
}
