package nl.jalnedex.core.activity;

import java.text.DecimalFormat;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.Settings;
import nl.sybelix.common.converters.SecondsToDisplay;

/**
 * Texts of times, distances and speeds. Distances and speeds follow the unit setting (km or
 * miles), speeds also the pace setting (time per km or mile instead of km/h or mph).
 */
public class RunDataFormatter {
    private static final double METERS_PER_MILE = 1609.344;
    private static final double KM_PER_MILE = METERS_PER_MILE / 1000.0;

    /** Seconds as "H:MM:SS"; below an hour "M:SS" unless showHours. */
    public static String secondesToDisplay(long seconds, boolean showHours) {
        return SecondsToDisplay.secondesToDisplay(seconds, showHours);
    }

    /** Seconds as whole minutes, rounded. */
    public static int secondsToMinutes(int seconds) {
        return Math.round(seconds / 60f);
    }

    /** The running time of the current run as "H:MM:SS". */
    public static String getRunningTimeFormatted() {
        BaseApplication app = BaseApplication.getInstance();
        return secondesToDisplay(app == null ? 0 : app.getRunData().getRunningTime(), true);
    }

    /** Metres in km or miles after the unit setting, with " km"/" mi" when withUnit. */
    public static String getFormattedDistanceInKmOrMile(double meters, boolean withUnit, DecimalFormat format) {
        boolean metric = isMetric();
        double value = metric ? meters / 1000.0 : meters / METERS_PER_MILE;
        return format.format(value) + (withUnit ? " " + getDistanceUnit(metric) : "");
    }

    /** Metres in km with two decimals, e.g. "5,25 km" (Dutch) or "5.25 km". */
    public static String getDistanceInKmFormatted(double meters, boolean withUnit) {
        return new DecimalFormat("0.00").format(meters / 1000.0) + (withUnit ? " km" : "");
    }

    /**
     * A speed in km/h as pace ("5:30 min/km") when the pace setting is on, else as speed ("10,9
     * km/h"); in miles unless metric units are set or forceMetric.
     */
    public static String getFormattedSpeed(double speedKmh, boolean withUnit, boolean forceMetric) {
        Settings settings = getSettings();
        if (settings != null && !settings.showSnelheidInPace()) {
            return getFormattedSpeedNoPace(speedKmh, withUnit, forceMetric);
        }
        boolean metric = forceMetric || isMetric();
        double speed = metric ? speedKmh : convertSpeedToImperial(speedKmh);
        String pace = secondesToDisplay(Math.round(RunData.kmhToSecondsPerKm(speed)), false);
        return pace + (withUnit ? " " + getSpeedUnit(metric, true) : "");
    }

    /** A speed in km/h as speed, never as pace ("10,9 km/h" or "6,8 mph"). */
    public static String getFormattedSpeedNoPace(double speedKmh, boolean withUnit, boolean forceMetric) {
        boolean metric = forceMetric || isMetric();
        double speed = metric ? speedKmh : convertSpeedToImperial(speedKmh);
        return new DecimalFormat("0.0").format(speed) + (withUnit ? " " + getSpeedUnit(metric, false) : "");
    }

    public static double convertSpeedToImperial(double speedKmh) {
        return speedKmh / KM_PER_MILE;
    }

    public static String getDistanceUnit(boolean metric) {
        return metric ? "km" : "mi";
    }

    public static String getSpeedUnit(boolean metric, boolean pace) {
        if (pace) {
            return metric ? "min/km" : "min/mi";
        }
        return metric ? "km/h" : "mph";
    }

    /** The unit setting; metric when no app settings exist. */
    public static boolean isMetric() {
        Settings settings = getSettings();
        return settings == null || settings.speedUnitIsMetric();
    }

    /** The pace setting; pace when no app settings exist. */
    public static boolean isPace() {
        Settings settings = getSettings();
        return settings == null || settings.showSnelheidInPace();
    }

    private static Settings getSettings() {
        BaseApplication app = BaseApplication.getInstance();
        return app == null ? null : app.getSettings();
    }
}
