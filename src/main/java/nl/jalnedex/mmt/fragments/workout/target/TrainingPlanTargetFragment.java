/*
 * Shows the training plan's current exercise during a workout: its description, its number out of
 * the total, a circular progress bar and the time left. prepareTraining sets the start state from
 * the application's RunData. Once a run is running or paused, it hands over to
 * updatePossibleTrainingPlanWorkout. That method picks the exercise from running time plus a
 * correction offset. It starts the audio coach when the exercise number changes, and stops it when
 * the exercise ends, using previousOefeningNumber and isTrainingVoltooid kept in RunData.
 * onCreateView must bind the views before either method runs.
 */
package nl.jalnedex.mmt.fragments.workout.target;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.core.activity.DataPointSafe;
import nl.jalnedex.core.activity.InschrijvingOefening;
import nl.jalnedex.core.activity.IntervalBucket;
import nl.jalnedex.core.activity.RunData;
import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.mmt.R;
import nl.sybelix.common.ui.CircularProgressBar;

public class TrainingPlanTargetFragment extends TargetBaseFragment {

    protected TextView textOefening;
    private TextView textOefeningCounter;
    private CircularProgressBar progressOefening;
    protected ProgressBar progressTarget;
    private TextView mTimerText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.workout_target_training_plan_layout, container, false);

        textOefeningCounter = v.findViewById(R.id.lblOefeningCounter);
        progressOefening = v.findViewById(R.id.barOefening);
        textOefening = v.findViewById(R.id.lblOefening);
        mTimerText = v.findViewById(R.id.workout_target_training_plan_timer);
        return v;
    }

    @Override
    public void prepareTraining() {
        // Needs an enrolment with exercises; a stopped run with an enrolment but no exercises only
        // shows the enrolment title.
        if ((mApp.getRunData().hasInschrijving() && mApp.getRunData().getInschrijving().hasOefeningen())) {
            // Set intitial state of the widget
            ArrayList<InschrijvingOefening> oefeningen = mApp.getRunData().getInschrijving().Oefeningen;
            InschrijvingOefening oefening = oefeningen.get(0);

            textOefening.setText(oefening.Titel);

            // Before the run starts, the first exercise is shown as 1 of the total with empty
            // progress; a running or paused run is placed at its current exercise instead.
            if (!mApp.getRunData().isRunning() && !mApp.getRunData().isPaused()) {
                textOefeningCounter.setText("1 / " + oefeningen.size());
                progressOefening.setProgress(0.0F);
            } else {
                updatePossibleTrainingPlanWorkout();
            }

        } else if (mApp.getRunData().hasInschrijving() && mApp.getRunData().isStopped()) {
            textOefening.setText(mApp.getRunData().getInschrijving().Titel);
        }
    }

    public void updateTarget() {
    }

    @Override
    public void updatePossibleTrainingPlanWorkout() {
        RunData runData = mApp.getRunData();
        long runningSeconds = runData.getRunningTime();
        Log.d(TrainingPlanTargetFragment.class.getSimpleName(), "updatePossibleTrainingPlanWorkout()");
        if (runData.hasInschrijving() && runData.getInschrijving().hasOefeningen()) {
            ArrayList<InschrijvingOefening> oefeningen = runData.getInschrijving().Oefeningen;
            // Kept when even the first exercise starts after the current time, with no staying 1.
            InschrijvingOefening oefening = oefeningen.get(0);
            // Find the last exercise that has started, using the running time plus the correction offset
            int no = 1;
            // Exercises must be sorted by start time, since the loop stops at the first one not
            // yet started. With starts 0, 60 and 180 and offset plus running time 100, it picks
            // the second and no becomes 2.
            for (int i = 0; i < oefeningen.size(); i++) {
                if (oefeningen.get(i).StartTijdInSecondes <= runData.oefeningCorrectieOffsetTime + runningSeconds) {
                    oefening = oefeningen.get(i);
                    no = i + 1;
                } else {
                    break;
                }
            }
            if (runData.oefeningCorrectieOffsetTime + runningSeconds < oefening.StartTijdInSecondes + oefening.DuurInSecondes) {
                // The coach is told only when the exercise number changes, not on every refresh.
                if (no != runData.previousOefeningNumber) {
                    if (runData.isRunning()) {
                        IntervalBucket bucket = null;
                        List<IntervalBucket> oefeningenState = DataPointSafe.getOefeningen();
                        // Reads the entry at index no - 2, so exercise 2 reads index 0; exercise
                        // 1, or a list that is too short, passes a null bucket.
                        if (no - 2 >= 0 && oefeningenState.size() > no - 2) {
                            Log.i("JalneDex", "Getting state for oefening at index " + (no - 2));
                            bucket = oefeningenState.get(no - 2);
                        }

                        mApp.getAudioCoach().startBezigheid(oefening.DuurInSecondes, oefening.Intensiteit, oefening.Type, no, oefeningen.size(), bucket);
                    }
                    // Stored even when not running, so an exercise reached while paused is not
                    // announced after resuming.
                    runData.previousOefeningNumber = no;
                }
                showOefeningProgress(runData.oefeningCorrectieOffsetTime + runningSeconds, oefening);
                textOefening.setText(RunDataFormatter.secondesToDisplay(oefening.DuurInSecondes, false) + " " + oefening.oefeningForDisplay(mApp).toLowerCase());
                textOefeningCounter.setText("" + no + " / " + oefeningen.size());
                // Time left: a 120-second exercise started at 60 shows 120 - (100 - 60) = 80
                // seconds at time 100.
                mTimerText.setText(RunDataFormatter.secondesToDisplay(oefening.DuurInSecondes - ((runData.oefeningCorrectieOffsetTime + runningSeconds) - oefening.StartTijdInSecondes), false));
            } else {
                // Reached once the time passes the end of the chosen exercise; the flag makes
                // stopping the coach happen only once.
                if (runData.isRunning() && !runData.isTrainingVoltooid) {
                    showOefeningProgress(runData.oefeningCorrectieOffsetTime + runningSeconds, oefening);
                    mApp.getAudioCoach().stopTraining();
                    runData.isTrainingVoltooid = true;
                    textOefeningCounter.setText("" + oefeningen.size() + " / " + oefeningen.size());
                } else if (runData.isTrainingVoltooid) {
                    Log.wtf("TrainingPlanTargetFragment", "Training voltooid");
                }
            }
        }
    }

    public void showOefeningProgress(long currentRunningTime, InschrijvingOefening oefening) {
        Log.d("showOefeningProgress", "current time = " + String.valueOf(currentRunningTime));
        if (progressOefening != null) {
            progressOefening.setMax(oefening.DuurInSecondes);
            // Seconds into the exercise, against its duration as maximum, e.g. 40 of 120.
            int offsetValue = (int) (currentRunningTime - oefening.StartTijdInSecondes);
            progressOefening.setProgress(offsetValue);
        }
    }
}
