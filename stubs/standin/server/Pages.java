/*
 * Part of the stand-in server for the apps' APIs (see StandInServer): what the apps open in web
 * views or load as images. Plain one-colour PNG placeholders (frames with a transparent middle for
 * selfie overlays), plain HTML pages, the Facebook/Twitter connect pages (they connect the user
 * named in the query and redirect to the ...connectsuccess address the apps watch for), the live
 * video playlist and the alarm-call API the contact screen posts to.
 */
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Pages {

    /** Readable, distinct colours for placeholders. */
    private static final int[] COLOURS = {0xE8530C, 0x5B0AFF, 0x0CE896, 0x3D4DB7, 0x46AF4A, 0x9C1AB1, 0xFF9800, 0xEB1460, 0x00BBD5, 0x795446};

    private final StandInServer server;
    private final List<JsonElement> alarmCalls = new ArrayList<>();

    Pages(StandInServer server) {
        this.server = server;
    }

    List<String> alarmCalls() {
        List<String> calls = new ArrayList<>();
        synchronized (alarmCalls) {
            for (JsonElement call : alarmCalls) {
                calls.add(call.toString());
            }
        }
        return calls;
    }

    void routes() {
        server.get("/img/([A-Za-z0-9._-]+)\\.png", r -> {
            String name = r.g(1);
            boolean frame = name.startsWith("overlay");
            int w = r.qi("w") != null ? r.qi("w") : (frame ? 256 : name.startsWith("avatar") ? 64 : 160);
            int h = r.qi("h") != null ? r.qi("h") : (frame ? 256 : name.startsWith("avatar") ? 64 : 100);
            return StandInServer.Resp.bytes("image/png", png(Math.min(w, 1024), Math.min(h, 1024), colour(name), frame));
        });
        // The playlist is fixed and lists no media segments, and its EXT-X-ENDLIST tag marks it as
        // finished, so for any event number in the path a player gets an ended stream with nothing
        // to play, unlike a live HLS stream, which leaves that tag out while it is still running.
        server.get("/live/(\\d+)/stream\\.m3u8", r -> StandInServer.Resp.bytes("application/vnd.apple.mpegurl",
                "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-ENDLIST\n".getBytes(StandardCharsets.UTF_8)));
        server.get("(?:/inapp)?/(twitter|facebook)/start(?:twitter|facebook)connect", r -> {
            String network = r.g(1).toLowerCase();
            String prefix = r.path.group(0).startsWith("/inapp") ? "/inapp/" : "/";
            if (!server.accounts.connect(r.user(), network)) {
                return page("Log in first", "Log in to connect your " + network + " account.");
            }
            return StandInServer.Resp.redirect(server.baseUrl() + prefix + network + "/" + network + "connectsuccess");
        });
        server.post("/v1\\.0/anonymous", r -> {
            JsonObject o = new JsonObject();
            synchronized (alarmCalls) {
                alarmCalls.add(r.json());
                o.addProperty("callNumber", alarmCalls.size());
            }
            o.addProperty("received", true);
            return StandInServer.Resp.json(o);
        });
        server.get("/(?:mobiel|go|home|inapp|hardloopschoenen|sponsor|events|event|twitter|facebook)(?:/.*)?", r -> {
            String path = r.path.group(0);
            String[] parts = path.split("/");
            String title = parts.length == 0 ? "Home" : parts[parts.length - 1].replace('-', ' ');
            return page(title.isEmpty() ? "Home" : title, path);
        });
    }

    private static StandInServer.Resp page(String title, String text) {
        String t = escape(title);
        return StandInServer.Resp.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + t + "</title></head><body><h1>" + t
                + "</h1><p>" + escape(text) + "</p></body></html>");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static int colour(String name) {
        String key = name.replace("-preview", "");
        return COLOURS[(key.hashCode() & 0x7fffffff) % COLOURS.length];
    }

    /** An RGBA PNG in one colour; a frame leaves the middle (all but a 12% border) transparent. */
    static byte[] png(int w, int h, int rgb, boolean frame) throws IOException {
        int border = Math.max(2, Math.min(w, h) * 12 / 100);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + w * 4];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    boolean inside = frame && x >= border && x < w - border && y >= border && y < h - border;
                    row[1 + x * 4] = (byte) (rgb >> 16);
                    row[2 + x * 4] = (byte) (rgb >> 8);
                    row[3 + x * 4] = (byte) rgb;
                    row[4 + x * 4] = (byte) (inside ? 0 : 255);
                }
                z.write(row);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(ihdr);
        hd.writeInt(w);
        hd.writeInt(h);
        hd.write(new byte[]{8, 6, 0, 0, 0});
        chunk(d, "IHDR", ihdr.toByteArray());
        chunk(d, "IDAT", raw.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
