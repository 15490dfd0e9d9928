/*
 * Converts java.util.Date to and from JSON strings for the Gson built by GsonHelper, using
 * Joda-Time formatters fixed to UTC. Writing drops the milliseconds when they are zero. Reading
 * accepts any form the ISO parser takes, and turns null, JSON null and blank text into a null
 * date.
 */
package nl.sybelix.common.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Reads and writes dates as the servers send them: ISO 8601, with or without milliseconds and
 * offset ("2016-09-18T09:30:00", "2016-09-18T09:30:00.250Z", "2016-09-18T11:30:00+02:00", or a
 * date alone). A date without an offset is UTC. Dates are written in UTC with a "Z".
 */
public class ISODateSerializer implements JsonSerializer<Date>, JsonDeserializer<Date> {

    /**
     * An offset in the text wins, and withZone only supplies UTC when the text has none, so
     * 09:30:00 and 11:30:00+02:00 read as the same instant.
     */
    private static final DateTimeFormatter PARSER = ISODateTimeFormat.dateTimeParser().withZone(DateTimeZone.UTC);
    private static final DateTimeFormatter WRITER = ISODateTimeFormat.dateTimeNoMillis().withZone(DateTimeZone.UTC);
    private static final DateTimeFormatter WRITER_MILLIS = ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC);

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        if (src == null) {
            return JsonNull.INSTANCE;
        }
        long time = src.getTime();
        // A whole second such as 09:30:00.000 prints as 2016-09-18T09:30:00Z, and 250 ms past it
        // prints as 2016-09-18T09:30:00.250Z.
        return new JsonPrimitive(time % 1000 == 0 ? WRITER.print(time) : WRITER_MILLIS.print(time));
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        String text = json.getAsString().trim();
        if (text.length() == 0) {
            return null;
        }
        try {
            return new Date(PARSER.parseMillis(text));
        } catch (IllegalArgumentException e) {
            // This turns the failure into Gson's own exception type, with the rejected text in its
            // message.
            throw new JsonParseException("Not an ISO 8601 date: " + text, e);
        }
    }
}
