package com.telsara.stubs;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the AES-128 encryption of a VOD HLS stream, as a packager does it: a title marked
 * "encrypted" in stubs/server/data/vod.json has its media playlists (MediaHost's /vod/...) carry
 * #EXT-X-KEY:METHOD=AES-128,URI="key" without an IV, the key served beside them, and every segment
 * encrypted (CBC, PKCS#7) with that key, its IV the segment's media sequence number.
 */
final class VodStreams {
    private VodStreams() {
    }

    /** Whether the title's stream is encrypted. */
    static boolean encrypted(JsonObject title) {
        return title != null && title.has("encrypted") && title.get("encrypted").getAsBoolean();
    }

    /** The playlist line that names the key (beside the playlist, at "key"). */
    static String keyLine() {
        return "#EXT-X-KEY:METHOD=AES-128,URI=\"key\"\n";
    }

    /** The stream's key: the first 16 bytes of the SHA-256 of its folder (ID/SE/EP). */
    static byte[] key(String stream) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(stream.getBytes(StandardCharsets.UTF_8));
            return Arrays.copyOf(digest, 16);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Segment number n (its media sequence number, the IV) encrypted with the stream's key. */
    static byte[] encrypt(byte[] plainSegment, String stream, int n) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(stream), "AES"),
                    new IvParameterSpec(ByteBuffer.allocate(16).putLong(8, n).array()));
            return cipher.doFinal(plainSegment);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
