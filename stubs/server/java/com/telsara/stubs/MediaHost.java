package com.telsara.stubs;

import com.google.gson.JsonElement;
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
 * stubs/server/data/live.json): a live HLS media playlist for each channel of that data set at
 * /live/ID/index.m3u8, sliding two-second segments with the clock, each segment being
 * stubs/server/data/media/segment.ts (MPEG-TS: PAT, PMT and two seconds of silent AAC).
 * A channel id not in the data set gets 404. The paths asked for are kept in requests().
 */
public final class MediaHost {
    private static final Pattern PLAYLIST = Pattern.compile("/live/(\\d+)/index\\.m3u8");
    private static final Pattern SEGMENT = Pattern.compile("/live/(\\d+)/(\\d+)\\.ts");
    private static final List<String> REQUESTS = new CopyOnWriteArrayList<>();

    private MediaHost() {
    }

    /** The paths that the stream host was asked for, in order. */
    public static List<String> requests() {
        return REQUESTS;
    }

    static void answer(HttpExchange exchange, String path) throws IOException {
        REQUESTS.add(path);
        Matcher playlist = PLAYLIST.matcher(path);
        Matcher segment = SEGMENT.matcher(path);
        if (path.startsWith("/vod/")) {
            VodStreams.media(exchange, path, Files.readAllBytes(file("stubs/server/data/media/segment.ts").toPath()));
        } else if (playlist.matches() && isChannel(playlist.group(1))) {
            // Three segments, the newest ending now: the media sequence moves every two seconds.
            long sequence = System.currentTimeMillis() / 2000 - 3;
            StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n")
                    .append("#EXT-X-MEDIA-SEQUENCE:").append(sequence).append('\n');
            for (long n = sequence; n < sequence + 3; n++) {
                m3u8.append("#EXTINF:2.0,\n").append(n).append(".ts\n");
            }
            StandInServer.send(exchange, 200, "application/vnd.apple.mpegurl", m3u8.toString());
        } else if (segment.matches() && isChannel(segment.group(1))) {
            byte[] bytes = Files.readAllBytes(file("stubs/server/data/media/segment.ts").toPath());
            exchange.getResponseHeaders().set("Content-Type", "video/mp2t");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } else {
            StandInServer.send(exchange, 404, "text/plain", "not found");
        }
    }

    private static boolean isChannel(String id) throws IOException {
        for (JsonElement channel : JsonParser.parseString(Files.readString(file("stubs/server/data/live.json").toPath()))
                .getAsJsonObject().getAsJsonArray("channels")) {
            if (channel.getAsJsonObject().get("id").getAsString().equals(id)) {
                return true;
            }
        }
        return false;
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
