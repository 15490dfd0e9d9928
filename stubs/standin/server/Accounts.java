/*
 * Part of the stand-in server for the apps' APIs (see StandInServer): accounts (sign up, log in
 * with the password, Facebook token, profile, status), their Facebook/Twitter connections, the
 * general API's weather and the training-plan API (a user's plan and dated trainings with their
 * exercises).
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class Accounts {

    static final class Seed {
        List<AccountSeed> accounts;
        List<PlanSeed> plans;
    }

    static final class AccountSeed {
        String guid;
        String email;
        String userName;
        String password;
        String name;
        boolean male;
        String birthDate;
        double weight;
        int length;
        int maxHeartRate;
        Integer plan;
        int planStart;
    }

    static final class PlanSeed {
        int id;
        String name;
        int weeks;
        List<Integer> trainingDays;
        List<String> titles;
        /** The exercises of each title, in order; their start times follow from the durations. */
        List<List<JsonObject>> exercises;
    }

    static final class Account {
        String guid;
        String email;
        String userName;
        String password;
        String name;
        Boolean male;
        LocalDate birth;
        double weight;
        int length;
        int maxHeartRate;
        boolean newsletter;
        String language;
        String startNumber;
        String preferredUnit;
        String speedKind;
        String facebookToken;
        boolean twitter;
        Integer source;
        PlanSeed plan;
        /** First day of the plan (UTC). */
        LocalDate planStart;
    }

    private final StandInServer server;
    private final Seed seed;
    private final Map<String, Account> accounts = new LinkedHashMap<>();

    Accounts(StandInServer server) {
        this.server = server;
        this.seed = Json.read("accounts.json", Seed.class);
        reset();
    }

    synchronized void reset() {
        accounts.clear();
        LocalDate today = Instant.ofEpochMilli(server.startedAt).atZone(ZoneOffset.UTC).toLocalDate();
        for (AccountSeed s : seed.accounts) {
            Account a = new Account();
            a.guid = s.guid;
            a.email = s.email;
            a.userName = s.userName;
            a.password = s.password;
            a.name = s.name;
            a.male = s.male;
            a.birth = Json.parseDay(s.birthDate);
            a.weight = s.weight;
            a.length = s.length;
            a.maxHeartRate = s.maxHeartRate;
            if (s.plan != null) {
                a.plan = plan(s.plan);
                a.planStart = today.plusDays(s.planStart);
            }
            accounts.put(a.guid, a);
        }
    }

    private PlanSeed plan(int id) {
        for (PlanSeed p : seed.plans) {
            if (p.id == id) {
                return p;
            }
        }
        return null;
    }

    synchronized Account get(String guid) {
        return guid == null ? null : accounts.get(guid);
    }

    /** Name of the user for public lists, or null. */
    synchronized String name(String guid) {
        Account a = get(guid);
        return a == null ? null : a.name;
    }

    synchronized String facebookToken(String guid) {
        Account a = get(guid);
        return a == null ? null : a.facebookToken;
    }

    synchronized boolean twitterConnected(String guid) {
        Account a = get(guid);
        return a != null && a.twitter;
    }

    /** The connect pages end here: the logged-in user's Facebook or Twitter is now connected. */
    synchronized boolean connect(String guid, String network) {
        Account a = get(guid);
        if (a == null) {
            return false;
        }
        if (network.equals("twitter")) {
            a.twitter = true;
        } else {
            a.facebookToken = "web-" + UUID.nameUUIDFromBytes(guid.getBytes()).toString();
        }
        return true;
    }

    // ---------------------------------------------------------------- endpoints

    void routes() {
        server.post("/account/login", r -> StandInServer.Resp.json(login(r.field("username"), r.field("password"))));
        server.post("/account/signup", r -> StandInServer.Resp.json(signUp(r)));
        server.post("/account/facebook", r -> StandInServer.Resp.json(facebook(r.field("accessToken"), r.field("source"))));
        server.post("/account/profile", r -> profile(r));
        server.get("/account/status", r -> {
            Account a = get(r.user());
            return a == null ? StandInServer.Resp.json(StandInServer.ok(false, "Not logged in")).status(401) : StandInServer.Resp.json(status(a));
        });
        server.get("/general/weather", r -> StandInServer.Resp.json(weather(r.qd("lat"), r.qd("lon"))));
        server.get("/trainingplans/mijnschema", r -> StandInServer.Resp.json(mySchema(get(r.user()))));
        server.get("/trainingplans/mijntrainingen", r -> StandInServer.Resp.json(myTrainings(get(r.user()))));
    }

    private JsonObject loginModel(Account a, boolean isNew) {
        JsonObject o = StandInServer.ok(true, null);
        o.addProperty("UserGuid", a.guid);
        o.addProperty("UserName", a.userName);
        o.addProperty("Naam", a.name);
        o.addProperty("IsNewUser", isNew);
        o.addProperty("Status", 0);
        o.add("AccountStatus", status(a));
        return o;
    }

    private static JsonObject failed(int status, String message) {
        JsonObject o = StandInServer.ok(false, message);
        o.addProperty("Status", status);
        return o;
    }

    private Account byLogin(String login) {
        for (Account a : accounts.values()) {
            if (login.equalsIgnoreCase(a.email) || login.equalsIgnoreCase(a.userName)) {
                return a;
            }
        }
        return null;
    }

    /** Status codes as the app reads them: 8 no user name, 7 no password, 9 wrong combination. */
    synchronized JsonObject login(String user, String password) {
        if (user == null || user.trim().isEmpty()) {
            return failed(8, "Enter your user name or e-mail address.");
        }
        if (password == null || password.isEmpty()) {
            return failed(7, "Enter your password.");
        }
        Account a = byLogin(user.trim());
        if (a == null || a.password == null || !a.password.equals(password)) {
            return failed(9, "User name and password don't match.");
        }
        return loginModel(a, false);
    }

    /** 5 no name, 6 bad or taken e-mail, 7 no password, 10 password under 4 characters. */
    synchronized JsonObject signUp(StandInServer.Req r) {
        String email = r.field("email") == null ? "" : r.field("email").trim();
        String password = r.field("password");
        String name = r.field("name") == null ? "" : r.field("name").trim();
        if (name.isEmpty()) {
            return failed(5, "Enter your name.");
        }
        if (!email.matches(".+@.+\\.[a-zA-Z]+")) {
            return failed(6, "Enter a valid e-mail address.");
        }
        if (password == null || password.isEmpty()) {
            return failed(7, "Enter a password.");
        }
        if (password.length() < 4) {
            return failed(10, "The password needs at least 4 characters.");
        }
        Account existing = byLogin(email);
        if (existing != null) {
            if (password.equals(existing.password)) {
                return loginModel(existing, false);
            }
            return failed(6, "An account with this e-mail address already exists.");
        }
        Account a = new Account();
        a.guid = UUID.randomUUID().toString();
        a.email = email;
        a.userName = email.substring(0, email.indexOf('@')).toLowerCase(Locale.ROOT);
        a.password = password;
        a.name = name;
        a.newsletter = "true".equalsIgnoreCase(r.field("newsletter"));
        a.source = parseInt(r.field("source"));
        accounts.put(a.guid, a);
        return loginModel(a, true);
    }

    /** Logs in the account of this Facebook token, or makes one (IsNewUser). */
    synchronized JsonObject facebook(String token, String source) {
        if (token == null || token.trim().isEmpty()) {
            return failed(99, "No Facebook access token.");
        }
        for (Account a : accounts.values()) {
            if (token.equals(a.facebookToken)) {
                return loginModel(a, false);
            }
        }
        Account a = new Account();
        a.guid = UUID.randomUUID().toString();
        a.userName = "fb" + Integer.toHexString(token.hashCode());
        a.name = "Facebook user";
        a.facebookToken = token;
        a.source = parseInt(source);
        accounts.put(a.guid, a);
        return loginModel(a, true);
    }

    /** Applies a list of UserProfileUpdate {Field, Value} to the logged-in user; GenericModel. */
    synchronized StandInServer.Resp profile(StandInServer.Req r) {
        Account a = get(r.user());
        if (a == null) {
            return StandInServer.Resp.json(StandInServer.ok(false, "Not logged in")).status(401);
        }
        JsonElement body = r.json();
        if (body == null || !body.isJsonArray()) {
            return StandInServer.Resp.json(StandInServer.ok(false, "Expected a list of profile updates")).status(400);
        }
        for (JsonElement e : body.getAsJsonArray()) {
            JsonObject u = e.getAsJsonObject();
            String field = u.has("Field") ? u.get("Field").getAsString() : "";
            String value = u.has("Value") && !u.get("Value").isJsonNull() ? u.get("Value").getAsString() : null;
            switch (field) {
                case "Gender":
                    a.male = "1".equals(value) || "male".equalsIgnoreCase(value);
                    break;
                case "BirthDate":
                    a.birth = Json.parseDay(value);
                    break;
                case "ReceiveNewsLetter":
                    a.newsletter = "true".equalsIgnoreCase(value) || "1".equals(value);
                    break;
                case "FacebookAccessToken":
                    a.facebookToken = value == null || value.isEmpty() ? null : value;
                    break;
                case "Language":
                    a.language = value;
                    break;
                case "StartNumber":
                    a.startNumber = value;
                    break;
                case "PreferredUnit":
                    a.preferredUnit = value;
                    break;
                case "SpeedKind":
                    a.speedKind = value;
                    break;
                default:
                    return StandInServer.Resp.json(StandInServer.ok(false, "Unknown profile field " + field));
            }
        }
        return StandInServer.Resp.json(StandInServer.ok(true, null));
    }

    /** AccountStatusModel; heart-rate zones from the maximum (220 - age when not measured). Plus is never bought here. */
    JsonObject status(Account a) {
        int age = a.birth == null ? 0 : Period.between(a.birth, Instant.ofEpochMilli(server.now()).atZone(ZoneOffset.UTC).toLocalDate()).getYears();
        int max = a.maxHeartRate > 0 ? a.maxHeartRate : (age > 0 ? 220 - age : 0);
        JsonObject o = new JsonObject();
        o.addProperty("HasPlus", false);
        o.addProperty("IsMan", a.male != null && a.male);
        o.addProperty("GewichtInKg", a.weight);
        o.addProperty("LichaamsvetPercentage", 0.0);
        o.addProperty("Leeftijd", age);
        o.addProperty("LengteInCm", a.length);
        o.addProperty("DefaultTheme", 0);
        for (int z = 1; z <= 5; z++) {
            o.addProperty("Hartslagzone" + z + "Lower", (int) Math.round(max * (0.4 + 0.1 * z)));
        }
        o.addProperty("MaxHartslag", max);
        o.addProperty("PasfotoUrl", server.baseUrl() + "/img/avatar-" + a.guid.substring(0, 8) + ".png");
        return o;
    }

    private static Integer parseInt(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- weather

    /**
     * WeatherInformationModel for a place: a seasonal mean for the latitude and day of the year,
     * with a day-to-day swing and weather type that follow from place and date.
     */
    JsonObject weather(Double lat, Double lon) {
        double la = lat == null ? 52.37 : lat;
        double lo = lon == null ? 4.90 : lon;
        long now = server.now();
        LocalDate today = Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC).toLocalDate();
        JsonObject o = new JsonObject();
        JsonObject t = day(la, lo, today);
        double hour = Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC).getHour() + lo / 15.0;
        double warmth = Math.max(0, Math.sin(Math.PI * (hour - 6) / 12));
        JsonObject nu = day(la, lo, today);
        double min = t.get("TemperatuurMin").getAsDouble();
        double max = t.get("TemperatuurMax").getAsDouble();
        nu.addProperty("Temperatuur", Math.round((min + (max - min) * warmth) * 10) / 10.0);
        o.add("Nu", nu);
        o.add("Vandaag", t);
        o.add("Morgen", day(la, lo, today.plusDays(1)));
        o.add("Overmorgen", day(la, lo, today.plusDays(2)));
        int type = t.get("WeerType").getAsInt();
        o.addProperty("Neerslag", type == 4 || type == 5 || type == 6 || type == 7 ? 1 + (seed(la, lo, today) % 80) / 10.0 : 0.0);
        return o;
    }

    private JsonObject day(double lat, double lon, LocalDate date) {
        int h = seed(lat, lon, date);
        double season = Math.sin(2 * Math.PI * (date.getDayOfYear() - 105) / 365.0);
        double mean = 10 + 8 * season - 0.6 * (Math.abs(lat) - 52) + ((h % 61) - 30) / 10.0;
        int[] types = {1, 2, 3, 3, 4, 4, 2, 9, 8, 5};
        int type = types[(h / 61) % types.length];
        if (type == 4 && mean < 1) {
            type = 6;
        }
        JsonObject d = new JsonObject();
        d.addProperty("WeerType", type);
        d.addProperty("Temperatuur", Math.round(mean * 10) / 10.0);
        d.addProperty("TemperatuurMax", Math.round((mean + 4) * 10) / 10.0);
        d.addProperty("TemperatuurMin", Math.round((mean - 4) * 10) / 10.0);
        return d;
    }

    private static int seed(double lat, double lon, LocalDate date) {
        int h = (int) Math.round(lat * 10) * 31 + (int) Math.round(lon * 10) * 17 + (int) date.toEpochDay() * 7919;
        h ^= h >>> 13;
        h *= 0x5bd1e995;
        h ^= h >>> 15;
        return h & 0x7fffffff;
    }

    // ---------------------------------------------------------------- training plans

    /** SchemaDetailsModel: the user's plan, Schema null without one. */
    synchronized JsonObject mySchema(Account a) {
        JsonObject o = new JsonObject();
        if (a != null && a.plan != null) {
            JsonObject s = new JsonObject();
            s.addProperty("Id", a.plan.id);
            s.addProperty("Naam", a.plan.name);
            s.addProperty("StartDatum", server.wireDate(a.planStart.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()));
            s.addProperty("EindDatum", server.wireDate(a.planStart.plusWeeks(a.plan.weeks).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()));
            o.add("Schema", s);
        }
        return o;
    }

    /** StatistiekenVoorGebruikerModel: the plan's trainings, dated from its start (08:00 UTC), with their exercises. */
    synchronized JsonObject myTrainings(Account a) {
        JsonArray list = new JsonArray();
        if (a != null && a.plan != null) {
            int n = 0;
            for (int week = 0; week < a.plan.weeks; week++) {
                for (int i = 0; i < a.plan.trainingDays.size(); i++) {
                    LocalDate day = a.planStart.plusWeeks(week).plusDays(a.plan.trainingDays.get(i));
                    JsonObject t = new JsonObject();
                    t.addProperty("Id", a.plan.id * 1000 + (++n));
                    t.addProperty("Date", server.wireDate(day.atTime(8, 0).toInstant(ZoneOffset.UTC).toEpochMilli()));
                    t.addProperty("Titel", "Week " + (week + 1) + ": " + a.plan.titles.get(i % a.plan.titles.size()));
                    JsonArray exercises = new JsonArray();
                    int start = 0;
                    for (JsonObject e : a.plan.exercises.get(i % a.plan.exercises.size())) {
                        JsonObject x = e.deepCopy();
                        x.addProperty("StartTijdInSecondes", start);
                        start += e.get("DuurInSecondes").getAsInt();
                        exercises.add(x);
                    }
                    t.add("Oefeningen", exercises);
                    list.add(t);
                }
            }
        }
        JsonObject o = new JsonObject();
        o.add("Inschrijvingen", list);
        return o;
    }
}
