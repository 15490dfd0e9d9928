package nl.sybelix.common.api.models.fundrunner;

/**
 * Answer of reserving an activity for a charity and campaign; Message explains a refusal.
 */
public class ReserveerActiviteitModel {
    public boolean IsOk;
    public String Message;
}
