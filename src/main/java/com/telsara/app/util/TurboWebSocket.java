package com.telsara.app.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The WebSocket that a TurboSession talks over: a plain ws:// connection to one turbo server
 * (ip:port), binary messages both ways. The servers are the live API's list that
 * TurboServerLoader hands to setApiServers (ip, port, country code, and the extra headers the
 * handshake of that server carries); getBestServer picks one for the user's country, ranked by
 * the connect times that probeRemainingAsync measures.
 */
public final class TurboWebSocket {

    private static final int CONNECT_TIMEOUT_MS = 5000;

    private static volatile String[][] apiServers = new String[0][];
    private static volatile Map<String, Map<String, String>> apiHeaders = Collections.emptyMap();
    /** Connect time in ms by "ip:port"; an unreachable server is Long.MAX_VALUE. */
    private static final ConcurrentHashMap<String, Long> latencies = new ConcurrentHashMap<>();
    private static volatile String[] cachedBest;

    private static final SecureRandom random = new SecureRandom();

    private String host;
    private int port;
    private Socket socket;
    private DataInputStream in;
    private OutputStream out;
    private volatile boolean open;

    public TurboWebSocket() {
    }

    /** Replaces the known servers (each {ip, port, countryCode}) and their handshake headers by ip. */
    public static void setApiServers(String[][] servers, Map<String, Map<String, String>> headers) {
        apiServers = servers.clone();
        apiHeaders = new HashMap<>(headers);
        invalidateServerCache();
    }

    /**
     * The server to connect to, as {ip, port, countryCode}: among the servers of the given country
     * (all of them when none is), the fastest probed one, else the first listed. The choice is kept
     * until invalidateServerCache.
     */
    public static synchronized String[] getBestServer(String country) throws IOException {
        String[] best = cachedBest;
        if (best != null) {
            return best;
        }
        String[][] servers = apiServers;
        if (servers.length == 0) {
            throw new IOException("No turbo server known");
        }
        boolean anyInCountry = false;
        for (String[] server : servers) {
            anyInCountry |= server[2].equalsIgnoreCase(country);
        }
        long bestTime = Long.MAX_VALUE;
        for (String[] server : servers) {
            if (anyInCountry && !server[2].equalsIgnoreCase(country)) {
                continue;
            }
            long time = latencies.getOrDefault(server[0] + ":" + server[1], Long.MAX_VALUE - 1);
            if (best == null || time < bestTime) {
                best = server;
                bestTime = time;
            }
        }
        cachedBest = best;
        return best;
    }

    /** Measures, on a background thread, the connect time of every server but the chosen one. */
    public static void probeRemainingAsync(String country) {
        String[] chosen = cachedBest;
        String[][] servers = apiServers;
        Thread probe = new Thread(() -> {
            for (String[] server : servers) {
                if (server == chosen) {
                    continue;
                }
                long start = System.nanoTime();
                long time;
                try (Socket s = new Socket()) {
                    s.connect(new InetSocketAddress(server[0], Integer.parseInt(server[1])), CONNECT_TIMEOUT_MS);
                    time = (System.nanoTime() - start) / 1_000_000L;
                } catch (Exception e) {
                    time = Long.MAX_VALUE;
                }
                latencies.put(server[0] + ":" + server[1], time);
            }
        }, "turbo-probe");
        probe.setDaemon(true);
        probe.start();
    }

    /** Forgets the chosen server, so the next getBestServer picks again. */
    public static synchronized void invalidateServerCache() {
        cachedBest = null;
    }

    public void setServer(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** Opens the TCP connection and does the WebSocket opening handshake with the server's headers. */
    public void connect() throws IOException {
        Socket s = new Socket();
        s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
        s.setTcpNoDelay(true);
        socket = s;
        in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        out = s.getOutputStream();

        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        StringBuilder request = new StringBuilder()
            .append("GET / HTTP/1.1\r\n")
            .append("Host: ").append(host).append(':').append(port).append("\r\n")
            .append("Upgrade: websocket\r\n")
            .append("Connection: Upgrade\r\n")
            .append("Sec-WebSocket-Key: ").append(Base64.getEncoder().encodeToString(nonce)).append("\r\n")
            .append("Sec-WebSocket-Version: 13\r\n");
        Map<String, String> extra = apiHeaders.get(host);
        if (extra != null) {
            for (Map.Entry<String, String> header : extra.entrySet()) {
                request.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
        }
        request.append("\r\n");
        out.write(request.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();

        String status = readLine();
        if (!status.startsWith("HTTP/1.1 101")) {
            close();
            throw new IOException("Handshake refused: " + status);
        }
        while (!readLine().isEmpty()) {
            // the response headers are not needed
        }
        open = true;
    }

    public boolean isOpen() {
        return open && socket != null && !socket.isClosed();
    }

    /** Sends the bytes as one binary message. */
    public void sendRawBytes(byte[] bytes) throws IOException {
        sendFrame(0x2, bytes);
    }

    /** Sends one frame with the opcode (0x2 binary, 0x9 ping...), masked as a client must. */
    public synchronized void sendFrame(int opcode, byte[] payload) throws IOException {
        if (!isOpen()) {
            throw new IOException("WebSocket not open");
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream(payload.length + 14);
        frame.write(0x80 | (opcode & 0x0F));
        int len = payload.length;
        if (len < 126) {
            frame.write(0x80 | len);
        } else if (len < 65536) {
            frame.write(0x80 | 126);
            frame.write(len >>> 8);
            frame.write(len);
        } else {
            frame.write(0x80 | 127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                frame.write((int) ((long) len >>> shift));
            }
        }
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        frame.write(mask, 0, 4);
        for (int i = 0; i < len; i++) {
            frame.write(payload[i] ^ mask[i & 3]);
        }
        out.write(frame.toByteArray());
        out.flush();
    }

    /**
     * The next binary or text message (fragments joined). A ping is answered with a pong; a close
     * frame or the end of the stream closes the socket and throws.
     */
    public byte[] readFrame() throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            int b0 = in.read();
            if (b0 < 0) {
                close();
                throw new IOException("WebSocket closed by server");
            }
            int b1 = in.readUnsignedByte();
            long len = b1 & 0x7F;
            if (len == 126) {
                len = in.readUnsignedShort();
            } else if (len == 127) {
                len = in.readLong();
            }
            byte[] mask = null;
            if ((b1 & 0x80) != 0) {
                mask = new byte[4];
                in.readFully(mask);
            }
            byte[] payload = new byte[(int) len];
            in.readFully(payload);
            if (mask != null) {
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i & 3];
                }
            }
            int opcode = b0 & 0x0F;
            if (opcode == 0x8) {
                close();
                throw new IOException("WebSocket closed by server");
            } else if (opcode == 0x9) {
                sendFrame(0xA, payload);
            } else if (opcode != 0xA) {
                message.write(payload, 0, payload.length);
                if ((b0 & 0x80) != 0) {
                    return message.toByteArray();
                }
            }
        }
    }

    public void close() {
        open = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
            // ignore
        }
    }

    private String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        if (c < 0 && line.length() == 0) {
            throw new IOException("WebSocket closed during handshake");
        }
        return line.toString();
    }
}
