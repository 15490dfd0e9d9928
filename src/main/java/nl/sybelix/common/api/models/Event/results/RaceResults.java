package nl.sybelix.common.api.models.Event.results;

import java.util.List;

/**
 * The results of one race of the event, as a section of the overall or search results.
 */
public class RaceResults {
    public int RaceId;
    public String RaceName;
    public int DistanceInM;
    public String ResultsUrl;
    public List<ParticipantResult> Results;
}
