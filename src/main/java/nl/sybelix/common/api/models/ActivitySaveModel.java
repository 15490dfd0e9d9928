package nl.sybelix.common.api.models;

import java.util.Date;

/**
 * A finished Fundrunner activity as it is posted to the server, and as it is kept in a backup
 * until it is posted.
 */
public class ActivitySaveModel {
    public int activiteitId;
    public int goedDoelId;
    public Integer campagneId;
    public double afstandInMeters;
    public long tijdInSecondes;
    public Date startTijdUtc;

    public boolean postToFacebook;
    public boolean postToTwitter;
    public String facebookMessage;
    public boolean messageCustomized;

    public String campagneNaam;
    public String campagneOmschrijving;
    public String campagneWebsite;
    public String campagneLogoUrl;
}
