/*
 * Five channel flags; any not set from data stays false.
 */
package nl.jalnedex.mmt.api.models;

public class FollowStatusResponse {
    public boolean PushNotificationEnabled;
    public boolean FacebookEnabled;
    public boolean TwitterEnabled;
    public boolean EmailEnabled;
    public boolean SmsEnabled;
}
