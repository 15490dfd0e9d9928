package nl.sybelix.common.converters;

public class WeatherConverter {

    /**
     * Degrees Celsius to degrees Fahrenheit, rounded: 20 gives 68, -40 gives -40.
     */
    public static int CelciusToFahrenheit(int celsius) {
        return Math.round(celsius * 9f / 5f + 32f);
    }
}
