/*
 * Data model for an event's results grouped per race, plus a results link.
 */
package nl.sybelix.common.api.models.Event.results;

import java.util.List;

public class GetOverallResultsResponse {
    public int EventId;
    public String ResultsUrl;
    public List<RaceResults> RaceResults;
}
