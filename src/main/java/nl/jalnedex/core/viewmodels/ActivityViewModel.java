package nl.jalnedex.core.viewmodels;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import java.text.DecimalFormat;

import nl.jalnedex.bindroid.commands.Command;
import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.GpsLocationManager;
import nl.jalnedex.core.activity.ActivitySubscriptionManager;
import nl.jalnedex.core.activity.IntervalBucket;
import nl.jalnedex.core.activity.IntervalCalculator;
import nl.jalnedex.core.activity.PermissionsManager;
import nl.jalnedex.core.activity.RunData;
import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.core.interfaces.LocationUpdateListener;

/**
 * Records a workout: starts, pauses, continues and stops the run in the app's RunData, feeds it
 * the GPS fixes, ticks every second and keeps mDataViewModel (time, distance, speed, which panel
 * and button texts show) up to date for the screens bound to it. One instance for the app: the
 * run goes on while its screens come and go. A run that stands still for a while pauses itself
 * and goes on when it moves again.
 */
public class ActivityViewModel extends BaseViewModel implements LocationUpdateListener, IntervalCalculator.IntervalListener {
    private static final long TICK_MS = 1000;
    /** Standing within this many metres ... */
    private static final float STILSTAND_STRAAL = 10f;
    /** ... for this long pauses the run by itself. */
    private static final long STILSTAND_MS = 15000;

    private static ActivityViewModel sInstance;

    public final ActivityDataViewModel mDataViewModel = new ActivityDataViewModel();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private RunData mRunData;
    private boolean mTimerLoopt;
    private boolean mHeeftFix;
    private Location mStilstandLocatie;
    private long mLaatsteBeweging;

