/*
 * Gson fills this by field name. GoedDoelSummary is also the charity that FundrunnerSummary keeps.
 */
package nl.sybelix.common.api.models.fundrunner;

import java.util.List;

/**
 * The charities that can be run for.
 */
public class GoedeDoelenModel {
    public List<GoedDoelSummary> GoedeDoelen;

    public static class GoedDoelSummary {
        public int Id;
        public String Naam;
        public int AantalCampagnes;
        public String LogoUrl;
        public String NaamOpTwitter;
    }
}
