package com.telsara.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the match data the Events screen and its background jobs read: the app's own events
 * API (GET api/events, which the app's host interceptor sends to the live API's host as
 * /api/v1/api/events), the live-score site www.ysscores.com (its today_matches page and a match's
 * page with its channels) and the TV-listings site www.livesoccertv.com (its schedule and a match's
 * international TV table). Every answer is built from stubs/server/data/events.json: a match's
 * kickoff is given in minutes from the moment the data set is loaded, so each request sees matches
 * upcoming, live (minute and score from the clock and the goal minutes) or ended; a match is listed
 * on the load day plus its "day" (JVM time zone, as the app's own date formats), so today's list
 * stays the same at any hour.
 */
final class EventsApi {
    /** A match is live for 105 minutes: 45, a 15-minute break, 45. */
    private static final long LIVE_MINUTES = 105;
    private static final ZoneId ZONE = ZoneId.systemDefault();
    private static final Pattern YS_DAY = Pattern.compile("^/([a-z]{2})/today_matches/?$");
    private static final Pattern YS_MATCH = Pattern.compile("^/([a-z]{2})/match/(\\d+)(/[^/]*)?/?$");
    private static final Pattern LSTV_SCHEDULE = Pattern.compile("^/schedules/(?:(\\d{4}-\\d{2}-\\d{2})/)?$");
    private static final Pattern LSTV_MATCH = Pattern.compile("^/match/(\\d+)(/[^/]*)?/?$");

    private static JsonArray matches;
    private static long loadedAt;

    private EventsApi() {
    }

    static void answer(HttpExchange exchange, String host, String path) throws IOException {
        String date = param(exchange.getRequestURI().getRawQuery(), "date");
        Matcher m;
        if (path.equals("/api/v1/api/events")) {
            apiEvents(exchange);
        } else if (host.equals("www.ysscores.com") && (m = YS_DAY.matcher(path)).matches()) {
            LocalDate day = date == null ? LocalDate.now(ZONE) : parseDate(date);
            if (day == null) {
                StandInServer.send(exchange, 400, "text/html", "<html><body>bad date</body></html>");
                return;
            }
            StandInServer.send(exchange, 200, "text/html; charset=utf-8", ysDay(m.group(1), day));
        } else if (host.equals("www.ysscores.com") && (m = YS_MATCH.matcher(path)).matches()) {
            JsonObject match = byId(Long.parseLong(m.group(2)));
            if (match == null) {
                StandInServer.send(exchange, 404, "text/html", "<html><body>no such match</body></html>");
                return;
            }
            StandInServer.send(exchange, 200, "text/html; charset=utf-8", ysMatch(m.group(1), match));
        } else if (host.equals("www.livesoccertv.com") && (m = LSTV_SCHEDULE.matcher(path)).matches()) {
            LocalDate day = m.group(1) == null ? LocalDate.now(ZONE) : parseDate(m.group(1));
            StandInServer.send(exchange, 200, "text/html; charset=utf-8", lstvSchedule(day));
        } else if (host.equals("www.livesoccertv.com") && (m = LSTV_MATCH.matcher(path)).matches()) {
            JsonObject match = byId(Long.parseLong(m.group(1)));
            if (match == null) {
                StandInServer.send(exchange, 404, "text/html", "<html><body>no such match</body></html>");
                return;
            }
            StandInServer.send(exchange, 200, "text/html; charset=utf-8", lstvMatch(match));
        } else {
            StandInServer.send(exchange, 404, "text/plain", "not found");
        }
    }

    // ---- the app's API: today's matches as Event.EventItem rows under ApiResponse's "data" ----

    private static void apiEvents(HttpExchange exchange) throws IOException {
        long now = System.currentTimeMillis();
        JsonArray data = new JsonArray();
        for (JsonObject match : on(LocalDate.now(ZONE))) {
            long kickoff = kickoff(match);
            long minute = minute(match, now);
            JsonObject item = new JsonObject();
            item.addProperty("id", match.get("id").getAsLong());
            item.addProperty("champions", str(match, "league"));
            item.add("team_1", team(str(match, "home")));
            item.add("team_2", team(str(match, "away")));
            item.addProperty("start_time", kickoff / 1000);
            item.addProperty("end_time", (kickoff + LIVE_MINUTES * 60_000) / 1000);
            JsonArray channels = match.getAsJsonArray("channels");
            item.addProperty("channel", channels.size() > 0 ? str(channels.get(0).getAsJsonObject(), "name") : null);
            item.addProperty("commentary", str(match, "commentator"));
            if (minute < 0) {
                item.addProperty("match_time", "Upcoming");
                item.addProperty("status", clock(kickoff));
            } else if (minute == Long.MAX_VALUE) {
                item.addProperty("match_time", "FT");
                item.addProperty("status", score(match, 90));
                item.addProperty("final_time", "FT");
            } else {
                item.addProperty("match_time", minute + "'");
                item.addProperty("status", score(match, minute));
            }
            item.addProperty("match_url", "https://www.ysscores.com/en/match/" + match.get("id").getAsLong() + "/" + slug(match));
            data.add(item);
        }
        JsonObject body = new JsonObject();
        body.addProperty("code", 200);
        body.add("data", data);
        StandInServer.send(exchange, 200, "application/json", new Gson().toJson(body));
    }

    private static JsonObject team(String name) {
        JsonObject team = new JsonObject();
        team.addProperty("name", name);
        team.add("logo", JsonNull.INSTANCE);
        return team;
    }

    // ---- www.ysscores.com ----

    /** The today_matches page of a date: one block per league, an a.ajax-match-item per match. */
    private static String ysDay(String lang, LocalDate day) {
        long now = System.currentTimeMillis();
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html lang=\"" + lang + "\"><body><div class=\"matches-wrapper\">");
        String league = null;
        for (JsonObject match : byLeague(on(day))) {
            if (!str(match, "league").equals(league)) {
                if (league != null) html.append("</div>");
                league = str(match, "league");
                html.append("<div class=\"champions-block\"><div class=\"champ-title\">").append(esc(league)).append("</div>");
            }
            long minute = minute(match, now);
            boolean live = minute >= 0 && minute != Long.MAX_VALUE;
            String title = str(match, "home") + " vs " + str(match, "away");
            html.append("<a class=\"ajax-match-item").append(live ? " active-match" : "").append("\" match_id=\"")
                    .append(match.get("id").getAsLong()).append("\" href=\"/").append(lang).append("/match/")
                    .append(match.get("id").getAsLong()).append('/').append(slug(match)).append("\" title=\"")
                    .append(esc(title)).append("\">")
                    .append("<div class=\"first-team\"><span class=\"team-name\">").append(esc(str(match, "home"))).append("</span></div>")
                    .append("<div class=\"match-inner-progress-wrap\" data-minutes=\"")
                    .append(minute < 0 ? "" : live ? String.valueOf(minute) : "ended").append("\"></div>");
            if (minute < 0) {
                html.append("<span class=\"match-time\">").append(clock(kickoff(match))).append("</span>");
            } else {
                String[] score = score(match, live ? minute : 90).split(" - ");
                html.append("<span class=\"first-team-result\">").append(score[0]).append("</span>")
                        .append("<span class=\"second-team-result\">").append(score[1]).append("</span>");
            }
            html.append("<div class=\"second-team\"><span class=\"team-name\">").append(esc(str(match, "away"))).append("</span></div></a>");
        }
        if (league != null) html.append("</div>");
        return html.append("</div></body></html>").toString();
    }

    /** A match's page: its kickoff in ld+json and its channels block, titled in the page's language. */
    private static String ysMatch(String lang, JsonObject match) {
        String title = str(match, "home") + " vs " + str(match, "away");
        String section = lang.equals("ar") ? "القنوات الناقلة" : lang.equals("fr") ? "Chaînes" : "Channels";
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html lang=\"" + lang + "\"><head><title>")
                .append(esc(title)).append("</title><script type=\"application/ld+json\">")
                .append("{\"@type\":\"SportsEvent\",\"name\":\"").append(esc(title)).append("\",\"startDate\":\"")
                .append(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(kickoff(match)), ZONE).withNano(0)))
                .append("\"}</script></head><body><div class=\"match-block-item\"><div class=\"section-title\">")
                .append(section).append("</div>");
        for (JsonElement e : match.getAsJsonArray("channels")) {
            JsonObject channel = e.getAsJsonObject();
            html.append("<div class=\"inline-player-item\" data-target=\"channel_popup\"><div class=\"player-name\">")
                    .append(esc(str(channel, "name"))).append("</div><div class=\"player-def\"><span>")
                    .append(esc(str(channel, "country"))).append("</span></div></div>");
        }
        return html.append("</div></body></html>").toString();
    }

    // ---- www.livesoccertv.com ----

    /** The schedule of a date: a tr.matchrow per match, its kickoff in the ts span's dv (ms). */
    private static String lstvSchedule(LocalDate day) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body><table class=\"schedules\">");
        for (JsonObject match : on(day == null ? LocalDate.now(ZONE) : day)) {
            String title = str(match, "home") + " vs " + str(match, "away");
            html.append("<tr class=\"matchrow\" id=\"").append(match.get("id").getAsLong()).append("\" data-has-tv=\"")
                    .append(match.getAsJsonArray("channels").size() > 0 ? "1" : "0").append("\">")
                    .append("<td class=\"timecol\"><span class=\"timecell\"><span class=\"ts\" dv=\"").append(kickoff(match))
                    .append("\">").append(clock(kickoff(match))).append("</span></span></td>")
                    .append("<td class=\"compcol\">").append(esc(str(match, "league"))).append("</td>")
                    .append("<td class=\"matchcol\"><a href=\"/match/").append(match.get("id").getAsLong()).append('/')
                    .append(slug(match)).append("/\" title=\"").append(esc(title)).append("\">").append(esc(title))
                    .append("</a></td></tr>");
        }
        return html.append("</table></body></html>").toString();
    }

    /** A match's page: the international TV table, a country flag and a channel link per row. */
    private static String lstvMatch(JsonObject match) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body><div id=\"dynamic-international-tv\"><table class=\"ichannels\">");
        for (JsonElement e : match.getAsJsonArray("channels")) {
            JsonObject channel = e.getAsJsonObject();
            String name = str(channel, "name");
            html.append("<tr><td><span class=\"flag\">").append(esc(str(channel, "country"))).append("</span></td><td><a href=\"/channels/")
                    .append(name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-")).append("/\">").append(esc(name))
                    .append("</a></td></tr>");
        }
        return html.append("</table></div></body></html>").toString();
    }

    // ---- the data set ----

    /** The matches whose kickoff falls on the day, by kickoff. */
    private static List<JsonObject> on(LocalDate day) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : matches()) {
            JsonObject match = e.getAsJsonObject();
            if (date(match).equals(day)) out.add(match);
        }
        out.sort(Comparator.comparingLong(EventsApi::kickoff));
        return out;
    }

    /** Leagues in the order their first match kicks off, each league's matches by kickoff. */
    private static List<JsonObject> byLeague(List<JsonObject> day) {
        List<String> leagues = new ArrayList<>();
        for (JsonObject match : day) if (!leagues.contains(str(match, "league"))) leagues.add(str(match, "league"));
        List<JsonObject> out = new ArrayList<>(day);
        out.sort(Comparator.comparingInt(match -> leagues.indexOf(str(match, "league"))));
        return out;
    }

    private static JsonObject byId(long id) {
        for (JsonElement e : matches()) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        }
        return null;
    }

    /** The day a match is listed on: the load day plus the match's "day" (0 today, 1 tomorrow). */
    private static LocalDate date(JsonObject match) {
        matches();
        return Instant.ofEpochMilli(loadedAt).atZone(ZONE).toLocalDate().plusDays(match.get("day").getAsLong());
    }

    private static long kickoff(JsonObject match) {
        return loadedAt + match.get("kickoff_offset_min").getAsLong() * 60_000;
    }

    /** -1 before kickoff, Long.MAX_VALUE once ended, else the match minute (45 through the break). */
    private static long minute(JsonObject match, long now) {
        long elapsed = Math.floorDiv(now - kickoff(match), 60_000L);
        if (elapsed < 0) return -1;
        if (elapsed >= LIVE_MINUTES) return Long.MAX_VALUE;
        return elapsed <= 45 ? Math.max(elapsed, 1) : elapsed < 60 ? 45 : elapsed - 15;
    }

    /** "home - away", counting the goals scored by the minute. */
    private static String score(JsonObject match, long minute) {
        return goals(match.getAsJsonArray("home_goals"), minute) + " - " + goals(match.getAsJsonArray("away_goals"), minute);
    }

    private static int goals(JsonArray minutes, long by) {
        int n = 0;
        for (JsonElement e : minutes) if (e.getAsLong() <= by) n++;
        return n;
    }

    private static String clock(long ms) {
        return DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(ms).atZone(ZONE));
    }

    private static String slug(JsonObject match) {
        return (str(match, "home") + " vs " + str(match, "away")).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
    }

    private static synchronized JsonArray matches() {
        if (matches == null) {
            File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
            while (dir != null && !new File(dir, "stubs/server/data/events.json").exists()) dir = dir.getParentFile();
            if (dir == null) throw new IllegalStateException("stubs/server/data/events.json not found");
            try {
                String text = Files.readString(new File(dir, "stubs/server/data/events.json").toPath());
                matches = JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("matches");
            } catch (IOException e) {
                throw new IllegalStateException("stubs/server/data/events.json unreadable", e);
            }
            loadedAt = System.currentTimeMillis() / 60_000 * 60_000;
        }
        return matches;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static LocalDate parseDate(String text) {
        try {
            return LocalDate.parse(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String param(String rawQuery, String name) {
        if (rawQuery == null) return null;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static String esc(String text) {
        if (text == null) return "";
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
