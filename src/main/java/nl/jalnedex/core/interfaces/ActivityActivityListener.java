/*
 * Callbacks for views that show the workout being recorded. ActivityMapView implements them and
 * subscribes through ActivitySubscriptionManager, whose methods of the same names
 * ActivityViewModel calls on ticks, fixes, state changes and finished splits.
 */
package nl.jalnedex.core.interfaces;

import android.app.Activity;
import android.location.Location;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.activity.IntervalBucket;

/**
 * What the screens of a workout being recorded are told about it.
 */
public interface ActivityActivityListener {

    void updateGpsSignal(BaseApplication app);

    void updateDisplay();

    void onStatusMessageChanged();

    void onSignalReceived(Location location);

    void locationChanged(Location location);

    void resume();

    void pause();

    void updateLiveTab();

    void pushTestData(Activity activity, String sessionDefinitionName);

    void clearAndRemoveAllSessionData();

    void prepareTraining();

    void createMapPin(IntervalBucket bucket);
}
