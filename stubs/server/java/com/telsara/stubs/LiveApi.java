package com.telsara.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


/**
 * Stand-in for the live TV API (ConfigManager.liveApiUrl): categories, channels, hot channels, EPG
 * and properties; StandInServer hands it the requests for its host. It answers from the data set
 * stubs/server/data/live.json as {"code":200,"data":...} in plain JSON (DecryptionInterceptor
 * passes what it can't decrypt), and serves the placeholder logos that the data names.
 */
final class LiveApi {
    private static JsonObject data;

    private LiveApi() {
    }

    static void answer(HttpExchange exchange, String path, String body) throws IOException {
        Map<String, String> query = StandInServer.query(exchange.getRequestURI().getRawQuery());
        if (path.startsWith("/logos/") && path.endsWith(".png")) {
            sendLogo(exchange, path);
            return;
        }
        JsonElement result;
        try {
            switch (path) {
                case "/api/v1/live/categories/list":
                    result = categories();
                    break;
                case "/api/v1/live/channels/list":
                    result = channels(intParam(query, "categoryId"), intParam(query, "channelId"));
                    break;
                case "/api/v1/live/channels/hot":
                    result = hot(intParam(query, "page_size"));
                    break;
                case "/api/v1/live/channels/epgs":
                    result = epgs(query);
                    break;
                case "/api/v1/live/channels/properties":
                    result = properties();
                    break;
                case "/api/v1/live/servers/list":
                    result = servers();
                    break;
                default:
                    StandInServer.send(exchange, 404, "text/plain", "not found");
                    return;
            }
        } catch (IllegalArgumentException e) {
            StandInServer.send(exchange, 400, "application/json", "{\"code\":400,\"message\":\"" + e.getMessage() + "\"}");
            return;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 200);
        reply.add("data", result);
        StandInServer.send(exchange, 200, "application/json", new Gson().toJson(reply));
    }

    /** Every category, ordered by index; program_total counts its child categories. */
    private static JsonArray categories() {
        JsonArray out = new JsonArray();
        for (JsonElement e : data().getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject();
            int id = c.get("category_id").getAsInt();
            int children = 0;
            for (JsonElement other : data().getAsJsonArray("categories")) {
                JsonElement parent = other.getAsJsonObject().get("parent_id");
                if (parent != null && parent.getAsInt() == id) {
                    children++;
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("category_id", id);
            o.addProperty("name", c.get("name").getAsString());
            o.addProperty("logo", data().get("logo_base").getAsString() + "category-" + id + ".png");
            o.addProperty("program_total", children);
            o.addProperty("category_property", c.get("category_property").getAsString());
            o.addProperty("is_premium", 0);
            o.addProperty("is_adult", 0);
            o.addProperty("index", c.get("index").getAsInt());
            out.add(o);
        }
        List<JsonElement> sorted = new ArrayList<>();
        out.forEach(sorted::add);
        sorted.sort(Comparator.comparingInt(x -> x.getAsJsonObject().get("index").getAsInt()));
        JsonArray ordered = new JsonArray();
        sorted.forEach(ordered::add);
        return ordered;
    }

    /** The channels, narrowed to one category (its own and its children's) and/or one channel id. */
    private static JsonArray channels(Integer categoryId, Integer channelId) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data().getAsJsonArray("channels")) {
            JsonObject c = e.getAsJsonObject();
            JsonObject channel = channel(c);
            if (channelId != null && c.get("id").getAsInt() != channelId) {
                continue;
            }
            if (categoryId != null && !channel.getAsJsonArray("category_ids").contains(new Gson().toJsonTree(categoryId))) {
                continue;
            }
            out.add(channel);
        }
        return out;
    }

