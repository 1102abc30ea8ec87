package com.telsara.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the turbo servers that the app's TurboSession connects to (the live API's
 * live/servers/list, LiveApi.servers, names them: the stand-ins' address and the ports of
 * "turbo_servers" in stubs/server/data/live.json). Each is a plain WebSocket server carrying the
 * binary framing as TurboSession writes it: a request frame is the magic "2d38", the request id at
 * byte 12, the payload length at byte 14 and the payload (a path) from byte 15. The first frame of
 * a connection registers the stream ("turbo://ID", the turbo_stream of a channel of live.json);
 * after it, "turbo://ID" asks for the stream's DASH manifest and "/live/NAME" for one of its files.
 * Each answer is a header frame ("Status=..&Content-Type=..&Content-Length=N" from byte 15) and
 * body frames whose data starts at byte 29, all with the request id at bytes 12-13.
 * The stream is live DASH of two-second audio segments (stubs/server/data/media/dash: init.mp4 and
 * segment.m4s, silent AAC at 22050 Hz), numbered from when the server started; every segment is
 * that file with its decode time set to its number. The paths asked for are kept in requests().
 */
public final class TurboHost {
    private static final Pattern SEGMENT = Pattern.compile("/live/seg-(\\d+)\\.m4s(\\?.*)?");
    /** Samples of one segment at 22050 Hz (44 AAC frames), its decode-time step. */
    private static final long SEGMENT_SAMPLES = 45056;
    private static final int CHUNK = 8192;
    private static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    private static Instant started;

    private TurboHost() {
    }

    /** What the turbo servers were asked, in order: "register turbo://ID", then the request paths. */
    public static List<String> requests() {
        return REQUESTS;
    }

