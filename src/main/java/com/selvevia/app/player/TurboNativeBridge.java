/*
 * Wraps a native library's stream, host, token and device-integrity checks behind static methods
 * that always return a JVM answer. A static initializer tries once to load the library and records
 * the outcome in a flag. Each public method normalizes its input, calls the native counterpart
 * only when that flag is set, and drops to a Java fallback when the library is absent or the call
 * throws; the token builders also fall back when native returns null or empty. The Java fallbacks
 * read /proc files, scan the APK bytes or hash data with SHA-256, and the I/O ones swallow read
 * errors and report no hit or a failed match. Callers need no setup or call order.
 */
package com.selvevia.app.player;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * JNI bridge — يحمّل مكتبة native ثم ينفّذ مع fallback JVM لو فشل التحميل.
 */
public final class TurboNativeBridge {

    /**
     * Written only by the static initializer. It is volatile so every thread sees the load result
     * before choosing between native and Java paths.
     */
    private static volatile boolean loaded = false;

    static {
        // Throwable rather than Exception, because a missing or incompatible library raises
        // UnsatisfiedLinkError, an Error. Without this catch, class initialization would fail and
        // no method here could be called.
        try {
            System.loadLibrary("bc_shield");
            loaded = true;
        } catch (Throwable t) {
            loaded = false;
        }
    }

    /**
     * All members are static, so there are no instances.
     */
    private TurboNativeBridge() {}

    // ==================== Native declarations ====================

    private static native boolean nativeIsAllowedStream(String url);
    private static native boolean nativeIsTrustedHost(String host);
    private static native String  nativeBuildShieldDigest(String input);
    private static native String  nativeBuildToken(String input);
    private static native boolean nativeVerifyDexIntegrity(String apkPath, String expectedHex);
    private static native boolean nativeIsFridaDetected();
    private static native boolean nativeIsTamperDetected();
    private static native boolean nativeHasVpnProxyIndicators();

    // ==================== Public API (مع fallback) ====================

    public static boolean isAllowedStream(String url) {
        // Null and blank input both become "" and are rejected before any native call, so the
        // native side never sees null or surrounding whitespace.
        final String value = url == null ? "" : url.trim();
        if (value.isEmpty()) return false;
        if (loaded) {
            // A native call that throws, for example with a missing symbol, falls through to the
            // Java check instead of propagating to the caller.
            try { return nativeIsAllowedStream(value); }
            catch (Throwable ignored) {}
        }
        return fallbackIsAllowed(value);
    }

    public static boolean isTrustedApiHost(String host) {
        String value = host == null ? "" : host.trim().toLowerCase(Locale.US);
        if (value.isEmpty()) return false;
        if (value.startsWith("www.")) value = value.substring(4);
        if (loaded) {
            try { return nativeIsTrustedHost(value); }
            catch (Throwable ignored) {}
        }
        // The fallback allowlist uses exact equality, so a subdomain such as
        // "cdn.primary-host.example" is not trusted here.
        return "primary-host.example".equals(value)
                || "mirror-host.example".equals(value)
                || "backup-host.example".equals(value);
    }

    public static String buildShieldDigest(String input) {
        final String value = input == null ? "" : input.trim();
        // Blank input returns the literal "0" without hashing or touching native code.
        if (value.isEmpty()) return "0";
        if (loaded) {
            try {
                final String result = nativeBuildShieldDigest(value);
                // A null or empty native result counts as failure and falls through to the salted
                // SHA-256 fallback.
                if (result != null && !result.isEmpty()) return result;
            } catch (Throwable ignored) {}
        }
        return fallbackToken(value);
    }

    /**
     * Uses the same fallback as buildShieldDigest, so without the library both methods give
     * identical output for the same input.
     */
    public static String buildToken(String material) {
        final String value = material == null ? "" : material.trim();
        if (value.isEmpty()) return "0";
        if (loaded) {
            try {
                final String result = nativeBuildToken(value);
                if (result != null && !result.isEmpty()) return result;
            } catch (Throwable ignored) {}
        }
        return fallbackToken(value);
    }

    public static boolean verifyDexIntegrity(String apkPath, String expectedHex) {
        final String path = apkPath == null ? "" : apkPath.trim();
        // An empty or null path returns true without reading any file.
        if (path.isEmpty()) return true;
        // sanitizeHex drops non-hex characters, so "AB:CD" becomes "abcd". A pin is used only when
        // more than 16 hex digits remain; a full SHA-256 has 64.
        final String expectedCleanHex = sanitizeHex(expectedHex);
        final boolean hasKnownGoodHash = !expectedCleanHex.isEmpty() && expectedCleanHex.length() > 16;
        // ادمج الفحصين: blocker للـ APK الزائف + hash pin عند توفر hash صحيح.
        if (hasKnownGoodHash) return fallbackVerifyDexIntegrity(path, expectedCleanHex);
        // Native verification runs only without a usable pin. If the Java fallback below gets a
        // short non-empty value such as "abcd", the equality test against the 64-digit file hash
        // fails. So only an empty value lets it pass on the classes.dex marker alone.
        if (loaded) {
            try { return nativeVerifyDexIntegrity(path, expectedCleanHex); }
            catch (Throwable ignored) {}
        }
        return fallbackVerifyDexIntegrity(path, expectedCleanHex);
    }

