/*
 * Plain JUnit checks, run without Robolectric, of the sponsor-yield sum, euro formatting, locale
 * parsing and date arithmetic in the util package.
 */
package nl.sybelix.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import org.junit.Test;

public class AmountsDatesLocalesTest {

    @Test
    public void sponsorYieldIsPricePerKmTimesDistanceCappedAtTheMaximum() {
        // The distance 12500 counts as metres here: 0.25 €/km × 12.5 km = 3.125, which is under
        // the cap of 5; at 0.50 the result of 6.25 is capped to 5.
        assertEquals(3.125, FundsCalculator.getFundrunnerYield(0.25, 12500, 5), 1e-9);
        assertEquals(5.0, FundsCalculator.getFundrunnerYield(0.50, 12500, 5), 1e-9);
        assertEquals(0.0, FundsCalculator.getFundrunnerYield(0.50, 0, 5), 1e-9);
    }

    @Test
    public void euroAmountsAreWrittenTheDutchWayAndRoundedHalfUp() {
        // 3.125 becomes 3,13 because halves round up; half-even rounding would give 3,12.
        assertEquals("\u20AC 3,13", MoneyFormatter.getFormattedEuro(3.125));
        assertEquals("\u20AC 1.250,50", MoneyFormatter.getFormattedEuro(1250.5));
        assertEquals("\u20AC 0,25 per km", MoneyFormatter.getFormattedEuroPerKm(0.25, "per km"));
        assertEquals("max \u20AC 25,00", MoneyFormatter.getFormattedEuroMax(25, "max"));
    }

    @Test
    public void parsedLocalesGiveTheirTextBackThroughToString() {
        for (String text : new String[]{"nl", "en", "en_GB", "fr_BE", "es_ES", "de", "es_ES_TRADITIONAL"}) {
            // Language, country and variant (as in es_ES_TRADITIONAL) come back unchanged from a
            // parse followed by toString, and a hyphen is also accepted as separator.
            assertEquals(text, LocaleUtil.parseLocale(text).toString());
        }
        assertEquals(new Locale("en", "GB"), LocaleUtil.parseLocale("en-GB"));
        assertNull(LocaleUtil.parseLocale(""));
    }

    @Test
    public void todayAndLaterDaysCountAsUpcomingButYesterdayDoesNot() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date startOfToday = c.getTime();

        assertTrue(DateUtil.isTodayOrLater(startOfToday));
        assertTrue(DateUtil.isTodayOrLater(DateUtil.addDaysToDate(startOfToday, 1)));
        // One millisecond before local midnight falls on yesterday.
        assertFalse(DateUtil.isTodayOrLater(new Date(startOfToday.getTime() - 1)));
    }

    @Test
    public void differencesAreWholeUnitsFromTheFirstDateToTheSecond() {
        Date from = new Date(1_500_000_000_000L);
        Date to = new Date(from.getTime() + ((2 * 24 + 5) * 60 + 40) * 60_000L);

        // The remaining 40 minutes are dropped, because only whole days and whole hours count.
        assertArrayEquals(new long[]{2, 5}, DateUtil.calculateDiffInDaysAndHours(from, to));
        // A countdown that has passed shows negative parts.
        assertArrayEquals(new long[]{-2, -5}, DateUtil.calculateDiffInDaysAndHours(to, from));
        // 2 × 1440 + 5 × 60 + 40 = 3220 minutes; in reverse order the result is negative, and 3220
        // × 60 = 193200 seconds.
        assertEquals(3220, DateUtil.getDateDiffInMinutes(from, to));
        assertEquals(-193200, DateUtil.getDateDiffInSeconds(to, from));
    }
}
