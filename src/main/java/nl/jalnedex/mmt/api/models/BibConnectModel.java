/*
 * Result of a bib-connect call, read from JSON by Gson, with a helper that turns the numeric
 * status into a localized message.
 */
package nl.jalnedex.mmt.api.models;

import android.content.Context;

import nl.jalnedex.mmt.R;

public class BibConnectModel {

    public boolean IsOk;
    public String Message;
    public int RaceId;
    /**
     * Private, so callers see it only through getStatusString; Gson still fills it, and a response
     * without it leaves it null.
     */
    private Integer Status;
    public String ExternalId;

    /**
     * Maps codes 1 to 7 to string resources; null, 0 or any other code gives an empty string.
     * Codes 3 and 5 choose their text by AreBibsAvailable, so 5 with false gives the plain
     * no-match message.
     */
    public String getStatusString(Context c, boolean AreBibsAvailable) {
        if (Status == null) return "";
        switch (Status) {
            case 1:
                return c.getString(R.string.onboarding_bibconnect_status_invalid_user);
            case 2:
                return c.getString(R.string.onboarding_bibconnect_status_invalid_event);
            case 3:
                return AreBibsAvailable ? c.getString(R.string.onboarding_bibconnect_status_missing_bib_or_name ) : c.getString(R.string.onboarding_bibconnect_status_missing_name);
            case 4:
                return c.getString(R.string.onboarding_bibconnect_status_missing_birthdate);
            case 5:
                return AreBibsAvailable ? c.getString(R.string.onboarding_bibconnect_status_no_match_with_bib) : c.getString(R.string.onboarding_bibconnect_status_no_match);
            case 6:
                return c.getString(R.string.onboarding_bibconnect_status_multiple_matches);
            case 7:
                return c.getString(R.string.onboarding_bibconnect_status_bib_already_claim);
            default:
                return "";
        }
    }

}