    /**
     * A native false is final; the Java scan runs only when the library is absent or the call
     * throws. The same holds for the two detectors below.
     */
    public static boolean isFridaDetected() {
        if (loaded) {
            try { return nativeIsFridaDetected(); }
            catch (Throwable ignored) {}
        }
        return fallbackFridaDetection();
    }

    public static boolean isNativeTamperDetected() {
        if (loaded) {
            try { return nativeIsTamperDetected(); }
            catch (Throwable ignored) {}
        }
        return fallbackNativeTamperDetection();
    }

    public static boolean hasVpnOrProxyBypassIndicators() {
        if (loaded) {
            try { return nativeHasVpnProxyIndicators(); }
            catch (Throwable ignored) {}
        }
        return fallbackVpnProxyDetection();
    }

    // ==================== Java fallbacks ====================

    private static boolean fallbackIsAllowed(String url) {
        // Bounds are inclusive, so lengths 4 through 512 pass; for example, "abc" is rejected.
        if (url.length() < 4 || url.length() > 512) return false;
        final String lower = url.toLowerCase(Locale.US);
        // Tests run on a lowercased copy, so "FILE:" and "JavaScript:" are caught. Any "..", even
        // inside a query string, rejects the URL.
        if (lower.contains("..") || lower.contains("file:")
                || lower.contains("content:") || lower.contains("javascript:")) {
            return false;
        }
        // Only printable ASCII from 32 to 126 passes, except backslash, both quote marks and the
        // backtick. Space is allowed, but a tab or any non-ASCII letter rejects the URL. No
        // particular scheme is required.
        for (int i = 0; i < url.length(); i++) {
            final char ch = url.charAt(i);
            if (ch < 32 || ch > 126 || ch == '\\' || ch == '"' || ch == '\'' || ch == '`') return false;
        }
        return true;
    }

    private static String fallbackToken(String value) {
        try {
            // The salt bytes and then the value bytes go into one digest, so the hash is SHA-256
            // of the salt followed by the value.
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update("TOKEN_SALT_PLACEHOLDER".getBytes(StandardCharsets.UTF_8));
            final byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            final StringBuilder builder = new StringBuilder(20);
            // Keeps the first 10 of the 32 hash bytes, giving 20 lowercase hex characters.
            for (int i = 0; i < hash.length && i < 10; i++) {
                builder.append(String.format(Locale.US, "%02x", hash[i]));
            }
            return builder.toString();
        } catch (Throwable ignored) {
            // Reached only if hashing fails. The result is the unsalted String.hashCode in hex, up
            // to 8 characters; for example, "a" has hashCode 97 and yields "61".
            return Integer.toHexString(value.hashCode());
        }
    }

    private static boolean fallbackVerifyDexIntegrity(String apkPath, String expectedHex) {
        // الملف لازم يحتوي "classes.dex"، ولو فيه hash متوقع يُقارن بـ SHA-256 الملف.
        if (!containsTokenInBinaryFile(apkPath, "classes.dex")) {
            return false;
        }
        // An empty expected hash means the classes.dex marker alone passes.
        if (expectedHex.isEmpty()) {
            return true;
        }
        String actualHex = sha256FileHex(apkPath);
        // sha256FileHex returns "" on a read failure, which fails the check. The comparison is
        // exact lowercase hex, matching sanitizeHex output.
        return !actualHex.isEmpty() && actualHex.equals(expectedHex);
    }

