package nl.sybelix.common.api.models.Event.results;

import java.util.List;

/**
 * The results of the participants asked for by external id, over all races.
 */
public class GetPersonalResultsResponse {
    public int EventId;
    public List<ParticipantResult> Results;
}
