package nl.sybelix.common.api.models.fundrunner;

/**
 * The choices of the Fundrunner wizard: the activity, the charity and the sponsor campaign.
 */
public class FundrunnerSummary {
    public ActiviteitSummary activiteitSummary;
    public GoedeDoelenModel.GoedDoelSummary goedDoelSummary;
    public CampagnesModel.CampagneSummary campagneSummary;

    public FundrunnerSummary() {
    }
}
