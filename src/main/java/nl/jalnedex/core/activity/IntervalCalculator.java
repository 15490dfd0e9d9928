package nl.jalnedex.core.activity;

import java.util.ArrayList;

/**
 * Builds the split table of the run from its samples: a new split every interval value of time
 * (type 0, seconds) or distance (type 1, metres). When the run is a training, it also closes one
 * split per exercise once the exercise's time is over. The table may be rebuilt from the samples
 * after the setting changes: clear(true) and then updateTable(point, true) for every sample.
 */
public class IntervalCalculator {
    public static final int TYPE_TIJD = 0;
    public static final int TYPE_AFSTAND = 1;

    /** Set while the table is rebuilt in the background; live samples then leave the table alone. */
    public volatile boolean isRebuilding;

    private final RunData mRunData;
    private int mIntervalType = TYPE_AFSTAND;
    private int mIntervalValue = 1000;
    private ArrayList<InschrijvingOefening> mOefeningen;
    private State mState = new State();
    private IntervalListener mListener;

    /** Where the calculator is in the run. */
    public static class State {
        /** Time (s) or distance (m) of the run where the current split began. */
        public double prevCheckpoint;
        IntervalBucket huidigInterval;
        IntervalBucket huidigeOefening;
        int oefeningIndex;
    }

    /** Told of every split closed by a live sample (not during a rebuild). */
    public interface IntervalListener {
        void onIntervalFinished(IntervalBucket bucket);
    }

    public IntervalCalculator(RunData runData) {
        mRunData = runData;
    }

    public int getIntervalType() {
        return mIntervalType;
    }

    public void setIntervalType(int intervalType) {
        mIntervalType = intervalType;
    }

    public int getIntervalValue() {
        return mIntervalValue;
    }

    public void setIntervalValue(int intervalValue) {
        mIntervalValue = intervalValue;
    }

    public State getState() {
        return mState;
    }

    public void setIntervalListener(IntervalListener listener) {
        mListener = listener;
    }

    /**
     * Takes the interval from a setting value of the audio coach: "1min", "5min", "10min",
     * "500m", "1km", "5km" or their imperial forms "500yd", "1mi", "5mi". Anything else keeps the
     * current interval.
     */
    public void setFromSetting(String setting) {
        if (setting == null) return;
        switch (setting) {
            case "1min": set(TYPE_TIJD, 60); break;
            case "5min": set(TYPE_TIJD, 300); break;
            case "10min": set(TYPE_TIJD, 600); break;
            case "500m": set(TYPE_AFSTAND, 500); break;
            case "500yd": set(TYPE_AFSTAND, 457); break;
            case "1km": set(TYPE_AFSTAND, 1000); break;
            case "1mi": set(TYPE_AFSTAND, 1609); break;
            case "5km": set(TYPE_AFSTAND, 5000); break;
            case "5mi": set(TYPE_AFSTAND, 8047); break;
        }
    }

    private void set(int type, int value) {
        mIntervalType = type;
        mIntervalValue = value;
    }

    /**
     * Empties the split table and starts it again from the start of the run. With rebuilding
     * true, the finished exercises and their tussentijden stay (a rebuild injects them again);
     * otherwise they go too.
     */
    public synchronized void clear(boolean rebuilding) {
        DataPointSafe.clearIntervallen();
        State state = new State();
        if (rebuilding) {
            state.huidigeOefening = mState.huidigeOefening;
            state.oefeningIndex = mState.oefeningIndex;
        } else {
            DataPointSafe.clearOefeningen();
        }
        mState = state;
    }

    /**
     * The exercises of a training become splits of their own. With rebuilding true the
     * exercises already finished are kept; otherwise exercise tracking starts again at the first.
     */
    public synchronized void initOefeningenAlsIntervallen(ArrayList<InschrijvingOefening> oefeningen, boolean rebuilding) {
        mOefeningen = oefeningen;
        if (!rebuilding) {
            DataPointSafe.clearOefeningen();
            mState.huidigeOefening = null;
            mState.oefeningIndex = 0;
        }
    }

    /**
     * Adds one sample to the table. A split closes at the first sample at or past the next
     * checkpoint; a gap that jumps over several checkpoints gives one longer split. During a
     * rebuild (rebuilding true) exercises are not tracked and nobody is told.
     */
    public synchronized void updateTable(DataPoint punt, boolean rebuilding) {
        if (mState.huidigInterval == null) {
            // the first split starts where the run started
            mState.huidigInterval = new IntervalBucket();
            mState.huidigInterval.number = DataPointSafe.getAantalIntervallen() + 1;
        }
        double waarde = mIntervalType == TYPE_TIJD ? punt.tijdInSecondes : punt.afstandInMeters;
        if (mIntervalValue > 0 && waarde - mState.prevCheckpoint >= mIntervalValue) {
            mState.prevCheckpoint += Math.floor((waarde - mState.prevCheckpoint) / mIntervalValue) * mIntervalValue;
            IntervalBucket klaar = mState.huidigInterval;
            sluit(klaar, punt);
            DataPointSafe.addInterval(klaar);
            mState.huidigInterval = nieuweBucket(punt, klaar.number + 1, false);
            if (!rebuilding && mListener != null) {
                mListener.onIntervalFinished(klaar);
            }
        }
        if (!rebuilding) {
            updateOefening(punt);
        }
    }

    private void updateOefening(DataPoint punt) {
        if (mOefeningen == null) return;
        long tijd = punt.tijdInSecondes + mRunData.oefeningCorrectieOffsetTime;
        while (mState.oefeningIndex < mOefeningen.size()) {
            InschrijvingOefening oefening = mOefeningen.get(mState.oefeningIndex);
            if (tijd < oefening.StartTijdInSecondes) return;
            if (mState.huidigeOefening == null) {
                mState.huidigeOefening = nieuweBucket(punt, mState.oefeningIndex + 1, true);
            }
            if (tijd < oefening.StartTijdInSecondes + oefening.DuurInSecondes) return;
            IntervalBucket klaar = mState.huidigeOefening;
            sluit(klaar, punt);
            DataPointSafe.addOefening(klaar);
            mState.huidigeOefening = null;
            mState.oefeningIndex++;
        }
    }

    private static IntervalBucket nieuweBucket(DataPoint punt, int number, boolean isOefening) {
        IntervalBucket bucket = new IntervalBucket();
        bucket.number = number;
        bucket.startTime = punt.tijdInSecondes;
        bucket.startDistance = punt.afstandInMeters;
        bucket.isOefening = isOefening;
        return bucket;
    }

    private static void sluit(IntervalBucket bucket, DataPoint punt) {
        bucket.endTime = punt.tijdInSecondes;
        bucket.endDistance = punt.afstandInMeters;
        bucket.latitude = punt.latitude;
        bucket.longitude = punt.longitude;
    }
}
