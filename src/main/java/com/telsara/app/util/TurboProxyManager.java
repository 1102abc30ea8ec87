/*
 * Runs a single-instance HTTP server on a loopback-only ephemeral port that serves DASH manifests
 * and media fetched through one TurboSession per turbo stream. resolveTurboUrl starts the server
 * on demand and links the stream id to a random playback id and a session. It then returns a
 * manifest URL under that playback id. Pool threads answer each GET by looking up the stream from
 * the first path segment, fetching through its session and rewriting manifests. The three maps are
 * shared across pool threads and the handler thread. After stopProxy, the next resolveTurboUrl
 * restarts the server and rebuilds the pool and handler thread.
 */
package com.telsara.app.util;

import common.RecoveryPolicy;
import common.ManagerActionTask;
import common.ManagerTask;
import common.RecoveryCallback;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Localhost DASH proxy that serves turbo:// streams through per-stream sessions. */
public final class TurboProxyManager {

    private static final String TAG = "TurboProxyManager";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile TurboProxyManager instance;

    private volatile boolean isRunning;
    private volatile int localPort;
    private ServerSocket serverSocket;

    private final ConcurrentHashMap<String, TurboSession> activeSessions = new ConcurrentHashMap<>();
    /**
     * Paired with sessionIdToStreamId as a two-way link between stream id and playback id.
     * runCloseSession and runStopProxy remove both sides together.
     */
    private final ConcurrentHashMap<String, String> streamIdToSessionId = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> sessionIdToStreamId = new ConcurrentHashMap<>();

    /**
     * Allows up to 4 request threads and 32 queued sockets. When the queue is full, the new
     * connection is refused and closed.
     */
    private volatile ThreadPoolExecutor requestPool = newRequestPool();

    /**
     * Volatile because startProxyServer replaces the handler and its thread after a stop.
     */
    private volatile Handler sessionHandler;
    private volatile HandlerThread sessionThread;

    /**
     * Keeps two core threads; idle extra threads end after 10 seconds. Under standard
     * ThreadPoolExecutor rules, threads beyond two are created only once the 32-slot queue is
     * full. AbortPolicy throws RejectedExecutionException, which runAcceptLoop handles.
     */
    private static ThreadPoolExecutor newRequestPool() {
        return new ThreadPoolExecutor(
            2,
            4,
            10L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(32),
            new ThreadPoolExecutor.AbortPolicy()
        );
    }

    /**
     * Keyed by the raw URL passed to setRecoveryCallback, not by the extracted stream id.
     */
    private final ConcurrentHashMap<String, RecoveryCallback> recoveryCallbacks = new ConcurrentHashMap<>();

    private TurboProxyManager(Context context) {
        // The handler thread starts at construction, so closeSession can post work before any
        // stream has been resolved.
        sessionThread = new HandlerThread("turbo-session");
        sessionThread.start();
        sessionHandler = new Handler(sessionThread.getLooper());
    }

    private String extractTurboUrl(String rawUrl) {
        if (rawUrl == null || rawUrl.isEmpty()) {
            return null;
        }

        if (rawUrl.startsWith("turbo://")) {
            return rawUrl.substring(8);
        }

        try {
            Uri proxyUri = Uri.parse(rawUrl);
            String meUrl = proxyUri.getQueryParameter("me_url");
            if (meUrl != null && meUrl.startsWith("turbo://")) {
                return meUrl.substring(8);
            }
        } catch (Exception ignored) {
            // ignore
        }

        // Manual fallback for when Uri parsing threw or gave no turbo value. It takes the text
        // after "me_url=" up to the next '&'.
        int meUrlIndex = rawUrl.indexOf("me_url=");
        if (meUrlIndex < 0) {
            return null;
        }

        String encodedValue = rawUrl.substring(meUrlIndex + "me_url=".length());
        int querySplitIndex = encodedValue.indexOf('&');
        if (querySplitIndex >= 0) {
            encodedValue = encodedValue.substring(0, querySplitIndex);
        }

        try {
            // If decoding fails, the raw text is checked as it is.
            encodedValue = URLDecoder.decode(encodedValue, StandardCharsets.UTF_8.name());
        } catch (Exception ignored) {
            // use raw value
        }

        if (encodedValue.startsWith("turbo://")) {
            return encodedValue.substring(8);
        }
        return null;
    }

