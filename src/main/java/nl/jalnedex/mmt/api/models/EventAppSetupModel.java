package nl.jalnedex.mmt.api.models;

/**
 * Represents a EventInfoModel output object in application stile
 */
public class EventAppSetupModel {
    /**
     * Fields match JSON keys by exact name; absent keys stay null.
     */
    public String AppLogoUrl;
    public String AppLogoTransparentUrl;
    public String DescriptionShort;
    public String DescriptionLong;
    public String AppStoreName;
    public String Slug;
    public String ContactEmail;
    public String PrivacyPolicyUrl;
}
