/*
 * Fetches the live server list from the API through LiveClient, either asynchronously or blocking,
 * and turns each LiveServer into an {ip, port, countryCode} triple. Each entry's three raw fields
 * are recognised by their shape rather than by the getter they came from. The triples, and a map
 * of custom headers keyed by IP, are handed to TurboWebSocket.setApiServers. Both fetch paths end
 * in updateServers; on any failure they only log, and nothing is passed on.
 */
package com.telsara.app.util;

import android.util.Log;

import com.telsara.app.api.LiveClient;
import com.telsara.app.model.live.LiveServer;
import com.telsara.app.model.live.NetflyResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TurboServerLoader {
    private static final String TAG = "TurboServerLoader";

    /**
     * Checks shape only: four dot-separated groups of one to three digits over the whole string.
     */
    private static final Pattern IP_PATTERN = Pattern.compile(
            "^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$");
    private static final Pattern CC_PATTERN = Pattern.compile(
            "^[A-Z]{2}$");

    /**
     * Public entry to updateServers; the asynchronous callback goes through here.
     */
    public static void applyServers(List<LiveServer> servers) {
        updateServers(servers);
    }

    public static void fetchAndUpdateServers() {
        Log.d(TAG, "Fetching server list from API...");
        // Returns immediately; the outcome is handled in the callback. An HTTP error, a null body,
        // a null or empty list, or a network failure only logs, so setApiServers is not called.
        LiveClient.INSTANCE.getInstance()
                .getLiveServers()
                .enqueue(new Callback<NetflyResponse<List<LiveServer>>>() {
                    @Override
                    public void onResponse(Call<NetflyResponse<List<LiveServer>>> call,
                                           Response<NetflyResponse<List<LiveServer>>> response) {
                        Log.d(TAG, "API response received: code=" + response.code());
                        if (response.isSuccessful() && response.body() != null) {
                            NetflyResponse<List<LiveServer>> body = response.body();
                            List<LiveServer> servers = body.getData();
                            Log.d(TAG, "Response body code=" + body.getCode() + ", servers=" + servers);
                            if (servers != null && !servers.isEmpty()) {
                                TurboServerLoader.applyServers(servers);
                                Log.d(TAG, "Loaded " + servers.size() + " servers from API");
                            } else {
                                Log.w(TAG, "API returned empty server list, using fallback");
                            }
                        } else {
                            Log.w(TAG, "API error " + response.code() + ": " + response.message() + ", using fallback");
                        }
                    }

                    @Override
                    public void onFailure(Call<NetflyResponse<List<LiveServer>>> call, Throwable t) {
                        Log.e(TAG, "Failed to fetch servers: " + t.getMessage() + ", using fallback");
                        t.printStackTrace();
                    }
                });
    }

    /**
     * Blocks the calling thread on execute(). It returns true whenever the API gives a non-empty
     * list, even if updateServers then rejects every entry. Any exception is caught and logged,
     * and the method returns false.
     */
    public static boolean fetchAndUpdateServersSync() {
        try {
            Response<NetflyResponse<List<LiveServer>>> response =
                    LiveClient.INSTANCE.getInstance().getLiveServers().execute();
            if (response.isSuccessful() && response.body() != null) {
                List<LiveServer> servers = response.body().getData();
                if (servers != null && !servers.isEmpty()) {
                    updateServers(servers);
                    Log.d(TAG, "Sync loaded " + servers.size() + " servers from API");
                    return true;
                }
                Log.w(TAG, "Sync: API returned empty list");
            } else {
                Log.w(TAG, "Sync: API error " + response.code());
            }
        } catch (Exception e) {
            Log.e(TAG, "Sync: Failed to fetch servers: " + e.getMessage());
        }
        return false;
    }

    private static boolean isValidPort(String port) {
        try {
            int p = Integer.parseInt(port);
            // Any number from 1000 to 99999 counts as a port, so "8080" is accepted, while "443"
            // and non-numeric text are rejected.
            return p >= 1000 && p <= 99999;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static void updateServers(List<LiveServer> servers) {
        List<String[]> result = new ArrayList<>();
        Map<String, Map<String, String>> headersMap = new HashMap<>();

        for (LiveServer server : servers) {
            String ip = null;
            String port = null;
            String cc = null;

            for (String raw : new String[]{server.getIp(), server.getPort(), server.getCountryCode()}) {
                if (raw == null) continue;
                if (ip == null && IP_PATTERN.matcher(raw).matches()) {
                    ip = raw;
                } else if (port == null && isValidPort(raw)) {
                    port = raw;
                } else if (cc == null && CC_PATTERN.matcher(raw).matches()) {
                    cc = raw;
                }
            }

            // An entry missing any of the three parts is skipped with a warning, and its headers
            // are ignored.
            if (ip != null && port != null && cc != null) {
                result.add(new String[]{ip, port, cc});

                // Collect custom headers from API response
                Map<String, String> headers = server.getHeaders();
                if (headers != null && !headers.isEmpty()) {
                    // Headers are copied and keyed by IP. A later server with the same IP and
                    // non-empty headers replaces the earlier set, while servers without headers
                    // get no entry.
                    headersMap.put(ip, new HashMap<>(headers));
                    Log.d(TAG, "Server " + ip + " has " + headers.size() + " custom headers");
                }
            } else {
                Log.w(TAG, "Could not parse server: ip=" + server.getIp()
                        + ", port=" + server.getPort() + ", country=" + server.getCountryCode()
                        + " -> detected: ip=" + ip + ", port=" + port + ", cc=" + cc);
            }
        }

        String[][] parsed = result.toArray(new String[0][]);
        // If no entry parsed, setApiServers is not called and the error is only logged.
        if (parsed.length > 0) {
            TurboWebSocket.setApiServers(parsed, headersMap);
            Log.d(TAG, "Updated " + parsed.length + " servers with " + headersMap.size() + " header sets");
        } else {
            Log.e(TAG, "No valid servers found in API response, using fallback");
        }
    }
}
