package com.telsara.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app talks to, which can't be had here: the remote config service,
 * the public-IP service and the activation (licence) endpoint. One HTTPS server on port 443 of
 * this machine answers for all their host names; stubs/server/hosts points those names at
 * 127.0.0.1 for the JVM (-Djdk.net.hosts.file), the server listens where they point, and the
 * build's self-signed certificate names them all (-Djavax.net.ssl.trustStore). The licence checks
 * stay in force: the config asks for activation and never reports premium, and the activation
 * endpoint refuses every code.
 */
public final class StandInServer {
    static final String LIVE_API = "https://live.stand-in.example/";
    static final String MOVIE_API = "https://vod.stand-in.example";

    /**
     * Robolectric loads this class once per sandbox, so the running server is kept where every
     * sandbox of the JVM sees it: under this key of the system properties.
     */
    private static final String SERVER_KEY = "com.telsara.stubs.server";

    private StandInServer() {
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static void start() throws Exception {
        synchronized (System.getProperties()) {
            if (System.getProperties().get(SERVER_KEY) == null) {
                System.getProperties().put(SERVER_KEY, create());
            }
        }
    }

    private static HttpsServer create() throws Exception {
        String store = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("live.stand-in.example"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StandInServer::handle);
        server.start();
        TurboHost.start();
        return server;
    }

    /** Stops the server, so that the app sees the services unreachable. */
    public static void stop() {
        synchronized (System.getProperties()) {
            Object server = System.getProperties().remove(SERVER_KEY);
            if (server != null) {
                ((HttpsServer) server).stop(0);
            }
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (host.equals("api.ipify.org")) {
            send(exchange, 200, "text/plain", exchange.getRemoteAddress().getAddress().getHostAddress());
        } else if (host.equals("api.config-service.example") && path.equals("/api/v2/config")) {
            String lang = field(decode(field(body, "d")), "lang");
            if (lang == null) {
                send(exchange, 400, "application/json", "{\"error\":\"bad payload\"}");
                return;
            }
            String encoded = Base64.getEncoder().encodeToString(config(lang).getBytes(StandardCharsets.UTF_8));
            send(exchange, 200, "application/json", "{\"d\":\"" + encoded + "\"}");
        } else if (path.equals("/api/v1/verify")) {
            // The app's host interceptor (ApiInterceptor 0) sends this to the live API's host.
            send(exchange, 200, "application/json",
                    "{\"valid\":false,\"message\":\"This activation code is not valid.\"}");
        } else if (path.equals("/api/v1/api/events") || host.equals("www.ysscores.com") || host.equals("www.livesoccertv.com")) {
            EventsApi.answer(exchange, host, path);
        } else if (host.equals("live.stand-in.example") && (path.equals("/update") || path.startsWith("/update/"))) {
            UpdateApi.answer(exchange, path);
        } else if (host.equals("live.stand-in.example")) {
            LiveApi.answer(exchange, path, body);
        } else if (host.equals("media.stand-in.example")) {
            MediaHost.answer(exchange, path);
        } else if (PublicHosts.HOSTS.contains(host)) {
            PublicHosts.answer(exchange, host, path);
        } else if (host.equals(AdHost.HOST)) {
            AdHost.answer(exchange, path);
        } else if (host.equals("vod.stand-in.example") && path.startsWith("/movies/")) {
            MovieProxyApi.answer(exchange, path);
        } else if (host.equals(TmdbApi.HOST)) {
            TmdbApi.answer(exchange, path);
        } else if (host.equals("vod.stand-in.example")) {
            VodApi.answer(exchange, path, body);
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    /** The config that ConfigManager.applyConfig reads, in the language the payload asked for. */
    static String config(String lang) {
        return "{\"app_status\":\"OK\",\"app_message\":\"\",\"lang\":\"" + lang + "\","
                + "\"liveApiUrl\":\"" + LIVE_API + "\",\"movieApiUrl\":\"" + MOVIE_API + "\","
                + VodApi.configFields() + AdHost.configFields()
                + "\"activation_required\":true,\"is_premium\":false,\"expire_date\":0,"
                + "\"telegram_url\":\"https://t.me/standin_channel\","
                + "\"websiteUrl\":\"https://www.stand-in.example\"}";
    }

    private static String decode(String base64) {
        try {
            return base64 == null ? null : new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The value of a flat JSON object's string field, or null. */
    static String field(String json, String name) {
        if (json == null) {
            return null;
        }
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    /** A request's query parameters, decoded. */
    static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) {
            return out;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    /** Answers with the image as a PNG. */
    static void sendPng(HttpExchange exchange, BufferedImage image) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }

    static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
