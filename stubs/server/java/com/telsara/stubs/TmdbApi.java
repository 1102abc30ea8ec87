package com.telsara.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the TMDB API v3 that TmdbProvider reads (config movieProvider "tmdb";
 * tmdb_api_endpoint points it at tmdb.stand-in.example/3, with tmdb_api_key). The art it names
 * (poster_path, backdrop_path, profile_path) the app's code puts under image.tmdb.org itself, a
 * host that stubs/server/hosts does not name: it stays unreachable. It answers from the same catalogue as VodApi (stubs/server/data/vod.json), without the shorts,
 * which are the MovieBox service's own: a title of subjectType 1 is a movie, the others are TV
 * shows, each under its subjectId as TMDB id. Lists (movie/ and tv/ popular and top_rated, trending,
 * discover/movie and discover/tv, search/multi, search/movie and search/tv) are filtered by the
 * query's parameters (with_genres, with_original_language, with_origin_country,
 * primary_release_year, release and air date bounds, vote_count.gte, with_networks, query, year),
 * sorted by sort_by and paged by 20; movie/ID and tv/ID give the details with the
 * append_to_response parts asked for (credits, videos, recommendations, external_ids), and
 * ID/external_ids those alone. Without the config's api_key it answers 401 as TMDB does.
 */
final class TmdbApi {
    static final String ENDPOINT = "https://tmdb.stand-in.example/3";
    static final String KEY = "stand-in-tmdb-key";
    static final String HOST = "tmdb.stand-in.example";
    private static final int PER_PAGE = 20;
    /** The original language of the catalogue's titles, by country; English elsewhere. */
    private static final Map<String, String> LANGUAGES = Map.of("Japan", "ja", "South Korea", "ko", "China", "zh",
            "France", "fr", "Norway", "no");
    private static final Pattern TITLE = Pattern.compile("/(movie|tv)/(\\d+)(/external_ids)?");

    private TmdbApi() {
    }

    static void answer(HttpExchange exchange, String path) throws IOException {
        Map<String, String> q = StandInServer.query(exchange.getRequestURI().getRawQuery());
        if (!KEY.equals(q.get("api_key"))) {
            StandInServer.send(exchange, 401, "application/json",
                    "{\"status_code\":7,\"status_message\":\"Invalid API key: You must be granted a valid key.\",\"success\":false}");
            return;
        }
        path = path.startsWith("/3/") ? path.substring(2) : "";
        Matcher title = TITLE.matcher(path);
        if (path.matches("/(movie|tv)/(popular|top_rated)")) {
            q.put("sort_by", path.endsWith("/popular") ? "popularity.desc" : "vote_average.desc");
            send(exchange, list(path.split("/")[1], q, false));
        } else if (path.matches("/trending/(all|movie|tv)/(day|week)")) {
            q.put("sort_by", "popularity.desc");
            send(exchange, list(path.split("/")[2], q, true));
        } else if (path.equals("/discover/movie") || path.equals("/discover/tv")) {
            send(exchange, list(path.split("/")[2], q, false));
        } else if (path.matches("/search/(multi|movie|tv)")) {
            String kind = path.split("/")[2];
            send(exchange, list(kind.equals("multi") ? "all" : kind, q, kind.equals("multi")));
        } else if (title.matches()) {
            JsonObject t = find(title.group(2), title.group(1));
            if (t == null) {
                StandInServer.send(exchange, 404, "application/json",
                        "{\"status_code\":34,\"status_message\":\"The resource you requested could not be found.\",\"success\":false}");
            } else if (title.group(3) != null) {
                send(exchange, externalIds(t));
            } else {
                send(exchange, details(t, q.getOrDefault("append_to_response", "")));
            }
        } else {
            StandInServer.send(exchange, 404, "application/json", "{\"success\":false}");
        }
    }

