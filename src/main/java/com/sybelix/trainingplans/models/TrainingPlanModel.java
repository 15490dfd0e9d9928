package com.sybelix.trainingplans.models;

/**
 * What the training-plan wizard collects. Each option stays null until its step sets it.
 */
public class TrainingPlanModel {
    public PlanOptions Options = new PlanOptions();

    public static class PlanOptions {
        public Integer PreviousRaceDistanceInM;
        public Integer PreviousRaceTimeInS;
        public Integer YearsTrainingExperience;
        /** 1 = male, 2 = female. */
        public Integer Gender;
        public Integer AgeInYears;
        public Integer WeightInKg;
    }
}
