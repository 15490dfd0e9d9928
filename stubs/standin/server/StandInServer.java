/*
 * Stand-in for the servers the two apps call: event info, live tracking, media, track-me, account,
 * general (weather), training plans and Fundrunner. One small HTTP server on 127.0.0.1 that the
 * tests and the start run against; it works from its seed data in data/*.json (stored posts,
 * filtered searches, ranked leaderboards, positions from start time, pace and course).
 *
 * Its clock can be moved (setClockOffset / setNow) to show before, during and after an event.
 * Event dates are fixed relative to the server's clock when it started. Dates on the wire are in
 * the callers' (real) clock: a server clock moved ahead by X shows every event X earlier, so an app
 * comparing them with its own clock sees the same moment as the server.
 */
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    /**
     * The port the apps' host settings name (strings_hosts.xml); shared() binds it.
     */
    public static final int DEFAULT_PORT = 8765;

    private static StandInServer shared;

    private final HttpServer http;
    private final ExecutorService executor;
    private final List<Route> routes = new ArrayList<>();
    private volatile boolean running;

    /** Real time at start: the day of it anchors every event date. */
    final long startedAt;
    private volatile long clockOffset;

    final EventData events;
    final LiveTiming live;
    final Accounts accounts;
    final Fundrunner fundrunner;
    final Pages pages;

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        startedAt = System.currentTimeMillis();
        events = new EventData(this);
        live = new LiveTiming(this);
        accounts = new Accounts(this);
        fundrunner = new Fundrunner(this);
        pages = new Pages(this);
        events.routes();
        live.routes();
        accounts.routes();
        fundrunner.routes();
        control();
        pages.routes();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::dispatch);
        http.start();
        running = true;
    }

    // ---------------------------------------------------------------- lifecycle

    /** Starts a server on a free port. */
    public static StandInServer start() {
        return start(0);
    }

    /** Starts a server on the given port (0 = a free one), bound to 127.0.0.1. */
    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The one server of this JVM on DEFAULT_PORT, started on first use. A server on that port
     * left by another class loader (another Robolectric sandbox) or by hand is asked to stop first.
     */
    public static synchronized StandInServer shared() {
        if (shared != null && shared.running) {
            return shared;
        }
        try {
            shared = new StandInServer(DEFAULT_PORT);
        } catch (BindException busy) {
            shared = takeOver(DEFAULT_PORT);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return shared;
    }

    private static StandInServer takeOver(int port) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/standin/stop").openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            c.getResponseCode();
            c.disconnect();
        } catch (IOException ignored) {
            // not one of ours, or already gone: binding below tells
        }
        IOException last = null;
        for (int i = 0; i < 50; i++) {
            try {
                return new StandInServer(port);
            } catch (IOException e) {
                last = e;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        throw new UncheckedIOException("Port " + port + " stays in use", last);
    }

    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        http.stop(0);
        executor.shutdownNow();
    }

    public boolean isRunning() {
        return running;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:port, without a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Forgets everything posted (follows, claims, accounts made, reservations...) and resets the clock. */
    public void reset() {
        clockOffset = 0;
        events.reset();
        live.reset();
        accounts.reset();
        fundrunner.reset();
    }

    // ---------------------------------------------------------------- clock

    /** The server's clock in ms: real time plus the offset. */
    public long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    public Date getNow() {
        return new Date(now());
    }

    public long getClockOffset() {
        return clockOffset;
    }

    /** Moves the server's clock by the given ms from real time (0 = real time). */
    public void setClockOffset(long offsetMillis) {
        clockOffset = offsetMillis;
    }

    /** Sets the server's clock to the given moment (in server time, e.g. getEventStart(1) + 30 min). */
    public void setNow(Date serverNow) {
        clockOffset = serverNow.getTime() - System.currentTimeMillis();
    }

    /** Start (gun time of its first race) of an event in server time, or null for an unknown id. */
    public Date getEventStart(int eventId) {
        EventData.Event e = events.event(eventId);
        return e == null ? null : new Date(e.start);
    }

    /** A server-clock moment as the callers' clock shows it (what goes on the wire). */
    long toWire(long serverMillis) {
        return serverMillis - clockOffset;
    }

    /** A callers'-clock moment (as received) in server time. */
    long fromWire(long wireMillis) {
        return wireMillis + clockOffset;
    }

    String wireDate(long serverMillis) {
        return Json.iso(toWire(serverMillis));
    }

    /** Replaces {base} in seed text by this server's base URL. */
    String base(String text) {
        return text == null ? null : text.replace("{base}", baseUrl());
    }

    // ---------------------------------------------------------------- test support

    /** Selfies uploaded to an event, oldest first. */
    public List<UploadedSelfie> getUploadedSelfies(int eventId) {
        return events.selfies(eventId);
    }

    /** Ids of the participants the user (user guid or, when logged out, device id) follows in an event. */
    public List<String> getFollowed(String userOrDevice, int eventId) {
        return live.followed(userOrDevice, eventId);
    }

    /** The alarm calls posted by the contact screen (JSON bodies), oldest first. */
    public List<String> getAlarmCalls() {
        return pages.alarmCalls();
    }

    /** A selfie as uploaded: who sent it, its captureTime part and the image bytes. */
    public static final class UploadedSelfie {
        public final int eventId;
        public final String user;
        public final String captureTime;
        public final String fileName;
        public final byte[] image;

        UploadedSelfie(int eventId, String user, String captureTime, String fileName, byte[] image) {
            this.eventId = eventId;
            this.user = user;
            this.captureTime = captureTime;
            this.fileName = fileName;
            this.image = image;
        }
    }

    // ---------------------------------------------------------------- routing

    interface Handler {
        Resp handle(Req r) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String regex, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            this.handler = handler;
        }
    }

    void get(String regex, Handler h) {
        routes.add(new Route("GET", regex, h));
    }

    void post(String regex, Handler h) {
        routes.add(new Route("POST", regex, h));
    }

    private void control() {
        post("/standin/stop", r -> {
            new Thread(this::stop, "standin-server-stop").start();
            return Resp.json(ok(true, null));
        });
        get("/standin/clock", r -> clock(r));
        post("/standin/clock", r -> clock(r));
        post("/standin/reset", r -> {
            reset();
            return Resp.json(ok(true, null));
        });
    }

    /** ?offsetMinutes=N or ?now=ISO-8601 (server time) moves the clock; the answer is the clock. */
    private Resp clock(Req r) {
        if (r.q("offsetMinutes") != null) {
            setClockOffset(Long.parseLong(r.q("offsetMinutes")) * 60000L);
        } else if (r.q("now") != null) {
            Long t = Json.parseTime(r.q("now"));
            if (t == null) {
                return Resp.json(ok(false, "Unreadable time")).status(400);
            }
            setNow(new Date(t));
        }
        JsonObject o = new JsonObject();
        o.addProperty("now", Json.iso(now()));
        o.addProperty("offsetMinutes", clockOffset / 60000.0);
        for (EventData.Event e : events.all()) {
            o.addProperty("event" + e.id + "Start", Json.iso(e.start));
        }
        return Resp.json(o);
    }

    static JsonObject ok(boolean isOk, String error) {
        JsonObject o = new JsonObject();
        o.addProperty("IsOk", isOk);
        if (error != null) {
            o.addProperty("ErrorMessage", error);
        }
        return o;
    }

    private void dispatch(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            String path = ex.getRequestURI().getRawPath();
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            resp = null;
            boolean pathKnown = false;
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(path);
                if (m.matches()) {
                    pathKnown = true;
                    if (route.method.equals(method) || (route.method.equals("GET") && method.equals("HEAD"))) {
                        resp = route.handler.handle(new Req(this, ex, m));
                        break;
                    }
                }
            }
            if (resp == null) {
                resp = Resp.json(ok(false, pathKnown ? "Method not allowed" : "No such endpoint: " + path)).status(pathKnown ? 405 : 404);
            }
        } catch (Exception e) {
            resp = Resp.json(ok(false, e.toString())).status(500);
        }
        for (Map.Entry<String, String> h : resp.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        ex.getResponseHeaders().set("Content-Type", resp.contentType);
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        ex.sendResponseHeaders(resp.status, head ? -1 : (resp.body.length == 0 ? -1 : resp.body.length));
        if (!head && resp.body.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(resp.body);
        }
        ex.close();
    }

    /** One request: path groups, query, form and body, and who sent it. */
    static final class Req {
        final StandInServer server;
        final String method;
        final Matcher path;
        final Map<String, List<String>> query;
        final Map<String, List<String>> headers = new LinkedHashMap<>();
        final String contentType;
        final byte[] body;

        Req(StandInServer server, HttpExchange ex, Matcher path) throws IOException {
            this.server = server;
            this.method = ex.getRequestMethod();
            this.path = path;
            this.query = parseQuery(ex.getRequestURI().getRawQuery());
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue());
            }
            this.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            this.body = readAll(ex.getRequestBody());
        }

        String g(int group) {
            try {
                return URLDecoder.decode(path.group(group), "UTF-8");
            } catch (IOException e) {
                return path.group(group);
            }
        }

        int gi(int group) {
            return Integer.parseInt(path.group(group));
        }

        /** First value of a query parameter (name case-insensitive), or null. */
        String q(String name) {
            List<String> v = query.get(name.toLowerCase(Locale.ROOT));
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> qs(String name) {
            List<String> v = query.get(name.toLowerCase(Locale.ROOT));
            return v == null ? new ArrayList<String>() : v;
        }

        Double qd(String name) {
            String v = q(name);
            if (v == null || v.trim().isEmpty()) {
                return null;
            }
            try {
                return Double.valueOf(v.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        Integer qi(String name) {
            Double d = qd(name);
            return d == null ? null : d.intValue();
        }

        String header(String name) {
            List<String> v = headers.get(name.toLowerCase(Locale.ROOT));
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JsonElement json() {
            return body.length == 0 ? null : Json.parse(text());
        }

        /** Fields of an application/x-www-form-urlencoded body. */
        Map<String, List<String>> form() {
            return parseQuery(text());
        }

        String field(String name) {
            List<String> v = form().get(name.toLowerCase(Locale.ROOT));
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        /**
         * The user guid the request interceptors add (query parameter userguid, any case, or a
         * UserGuid header), or null when logged out.
         */
        String user() {
            String u = q("userguid");
            if (u == null) {
                u = header("userguid");
            }
            if (u == null) {
                u = header("x-user-guid");
            }
            return u == null || u.trim().isEmpty() ? null : u.trim();
        }

        String device() {
            String d = q("uniquedeviceid");
            if (d == null) {
                d = header("uniquedeviceid");
            }
            return d == null || d.trim().isEmpty() ? null : d.trim();
        }

        /** Key for state kept per user: the user guid, or the device id when logged out. */
        String who() {
            String u = user();
            if (u != null) {
                return u;
            }
            String d = device();
            return d != null ? "device:" + d : "anonymous";
        }

        static Map<String, List<String>> parseQuery(String raw) {
            Map<String, List<String>> out = new LinkedHashMap<>();
            if (raw == null || raw.isEmpty()) {
                return out;
            }
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    k = URLDecoder.decode(k, "UTF-8");
                    v = URLDecoder.decode(v, "UTF-8");
                } catch (IOException | IllegalArgumentException ignored) {
                    // keep raw
                }
                String key = k.toLowerCase(Locale.ROOT);
                List<String> list = out.get(key);
                if (list == null) {
                    list = new ArrayList<>();
                    out.put(key, list);
                }
                list.add(v);
            }
            return out;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    static final class Resp {
        int status = 200;
        String contentType;
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        private Resp(String contentType, byte[] body) {
            this.contentType = contentType;
            this.body = body;
        }

        static Resp json(JsonElement e) {
            return new Resp("application/json; charset=utf-8", Json.GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
        }

        static Resp html(String html) {
            return new Resp("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        static Resp bytes(String contentType, byte[] body) {
            return new Resp(contentType, body);
        }

        static Resp redirect(String location) {
            Resp r = html("<html><body><a href=\"" + location + "\">continue</a></body></html>").status(302);
            r.headers.put("Location", location);
            return r;
        }

        Resp status(int status) {
            this.status = status;
            return this;
        }
    }

    // ---------------------------------------------------------------- by hand

    /**
     * Runs the server by hand: [--port N] (default 8765) [--offset-minutes M]. Move the clock
     * later with: curl -X POST 'http://127.0.0.1:8765/standin/clock?offsetMinutes=1470'.
     */
    public static void main(String[] args) throws Exception {
        int port = DEFAULT_PORT;
        long offsetMinutes = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--offset-minutes")) {
                offsetMinutes = Long.parseLong(args[i + 1]);
            }
        }
        StandInServer s = start(port);
        s.setClockOffset(offsetMinutes * 60000L);
        System.out.println("Stand-in server at " + s.baseUrl() + ", clock " + s.getNow());
        for (EventData.Event e : s.events.all()) {
            System.out.println("  event " + e.id + " starts " + Json.iso(e.start) + " (server time)");
        }
        Thread.currentThread().join();
    }
}
