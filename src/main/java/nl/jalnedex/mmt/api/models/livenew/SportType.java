package nl.jalnedex.mmt.api.models.livenew;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import com.google.gson.annotations.SerializedName;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import nl.jalnedex.core.activity.RunData;
import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.sybelix.common.util.MathUtils;

/**
 * Sport codes arrive as strings. UNKNOWN is bound to a name no listed code uses; an unmatched code
 * leaves the field null.
 */
public enum SportType {
    @SerializedName("1") RUNNING(R.drawable.multisport_running),
    @SerializedName("2") CYCLING(R.drawable.multisport_cycling),
    @SerializedName("3") SWIMMING(R.drawable.multisport_swimming),
    @SerializedName("4") MULTISPORT,
    @SerializedName("5") WALKING(R.drawable.multisport_walking),
    @SerializedName("6") INLINE_SKATING(R.drawable.multisport_inlineskating),
    @SerializedName("7") ROWING(R.drawable.multisport_rowing),
    @SerializedName("8") ICE_SKATING(R.drawable.multisport_iceskating),
    @SerializedName("103") TRANSITION,
    @SerializedName("does not exist") UNKNOWN;

    private int iconResId;

    /**
     * -1 means no icon: MULTISPORT, TRANSITION and UNKNOWN have none. Check before using it as a
     * resource id.
     */
    SportType() {
        this.iconResId = -1;
    }

    SportType(int iconResId) {
        this.iconResId = iconResId;
    }

    /**
     * Returns a resource id of a vector drawable belonging to this sport type
     * @return a resource id of a vector drawable belonging to this sport type
     */
    public int getIconResId() {
        return this.iconResId;
    }

    /**
     * Formats a distance according to the user's unit preference. Depending on that preference it will use a metric
     * or imperial value. This is also how it will be translated.
     *
     * @param totalDistanceInM The total distance in meters which is defined by the total race length
     * @param distanceInM The current progress in meters.
     * @return String representing the distance with a symbol of the unit.
     */
    public String formatDistance(int distanceInM, int totalDistanceInM) {
        MmtApplication app = MmtApplication.getApp();
        boolean speedIsMetric = app.getSettings().speedUnitIsMetric();

        // Its possible that finishers distance exceeds the official distance.
        // Set the distance to the total distance when this occurs
        distanceInM = (distanceInM > totalDistanceInM) ? totalDistanceInM : distanceInM;

        // convert to yards when imperial
        int totalDistanceUnits = speedIsMetric ? totalDistanceInM : (int)( totalDistanceInM* 1.09361f );
        // 1.09361 yards per meter, and the cast truncates: 1000 m becomes 1093 yd. The traveled
        // distance is already clamped to the total here.
        int distanceUnits = speedIsMetric ? distanceInM : (int)(distanceInM* 1.09361f );

        // Most of the time the total distance is larger than 1760 yards. However, this isn't always the case. Indoor
        // athletics tracks or swimming pools have a shorter distance. If this is the case we might want
        // to display it in yard
        int threshold = speedIsMetric ? 1000 : 1760;
        // Both the total and the traveled value use the same unit, chosen by the total alone. A 50
        // m pool stays in meters, and 5000 m switches to kilometers.
        boolean displayInSmallUnit = totalDistanceUnits <= threshold;

        // Sometimes both the 'traveled' distance and total distance is displayed. If the traveled distance
        // equals 0 (zero) we don't add it to the display.
        boolean justDisplayTotal = distanceInM == 0;

        // Factor to convert the small unit to the big unit
        float conversionFactor = speedIsMetric ? 0.001f : 0.000568182f;

        // 0.000568182 is 1/1760, miles per yard. For example, 10000 m imperial gives 10936 yd,
        // which is 6.21 miles and prints as "6.2".
        float outputDistanceUnits = displayInSmallUnit ? totalDistanceUnits : totalDistanceUnits * conversionFactor;

        String distance = null;

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // "#.#" keeps at most one decimal and drops a trailing zero, so 5.0 prints "5". The
        // separator follows the default locale.
        DecimalFormat formatter = new DecimalFormat("#.#", symbols);

        // Set the correct unit abbreviation
        int resId;

        if(speedIsMetric){
            resId = displayInSmallUnit ? R.string.meters_short : R.string.kilometers_short;
        }
        else{
            resId = displayInSmallUnit ? R.string.yard_short : R.string.miles_short;
        }

        String unitAbbreviation = app.getString(resId);

        distance = String.format("%s%s", formatter.format( outputDistanceUnits ), unitAbbreviation );

        // Tested on the clamped meters, so a distance of 0 shows only the total.
        if(!justDisplayTotal){
            float traveled = displayInSmallUnit ? distanceUnits : distanceUnits * conversionFactor;

            // Result is "traveled+unit / total+unit". For example, 2500 of 5000 m gives 2.5 and 5
            // with the kilometer abbreviation.
            distance = String.format(
                    "%s%s / %s",
                    formatter.format( traveled ),
                    unitAbbreviation,
                    distance
            );
        }

        return distance;
    }

