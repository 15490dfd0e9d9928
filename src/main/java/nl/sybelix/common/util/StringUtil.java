/*
 * Null-safe emptiness checks: null and the empty string count as empty, but a string of spaces
 * does not.
 */
package nl.sybelix.common.util;

public class StringUtil {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotNullOrEmpty(String value) {
        return !isNullOrEmpty(value);
    }
}
