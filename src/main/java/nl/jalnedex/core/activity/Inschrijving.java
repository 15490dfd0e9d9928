package nl.jalnedex.core.activity;

import java.util.ArrayList;

import nl.sybelix.common.api.models.fundrunner.FundrunnerSummary;

/**
 * What a run is for: a Fundrunner registration (activity, charity, sponsor campaign), a target
 * (distance, time, speed, kcal or heart-rate zone, chosen by the goal) or a training with its
 * exercises.
 */
public class Inschrijving {
    public FundrunnerSummary FundrunnerSummary = new FundrunnerSummary();
    public ArrayList<InschrijvingOefening> Oefeningen = new ArrayList<>();
    public String Titel;
    public int AfstandInMeters;
    public int StreeftijdInSecondes;
    public float DoelSnelheid;
    public int DoelKcal;
    public int DoelHartslagZone;
    /** Kind of target: 0 distance and time, 1 distance, 2 time, 3 speed, 4 kcal, 6 heart-rate zone. */
    private int mDoel;

    public int getDoel() {
        return mDoel;
    }

    public void setDoel(int doel) {
        mDoel = doel;
    }

    public boolean hasOefeningen() {
        return Oefeningen != null && !Oefeningen.isEmpty();
    }
}
