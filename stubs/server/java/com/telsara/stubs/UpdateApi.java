package com.telsara.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's update service (UpdateApiService: GET update on the live API's host) and
 * the APK files it links to. The answer is {"data": UpdateInfo} read from a small file: the one
 * that the system property standin.update names, else stubs/server/data/update.json (the release
 * now installed, versionCode 59: no update). Its fields (versionCode, versionName, url, required,
 * blocked, blockedMessage, fakeVersionCodes, versionMap, isFakeDetected, fakeDetectReason,
 * release_notes) set which branch the app takes. /update/NAME.apk serves
 * stubs/server/data/update/NAME.apk: telsara-4.1.0.apk is a package named com.telsara.app,
 * versionCode 60, signed (JAR signing) by the key whose certificate is publisher.cer beside it
 * (made with aapt package and jarsigner). Other names get 404.
 */
public final class UpdateApi {
    private static final List<String> REQUESTS = new CopyOnWriteArrayList<>();

    private UpdateApi() {
    }

    /** The paths that the update service was asked for, in order. */
    public static List<String> requests() {
        return REQUESTS;
    }

    static void answer(HttpExchange exchange, String path) throws IOException {
        REQUESTS.add(path);
        if (path.equals("/update")) {
            String name = System.getProperty("standin.update");
            File data = name != null ? new File(name) : file("stubs/server/data/update.json");
            JsonObject answer = new JsonObject();
            answer.add("data", JsonParser.parseString(Files.readString(data.toPath())));
            StandInServer.send(exchange, 200, "application/json", answer.toString());
            return;
        }
        File apk = path.matches("/update/[\\w.-]+\\.apk") ? file("stubs/server/data" + path) : null;
        if (apk == null || !apk.isFile()) {
            StandInServer.send(exchange, 404, "text/plain", "not found");
            return;
        }
        byte[] bytes = Files.readAllBytes(apk.toPath());
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A file of the project, found from the working directory up (the name itself when none). */
    private static File file(String name) {
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            if (new File(dir, name).exists()) {
                return new File(dir, name);
            }
        }
        return new File(name);
    }
}
