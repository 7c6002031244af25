// Stand-in for Smule's web server: lists, profile and recording pages, covers and media from stubs/data/smule.json.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SmuleServer extends StubServer {
    private final int pageSize;
    private final Map<String, JsonObject> singers = new LinkedHashMap<>();
    private final Map<String, JsonObject> performances = new LinkedHashMap<>();

    public SmuleServer(Path dataFile) throws IOException {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
        pageSize = data.get("pageSize").getAsInt();
        for (JsonElement e : data.getAsJsonArray("singers")) singers.put(str(e, "handle"), e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("performances")) performances.put(str(e, "key"), e.getAsJsonObject());
        listen();
    }

    public static SmuleServer start() throws IOException {
        return new SmuleServer(Paths.get("stubs/data/smule.json"));
    }

    public int pageSize() {
        return pageSize;
    }

    @Override
    protected void handle(HttpExchange ex, String[] p) throws IOException {
        if (p.length == 3 && singers.containsKey(p[0]) && p[2].equals("json") && (p[1].equals("performances") || p[1].equals("favorites"))) {
            List<JsonObject> list = new ArrayList<>();
            if (p[1].equals("performances")) {
                for (JsonObject perf : performances.values()) if (str(perf, "owner").equals(p[0])) list.add(perf);
            } else {
                list = byKeys(singers.get(p[0]).getAsJsonArray("favorites"));
            }
            sendPage(ex, list);
        } else if (p.length == 3 && p[0].equals("p") && p[2].equals("list_duets") && performances.containsKey(p[1])) {
            sendPage(ex, byKeys(performances.get(p[1]).getAsJsonArray("duets")));
        } else if (p.length == 1 && singers.containsKey(p[0])) {
            sendProfile(ex, p[0]);
        } else if (p.length >= 3 && p[0].equals("recording") && performances.containsKey(p[2])) {
            sendRecording(ex, performances.get(p[2]));
        } else if (p.length == 2 && p[0].equals("cover") && p[1].endsWith(".jpg") && performances.containsKey(p[1].substring(0, p[1].length() - 4))) {
            sendImage(ex, p[1], "jpeg");
        } else if (p.length == 2 && p[0].equals("media") && media(p[1]) != null) {
            JsonObject perf = media(p[1]);
            // The body is a byte pattern of the listed size, seeded from the key, not encoded
            // audio or video, so it can be downloaded but not played.
            byte[] bytes = new byte[perf.get("size").getAsInt()];
            int seed = str(perf, "key").hashCode();
            for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (seed + i * 31 + (i >> 8));
            send(ex, 200, isVideo(perf) ? "video/mp4" : "audio/mp4", bytes);
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    private void sendPage(HttpExchange ex, List<JsonObject> all) throws IOException {
        String o = param(ex, "offset");
        int offset = o == null ? 0 : Integer.parseInt(o);
        JsonArray list = new JsonArray();
        for (int i = offset; i < Math.min(all.size(), offset + pageSize); i++) list.add(item(all.get(i)));
        JsonObject page = new JsonObject();
        page.add("list", list);
        page.addProperty("next_offset", offset + pageSize < all.size() ? offset + pageSize : -1);
        send(ex, 200, "application/json; charset=UTF-8", page.toString());
    }

    private JsonObject item(JsonObject perf) {
        JsonObject o = new JsonObject(), owner = new JsonObject();
        o.addProperty("key", str(perf, "key"));
        o.addProperty("title", str(perf, "title"));
        o.addProperty("artist", str(perf, "artist"));
        o.addProperty("cover_url", cover(perf));
        o.addProperty("web_url", "/recording/" + str(perf, "title").toLowerCase().replaceAll("[^a-z0-9]+", "-")
                + "/" + str(perf, "key") + (perf.has("duets") ? "/ensembles" : ""));
        o.addProperty("ensemble_type", perf.has("duets") ? "DUET" : "SOLO");
        owner.addProperty("handle", str(perf, "owner"));
        o.add("owner", owner);
        return o;
    }

    private void sendProfile(HttpExchange ex, String handle) throws IOException {
        int count = 0;
        for (JsonObject perf : performances.values()) if (str(perf, "owner").equals(handle)) count++;
        JsonObject user = new JsonObject(), profile = new JsonObject();
        user.addProperty("handle", handle);
        user.addProperty("pic_url", "https://127.0.0.1/pic/" + handle + ".jpg");
        profile.add("user", user);
        profile.addProperty("num_performances", count);
        send(ex, 200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><title>" + esc(handle) + "</title></head><body>"
                + "<script>window.dataLayer = [];</script><script>window.DataStore = { Profile: " + profile + " }</script><h1>" + esc(handle) + "</h1></body></html>");
    }

    /**
     * Unlike a real recording page, the answer is only a head of Open Graph tags, with the owner's
     * handle as the description and the media URL on this server.
     */
    private void sendRecording(HttpExchange ex, JsonObject perf) throws IOException {
        String media = url() + "/media/" + mediaName(perf);
        send(ex, 200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><title>" + esc(str(perf, "title")) + "</title>"
                + meta("og:title", str(perf, "title")) + meta("og:image", cover(perf)) + meta("og:description", str(perf, "owner"))
                + meta(isVideo(perf) ? "og:video" : "og:audio", media) + "</head><body></body></html>");
    }

    private List<JsonObject> byKeys(JsonArray keys) {
        List<JsonObject> list = new ArrayList<>();
        if (keys != null) for (JsonElement k : keys) list.add(performances.get(k.getAsString()));
        return list;
    }

    private JsonObject media(String name) {
        JsonObject perf = performances.get(name.replaceAll("\\..*", ""));
        return perf != null && name.equals(mediaName(perf)) ? perf : null;
    }

    private String cover(JsonObject perf) {
        return url() + "/cover/" + str(perf, "key") + ".jpg";
    }

    private static String mediaName(JsonObject perf) {
        return str(perf, "key") + (isVideo(perf) ? ".mp4" : ".m4a");
    }

    private static boolean isVideo(JsonObject perf) {
        return perf.get("video").getAsBoolean();
    }

    private static String meta(String property, String content) {
        return "<meta property=\"" + property + "\" content=\"" + esc(content) + "\">";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static String str(JsonElement e, String name) {
        return e.getAsJsonObject().get(name).getAsString();
    }
}
