package nl.sybelix.common.api.models;

/**
 * Weather now and the forecast for today and the next two days. Temperatures are in degrees
 * Celsius, Neerslag is the expected precipitation in mm.
 */
public class WeatherInformationModel {

    public enum Weather {
        SUNNY(1), SLIGHTLY_OVERCAST(2), CLOUDED(3), RAINY(4), THUNDER(5), SNOW(6), HAIL(7), FOG(8), WINDY(9);

        public final int value;

        Weather(int value) {
            this.value = value;
        }
    }

    public static class WeatherDay {
        public Integer WeerType;
        public Double Temperatuur;
        public Double TemperatuurMax;
        public Double TemperatuurMin;
    }

    public WeatherDay Nu;
    public WeatherDay Vandaag;
    public WeatherDay Morgen;
    public WeatherDay Overmorgen;
    public Double Neerslag;
}
