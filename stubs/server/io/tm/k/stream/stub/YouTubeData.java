/*
 * Stand-in data for YouTube's web pages and for the app's own data API: the channels, videos and
 * playlists that WebStandIn serves, read from one JSON file (by default stubs/data/youtube.json).
 */
package io.tm.k.stream.stub;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The data file's shape. Image fields hold paths on the stand-in server ("/img/...") or full URLs.
 */
public class YouTubeData {

    public static class Channel {
        public String id;
        public String title;
        public String avatar;
        public String banner;
        public String subscribers;
        public String description;
        public int category;
        public String theme;
        /** false: the data API does not know this channel (dataApi/videos answers 404). */
        @SerializedName("in_data_api")
        public boolean inDataApi = true;
    }

    public static class Video {
        public String id;
        public String title;
        public String channel;
        public String views;
        public String published;
        public String length;
        public boolean live;
        @SerializedName("view_count")
        public long viewCount;
        /** true: the watch page lists no related videos. */
        @SerializedName("no_related")
        public boolean noRelated;
    }

    public static class Playlist {
        public String id;
        public String title;
        public List<String> videos = new ArrayList<>();
    }

    public List<Channel> channels = new ArrayList<>();
    public List<Video> videos = new ArrayList<>();
    public List<Playlist> playlists = new ArrayList<>();

    public static YouTubeData load(String file) throws IOException {
        try (Reader r = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
            YouTubeData d = new Gson().fromJson(r, YouTubeData.class);
            if (d == null) throw new IOException("empty data file: " + file);
            return d;
        }
    }

    public Channel channel(String id) {
        if (id == null) return null;
        for (Channel c : channels) {
            if (c.id.equals(id)) return c;
        }
        return null;
    }

    public Video video(String id) {
        if (id == null) return null;
        for (Video v : videos) {
            if (v.id.equals(id)) return v;
        }
        return null;
    }

    public Playlist playlist(String id) {
        if (id == null) return null;
        for (Playlist p : playlists) {
            if (p.id.equals(id)) return p;
        }
        return null;
    }

    /** The channel's videos in file order. */
    public List<Video> videosOf(String channelId) {
        List<Video> list = new ArrayList<>();
        for (Video v : videos) {
            if (v.channel.equals(channelId)) list.add(v);
        }
        return list;
    }

    /** The playlist's videos in its order; ids the file does not hold are left out. */
    public List<Video> videosOf(Playlist p) {
        List<Video> list = new ArrayList<>();
        for (String id : p.videos) {
            Video v = video(id);
            if (v != null) list.add(v);
        }
        return list;
    }

    /** Every other video, those of the same channel first, each group in file order. */
    public List<Video> related(Video v) {
        List<Video> list = new ArrayList<>();
        if (v.noRelated) return list;
        for (Video o : videos) {
            if (o != v && o.channel.equals(v.channel)) list.add(o);
        }
        for (Video o : videos) {
            if (!o.channel.equals(v.channel)) list.add(o);
        }
        return list;
    }

    /** The hot videos: every video that is not live, most viewed first. */
    public List<Video> hot() {
        List<Video> list = new ArrayList<>();
        for (Video v : videos) {
            if (!v.live) list.add(v);
        }
        list.sort(Comparator.comparingLong((Video v) -> v.viewCount).reversed());
        return list;
    }

    /** Videos whose title contains q, ignoring case, in file order. */
    public List<Video> searchVideos(String q) {
        List<Video> list = new ArrayList<>();
        if (isEmpty(q)) return list;
        for (Video v : videos) {
            if (contains(v.title, q)) list.add(v);
        }
        return list;
    }

    /** Channels whose title or description contains q, ignoring case, in file order. */
    public List<Channel> searchChannels(String q) {
        List<Channel> list = new ArrayList<>();
        if (isEmpty(q)) return list;
        for (Channel c : channels) {
            if (contains(c.title, q) || contains(c.description, q)) list.add(c);
        }
        return list;
    }

    static boolean contains(String text, String q) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT));
    }

    static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
