package nl.sybelix.common.util;

import java.util.Locale;

public class LocaleUtil {

    /**
     * Reads a locale written as Locale.toString() does: "nl", "en_GB", or with a variant
     * "es_ES_TRADITIONAL" ("-" is accepted as separator too). For such a text,
     * parseLocale(text).toString() gives the text back. Null or empty gives null.
     */
    public static Locale parseLocale(String text) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        String[] parts = text.trim().split("[_-]", 3);
        if (parts.length == 1) {
            return new Locale(parts[0]);
        } else if (parts.length == 2) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(parts[0], parts[1], parts[2]);
    }
}