    private Command mStartCommand;
    private Command mStopCommand;
    private Command mPauseCommand;
    private Command mSearchGpsCommand;
    private Command mEnableGpsCommand;
    private Command mTimerTickCommand;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (!mTimerLoopt) return;
            tick();
            mHandler.postDelayed(this, TICK_MS);
        }
    };

    public static synchronized ActivityViewModel getInstance() {
        if (sInstance == null) {
            sInstance = new ActivityViewModel();
        }
        return sInstance;
    }

    /**
     * Gets ready for the screen it is attached to: the run data, the split interval of the
     * settings (for a run not started yet), the GPS and the timer.
     */
    public void create() {
        mRunData = mApp.getRunData();
        IntervalCalculator calculator = mRunData.getIntervalCalculator();
        if (!mRunData.hasStarted()) {
            calculator.setFromSetting(mApp.getSettings().getAudioCoachInterval());
        }
        calculator.setIntervalListener(this);
        startGps();
        startTimer();
        updateDisplay();
    }

    /**
     * The screen is gone. Without a run going on the GPS and timer stop. The commands are made
     * anew, so the listeners the gone screen put on them go with them.
     */
    public void destroy() {
        if (mRunData == null || !mRunData.isInProgress()) {
            stopTimer();
            GpsLocationManager locationManager = mApp == null ? null : mApp.getLocationManager();
            if (locationManager != null) {
                locationManager.stopListening();
            }
        }
        mStartCommand = null;
        mStopCommand = null;
        mPauseCommand = null;
        mSearchGpsCommand = null;
        mEnableGpsCommand = null;
        mTimerTickCommand = null;
    }

    /** The screen goes to the background; the run keeps recording. */
    public void pause() {
        ActivitySubscriptionManager.getInstance().pause();
    }

    /** The screen is back: the GPS is tried again (the permission may be granted now). */
    public void resume(BaseApplication app) {
        mApp = app;
        if (mRunData == null) {
            mRunData = app.getRunData();
        }
        startGps();
        updateDisplay();
        ActivitySubscriptionManager.getInstance().resume();
    }

    /** Starts the run at once, without waiting for the start button. */
    public void doStartTime() {
        startRun();
    }

    /** Forgets the run and the save screen's choices, without asking. */
    public void performHardResetWithoutWarning() {
        if (mRunData == null) {
            mRunData = mApp.getRunData();
        }
        mRunData.reset();
        mDataViewModel.reset();
        mStilstandLocatie = null;
        ActivitySubscriptionManager.getInstance().clearAndRemoveAllSessionData();
        updateDisplay();
    }

    /** Starts the run, or continues it after a pause. */
    public Command getStartCommand() {
        if (mStartCommand == null) {
            mStartCommand = new Command() {
                @Override
                public boolean Invoke(View target, Object... params) {
                    return startRun();
                }
            };
        }
        return mStartCommand;
    }

    /** Ends the run; its listeners go on to saving it. */
    public Command getStopCommand() {
        if (mStopCommand == null) {
            mStopCommand = new Command() {
                @Override
                public boolean Invoke(View target, Object... params) {
                    return stopRun();
                }
            };
        }
        return mStopCommand;
    }

    /** Pauses the run (also when it paused itself: then it waits for the start button). */
    public Command getPauseCommand() {
        if (mPauseCommand == null) {
            mPauseCommand = new Command() {
                @Override
                public boolean Invoke(View target, Object... params) {
                    if (mRunData == null || !mRunData.isInProgress()) return false;
                    mRunData.pause(false);
                    updateDisplay();
                    return true;
                }
            };
        }
        return mPauseCommand;
    }

    /** Looks for the GPS again, asking for the location permission once more when it is missing. */
    public Command getSearchGpsCommand() {
        if (mSearchGpsCommand == null) {
            mSearchGpsCommand = new Command() {
                @Override
                public boolean Invoke(View target, Object... params) {
                    PermissionsManager.resetAskingForPermissions();
                    startGps();
                    updateDisplay();
                    return true;
                }
            };
        }
        return mSearchGpsCommand;
    }

    /** Opens the system's location settings to switch the GPS on. */
    public Command getEnableGpsCommand() {
        if (mEnableGpsCommand == null) {
            mEnableGpsCommand = new Command() {
                @Override
                public boolean Invoke(View target, Object... params) {
                    if (mContext == null) return false;
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    if (!(mContext instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    mContext.startActivity(intent);
                    return true;
                }
            };
        }
        return mEnableGpsCommand;
    }

    /** Runs every second; its listeners are told after every tick. */
    public Command getTimerTickCommand() {
        if (mTimerTickCommand == null) {
            mTimerTickCommand = new Command() {
                @Override
                public boolean Invoke(View target, Object... params) {
                    updateDisplay();
                    return true;
                }
            };
        }
        return mTimerTickCommand;
    }

    private boolean startRun() {
        if (mRunData == null) {
            mRunData = mApp.getRunData();
        }
        if (mRunData.isStopped() || mRunData.isRunning()) return false;
        mRunData.start();
        mStilstandLocatie = null;
        mLaatsteBeweging = SystemClock.elapsedRealtime();
        startTimer();
        updateDisplay();
        ActivitySubscriptionManager.getInstance().prepareTraining();
        return true;
    }

    private boolean stopRun() {
        if (mRunData == null || !mRunData.isInProgress()) return false;
        mRunData.stop();
        GpsLocationManager locationManager = mApp.getLocationManager();
        if (locationManager != null) {
            locationManager.stopListening();
        }
        updateDisplay();
        return true;
    }

    private void startGps() {
        if (mContext instanceof Activity) {
            mApp.startGpsTracking((Activity) mContext);
        }
        GpsLocationManager locationManager = mApp.getLocationManager();
        if (locationManager != null && !(mRunData != null && mRunData.isStopped())) {
            locationManager.tryStartListening(this);
        }
    }

    private void startTimer() {
        mHandler.removeCallbacks(mTick);
        mTimerLoopt = true;
        mHandler.postDelayed(mTick, TICK_MS);
    }

    private void stopTimer() {
        mTimerLoopt = false;
        mHandler.removeCallbacks(mTick);
    }

    private void tick() {
        Command tick = getTimerTickCommand();
        if (tick.Invoke(null)) {
            tick.invokeListeners();
        }
        ActivitySubscriptionManager.getInstance().updateGpsSignal(mApp);
        ActivitySubscriptionManager.getInstance().updateDisplay();
    }

    /** Brings the bindable values in line with the run and the GPS. */
    private void updateDisplay() {
        if (mRunData == null) return;
        boolean metric = RunDataFormatter.isMetric();
        boolean pace = RunDataFormatter.isPace();
        double afstand = mRunData.getDistance();
        mDataViewModel.setRunningTime(mRunData.getRunningTime());
        mDataViewModel.setNonFormattedDistanceInMeters(afstand);
        mDataViewModel.setDistance(RunDataFormatter.getFormattedDistanceInKmOrMile(afstand, false, new DecimalFormat("0.00")));
        mDataViewModel.setDistanceUnit(RunDataFormatter.getDistanceUnit(metric));
        mDataViewModel.setSpeed(pace ? RunDataFormatter.getFormattedSpeed(mRunData.getCurrentSpeed(), false, false)
                : RunDataFormatter.getFormattedSpeedNoPace(mRunData.getCurrentSpeed(), false, false));
        mDataViewModel.setSpeedUnit(RunDataFormatter.getSpeedUnit(metric, pace));

        int pausedState;
        if (mRunData.isAutoPaused()) {
            pausedState = ActivityDataViewModel.PAUSED_STATE_AUTOPAUZE;
        } else if (mRunData.isPaused()) {
            pausedState = ActivityDataViewModel.PAUSED_STATE_GEPAUZEERD;
        } else if (mRunData.isRunning()) {
            pausedState = ActivityDataViewModel.PAUSED_STATE_RUNNING;
        } else {
            pausedState = ActivityDataViewModel.PAUSED_STATE_NIET_GESTART;
        }
        mDataViewModel.setPausedState(pausedState);

        GpsLocationManager locationManager = mApp.getLocationManager();
        int state;
        if (locationManager != null && !locationManager.isGpsEnabled()) {
            state = ActivityDataViewModel.STATE_GPS_UIT;
        } else if (mRunData.isRunning() || mRunData.isAutoPaused()) {
            state = ActivityDataViewModel.STATE_RUNNING;
        } else if (!mHeeftFix && !mRunData.isInProgress()) {
            state = ActivityDataViewModel.STATE_GPS_ZOEKEN;
        } else {
            state = ActivityDataViewModel.STATE_GESTOPT;
        }
        if (mDataViewModel.getState() != state) {
            mDataViewModel.setState(state);
            ActivitySubscriptionManager.getInstance().onStatusMessageChanged();
        }
    }

    @Override
    public void onSignalReceived(Location location) {
        mHeeftFix = true;
        ActivitySubscriptionManager.getInstance().onSignalReceived(location);
        updateDisplay();
    }

    @Override
    public void onLocationChanged(Location location) {
        mHeeftFix = true;
        if (mRunData != null) {
            checkStilstand(location);
            mRunData.addLocation(location);
        }
        ActivitySubscriptionManager.getInstance().locationChanged(location);
        ActivitySubscriptionManager.getInstance().updateGpsSignal(mApp);
        updateDisplay();
    }

    /**
     * Pauses the run by itself after standing still, and goes on with it (and with this fix) as
     * soon as it has moved away from where it stood.
     */
    private void checkStilstand(Location location) {
        long nu = SystemClock.elapsedRealtime();
        boolean bewogen = mStilstandLocatie == null || mStilstandLocatie.distanceTo(location) > STILSTAND_STRAAL;
        if (bewogen) {
            mStilstandLocatie = location;
            mLaatsteBeweging = nu;
            if (mRunData.isAutoPaused()) {
                mRunData.start();
            }
        } else if (mRunData.isRunning() && nu - mLaatsteBeweging >= STILSTAND_MS) {
            mRunData.pause(true);
        }
    }

    @Override
    public void onIntervalFinished(IntervalBucket bucket) {
        ActivitySubscriptionManager.getInstance().createMapPin(bucket);
        if (!bucket.isOefening) {
            // exercises of a training plan are announced by the plan's own coaching
            mApp.getAudioCoach().speakInterval(bucket);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        updateDisplay();
        ActivitySubscriptionManager.getInstance().updateGpsSignal(mApp);
    }

    @Override
    public void onProviderDisabled(String provider) {
        mHeeftFix = false;
        updateDisplay();
        ActivitySubscriptionManager.getInstance().updateGpsSignal(mApp);
    }
}
