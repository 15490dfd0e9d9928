package nl.sybelix.common.util;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Euro amounts as the Dutch write them: "€ 1.250,50".
 */
public class MoneyFormatter {

    private static final String EURO = "\u20AC ";

    public static String getFormattedEuro(double amount) {
        DecimalFormat format = new DecimalFormat("#,##0.00", new DecimalFormatSymbols(new Locale("nl", "NL")));
        format.setRoundingMode(RoundingMode.HALF_UP);
        return EURO + format.format(amount);
    }

    /**
     * E.g. "€ 0,25 per km" with the label "per km".
     */
    public static String getFormattedEuroPerKm(double amount, String perKmLabel) {
        return getFormattedEuro(amount) + " " + perKmLabel;
    }

    /**
     * E.g. "max € 25,00" with the label "max".
     */
    public static String getFormattedEuroMax(double amount, String maxLabel) {
        return maxLabel + " " + getFormattedEuro(amount);
    }
}
