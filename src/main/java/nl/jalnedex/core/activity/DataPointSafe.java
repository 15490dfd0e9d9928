package nl.jalnedex.core.activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Thread-safe store of the run being recorded: its GPS samples, the split table of the interval
 * setting, the tussentijden (ends of training exercises, also shown in the split table) and one
 * split per finished exercise. Readers get copies, because the split table may be rebuilt on a
 * background thread while the run goes on.
 */
public class DataPointSafe {
    private static final Object LOCK = new Object();
    private static final List<DataPoint> sDataPoints = new ArrayList<>();
    private static final List<IntervalBucket> sIntervallen = new ArrayList<>();
    private static final List<IntervalBucket> sTussentijden = new ArrayList<>();
    private static final List<IntervalBucket> sOefeningen = new ArrayList<>();

    private static final Comparator<IntervalBucket> BY_START_TIME = new Comparator<IntervalBucket>() {
        @Override
        public int compare(IntervalBucket a, IntervalBucket b) {
            return a.startTime < b.startTime ? -1 : (a.startTime == b.startTime ? 0 : 1);
        }
    };

    public static void addDataPoint(DataPoint dataPoint) {
        synchronized (LOCK) {
            sDataPoints.add(dataPoint);
        }
    }

    /** The last sample of the run, or null before the first one. */
    public static DataPoint getLatestDataPoint() {
        synchronized (LOCK) {
            return sDataPoints.isEmpty() ? null : sDataPoints.get(sDataPoints.size() - 1);
        }
    }

    public static List<DataPoint> getCopyOfDataPoints() {
        synchronized (LOCK) {
            return new ArrayList<>(sDataPoints);
        }
    }

    public static void addInterval(IntervalBucket bucket) {
        synchronized (LOCK) {
            sIntervallen.add(bucket);
        }
    }

    /** The split table: regular intervals with the tussentijden injected in time order. */
    public static List<IntervalBucket> getCopyOfIntervallen() {
        synchronized (LOCK) {
            return new ArrayList<>(sIntervallen);
        }
    }

    /** Number of regular intervals in the split table (tussentijden not counted). */
    public static int getAantalIntervallen() {
        synchronized (LOCK) {
            int count = 0;
            for (IntervalBucket b : sIntervallen) {
                if (!b.isOefening) count++;
            }
            return count;
        }
    }

    /**
     * Puts a tussentijd into the split table before the first entry that starts later, so the
     * table stays in start-time order. A tussentijd already in the table is not added twice.
     */
    public static void injectTussentijdInIntervalList(IntervalBucket tussentijd) {
        synchronized (LOCK) {
            if (sIntervallen.contains(tussentijd)) return;
            int index = sIntervallen.size();
            for (int i = 0; i < sIntervallen.size(); i++) {
                if (sIntervallen.get(i).startTime > tussentijd.startTime) {
                    index = i;
                    break;
                }
            }
            sIntervallen.add(index, tussentijd);
        }
    }

    /** The tussentijden sorted by start time. */
    public static List<IntervalBucket> getCopyOfTussentijden() {
        synchronized (LOCK) {
            List<IntervalBucket> copy = new ArrayList<>(sTussentijden);
            Collections.sort(copy, BY_START_TIME);
            return copy;
        }
    }

    /**
     * Records the split of a finished exercise: it is kept as that exercise's state, as a
     * tussentijd, and goes into the split table.
     */
    public static void addOefening(IntervalBucket oefening) {
        synchronized (LOCK) {
            sOefeningen.add(oefening);
            sTussentijden.add(oefening);
        }
        injectTussentijdInIntervalList(oefening);
    }

    /** One split per finished exercise, in the order of the exercises. */
    public static List<IntervalBucket> getOefeningen() {
        synchronized (LOCK) {
            return new ArrayList<>(sOefeningen);
        }
    }

    /** Empties the split table only; samples, tussentijden and exercises stay for a rebuild. */
    public static void clearIntervallen() {
        synchronized (LOCK) {
            sIntervallen.clear();
        }
    }

    public static void clearOefeningen() {
        synchronized (LOCK) {
            sIntervallen.removeAll(sTussentijden);
            sTussentijden.clear();
            sOefeningen.clear();
        }
    }

    /** Forgets the whole run. */
    public static void clear() {
        synchronized (LOCK) {
            sDataPoints.clear();
            sIntervallen.clear();
            sTussentijden.clear();
            sOefeningen.clear();
        }
    }
}
