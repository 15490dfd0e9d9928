/*
 * Part of the stand-in server for the apps' APIs (see StandInServer): the Fundrunner API of
 * data/fundrunner.json. Activities, charities (by distance from the caller or by name) and sponsor
 * campaigns with their budgets; reservations and saved times kept per user; the user's Facebook and
 * Twitter connections come from the accounts.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Fundrunner {

    static final class Seed {
        List<Activity> activities;
        List<Charity> charities;
        List<Campaign> campaigns;
        List<ResultSeed> recentResults;
    }

    static final class Activity {
        int Id;
        String Naam;
    }

    static final class Charity {
        int Id;
        String Naam;
        double lat;
        double lng;
        String twitter;
        int popularity;
    }

    static final class Campaign {
        int Id;
        int OrganisatieId;
        String Naam;
        double KilometerPrijs;
        double MaxPrijs;
        double budget;
        boolean HeeftVoordeel;
        String VoordeelTekst;
        List<Integer> activities;
        List<Integer> charities;
        String TagOnNaam;
        String TagOnOmschrijving;
        String TagOnWebsite;
        String TagOnHashTag;
    }

    static final class ResultSeed {
        String name;
        int activity;
        int charity;
        Integer campaign;
        double meters;
        int at;
    }

    static final class Reservation {
        final int activity;
        final int charity;
        final Integer campaign;

        Reservation(int activity, int charity, Integer campaign) {
            this.activity = activity;
            this.charity = charity;
            this.campaign = campaign;
        }
    }

    static final class Result {
        String name;
        int activity;
        int charity;
        Integer campaign;
        double meters;
        double amount;
        long at;
        JsonObject saved;
    }

    private final StandInServer server;
    private final Seed seed;
    private final Map<String, Reservation> reservations = new HashMap<>();
    /** Campaign id -> euros promised (reserved maximums and amounts of saved runs). */
    private final Map<Integer, Double> spent = new HashMap<>();
    private final List<Result> results = new ArrayList<>();

    Fundrunner(StandInServer server) {
        this.server = server;
        this.seed = Json.read("fundrunner.json", Seed.class);
        reset();
    }

    synchronized void reset() {
        reservations.clear();
        spent.clear();
        results.clear();
        for (ResultSeed s : seed.recentResults) {
            Result r = new Result();
            r.name = s.name;
            r.activity = s.activity;
            r.charity = s.charity;
            r.campaign = s.campaign;
            r.meters = s.meters;
            r.amount = amount(campaign(s.campaign), s.meters);
            r.at = server.startedAt + s.at * 60000L;
            results.add(r);
            spend(s.campaign, r.amount);
        }
    }

    private void spend(Integer campaign, double euros) {
        if (campaign != null) {
            spent.put(campaign, (spent.containsKey(campaign) ? spent.get(campaign) : 0) + euros);
        }
    }

    private double left(Campaign c) {
        return c.budget - (spent.containsKey(c.Id) ? spent.get(c.Id) : 0);
    }

    private Activity activity(int id) {
        for (Activity a : seed.activities) {
            if (a.Id == id) {
                return a;
            }
        }
        return null;
    }

    private Charity charity(int id) {
        for (Charity c : seed.charities) {
            if (c.Id == id) {
                return c;
            }
        }
        return null;
    }

    private Campaign campaign(Integer id) {
        if (id != null) {
            for (Campaign c : seed.campaigns) {
                if (c.Id == id) {
                    return c;
                }
            }
        }
        return null;
    }

    /** Per-km price times the distance, up to the campaign's maximum. */
    static double amount(Campaign c, double meters) {
        return c == null ? 0 : Math.round(Math.min(c.MaxPrijs, c.KilometerPrijs * meters / 1000.0) * 100) / 100.0;
    }

    /** Campaigns with budget left for another maximum that sponsor this activity (and charity, when given). */
    private List<Campaign> open(int activity, Integer charity) {
        List<Campaign> out = new ArrayList<>();
        for (Campaign c : seed.campaigns) {
            if (c.activities.contains(activity) && (charity == null || c.charities.contains(charity)) && left(c) >= c.MaxPrijs) {
                out.add(c);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- endpoints

    void routes() {
        server.get("/fundrunner/GetRecentResults", r -> StandInServer.Resp.json(recentResults()));
        server.get("/fundrunner/GetActiviteiten", r -> StandInServer.Resp.json(activities()));
        server.get("/fundrunner/GetGoedeDoelen", r -> StandInServer.Resp.json(charities(r.qi("activiteit"), r.qd("latitude"), r.qd("longitude"), r.qi("sorting"))));
        server.get("/fundrunner/GetCampagnes", r -> StandInServer.Resp.json(campaigns(r.qi("activiteit"), r.qi("goedDoelId"), r.qd("latitude"), r.qd("longitude"), r.qi("sorting"))));
        server.post("/fundrunner/ReserveerVoorActiviteit", r -> StandInServer.Resp.json(reserve(r)));
        server.post("/fundrunner/TijdOpslaan", r -> StandInServer.Resp.json(save(r)));
        server.get("/fundrunner/IsValidFacebookConnection", r -> {
            String token = server.accounts.facebookToken(r.user());
            JsonObject o = StandInServer.ok(token != null, token == null ? "No Facebook connection" : null);
            o.addProperty("AccessToken", token);
            return StandInServer.Resp.json(o);
        });
        server.get("/fundrunner/IsValidTwitterConnection", r -> {
            boolean ok = server.accounts.twitterConnected(r.user());
            return StandInServer.Resp.json(StandInServer.ok(ok, ok ? null : "No Twitter connection"));
        });
    }

    /** RecentResultsModel: the latest saved runs, newest first. */
    synchronized JsonObject recentResults() {
        List<Result> list = new ArrayList<>(results);
        Collections.sort(list, (a, b) -> Long.compare(b.at, a.at));
        JsonArray out = new JsonArray();
        for (Result r : list.subList(0, Math.min(20, list.size()))) {
            JsonObject o = new JsonObject();
            o.addProperty("Naam", r.name);
            o.addProperty("ActiviteitNaam", activity(r.activity) == null ? null : activity(r.activity).Naam);
            o.addProperty("GoedDoelNaam", charity(r.charity) == null ? null : charity(r.charity).Naam);
            o.addProperty("AfstandInMeters", r.meters);
            o.addProperty("Bedrag", r.amount);
            o.addProperty("Datum", server.wireDate(r.at));
            out.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("Results", out);
        return o;
    }

    synchronized JsonObject activities() {
        JsonArray out = new JsonArray();
        for (Activity a : seed.activities) {
            JsonObject o = new JsonObject();
            o.addProperty("Id", a.Id);
            o.addProperty("Naam", a.Naam);
            o.addProperty("AantalCampagnes", open(a.Id, null).size());
            out.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("Activiteiten", out);
        return o;
    }

    /**
     * GoedeDoelenModel: charities with an open campaign for the activity. Sorting 0: nearest to the
     * given place first (most chosen first without a place); otherwise by name.
     */
    synchronized JsonObject charities(Integer activity, Double lat, Double lng, Integer sorting) {
        List<Charity> list = new ArrayList<>();
        for (Charity c : seed.charities) {
            if (activity != null && !open(activity, c.Id).isEmpty()) {
                list.add(c);
            }
        }
        if (sorting != null && sorting == 0) {
            if (lat != null && lng != null) {
                final double[] here = {lat, lng};
                Collections.sort(list, Comparator.comparingDouble(c -> Geo.distance(here, new double[]{c.lat, c.lng})));
            } else {
                Collections.sort(list, (a, b) -> Integer.compare(popularity(b), popularity(a)));
            }
        } else {
            Collections.sort(list, Comparator.comparing(c -> c.Naam.toLowerCase(Locale.ROOT)));
        }
        JsonArray out = new JsonArray();
        for (Charity c : list) {
            JsonObject o = new JsonObject();
            o.addProperty("Id", c.Id);
            o.addProperty("Naam", c.Naam);
            o.addProperty("AantalCampagnes", open(activity, c.Id).size());
            o.addProperty("LogoUrl", server.baseUrl() + "/img/charity-" + c.Id + ".png");
            o.addProperty("NaamOpTwitter", c.twitter);
            out.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("GoedeDoelen", out);
        return o;
    }

    private int popularity(Charity c) {
        int n = c.popularity;
        for (Reservation r : reservations.values()) {
            if (r.charity == c.Id) {
                n++;
            }
        }
        for (Result r : results) {
            if (r.charity == c.Id) {
                n++;
            }
        }
        return n;
    }

    /** CampagnesModel: sorting 0 highest price per km first, 1 with an offer first, otherwise by name. */
    synchronized JsonObject campaigns(Integer activity, Integer charity, Double lat, Double lng, Integer sorting) {
        List<Campaign> list = activity == null || charity == null ? new ArrayList<Campaign>() : open(activity, charity);
        Comparator<Campaign> byPrice = (a, b) -> Double.compare(b.KilometerPrijs, a.KilometerPrijs);
        if (sorting != null && sorting == 0) {
            Collections.sort(list, byPrice);
        } else if (sorting != null && sorting == 1) {
            Collections.sort(list, (a, b) -> a.HeeftVoordeel != b.HeeftVoordeel ? (a.HeeftVoordeel ? -1 : 1) : byPrice.compare(a, b));
        } else {
            Collections.sort(list, Comparator.comparing(c -> c.Naam.toLowerCase(Locale.ROOT)));
        }
        JsonArray out = new JsonArray();
        for (Campaign c : list) {
            JsonObject o = new JsonObject();
            o.addProperty("Id", c.Id);
            o.addProperty("OrganisatieId", c.OrganisatieId);
            o.addProperty("Naam", c.Naam);
            o.addProperty("KilometerPrijs", c.KilometerPrijs);
            o.addProperty("MaxPrijs", c.MaxPrijs);
            o.addProperty("HeeftVoordeel", c.HeeftVoordeel);
            o.addProperty("VoordeelTekst", c.VoordeelTekst);
            o.addProperty("LogoUrl", server.baseUrl() + "/img/sponsor-" + c.OrganisatieId + ".png");
            o.addProperty("TagOnNaam", c.TagOnNaam);
            o.addProperty("TagOnOmschrijving", c.TagOnOmschrijving);
            o.addProperty("TagOnWebsite", server.base(c.TagOnWebsite));
            o.addProperty("TagOnHashTag", c.TagOnHashTag);
            out.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("Campagnes", out);
        return o;
    }

    private static JsonObject reply(boolean ok, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("IsOk", ok);
        o.addProperty("Message", message);
        return o;
    }

    /** ReserveerActiviteitModel: books the campaign's maximum for the logged-in user (replacing an earlier booking). */
    synchronized JsonObject reserve(StandInServer.Req r) {
        String user = r.user();
        if (user == null) {
            return reply(false, "Log eerst in om een activiteit te starten.");
        }
        Activity a = r.qi("activiteit") == null ? null : activity(r.qi("activiteit"));
        Charity ch = r.qi("goedDoelId") == null ? null : charity(r.qi("goedDoelId"));
        if (a == null || ch == null) {
            return reply(false, "Onbekende activiteit of goed doel.");
        }
        Integer campaignId = r.qi("sponsorCampaignId");
        Campaign c = campaign(campaignId);
        if (campaignId != null && (c == null || !c.activities.contains(a.Id) || !c.charities.contains(ch.Id))) {
            return reply(false, "Deze sponsor steunt deze activiteit voor dit goede doel niet.");
        }
        Reservation earlier = reservations.remove(user);
        if (earlier != null) {
            Campaign ec = campaign(earlier.campaign);
            spend(earlier.campaign, ec == null ? 0 : -ec.MaxPrijs);
        }
        if (c != null && left(c) < c.MaxPrijs) {
            if (earlier != null) {
                reservations.put(user, earlier);
                spend(earlier.campaign, campaign(earlier.campaign) == null ? 0 : campaign(earlier.campaign).MaxPrijs);
            }
            return reply(false, c.Naam + " heeft geen budget meer.");
        }
        reservations.put(user, new Reservation(a.Id, ch.Id, campaignId));
        spend(campaignId, c == null ? 0 : c.MaxPrijs);
        return reply(true, a.Naam + " voor " + ch.Naam + (c == null ? "" : ", gesponsord door " + c.Naam) + ".");
    }

    /**
     * TijdOpslaanModel: stores the run (ActivitySaveModel) of the logged-in user. Posting to
     * Facebook or Twitter needs that connection. The booked maximum is settled to the amount the
     * distance earned, and the run joins the recent results.
     */
    synchronized JsonObject save(StandInServer.Req r) {
        String user = r.user();
        if (user == null) {
            return StandInServer.ok(false, "Niet ingelogd.");
        }
        JsonElement body = r.json();
        if (body == null || !body.isJsonObject()) {
            return StandInServer.ok(false, "Geen activiteit ontvangen.");
        }
        JsonObject m = body.getAsJsonObject();
        if (bool(m, "postToFacebook") && server.accounts.facebookToken(user) == null) {
            return StandInServer.ok(false, "De koppeling met Facebook is niet geldig.");
        }
        if (bool(m, "postToTwitter") && !server.accounts.twitterConnected(user)) {
            return StandInServer.ok(false, "De koppeling met Twitter is niet geldig.");
        }
        double meters = m.has("afstandInMeters") ? m.get("afstandInMeters").getAsDouble() : 0;
        if (meters < 0) {
            return StandInServer.ok(false, "Ongeldige afstand.");
        }
        Reservation booked = reservations.remove(user);
        Result res = new Result();
        res.activity = m.has("activiteitId") ? m.get("activiteitId").getAsInt() : (booked == null ? 0 : booked.activity);
        res.charity = m.has("goedDoelId") ? m.get("goedDoelId").getAsInt() : (booked == null ? 0 : booked.charity);
        res.campaign = m.has("campagneId") && !m.get("campagneId").isJsonNull() ? Integer.valueOf(m.get("campagneId").getAsInt()) : (booked == null ? null : booked.campaign);
        res.meters = meters;
        res.amount = amount(campaign(res.campaign), meters);
        Long start = m.has("startTijdUtc") && !m.get("startTijdUtc").isJsonNull() ? Json.parseTime(m.get("startTijdUtc").getAsString()) : null;
        res.at = start != null ? server.fromWire(start) : server.now();
        String name = server.accounts.name(user);
        res.name = name != null ? name : "Anoniem";
        res.saved = m;
        if (booked != null && booked.campaign != null) {
            spend(booked.campaign, -campaign(booked.campaign).MaxPrijs);
        }
        spend(res.campaign, res.amount);
        results.add(res);
        return StandInServer.ok(true, null);
    }

    private static boolean bool(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() && o.get(name).getAsBoolean();
    }
}