    /**
     * Format the current speed according to the correct unit.
     * @return a string that represents the speed
     */
    public SpannableString formatSpeed( double currentSpeed) {
        MmtApplication app = MmtApplication.getApp();
        boolean speedIsMetric = app.getSettings().speedUnitIsMetric();

        SpannableString speed = null;

        // Running shows pace, swimming shows time per 100 m or 100 yd, transition shows a dash,
        // and every other type, UNKNOWN included, shows speed.
        switch(this) {
            case RUNNING:
                double pace = MathUtils.round(RunData.calculatePaceFromSpeed((float)currentSpeed));

                int paceResId = speedIsMetric ? R.string.pace_metric_short : R.string.pace_imperial_short;

                String paceString = RunDataFormatter.secondesToDisplay((long) pace, false);

                String paceOutput = app.getString(paceResId);

                speed = new SpannableString(String.format("%s %s", paceString, paceOutput));
                // Spans start at the end of the number, so the space and the unit are drawn at 60%
                // size in opaque grey.
                speed.setSpan(new RelativeSizeSpan(0.6f), paceString.length(), speed.length(), 0);
                speed.setSpan(new ForegroundColorSpan(0xFF999999), paceString.length(), speed.length(), 0);

                break;
            case SWIMMING:
                double spm = RunData.kmhToSecondsPerKm( currentSpeed );
                // Metric uses seconds per 100 m and imperial uses seconds per 100 yd, matching the
                // unit label chosen below.
                spm = speedIsMetric ? RunData.secondsPerKmToSecondsPer100M(spm) : RunData.secondsPerKmToSecondsPer100Yd(spm);

                int paceResource = speedIsMetric ? R.string.swimming_pace_metric : R.string.swimming_pace_imperial;

                String pacePer100m = RunDataFormatter.secondesToDisplay((long) spm, false);

                String paceUnit = app.getString(paceResource);

                speed = new SpannableString(String.format("%s %s", pacePer100m, paceUnit));
                speed.setSpan(new RelativeSizeSpan(0.6f), pacePer100m.length(), speed.length(), 0);
                speed.setSpan(new ForegroundColorSpan(0xFF999999), pacePer100m.length(), speed.length(), 0);
                break;

            case TRANSITION:
                speed = new SpannableString("-");
                break;
            default:

                DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                DecimalFormat formatter = new DecimalFormat("#.#", symbols);

                int resId = speedIsMetric ? R.string.speed_metric_abbr : R.string.speed_imperial_abbr;

                String speedAbbreviation = app.getString(resId);

                String speedString = formatter.format( speedIsMetric ? currentSpeed :
                        RunDataFormatter.convertSpeedToImperial( currentSpeed ) );

                speed = new SpannableString(
                        new StringBuilder()
                        .append( speedString )
                        .append( speedAbbreviation )
                        .toString()
                );
                // Same styling as the pace branches: only the abbreviation after the number is
                // shrunk and greyed.
                speed.setSpan(new RelativeSizeSpan(0.6f), speedString.length(), speed.length(), 0);
                speed.setSpan(new ForegroundColorSpan(0xFF999999), speedString.length(), speed.length(), 0);

                break;
        }

        return speed;

    }

}
