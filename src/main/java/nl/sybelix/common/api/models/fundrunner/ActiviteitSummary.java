package nl.sybelix.common.api.models.fundrunner;

/**
 * A kind of activity (running, cycling, ...) that can be sponsored.
 */
public class ActiviteitSummary {
    public int Id;
    public String Naam;
    public int AantalCampagnes;

    public ActiviteitSummary() {
    }
}
