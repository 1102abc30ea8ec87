package com.telsara.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/** Stand-in for the VOD API (ConfigManager.movieApiUrl) that the movie providers read; StandInServer hands it the requests for its host. */
final class VodApi {
    private VodApi() {
    }

    static void answer(HttpExchange exchange, String path, String body) throws IOException {
        StandInServer.send(exchange, 404, "text/plain", "not found");
    }
}
