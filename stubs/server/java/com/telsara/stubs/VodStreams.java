package com.telsara.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the VOD streams: the MovieBox play-info answer (path
 * /wefeed-mobile-bff/subject-api/play-info?subjectId=&se=&ep= on the VOD host, which VodApi hands
 * here) and the HLS streams it names on the media host (MediaHost hands /vod/... here). Each title
 * of stubs/server/data/vod.json, and each episode within its seasons, has one HLS stream of
 * SEGMENTS two-second segments, AES-128 encrypted as a packager does it: every segment is
 * stubs/server/data/media/segment.ts encrypted (CBC, PKCS#7) with the stream's key, its IV the
 * segment's media sequence number; the key is served beside the playlist. A title marked
 * "brokenStream" in the data set answers its segments with 500, as a failing CDN does.
 */
final class VodStreams {
    static final String MEDIA = "https://media.stand-in.example";
    static final int SEGMENTS = 3;
    private static final Pattern VOD = Pattern.compile("/vod/(\\w+)/(\\d+)/(\\d+)/(index\\.m3u8|key|(\\d+)\\.ts)");

    private VodStreams() {
    }

    /** play-info: the stream of the subject's episode (se and ep 0 for a movie), or 404. */
    static void playInfo(HttpExchange exchange, Map<String, String> q) throws IOException {
        String id = q.getOrDefault("subjectId", "");
        int se = Integer.parseInt(q.getOrDefault("se", "0"));
        int ep = Integer.parseInt(q.getOrDefault("ep", "0"));
        if (title(id, se, ep) == null) {
            StandInServer.send(exchange, 404, "application/json", "{\"code\":404,\"message\":\"no such stream\"}");
            return;
        }
        JsonObject stream = new JsonObject();
        stream.addProperty("id", id + "_" + se + "_" + ep);
        stream.addProperty("format", "HLS");
        stream.addProperty("url", MEDIA + "/vod/" + id + "/" + se + "/" + ep + "/index.m3u8");
        stream.addProperty("resolutions", "720");
        JsonArray streams = new JsonArray();
        streams.add(stream);
        JsonObject data = new JsonObject();
        data.add("streams", streams);
        JsonObject root = new JsonObject();
        root.addProperty("code", 0);
        root.addProperty("message", "ok");
        root.add("data", data);
        StandInServer.send(exchange, 200, "application/json", root.toString());
    }

    /** The media host's /vod/ paths: the playlist, its key and its encrypted segments. */
    static void media(HttpExchange exchange, String path, byte[] plainSegment) throws IOException {
        Matcher m = VOD.matcher(path);
        JsonObject title = m.matches() ? title(m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))) : null;
        if (title == null) {
            StandInServer.send(exchange, 404, "text/plain", "not found");
            return;
        }
        byte[] key = key(m.group(1) + "/" + m.group(2) + "/" + m.group(3));
        if (m.group(4).equals("index.m3u8")) {
            StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n")
                    .append("#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-KEY:METHOD=AES-128,URI=\"key\"\n");
            for (int n = 0; n < SEGMENTS; n++) {
                m3u8.append("#EXTINF:2.0,\n").append(n).append(".ts\n");
            }
            m3u8.append("#EXT-X-ENDLIST\n");
            StandInServer.send(exchange, 200, "application/vnd.apple.mpegurl", m3u8.toString());
        } else if (m.group(4).equals("key")) {
            sendBytes(exchange, "application/octet-stream", key);
        } else if (title.has("brokenStream") && title.get("brokenStream").getAsBoolean()) {
            StandInServer.send(exchange, 500, "text/plain", "segment unavailable");
        } else {
            int n = Integer.parseInt(m.group(5));
            if (n >= SEGMENTS) {
                StandInServer.send(exchange, 404, "text/plain", "not found");
                return;
            }
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                        new IvParameterSpec(ByteBuffer.allocate(16).putLong(8, n).array()));
                sendBytes(exchange, "video/mp2t", cipher.doFinal(plainSegment));
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
    }

    /** The stream's key: the first 16 bytes of the SHA-256 of its path. */
    private static byte[] key(String stream) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(stream.getBytes(StandardCharsets.UTF_8));
            return java.util.Arrays.copyOf(digest, 16);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The title with that id when se/ep name it (0/0 for a movie, an episode of its seasons for a series). */
    private static JsonObject title(String id, int se, int ep) {
        JsonObject t = VodApi.find(id);
        if (t == null) {
            return null;
        }
        if (!t.has("seasons")) {
            return se == 0 && ep == 0 ? t : null;
        }
        for (JsonElement s : t.getAsJsonArray("seasons")) {
            JsonObject season = s.getAsJsonObject();
            if (season.get("se").getAsInt() == se && ep >= 1 && ep <= season.get("maxEp").getAsInt()) {
                return t;
            }
        }
        return null;
    }

    private static void sendBytes(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
