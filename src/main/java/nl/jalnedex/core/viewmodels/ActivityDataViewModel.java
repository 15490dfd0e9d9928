package nl.jalnedex.core.viewmodels;

import com.bindroid.trackable.TrackableBoolean;
import com.bindroid.trackable.TrackableField;

/**
 * The bindable values of the workout being recorded and of its save screen. Screens bind to them
 * by property name ("RunningTime", "State", "FacebookToggle", ...).
 */
public class ActivityDataViewModel {
    /** State: the GPS is off. */
    public static final int STATE_GPS_UIT = 1;
    /** State: the GPS is on but has no fix yet, and no run is going on. */
    public static final int STATE_GPS_ZOEKEN = 2;
    /** State: the run is going on (also while it paused itself). */
    public static final int STATE_RUNNING = 3;
    /** State: ready to start, or paused by the user. */
    public static final int STATE_GESTOPT = 4;

    /** PausedState: running. */
    public static final int PAUSED_STATE_RUNNING = 0;
    /** PausedState: not started yet. */
    public static final int PAUSED_STATE_NIET_GESTART = 1;
    /** PausedState: paused by the user. */
    public static final int PAUSED_STATE_GEPAUZEERD = 2;
    /** PausedState: paused by itself because it stands still. */
    public static final int PAUSED_STATE_AUTOPAUZE = 3;

    private final TrackableField<Long> mRunningTime = new TrackableField<>(0L);
    private final TrackableField<String> mDistance = new TrackableField<>();
    private final TrackableField<String> mDistanceUnit = new TrackableField<>();
    private final TrackableField<String> mSpeed = new TrackableField<>();
    private final TrackableField<String> mSpeedUnit = new TrackableField<>();
    private final TrackableField<Double> mNonFormattedDistanceInMeters = new TrackableField<>(0.0);
    private final TrackableField<Integer> mState = new TrackableField<>(STATE_GPS_ZOEKEN);
    private final TrackableField<Integer> mPausedState = new TrackableField<>(PAUSED_STATE_NIET_GESTART);

    private final TrackableBoolean mFacebookToggle = new TrackableBoolean();
    private final TrackableBoolean mTwitterToggle = new TrackableBoolean();
    private final TrackableField<String> mFacebookMessage = new TrackableField<>();
    private final TrackableBoolean mPostToSocialMedia = new TrackableBoolean(true);
    private final TrackableField<Double> mEditDistanceInMeters = new TrackableField<>(0.0);
    private final TrackableField<String> mEditTime = new TrackableField<>();

    /** Running time in seconds. */
    public Long getRunningTime() {
        return mRunningTime.get();
    }

    public void setRunningTime(Long value) {
        mRunningTime.set(value);
    }

    /** Distance as text in the unit of DistanceUnit. */
    public String getDistance() {
        return mDistance.get();
    }

    public void setDistance(String value) {
        mDistance.set(value);
    }

    public String getDistanceUnit() {
        return mDistanceUnit.get();
    }

    public void setDistanceUnit(String value) {
        mDistanceUnit.set(value);
    }

    /** Speed or pace as text in the unit of SpeedUnit. */
    public String getSpeed() {
        return mSpeed.get();
    }

    public void setSpeed(String value) {
        mSpeed.set(value);
    }

    public String getSpeedUnit() {
        return mSpeedUnit.get();
    }

    public void setSpeedUnit(String value) {
        mSpeedUnit.set(value);
    }

    public Double getNonFormattedDistanceInMeters() {
        return mNonFormattedDistanceInMeters.get();
    }

    public void setNonFormattedDistanceInMeters(Double value) {
        mNonFormattedDistanceInMeters.set(value);
    }

    /** One of the STATE_ values: which panel of the run screen shows. */
    public Integer getState() {
        return mState.get();
    }

    public void setState(Integer value) {
        mState.set(value);
    }

    /** One of the PAUSED_STATE_ values: the texts of the start and pause buttons. */
    public Integer getPausedState() {
        return mPausedState.get();
    }

    public void setPausedState(Integer value) {
        mPausedState.set(value);
    }

    public boolean getFacebookToggle() {
        return mFacebookToggle.get();
    }

    public void setFacebookToggle(boolean value) {
        mFacebookToggle.set(value);
    }

    public boolean getTwitterToggle() {
        return mTwitterToggle.get();
    }

    public void setTwitterToggle(boolean value) {
        mTwitterToggle.set(value);
    }

    public String getFacebookMessage() {
        return mFacebookMessage.get();
    }

    public void setFacebookMessage(String value) {
        mFacebookMessage.set(value);
    }

    /** True (the default) when the run is shared on the chosen networks when it is saved. */
    public boolean getPostToSocialMedia() {
        return mPostToSocialMedia.get();
    }

    public void setPostToSocialMedia(boolean value) {
        mPostToSocialMedia.set(value);
    }

    public Double getEditDistanceInMeters() {
        return mEditDistanceInMeters.get();
    }

    public void setEditDistanceInMeters(double value) {
        mEditDistanceInMeters.set(value);
    }

    public String getEditTime() {
        return mEditTime.get();
    }

    public void setEditTime(String value) {
        mEditTime.set(value);
    }

    /** Back to the values of a new run and save screen. */
    public void reset() {
        setRunningTime(0L);
        setNonFormattedDistanceInMeters(0.0);
        setPausedState(PAUSED_STATE_NIET_GESTART);
        setFacebookToggle(false);
        setTwitterToggle(false);
        setFacebookMessage(null);
        setPostToSocialMedia(true);
        setEditDistanceInMeters(0);
        setEditTime(null);
    }
}
