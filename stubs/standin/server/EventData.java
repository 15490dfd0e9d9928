/*
 * Part of the stand-in server for the apps' APIs (see StandInServer): the events of data/events.json
 * with their races, courses and participants, and the event-info, media and track-me endpoints
 * (configuration, races, news/Facebook/Twitter/notifications, photos, videos, selfies, bib claims).
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class EventData {

    // ---------------------------------------------------------------- seed (data/events.json)

    static final class Seed {
        Map<String, String> courses;
        List<EventSeed> events;
        List<ParticipantSeed> participants;
        List<ItemSeed> feeds;
        List<ItemSeed> media;
    }

    static final class EventSeed {
        int id;
        int day;
        String startUtc;
        String timeZone;
        int liveFrom;
        int liveTill;
        int registrationOpen;
        int registrationClose;
        int bibsFrom;
        List<Integer> subEvents;
        int appEdition;
        String videoUrl;
        JsonObject configuration;
        JsonObject setup;
        List<JsonObject> tiles;
        List<StatusSeed> statusMessages;
        List<RaceSeed> races;
    }

    static final class StatusSeed {
        int at;
        String text;
    }

    static final class RaceSeed {
        int id;
        String name;
        String course;
        int laps;
        int gun;
        int cutoff;
        String sportType;
        boolean secret;
        List<TimelineSeed> timelines;
        List<PoiSeed> pois;
    }

    static final class TimelineSeed {
        int d;
        String name;
    }

    static final class PoiSeed {
        int type;
        String name;
        String description;
        Integer d;
        Double lat;
        Double lng;
        int importance;
        boolean tour;
        String line;
        String color;
    }

    static final class ParticipantSeed {
        String id;
        int race;
        String bib;
        String chip;
        String given;
        String family;
        boolean male;
        String birth;
        String country;
        String cc;
        String city;
        int offset;
        int pace;
        Integer stopAt;
        String outcome;
    }

    static final class ItemSeed {
        int event;
        String kind;
        int at;
        String id;
        String title;
        String summary;
        String description;
        String author;
        String nick;
        String image;
        String link;
        int likes;
        int comments;
    }

    // ---------------------------------------------------------------- model

    final class Event {
        final EventSeed s;
        final int id;
        /** Gun time of the event (server time, ms). */
        final long start;
        final List<Race> races = new ArrayList<>();
        final List<Participant> participants = new ArrayList<>();

        Event(EventSeed s) {
            this.s = s;
            this.id = s.id;
            LocalDate day = Instant.ofEpochMilli(server.startedAt).atZone(ZoneOffset.UTC).toLocalDate().plusDays(s.day);
            String[] hm = s.startUtc.split(":");
            this.start = day.atTime(Integer.parseInt(hm[0]), Integer.parseInt(hm[1])).toInstant(ZoneOffset.UTC).toEpochMilli();
        }

        long at(int minutes) {
            return start + minutes * 60000L;
        }

        JsonObject config() {
            return s.configuration;
        }

        boolean feature(String name) {
            JsonElement e = s.configuration.get("Feature" + name + "Enabled");
            return e != null && e.getAsBoolean();
        }

        String name() {
            return s.configuration.get("Name").getAsString();
        }

        ZoneId zone() {
            return ZoneId.of(s.timeZone == null ? "UTC" : s.timeZone);
        }

        /** Bibs are assigned and the participant list is published. */
        boolean bibsAvailable() {
            return server.now() >= at(s.bibsFrom);
        }

        Participant byExternalId(String externalId) {
            for (Participant p : participants) {
                if (p.s.id.equalsIgnoreCase(externalId)) {
                    return p;
                }
            }
            return null;
        }

        Participant byChip(String chip) {
            for (Participant p : participants) {
                if (p.s.chip.equalsIgnoreCase(chip)) {
                    return p;
                }
            }
            return null;
        }

        String statusAt(long t) {
            String text = null;
            if (s.statusMessages != null) {
                for (StatusSeed m : s.statusMessages) {
                    if (at(m.at) <= t) {
                        text = m.text;
                    }
                }
            }
            return text;
        }

        /** Some race is between its gun and its cut-off. */
        boolean racing(long t) {
            for (Race r : races) {
                if (t >= r.gun && t < r.close) {
                    return true;
                }
            }
            return false;
        }
    }

    final class Race {
        final RaceSeed s;
        final Event event;
        final long gun;
        final long close;
        final List<double[]> path = new ArrayList<>();
        final double[] cum;
        final int distance;
        final String encoded;
        /** Timing points after the start, the finish last: distance in m and name. */
        final List<TimelineSeed> timelines = new ArrayList<>();

        Race(Event event, RaceSeed s, String course) {
            this.s = s;
            this.event = event;
            this.gun = event.at(s.gun);
            this.close = event.at(s.gun + s.cutoff);
            List<double[]> lap = Geo.decode(course);
            for (int i = 0; i < Math.max(1, s.laps); i++) {
                path.addAll(i == 0 ? lap : lap.subList(1, lap.size()));
            }
            cum = Geo.cumulative(path);
            distance = (int) Math.round(cum[cum.length - 1]);
            encoded = Geo.encode(path);
            if (s.timelines != null) {
                for (TimelineSeed t : s.timelines) {
                    if (t.d > 0 && t.d < distance) {
                        timelines.add(t);
                    }
                }
            }
            Collections.sort(timelines, (a, b) -> Integer.compare(a.d, b.d));
            TimelineSeed finish = new TimelineSeed();
            finish.d = distance;
            finish.name = "Finish";
            timelines.add(finish);
        }

        double[] pointAt(double d) {
            return Geo.pointAt(path, cum, d);
        }

        List<Participant> participants() {
            List<Participant> out = new ArrayList<>();
            for (Participant p : event.participants) {
                if (p.race == this) {
                    out.add(p);
                }
            }
            return out;
        }
    }

    final class Participant {
        final ParticipantSeed s;
        final Race race;
        final Event event;

        Participant(ParticipantSeed s, Race race) {
            this.s = s;
            this.race = race;
            this.event = race.event;
        }

        long start() {
            return race.gun + s.offset * 1000L;
        }

        String displayName() {
            return s.given + " " + s.family;
        }

        String initials() {
            String fam = s.family;
            int sp = fam.lastIndexOf(' ');
            return ("" + s.given.charAt(0) + (sp >= 0 ? fam.charAt(sp + 1) : fam.charAt(0))).toUpperCase(Locale.ROOT);
        }

        int ageAtEvent() {
            LocalDate birth = LocalDate.parse(s.birth);
            LocalDate day = Instant.ofEpochMilli(event.start).atZone(ZoneOffset.UTC).toLocalDate();
            return java.time.Period.between(birth, day).getYears();
        }

        /** Men "M", women "V" (Dutch), then SEN below 35, else the 5-year group: "M45". */
        String category() {
            int age = ageAtEvent();
            return (s.male ? "M" : "V") + (age < 35 ? "SEN" : String.valueOf(age / 5 * 5));
        }
    }

    static final class Claim {
        final String user;
        Boolean gpsApproved;

        Claim(String user) {
            this.user = user;
        }
    }

    // ---------------------------------------------------------------- state

    private final StandInServer server;
    private final Seed seed;
    private final Map<Integer, Event> events = new LinkedHashMap<>();
    private final List<ItemSeed> feeds;
    private final List<ItemSeed> media;
    private final List<StandInServer.UploadedSelfie> selfies = new ArrayList<>();
    /** event id + ":" + external id -> claim by a user. */
    private final Map<String, Claim> claims = new HashMap<>();

    EventData(StandInServer server) {
        this.server = server;
        this.seed = Json.read("events.json", Seed.class);
        for (EventSeed es : seed.events) {
            Event e = new Event(es);
            for (RaceSeed rs : es.races) {
                e.races.add(new Race(e, rs, seed.courses.get(rs.course)));
            }
            events.put(e.id, e);
        }
        for (ParticipantSeed ps : seed.participants) {
            Race r = race(ps.race);
            if (r != null) {
                r.event.participants.add(new Participant(ps, r));
            }
        }
        feeds = seed.feeds;
        media = seed.media;
    }

    synchronized void reset() {
        selfies.clear();
        claims.clear();
    }

    Event event(int id) {
        return events.get(id);
    }

    Collection<Event> all() {
        return events.values();
    }

    Race race(int raceId) {
        for (Event e : events.values()) {
            for (Race r : e.races) {
                if (r.s.id == raceId) {
                    return r;
                }
            }
        }
        return null;
    }

    synchronized List<StandInServer.UploadedSelfie> selfies(int eventId) {
        List<StandInServer.UploadedSelfie> out = new ArrayList<>();
        for (StandInServer.UploadedSelfie s : selfies) {
            if (s.eventId == eventId) {
                out.add(s);
            }
        }
        return out;
    }

    /** The user who claimed this participant's bib, or null. */
    synchronized String claimedBy(Participant p) {
        Claim c = claims.get(p.event.id + ":" + p.s.id);
        return c == null ? null : c.user;
    }

    // ---------------------------------------------------------------- endpoints

    void routes() {
        server.get("/event/configuration/(\\d+)", r -> withEvent(r, e -> StandInServer.Resp.json(configuration(e))));
        server.get("/event/races/(\\d+)", r -> withEvent(r, e -> StandInServer.Resp.json(races(e))));
        server.get("/event/newsupdates/(\\d+)", r -> withEvent(r, e -> StandInServer.Resp.json(feed(e, "news", "News", r.q("lcid")))));
        server.get("/event/facebookupdates/(\\d+)", r -> withEvent(r, e -> StandInServer.Resp.json(feed(e, "facebook", "Facebook", r.q("lcid")))));
        server.get("/event/twitterupdates/(\\d+)", r -> withEvent(r, e -> StandInServer.Resp.json(feed(e, "twitter", "Twitter", r.q("lcid")))));
        server.get("/event/notifications/(\\d+)", r -> withEvent(r, e -> StandInServer.Resp.json(feed(e, "notification", "Notifications", r.q("lcid")))));
        server.get("/event/photos/(\\d+)", r -> withEvent(r, e -> StandInServer.Resp.json(media(e, "photo"))));
        server.get("/event/videos/(\\d+)", r -> withEvent(r, e -> StandInServer.Resp.json(media(e, "video"))));
        server.get("/event/appsetup/(\\d+)", r -> withEvent(r, e -> StandInServer.Resp.json(appSetup(e))));
        server.get("/event/selfieoverlays/(\\d+)", r -> withEvent(r, e -> StandInServer.Resp.json(overlays(e))));
        server.post("/event/uploadselfie/(\\d+)", r -> withEvent(r, e -> StandInServer.Resp.json(uploadSelfie(e, r))));
        server.get("/event/canconnectbib/(\\d+)", r -> withEvent(r, e -> StandInServer.Resp.json(canConnectBib(e))));
        server.post("/event/connectbib/(\\d+)", r -> StandInServer.Resp.json(connectBib(r)));
    }

    interface EventHandler {
        StandInServer.Resp handle(Event e) throws Exception;
    }

    StandInServer.Resp withEvent(StandInServer.Req r, EventHandler h) throws Exception {
        Event e = events.get(r.gi(1));
        if (e == null) {
            return StandInServer.Resp.json(StandInServer.ok(false, "Unknown event " + r.g(1))).status(404);
        }
        return h.handle(e);
    }

    /** EventConfigurationModel: the event, its tiles and (for the app's event) its sub-events. */
    JsonObject configuration(Event e) {
        JsonObject model = eventModel(e);
        JsonArray subs = new JsonArray();
        if (e.s.subEvents != null) {
            for (int id : e.s.subEvents) {
                Event sub = events.get(id);
                if (sub != null) {
                    JsonObject m = eventModel(sub);
                    m.getAsJsonObject("Configuration").addProperty("IsMultiEventApp", false);
                    subs.add(m);
                }
            }
        }
        model.add("SubEvents", subs);
        return model;
    }

    private JsonObject eventModel(Event e) {
        JsonObject c = Json.copy(server, e.s.configuration);
        c.addProperty("Id", e.id);
        c.addProperty("EventDateUtc", server.wireDate(e.start));
        c.addProperty("LastModifiedUtc", server.wireDate(server.startedAt));
        c.addProperty("LiveTrackingAvailableFromUtc", server.wireDate(e.at(e.s.liveFrom)));
        c.addProperty("LiveTrackingAvailableTillUtc", server.wireDate(e.at(e.s.liveTill)));
        c.addProperty("RegistrationOpenTimeUtc", server.wireDate(e.at(e.s.registrationOpen)));
        c.addProperty("RegistrationCloseTimeUtc", server.wireDate(e.at(e.s.registrationClose)));
        JsonObject m = new JsonObject();
        m.add("Configuration", c);
        JsonArray tiles = new JsonArray();
        for (JsonObject t : e.s.tiles) {
            tiles.add(Json.copy(server, t));
        }
        m.add("Tiles", tiles);
        m.add("SubEvents", new JsonArray());
        m.addProperty("AppEdition", e.s.appEdition);
        return m;
    }

    /** EventRacesModel: races with their course (laps of the seed loop), points of interest and timelines. */
    JsonObject races(Event e) {
        JsonArray races = new JsonArray();
        for (Race race : e.races) {
            JsonObject o = new JsonObject();
            o.addProperty("Id", race.s.id);
            o.addProperty("Name", race.s.name);
            o.addProperty("DistanceInM", race.distance);
            o.addProperty("SportType", race.s.sportType);
            o.addProperty("StartTimeLocal", server.wireDate(race.gun));
            o.addProperty("StartTimeUtc", server.wireDate(race.gun));
            o.addProperty("IsSecretCourse", race.s.secret);
            o.addProperty("PathEncoded", race.encoded);
            JsonArray pois = new JsonArray();
            int n = 0;
            if (race.s.pois != null) {
                for (PoiSeed p : race.s.pois) {
                    double[] at = p.lat != null ? new double[]{p.lat, p.lng} : race.pointAt(p.d == null ? 0 : p.d);
                    JsonObject poi = poi(race.s.id * 100 + (++n), p.type, p.name, p.d == null ? 0 : p.d, at);
                    poi.addProperty("Importance", p.importance);
                    poi.addProperty("Description", p.description);
                    poi.addProperty("IncludeInTour", p.tour);
                    poi.addProperty("PolylineEncoded", p.line);
                    poi.addProperty("ColorHex", p.color);
                    pois.add(poi);
                }
            }
            o.add("PointsOfInterest", pois);
            JsonArray timelines = new JsonArray();
            timelines.add(poi(race.s.id * 100 + 50, 101, "Start", 0, race.pointAt(0)));
            int t = 0;
            for (TimelineSeed tl : race.timelines) {
                timelines.add(poi(race.s.id * 100 + 51 + (t++), 101, tl.name, tl.d, race.pointAt(tl.d)));
            }
            o.add("Timelines", timelines);
            races.add(o);
        }
        JsonObject model = new JsonObject();
        model.add("Races", races);
        return model;
    }

    private JsonObject poi(int id, int type, String name, int d, double[] at) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", id);
        o.addProperty("Type", type);
        o.addProperty("Importance", 2);
        o.addProperty("Name", name);
        o.addProperty("DistanceFromStartInM", d);
        o.addProperty("Latitude", at[0]);
        o.addProperty("Longitude", at[1]);
        return o;
    }

    static Locale locale(String lcid, Event e) {
        int id = 1033;
        try {
            id = lcid != null ? Integer.parseInt(lcid) : e.config().get("DefaultLCID").getAsInt();
        } catch (RuntimeException ignored) {
            // default English
        }
        switch (id) {
            case 1043:
                return new Locale("nl", "NL");
            case 1031:
                return Locale.GERMANY;
            case 1036:
                return Locale.FRANCE;
            case 3082:
            case 2058:
                return new Locale("es", "ES");
            default:
                return Locale.US;
        }
    }

    /** EventNewsModel of the items of one kind published by now, newest first. */
    JsonObject feed(Event e, String kind, String title, String lcid) {
        long now = server.now();
        Locale loc = locale(lcid, e);
        List<ItemSeed> items = new ArrayList<>();
        for (ItemSeed i : feeds) {
            if (i.event == e.id && i.kind.equals(kind) && e.at(i.at) <= now) {
                items.add(i);
            }
        }
        Collections.sort(items, (a, b) -> Integer.compare(b.at, a.at));
        JsonArray out = new JsonArray();
        for (ItemSeed i : items) {
            ZonedDateTime local = Instant.ofEpochMilli(server.toWire(e.at(i.at))).atZone(e.zone());
            JsonObject o = new JsonObject();
            o.addProperty("Date", server.wireDate(e.at(i.at)));
            o.addProperty("DateForDisplay", DateTimeFormatter.ofPattern("d MMMM yyyy", loc).format(local));
            o.addProperty("TimeForDisplay", DateTimeFormatter.ofPattern("HH:mm", loc).format(local));
            o.addProperty("Title", i.title);
            o.addProperty("Summary", i.summary);
            o.addProperty("Author", i.author);
            o.addProperty("AuthorNickname", i.nick);
            if (i.nick != null) {
                o.addProperty("AuthorProfileImageUrl", server.baseUrl() + "/img/avatar-" + i.nick.replaceAll("[^A-Za-z0-9]", "") + ".png");
            }
            o.addProperty("ImageUrl", server.base(i.image));
            o.addProperty("LikeCount", i.likes);
            o.addProperty("CommentCount", i.comments);
            o.addProperty("Url", server.baseUrl() + "/event/" + e.id + "/" + kind + "/" + i.at);
            out.add(o);
        }
        JsonObject model = new JsonObject();
        model.addProperty("Url", server.baseUrl() + "/event/" + e.id + "/" + kind);
        model.addProperty("Title", title);
        model.add("Items", out);
        return model;
    }

    private List<ItemSeed> published(Event e, String kind) {
        long now = server.now();
        List<ItemSeed> items = new ArrayList<>();
        for (ItemSeed i : media) {
            if (i.event == e.id && i.kind.equals(kind) && e.at(i.at) <= now) {
                items.add(i);
            }
        }
        Collections.sort(items, (a, b) -> Integer.compare(b.at, a.at));
        return items;
    }

    /** Common EventMediaModel: photos link to the full image, videos to their page. */
    JsonObject media(Event e, String kind) {
        JsonArray out = new JsonArray();
        for (ItemSeed i : published(e, kind)) {
            JsonObject o = new JsonObject();
            o.addProperty("ExternalId", i.id);
            o.addProperty("Title", i.title);
            o.addProperty("Description", i.description);
            o.addProperty("PreviewUrl", server.baseUrl() + "/img/" + i.id + "-preview.png");
            o.addProperty("LinkUrl", i.link != null ? server.base(i.link) : server.baseUrl() + "/img/" + i.id + ".png?w=640&h=427");
            o.addProperty("CreatDateUtc", server.wireDate(e.at(i.at)));
            out.add(o);
        }
        JsonObject model = new JsonObject();
        model.add("Items", out);
        return model;
    }

    /** Selfie EventMediaModel: the overlay frames (transparent middle) offered by now. */
    JsonObject overlays(Event e) {
        JsonArray out = new JsonArray();
        for (ItemSeed i : published(e, "overlay")) {
            JsonObject o = new JsonObject();
            o.addProperty("ExternalId", i.id);
            o.addProperty("Title", i.title);
            o.addProperty("Description", i.description);
            o.addProperty("LinkUrl", server.baseUrl() + "/img/overlay-" + i.id + ".png?w=480&h=480");
            o.addProperty("PreviewUrl", server.baseUrl() + "/img/overlay-" + i.id + ".png?w=96&h=96");
            o.addProperty("CreatDateUtc", server.wireDate(e.at(i.at)));
            out.add(o);
        }
        JsonObject model = new JsonObject();
        model.add("Items", out);
        return model;
    }

    JsonObject appSetup(Event e) {
        JsonObject o = Json.copy(server, e.s.setup);
        o.addProperty("AppLogoUrl", server.baseUrl() + "/img/event" + e.id + "-logo.png");
        o.addProperty("AppLogoTransparentUrl", server.baseUrl() + "/img/overlay-event" + e.id + "-logo.png");
        return o;
    }

    /** Stores the multipart upload (parts captureTime and the image); GenericModel. */
    synchronized JsonObject uploadSelfie(Event e, StandInServer.Req r) {
        String type = r.contentType == null ? "" : r.contentType;
        int b = type.indexOf("boundary=");
        if (b < 0) {
            return StandInServer.ok(false, "Expected multipart/form-data");
        }
        String boundary = type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String captureTime = null;
        String fileName = null;
        byte[] image = null;
        for (Part p : multipart(r.body, boundary)) {
            if (p.fileName != null || "picture".equals(p.name) || "image".equals(p.name)) {
                image = p.data;
                fileName = p.fileName;
            } else if ("captureTime".equalsIgnoreCase(p.name)) {
                captureTime = new String(p.data, StandardCharsets.UTF_8);
            }
        }
        if (image == null || image.length == 0) {
            return StandInServer.ok(false, "No image in the upload");
        }
        selfies.add(new StandInServer.UploadedSelfie(e.id, r.who(), captureTime, fileName, image));
        return StandInServer.ok(true, null);
    }

    static final class Part {
        String name;
        String fileName;
        byte[] data;
    }

    static List<Part> multipart(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            Part p = new Part();
            p.name = attribute(headers, "name");
            p.fileName = attribute(headers, "filename");
            int dataEnd = next - 2;
            int dataStart = headerEnd + 4;
            p.data = new byte[Math.max(0, dataEnd - dataStart)];
            System.arraycopy(body, dataStart, p.data, 0, p.data.length);
            parts.add(p);
            pos = next;
        }
        return parts;
    }

    private static String attribute(String headers, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- track me (bib claim)

    /** CanConnectBibModel: claims open while live tracking is on and not over; by bib once bibs are out. */
    JsonObject canConnectBib(Event e) {
        long now = server.now();
        boolean open = e.feature("LiveTracking") && now < e.at(e.s.liveTill) && !e.participants.isEmpty();
        boolean social = e.feature("SocialSharing");
        JsonObject o = new JsonObject();
        o.addProperty("IsOk", open);
        o.addProperty("SocialSharesEnabled", social);
        o.addProperty("FacebookShareEnabled", social && e.feature("Facebook"));
        o.addProperty("TwitterShareEnabled", social && e.feature("Twitter"));
        o.addProperty("AreBibsAvailable", e.bibsAvailable());
        return o;
    }

    /**
     * BibConnectModel: the logged-in user claims the registration whose bib (or, before bibs are
     * out or when no bib matches, family name) and birth date match. Status codes as the app reads
     * them: 1 no user, 2 event closed, 3 no bib/name, 4 no birth date, 5 no match, 6 several, 7 taken.
     */
    synchronized JsonObject connectBib(StandInServer.Req r) {
        Event e = events.get(r.gi(1));
        String user = r.user();
        if (user == null) {
            return bibStatus(1, "Log in to connect your bib.");
        }
        if (e == null || !e.feature("LiveTracking") || server.now() >= e.at(e.s.liveTill)) {
            return bibStatus(2, "This event does not take bib connections.");
        }
        String bib = r.q("bib") == null ? "" : r.q("bib").trim();
        if (bib.isEmpty()) {
            return bibStatus(3, "Enter your bib number or family name.");
        }
        LocalDate birth = Json.parseDay(r.q("birthdate"));
        if (birth == null) {
            return bibStatus(4, "Enter your birth date.");
        }
        List<Participant> byKey = new ArrayList<>();
        if (e.bibsAvailable()) {
            for (Participant p : e.participants) {
                if (p.s.bib.equalsIgnoreCase(bib)) {
                    byKey.add(p);
                }
            }
        }
        if (byKey.isEmpty()) {
            String name = fold(bib);
            for (Participant p : e.participants) {
                if (fold(p.s.family).equals(name)) {
                    byKey.add(p);
                }
            }
        }
        List<Participant> matches = new ArrayList<>();
        for (Participant p : byKey) {
            if (LocalDate.parse(p.s.birth).equals(birth)) {
                matches.add(p);
            }
        }
        if (matches.isEmpty()) {
            return bibStatus(5, "No registration matches these details.");
        }
        if (matches.size() > 1) {
            return bibStatus(6, "More than one registration matches; use your bib number.");
        }
        Participant p = matches.get(0);
        String key = e.id + ":" + p.s.id;
        Claim claim = claims.get(key);
        if (claim != null && !claim.user.equals(user)) {
            return bibStatus(7, "This bib is already connected to another account.");
        }
        for (Map.Entry<String, Claim> c : new ArrayList<>(claims.entrySet())) {
            if (c.getKey().startsWith(e.id + ":") && c.getValue().user.equals(user) && !c.getKey().equals(key)) {
                claims.remove(c.getKey());
            }
        }
        if (claim == null) {
            claim = new Claim(user);
            claims.put(key, claim);
        }
        String gps = r.q("isGpsTrackingApproved");
        if (gps != null) {
            claim.gpsApproved = Boolean.valueOf(gps);
        }
        JsonObject o = new JsonObject();
        o.addProperty("IsOk", true);
        o.addProperty("Message", "Connected to " + p.displayName() + " (" + p.race.s.name + (e.bibsAvailable() ? ", bib " + p.s.bib : "") + ").");
        o.addProperty("RaceId", p.race.s.id);
        o.addProperty("ExternalId", p.s.id);
        return o;
    }

    private static JsonObject bibStatus(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("IsOk", false);
        o.addProperty("Status", status);
        o.addProperty("Message", message);
        return o;
    }

    /** Lower case without accents and spaces, for name matching. */
    static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
    }
}
