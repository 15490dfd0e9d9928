package nl.jalnedex.core.activity;

import android.location.Location;
import android.os.SystemClock;

/**
 * The run being recorded (one per app): what it is for (the Inschrijving), its state (not
 * started, running, paused, stopped), its running time without the pauses, the distance from its
 * GPS samples and its speed. reset() forgets the run but keeps the Inschrijving, which is chosen
 * before the run starts.
 */
public class RunData {
    private static final int NIET_GESTART = 0;
    private static final int RUNNING = 1;
    private static final int PAUSED = 2;
    private static final int STOPPED = 3;

    /** Samples less accurate than this (metres) are not used. */
    private static final float MAX_ONNAUWKEURIGHEID = 50f;

    private int mStatus = NIET_GESTART;
    private boolean mAutoPaused;
    /** Running time before the current running stretch, in ms. */
    private long mEerdereLooptijd;
    /** Clock (SystemClock.elapsedRealtime) at the start of the current running stretch. */
    private long mStartStuk;
    /** Wall-clock time of the start, ms since the epoch; 0 before the start. */
    private long mStartTijd;
    private double mAfstand;
    private double mSnelheid;
    private Location mVorigeLocatie;
    private Inschrijving mInschrijving;
    private final IntervalCalculator mIntervalCalculator = new IntervalCalculator(this);

    /** Id of the local backup of this run, once one was made. */
    public String backupId;
    /** Seconds added to the running time when looking up the exercise of a training. */
    public long oefeningCorrectieOffsetTime;
    /** Number (1-based) of the exercise the audio coach announced last. */
    public int previousOefeningNumber;
    public boolean isTrainingVoltooid;

    public boolean hasInschrijving() {
        return mInschrijving != null;
    }

    public Inschrijving getInschrijving() {
        return mInschrijving;
    }

    public void setInschrijving(Inschrijving inschrijving) {
        mInschrijving = inschrijving;
    }

    public IntervalCalculator getIntervalCalculator() {
        return mIntervalCalculator;
    }

    public String getBackupId() {
        return backupId;
    }

    /** Starts the run, or continues it after a pause. A stopped run does not start again. */
    public void start() {
        if (mStatus == NIET_GESTART) {
            mStartTijd = System.currentTimeMillis();
            if (mInschrijving != null && mInschrijving.hasOefeningen()) {
                mIntervalCalculator.initOefeningenAlsIntervallen(mInschrijving.Oefeningen, false);
            }
        } else if (mStatus != PAUSED) {
            return;
        }
        mStatus = RUNNING;
        mAutoPaused = false;
        mStartStuk = SystemClock.elapsedRealtime();
        // the way covered while paused does not count
        mVorigeLocatie = null;
    }

    /**
     * Pauses a running run; auto is true when the run pauses itself because it stands still. A
     * pause by the user turns an automatic pause into one of the user.
     */
    public void pause(boolean auto) {
        if (mStatus == PAUSED) {
            mAutoPaused = mAutoPaused && auto;
            return;
        }
        if (mStatus != RUNNING) return;
        mEerdereLooptijd += SystemClock.elapsedRealtime() - mStartStuk;
        mStatus = PAUSED;
        mAutoPaused = auto;
        mSnelheid = 0;
    }

    /** Ends the run; its time and distance stay until reset(). */
    public void stop() {
        if (mStatus == NIET_GESTART || mStatus == STOPPED) return;
        pause(false);
        mStatus = STOPPED;
        mAutoPaused = false;
    }

    /** Forgets the run, its samples and splits. The Inschrijving stays. */
    public void reset() {
        mStatus = NIET_GESTART;
        mAutoPaused = false;
        mEerdereLooptijd = 0;
        mStartStuk = 0;
        mStartTijd = 0;
        mAfstand = 0;
        mSnelheid = 0;
        mVorigeLocatie = null;
        backupId = null;
        oefeningCorrectieOffsetTime = 0;
        previousOefeningNumber = 0;
        isTrainingVoltooid = false;
        mIntervalCalculator.clear(false);
        DataPointSafe.clear();
    }

    public boolean isRunning() {
        return mStatus == RUNNING;
    }

    /** Paused by the user or by itself (see isAutoPaused). */
    public boolean isPaused() {
        return mStatus == PAUSED;
    }

    public boolean isAutoPaused() {
        return mStatus == PAUSED && mAutoPaused;
    }

    public boolean isStopped() {
        return mStatus == STOPPED;
    }

    /** True from the start of the run until it is stopped. */
    public boolean isInProgress() {
        return mStatus == RUNNING || mStatus == PAUSED;
    }

    /** True once the run has started, also after it stopped, until reset(). */
    public boolean hasStarted() {
        return mStatus != NIET_GESTART;
    }

    /** Wall-clock time of the start in ms since the epoch, 0 before the start. */
    public long getStartTijd() {
        return mStartTijd;
    }

    /** Running time in seconds, pauses not counted. */
    public long getRunningTime() {
        long ms = mEerdereLooptijd;
        if (mStatus == RUNNING) {
            ms += SystemClock.elapsedRealtime() - mStartStuk;
        }
        return ms / 1000;
    }

    /** Distance covered in metres. */
    public double getDistance() {
        return mAfstand;
    }

    /** Speed at the last sample in km/h, 0 while not running. */
    public double getCurrentSpeed() {
        return mSnelheid;
    }

    /** Average speed over the running time in km/h. */
    public double getAverageSpeed() {
        long tijd = getRunningTime();
        return tijd <= 0 ? 0 : mAfstand / tijd * 3.6;
    }

    /**
     * Adds a GPS fix to the run while it runs: the way from the previous fix counts as distance,
     * the sample is stored and goes into the split table. Returns the sample, or null when the
     * run is not running or the fix is too inaccurate.
     */
    public DataPoint addLocation(Location location) {
        if (mStatus != RUNNING || location == null) return null;
        if (location.hasAccuracy() && location.getAccuracy() > MAX_ONNAUWKEURIGHEID) return null;
        if (mVorigeLocatie != null) {
            float stuk = mVorigeLocatie.distanceTo(location);
            mAfstand += stuk;
            if (location.hasSpeed()) {
                mSnelheid = location.getSpeed() * 3.6;
            } else {
                long ms = location.getTime() - mVorigeLocatie.getTime();
                mSnelheid = ms > 0 ? stuk / (ms / 1000.0) * 3.6 : mSnelheid;
            }
        } else if (location.hasSpeed()) {
            mSnelheid = location.getSpeed() * 3.6;
        }
        mVorigeLocatie = location;
        DataPoint punt = new DataPoint(location, getRunningTime(), mAfstand, mSnelheid);
        DataPointSafe.addDataPoint(punt);
        if (!mIntervalCalculator.isRebuilding) {
            mIntervalCalculator.updateTable(punt, false);
        }
        return punt;
    }

    /** Pace in seconds per km for a speed in km/h; 0 for no speed. */
    public static float calculatePaceFromSpeed(float kmh) {
        return kmh <= 0 ? 0 : 3600f / kmh;
    }

    public static double kmhToSecondsPerKm(double kmh) {
        return kmh <= 0 ? 0 : 3600.0 / kmh;
    }

    public static double secondsPerKmToSecondsPer100M(double secondsPerKm) {
        return secondsPerKm / 10.0;
    }

    /** 100 yards are 91.44 metres. */
    public static double secondsPerKmToSecondsPer100Yd(double secondsPerKm) {
        return secondsPerKm * 0.09144;
    }
}
