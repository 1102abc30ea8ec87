/*
 * Keeps one WebSocket session per stream and multiplexes resource fetches over it by a request ID
 * carried in each binary frame. start picks a server from the default locale's country and posts
 * the connect to a private HandlerThread; startTask connects, sends a registration frame, marks
 * the session ready and starts a daemon receive thread. fetchResource blocks in waitForReady,
 * reserves a free ID, sends its frame, then reads headers, body and further chunks from a
 * per-request queue that receiveLoop fills by matching the ID in incoming frames. Failures push an
 * IOException into every waiting queue, and keep-alive and reconnect tasks run on the handler
 * thread.
 */
package com.telsara.app.util;

import common.RecoveryListener;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class TurboSession {

    /**
     * scheduleReconnect gives up once reconnectAttempts reaches this value; close sets the counter
     * to it so no further reconnect follows a close.
     */
    private static final int MAX_RECONNECT = 3;
    private final String streamId;
    /**
     * Volatile because reconnectTick swaps in a new socket on the handler thread while fetch
     * callers and the receive thread read this field.
     */
    private volatile TurboWebSocket ws;

    private HandlerThread handlerThread;
    /**
     * Created in start and nulled in close; scheduleKeepAlive and scheduleReconnect post nothing
     * while it is null.
     */
    private Handler handler;

    // Request ID management (1-250, no duplicates)
    private final ConcurrentHashMap<Integer, LinkedBlockingQueue<Object>> pending = new ConcurrentHashMap<>();
    /**
     * Guarded by idLock; holds the IDs currently reserved by fetchResource, the same keys used in
     * pending.
     */
    private final HashSet<Integer> usedIds = new HashSet<>();
    private final Object idLock = new Object();
    /**
     * Next ID to try; cycles through 1..250.
     */
    private int requestCounter = 1;

    // Connection state
    private volatile boolean isRunning;
    private volatile boolean isConnecting;
    /**
     * Lets waitForReady stop waiting before its deadline once a connect or reconnect has
     * definitely failed.
     */
    private volatile boolean connectFailed;
    /**
     * Monitor for the ready and failed flags; waitForReady waits on it and every state change
     * notifies it.
     */
    private final Object readyLock = new Object();

    // Reconnect tracking
    private volatile int reconnectAttempts = 0;
    private volatile RecoveryListener recoveryListener;

    public TurboSession(String streamId) {
        this.streamId = streamId;
        this.ws = new TurboWebSocket();
    }

    public void setRecoveryListener(RecoveryListener listener) {
        this.recoveryListener = listener;
    }

    /**
     * Returns at once if already live; otherwise only the caller that flips isConnecting under
     * readyLock proceeds. The connect itself runs later on the handler thread, so callers learn
     * the outcome through waitForReady.
     */
    public void start() throws IOException {
        if (isRunning && ws != null && ws.isOpen()) return;

        synchronized (readyLock) {
            if (isConnecting) return;
            isConnecting = true;
            connectFailed = false;
        }

        String country = Locale.getDefault().getCountry();
        // Element 0 is used as the host, element 1 as the port text and element 2 only in the log
        // line.
        String[] server = TurboWebSocket.getBestServer(country);
        ws.setServer(server[0], Integer.parseInt(server[1]));
        System.out.println("TurboSession: Connecting to " + server[0] + ":" + server[1] + " [" + server[2] + "]");

        startHandlerThread();
        // The handler thread must exist before posting, since handler is created by
        // startHandlerThread.
        handler.post(() -> startTask(country));
    }

    private void startTask(String probeCountry) {
        try {
            ws.connect();

            // Send registration frame immediately
            try {
                byte[] regFrame = buildRegistrationFrame();
                ws.sendRawBytes(regFrame);
                System.out.println("TurboSession: Registration sent (" + regFrame.length + " bytes)");
            } catch (Exception e) {
                System.out.println("TurboSession: Registration failed - " + e.getMessage());
                // Don't fail - proceed anyway
            }

            // Ready comes before the receive thread starts, as its loop runs only while the session
            // is running; replies to the released waiters' first requests wait in the socket.
            setReady(true);
            // Daemon so the receive thread does not keep the process alive; named after the stream
            // ID's hash in hex.
            Thread rxThread = new Thread(() -> {
                    receiveLoop();
                }, "turbo-rx-" + Integer.toHexString(streamId.hashCode()));
            rxThread.setDaemon(true);
            rxThread.start();

            // Reset after a successful connect so a later drop gets the full set of retries.
            reconnectAttempts = 0;
            scheduleKeepAlive();

            // Probe remaining servers in background
            TurboWebSocket.probeRemainingAsync(probeCountry);

        } catch (Exception e) {
            System.out.println("TurboSession: Connect failed - " + e.getMessage());
            setReady(false);
            broadcastError(new IOException("Connect failed", e));
            // A reconnect is scheduled only when this connect was itself a retry, so a failed
            // first start is not retried.
            if (reconnectAttempts > 0) scheduleReconnect();
        } finally {
            // Cleared on both paths so a later start or reconnectTick is not blocked.
            isConnecting = false;
        }
    }

    public byte[] fetchResource(String path) throws IOException {
        waitForReady();
        if (ws == null || !ws.isOpen()) throw new IOException("WS not open");

        LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();
        int reqId = 0;

        // Scans at most 250 candidates from requestCounter, advancing it each time; for example a
        // counter of 250 tries 250 and wraps to (250 % 250) + 1 = 1. If every ID is reserved,
        // reqId stays 0 and the call fails.
        synchronized (idLock) {
            for (int i = 0; i < 250; i++) {
                int candidate = requestCounter;
                requestCounter = (requestCounter % 250) + 1;
                if (!usedIds.contains(candidate)) {
                    usedIds.add(candidate);
                    pending.put(candidate, queue);
                    reqId = candidate;
                    break;
                }
            }
            if (reqId == 0) throw new IOException("All request IDs busy");
        }

        try {
            byte[] frame = buildFrame(reqId, path);
            // Opcode 0x2 is the WebSocket binary frame type.
            ws.sendFrame(0x2, frame);

            // Wait for headers
            Object msg = queue.poll(8, TimeUnit.SECONDS);
            if (msg instanceof IOException) throw (IOException) msg;
            // poll returns null on timeout, which is not a byte array.
            if (!(msg instanceof byte[])) throw new IOException("Timeout waiting for headers");

            byte[] headers = (byte[]) msg;
            // Zero when the header lacks a usable length; then only the first body frame is used.
            int contentLen = parseContentLength(headers);

            // Wait for body
            msg = queue.poll(8, TimeUnit.SECONDS);
            if (msg instanceof IOException) throw (IOException) msg;
            if (!(msg instanceof byte[])) throw new IOException("Timeout waiting for body");

            byte[] data = (byte[]) msg;
            java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();

            // Skip first 29 bytes (frame header)
            if (data.length > 29) body.write(data, 29, data.length - 29);

            // Counts payload bytes past the 29-byte prefix; e.g. a 1029-byte first frame gives
            // 1000, so with Content-Length 3000 the loop keeps waiting for chunks, up to 4 s each.
            int received = Math.max(0, data.length - 29);
            while (contentLen > 0 && received < contentLen) {
                Object chunk = queue.poll(4, TimeUnit.SECONDS);
                // A timeout or an error object ends the loop and returns what was collected;
                // unlike the header and body waits, this path throws nothing.
                if (!(chunk instanceof byte[])) break;
                byte[] cb = (byte[]) chunk;
                if (cb.length > 29) {
                    body.write(cb, 29, cb.length - 29);
                    received += (cb.length - 29);
                }
            }
            return cleanData(body.toByteArray());

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted");
        } finally {
            // Releases the ID whether the fetch succeeded or threw, so it can be reused.
            pending.remove(reqId);
            synchronized (idLock) {
                usedIds.remove(reqId);
            }
        }
    }

    public boolean isAlive() {
        return isRunning && ws != null && ws.isOpen();
    }

    /**
     * Flags are set before waking waiters so they see connectFailed; receiveLoop sees isRunning
     * false and exits without scheduling a reconnect, and the reconnect cap blocks any retry.
     */
    public void close() {
        isRunning = false;
        isConnecting = false;
        connectFailed = true;
        reconnectAttempts = MAX_RECONNECT;
        synchronized (readyLock) { readyLock.notifyAll(); }
        broadcastError(new IOException("Session closed"));
        pending.clear();
        synchronized (idLock) { usedIds.clear(); }
        stopHandlerThread();
        ws.close();
    }

    //PRIVATE: Helper Methods

    /**
     * REGISTRATION FRAME: Single request with payload turbo://{streamId}
     */
    private byte[] buildRegistrationFrame() {
        String url = "turbo://" + streamId;
        System.out.println("TurboSession: Registration: " + url);

        // Uses fixed request ID 10 and the same frame layout as fetch requests.
        byte[] frame = buildFrame(10, url );

        // Debug: log full frame hex
        StringBuilder hex = new StringBuilder("Registration frame hex: ");
        for (int i = 0; i < frame.length; i++) {
            hex.append(String.format("%02x", frame[i] & 0xFF));
        }
        System.out.println("TurboSession: " + hex.toString());
        System.out.println("TurboSession: Frame length: " + frame.length + " bytes");

        return frame;
    }

    /**
     * Build a binary frame with the given request ID and payload.
     */
    private byte[] buildFrame(int reqId, String payload) {
        byte[] payloadBytes = payload.getBytes(StandardCharsets.UTF_8);
        int len = payloadBytes.length;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();

        out.write(0x32); out.write(0x64); out.write(0x33); out.write(0x38); // "2d38" magic
        out.write(0x2); out.write(0x0); out.write(0x0); out.write(0x0);
        out.write((len + 27) & 0xFF); // payload length + 27, low byte
        out.write(0x16); out.write(0x0); out.write(0x0);
        // Only the low byte of the ID is written, which suffices for IDs 1..250.
        out.write(reqId & 0xFF);
        out.write(0x0);
        // Single byte, so only the low 8 bits of longer payload lengths survive.
        out.write(len & 0xFF); // payload length
        out.write(payloadBytes, 0, len);

        for (int i = 0; i < 8; i++) out.write(0x0);   // padding 1
        for (int i = 0; i < 8; i++) out.write(0xFF);  // padding 2

        byte[] sep = "3dc67bad".getBytes(StandardCharsets.UTF_8);
        out.write(sep, 0, sep.length);

        return out.toByteArray();
    }

    /**
     * Drops leading bytes before the first recognised content start: an XML declaration, then an
     * MPD tag, then MP4 box types in the listed order. If none match, the data is returned
     * unchanged.
     */
    private byte[] cleanData(byte[] data) {
        if (data == null || data.length == 0) return new byte[0];

        byte[] xml = "<?xml".getBytes(StandardCharsets.UTF_8);
        int idx = indexOf(data, xml);
        if (idx >= 0) return Arrays.copyOfRange(data, idx, data.length);

        byte[] mpd = "<MPD".getBytes(StandardCharsets.UTF_8);
        idx = indexOf(data, mpd);
        if (idx >= 0) return Arrays.copyOfRange(data, idx, data.length);

        // Find MP4 boxes and back up 4 bytes (size field)
        byte[][] boxes = {
            {0x66, 0x74, 0x79, 0x70}, // 'ftyp'
            {0x73, 0x74, 0x79, 0x70}, // 'styp'
            {0x6D, 0x6F, 0x6F, 0x66}, // 'moof'
            {0x6D, 0x6F, 0x6F, 0x76}  // 'moov'
        };
        for (byte[] box : boxes) {
            idx = indexOf(data, box);
            // Backs up to include the 4-byte box size, e.g. 'ftyp' at index 10 keeps bytes from 6;
            // a match before index 4 is skipped and the next box type is tried.
            if (idx >= 4) return Arrays.copyOfRange(data, idx - 4, data.length);
        }

        return data;
    }

    /**
     * Decodes at most the first 200 bytes, splits on '&' and parses the text after the
     * 15-character key; "a=1&Content-Length=5120" gives 5120. Any parse failure or a missing key
     * gives 0.
     */
    private int parseContentLength(byte[] headerBytes) {
        try {
            String s = new String(headerBytes, 0, Math.min(200, headerBytes.length), StandardCharsets.UTF_8);
            for (String part : s.split("&")) {
                int idx = part.indexOf("Content-Length=");
                if (idx >= 0) return Integer.parseInt(part.substring(idx + 15).trim());
            }
        } catch (Exception ignored) {}
        return 0;
    }

    /**
     * Naive search; returns -1 when find is longer than src, because the loop then never runs.
     */
    private int indexOf(byte[] src, byte[] find) {
        for (int i = 0; i <= src.length - find.length; i++) {
            int m = 0;
            while (m < find.length && src[i + m] == find[m]) m++;
            if (m == find.length) return i;
        }
        return -1;
    }

    private void receiveLoop() {
        // Runs until a read error or close clears isRunning; frames of 12 bytes or fewer are
        // ignored.
        while (isRunning) {
            try {
                byte[] frame = ws.readFrame();
                if (frame != null && frame.length > 12) {
                    // Request ID is at offset 12-13 (little-endian)
                    int reqId = (frame[12] & 0xFF) | ((frame[13] & 0xFF) << 8);

                    String magic = new String(frame, 0, 4, StandardCharsets.UTF_8);
                    int b4 = frame[4] & 0xFF;
                    int b8 = frame[8] & 0xFF;
                    int b9 = frame[9] & 0xFF;
                    int b10 = frame[10] & 0xFF;
                    int b11 = frame[11] & 0xFF;

                    // Payload is at offset 15 (after header)
                    int payloadLen = frame.length > 14 ? (frame[14] & 0xFF) : 0;
                    // Bounds check so a length byte larger than the frame does not read past its
                    // end.
                    if (payloadLen > 0 && frame.length >= 15 + payloadLen) {
                        String payload = new String(frame, 15, payloadLen, StandardCharsets.UTF_8);
                        System.out.println("  Payload: " + payload);
                    } else {
                        System.out.println("  Payload: (empty)");
                    }

                    // No queue means the fetch already finished, timed out or was failed by
                    // broadcastError, so the frame is dropped.
                    LinkedBlockingQueue<Object> queue = pending.get(reqId);
                    if (queue != null) {
                        queue.offer(frame);
                    }
                }
            } catch (Exception e) {
                // When close has already cleared isRunning, the error is the expected result of
                // closing and is not treated as a drop.
                if (isRunning) {
                    System.out.println("TurboSession: Receive error - " + e.getMessage());
                    isRunning = false;
                    isConnecting = false;
                    broadcastError(new IOException("WebSocket closed", e));
                    synchronized (readyLock) { readyLock.notifyAll(); }
                    scheduleReconnect();
                }
                break;
            }
        }
    }

    /**
     * Sends a WebSocket ping (opcode 0x9) and schedules the next one only after a successful send,
     * so a failure stops the 15-second cycle.
     */
    private void keepAliveTick() {
        if (isRunning && ws != null && ws.isOpen()) {
            try {
                ws.sendFrame(0x9, new byte[0]);
                scheduleKeepAlive();
            } catch (Exception e) {
                System.out.println("TurboSession: KeepAlive failed - " + e.getMessage());
                isRunning = false;
                broadcastError(new IOException("KeepAlive failed", e));
                scheduleReconnect();
            }
        }
    }

    /**
     * Acts only when nothing is running or connecting; a fresh socket replaces the old one, and
     * reconnectAttempts is kept so a failed startTask schedules the next attempt.
     */
    private void reconnectTick() {
        if (!isRunning && !isConnecting) {
            if (ws != null) ws.close();
            ws = new TurboWebSocket();
            isConnecting = false;
            connectFailed = false;
            try {
                start();
            } catch (IOException e) {
                System.out.println("TurboSession: Reconnect failed - " + e.getMessage());
                connectFailed = true;
                synchronized (readyLock) { readyLock.notifyAll(); }
            }
        }
    }

    /**
     * Each waiting fetch sees the error at its next poll; clearing pending means later frames for
     * those IDs are dropped.
     */
    private void broadcastError(IOException error) {
        for (java.util.Map.Entry<Integer, LinkedBlockingQueue<Object>> e : pending.entrySet()) {
            e.getValue().offer(error);
        }
        pending.clear();
    }

    /**
     * The 8-second deadline covers the whole wait, so wakeups that leave the session not ready
     * only shorten the remaining wait.
     */
    private void waitForReady() throws IOException {
        long deadline = System.currentTimeMillis() + 8000;
        synchronized (readyLock) {
            while (!isRunning) {
                if (connectFailed) throw new IOException("WS connect failed");
                long rem = deadline - System.currentTimeMillis();
                if (rem <= 0) throw new IOException("WS connect timeout");
                try { readyLock.wait(rem); } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted waiting for WS");
                }
            }
        }
    }

    private void scheduleKeepAlive() {
        if (handler != null && isRunning) {
            handler.postDelayed(() -> {
                    keepAliveTick();
                }, 15000);
        }
    }

    private void scheduleReconnect() {
        if (reconnectAttempts >= MAX_RECONNECT) {
            System.out.println("TurboSession: Max reconnects reached, giving up");
            connectFailed = true;
            synchronized (readyLock) { readyLock.notifyAll(); }
            return;
        }
        reconnectAttempts++;
        System.out.println("TurboSession: Reconnecting (attempt " + reconnectAttempts + "/" + MAX_RECONNECT + ")");
        // Clears the server choice so the next start picks a server again.
        TurboWebSocket.invalidateServerCache();
        // Linear backoff: attempts 1, 2 and 3 wait 1, 2 and 3 seconds.
        long delay = reconnectAttempts * 1000L;
        if (handler != null) {
            handler.postDelayed(() -> {
                    reconnectTick();
                }, delay);
        }
    }

    /**
     * Sets both flags under the lock before notifying, so a woken waiter never sees a half-updated
     * state.
     */
    private void setReady(boolean success) {
        synchronized (readyLock) {
            this.isRunning = success;
            this.connectFailed = !success;
            readyLock.notifyAll();
        }
    }

    private void startHandlerThread() {
        // Reuses a live thread, which keeps tasks already posted to it.
        if (handlerThread == null || !handlerThread.isAlive()) {
            handlerThread = new HandlerThread("turbo-" + Integer.toHexString(streamId.hashCode()));
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
    }

    private void stopHandlerThread() {
        if (handlerThread != null) {
            // quitSafely lets messages already due run but drops delayed ones, such as pending
            // keep-alive and reconnect ticks.
            handlerThread.quitSafely();
            handlerThread = null;
            handler = null;
        }
    }
}
