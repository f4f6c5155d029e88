// Stand-in for VK's servers (API, video pages, files, photos), which can't be reached here.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stand-in for VK's servers (api.vk.com, the player and mobile pages, the video files and the
 * photos), run here because VK can't be reached from these machines. A JDK HttpServer on 127.0.0.1
 * (port: system property vk.port, or a free one) answers from vk-data.json, and every
 * https://*.vk.com URL is reopened on it, so the app and its libraries reach it unchanged. One server
 * runs per JVM; Robolectric loads this class once per sandbox, so the running server's port is kept
 * in a system property and reset() and calls() reach the server over HTTP.
 */
public class VkServer {

    private static final String PORT = "vk.stand-in.port";
    private static final Pattern MOBILE = Pattern.compile("/video(-?\\d+_\\d+)");
    private static final Pattern MP4 = Pattern.compile("/video/(-?\\d+_\\d+)\\.(\\w+)\\.mp4");
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    // The running server's state (in the class copy that started it).
    private static JSONObject data;
    private static final List<JSONObject> calls = new ArrayList<>();
    private static volatile CountDownLatch held = new CountDownLatch(0);
    private static final List<String> failing = new ArrayList<>();

    /** Starts the server and the routing once per JVM; returns its port. */
    public static synchronized int start() {
        if (System.getProperty(PORT) == null) {
            try {
                data = load();
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("vk.port", 0)), 0);
                server.createContext("/", VkServer::handle);
                server.setExecutor(Executors.newCachedThreadPool());
                server.start();
                final int port = server.getAddress().getPort();
                URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws IOException {
                        if (!u.getHost().equals("vk.com") && !u.getHost().endsWith(".vk.com")) {
                            throw new IOException("no network");
                        }
                        return new URL("http://127.0.0.1:" + port + u.getFile()).openConnection();
                    }
                });
                System.setProperty(PORT, String.valueOf(port));
            } catch (IOException | JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return Integer.parseInt(System.getProperty(PORT));
    }

    /** Puts the data back as vk-data.json has it and forgets the calls made. */
    public static void reset() {
        control("reset");
    }

    /** Holds the API's answers until release(), as a network slower than the screen's first frame. */
    public static void hold() {
        control("hold");
    }

    public static void release() {
        control("release");
    }

    /** Makes the next call of the API method answer an error, as a failed network does. */
    public static void fail(String method) {
        control("fail?method=" + method);
    }

    /** The parameters of each call of the API method made since the start or the last reset. */
    public static List<Map<String, String>> calls(String method) {
        List<Map<String, String>> result = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(control("calls?method=" + method));
            for (int i = 0; i < array.length(); i++) {
                Map<String, String> params = new LinkedHashMap<>();
                JSONObject call = array.getJSONObject(i);
                for (Iterator<String> keys = call.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    params.put(key, call.getString(key));
                }
                result.add(params);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    /** The data's user: id, first_name, last_name and token. */
    public static JSONObject user() {
        try {
            return load().getJSONObject("user");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static String control(String path) {
        try (InputStream in = new URL("http://127.0.0.1:" + start() + "/stand-in/" + path).openStream()) {
            return read(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** vk-data.json, with its videos and albums keyed by "video<o>_<i>" and "album<o>_<i>". */
    private static JSONObject load() throws JSONException {
        JSONObject data = new JSONObject(read(VkServer.class.getResourceAsStream("vk-data.json")));
        for (String kind : new String[] {"video", "album"}) {
            JSONArray list = data.getJSONArray(kind + "s");
            JSONObject byRef = new JSONObject();
            for (int i = 0; i < list.length(); i++) {
                byRef.put(kind + list.getJSONObject(i).get("owner_id") + "_" + list.getJSONObject(i).get("id"), list.get(i));
            }
            data.put(kind + "s", byRef);
        }
        return data;
    }

    private static String read(InputStream in) {
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines().collect(Collectors.joining("\n"));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> p = new LinkedHashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : ((query == null ? "" : query) + "&" + read(exchange.getRequestBody())).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            Matcher mobile = MOBILE.matcher(path);
            Matcher mp4 = MP4.matcher(path);
            if (path.startsWith("/method/")) {
                held.await(10, TimeUnit.SECONDS);
                send(exchange, "application/json", api(path.substring("/method/".length()), p));
            } else if (path.equals("/video_ext.php")) {
                send(exchange, "text/html", player(video("video" + p.get("oid") + "_" + p.get("id"))));
            } else if (mobile.matches()) {
                send(exchange, "text/html", mobile(video("video" + mobile.group(1))));
            } else if (mp4.matches()) {
                // A made-up size by quality: 720 gives 1.5 MB.
                long size = mp4.group(2).equals("live") ? 3 << 20 : Integer.parseInt(mp4.group(2)) * 2184L;
                exchange.getResponseHeaders().set("Content-Type", "video/mp4");
                if (exchange.getRequestMethod().equals("HEAD")) {
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(size));
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    exchange.sendResponseHeaders(200, size);
                    OutputStream out = exchange.getResponseBody();
                    // The body is only zero bytes of the made-up size, not playable video as VK's
                    // files are; the loop writes 64 KiB chunks and then a short last chunk, so a
                    // size of 1,572,480 ends with a 65,408-byte write.
                    byte[] chunk = new byte[65536];
                    for (long left = size; left > 0; left -= chunk.length) {
                        out.write(chunk, 0, (int) Math.min(left, chunk.length));
                    }
                }
            } else if (path.endsWith(".png")) {
                // Every path ending in .png gets the same fixed one-image answer whatever its
                // name, unlike VK's photo servers, which serve each photo's own image.
                send(exchange, "image/png", PNG);
            } else if (path.equals("/stand-in/reset")) {
                synchronized (VkServer.class) {
                    data = load();
                    calls.clear();
                    failing.clear();
                }
                send(exchange, "text/plain", "ok");
            } else if (path.equals("/stand-in/fail")) {
                synchronized (VkServer.class) {
                    failing.add(p.get("method"));
                }
                send(exchange, "text/plain", "ok");
            } else if (path.equals("/stand-in/hold")) {
                held = new CountDownLatch(1);
                send(exchange, "text/plain", "ok");
            } else if (path.equals("/stand-in/release")) {
                held.countDown();
                send(exchange, "text/plain", "ok");
            } else if (path.equals("/stand-in/calls")) {
                JSONArray result = new JSONArray();
                synchronized (VkServer.class) {
                    for (JSONObject call : calls) {
                        if (call.getString("method").equals(p.get("method"))) {
                            result.put(call.getJSONObject("params"));
                        }
                    }
                }
                send(exchange, "application/json", result.toString());
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (JSONException | RuntimeException e) {
            // An unknown video or a malformed request.
            exchange.sendResponseHeaders(404, -1);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + (body instanceof String ? "; charset=utf-8" : ""));
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** Answers /method/<name> as VK API 5.x does. */
    private static synchronized String api(String method, Map<String, String> p) throws JSONException {
        calls.add(new JSONObject().put("method", method).put("params", new JSONObject(p)));
        if (failing.remove(method)) {
            return error(10, "Internal server error", method, p);
        }
        // Only the single token in vk-data.json's user is accepted, so any other user's valid VK
        // token fails here with error 5.
        if (!data.getJSONObject("user").getString("token").equals(p.get("access_token"))) {
            return error(5, "User authorization failed: invalid access_token.", method, p);
        }
        try {
            return new JSONObject().put("response", response(method, p)).toString();
        } catch (UnsupportedOperationException e) {
            return error(3, "Unknown method passed", method, p);
        } catch (JSONException | RuntimeException e) {
            // A missing or unknown id.
            return error(100, "One of the parameters specified was missing or invalid", method, p);
        }
    }

    private static String error(int code, String message, String method, Map<String, String> p) throws JSONException {
        JSONArray params = new JSONArray().put(new JSONObject().put("key", "method").put("value", method));
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!e.getKey().equals("access_token")) {
                params.put(new JSONObject().put("key", e.getKey()).put("value", e.getValue()));
            }
        }
        return new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", message)
                .put("request_params", params)).toString();
    }

    private static Object response(String method, Map<String, String> p) throws JSONException {
        JSONObject user = data.getJSONObject("user");
        long me = user.getLong("id");
        long owner = p.containsKey("owner_id") ? Long.parseLong(p.get("owner_id")) : me;
        switch (method) {
            case "users.get":
                return new JSONArray().put(person(user));
            case "friends.get":
                List<Object> friends = new ArrayList<>();
                for (Object friend : items(data.getJSONArray("friends"))) {
                    friends.add(person((JSONObject) friend));
                }
                return list(friends);
            case "groups.get":
                List<Object> groups = items(data.getJSONArray("groups"));
                for (Object group : groups) {
                    ((JSONObject) group).put("photo_200", photo("club" + ((JSONObject) group).get("id")));
                }
                return list(groups);
            case "video.get":
                if (p.containsKey("videos")) {
                    List<Object> videos = new ArrayList<>();
                    for (String ref : p.get("videos").split(",")) {
                        if (data.getJSONObject("videos").has("video" + ref.trim())) {
                            videos.add(video("video" + ref.trim()));
                        }
                    }
                    return list(videos);
                } else if (p.containsKey("album_id")) {
                    return list(items(data.getJSONObject("albums").getJSONObject("album" + owner + "_" + p.get("album_id")).getJSONArray("videos")));
                }
                // With no owner_id, or one equal to the data's user, the list is the user's
                // my_videos list, which video.add and video.delete change, not the videos in the
                // data that the user owns.
                return list(owner == me ? items(data.getJSONArray("my_videos")) : owned("videos", owner));
            case "video.getAlbums":
                return list(owned("albums", owner));
            case "video.getAlbumById":
                return album("album" + owner + "_" + p.get("album_id"));
            case "video.add":
            case "video.delete":
                String ref = "video" + p.get("owner_id") + "_" + p.get("video_id");
                JSONArray mine = new JSONArray();
                if (method.equals("video.add")) {
                    mine.put(ref);
                }
                JSONArray old = data.getJSONArray("my_videos");
                for (int i = 0; i < old.length(); i++) {
                    if (!old.getString(i).equals(ref)) {
                        mine.put(old.getString(i));
                    }
                }
                data.put("my_videos", mine);
                return 1;
            case "video.search":
                List<JSONObject> found = new ArrayList<>();
                String q = p.containsKey("q") ? p.get("q").toLowerCase() : "";
                String filters = p.containsKey("filters") ? p.get("filters") : "";
                for (Iterator<String> refs = data.getJSONObject("videos").keys(); refs.hasNext(); ) {
                    JSONObject video = data.getJSONObject("videos").getJSONObject(refs.next());
                    int duration = video.getInt("duration");
                    String qualities = video.getJSONArray("q").toString();
                    if (video.getString("title").toLowerCase().contains(q)
                            && (!"1".equals(p.get("hd")) || qualities.contains("720") || qualities.contains("1080"))
                            && ("1".equals(p.get("adult")) || !video.optBoolean("adult"))
                            && (!filters.contains("short") || duration < 600)
                            && (!filters.contains("long") || duration > 1200)) {
                        found.add(video);
                    }
                }
                // sort: 0 by date, 1 by duration, 2 by relevance (here the data's order).
                String sort = p.containsKey("sort") ? p.get("sort") : "2";
                if (!sort.equals("2")) {
                    final String key = sort.equals("0") ? "date" : "duration";
                    found.sort((a, b) -> Long.compare(b.optLong(key), a.optLong(key)));
                }
                List<Object> results = new ArrayList<>();
                for (JSONObject video : found) {
                    results.add(video("video" + video.get("owner_id") + "_" + video.get("id")));
                }
                return list(results);
            case "video.getCatalog":
                JSONArray blocks = new JSONArray();
                for (String filter : (p.containsKey("filters") ? p.get("filters") : "").split(",")) {
                    if (data.getJSONObject("catalog").has(filter)) {
                        blocks.put(section(filter, "0", p.get("items_count")).put("name", filter));
                    }
                }
                return new JSONObject().put("items", blocks);
            case "video.getCatalogSection":
                return section(p.get("section_id"), p.get("from"), p.get("count"));
            case "fave.getVideos":
                return list(items(data.getJSONArray("fave")));
            case "wall.get":
                JSONArray wall = data.getJSONObject("walls").optJSONArray(String.valueOf(owner));
                List<Object> posts = new ArrayList<>();
                for (int i = 0; wall != null && i < wall.length(); i++) {
                    if (!"owner".equals(p.get("filter")) || wall.getJSONObject(i).getLong("from_id") == owner) {
                        posts.add(expand(wall.get(i)));
                    }
                }
                // Any offset parameter is ignored, unlike VK's wall.get: the page always starts at
                // the first matching post, while "count" still gives the number of all matching
                // posts.
                int count = p.containsKey("count") ? Integer.parseInt(p.get("count")) : 20;
                return list(posts.subList(0, Math.min(count, posts.size()))).put("count", posts.size());
            case "newsfeed.get":
                JSONArray news = data.getJSONArray("news");
                JSONArray items = new JSONArray();
                long since = p.containsKey("start_time") ? Long.parseLong(p.get("start_time")) : 0;
                for (int i = 0; i < news.length(); i++) {
                    JSONObject item = (JSONObject) expand(news.get(i));
                    // Dates are relative to the current clock rather than fixed: an item with
                    // hours_ago 2 gets now minus 7200 seconds, so it passes a start_time up to two
                    // hours back.
                    long date = System.currentTimeMillis() / 1000 - item.getLong("hours_ago") * 3600;
                    item.remove("hours_ago");
                    // Only start_time and filters narrow the feed; VK's paging by start_from and
                    // count is not applied, so every matching item comes in one answer.
                    if (date >= since && (!p.containsKey("filters") || p.get("filters").contains(item.getString("type")))) {
                        items.put(item.put("date", date));
                    }
                }
                return new JSONObject().put("items", items);
            default:
                throw new UnsupportedOperationException();
        }
    }

    /** A page of the catalog's section: count (10 if not given) items from the offset "from", and
     * "next", the offset of the page after it, while items remain. */
    private static JSONObject section(String id, String from, String count) throws JSONException {
        JSONArray all = data.getJSONObject("catalog").getJSONArray(id);
        int start = Integer.parseInt(from);
        // A missing "from" makes parseInt throw, which api() turns into error 100, whereas VK's
        // getCatalogSection needs no offset for the first page.
        int end = Math.min(all.length(), start + (count == null ? 10 : Integer.parseInt(count)));
        JSONArray page = new JSONArray();
        for (int i = start; i < end; i++) {
            page.put(all.get(i));
        }
        JSONObject section = new JSONObject().put("id", id).put("items", expand(page));
        return end < all.length() ? section.put("next", String.valueOf(end)) : section;
    }

    /** The owner's videos or albums ("videos" or "albums"), as VK sends them. */
    private static List<Object> owned(String kind, long owner) throws JSONException {
        List<Object> result = new ArrayList<>();
        for (Iterator<String> refs = data.getJSONObject(kind).keys(); refs.hasNext(); ) {
            JSONObject item = (JSONObject) expand(refs.next());
            if (item.getLong("owner_id") == owner) {
                result.add(item);
            }
        }
        return result;
    }

    private static JSONObject person(JSONObject user) throws JSONException {
        return new JSONObject().put("id", user.get("id")).put("first_name", user.get("first_name"))
                .put("last_name", user.get("last_name")).put("photo_200", photo("id" + user.get("id")));
    }

    private static JSONObject list(List<Object> items) throws JSONException {
        return new JSONObject().put("count", items.size()).put("items", new JSONArray(items));
    }

    private static List<Object> items(JSONArray refs) throws JSONException {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < refs.length(); i++) {
            items.add(expand(refs.get(i)));
        }
        return items;
    }

    /** A copy with each "video<o>_<i>" and "album<o>_<i>" string replaced by that object. */
    private static Object expand(Object value) throws JSONException {
        if (value instanceof String && ((String) value).matches("video-?\\d+_\\d+")) {
            return video((String) value);
        } else if (value instanceof String && ((String) value).matches("album-?\\d+_\\d+")) {
            return album((String) value);
        } else if (value instanceof JSONArray) {
            return new JSONArray(items((JSONArray) value));
        } else if (value instanceof JSONObject) {
            JSONObject copy = new JSONObject();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                copy.put(key, expand(((JSONObject) value).get(key)));
            }
            return copy;
        }
        return value;
    }

    /** The video object that VK sends, from the data's "video<o>_<i>". */
    private static JSONObject video(String ref) throws JSONException {
        JSONObject video = new JSONObject(data.getJSONObject("videos").getJSONObject(ref).toString());
        String key = ref.substring("video".length());
        video.remove("q");
        video.remove("live");
        video.remove("adult");
        // The player URL's hash is derived from the key's Java hash code, so it is fixed for each
        // video, and /video_ext.php never checks it, unlike VK's player, which rejects a wrong
        // hash.
        return video.put("photo_130", photo(key + "_130")).put("photo_320", photo(key + "_320"))
                .put("photo_640", photo(key + "_640"))
                .put("player", "https://vk.com/video_ext.php?oid=" + video.get("owner_id") + "&id=" + video.get("id")
                        + "&hash=" + Integer.toHexString(key.hashCode()));
    }

    /** The album object that VK sends, from the data's "album<o>_<i>". */
    private static JSONObject album(String ref) throws JSONException {
        JSONObject album = data.getJSONObject("albums").getJSONObject(ref);
        return new JSONObject().put("id", album.get("id")).put("owner_id", album.get("owner_id"))
                .put("title", album.get("title")).put("count", album.getJSONArray("videos").length())
                .put("photo_320", photo(ref + "_320"));
    }

    private static String photo(String name) {
        return "https://sun.vk.com/" + name + ".png";
    }

    /** The player page: its last script holds is_embed, the mp4 links by quality, then jpg. */
    private static String player(JSONObject video) throws JSONException {
        String key = video.get("owner_id") + "_" + video.get("id");
        JSONObject source = data.getJSONObject("videos").getJSONObject("video" + key);
        StringBuilder links = new StringBuilder();
        if (source.optBoolean("live")) {
            // A live video has only a postlive_mp4 link and an empty hls_raw, so no HLS stream is
            // offered, unlike a live VK video.
            links.append(",\"postlive_mp4\":\"").append(mp4(key, "live")).append("?extra=x\",\"hls_raw\":\"\"");
        } else {
            JSONArray qualities = source.getJSONArray("q");
            for (int i = 0; i < qualities.length(); i++) {
                links.append(",\"url").append(qualities.get(i)).append("\":\"").append(mp4(key, qualities.get(i))).append("?extra=x\"");
            }
        }
        return "<html><head><script>var vk = {};</script></head><body><div id=\"video_player\"></div>"
                + "<script>var playerParams = {\"params\":[{\"is_embed\":1,\"vid\":\"" + key + "\"" + links.toString().replace("/", "\\/")
                + ",\"jpg\":\"" + video.getString("photo_640").replace("/", "\\/") + "\"}]};</script></body></html>";
    }

    /** The mobile page: a video element with one source per quality. */
    private static String mobile(JSONObject video) throws JSONException {
        String key = video.get("owner_id") + "_" + video.get("id");
        StringBuilder page = new StringBuilder("<html><body><div class=\"vv_inline_video\"><video controls>");
        JSONArray qualities = data.getJSONObject("videos").getJSONObject("video" + key).getJSONArray("q");
        for (int i = 0; i < qualities.length(); i++) {
            page.append("<source src=\"").append(mp4(key, qualities.get(i))).append("\" type=\"video/mp4\">");
        }
        return page.append("</video></div></body></html>").toString();
    }

    private static String mp4(String key, Object quality) {
        return "https://vkvd.vk.com/video/" + key + "." + quality + ".mp4";
    }
}
