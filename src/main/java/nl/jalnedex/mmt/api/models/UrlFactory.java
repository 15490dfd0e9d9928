/*
 * Builds the web-view URLs the app opens. All public methods except three add a page path to
 * c.getUrlHost() through getUrl, which appends mode=contentonly, the user guid, device guid and
 * version code, then any extra text. Two methods build the same query on a fixed host instead, and
 * showMobileProfileForWebView uses its own lowercase parameter set. Ids, slugs and names are
 * joined into the string as given, with no URL encoding.
 */
package nl.jalnedex.mmt.api.models;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.mmt.MmtApplication;

/**
 * Factory class for any given mobile URL.
 * <p/>
 * This class can be used to compose the query string for all possible mobile view url's. The reason for
 * this is that all these URL's require a few additional request parameters, such as user guid,
 * device guid and some more. Putting all this logic in a factory class removes that responsibility
 * from the caller.
 * <p/>
 * <p/>
 * Usage is very simple. Just call the getter for the given url you want. The factory class will
 * generate the complete URL. Make sure to supply the correct parameters for the call
 */
public class UrlFactory {

    ////////////////////////////////////////////////////////////////////////
    // Informatie
    ////////////////////////////////////////////////////////////////////////

    public static String showInfoHome(BaseApplication c) {
        // Path "/" gives host + "/?mode=contentonly&userGuid=...", the site root with the standard
        // parameters.
        return getUrl(c, "/");
    }

    public static String showInfoHartslagmeter(BaseApplication c) {
        // The info pages differ only in their path; each gets the same four standard parameters
        // and no extra.
        return getUrl(c, "/go/i/hartslagmeter");
    }

    public static String showInfoAudiocoaching(BaseApplication c) {
        return getUrl(c, "/go/i/audiocoaching");
    }

    public static String showInfoTrainingsschema(BaseApplication c) {
        return getUrl(c, "/go/i/trainingsschema");
    }

    public static String showInfoPlus(BaseApplication c) {
        return getUrl(c, "/go/i/plus");
    }


    ////////////////////////////////////////////////////////////////////////
    // HOME
    ////////////////////////////////////////////////////////////////////////

    public static String showHomeAdvertentie(MmtApplication c) {
        // Takes MmtApplication instead of BaseApplication because the theme comes from
        // getSettings(). The extra starts with & so it follows versionCode, as in
        // ...&versionCode=V&v=2&userTheme=T.
        return getUrl(c, "/home/minihomeandroid", "&v=2" + "&userTheme=" + c.getSettings().getDefaultTheme());
    }

    ////////////////////////////////////////////////////////////////////////
    // Wedstrijden
    ////////////////////////////////////////////////////////////////////////

    public static String showKaartDetails(BaseApplication c, String externalId) {
        // The external id goes into the path unchanged; id 123 gives
        // host/mobiel/mwedstrijden/details/123?mode=contentonly&...
        return getUrl(c, "/mobiel/mwedstrijden/details/" + externalId);
    }


    ////////////////////////////////////////////////////////////////////////
    // Winkels
    ////////////////////////////////////////////////////////////////////////

    public static String showMobielAanbiedingen(BaseApplication c) {
        return getUrl(c, "/mobiel/winkels/aanbiedingen");
    }

    public static String showWinkelDetails(BaseApplication c, String slug) {
        // The slug is placed in the path without encoding, so it must hold only characters that
        // are valid in a path segment.
        return getUrl(c, "/mobiel/winkels/details/" + slug);
    }


    ////////////////////////////////////////////////////////////////////////
    // Groepstrainingen
    ////////////////////////////////////////////////////////////////////////

    public static String showGroepDetails(BaseApplication c, String externalId) {
        // The group details and group training pages take the same kind of id but use different
        // path segments.
        return getUrl(c, "/mobiel/groepen/details/" + externalId);
    }

    public static String showGroepsTrainingDetails(BaseApplication c, String externalId) {
        return getUrl(c, "/mobiel/groepen/training/" + externalId);
    }

    ////////////////////////////////////////////////////////////////////////
    // LiveSporthive app test site
    ////////////////////////////////////////////////////////////////////////

    public static String showMobielProfiel(BaseApplication c) {
        // Uses a fixed host instead of getUrlHost(), so it does not follow the configured host;
        // the query is the same as getUrl's with an empty extra.
        String testUrl = "https://appsite.example/inapp/profile";
        testUrl += "?mode=contentonly";
        testUrl += "&userGuid=" + c.getUserGuid();
        testUrl += "&uniqueDeviceId=" + c.getDeviceGuid();
        testUrl += "&versionCode=" + c.getVersieCode();
        return testUrl;
    }

    public static String showMobileProfileForWebView(BaseApplication c, int eventId) {
        // Unlike getUrl, this uses lowercase parameter names, includes the event id, and omits
        // mode and versionCode; %s prints the int as a decimal, so 7 gives eventid=7.
        return String.format("%s/inapp/profile?eventid=%s&userguid=%s&uniquedeviceid=%s", c.getUrlHost(), eventId, c.getUserGuid(), c.getDeviceGuid());
    }

    public static String showTrainingPlanDetails(BaseApplication c, String externalId) {
        // Same fixed-host pattern as showMobielProfiel, with the external id added to the path.
        String testUrl = "https://appsite.example/inapp/trainingplan/details/" + externalId;
        testUrl += "?mode=contentonly";
        testUrl += "&userGuid=" + c.getUserGuid();
        testUrl += "&uniqueDeviceId=" + c.getDeviceGuid();
        testUrl += "&versionCode=" + c.getVersieCode();
        return testUrl;
    }

