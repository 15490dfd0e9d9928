package nl.jalnedex.mmt.livetracking;

import java.text.DecimalFormat;

public class Constants {

    /**
     * Refresh rate for various changing content on the page.
     */
    public static final int REFRESH_RATE_IN_MS = 1000;

    /**
     * How a distance is formatted to a string: thousands grouped, at most one decimal.
     */
    public static final DecimalFormat ONE_DECIMAL_FORMAT = new DecimalFormat("#,##0.#");

    /**
     * Sorted ascending and mirrored around zero, with no zero entry. Neighbouring indices give the
     * next slower or faster step.
     */
    public static final int[] PLAYBACK_SPEEDS = new int[]{
            -24 * 10,
            -12 * 10,
            -6 * 10,
            -45,
            -3 * 10,
            -15,
            -1 * 10,
            -5,
            -1,
            1,
            5,
            1 * 10,
            15,
            3 * 10,
            45,
            6 * 10,
            12 * 10,
            24 * 10
    };

}
