/*
 * Flags from the can-connect check; any absent key stays false.
 */
package nl.jalnedex.mmt.api.models;

public class CanConnectBibModel {

    public boolean IsOk;
    public boolean SocialSharesEnabled;
    public boolean FacebookShareEnabled;
    public boolean TwitterShareEnabled;
    public boolean AreBibsAvailable;
}
