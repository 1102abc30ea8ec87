package com.telsara.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;


/**
 * Stand-in for the VOD API that the movie providers read: the MovieBox mobile API of
 * DirectMovieBoxProvider (config moviebox_domains, paths /wefeed-mobile-bff/subject-api/list,
 * filter, search and get) on the host of ConfigManager.movieApiUrl, and the poster art its answers
 * name (/images/...); the config's provider fields come from here too (configFields). StandInServer hands it the requests for its host. The titles come from
 * stubs/server/data/vod.json; lists are filtered, sorted and paged by the request's parameters.
 * The links of a movie or an episode (play-info, resource, get-stream-captions, which
 * DirectMovieBoxProvider's loadLinks reads) point at MediaHost's VOD streams and subtitles.
 */
final class VodApi {
    private static final String LIST = "/wefeed-mobile-bff/subject-api/";
    private static JsonObject catalogue;

    private VodApi() {
    }

    static void answer(HttpExchange exchange, String path, String body) throws IOException {
        Map<String, String> q = StandInServer.query(exchange.getRequestURI().getRawQuery());
        if (path.startsWith("/images/")) {
            sendImage(exchange, path);
        } else if (path.equals(LIST + "list") || path.equals(LIST + "filter")) {
            send(exchange, listing(q));
        } else if (path.equals(LIST + "search")) {
            send(exchange, search(q));
        } else if (path.equals(LIST + "play-info") || path.equals(LIST + "resource")
                || path.equals(LIST + "get-stream-captions")) {
            send(exchange, links(path.substring(LIST.length()), q));
        } else if (path.equals(LIST + "get")) {
            JsonObject title = find(q.get("subjectId"));
            if (title == null) {
                StandInServer.send(exchange, 404, "application/json", "{\"code\":404,\"message\":\"no such subject\"}");
            } else {
                send(exchange, details(title));
            }
        } else {
            StandInServer.send(exchange, 404, "text/plain", "not found");
        }
    }

    /**
     * The config fields that point the providers here: the provider (direct, or the one that the
     * system property standin.movieProvider names: "proxy" reads MovieProxyApi on this host, "tmdb"
     * TmdbApi), links not through the proxy, its MovieBox domain (this host), the TMDB endpoint and
     * key, and the home ranking rows of the catalogue, as a run of JSON members ending in ",".
     */
    static String configFields() {
        JsonArray ranking = new JsonArray();
        for (JsonElement e : catalogue().getAsJsonArray("rankings")) {
            JsonObject row = new JsonObject();
            row.add("id", e.getAsJsonObject().get("id"));
            row.add("title", e.getAsJsonObject().get("title"));
            ranking.add(row);
        }
        return "\"movieProvider\":\"" + System.getProperty("standin.movieProvider", "direct") + "\",\"useMovieProxy\":false,"
                + "\"moviebox_domains\":\"" + StandInServer.MOVIE_API + "\","
                + "\"tmdb_api_endpoint\":\"" + TmdbApi.ENDPOINT + "\",\"tmdb_api_key\":\"" + TmdbApi.KEY + "\","
                + "\"homerankingMovie\":" + ranking + ",";
    }