    /**
     * Double-checked locking; only the first caller's context is used to build the instance, and
     * later contexts are ignored.
     */
    public static TurboProxyManager getInstance(Context context) {
        if (instance == null) {
            synchronized (TurboProxyManager.class) {
                if (instance == null) {
                    instance = new TurboProxyManager(context);
                }
            }
        }
        return instance;
    }

    private void handleRequest(Socket socket) {
        BufferedReader reader = null;
        OutputStream output = null;
        InputStream input = null;
        try {
            // A client that sends nothing times out after 10 seconds. The timeout exception then
            // takes the 502 path and frees the pool thread.
            socket.setSoTimeout(10_000);
            input = socket.getInputStream();
            output = socket.getOutputStream();

            reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));

            String requestLine = reader.readLine();
            // Only the request line is read; headers are never parsed, and any method other than
            // GET gets a 400.
            if (requestLine == null || !requestLine.startsWith("GET ")) {
                writeError(output, 400, "Bad Request");
                return;
            }

            String[] requestParts = requestLine.split(" ");

            // Prefixing a host lets Uri split the request target into path and query. A bare "GET
            // " line has no second part, and the resulting exception ends in a 502.
            Uri requestUri = Uri.parse("http://127.0.0.1" + requestParts[1]);
            String pathOnly = requestUri.getPath();
            String[] pathSegments = pathOnly.split("/");

            List<String> filteredSegments = new ArrayList<>();
            for (String segment : pathSegments) {
                if (!segment.isEmpty()) {
                    filteredSegments.add(segment);
                }
            }

            if (filteredSegments.isEmpty()) {
                writeError(output, 404, "Not Found");
                return;
            }

            // The first path segment is the random playback id, not the stream id. It is resolved
            // to the stream id through sessionIdToStreamId.
            String playbackId = filteredSegments.get(0);
            String streamId = sessionIdToStreamId.get(playbackId);
            if (streamId == null) {
                writeError(output, 404, "Session Not Found");
                return;
            }

            TurboSession session = activeSessions.get(streamId);
            if (session == null) {
                writeError(output, 404, "Session Not Found");
                return;
            }

            String assetPath;
            if (filteredSegments.size() > 1) {
                // Takes everything after the first segment. For example, "/abc123/video/seg-5.m4s"
                // finds '/' at index 7 and yields "video/seg-5.m4s".
                assetPath = pathOnly.substring(pathOnly.indexOf('/', 1) + 1);
            } else {
                assetPath = "index.mpd";
            }

            // A manifest request fetches the turbo stream id itself. Any other asset maps to
            // /live/<path>, with the original encoded query kept.
            boolean isDashManifest = assetPath.isEmpty()
                || "index.mpd".equals(assetPath)
                || "manifest.mpd".equals(assetPath);

            String targetUrl;
            String queryString = requestUri.getEncodedQuery();
            if (isDashManifest) {
                targetUrl = "turbo://" + streamId;
            } else {
                StringBuilder sb = new StringBuilder(128);
                sb.append("/live/").append(assetPath);
                if (queryString != null && !queryString.isEmpty()) {
                    sb.append('?').append(queryString);
                }
                targetUrl = sb.toString();
            }

            byte[] content = session.fetchResource(targetUrl);
            if (isDashManifest) {
                // Rewritten with the playback id, so the inserted BaseURL routes segment requests
                // back to this session.
                content = rewriteManifest(content, playbackId);
            }

            // The content type is chosen from the file extension alone.
            String mimeType = assetPath.endsWith(".mpd") ? "application/dash+xml" : "video/mp4";