    /** The most watched channels first, at most pageSize of them (all when not given). */
    private static JsonArray hot(Integer pageSize) {
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement e : data().getAsJsonArray("channels")) {
            all.add(e.getAsJsonObject());
        }
        all.sort(Comparator.comparingInt((JsonObject c) -> c.get("viewers").getAsInt()).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject c : all) {
            if (pageSize != null && out.size() >= pageSize) {
                break;
            }
            out.add(channel(c));
        }
        return out;
    }

    /**
     * The programmes of channelId for the date (yyyy-MM-dd) in the timezone ("+03:00"), times in
     * Unix seconds; without a date, from the programme running now on.
     */
    private static JsonArray epgs(Map<String, String> query) {
        Integer channelId = intParam(query, "channelId");
        if (channelId == null) {
            throw new IllegalArgumentException("channelId missing");
        }
        ZoneOffset zone;
        try {
            zone = query.containsKey("timezone") ? ZoneOffset.of(query.get("timezone")) : ZoneOffset.UTC;
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("bad timezone");
        }
        long now = Instant.now().getEpochSecond();
        List<LocalDate> days = new ArrayList<>();
        String date = query.get("date");
        if (date != null) {
            try {
                days.add(LocalDate.parse(date));
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("bad date");
            }
        } else {
            LocalDate today = LocalDate.now(zone);
            days.add(today.minusDays(1));
            days.add(today);
            days.add(today.plusDays(1));
        }
        JsonArray out = new JsonArray();
        int n = 0;
        for (JsonElement e : data().getAsJsonArray("channels")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("id").getAsInt() != channelId) {
                continue;
            }
            List<JsonObject> entries = new ArrayList<>();
            for (LocalDate day : days) {
                for (JsonElement p : c.getAsJsonArray("epg")) {
                    JsonObject programme = p.getAsJsonObject();
                    LocalTime start = LocalTime.parse(programme.get("start").getAsString());
                    LocalTime end = LocalTime.parse(programme.get("end").getAsString());
                    long startAt = day.atTime(start).toEpochSecond(zone);
                    long endAt = (end.isAfter(start) ? day : day.plusDays(1)).atTime(end).toEpochSecond(zone);
                    if (date == null && endAt <= now) {
                        continue;
                    }
                    JsonObject o = new JsonObject();
                    o.addProperty("id", channelId * 10000 + (++n));
                    o.addProperty("channel_id", channelId);
                    o.addProperty("name", programme.get("name").getAsString());
                    o.addProperty("start_time", startAt);
                    o.addProperty("end_time", endAt);
                    entries.add(o);
                }
            }
            entries.sort(Comparator.comparingLong(o -> o.get("start_time").getAsLong()));
            entries.forEach(out::add);
        }
        return out;
    }

    /** The channel properties (genres) that the channels carry, with how many channels have each. */
    private static JsonArray properties() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JsonElement e : data().getAsJsonArray("channels")) {
            String property = e.getAsJsonObject().get("category_property").getAsString();
            if (!property.isBlank()) {
                counts.merge(property, 1, Integer::sum);
            }
        }
        JsonArray out = new JsonArray();
        counts.forEach((name, count) -> {
            JsonObject o = new JsonObject();
            o.addProperty("name", name);
            o.addProperty("channel_total", count);
            out.add(o);
        });
        return out;
    }

    /**
     * The turbo servers (TurboHost) as TurboServerLoader reads them: the stand-ins' address, each
     * port of turbo_servers as a string, and its country code.
     */
    private static JsonArray servers() {
        String address = TurboHost.address().getHostAddress();
        JsonArray out = new JsonArray();
        for (JsonElement e : data().getAsJsonArray("turbo_servers")) {
            JsonObject server = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("ip", address);
            o.addProperty("port", server.get("port").getAsString());
            o.addProperty("country_code", server.get("country_code").getAsString());
            out.add(o);
        }
        return out;
    }

    /**
     * A channel's streams as the data set gives them (path, quality, and a status when its host
     * fails it); one "index" stream in HD when the channel names none and has no turbo stream.
     */
    static List<JsonObject> streams(JsonObject channel) {
        List<JsonObject> out = new ArrayList<>();
        if (channel.has("streams")) {
            channel.getAsJsonArray("streams").forEach(s -> out.add(s.getAsJsonObject()));
        } else if (!channel.has("turbo_stream")) {
            JsonObject index = new JsonObject();
            index.addProperty("path", "index");
            index.addProperty("quality", "HD");
            out.add(index);
        }
        return out;
    }

    /** A channel as the API lists it: its category and that category's ancestors, its servers. */
    private static JsonObject channel(JsonObject c) {
        int id = c.get("id").getAsInt();
        int categoryId = c.get("category_id").getAsInt();
        JsonArray categoryIds = new JsonArray();
        for (Integer cat = categoryId; cat != null; cat = parentOf(cat)) {
            categoryIds.add(cat);
        }
        JsonArray servers = new JsonArray();
        if (c.has("turbo_stream")) {
            // A turbo server (type 1): its stream comes from a turbo server of live/servers/list.
            JsonObject server = new JsonObject();
            server.addProperty("play_url", "turbo://" + c.get("turbo_stream").getAsString());
            server.addProperty("type", 1);
            server.addProperty("sequence", 1);
            server.addProperty("quality", "Turbo");
            server.addProperty("use_p2p", false);
            servers.add(server);
        }
        for (JsonObject stream : streams(c)) {
            JsonObject server = new JsonObject();
            server.addProperty("play_url", data().get("stream_base").getAsString() + id + "/"
                    + stream.get("path").getAsString() + ".m3u8");
            server.addProperty("type", 0);
            server.addProperty("sequence", servers.size() + 1);
            server.addProperty("quality", stream.get("quality").getAsString());
            server.addProperty("use_p2p", false);
            servers.add(server);
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", c.get("name").getAsString());
        o.addProperty("logo", data().get("logo_base").getAsString() + "channel-" + id + ".png");
        o.addProperty("category_id", categoryId);
        o.add("category_ids", categoryIds);
        o.addProperty("category_property", c.get("category_property").getAsString());
        o.add("turbo_url", JsonNull.INSTANCE);
        o.add("play_url_list", servers);
        o.addProperty("is_adult", 0);
        return o;
    }

    private static Integer parentOf(int categoryId) {
        for (JsonElement e : data().getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("category_id").getAsInt() == categoryId && c.has("parent_id")) {
                return c.get("parent_id").getAsInt();
            }
        }
        return null;
    }

    /** A plain square in a colour taken from the logo's name, as PNG. */
    private static void sendLogo(HttpExchange exchange, String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        StandInServer.sendPng(exchange, image);
    }

    private static Integer intParam(Map<String, String> query, String name) {
        String value = query.get(name);
        if (value == null) {
            return null;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad " + name);
        }
    }

    /** stubs/server/data/live.json, found from the working directory up. */
    static File dataFile() {
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File file = new File(dir, "stubs/server/data/live.json");
            if (file.isFile()) {
                return file;
            }
        }
        throw new IllegalStateException("stubs/server/data/live.json not found");
    }

    static synchronized JsonObject data() {
        if (data == null) {
            try {
                data = JsonParser.parseString(Files.readString(dataFile().toPath())).getAsJsonObject();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return data;
    }
}
