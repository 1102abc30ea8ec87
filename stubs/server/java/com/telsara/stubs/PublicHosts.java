package com.telsara.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the public hosts that the screens which nothing opens name:
 * iptv-org.github.io's country playlist (M3uChannelsFragment; stubs/server/data/public/
 * index.country.m3u, whose streams are channels of media.stand-in.example), flagcdn.com's flags
 * (a plain PNG in a colour taken from the flag's name) and the three public HLS test streams of
 * SimpleTestPlayerActivity (each a finished playlist of three segments, every segment being
 * stubs/server/data/media/segment.ts). Anything else gets 404. The URLs asked for are kept in
 * requests().
 */
public final class PublicHosts {
    static final Set<String> HOSTS = Set.of("iptv-org.github.io", "flagcdn.com", "test-streams.mux.dev",
            "devstreaming-cdn.apple.com", "playertest.longtailvideo.com");
    private static final List<String> REQUESTS = new CopyOnWriteArrayList<>();

    private PublicHosts() {
    }

    /** The URLs (host and path) that these hosts were asked for, in order. */
    public static List<String> requests() {
        return REQUESTS;
    }

    static void answer(HttpExchange exchange, String host, String path) throws IOException {
        REQUESTS.add(host + path);
        if (host.equals("iptv-org.github.io") && path.equals("/iptv/index.country.m3u")) {
            sendFile(exchange, "audio/x-mpegurl", "stubs/server/data/public/index.country.m3u");
        } else if (host.equals("flagcdn.com") && path.endsWith(".png")) {
            BufferedImage image = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
            for (int x = 0; x < 32; x++) {
                for (int y = 0; y < 24; y++) {
                    image.setRGB(x, y, rgb);
                }
            }
            StandInServer.sendPng(exchange, image);
        } else if (path.endsWith(".m3u8")) {
            StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n")
                    .append("#EXT-X-PLAYLIST-TYPE:VOD\n");
            for (int n = 0; n < 3; n++) {
                m3u8.append("#EXTINF:2.0,\nsegment").append(n).append(".ts\n");
            }
            StandInServer.send(exchange, 200, "application/vnd.apple.mpegurl", m3u8.append("#EXT-X-ENDLIST\n").toString());
        } else if (path.matches(".*/segment\\d+\\.ts")) {
            sendFile(exchange, "video/mp2t", "stubs/server/data/media/segment.ts");
        } else {
            StandInServer.send(exchange, 404, "text/plain", "not found");
        }
    }

    private static void sendFile(HttpExchange exchange, String type, String name) throws IOException {
        byte[] bytes = null;
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); bytes == null && dir != null; dir = dir.getParentFile()) {
            if (new File(dir, name).isFile()) {
                bytes = Files.readAllBytes(new File(dir, name).toPath());
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