    ////////////////////////////////////////////////////////////////////////
    // Live
    ////////////////////////////////////////////////////////////////////////

    public static String showMobielProfielNietIngelogd(BaseApplication c) {
        // The guid parameters are added even on this page for users without a profile, whatever
        // their value.
        return getUrl(c, "/mobiel/profiel/geenprofiel");
    }

    public static String showMobielLiveTrack(BaseApplication c) {
        return getUrl(c, "/mobiel/profiel/currentlivetrack");
    }

    public static String showMobielLaatsteTijd(BaseApplication c) {
        return getUrl(c, "/mobiel/profiel/tijdlaatste");
    }

    ////////////////////////////////////////////////////////////////////////
    // Training
    ////////////////////////////////////////////////////////////////////////

    public static String showMobielUitrusting(BaseApplication c) {
        // The trailing slash is kept, which gives .../uitrusting/?mode=contentonly&...
        return getUrl(c, "/mobiel/uitrusting/");
    }

    public static String showMobielMotivatie(BaseApplication c) {
        return getUrl(c, "/mobiel/motivatie/");
    }

    public static String showHardloopschoenen(BaseApplication c) {
        // The extra adds view=responsive as the last parameter.
        return getUrl(c, "/hardloopschoenen/", "&view=responsive");
    }

    public static String showMobielMotivatieLivetracking(BaseApplication c) {
        return getUrl(c, "/mobiel/motivatie/livetracking");
    }


    ////////////////////////////////////////////////////////////////////////
    // Plus
    ////////////////////////////////////////////////////////////////////////

    public static String showMobielPlus(BaseApplication c) {
        return getUrl(c, "/mobiel/shop/plus");
    }

    public static String showMobielPlusBestellen(BaseApplication c) {
        // The fragment goes after the query, so the server gets the parameters.
        return getUrl(c, "/mobiel/shop/plus") + "#bestellen";
    }

    public static String showMobielPlusZonderShop(BaseApplication c) {
        // Same path as showMobielPlus; showShop=false is appended after versionCode.
        return getUrl(c, "/mobiel/shop/plus", "&showShop=false");
    }

    public static String showMobielShopBestelPlus(BaseApplication c) {
        return getUrl(c, "/mobiel/shop/bestel/plus-jaar");
    }

    ////////////////////////////////////////////////////////////////////////
    // TRAINING
    ////////////////////////////////////////////////////////////////////////

    public static String showTijdToevoegen(BaseApplication c) {
        return getUrl(c, "/mobiel/mtijden/tijdcreate");
    }

    public static String showTijdDetails(BaseApplication c, String timeItemId) {
        // In this group the time item, event item, race, training and schema ids all go into the
        // path unchanged.
        return getUrl(c, "/mobiel/mtijden/tijddetails/" + timeItemId);
    }

    public static String showInschrijvingen(BaseApplication c) {
        return getUrl(c, "/mobiel/mtijden/inschrijvingen");
    }

    public static String showInschrijvingDetails(BaseApplication c, String eventItemId) {
        return getUrl(c, "/mobiel/mtijden/inschrijvingdetails/" + eventItemId);
    }

    public static String showParcoursDetails(BaseApplication c, String raceId) {
        return getUrl(c, "/mobiel/mtijden/parcoursdetails/" + raceId);
    }

    public static String showTrainingDetails(BaseApplication c, String trainingGuid) {
        return getUrl(c, "/mobiel/mhardlopen/training/" + trainingGuid);
    }

    public static String showSchemaDetails(BaseApplication c, String schemaGuid) {
        return getUrl(c, "/mobiel/schemas/details/" + schemaGuid);
    }

    public static String showStartSchema(BaseApplication c, String schemaGuid) {
        return getUrl(c, "/mobiel/schemas/startschema/" + schemaGuid);
    }

    public static String showProfiel(BaseApplication c) {
        return getUrl(c, "/mobiel/mtijden/");
    }

    ////////////////////////////////////////////////////////////////////////
    // Profiel
    ////////////////////////////////////////////////////////////////////////

    public static String showProfielPublic(BaseApplication c) {
        // The current user name becomes a path segment, so the URL changes with it, and a name
        // containing '/' would add an extra segment.
        return getUrl(c, "/mobiel/mcommunity/profiel/" + c.getUserName());
    }

    public static String showProfielEdit(BaseApplication c) {
        return getUrl(c, "/mobiel/mcommunity/editprofiel");
    }

    public static String showProfielTwitter(BaseApplication c) {
        return getUrl(c, "/mobiel/mtijden/statustwitter");
    }

    public static String showProfielFacebook(BaseApplication c) {
        return getUrl(c, "/mobiel/mtijden/statusfacebook");
    }


    ////////////////////////////////////////////////////////////////////////
    // Internals
    ////////////////////////////////////////////////////////////////////////

    private static String getUrl(BaseApplication c, String relativeUrl) {
        // Shorthand for getUrl with an empty extra, so the URL ends with the versionCode
        // parameter.
        return getUrl(c, relativeUrl, "");
    }

    /**
     * Public, so callers can build URLs for paths not listed here. Host and path are joined with
     * nothing between them, so the path must supply the leading slash.
     */
    public static String getUrl(BaseApplication c, String path, String extra) {
        String url = c.getUrlHost();
        url += path;
        // mode=contentonly always comes first, so every later parameter, including extra, must
        // begin with &.
        url += "?mode=contentonly";
        url += "&userGuid=" + c.getUserGuid();
        url += "&uniqueDeviceId=" + c.getDeviceGuid();
        url += "&versionCode=" + c.getVersieCode();
        // extra is appended as given: "" adds nothing, and "&v=2" adds one parameter.
        url += extra;
        return url;
    }


}
