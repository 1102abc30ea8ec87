package com.telsara.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/** Stand-in for the live TV API (ConfigManager.liveApiUrl): categories, channels, hot channels, EPG and properties; StandInServer hands it the requests for its host. */
final class LiveApi {
    private LiveApi() {
    }

    static void answer(HttpExchange exchange, String path, String body) throws IOException {
        StandInServer.send(exchange, 404, "text/plain", "not found");
    }
}
