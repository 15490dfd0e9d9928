/*
 * Part of the stand-in server for the apps' APIs (see StandInServer): JSON and date helpers.
 * Dates go out as ISO-8601 UTC ("2026-12-17T10:00:00Z"), as the apps' ISODateSerializer reads.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

final class Json {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    private Json() {
    }

    static String iso(long millis) {
        return ISO.format(Instant.ofEpochMilli(millis));
    }

    /**
     * Reads a moment: epoch ms, ISO-8601 with or without zone and fraction (no zone = UTC), or
     * "yyyy/MM/dd HH:mm:ss" or yyyyMMddHHmmss. Null when it can't be read.
     */
    static Long parseTime(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        if (s.isEmpty()) {
            return null;
        }
        if (s.matches("(19|20)\\d{12}")) {
            return LocalDateTime.parse(s, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")).toInstant(ZoneOffset.UTC).toEpochMilli();
        }
        if (s.matches("-?\\d{9,}")) {
            return Long.parseLong(s);
        }
        s = s.replace('/', '-').replace(' ', 'T');
        try {
            return OffsetDateTime.parse(s).toInstant().toEpochMilli();
        } catch (DateTimeParseException ignored) {
            // next form
        }
        try {
            return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (DateTimeParseException ignored) {
            // next form
        }
        try {
            return LocalDate.parse(s.length() >= 10 ? s.substring(0, 10) : s).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

    /** A birth date as yyyy-MM-dd, yyyyMMdd or an ISO moment; null when unreadable. */
    static LocalDate parseDay(String s) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        s = s.trim();
        try {
            if (s.matches("\\d{8}")) {
                return LocalDate.parse(s, DateTimeFormatter.BASIC_ISO_DATE);
            }
            return LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    static JsonElement parse(String text) {
        return JsonParser.parseString(text);
    }

    static <T> T read(String resource, Class<T> type) {
        InputStream in = Json.class.getResourceAsStream("data/" + resource);
        if (in == null) {
            throw new IllegalStateException("Seed data not on the class path: standin/server/data/" + resource);
        }
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return GSON.fromJson(r, type);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy of a seed object with {base} replaced. */
    static JsonObject copy(StandInServer s, JsonObject o) {
        return o == null ? new JsonObject() : parse(s.base(GSON.toJson(o))).getAsJsonObject();
    }
}