            // The whole body is held in memory, so Content-Length is exact. Connection: close
            // means each socket serves one request.
            String headers = "HTTP/1.1 200 OK\r\n"
                + "Content-Type: " + mimeType + "\r\n"
                + "Content-Length: " + content.length + "\r\n"
                + "Access-Control-Allow-Origin: *\r\n"
                + "Connection: close\r\n\r\n";
            output.write(headers.getBytes(StandardCharsets.UTF_8));
            output.write(content);
            output.flush();
        } catch (Exception e) {
            Log.w(TAG, "Request error: " + e.getMessage());
            try {
                if (output != null) {
                    writeError(output, 502, "Proxy error");
                }
            } catch (Exception ignored) {
                // ignore
            }
        } finally {
            // Each close sits in its own try, so one failing close does not skip the others, and
            // the socket is closed in every case.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ignored) {
                // ignore
            }
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException ignored) {
                // ignore
            }
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
                // ignore
            }
            try {
                socket.close();
            } catch (IOException ignored) {
                // ignore
            }
        }
    }

    /**
     * Expects the extracted stream id, not a full URL; closeSession extracts it before posting.
     * The session and both sides of the id link are removed.
     */
    public void runCloseSession(String turboUrl) {
        TurboSession session = activeSessions.remove(turboUrl);
        if (session != null) {
            session.close();
            Log.d(TAG, "Session closed: " + turboUrl);
        }
        String playbackId = streamIdToSessionId.remove(turboUrl);
        if (playbackId != null) {
            sessionIdToStreamId.remove(playbackId);
        }
    }

    public void runHandleRequest(Socket socket) {
        handleRequest(socket);
    }

    public void runAcceptLoop() {
        // The loop ends once isRunning is false. stopProxy closes the server socket so a blocked
        // accept throws, and the check at the catch keeps that expected error out of the log.
        while (isRunning) {
            try {
                Socket client = serverSocket.accept();
                try {
                    requestPool.execute(new ManagerActionTask(9, this, client));
                } catch (RejectedExecutionException rejected) {
                    try {
                        // A rejected connection is closed without any HTTP response.
                        client.close();
                    } catch (IOException ignored) {
                        // ignore
                    }
                }
            } catch (Exception e) {
                if (isRunning) {
                    Log.e(TAG, "Accept error: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Every session is closed before the maps are cleared, and a failing close is ignored so the
     * rest are still attempted.
     */
    public void runStopProxy() {
        for (TurboSession item : activeSessions.values()) {
            try {
                item.close();
            } catch (Exception ignored) {
                // ignore
            }
        }
        activeSessions.clear();
        sessionIdToStreamId.clear();
        streamIdToSessionId.clear();
        Log.d(TAG, "Proxy stopped");
    }

    /**
     * Replaces only the first matching attribute whose value starts with "PT", keeping the
     * original "PT" and dropping it from newVal. For example, minBufferTime="PT1.5S" with "PT6.0S"
     * becomes minBufferTime="PT6.0S". If the attribute is missing or unterminated, the xml is
     * returned unchanged.
     */
    private String replaceAttr(String xml, String attr, String newVal) {
        String key = attr + "=\"PT";
        int start = xml.indexOf(key);
        if (start == -1) {
            return xml;
        }

        int valStart = start + key.length();
        int end = xml.indexOf('"', valStart);
        if (end == -1) {
            return xml;
        }

        return xml.substring(0, valStart) + newVal.substring(2) + xml.substring(end);
    }

    /**
     * The second argument becomes the URL path segment, and handleRequest passes the playback id
     * here.
     */
    private byte[] rewriteManifest(byte[] manifest, String streamId) {
        String xml = new String(manifest, StandardCharsets.UTF_8);

        xml = replaceAttr(xml, "minBufferTime", "PT6.0S");
        xml = replaceAttr(xml, "suggestedPresentationDelay", "PT10S");
        xml = replaceAttr(xml, "minimumUpdatePeriod", "PT2S");

        String baseUrl = "http://127.0.0.1:" + localPort + "/" + streamId + "/";

        // A BaseURL is inserted only when the manifest has none and "<Period" appears after
        // position 0. Relative segment URLs then resolve to this proxy.
        if (!xml.contains("<BaseURL>") && !xml.contains("<BaseURL ")) {
            int insertAt = xml.indexOf("<Period");
            if (insertAt > 0) {
                xml = xml.substring(0, insertAt)
                    + "  <BaseURL>" + baseUrl + "</BaseURL>\n  "
                    + xml.substring(insertAt);
            }
        }

        return xml.getBytes(StandardCharsets.UTF_8);
    }

    private void startProxyServer() throws IOException {
        // The pool is shut down only by stopProxy, so this check is what triggers rebuilding the
        // pool and the handler thread on restart. Callers hold the manager's lock.
        if (requestPool.isShutdown()) {
            requestPool = newRequestPool();
            sessionThread = new HandlerThread("turbo-session");
            sessionThread.start();
            sessionHandler = new Handler(sessionThread.getLooper());
        }
        serverSocket = new ServerSocket(0, 32, InetAddress.getByName("127.0.0.1"));
        localPort = serverSocket.getLocalPort();
        isRunning = true;
        Log.d(TAG, "Proxy started on port " + localPort);

        Thread acceptThread = new Thread(new ManagerTask(this, 0), "turbo-accept");
        // A daemon thread does not keep the process alive.
        acceptThread.setDaemon(true);
        acceptThread.setPriority(Thread.NORM_PRIORITY);
        acceptThread.start();
    }

    /**
     * The status message doubles as the plain-text body.
     */
    private void writeError(OutputStream output, int statusCode, String message) throws IOException {
        byte[] body = message.getBytes(StandardCharsets.UTF_8);
        String response = "HTTP/1.1 " + statusCode + " " + message + "\r\n"
            + "Content-Type: text/plain; charset=utf-8\r\n"
            + "Content-Length: " + body.length + "\r\n"
            + "Access-Control-Allow-Origin: *\r\n"
            + "Connection: close\r\n\r\n";
        output.write(response.getBytes(StandardCharsets.UTF_8));
        output.write(body);
        output.flush();
    }

    /**
     * The close runs later on the session handler thread. URLs with no turbo stream id are
     * ignored.
     */
    public void closeSession(String streamUrl) {
        String turboUrl = extractTurboUrl(streamUrl);
        if (turboUrl == null) {
            return;
        }
        sessionHandler.post(new ManagerActionTask(8, this, turboUrl));
    }

    public String resolveTurboUrl(String streamUrl) throws IOException {
        // Checked again under the lock, so concurrent first resolves start only one server.
        if (!isRunning || serverSocket == null || serverSocket.isClosed()) {
            synchronized (this) {
                if (!isRunning || serverSocket == null || serverSocket.isClosed()) {
                    startProxyServer();
                }
            }
        }

        String turboUrl = extractTurboUrl(streamUrl);
        if (turboUrl == null || turboUrl.isEmpty()) {
            throw new IOException("Invalid turbo url");
        }

        // putIfAbsent makes racing resolves of the same stream agree on one playback id, a
        // 32-character UUID without dashes. The id stays the same across repeated resolves until
        // the session is closed.
        String playbackId = streamIdToSessionId.get(turboUrl);
        if (playbackId == null) {
            playbackId = UUID.randomUUID().toString().replace("-", "");
            String existing = streamIdToSessionId.putIfAbsent(turboUrl, playbackId);
            if (existing != null) {
                playbackId = existing;
            }
        }
        // Written every time, which restores the reverse link for the chosen playback id.
        sessionIdToStreamId.put(playbackId, turboUrl);

        TurboSession session = activeSessions.get(turboUrl);
        if (session == null) {
            session = new TurboSession(turboUrl);
            TurboSession existing = activeSessions.putIfAbsent(turboUrl, session);
            if (existing != null) {
                session = existing;
            }
        }

        // start is called on every resolve, whether the session is new or reused.
        session.start();

        return "http://127.0.0.1:" + localPort + "/" + playbackId + "/index.mpd";
    }

    /**
     * The callback is stored under the raw URL. A listener is attached only if a session already
     * exists for the extracted stream id.
     */
    public void setRecoveryCallback(String streamUrl, RecoveryCallback callback) {
        recoveryCallbacks.put(streamUrl, callback);
        // Sessions are keyed by the extracted turbo url, as resolveTurboUrl stores them.
        String turboUrl = extractTurboUrl(streamUrl);
        TurboSession session = turboUrl != null ? activeSessions.get(turboUrl) : null;
        if (session != null) {
            String playbackId = streamIdToSessionId.get(turboUrl);
            session.setRecoveryListener(new RecoveryPolicy(16));
        }
    }

    public void stopProxy() {
        // Clearing the flag first lets the accept loop exit quietly when the socket close below
        // makes accept throw.
        isRunning = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
            // ignore
        }
        // Posted before quitSafely, so the session cleanup, already queued, still runs. Shutdown
        // lets queued requests finish but accepts no new ones.
        sessionHandler.post(new ManagerTask(this, 1));
        requestPool.shutdown();
        sessionThread.quitSafely();
    }
}
