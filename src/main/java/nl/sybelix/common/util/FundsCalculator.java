package nl.sybelix.common.util;

public class FundsCalculator {

    /**
     * What a sponsor pays for an activity: the price per km times the distance, but never more
     * than the campaign's maximum. E.g. 0.50 per km over 12,500 m with a maximum of 5 gives 5.
     */
    public static double getFundrunnerYield(double kilometerPrice, double distanceInMeters, double maxPrice) {
        double yield = kilometerPrice * distanceInMeters / 1000d;
        return Math.min(yield, maxPrice);
    }
}
