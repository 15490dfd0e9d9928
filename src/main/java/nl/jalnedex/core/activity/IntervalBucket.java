package nl.jalnedex.core.activity;

/**
 * One split of a run: a stretch between two checkpoints of the interval setting (a time or a
 * distance), or one exercise of a training. Times are running seconds and distances metres of the
 * run, so a pause inside the split does not count.
 */
public class IntervalBucket {
    /** 1-based number of the split in its list. */
    public int number;
    public long startTime;
    public long endTime;
    public double startDistance;
    public double endDistance;
    /** Where the split ended; a map pin goes there. */
    public double latitude;
    public double longitude;
    /** True for the split of a training exercise (a tussentijd), false for a regular interval. */
    public boolean isOefening;

    public long getDuurInSecondes() {
        return endTime - startTime;
    }

    public double getAfstandInMeters() {
        return endDistance - startDistance;
    }

    /** Average speed over the split in km/h, 0 when no time has passed. */
    public double getGemiddeldeSnelheid() {
        long duur = getDuurInSecondes();
        return duur <= 0 ? 0 : getAfstandInMeters() / duur * 3.6;
    }

    /** Average pace over the split in seconds per km, 0 when no distance was covered. */
    public double getTempo() {
        return RunData.kmhToSecondsPerKm(getGemiddeldeSnelheid());
    }
}
