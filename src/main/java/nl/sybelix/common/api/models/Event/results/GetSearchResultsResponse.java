/*
 * Holds the same fields as GetOverallResultsResponse: event id, results link and per-race results.
 */
package nl.sybelix.common.api.models.Event.results;

import java.util.List;

public class GetSearchResultsResponse {
    public int EventId;
    public String ResultsUrl;
    public List<RaceResults> RaceResults;
}
