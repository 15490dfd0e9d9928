package nl.jalnedex.mmt.ui.cards.customcards.UtrechtMarathon;

/**
 * Body of the alarm post from ContactActivity: the alarm type (ContactActivity.TYPE_EMERGENCY or
 * TYPE_ORGANISATION) and the caller's last GPS fix.
 */
public class ContactModel {
    public int alarm;
    public double latitude;
    public double longitude;
}
