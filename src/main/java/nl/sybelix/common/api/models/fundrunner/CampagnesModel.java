package nl.sybelix.common.api.models.fundrunner;

import java.util.List;

/**
 * The sponsor campaigns offered for an activity and charity.
 */
public class CampagnesModel {
    public List<CampagneSummary> Campagnes;

    /**
     * A sponsor pays KilometerPrijs euro per km, up to MaxPrijs euro per activity.
     */
    public static class CampagneSummary {
        public Integer Id;
        public Integer OrganisatieId;
        public String Naam;
        public double KilometerPrijs;
        public double MaxPrijs;
        public boolean HeeftVoordeel;
        public String VoordeelTekst;
        public String LogoUrl;
        public String TagOnNaam;
        public String TagOnOmschrijving;
        public String TagOnWebsite;
        public String TagOnHashTag;
    }
}