    /** A list of subject ids in its own order (a ranking row or the banners), paged. */
    private static JsonObject listed(JsonArray ids, Map<String, String> q) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement id : ids) {
            found.add(find(id.getAsString()));
        }
        return page(found, q);
    }

    /** One page of a channel ("1", "1|7", "1;genre=28"), filtered by genre, country, year and classify, sorted by sort. */
    static JsonObject listing(Map<String, String> q) {
        String id = q.getOrDefault("channelId", "1");
        if (id.equals("BANNER")) {
            return listed(catalogue().getAsJsonArray("banners"), q);
        }
        for (JsonElement e : catalogue().getAsJsonArray("rankings")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return listed(e.getAsJsonObject().getAsJsonArray("subjectIds"), q);
            }
        }
        String channel = id.split(";")[0];
        channel = channel.substring(channel.lastIndexOf('|') + 1);
        String genre = q.get("genre");
        for (String part : id.split(";")) {
            if (part.startsWith("genre=")) {
                genre = part.substring(6);
            }
        }
        if (genre != null && catalogue().getAsJsonObject("genreIds").has(genre)) {
            genre = catalogue().getAsJsonObject("genreIds").get(genre).getAsString();
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : catalogue().getAsJsonArray("titles")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("channel").getAsString().equals(channel)
                    && matches(genre, t.get("genre").getAsString())
                    && matches(q.get("country"), t.get("countryName").getAsString())
                    && matches(q.get("year"), t.get("releaseDate").getAsString().substring(0, 4))) {
                found.add(t);
            }
        }
        String sort = q.getOrDefault("sort", "Latest").toLowerCase(Locale.ROOT);
        Comparator<JsonObject> order = sort.startsWith("popular") ? Comparator.comparingInt(t -> -t.get("popularity").getAsInt())
                : sort.startsWith("rating") ? Comparator.comparingDouble(t -> -t.get("imdbRatingValue").getAsDouble())
                : Comparator.comparing((JsonObject t) -> t.get("releaseDate").getAsString()).reversed();
        found.sort(order);
        return page(found, q);
    }

    static JsonObject search(Map<String, String> q) {
        String keyword = q.getOrDefault("keyword", "").toLowerCase(Locale.ROOT);
        int type = Integer.parseInt(q.getOrDefault("subjectType", "0"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : catalogue().getAsJsonArray("titles")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("title").getAsString().toLowerCase(Locale.ROOT).contains(keyword)
                    && (type == 0 || t.get("subjectType").getAsInt() == type)) {
                found.add(t);
            }
        }
        return page(found, q);
    }

    /** "All", blank or absent matches everything; otherwise one of the comma-separated values. */
    private static boolean matches(String wanted, String values) {
        if (wanted == null || wanted.isBlank() || wanted.equalsIgnoreCase("All")) {
            return true;
        }
        for (String v : values.split(",")) {
            if (v.trim().equalsIgnoreCase(wanted.trim())) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject page(List<JsonObject> found, Map<String, String> q) {
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        int perPage = Math.max(1, Integer.parseInt(q.getOrDefault("perPage", "24")));
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(found.size(), page * perPage); i++) {
            items.add(item(found.get(i)));
        }
        JsonObject pager = new JsonObject();
        pager.addProperty("page", page);
        pager.addProperty("perPage", perPage);
        pager.addProperty("totalCount", found.size());
        pager.addProperty("hasMore", page * perPage < found.size());
        JsonObject data = new JsonObject();
        data.add("items", items);
        data.add("pager", pager);
        return data;
    }

    /** A title as the lists give it: the catalogue's fields and its art on this host. */
    private static JsonObject item(JsonObject t) {
        JsonObject item = new JsonObject();
        for (String f : new String[] {"subjectId", "subjectType", "title", "description", "releaseDate", "duration",
                "genre", "countryName", "imdbRatingValue"}) {
            item.add(f, t.get(f));
        }
        item.add("cover", image("/images/poster/" + t.get("subjectId").getAsString() + ".png"));
        item.add("stills", image("/images/backdrop/" + t.get("subjectId").getAsString() + ".png"));
        return item;
    }

    /** Details: the subject, its cast, its seasons and up to six titles of the same channel. */
    static JsonObject details(JsonObject t) {
        JsonObject data = new JsonObject();
        data.add("subject", item(t));
        JsonArray stars = new JsonArray();
        for (JsonElement e : t.getAsJsonArray("stars")) {
            JsonObject star = e.getAsJsonObject().deepCopy();
            star.addProperty("avatarUrl", StandInServer.MOVIE_API + "/images/avatar/"
                    + Math.abs(star.get("name").getAsString().hashCode()) + ".png");
            stars.add(star);
        }
        data.add("stars", stars);
        JsonArray recommended = new JsonArray();
        for (JsonElement e : catalogue().getAsJsonArray("titles")) {
            JsonObject other = e.getAsJsonObject();
            if (other != t && other.get("channel").equals(t.get("channel")) && recommended.size() < 6) {
                recommended.add(item(other));
            }
        }
        JsonObject recommendations = new JsonObject();
        recommendations.add("items", recommended);
        data.add("recommendations", recommendations);
        JsonObject resource = new JsonObject();
        resource.add("seasons", t.has("seasons") ? t.getAsJsonArray("seasons") : new JsonArray());
        data.add("resource", resource);
        return data;
    }

    /**
     * The links of one movie (se 0, ep 0) or episode: play-info gives its adaptive HLS stream,
     * resource the 720p variant of the episodes on the asked page of ten (a movie: itself),
     * get-stream-captions the WebVTT files that MediaHost holds. Nothing for an unknown one.
     */
    static JsonObject links(String kind, Map<String, String> q) {
        String id = q.getOrDefault("subjectId", "");
        int se = Integer.parseInt(q.getOrDefault("se", "0"));
        int ep = Integer.parseInt(q.getOrDefault("ep", "0"));
        JsonObject data = new JsonObject();
        JsonArray list = new JsonArray();
        if (kind.equals("resource")) {
            int page = Integer.parseInt(q.getOrDefault("page", "1"));
            for (int e = se <= 0 ? 0 : (page - 1) * 10 + 1; e <= (se <= 0 ? 0 : page * 10); e++) {
                if (duration(id, se, e) != null) {
                    JsonObject r = new JsonObject();
                    r.addProperty("resourceId", id + "-" + se + "-" + e + "-720");
                    r.addProperty("resourceLink", MediaHost.vodUrl(id, se, e) + "720.m3u8");
                    r.addProperty("title", find(id).get("title").getAsString() + " 720P");
                    r.addProperty("se", se);
                    r.addProperty("ep", e);
                    list.add(r);
                }
            }
            data.add("list", list);
        } else if (duration(id, se, ep) != null && kind.equals("play-info")) {
            JsonObject stream = new JsonObject();
            stream.addProperty("id", id + "-" + se + "-" + ep);
            stream.addProperty("format", "HLS");
            stream.addProperty("url", MediaHost.vodUrl(id, se, ep) + "master.m3u8");
            stream.addProperty("resolutions", "1080");
            list.add(stream);
            data.add("streams", list);
        } else if (duration(id, se, ep) != null) {
            for (String[] lang : MediaHost.SUBTITLES) {
                JsonObject caption = new JsonObject();
                caption.addProperty("lan", lang[0]);
                caption.addProperty("lanName", lang[1]);
                caption.addProperty("url", MediaHost.vodUrl(id, se, ep) + lang[0] + ".vtt");
                list.add(caption);
            }
            data.add("extCaptions", list);
        }
        return data;
    }

    /** The running time in seconds of a movie (se 0, ep 0) or of an episode the title has, else null. */
    static Integer duration(String subjectId, int se, int ep) {
        JsonObject t = find(subjectId);
        if (t == null) {
            return null;
        }
        if (!t.has("seasons")) {
            return se == 0 && ep == 0 ? t.get("duration").getAsInt() : null;
        }
        for (JsonElement s : t.getAsJsonArray("seasons")) {
            if (s.getAsJsonObject().get("se").getAsInt() == se && ep >= 1 && ep <= s.getAsJsonObject().get("maxEp").getAsInt()) {
                return t.get("duration").getAsInt();
            }
        }
        return null;
    }

    private static JsonObject image(String path) {
        JsonObject image = new JsonObject();
        image.addProperty("url", StandInServer.MOVIE_API + path);
        return image;
    }

    static JsonObject find(String subjectId) {
        for (JsonElement e : catalogue().getAsJsonArray("titles")) {
            if (e.getAsJsonObject().get("subjectId").getAsString().equals(subjectId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, JsonObject data) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("code", 0);
        root.addProperty("message", "ok");
        root.add("data", data);
        StandInServer.send(exchange, 200, "application/json", root.toString());
    }

    /** A plain placeholder picture, its colour taken from the path, portrait for posters. */
    private static void sendImage(HttpExchange exchange, String path) throws IOException {
        boolean poster = path.startsWith("/images/poster/");
        BufferedImage image = new BufferedImage(poster ? 200 : 320, poster ? 300 : 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.5f, 0.6f));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        StandInServer.sendPng(exchange, image);
    }

    static synchronized JsonObject catalogue() {
        if (catalogue == null) {
            File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
            while (!new File(dir, "stubs/server/data/vod.json").exists()) {
                dir = dir.getParentFile();
            }
            try {
                String text = Files.readString(new File(dir, "stubs/server/data/vod.json").toPath());
                catalogue = new Gson().fromJson(text, JsonObject.class);
            } catch (IOException e) {
                throw new IllegalStateException("stubs/server/data/vod.json unreadable", e);
            }
        }
        return catalogue;
    }
}
