/*
 * Stands in for YouTube's web pages (watch, playlist, channel, explore and results pages, which the
 * app scrapes with Jsoup) and for the app's own data API (dataApi/videos and dataApi/search, called
 * through KTV_Interface). One HTTP server on 127.0.0.1; every answer is built from the request and
 * the data file (YouTubeData), with the data in the ytInitialData JSON paths the app's parsers walk.
 */
package io.tm.k.stream.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.tm.k.stream.stub.YouTubeData.Channel;
import io.tm.k.stream.stub.YouTubeData.Playlist;
import io.tm.k.stream.stub.YouTubeData.Video;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebStandIn {
    /** The data file, relative to the working directory (the project root under Maven). */
    public static final String DEFAULT_DATA = "stubs/data/youtube.json";
    /** The port main() uses when none is given; KTV_RestfulAdapter.BASE_URL points there by default. */
    public static final int DEFAULT_PORT = 8080;

    /**
     * A channel's base path and its /videos path get the same page here, with only the header and
     * metadata, whereas the site's videos tab also lists the channel's uploads.
     */
    private static final Pattern CHANNEL_PATH = Pattern.compile("^/channel/([^/]+)(/videos)?/?$");
    // Gson escapes <, >, & and = by default, so the JSON is safe inside a script element.
    private static final Gson GSON = new Gson();

    private final YouTubeData data;
    private final HttpServer server;
    private final ExecutorService executor;

    private WebStandIn(YouTubeData data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "web-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on a free port with the default data file. */
    public static WebStandIn start() {
        return start(DEFAULT_DATA, 0);
    }

    public static WebStandIn start(String dataFile) {
        return start(dataFile, 0);
    }

    /** port 0 picks a free port. */
    public static WebStandIn start(String dataFile, int port) {
        try {
            return new WebStandIn(YouTubeData.load(dataFile), port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT", without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Arguments: [port (default 8080)] [data file (default stubs/data/youtube.json)]. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String file = args.length > 1 ? args[1] : DEFAULT_DATA;
        WebStandIn web = start(file, port);
        Runtime.getRuntime().addShutdownHook(new Thread(web::stop));
        System.out.println(web.url());
    }

    // ---------------------------------------------------------------------------------------------
    // routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain; charset=utf-8", "method not allowed");
                return;
            }
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            Matcher m = CHANNEL_PATH.matcher(path);
            if (path.equals("/watch")) {
                watch(ex, q.get("v"));
            } else if (path.equals("/playlist")) {
                playlist(ex, q.get("list"));
            } else if (m.matches()) {
                channel(ex, m.group(1));
            } else if (path.equals("/feed/explore")) {
                explore(ex);
            } else if (path.equals("/results")) {
                // Any sp value selects the channel search here, whatever it holds; on the site, sp
                // encodes the chosen filter, so other filters give other results.
                results(ex, q.get("search_query"), q.containsKey("sp"));
            } else if (path.equals("/dataApi/videos")) {
                apiVideos(ex, q.get("channel_id"));
            } else if (path.equals("/dataApi/search")) {
                apiSearch(ex, q.get("q"));
            } else {
                // also every image under /img/: the app shows its placeholder
                notFound(ex);
            }
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            map.put(decode(k), decode(v));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // pages

    /** contents.twoColumnWatchNextResults: the video's primary and owner blocks and its related videos. */
    private void watch(HttpExchange ex, String id) throws IOException {
        Video v = data.video(id);
        Channel c = v == null ? null : data.channel(v.channel);
        if (c == null) {
            notFound(ex);
            return;
        }
        JsonObject primary = obj("videoPrimaryInfoRenderer", obj(
                "title", runs(v.title),
                "viewCount", obj("videoViewCountRenderer", obj(
                        "viewCount", simple(v.views),
                        "isLive", v.live)),
                "dateText", simple(v.published)));
        JsonObject owner = obj("videoOwnerRenderer", obj(
                "thumbnail", thumbs(img(c.avatar)),
                "title", byline(c),
                "subscriberCountText", runs(c.subscribers),
                "navigationEndpoint", browse(c.id)));
        JsonObject secondary = obj("videoSecondaryInfoRenderer", obj("owner", owner));

        JsonArray related = new JsonArray();
        for (Video o : data.related(v)) {
            related.add(obj("compactVideoRenderer", compactVideo(o)));
        }
        JsonObject root = obj(
                "currentVideoEndpoint", obj("watchEndpoint", obj("videoId", v.id)),
                "contents", obj("twoColumnWatchNextResults", obj(
                        "results", obj("results", obj("contents", arr(primary, secondary))),
                        "secondaryResults", obj("secondaryResults", obj("results", related)))));
        page(ex, v.title, root);
    }

    /** contents.twoColumnBrowseResultsRenderer ... playlistVideoListRenderer.contents[i].playlistVideoRenderer */
    private void playlist(HttpExchange ex, String id) throws IOException {
        Playlist p = data.playlist(id);
        if (p == null) {
            notFound(ex);
            return;
        }
        JsonArray items = new JsonArray();
        int index = 1;
        for (Video v : data.videosOf(p)) {
            Channel c = data.channel(v.channel);
            JsonObject r = obj(
                    "videoId", v.id,
                    "thumbnail", thumbs(videoThumb(v)),
                    "title", runs(v.title),
                    "index", simple(String.valueOf(index++)),
                    "shortBylineText", c == null ? null : byline(c),
                    "lengthText", v.length == null || v.length.isEmpty() ? null : simple(v.length));
            items.add(obj("playlistVideoRenderer", r));
        }
        JsonObject list = obj("playlistVideoListRenderer", obj("playlistId", p.id, "contents", items));
        JsonObject root = obj(
                "contents", browseTab(obj("itemSectionRenderer", obj("contents", arr(list)))),
                "metadata", obj("playlistMetadataRenderer", obj("title", p.title)));
        page(ex, p.title, root);
    }

    /** header.c4TabbedHeaderRenderer and metadata.channelMetadataRenderer */
    private void channel(HttpExchange ex, String id) throws IOException {
        Channel c = data.channel(id);
        if (c == null) {
            notFound(ex);
            return;
        }
        String avatar = img(c.avatar);
        String banner = img(c.banner);
        JsonObject header = obj("c4TabbedHeaderRenderer", obj(
                "channelId", c.id,
                "title", c.title,
                "navigationEndpoint", browse(c.id),
                "avatar", avatar.isEmpty() ? null : thumbs(avatar),
                "banner", banner.isEmpty() ? null : thumbs(banner),
                "mobileBanner", banner.isEmpty() ? null : thumbs(banner),
                "subscriberCountText", c.subscribers == null ? null : simple(c.subscribers)));
        JsonObject meta = obj("channelMetadataRenderer", obj(
                "title", c.title,
                "description", c.description == null ? "" : c.description,
                "externalId", c.id,
                "avatar", avatar.isEmpty() ? null : thumbs(avatar)));
        page(ex, c.title, obj("header", header, "metadata", meta));
    }

    /** The hot videos in the last section's shelf: ... expandedShelfContentsRenderer.items[i].videoRenderer */
    private void explore(HttpExchange ex) throws IOException {
        JsonArray items = new JsonArray();
        for (Video v : data.hot()) {
            items.add(obj("videoRenderer", video(v)));
        }
        JsonObject shelf = obj("shelfRenderer", obj(
                "title", simple("Trending"),
                "content", obj("expandedShelfContentsRenderer", obj("items", items))));
        page(ex, "Explore", obj("contents", browseTab(obj("itemSectionRenderer", obj("contents", arr(shelf))))));
    }

    /**
     * With sp (the app sends the channel filter) channels matching title or description, else
     * videos matching title: ... sectionListRenderer.contents[0].itemSectionRenderer.contents[i].
     */
    private void results(HttpExchange ex, String q, boolean channels) throws IOException {
        JsonArray items = new JsonArray();
        if (channels) {
            for (Channel c : data.searchChannels(q)) {
                items.add(obj("channelRenderer", channelResult(c, q)));
            }
        } else {
            for (Video v : data.searchVideos(q)) {
                items.add(obj("videoRenderer", video(v)));
            }
        }
        // All matches come in this one page, in file order, with no continuation, and
        // estimatedResults is just the count returned; the site ranks results and loads further
        // ones through continuations.
        JsonObject root = obj(
                "estimatedResults", String.valueOf(items.size()),
                "contents", obj("twoColumnSearchResultsRenderer", obj(
                        "primaryContents", obj("sectionListRenderer", obj(
                                "contents", arr(obj("itemSectionRenderer", obj("contents", items))))))));
        page(ex, (q == null ? "" : q) + " - Search", root);
    }

    // ---------------------------------------------------------------------------------------------
    // data API

    /** {"items":[{video_id, title, thumbnail, duration}...]}, or 404 {"all": message} for a channel it does not know. */
    private void apiVideos(HttpExchange ex, String channelId) throws IOException {
        if (YouTubeData.isEmpty(channelId)) {
            json(ex, 400, obj("all", "channel_id is required"));
            return;
        }
        Channel c = data.channel(channelId);
        if (c == null || !c.inDataApi) {
            json(ex, 404, obj("all", "No videos for channel " + channelId));
            return;
        }
        JsonArray items = new JsonArray();
        for (Video v : data.videosOf(c.id)) {
            items.add(obj(
                    "video_id", v.id,
                    "title", v.title,
                    "thumbnail", videoThumb(v),
                    "duration", v.length == null ? "" : v.length));
        }
        json(ex, 200, obj("items", items));
    }

    /** {"items":[...]} of the channels it knows whose title or description contains q, shaped as the Storage channel lists. */
    private void apiSearch(HttpExchange ex, String q) throws IOException {
        if (YouTubeData.isEmpty(q)) {
            json(ex, 400, obj("all", "q is required"));
            return;
        }
        JsonArray items = new JsonArray();
        for (Channel c : data.searchChannels(q)) {
            if (!c.inDataApi) continue;
            items.add(obj(
                    "channel_id", c.id,
                    "channel_category", c.category,
                    "channel_title", c.title,
                    "channel_subscribers", c.subscribers,
                    "channel_description", c.description,
                    "channel_thumbnail", img(c.avatar),
                    "channel_banner", img(c.banner),
                    "channel_video_count", data.videosOf(c.id).size()));
        }
        json(ex, 200, obj("items", items));
    }

    // ---------------------------------------------------------------------------------------------
    // renderers

    /** videoRenderer, as on the explore and results pages. */
    private JsonObject video(Video v) {
        Channel c = data.channel(v.channel);
        return obj(
                "videoId", v.id,
                "thumbnail", thumbs(videoThumb(v)),
                "title", runs(v.title),
                "viewCountText", simple(v.views),
                "publishedTimeText", simple(v.published),
                "lengthText", v.length == null || v.length.isEmpty() ? null : simple(v.length),
                "ownerText", c == null ? null : byline(c),
                "shortBylineText", c == null ? null : byline(c));
    }

    /** compactVideoRenderer, a related video on a watch page. */
    private JsonObject compactVideo(Video v) {
        Channel c = data.channel(v.channel);
        return obj(
                "videoId", v.id,
                "thumbnail", thumbs(videoThumb(v)),
                "title", simple(v.title),
                "longBylineText", c == null ? null : byline(c),
                "viewCountText", simple(v.views),
                "publishedTimeText", simple(v.published),
                "lengthText", v.length == null || v.length.isEmpty() ? null : simple(v.length));
    }

    /** channelRenderer of a channel search; the description's runs split at q, as the site bolds matches. */
    private JsonObject channelResult(Channel c, String q) {
        String desc = c.description == null ? "" : c.description;
        return obj(
                "channelId", c.id,
                "title", simple(c.title),
                "navigationEndpoint", browse(c.id),
                "thumbnail", thumbs(img(c.avatar)),
                "descriptionSnippet", desc.isEmpty() ? null : snippet(desc, q),
                "videoCountText", runs(String.valueOf(data.videosOf(c.id).size())),
                "subscriberCountText", simple(c.subscribers));
    }

    private static JsonObject snippet(String text, String q) {
        JsonArray runs = new JsonArray();
        String lower = text.toLowerCase(Locale.ROOT);
        String ql = q == null ? "" : q.toLowerCase(Locale.ROOT);
        int from = 0;
        int i;
        while (!ql.isEmpty() && (i = lower.indexOf(ql, from)) >= 0) {
            if (i > from) runs.add(obj("text", text.substring(from, i)));
            runs.add(obj("text", text.substring(i, i + ql.length()), "bold", true));
            from = i + ql.length();
        }
        if (from < text.length()) runs.add(obj("text", text.substring(from)));
        return obj("runs", runs);
    }

    /** contents.twoColumnBrowseResultsRenderer.tabs[0].tabRenderer.content.sectionListRenderer.contents = [section] */
    private static JsonObject browseTab(JsonObject section) {
        return obj("twoColumnBrowseResultsRenderer", obj(
                "tabs", arr(obj("tabRenderer", obj(
                        "selected", true,
                        "content", obj("sectionListRenderer", obj("contents", arr(section))))))));
    }

    private static JsonObject byline(Channel c) {
        return obj("runs", arr(obj("text", c.title, "navigationEndpoint", browse(c.id))));
    }

    private static JsonObject browse(String channelId) {
        return obj("browseEndpoint", obj("browseId", channelId));
    }

    private static JsonObject simple(String text) {
        return obj("simpleText", text == null ? "" : text);
    }

    private static JsonObject runs(String text) {
        return obj("runs", arr(obj("text", text == null ? "" : text)));
    }

    private static JsonObject thumbs(String url) {
        return obj("thumbnails", arr(obj("url", url)));
    }

    private String videoThumb(Video v) {
        // Thumbnails point at this server, where every /img/ path answers 404, while the site
        // serves them from its own image host.
        return url() + "/img/vi/" + v.id + "/hqdefault.jpg";
    }

    /** A path from the data file made absolute on this server; a full URL stays, an empty one stays empty. */
    private String img(String path) {
        if (path == null || path.isEmpty()) return "";
        if (path.startsWith("/")) return url() + path;
        return path;
    }

    /** A JSON object from name/value pairs; null values are left out. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v == null) continue;
            String k = (String) kv[i];
            if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Boolean) o.add(k, new JsonPrimitive((Boolean) v));
            else if (v instanceof Number) o.add(k, new JsonPrimitive((Number) v));
            else o.add(k, new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private static JsonArray arr(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    // ---------------------------------------------------------------------------------------------
    // responses

    /** An HTML page holding the data as <script>var ytInitialData = {...};</script>. */
    private static void page(HttpExchange ex, String title, JsonObject initialData) throws IOException {
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head>\n<body>\n<script>var ytInitialData = " + GSON.toJson(initialData)
                + ";</script>\n</body></html>\n";
        send(ex, 200, "text/html; charset=utf-8", html);
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><body>404 Not Found</body></html>\n");
    }

    private static void json(HttpExchange ex, int status, JsonObject body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(body));
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