    private static boolean fallbackFridaDetection() {
        try {
            // /proc/self/maps lists this process's memory mappings one per line, including the
            // paths of mapped libraries. A substring hit anywhere in a line counts.
            final BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    final String lower = line.toLowerCase(Locale.US);
                    if (lower.contains("frida")
                            || lower.contains("gadget")
                            || lower.contains("gum-js-loop")) {
                        return true;
                    }
                }
            } finally {
                // The finally block closes the reader even on the early return true.
                reader.close();
            }
        } catch (Throwable ignored) {}
        return false;
    }

    private static boolean fallbackNativeTamperDetection() {
        try {
            // Reopens and rescans the maps file on its own. " rwxp " with its spaces matches the
            // permissions column of a private mapping that is readable, writable and executable.
            final BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    final String lower = line.toLowerCase(Locale.US);
                    if (lower.contains("xposed")
                            || lower.contains("substrate")
                            || lower.contains("zygisk")
                            || lower.contains("riru")
                            || lower.contains("frida")
                            || lower.contains(" rwxp ")) {
                        return true;
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Each check reopens and rescans its file, and the first hit skips the rest. Matching is
     * case-insensitive substring matching anywhere in a line (only in the local address field for
     * the /proc/net/tcp files), and an unreadable file counts as no hit.
     */
    private static boolean fallbackVpnProxyDetection() {
        return containsTokenInFile("/proc/net/dev", "tun")
                || containsTokenInFile("/proc/net/dev", "ppp")
                || containsTokenInFile("/proc/net/dev", "wg")
                || containsTokenInFile("/proc/net/dev", "tap")
                || containsTokenInFile("/proc/net/tcp", ":1f90")
                || containsTokenInFile("/proc/net/tcp", ":22b8")
                || containsTokenInFile("/proc/net/tcp", ":2382")
                || containsTokenInFile("/proc/net/tcp", ":0c38")
                || containsTokenInFile("/proc/net/tcp", ":1ed2")
                || containsTokenInFile("/proc/net/tcp", ":1ed3")
                || containsTokenInFile("/proc/net/tcp6", ":1f90")
                || containsTokenInFile("/proc/net/tcp6", ":22b8")
                || containsTokenInFile("/proc/net/tcp6", ":2382")
                || containsTokenInFile("/proc/net/tcp6", ":0c38")
                || containsTokenInFile("/proc/net/tcp6", ":1ed2")
                || containsTokenInFile("/proc/net/tcp6", ":1ed3");
    }

    private static boolean containsTokenInFile(String filePath, String token) {
        // The token is lowercased too, so matching ignores case on both sides.
        final String needle = token.toLowerCase(Locale.US);
        try {
            final BufferedReader reader = new BufferedReader(new FileReader(filePath));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    String text = line.toLowerCase(Locale.US);
                    // The startsWith test also covers /proc/net/tcp6. For these files only the
                    // second field is searched; in " 0: 0100007F:1F90 ..." that field lowercases
                    // to "0100007f:1f90". The header's second field is "local_address", which has
                    // no colon and never matches.
                    if (filePath.startsWith("/proc/net/tcp")) text = localAddressField(text);
                    if (text.contains(needle)) return true;
                }
            } finally {
                reader.close();
            }
        } catch (Throwable ignored) {}
        return false;
    }

    private static String localAddressField(String line) {
        // With fewer than two fields the line yields "", so a blank line cannot match.
        final String[] fields = line.trim().split("\\s+");
        return fields.length > 1 ? fields[1] : "";
    }

    private static boolean containsTokenInBinaryFile(String filePath, String token) {
        byte[] needle = token.getBytes(StandardCharsets.US_ASCII);
        // An empty needle returns false at once.
        if (needle.length == 0) return false;
        try {
            FileInputStream input = new FileInputStream(filePath);
            try {
                byte[] buffer = new byte[8192];
                // Carries the last needle.length-1 bytes into the next round, so a match split
                // across two 8192-byte reads is still found. For "classes.dex" (11 bytes), 10
                // bytes are carried.
                byte[] overlap = new byte[Math.max(0, needle.length - 1)];
                int overlapSize = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    byte[] combined = new byte[overlapSize + read];
                    if (overlapSize > 0) {
                        System.arraycopy(overlap, 0, combined, 0, overlapSize);
                    }
                    System.arraycopy(buffer, 0, combined, overlapSize, read);
                    if (indexOfAsciiIgnoreCase(combined, needle) >= 0) return true;
                    // The min guards a short first read; after a 3-byte read, only 3 bytes are
                    // carried.
                    overlapSize = Math.min(needle.length - 1, combined.length);
                    if (overlapSize > 0) {
                        System.arraycopy(combined, combined.length - overlapSize, overlap, 0, overlapSize);
                    }
                }
            } finally {
                input.close();
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Brute-force scan returning the first match offset, or -1. Case folding adds 32 only to bytes
     * A–Z; every other byte, including values above 127 read through & 0xFF, must match exactly.
     */
    private static int indexOfAsciiIgnoreCase(byte[] data, byte[] needle) {
        if (needle.length == 0 || data.length < needle.length) return -1;
        for (int i = 0; i <= data.length - needle.length; i++) {
            boolean match = true;
            for (int j = 0; j < needle.length; j++) {
                int left = data[i + j] & 0xFF;
                int right = needle[j] & 0xFF;
                if (left >= 'A' && left <= 'Z') left += 32;
                if (right >= 'A' && right <= 'Z') right += 32;
                if (left != right) {
                    match = false;
                    break;
                }
            }
            if (match) return i;
        }
        return -1;
    }

    /**
     * Null becomes "". Otherwise, after trimming and lowercasing, only 0-9 and a-f survive; for
     * example, "  AB:cd-12 " becomes "abcd12".
     */
    private static String sanitizeHex(String expectedHex) {
        if (expectedHex == null) return "";
        String input = expectedHex.trim().toLowerCase(Locale.US);
        StringBuilder out = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f')) {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Streams the file in 8192-byte chunks and returns 64 lowercase hex characters. Any failure,
     * including an unavailable SHA-256 provider, returns "".
     */
    private static String sha256FileHex(String filePath) {
        try {
            FileInputStream input = new FileInputStream(filePath);
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
                byte[] hash = digest.digest();
                StringBuilder out = new StringBuilder(hash.length * 2);
                for (byte b : hash) {
                    out.append(String.format(Locale.US, "%02x", b));
                }
                return out.toString();
            } finally {
                // Closes the stream on both the success and the exception path.
                input.close();
            }
        } catch (Throwable ignored) {
            return "";
        }
    }
}
