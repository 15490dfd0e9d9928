/*
 * Gson fills these public fields by name from the server's JSON answer.
 */
package nl.sybelix.common.api.models.fundrunner;

import java.util.Date;
import java.util.List;

/**
 * The latest activities posted by Fundrunner users.
 */
public class RecentResultsModel {
    public List<RecentResult> Results;

    public static class RecentResult {
        public String Naam;
        public String ActiviteitNaam;
        public String GoedDoelNaam;
        public double AfstandInMeters;
        public double Bedrag;
        /**
         * With the Gson of GsonHelper this is read by ISODateSerializer, as UTC when no offset is
         * given.
         */
        public Date Datum;
    }
}