    /** The address the stand-ins listen on: where stubs/server/hosts points their names. */
    static InetAddress address() {
        try {
            return InetAddress.getByName("live.stand-in.example");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts one server for each entry of turbo_servers, on that port of address(), once per JVM
     * (StandInServer may be stopped and started again; these servers stay).
     */
    static synchronized void start() throws IOException {
        if (started != null || System.getProperties().put("com.telsara.stubs.turbo", "started") != null) {
            return;
        }
        started = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        for (JsonElement e : LiveApi.data().getAsJsonArray("turbo_servers")) {
            ServerSocket server = new ServerSocket(e.getAsJsonObject().get("port").getAsInt(), 50, address());
            Thread accept = new Thread(() -> {
                while (true) {
                    try {
                        Socket client = server.accept();
                        Thread connection = new Thread(() -> serve(client), "turbo-stand-in-connection");
                        connection.setDaemon(true);
                        connection.start();
                    } catch (IOException ex) {
                        return;
                    }
                }
            }, "turbo-stand-in");
            accept.setDaemon(true);
            accept.start();
        }
    }

    private static void serve(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            if (!handshake(in, out)) {
                return;
            }
            String stream = null;
            while (true) {
                byte[] frame = readMessage(in, out);
                if (frame == null) {
                    return;
                }
                if (frame.length < 15 || !new String(frame, 0, 4, StandardCharsets.US_ASCII).equals("2d38")) {
                    continue;
                }
                int requestId = frame[12] & 0xFF;
                String path = new String(frame, 15, Math.min(frame[14] & 0xFF, frame.length - 15), StandardCharsets.UTF_8);
                if (stream == null) {
                    stream = path;
                    REQUESTS.add("register " + path);
                    continue;
                }
                REQUESTS.add(path);
                answer(out, requestId, stream, path);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** The registered stream's manifest or file for the path, or a 404 answer. */
    private static void answer(OutputStream out, int requestId, String stream, String path) throws IOException {
        JsonObject channel = channel(stream);
        Matcher segment = SEGMENT.matcher(path);
        byte[] body;
        String type;
        if (channel == null) {
            body = null;
            type = "text/plain";
        } else if (path.equals(stream)) {
            body = manifest().getBytes(StandardCharsets.UTF_8);
            type = "application/dash+xml";
        } else if (path.equals("/live/init.mp4") || path.startsWith("/live/init.mp4?")) {
            body = media("init.mp4");
            type = "video/mp4";
        } else if (segment.matches()) {
            body = segment(Long.parseLong(segment.group(1)));
            type = "video/mp4";
        } else {
            body = null;
            type = "text/plain";
        }
        int status = body == null ? 404 : 200;
        if (body == null) {
            body = new byte[0];
        }
        String headers = "Status=" + status + "&Content-Type=" + type + "&Content-Length=" + body.length;
        byte[] headerBytes = headers.getBytes(StandardCharsets.UTF_8);
        byte[] headerFrame = new byte[15 + headerBytes.length];
        header(headerFrame, requestId);
        headerFrame[14] = (byte) headerBytes.length;
        System.arraycopy(headerBytes, 0, headerFrame, 15, headerBytes.length);
        sendMessage(out, headerFrame);
        int offset = 0;
        do {
            int n = Math.min(CHUNK, body.length - offset);
            byte[] bodyFrame = new byte[29 + n];
            header(bodyFrame, requestId);
            System.arraycopy(body, offset, bodyFrame, 29, n);
            sendMessage(out, bodyFrame);
            offset += n;
        } while (offset < body.length);
    }

    /** The channel of live.json whose turbo_stream is the registered "turbo://ID", or null. */
    private static JsonObject channel(String stream) {
        for (JsonElement e : LiveApi.data().getAsJsonArray("channels")) {
            JsonObject c = e.getAsJsonObject();
            if (c.has("turbo_stream") && stream.equals("turbo://" + c.get("turbo_stream").getAsString())) {
                return c;
            }
        }
        return null;
    }

    /** A live manifest whose segment 1 began when the server started, with the server's clock. */
    private static String manifest() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\""
                + " type=\"dynamic\" availabilityStartTime=\"" + started + "\" publishTime=\"" + Instant.now().truncatedTo(ChronoUnit.SECONDS) + "\""
                + " minimumUpdatePeriod=\"PT4S\" minBufferTime=\"PT2S\" timeShiftBufferDepth=\"PT12S\""
                + " suggestedPresentationDelay=\"PT6S\" maxSegmentDuration=\"PT3S\">\n"
                + "  <Period id=\"0\" start=\"PT0S\">\n"
                + "    <AdaptationSet id=\"0\" contentType=\"audio\" mimeType=\"audio/mp4\" segmentAlignment=\"true\" startWithSAP=\"1\">\n"
                + "      <Representation id=\"audio\" codecs=\"mp4a.40.2\" bandwidth=\"16000\" audioSamplingRate=\"22050\">\n"
                + "        <SegmentTemplate timescale=\"22050\" duration=\"" + SEGMENT_SAMPLES + "\" initialization=\"init.mp4\""
                + " media=\"seg-$Number$.m4s\" startNumber=\"1\"/>\n"
                + "      </Representation>\n"
                + "    </AdaptationSet>\n"
                + "  </Period>\n"
                + "  <UTCTiming schemeIdUri=\"urn:mpeg:dash:utc:direct:2014\" value=\"" + Instant.now() + "\"/>\n"
                + "</MPD>\n";
    }

    /** segment.m4s with the decode time of its tfdt box (version 1) set for segment number n. */
    private static byte[] segment(long n) throws IOException {
        byte[] data = media("segment.m4s");
        long decodeTime = (n - 1) * SEGMENT_SAMPLES;
        for (int i = 4; i + 16 <= data.length; i++) {
            if (data[i] == 't' && data[i + 1] == 'f' && data[i + 2] == 'd' && data[i + 3] == 't') {
                for (int b = 0; b < 8; b++) {
                    data[i + 8 + b] = (byte) (decodeTime >>> (56 - 8 * b));
                }
                break;
            }
        }
        return data;
    }

    private static byte[] media(String name) throws IOException {
        File dir = LiveApi.dataFile().getParentFile();
        return Files.readAllBytes(new File(dir, "media/dash/" + name).toPath());
    }

    /** The frame header: magic, the sizes byte, the request id (little-endian) at 12-13. */
    private static void header(byte[] frame, int requestId) {
        byte[] magic = "2d38".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(magic, 0, frame, 0, 4);
        frame[4] = 0x2;
        frame[8] = (byte) (frame.length & 0xFF);
        frame[9] = 0x16;
        frame[12] = (byte) requestId;
        frame[13] = (byte) (requestId >>> 8);
    }

    private static boolean handshake(DataInputStream in, OutputStream out) throws IOException {
        String key = null;
        String line = readLine(in);
        if (line == null || !line.startsWith("GET ")) {
            return false;
        }
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            if (line.toLowerCase().startsWith("sec-websocket-key:")) {
                key = line.substring(line.indexOf(':') + 1).trim();
            }
        }
        if (key == null) {
            out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return false;
        }
        String accept;
        try {
            accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IOException(e);
        }
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        return true;
    }

    /** The next data message from the client (masked frames); pings are answered; null on close. */
    private static byte[] readMessage(DataInputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            int b0 = in.read();
            if (b0 < 0) {
                return null;
            }
            int b1 = in.readUnsignedByte();
            long len = b1 & 0x7F;
            if (len == 126) {
                len = in.readUnsignedShort();
            } else if (len == 127) {
                len = in.readLong();
            }
            byte[] mask = new byte[4];
            if ((b1 & 0x80) != 0) {
                in.readFully(mask);
            }
            byte[] payload = new byte[(int) len];
            in.readFully(payload);
            for (int i = 0; i < payload.length; i++) {
                payload[i] ^= mask[i & 3];
            }
            int opcode = b0 & 0x0F;
            if (opcode == 0x8) {
                return null;
            } else if (opcode == 0x9) {
                send(out, 0xA, payload);
            } else if (opcode != 0xA) {
                message.write(payload);
                if ((b0 & 0x80) != 0) {
                    return message.toByteArray();
                }
            }
        }
    }

    private static void sendMessage(OutputStream out, byte[] payload) throws IOException {
        send(out, 0x2, payload);
    }

    /** One unmasked frame, as a server sends. */
    private static void send(OutputStream out, int opcode, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream(payload.length + 10);
        frame.write(0x80 | opcode);
        if (payload.length < 126) {
            frame.write(payload.length);
        } else if (payload.length < 65536) {
            frame.write(126);
            frame.write(payload.length >>> 8);
            frame.write(payload.length);
        } else {
            frame.write(127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                frame.write((int) ((long) payload.length >>> shift));
            }
        }
        frame.write(payload);
        synchronized (out) {
            out.write(frame.toByteArray());
            out.flush();
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return c < 0 && line.length() == 0 ? null : line.toString();
    }
}
