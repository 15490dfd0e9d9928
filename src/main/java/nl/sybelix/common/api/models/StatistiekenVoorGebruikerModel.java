package nl.sybelix.common.api.models;

import java.util.Date;
import java.util.List;

/**
 * The dated trainings the user is registered for.
 */
public class StatistiekenVoorGebruikerModel {
    public List<InschrijvingSamenvatting> Inschrijvingen;

    public static class InschrijvingSamenvatting {
        public int Id;
        public Date Date;
        public String Titel;
    }
}
