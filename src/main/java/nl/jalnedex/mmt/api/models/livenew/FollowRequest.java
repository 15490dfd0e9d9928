/*
 * Carries follow settings: preferred language id, optional Twitter and Facebook credentials with
 * sharing flags, and a push-notification flag.
 */
package nl.jalnedex.mmt.api.models.livenew;

public class FollowRequest {

    public String PreferredLcid;

    public String TwitterOAuthToken;
    public String TwitterOAuthSecret;
    public Boolean ShareTwitterUpdate;

    public String FacebookAccessToken;
    public boolean ShareFacebookPost;
    public String FacebookWelcomeText;

    public Boolean SharePushNotification;

}
