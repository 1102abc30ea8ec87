package com.telsara.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's own movie proxy that MovieBoxProvider reads (config movieProvider
 * "proxy"): GET /movies/home, filter, search, detail and play on the host of
 * ConfigManager.movieApiUrl (vod.stand-in.example). It answers from the same catalogue as VodApi
 * (stubs/server/data/vod.json, filtered, sorted and paged by the request the same way), in the
 * proxy's shapes: art as plain URLs (cover, backdrop), recommendations as a list, the play answer's
 * streams and captions. Every answer is {"data": base64(IV + AES/CBC/PKCS5 of the answer's JSON)},
 * which network/ApiDecryptor (ResponseWrapper.parsedSafeDecrypt) opens with its key.
 */
final class MovieProxyApi {
    private static final byte[] KEY = "REPLACE_WITH_KEY".getBytes(StandardCharsets.UTF_8);
    private static final SecureRandom RANDOM = new SecureRandom();

    private MovieProxyApi() {
    }

    static void answer(HttpExchange exchange, String path) throws IOException {
        Map<String, String> q = StandInServer.query(exchange.getRequestURI().getRawQuery());
        JsonObject data;
        switch (path) {
            case "/movies/home":
            case "/movies/filter":
                data = items(VodApi.listing(q));
                break;
            case "/movies/search":
                data = items(VodApi.search(q));
                break;
            case "/movies/detail":
                JsonObject title = VodApi.find(q.get("subjectId"));
                if (title == null) {
                    send(exchange, 404, "no such subject", null);
                    return;
                }
                data = detail(VodApi.details(title));
                break;
            case "/movies/play":
                data = new JsonObject();
                JsonObject streams = VodApi.links("play-info", q);
                data.add("streams", streams.has("streams") ? streams.get("streams") : new JsonArray());
                JsonObject captions = VodApi.links("get-stream-captions", q);
                data.add("captions", captions.has("extCaptions") ? captions.get("extCaptions") : new JsonArray());
                data.add("dubs", new JsonArray());
                break;
            default:
                StandInServer.send(exchange, 404, "text/plain", "not found");
                return;
        }
        send(exchange, 200, "ok", data);
    }

    /** A page of VodApi's list in the proxy's form: its items flattened, hasMore beside them. */
    private static JsonObject items(JsonObject page) {
        JsonArray items = new JsonArray();
        for (JsonElement e : page.getAsJsonArray("items")) {
            items.add(flat(e.getAsJsonObject()));
        }
        JsonObject data = new JsonObject();
        data.add("items", items);
        data.add("hasMore", page.getAsJsonObject("pager").get("hasMore"));
        return data;
    }

    /** VodApi's details with the subject and the recommendations flattened, the latter as a list. */
    private static JsonObject detail(JsonObject details) {
        JsonObject data = details.deepCopy();
        data.add("subject", flat(details.getAsJsonObject("subject")));
        JsonArray recommended = new JsonArray();
        for (JsonElement e : details.getAsJsonObject("recommendations").getAsJsonArray("items")) {
            recommended.add(flat(e.getAsJsonObject()));
        }
        data.add("recommendations", recommended);
        return data;
    }

    /** An item with its art objects ({"url": ...}) as the plain URLs the proxy gives. */
    private static JsonObject flat(JsonObject item) {
        JsonObject out = item.deepCopy();
        out.remove("stills");
        out.addProperty("cover", item.getAsJsonObject("cover").get("url").getAsString());
        out.addProperty("backdrop", item.getAsJsonObject("stills").get("url").getAsString());
        return out;
    }

    private static void send(HttpExchange exchange, int status, String message, JsonObject data) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", status == 200 ? 0 : status);
        answer.addProperty("message", message);
        if (data != null) {
            answer.add("data", data);
        }
        JsonObject sealed = new JsonObject();
        sealed.addProperty("data", encrypt(answer.toString()));
        StandInServer.send(exchange, status, "application/json", sealed.toString());
    }

    /** AES/CBC/PKCS5 under the app's key, a random IV before the cipher text, all in base64. */
    private static String encrypt(String text) {
        try {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(iv);
            out.write(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
