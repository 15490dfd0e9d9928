/*
 * Part of the stand-in server for the apps' APIs (see StandInServer): the live API. Positions,
 * splits, ranks, leaderboards and results are computed at the asked moment from each participant's
 * start time and pace along the race's course; participant search and follows kept per user.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import standin.server.EventData.Event;
import standin.server.EventData.Participant;
import standin.server.EventData.Race;

final class LiveTiming {

    /** ParticipantSummary.State codes. */
    static final int WAITING = 1;
    static final int STARTED = 2;
    static final int FINISHED = 3;
    static final int DNF = 4;
    static final int DNS = 5;
    static final int DQ = 6;
    static final int MIGHT_NOT_FINISH = 7;

    static final int MAX_FOLLOWS = 25;

    private final StandInServer server;
    /** who (user guid or device) -> "eventId:externalId" -> the follow request's settings. */
    private final Map<String, Map<String, JsonObject>> follows = new HashMap<>();

    LiveTiming(StandInServer server) {
        this.server = server;
    }

    synchronized void reset() {
        follows.clear();
    }

    /**
     * What the timing system knows of one participant at a moment: passings of the timelines
     * (chip seconds from the own start) and the estimate along the course from the last passing.
     */
    final class Progress {
        final Participant p;
        final long start;
        int state;
        double dist;
        int timeS;
        /** Per race timeline (finish last): chip seconds of the passing, or -1. */
        final double[] pass;
        int last = -1;

        Progress(Participant p, long t) {
            this.p = p;
            this.start = p.start();
            Race race = p.race;
            pass = new double[race.timelines.size()];
            Arrays.fill(pass, -1);
            double pace = p.s.pace;
            if ("dns".equals(p.s.outcome)) {
                state = t >= race.gun + 10 * 60000L ? DNS : WAITING;
                return;
            }
            if (t < start) {
                state = WAITING;
                return;
            }
            double el = (t - start) / 1000.0;
            double real = el * 1000.0 / pace;
            double stop = p.s.stopAt != null ? p.s.stopAt : Double.MAX_VALUE;
            double reached = Math.min(Math.min(real, stop), race.distance);
            for (int i = 0; i < pass.length; i++) {
                int d = race.timelines.get(i).d;
                if (d <= reached) {
                    pass[i] = d * pace / 1000.0;
                    last = i;
                }
            }
            if (last == pass.length - 1) {
                state = "dq".equals(p.s.outcome) && t >= race.close ? DQ : FINISHED;
                dist = race.distance;
                timeS = (int) Math.round(pass[last]);
                return;
            }
            double lastD = last >= 0 ? race.timelines.get(last).d : 0;
            double lastS = last >= 0 ? pass[last] : 0;
            double nextD = race.timelines.get(last + 1).d;
            double expectedNext = nextD * pace / 1000.0;
            dist = Math.min(lastD + (el - lastS) * 1000.0 / pace, nextD - 1);
            timeS = (int) Math.round(el);
            boolean overdue = el > expectedNext + Math.max(120, 0.25 * (expectedNext - lastS));
            state = t >= race.close ? DNF : (overdue ? MIGHT_NOT_FINISH : STARTED);
        }

        boolean ranked() {
            return state == STARTED || state == FINISHED || state == MIGHT_NOT_FINISH;
        }

        int finishS() {
            return (int) Math.round(p.race.distance * (double) p.s.pace / 1000.0);
        }

        double speedKmh() {
            return 3600.0 / p.s.pace;
        }

        /** Seconds since the last timing point, which makes the estimate less sure. */
        int secondsSinceLastPassing() {
            return state == STARTED || state == MIGHT_NOT_FINISH ? Math.max(0, timeS - (int) (last >= 0 ? pass[last] : 0)) : 0;
        }
    }

    /** Everyone of a race at a moment; live rank by furthest timeline passed, then chip time there. */
    final class RaceState {
        final Race race;
        final List<Progress> progs = new ArrayList<>();
        final Map<Participant, Integer> rank = new HashMap<>();

        RaceState(Race race, long t) {
            this.race = race;
            for (Participant p : race.participants()) {
                progs.add(new Progress(p, t));
            }
            List<Progress> ranked = new ArrayList<>();
            for (Progress g : progs) {
                if (g.ranked()) {
                    ranked.add(g);
                }
            }
            Collections.sort(ranked, (a, b) -> {
                if (a.last != b.last) {
                    return Integer.compare(b.last, a.last);
                }
                return a.last >= 0 ? Double.compare(a.pass[a.last], b.pass[b.last]) : Double.compare(b.dist, a.dist);
            });
            for (int i = 0; i < ranked.size(); i++) {
                rank.put(ranked.get(i).p, i + 1);
            }
        }

        Progress of(Participant p) {
            for (Progress g : progs) {
                if (g.p == p) {
                    return g;
                }
            }
            return null;
        }

        /** Rank at a timeline among those who passed it, by chip time. */
        int rankAt(Progress g, int timeline) {
            int r = 1;
            for (Progress o : progs) {
                if (o != g && o.pass[timeline] >= 0 && o.state != DQ && o.pass[timeline] < g.pass[timeline]) {
                    r++;
                }
            }
            return r;
        }
    }

    // ---------------------------------------------------------------- endpoints

    void routes() {
        server.get("/api/v1/leaderboard/list/(\\d+)", r -> withEvent(r, e -> StandInServer.Resp.json(leaderboardList(e))));
        server.get("/api/v1/leaderboard/merged/(\\d+)/definition/(\\d+)", r -> withEvent(r, e -> StandInServer.Resp.json(leaderboard(e, Long.parseLong(r.g(2))))));
        server.get("/api/v1/results/(\\d+)/overall", r -> withEvent(r, e -> StandInServer.Resp.json(results(e, null, null))));
        server.get("/api/v1/results/(\\d+)/search", r -> withEvent(r, e -> StandInServer.Resp.json(results(e, r.q("q") == null ? "" : r.q("q"), null))));
        server.get("/api/v1/results/(\\d+)/find/chipcodes", r -> withEvent(r, e -> StandInServer.Resp.json(results(e, null, r.qs("chipcodes")))));
        server.get("/api/v1/results/(\\d+)/find/externalids", r -> withEvent(r, e -> StandInServer.Resp.json(personalResults(e, r.qs("id")))));
        server.get("/api/v1/event/(\\d+)/registration/([^/]+)/followstatus", r -> withEvent(r, e -> StandInServer.Resp.json(followStatus(r, e))));
        server.get("/api/v1/participants/(\\d+)/get", r -> withEvent(r, e -> StandInServer.Resp.json(participantsById(e, r.qs("id")))));
        server.get("/api/v1/participants/(\\d+)", r -> withEvent(r, e -> StandInServer.Resp.json(findParticipants(e, r.q("q")))));
        server.post("/api/v1/participants/(\\d+)/follow/([^/]+)", r -> withEvent(r, e -> StandInServer.Resp.json(follow(r, e, true))));
        server.post("/api/v1/participants/(\\d+)/unfollow/([^/]+)", r -> withEvent(r, e -> StandInServer.Resp.json(follow(r, e, false))));
        server.get("/api/v1/position/(\\d+)", r -> withEvent(r, e -> StandInServer.Resp.json(positions(e, r.qs("cc"), r.q("t")))));
        server.get("/api/v1/event/(\\d+)/status", r -> withEvent(r, e -> StandInServer.Resp.json(status(e, server.now(), new JsonArray()))));
    }

    private StandInServer.Resp withEvent(StandInServer.Req r, EventData.EventHandler h) throws Exception {
        return server.events.withEvent(r, h);
    }

    // ---------------------------------------------------------------- registrations and follows

    JsonObject registration(Participant p, RaceState rs) {
        Progress g = rs.of(p);
        long now = server.now();
        JsonObject o = new JsonObject();
        o.addProperty("EventId", p.event.id);
        if (p.event.bibsAvailable()) {
            o.addProperty("Bibtag", p.s.bib);
        }
        o.addProperty("Age", p.ageAtEvent());
        o.addProperty("Description", p.s.city);
        o.addProperty("UserGuid", server.events.claimedBy(p));
        o.addProperty("Country", p.s.country);
        o.addProperty("CategoryInRace", p.category());
        o.addProperty("IsMale", p.s.male);
        o.addProperty("Chipcode", p.s.chip);
        o.addProperty("DisplayName", p.displayName());
        o.addProperty("Initials", p.initials());
        o.addProperty("GivenName", p.s.given);
        o.addProperty("FamilyName", p.s.family);
        o.addProperty("RaceId", p.race.s.id);
        o.addProperty("ExpectedFinishTimeInS", (double) g.finishS());
        if (g.state == FINISHED || g.state == DQ) {
            o.addProperty("UnofficialFinishTimeInS", (double) g.timeS);
            if (g.state == FINISHED && now >= p.race.close) {
                o.addProperty("OfficialFinishTimeInS", (double) g.timeS);
            }
        }
        o.addProperty("City", p.s.city);
        o.addProperty("ExternalId", p.s.id);
        o.addProperty("CountryCode", p.s.cc);
        o.addProperty("StartTime", server.wireDate(g.start));
        return o;
    }

    private Map<Race, RaceState> states(Event e, long t) {
        Map<Race, RaceState> out = new LinkedHashMap<>();
        for (Race r : e.races) {
            out.put(r, new RaceState(r, t));
        }
        return out;
    }

    /** Search by bib, chip code or name (every word), or "id:<externalId>"; sorted by name. */
    JsonObject findParticipants(Event e, String q) {
        Map<Race, RaceState> st = states(e, server.now());
        boolean available = e.bibsAvailable();
        JsonArray regs = new JsonArray();
        String query = q == null ? "" : q.trim();
        List<Participant> hits = new ArrayList<>();
        if (query.toLowerCase(Locale.ROOT).startsWith("id:")) {
            Participant p = e.byExternalId(query.substring(3).trim());
            if (p != null) {
                hits.add(p);
            }
        } else if (available && !query.isEmpty()) {
            for (Participant p : e.participants) {
                if (matches(p, query)) {
                    hits.add(p);
                }
            }
            Collections.sort(hits, Comparator.comparing(Participant::displayName));
        }
        for (Participant p : hits) {
            regs.add(registration(p, st.get(p.race)));
        }
        JsonObject o = new JsonObject();
        o.addProperty("RegistrationsAvailable", available);
        o.add("Registrations", regs);
        return o;
    }

    static boolean matches(Participant p, String query) {
        if (p.s.bib.equalsIgnoreCase(query) || p.s.chip.equalsIgnoreCase(query)) {
            return true;
        }
        String name = EventData.fold(p.displayName());
        for (String word : query.split("\\s+")) {
            if (!word.isEmpty() && !name.contains(EventData.fold(word))) {
                return false;
            }
        }
        return true;
    }

    JsonObject participantsById(Event e, List<String> ids) {
        Map<Race, RaceState> st = states(e, server.now());
        JsonArray regs = new JsonArray();
        for (String id : new LinkedHashSet<>(ids)) {
            Participant p = e.byExternalId(id);
            if (p != null) {
                regs.add(registration(p, st.get(p.race)));
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("RegistrationsAvailable", true);
        o.add("Registrations", regs);
        return o;
    }

    /** Follow (FollowRequest body; unset choices keep their earlier value) or unfollow; GenericModel. */
    synchronized JsonObject follow(StandInServer.Req r, Event e, boolean follow) {
        Participant p = e.byExternalId(r.g(2));
        if (p == null) {
            return StandInServer.ok(false, "Unknown participant " + r.g(2));
        }
        Map<String, JsonObject> mine = follows.get(r.who());
        if (mine == null) {
            mine = new LinkedHashMap<>();
            follows.put(r.who(), mine);
        }
        String key = e.id + ":" + p.s.id;
        if (!follow) {
            return mine.remove(key) != null ? StandInServer.ok(true, null) : StandInServer.ok(false, "Not following " + p.displayName());
        }
        JsonObject settings = mine.get(key);
        if (settings == null) {
            if (followed(r.who(), e.id).size() >= MAX_FOLLOWS) {
                return StandInServer.ok(false, "You can follow at most " + MAX_FOLLOWS + " participants.");
            }
            settings = new JsonObject();
            settings.addProperty("SharePushNotification", true);
            mine.put(key, settings);
        }
        com.google.gson.JsonElement body = r.json();
        if (body != null && body.isJsonObject()) {
            for (Map.Entry<String, com.google.gson.JsonElement> f : body.getAsJsonObject().entrySet()) {
                if (!f.getValue().isJsonNull()) {
                    settings.add(f.getKey(), f.getValue());
                }
            }
        }
        return StandInServer.ok(true, null);
    }

    synchronized List<String> followed(String who, int eventId) {
        List<String> out = new ArrayList<>();
        for (String k : new String[]{who, "device:" + who}) {
            Map<String, JsonObject> mine = follows.get(k);
            if (mine != null) {
                for (String key : mine.keySet()) {
                    if (key.startsWith(eventId + ":")) {
                        out.add(key.substring(key.indexOf(':') + 1));
                    }
                }
            }
        }
        return out;
    }

    synchronized JsonObject followStatus(StandInServer.Req r, Event e) {
        Participant p = e.byExternalId(r.g(2));
        Map<String, JsonObject> mine = follows.get(r.who());
        JsonObject s = p == null || mine == null ? null : mine.get(e.id + ":" + p.s.id);
        JsonObject o = new JsonObject();
        o.addProperty("PushNotificationEnabled", s != null && flag(s, "SharePushNotification"));
        o.addProperty("FacebookEnabled", s != null && flag(s, "ShareFacebookPost"));
        o.addProperty("TwitterEnabled", s != null && flag(s, "ShareTwitterUpdate"));
        o.addProperty("EmailEnabled", false);
        o.addProperty("SmsEnabled", false);
        return o;
    }

    private static boolean flag(JsonObject o, String name) {
        return o.has(name) && o.get(name).isJsonPrimitive() && o.get(name).getAsBoolean();
    }

    // ---------------------------------------------------------------- positions

    /** GetPositionResponse for chip codes at t (callers' clock) or now. */
    JsonObject positions(Event e, List<String> chips, String t) {
        Long asked = Json.parseTime(t);
        long at = asked == null ? server.now() : server.fromWire(asked);
        Map<Race, RaceState> st = states(e, at);
        JsonArray out = new JsonArray();
        for (String cc : new LinkedHashSet<>(chips)) {
            Participant p = e.byChip(cc);
            JsonObject o = new JsonObject();
            o.addProperty("eid", e.id);
            o.addProperty("cc", cc);
            o.addProperty("ts", server.toWire(at));
            if (p == null) {
                o.addProperty("rid", 0);
                o.addProperty("found", false);
                o.addProperty("updated", false);
            } else {
                RaceState rs = st.get(p.race);
                Progress g = rs.of(p);
                o.addProperty("rid", p.race.s.id);
                o.addProperty("found", true);
                o.addProperty("updated", g.state == STARTED || g.state == MIGHT_NOT_FINISH);
                o.add("pos", summary(rs, g));
                o.add("splits", splits(rs, g));
            }
            out.add(o);
        }
        return status(e, at, out);
    }

    private JsonObject summary(RaceState rs, Progress g) {
        double[] at = rs.race.pointAt(g.dist);
        boolean moving = g.state == STARTED;
        int uncertain = (int) Math.round(g.secondsSinceLastPassing() * 0.05);
        JsonObject o = new JsonObject();
        o.addProperty("lat", at[0]);
        o.addProperty("lng", at[1]);
        // a runner who stopped gets the average speed over what they covered
        o.addProperty("spd", moving ? g.speedKmh() : g.timeS > 0 ? g.dist / g.timeS * 3.6 : 0);
        o.addProperty("alt", 0);
        o.addProperty("t", g.timeS);
        o.addProperty("d", (int) Math.round(g.dist));
        o.addProperty("rank", rs.rank.containsKey(g.p) ? rs.rank.get(g.p) : 0);
        if (g.state != DNS && g.state != DNF) {
            o.addProperty("ft", server.wireDate(g.start + g.finishS() * 1000L));
            o.addProperty("fs", g.finishS());
        }
        o.addProperty("interpolatedTimeFromStartInS", g.timeS);
        o.addProperty("am", (int) Math.round(uncertain * g.speedKmh() / 3.6));
        o.addProperty("as", uncertain);
        o.addProperty("state", String.valueOf(g.state));
        o.addProperty("st", server.wireDate(g.start));
        return o;
    }

    private JsonArray splits(RaceState rs, Progress g) {
        JsonArray out = new JsonArray();
        double pace = g.p.s.pace;
        for (int i = 0; i < rs.race.timelines.size(); i++) {
            EventData.TimelineSeed tl = rs.race.timelines.get(i);
            double[] at = rs.race.pointAt(tl.d);
            boolean passed = g.pass[i] >= 0;
            JsonObject o = new JsonObject();
            o.addProperty("name", tl.name);
            o.addProperty("p", passed);
            o.addProperty("lat", at[0]);
            o.addProperty("lng", at[1]);
            o.addProperty("spd", g.speedKmh());
            o.addProperty("d", tl.d);
            int expected = (int) Math.round(tl.d * pace / 1000.0);
            if (passed) {
                o.addProperty("t", (int) Math.round(g.pass[i]));
                o.addProperty("rank", rs.rankAt(g, i));
                o.addProperty("pt", server.wireDate(g.start + Math.round(g.pass[i] * 1000)));
            } else if (g.state == WAITING || g.state == STARTED) {
                o.addProperty("et", expected);
                o.addProperty("ept", server.wireDate(g.start + expected * 1000L));
            } else {
                o.addProperty("status", g.state == DNS ? "DNS" : g.state == DQ ? "DQ" : g.state == DNF ? "DNF" : "?");
            }
            out.add(o);
        }
        return out;
    }

    /** The organiser's message and live video at a moment, around the given positions. */
    private JsonObject status(Event e, long at, JsonArray positions) {
        JsonObject o = new JsonObject();
        o.addProperty("status", e.statusAt(at));
        o.add("positions", positions);
        boolean video = e.feature("LiveVideo") && e.s.videoUrl != null && e.racing(at);
        o.addProperty("hasVideo", video);
        if (video) {
            o.addProperty("videoUrl", server.base(e.s.videoUrl));
        }
        return o;
    }

    // ---------------------------------------------------------------- leaderboards

    private static final String[] BOARDS = {"Overall", "Men", "Women"};

    JsonObject leaderboardList(Event e) {
        long now = server.now();
        JsonArray defs = new JsonArray();
        for (Race r : e.races) {
            for (int g = 0; g < BOARDS.length; g++) {
                JsonObject d = new JsonObject();
                d.addProperty("Name", r.s.name + " - " + BOARDS[g]);
                d.add("Gender", g == 0 ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(g));
                d.addProperty("IsLive", now >= r.gun && now < r.close);
                d.addProperty("Id", r.s.id * 10L + g);
                d.addProperty("Size", 10);
                d.addProperty("RaceId", r.s.id);
                defs.add(d);
            }
        }
        JsonObject o = new JsonObject();
        o.add("Definitions", defs);
        o.add("messages", new JsonArray());
        return o;
    }

    /**
     * The board of a definition: its race's timelines, with positions at the furthest timeline
     * anyone of the group passed (by chip time, then those still on their way to it).
     */
    JsonObject leaderboard(Event e, long definitionId) {
        Race race = server.events.race((int) (definitionId / 10));
        int gender = (int) (definitionId % 10);
        JsonObject o = new JsonObject();
        JsonArray messages = new JsonArray();
        if (race == null || race.event != e || gender >= BOARDS.length) {
            messages.add("Unknown leaderboard " + definitionId);
            o.add("messages", messages);
            return o;
        }
        RaceState rs = new RaceState(race, server.now());
        List<Progress> group = new ArrayList<>();
        for (Progress g : rs.progs) {
            if (gender == 0 || g.p.s.male == (gender == 1)) {
                group.add(g);
            }
        }
        int furthest = -1;
        for (Progress g : group) {
            if (g.state != DQ) {
                furthest = Math.max(furthest, g.last);
            }
        }
        // nobody at a timing point yet: those on their way to the first one
        for (Progress g : group) {
            if (furthest < 0 && g.state == STARTED) {
                furthest = 0;
            }
        }
        JsonArray timelines = new JsonArray();
        for (int i = 0; i < race.timelines.size(); i++) {
            JsonObject t = new JsonObject();
            t.addProperty("DistanceFromStartInMeters", race.timelines.get(i).d);
            t.addProperty("Name", race.timelines.get(i).name);
            t.add("Positions", i == furthest ? positionsAt(rs, group, i, 10) : new JsonArray());
            timelines.add(t);
        }
        JsonObject lr = new JsonObject();
        lr.addProperty("RaceName", race.s.name);
        lr.addProperty("TotalDistanceInM", race.distance);
        lr.addProperty("RaceId", race.s.id);
        lr.add("Timelines", timelines);
        JsonArray races = new JsonArray();
        races.add(lr);
        JsonObject board = new JsonObject();
        board.addProperty("EventName", e.name());
        board.addProperty("EventId", e.id);
        board.add("Races", races);
        o.add("leaderboard", board);
        o.add("messages", messages);
        return o;
    }

    private JsonArray positionsAt(RaceState rs, List<Progress> group, int timeline, int size) {
        List<Progress> passed = new ArrayList<>();
        List<Progress> coming = new ArrayList<>();
        for (Progress g : group) {
            if (g.state == DQ) {
                continue;
            }
            if (g.pass[timeline] >= 0) {
                passed.add(g);
            } else if (g.state == STARTED) {
                coming.add(g);
            }
        }
        Collections.sort(passed, (a, b) -> Double.compare(a.pass[timeline], b.pass[timeline]));
        Collections.sort(coming, (a, b) -> Double.compare(b.dist, a.dist));
        JsonArray out = new JsonArray();
        int rank = 0;
        double leader = passed.isEmpty() ? 0 : passed.get(0).pass[timeline];
        for (Progress g : passed) {
            if (rank == size) {
                return out;
            }
            JsonObject o = position(rs, g, ++rank);
            o.addProperty("TimeInS", new BigDecimal(Math.round(g.pass[timeline])));
            o.addProperty("DiffInS", new BigDecimal(Math.round(g.pass[timeline] - leader)));
            o.addProperty("PassingTime", server.wireDate(g.start + Math.round(g.pass[timeline] * 1000)));
            out.add(o);
        }
        for (Progress g : coming) {
            if (rank == size) {
                break;
            }
            JsonObject o = position(rs, g, ++rank);
            o.addProperty("NotYetPassed", true);
            out.add(o);
        }
        return out;
    }

    private JsonObject position(RaceState rs, Progress g, int rank) {
        JsonObject o = new JsonObject();
        o.addProperty("ChipCode", g.p.s.chip);
        o.addProperty("Rank", rank);
        o.addProperty("NotYetPassed", false);
        o.addProperty("isSection", false);
        o.add("Registration", registration(g.p, rs));
        return o;
    }

    // ---------------------------------------------------------------- results

    /** ParticipantResults of a race by now: finishers by chip time, then (after the cut-off) DQ, DNS, DNF. */
    private List<JsonObject> raceResults(RaceState rs) {
        long now = server.now();
        List<Progress> finished = new ArrayList<>();
        List<Progress> invalid = new ArrayList<>();
        for (Progress g : rs.progs) {
            if (g.state == FINISHED) {
                finished.add(g);
            } else if (now >= rs.race.close && (g.state == DQ || g.state == DNS || g.state == DNF)) {
                invalid.add(g);
            }
        }
        Collections.sort(finished, Comparator.comparingInt(g -> g.timeS));
        Collections.sort(invalid, Comparator.comparingInt(g -> g.state == DQ ? 1 : g.state == DNS ? 2 : 3));
        List<JsonObject> out = new ArrayList<>();
        Map<Boolean, Integer> genderPos = new HashMap<>();
        Map<String, Integer> categoryPos = new HashMap<>();
        int overall = 0;
        for (Progress g : finished) {
            Integer gp = genderPos.containsKey(g.p.s.male) ? genderPos.get(g.p.s.male) + 1 : 1;
            genderPos.put(g.p.s.male, gp);
            Integer cp = categoryPos.containsKey(g.p.category()) ? categoryPos.get(g.p.category()) + 1 : 1;
            categoryPos.put(g.p.category(), cp);
            out.add(result(rs, g, ++overall, gp, cp, null));
        }
        for (Progress g : invalid) {
            out.add(result(rs, g, 0, null, null, g.state == DQ ? 1 : g.state == DNS ? 2 : 3));
        }
        return out;
    }

    private JsonObject result(RaceState rs, Progress g, int overall, Integer genderPos, Integer categoryPos, Integer validity) {
        JsonArray splits = new JsonArray();
        for (int i = 0; i < g.pass.length; i++) {
            if (g.pass[i] >= 0) {
                JsonObject s = new JsonObject();
                s.addProperty("SpeedInKmH", (float) g.speedKmh());
                s.addProperty("DistanceInM", rs.race.timelines.get(i).d);
                s.addProperty("TimeInS", (int) Math.round(g.pass[i]));
                s.addProperty("Pace", String.format(Locale.ROOT, "%d:%02d", g.p.s.pace / 60, g.p.s.pace % 60));
                splits.add(s);
            }
        }
        boolean timed = validity == null || validity == 1;
        JsonObject o = new JsonObject();
        o.add("Splits", splits);
        o.addProperty("ChipTimeInS", timed ? g.timeS : 0);
        o.addProperty("GunTimeInS", timed ? (int) ((g.start - rs.race.gun) / 1000) + g.timeS : 0);
        o.addProperty("RaceId", rs.race.s.id);
        o.addProperty("OverallPosition", overall);
        if (genderPos != null) {
            o.addProperty("GenderPosition", genderPos);
            o.addProperty("CategoryPosition", categoryPos);
        }
        o.addProperty("ResultUrl", server.baseUrl() + "/event/" + rs.race.event.id + "/results/" + g.p.s.id);
        o.addProperty("Chipcode", g.p.s.chip);
        o.add("Registration", registration(g.p, rs));
        o.addProperty("SpeedInKmH", timed ? (float) g.speedKmh() : 0f);
        if (validity != null) {
            o.addProperty("Validity", validity);
        }
        return o;
    }

    /** GetOverallResultsResponse / GetSearchResultsResponse: races with results, filtered by name/bib or chip codes. */
    JsonObject results(Event e, String query, List<String> chips) {
        Map<Race, RaceState> st = states(e, server.now());
        Set<String> chipSet = new LinkedHashSet<>();
        if (chips != null) {
            for (String c : chips) {
                chipSet.add(c.toUpperCase(Locale.ROOT));
            }
        }
        JsonArray races = new JsonArray();
        for (RaceState rs : st.values()) {
            JsonArray list = new JsonArray();
            for (JsonObject r : raceResults(rs)) {
                Participant p = rs.race.event.byChip(r.get("Chipcode").getAsString());
                boolean keep = (query == null || (!query.trim().isEmpty() && matches(p, query.trim())))
                        && (chips == null || chipSet.contains(p.s.chip.toUpperCase(Locale.ROOT)));
                if (keep) {
                    list.add(r);
                }
            }
            if (list.size() > 0) {
                JsonObject rr = new JsonObject();
                rr.addProperty("RaceId", rs.race.s.id);
                rr.addProperty("RaceName", rs.race.s.name);
                rr.addProperty("DistanceInM", rs.race.distance);
                rr.addProperty("ResultsUrl", server.baseUrl() + "/event/" + e.id + "/results/race/" + rs.race.s.id);
                rr.add("Results", list);
                races.add(rr);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("EventId", e.id);
        o.addProperty("ResultsUrl", server.baseUrl() + "/event/" + e.id + "/results");
        o.add("RaceResults", races);
        return o;
    }

    /** GetPersonalResultsResponse for external ids, in the asked order. */
    JsonObject personalResults(Event e, List<String> ids) {
        Map<Race, RaceState> st = states(e, server.now());
        Map<String, JsonObject> byId = new HashMap<>();
        for (RaceState rs : st.values()) {
            for (JsonObject r : raceResults(rs)) {
                byId.put(r.getAsJsonObject("Registration").get("ExternalId").getAsString().toUpperCase(Locale.ROOT), r);
            }
        }
        JsonArray out = new JsonArray();
        for (String id : new LinkedHashSet<>(ids)) {
            JsonObject r = byId.get(id.toUpperCase(Locale.ROOT));
            if (r != null) {
                out.add(r);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("EventId", e.id);
        o.add("Results", out);
        return o;
    }
}
