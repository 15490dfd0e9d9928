/*
 * Feeds synthetic DataPoints into the IntervalCalculator of a fresh RunData and reads the tables
 * back through DataPointSafe's static copies. Live samples are added to DataPointSafe and passed
 * with rebuilding false. A rebuild clears the table and replays the stored samples with rebuilding
 * true, and the listener hears only what live samples close. Exercises given to
 * initOefeningenAlsIntervallen get their own buckets; finished ones are kept as tussentijden and
 * injected in time order during a rebuild. DataPointSafe is static, so run.reset() in setUp keeps
 * the tests apart.
 */
package nl.jalnedex.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The split table of a run: intervals of time or distance, rebuilt after a new setting, and exercises. */
@RunWith(RobolectricTestRunner.class)
public class IntervalCalculatorTest {
    private RunData run;
    private IntervalCalculator calculator;
    /**
     * Every bucket passed to the listener, in the order it was told.
     */
    private final List<IntervalBucket> verteld = new ArrayList<>();

    @Before
    public void setUp() {
        run = new RunData();
        // reset also empties DataPointSafe's static lists, as the end of the second test shows.
        run.reset();
        calculator = run.getIntervalCalculator();
        calculator.setIntervalListener(verteld::add);
    }

    /** Samples every 30 s, 125 m apart: 15 km/h, 4:00 per km. */
    private void loop(int vanafSeconde, int totSeconde, boolean rebuilding) {
        // The end is inclusive: 0 to 600 s gives 21 samples.
        for (int t = vanafSeconde; t <= totSeconde; t += 30) {
            DataPoint p = new DataPoint();
            p.tijdInSecondes = t;
            // Integer division keeps distance in whole 125 m steps, so t = 240 s is exactly 1000
            // m.
            p.afstandInMeters = t / 30 * 125.0;
            p.latitude = 52 + t / 100000.0;
            // During a rebuild the samples are already stored and must not be added twice.
            if (!rebuilding) {
                DataPointSafe.addDataPoint(p);
            }
            calculator.updateTable(p, rebuilding);
        }
    }

    @Test
    public void distanceSplitsCloseAtEachCheckpointAndATimeSettingRebuildsTheTable() {
        calculator.setFromSetting("1km");
        loop(0, 600, false);

        List<IntervalBucket> tabel = DataPointSafe.getCopyOfIntervallen();
        // 600 s at 125 m per 30 s is 2500 m, so 1 km checkpoints close two splits, at 240 s and
        // 480 s.
        assertEquals(2, tabel.size());
        IntervalBucket eerste = tabel.get(0);
        assertEquals(1, eerste.number);
        assertEquals(0, eerste.startTime);
        assertEquals(240, eerste.getDuurInSecondes());
        assertEquals(1000, eerste.getAfstandInMeters(), 0);
        // Tempo is seconds per kilometre: 240 s over 1000 m.
        assertEquals(240, eerste.getTempo(), 0.001);
        assertEquals(2, tabel.get(1).number);
        assertEquals(240, tabel.get(1).startTime);
        assertEquals(tabel, verteld);

        // a new setting rebuilds the table from the samples, telling nobody
        calculator.isRebuilding = true;
        calculator.setFromSetting("5min");
        // The table is emptied before the stored samples are replayed.
        calculator.clear(true);
        for (DataPoint p : DataPointSafe.getCopyOfDataPoints()) {
            calculator.updateTable(p, true);
        }
        calculator.isRebuilding = false;
        tabel = DataPointSafe.getCopyOfIntervallen();
        assertEquals(2, tabel.size());
        // Five-minute splits over 600 s are 300 s each: ten 30 s steps of 125 m make 1250 m.
        assertEquals(300, tabel.get(0).getDuurInSecondes());
        assertEquals(1250, tabel.get(0).getAfstandInMeters(), 0);
        // Still 2 entries: the replay told nobody.
        assertEquals(2, verteld.size());

        // a gap over several checkpoints gives one longer split
        DataPoint ver = new DataPoint();
        ver.tijdInSecondes = 1500;
        ver.afstandInMeters = 6000;
        // One sample jumps from 600 s to 1500 s, so a single 900 s split closes and 1500 becomes
        // the previous checkpoint.
        calculator.updateTable(ver, false);
        tabel = DataPointSafe.getCopyOfIntervallen();
        assertEquals(3, tabel.size());
        assertEquals(900, tabel.get(2).getDuurInSecondes());
        assertEquals(1500, calculator.getState().prevCheckpoint, 0);
    }

    @Test
    public void exercisesGetTheirOwnSplitsAsTussentijdenInTimeOrder() {
        ArrayList<InschrijvingOefening> oefeningen = new ArrayList<>();
        // Exercises span 0–120, 120–180 and 180–780 s; the run ends at 240 s, so only the first
        // two finish.
        oefeningen.add(oefening(0, 120));
        oefeningen.add(oefening(120, 60));
        oefeningen.add(oefening(180, 600));
        calculator.setFromSetting("1min");
        calculator.initOefeningenAlsIntervallen(oefeningen, false);
        loop(0, 240, false);

        List<IntervalBucket> klaar = DataPointSafe.getOefeningen();
        assertEquals(2, klaar.size());
        assertEquals(0, klaar.get(0).startTime);
        assertEquals(120, klaar.get(0).endTime);
        // 120 s at 125 m per 30 s is 500 m.
        assertEquals(500, klaar.get(0).getAfstandInMeters(), 0);
        assertEquals(120, klaar.get(1).startTime);
        assertEquals(180, klaar.get(1).endTime);
        assertTrue(klaar.get(1).isOefening);

        List<IntervalBucket> tabel = DataPointSafe.getCopyOfIntervallen();
        // Interval and exercise buckets share one table, kept sorted by start time.
        assertEquals(6, tabel.size());
        for (int i = 1; i < tabel.size(); i++) {
            assertTrue(tabel.get(i - 1).startTime <= tabel.get(i).startTime);
        }
        assertFalse("only intervals are told", verteld.stream().anyMatch(b -> b.isOefening));

        // a rebuild keeps the finished exercises and injects them again
        calculator.initOefeningenAlsIntervallen(oefeningen, true);
        calculator.clear(true);
        assertTrue(DataPointSafe.getCopyOfIntervallen().isEmpty());
        List<IntervalBucket> tussentijden = DataPointSafe.getCopyOfTussentijden();
        assertEquals(klaar, tussentijden);
        int volgende = 0;
        for (DataPoint d : DataPointSafe.getCopyOfDataPoints()) {
            // Each exercise that starts before the sample's time is injected before that sample is
            // replayed, which keeps the table in time order.
            while (volgende < tussentijden.size() && tussentijden.get(volgende).startTime < d.tijdInSecondes) {
                DataPointSafe.injectTussentijdInIntervalList(tussentijden.get(volgende++));
            }
            calculator.updateTable(d, true);
        }
        // The rebuild reproduces the same number of rows as the live run.
        assertEquals(tabel.size(), DataPointSafe.getCopyOfIntervallen().size());
        assertEquals(2, DataPointSafe.getOefeningen().size());

        // reset clears the exercises and the samples.
        run.reset();
        assertTrue(DataPointSafe.getOefeningen().isEmpty());
        assertTrue(DataPointSafe.getCopyOfDataPoints().isEmpty());
    }

    private static InschrijvingOefening oefening(int start, int duur) {
        InschrijvingOefening o = new InschrijvingOefening();
        o.StartTijdInSecondes = start;
        o.DuurInSecondes = duur;
        o.Type = InschrijvingOefening.TYPE_HARDLOPEN;
        return o;
    }
}
