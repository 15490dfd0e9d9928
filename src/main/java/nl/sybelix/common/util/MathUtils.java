package nl.sybelix.common.util;

public class MathUtils {

    /**
     * Rounds to the nearest whole number, halves up (2.5 gives 3, -2.5 gives -2).
     */
    public static int round(float value) {
        return Math.round(value);
    }

    public static int round(double value) {
        return (int) Math.round(value);
    }
}
