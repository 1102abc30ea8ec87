package com.telsara.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the channels' stream host (media.stand-in.example, the stream_base of
 * stubs/server/data/live.json): a live HLS media playlist for each stream (server) of each channel
 * of that data set at /live/ID/PATH.m3u8, sliding two-second segments with the clock, each segment
 * being stubs/server/data/media/segment.ts (MPEG-TS: PAT, PMT and two seconds of silent AAC).
 * A stream that the data set gives a status (a failing server) is answered with that status; a
 * channel or stream not in the data set gets 404. The paths asked for are kept in requests().
 * For the titles of stubs/server/data/vod.json (VodApi's links), /vod/ID/SE/EP/ holds a VOD HLS
 * stream as long as the title: master.m3u8 (variants 1080 and 720, audio renditions en and fr, a
 * WebVTT subtitle rendition), their media playlists of the same segment, and the subtitles
 * en.vtt and fr.vtt (stubs/server/data/media). A movie is SE 0, EP 0. A title marked brokenStream
 * answers its segments with 500; one marked encrypted has AES-128 segments and its key at "key"
 * (VodStreams).
 */
public final class MediaHost {
    private static final Pattern PLAYLIST = Pattern.compile("/live/(\\d+)/(\\w+)\\.m3u8");
    private static final Pattern SEGMENT = Pattern.compile("/live/(\\d+)/(\\d+)\\.ts");
    private static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    private static final Pattern VOD = Pattern.compile("/vod/(\\d+)/(\\d+)/(\\d+)/(master\\.m3u8|(1080|720|audio-en|audio-fr)\\.m3u8"
            + "|(1080|720|audio-en|audio-fr)/(\\d+)\\.ts|subs-(en|fr)\\.m3u8|(en|fr)\\.vtt|key)");
    /** The subtitle languages of every VOD stream: code and name. */
    static final String[][] SUBTITLES = {{"en", "English"}, {"fr", "French"}};

    private MediaHost() {
    }

    /** The paths that the stream host was asked for, in order. */
    public static List<String> requests() {
        return REQUESTS;
    }

    /** The folder of a movie's (se 0, ep 0) or an episode's VOD stream, ending in "/". */
    static String vodUrl(String subjectId, int se, int ep) {
        return "https://media.stand-in.example/vod/" + subjectId + "/" + se + "/" + ep + "/";
    }

    static void answer(HttpExchange exchange, String path) throws IOException {
        REQUESTS.add(path);
        Matcher playlist = PLAYLIST.matcher(path);
        Matcher segment = SEGMENT.matcher(path);
        Matcher vod = VOD.matcher(path);
        Integer seconds = vod.matches() ? VodApi.duration(vod.group(1), Integer.parseInt(vod.group(2)), Integer.parseInt(vod.group(3))) : null;
        JsonObject stream = playlist.matches() ? stream(playlist.group(1), playlist.group(2)) : null;
        if (seconds != null) {
            vod(exchange, vod, seconds);
        } else if (stream != null && stream.has("status")) {
            StandInServer.send(exchange, stream.get("status").getAsInt(), "text/plain", "stream unavailable");
        } else if (stream != null) {
            // Three segments, the newest ending now: the media sequence moves every two seconds.
            long sequence = System.currentTimeMillis() / 2000 - 3;
            StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n")
                    .append("#EXT-X-MEDIA-SEQUENCE:").append(sequence).append('\n');
            for (long n = sequence; n < sequence + 3; n++) {
                m3u8.append("#EXTINF:2.0,\n").append(n).append(".ts\n");
            }
            StandInServer.send(exchange, 200, "application/vnd.apple.mpegurl", m3u8.toString());
        } else if (segment.matches() && isChannel(segment.group(1))) {
            sendFile(exchange, "segment.ts", "video/mp2t");
        } else {
            StandInServer.send(exchange, 404, "text/plain", "not found");
        }
    }

    /** One file of a VOD stream that lasts the given seconds: two-second segments, one subtitle file. */
    private static void vod(HttpExchange exchange, Matcher vod, int seconds) throws IOException {
        String name = vod.group(4);
        String mpegurl = "application/vnd.apple.mpegurl";
        int segments = (seconds + 1) / 2;
        boolean encrypted = VodStreams.encrypted(VodApi.find(vod.group(1)));
        String stream = vod.group(1) + "/" + vod.group(2) + "/" + vod.group(3);
        if (name.equals("master.m3u8")) {
            StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:4\n");
            for (String[] lang : new String[][] {{"en", "English", "YES"}, {"fr", "French", "NO"}}) {
                m3u8.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"").append(lang[0]).append("\",NAME=\"")
                        .append(lang[1]).append("\",DEFAULT=").append(lang[2]).append(",AUTOSELECT=YES,URI=\"audio-")
                        .append(lang[0]).append(".m3u8\"\n");
            }
            m3u8.append("#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",LANGUAGE=\"en\",NAME=\"English\",DEFAULT=NO,AUTOSELECT=YES,URI=\"subs-en.m3u8\"\n")
                    .append("#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1920x1080,CODECS=\"mp4a.40.2\",AUDIO=\"aud\",SUBTITLES=\"subs\"\n1080.m3u8\n")
                    .append("#EXT-X-STREAM-INF:BANDWIDTH=1200000,RESOLUTION=1280x720,CODECS=\"mp4a.40.2\",AUDIO=\"aud\",SUBTITLES=\"subs\"\n720.m3u8\n");
            StandInServer.send(exchange, 200, mpegurl, m3u8.toString());
        } else if (vod.group(5) != null) {
            StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-PLAYLIST-TYPE:VOD\n")
                    .append(encrypted ? VodStreams.keyLine() : "");
            for (int n = 0; n < segments; n++) {
                m3u8.append("#EXTINF:2.0,\n").append(vod.group(5)).append('/').append(n).append(".ts\n");
            }
            StandInServer.send(exchange, 200, mpegurl, m3u8.append("#EXT-X-ENDLIST\n").toString());
        } else if (vod.group(6) != null && VodApi.find(vod.group(1)).has("brokenStream")) {
            // A title marked brokenStream in vod.json fails its segments, as a failing CDN does.
            StandInServer.send(exchange, 500, "text/plain", "segment unavailable");
        } else if (vod.group(6) != null && Integer.parseInt(vod.group(7)) < segments && encrypted) {
            sendBytes(exchange, VodStreams.encrypt(Files.readAllBytes(file("stubs/server/data/media/segment.ts").toPath()), stream,
                    Integer.parseInt(vod.group(7))), "video/mp2t");
        } else if (vod.group(6) != null && Integer.parseInt(vod.group(7)) < segments) {
            sendFile(exchange, "segment.ts", "video/mp2t");
        } else if (name.equals("key") && encrypted) {
            sendBytes(exchange, VodStreams.key(stream), "application/octet-stream");
        } else if (vod.group(8) != null) {
            StandInServer.send(exchange, 200, mpegurl, "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + seconds
                    + "\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:" + seconds + ".0,\n" + vod.group(8) + ".vtt\n#EXT-X-ENDLIST\n");
        } else if (vod.group(9) != null) {
            sendFile(exchange, vod.group(9) + ".vtt", "text/vtt");
        } else {
            StandInServer.send(exchange, 404, "text/plain", "not found");
        }
    }

    private static void sendFile(HttpExchange exchange, String name, String type) throws IOException {
        sendBytes(exchange, Files.readAllBytes(file("stubs/server/data/media/" + name).toPath()), type);
    }

    private static void sendBytes(HttpExchange exchange, byte[] bytes, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean isChannel(String id) throws IOException {
        return channel(id) != null;
    }

    private static JsonObject channel(String id) throws IOException {
        for (JsonElement channel : JsonParser.parseString(Files.readString(file("stubs/server/data/live.json").toPath()))
                .getAsJsonObject().getAsJsonArray("channels")) {
            if (channel.getAsJsonObject().get("id").getAsString().equals(id)) {
                return channel.getAsJsonObject();
            }
        }
        return null;
    }

    /** The stream of channel id at path, as LiveApi lists its servers; null when there is none. */
    private static JsonObject stream(String id, String path) throws IOException {
        JsonObject channel = channel(id);
        if (channel != null) {
            for (JsonObject stream : LiveApi.streams(channel)) {
                if (stream.get("path").getAsString().equals(path)) {
                    return stream;
                }
            }
        }
        return null;
    }

    /** A file of the project, found from the working directory up. */
    private static File file(String name) {
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            if (new File(dir, name).isFile()) {
                return new File(dir, name);
            }
        }
        throw new IllegalStateException(name + " not found");
    }
}
