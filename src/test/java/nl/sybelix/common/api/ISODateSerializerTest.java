/*
 * Tests how CacheManager.readFromJson reads dates in cached JSON and how GsonHelper's Gson writes
 * them. The server's ISO 8601 forms, with or without a zone, a fraction or a time, are read as UTC
 * instants. A date that cannot be read makes the whole read give null, and written dates read back
 * unchanged.
 */
package nl.sybelix.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel.InschrijvingSamenvatting;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ISODateSerializerTest {

    private static final long SEP_18_0930_UTC = 1474191000000L;

    /**
     * Parses the text as if it were a cached file; the result is null when the file cannot be
     * read, as the second test shows.
     */
    private static StatistiekenVoorGebruikerModel read(String json) {
        return CacheManager.readFromJson(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)),
                StatistiekenVoorGebruikerModel.class);
    }

    @Test
    public void cachedJsonReadsTheServersDateFormsAsUtc() {
        StatistiekenVoorGebruikerModel model = read("{\"Inschrijvingen\":["
                + "{\"Date\":\"2016-09-18T09:30:00\"},"
                + "{\"Date\":\"2016-09-18T09:30:00.250Z\"},"
                + "{\"Date\":\"2016-09-18T11:30:00+02:00\"},"
                + "{\"Date\":\"2016-09-18\"},"
                + "{\"Date\":null}]}");

        assertEquals(SEP_18_0930_UTC, model.Inschrijvingen.get(0).Date.getTime());
        assertEquals(SEP_18_0930_UTC + 250, model.Inschrijvingen.get(1).Date.getTime());
        // 11:30 at +02:00 is the same instant as 09:30 UTC.
        assertEquals(SEP_18_0930_UTC, model.Inschrijvingen.get(2).Date.getTime());
        // A date with no time reads as midnight UTC, which is 9 h 30 min, or 570 × 60,000 =
        // 34,200,000 ms, before the reference time.
        assertEquals(SEP_18_0930_UTC - (9 * 60 + 30) * 60_000L, model.Inschrijvingen.get(3).Date.getTime());
        assertNull(model.Inschrijvingen.get(4).Date);
    }

    @Test
    public void aDateThatIsNoIsoDateMakesTheCachedFileUnreadable() {
        assertNull(read("{\"Inschrijvingen\":[{\"Date\":\"18-09-2016\"}]}"));
    }

    @Test
    public void datesAreWrittenInUtcAndReadBackTheSame() {
        InschrijvingSamenvatting whole = new InschrijvingSamenvatting();
        whole.Date = new Date(SEP_18_0930_UTC);
        InschrijvingSamenvatting withMillis = new InschrijvingSamenvatting();
        withMillis.Date = new Date(SEP_18_0930_UTC + 250);

        String json = new GsonHelper().createGson().toJson(java.util.Arrays.asList(whole, withMillis));

        // A whole second is written without a fraction and 250 ms as .250; both end in Z, and Id
        // is written with its default of 0.
        assertEquals("[{\"Id\":0,\"Date\":\"2016-09-18T09:30:00Z\"},{\"Id\":0,\"Date\":\"2016-09-18T09:30:00.250Z\"}]", json);
        StatistiekenVoorGebruikerModel back = read("{\"Inschrijvingen\":" + json + "}");
        assertEquals(whole.Date, back.Inschrijvingen.get(0).Date);
        assertEquals(withMillis.Date, back.Inschrijvingen.get(1).Date);
    }
}
