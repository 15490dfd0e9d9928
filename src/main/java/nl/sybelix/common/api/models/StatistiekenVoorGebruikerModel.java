package nl.sybelix.common.api.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.jalnedex.core.activity.InschrijvingOefening;

/**
 * The dated trainings the user is registered for, with their exercises.
 */
public class StatistiekenVoorGebruikerModel {
    public List<InschrijvingSamenvatting> Inschrijvingen;

    public static class InschrijvingSamenvatting {
        public int Id;
        public Date Date;
        public String Titel;
        public ArrayList<InschrijvingOefening> Oefeningen;
    }
}
