package nl.sybelix.common.api.models;

/**
 * Whether the account has a valid Facebook connection, with its access token.
 */
public class FacebookConnectionModel extends GenericModel {
    public String AccessToken;
}
