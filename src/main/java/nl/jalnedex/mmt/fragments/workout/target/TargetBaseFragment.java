package nl.jalnedex.mmt.fragments.workout.target;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.activity.ActivitySubscriptionManager;
import nl.jalnedex.core.activity.IntervalBucket;
import nl.jalnedex.core.interfaces.ActivityActivityListener;
import nl.jalnedex.mmt.MmtApplication;

/**
 * A panel of the workout screen that follows the run towards its target. While its view exists it
 * hears the run's events: prepareTraining when the view is made and when the run starts, and
 * updatePossibleTrainingPlanWorkout plus updateTarget with every refresh (each second).
 */
public abstract class TargetBaseFragment extends Fragment implements ActivityActivityListener {

    protected MmtApplication mApp;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = getActivity();
        if (activity != null) {
            mApp = (MmtApplication) activity.getApplication();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ActivitySubscriptionManager.getInstance().subscribe(this);
        prepareTraining();
    }

    @Override
    public void onDestroyView() {
        ActivitySubscriptionManager.getInstance().unsubscribe(this);
        super.onDestroyView();
    }

    /** Shows the state of the run's training (exercises) as it is now. */
    @Override
    public abstract void prepareTraining();

    /** Follows the exercises of a training plan workout, if the run has them. */
    public abstract void updatePossibleTrainingPlanWorkout();

    /** Follows the run's own target. */
    public abstract void updateTarget();

    @Override
    public void updateDisplay() {
        updatePossibleTrainingPlanWorkout();
        updateTarget();
    }

    @Override
    public void updateGpsSignal(BaseApplication app) {
    }

    @Override
    public void onStatusMessageChanged() {
    }

    @Override
    public void onSignalReceived(Location location) {
    }

    @Override
    public void locationChanged(Location location) {
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void updateLiveTab() {
    }

    @Override
    public void pushTestData(Activity activity, String sessionDefinitionName) {
    }

    @Override
    public void clearAndRemoveAllSessionData() {
    }

    @Override
    public void createMapPin(IntervalBucket bucket) {
    }
}