    /**
     * One page of the titles of a kind ("movie", "tv" or "all") that pass the query's filters, in
     * its sort_by order; withType names each result's media_type, as trending and search/multi do.
     */
    private static JsonObject list(String kind, Map<String, String> q, boolean withType) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject t : titles()) {
            if ((kind.equals("all") || kind.equals(type(t))) && passes(t, q)) {
                found.add(t);
            }
        }
        String sort = q.getOrDefault("sort_by", "popularity.desc");
        Comparator<JsonObject> order = sort.startsWith("vote_average") ? Comparator.comparingDouble(TmdbApi::vote)
                : sort.contains("date") ? Comparator.comparing(t -> t.get("releaseDate").getAsString())
                : Comparator.comparingInt(t -> t.get("popularity").getAsInt());
        found.sort(sort.endsWith(".asc") ? order : order.reversed());
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        JsonArray results = new JsonArray();
        for (int i = (page - 1) * PER_PAGE; i < Math.min(found.size(), page * PER_PAGE); i++) {
            results.add(result(found.get(i), withType));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("page", page);
        answer.add("results", results);
        answer.addProperty("total_pages", (found.size() + PER_PAGE - 1) / PER_PAGE);
        answer.addProperty("total_results", found.size());
        return answer;
    }

    /** Whether a title passes every filter of the query that it names. */
    private static boolean passes(JsonObject t, Map<String, String> q) {
        String date = t.get("releaseDate").getAsString();
        String genres = q.get("with_genres");
        if (genres != null && !genres.isBlank()) {
            boolean any = genres.contains("|");
            boolean all = true;
            boolean one = false;
            for (String id : genres.split("[,|]")) {
                boolean has = genreNames(t).contains(genreName(id.trim()));
                all &= has;
                one |= has;
            }
            if (any ? !one : !all) {
                return false;
            }
        }
        String query = q.get("query");
        String year = q.getOrDefault("primary_release_year", q.getOrDefault("year", q.get("first_air_date_year")));
        return (query == null || t.get("title").getAsString().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))
                && matches(q.get("with_original_language"), language(t))
                && matches(q.get("with_origin_country"), iso(t))
                && (year == null || date.startsWith(year))
                && (q.get("with_networks") == null) // the catalogue names no networks
                && date.compareTo(q.getOrDefault("primary_release_date.gte", q.getOrDefault("first_air_date.gte", ""))) >= 0
                && date.compareTo(q.getOrDefault("primary_release_date.lte", q.getOrDefault("first_air_date.lte", "9999"))) <= 0
                && t.get("popularity").getAsInt() >= Integer.parseInt(q.getOrDefault("vote_count.gte", "0"));
    }

    /** Absent or blank matches everything; otherwise one of the "|"-separated values. */
    private static boolean matches(String wanted, String value) {
        return wanted == null || wanted.isBlank() || Arrays.asList(wanted.split("\\|")).contains(value);
    }

    /** A title as the lists give it. */
    private static JsonObject result(JsonObject t, boolean withType) {
        boolean movie = type(t).equals("movie");
        String id = t.get("subjectId").getAsString();
        JsonObject r = new JsonObject();
        r.addProperty("id", Integer.parseInt(id));
        if (withType) {
            r.addProperty("media_type", type(t));
        }
        r.add(movie ? "title" : "name", t.get("title"));
        r.add(movie ? "original_title" : "original_name", t.get("title"));
        r.add("overview", t.get("description"));
        r.add(movie ? "release_date" : "first_air_date", t.get("releaseDate"));
        JsonArray ids = new JsonArray();
        for (String name : genreNames(t)) {
            ids.add(genreId(name));
        }
        r.add("genre_ids", ids);
        r.addProperty("original_language", language(t));
        if (!movie) {
            JsonArray countries = new JsonArray();
            countries.add(iso(t));
            r.add("origin_country", countries);
        }
        r.addProperty("poster_path", "/poster/" + id + ".png");
        r.addProperty("backdrop_path", "/backdrop/" + id + ".png");
        r.addProperty("vote_average", vote(t));
        r.add("vote_count", t.get("popularity"));
        r.add("popularity", t.get("popularity"));
        return r;
    }

    /** A title's details with the appended parts that the request names. */
    private static JsonObject details(JsonObject t, String append) {
        JsonObject d = result(t, false);
        d.remove("genre_ids");
        JsonArray genres = new JsonArray();
        for (String name : genreNames(t)) {
            JsonObject g = new JsonObject();
            g.addProperty("id", genreId(name));
            g.addProperty("name", name);
            genres.add(g);
        }
        d.add("genres", genres);
        JsonObject country = new JsonObject();
        country.addProperty("iso_3166_1", iso(t));
        country.add("name", t.get("countryName"));
        JsonArray countries = new JsonArray();
        countries.add(country);
        d.add("production_countries", countries);
        int minutes = t.get("duration").getAsInt() / 60;
        if (type(t).equals("movie")) {
            d.addProperty("runtime", minutes);
        } else {
            JsonArray runTime = new JsonArray();
            runTime.add(minutes);
            d.add("episode_run_time", runTime);
            JsonArray seasons = new JsonArray();
            for (JsonElement e : t.getAsJsonArray("seasons")) {
                JsonObject s = new JsonObject();
                s.add("season_number", e.getAsJsonObject().get("se"));
                s.add("episode_count", e.getAsJsonObject().get("maxEp"));
                s.addProperty("name", "Season " + e.getAsJsonObject().get("se").getAsInt());
                seasons.add(s);
            }
            d.add("seasons", seasons);
            d.addProperty("number_of_seasons", seasons.size());
        }
        List<String> parts = Arrays.asList(append.split(","));
        if (parts.contains("credits")) {
            JsonArray cast = new JsonArray();
            for (JsonElement e : t.getAsJsonArray("stars")) {
                JsonObject star = e.getAsJsonObject();
                JsonObject c = new JsonObject();
                c.add("name", star.get("name"));
                c.add("character", star.get("character"));
                c.addProperty("profile_path", "/avatar/" + Math.abs(star.get("name").getAsString().hashCode()) + ".png");
                cast.add(c);
            }
            JsonObject credits = new JsonObject();
            credits.add("cast", cast);
            d.add("credits", credits);
        }
        if (parts.contains("videos")) {
            JsonObject videos = new JsonObject();
            videos.add("results", new JsonArray());
            d.add("videos", videos);
        }
        if (parts.contains("recommendations")) {
            JsonArray more = new JsonArray();
            for (JsonObject other : titles()) {
                if (other != t && other.get("channel").equals(t.get("channel")) && more.size() < 6) {
                    more.add(result(other, true));
                }
            }
            JsonObject recommendations = new JsonObject();
            recommendations.addProperty("page", 1);
            recommendations.add("results", more);
            d.add("recommendations", recommendations);
        }
        if (parts.contains("external_ids")) {
            d.add("external_ids", externalIds(t));
        }
        return d;
    }

    private static JsonObject externalIds(JsonObject t) {
        JsonObject ids = new JsonObject();
        ids.addProperty("id", Integer.parseInt(t.get("subjectId").getAsString()));
        ids.addProperty("imdb_id", String.format("tt%07d", Integer.parseInt(t.get("subjectId").getAsString())));
        return ids;
    }

    private static void send(HttpExchange exchange, JsonObject answer) throws IOException {
        StandInServer.send(exchange, 200, "application/json", answer.toString());
    }

    /** The catalogue's titles that TMDB knows: all but the shorts (channel 7). */
    private static List<JsonObject> titles() {
        List<JsonObject> titles = new ArrayList<>();
        for (JsonElement e : VodApi.catalogue().getAsJsonArray("titles")) {
            if (!e.getAsJsonObject().get("channel").getAsString().equals("7")) {
                titles.add(e.getAsJsonObject());
            }
        }
        return titles;
    }

    private static JsonObject find(String id, String type) {
        for (JsonObject t : titles()) {
            if (t.get("subjectId").getAsString().equals(id) && type(t).equals(type)) {
                return t;
            }
        }
        return null;
    }

    private static String type(JsonObject t) {
        return t.get("subjectType").getAsInt() == 1 ? "movie" : "tv";
    }

    private static double vote(JsonObject t) {
        return Double.parseDouble(t.get("imdbRatingValue").getAsString());
    }

    private static String language(JsonObject t) {
        return LANGUAGES.getOrDefault(t.get("countryName").getAsString(), "en");
    }

    /** The ISO 3166 code of a title's country, by its English name. */
    private static String iso(JsonObject t) {
        String name = t.get("countryName").getAsString();
        for (String code : Locale.getISOCountries()) {
            if (new Locale("", code).getDisplayCountry(Locale.ENGLISH).equals(name)) {
                return code;
            }
        }
        return "";
    }

    private static List<String> genreNames(JsonObject t) {
        List<String> names = new ArrayList<>();
        for (String name : t.get("genre").getAsString().split(",")) {
            names.add(name.trim());
        }
        return names;
    }

    /** The genre name of a TMDB genre id (vod.json's genreIds), or null. */
    private static String genreName(String id) {
        JsonElement name = VodApi.catalogue().getAsJsonObject("genreIds").get(id);
        return name == null ? null : name.getAsString();
    }

    /** The first TMDB genre id of a name in vod.json's genreIds, or 0 for a name it lacks. */
    private static int genreId(String name) {
        for (Map.Entry<String, JsonElement> e : VodApi.catalogue().getAsJsonObject("genreIds").entrySet()) {
            if (e.getValue().getAsString().equals(name)) {
                return Integer.parseInt(e.getKey());
            }
        }
        return 0;
    }
}
