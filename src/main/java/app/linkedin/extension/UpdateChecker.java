/*
 * Decides, off the main thread, whether a newer patches release affects the running app. check
 * fetches the raw changelog and walks the version headings that are newer than
 * Settings.patchesVersion(). Under those headings it looks for bullets that name one of the app
 * names derived from the package name. If the changelog cannot be used, it asks the GitHub
 * releases API for the latest tag and compares that numerically instead. Either way the Status and
 * version string are posted back to the main thread through the Callback.
 */
package app.linkedin.extension;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.loki.extension.LokiLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * "Is there a newer patches release than the one whose patches are applied to this build,
 * and does it touch this app?"
 *
 * <p>Reads CHANGELOG.md and looks for entries newer than the applied version that name this
 * app. When the changelog cannot be read, falls back to the latest release's tag.
 */
final class UpdateChecker {
    /**
     * Only static members are used, so no instances are made.
     */
    private UpdateChecker() {
    }

    /** owner/repo on GitHub. */
    static final String REPO = "example-owner/example-repo";

    /**
     * check picks the result from the changelog's Changes when it has them, and from
     * Reply.status() only when the changelog fallback runs.
     */
    enum Status {
        /** A newer entry or release carries patches for this app. */
        UPDATE_AVAILABLE,
        /** Nothing after what is applied touches this app, and no release has tagged past it. */
        UP_TO_DATE,
        /** No release or version entry was found. */
        NO_RELEASE,
        /** Could not reach GitHub. */
        FAILED
    }

    /**
     * latest is the newest changelog version or the release tag with any leading "v" removed; it
     * is null for FAILED and for a release lookup that found nothing.
     */
    interface Callback {
        /** Runs on the main thread. */
        void onResult(Status status, String latest);
    }

    /**
     * This fallback endpoint reports 404 when the repository has no release, and askGitHub maps
     * that to NO_RELEASE rather than FAILED.
     */
    private static final String LATEST_RELEASE_URL =
            "https://api.github.com/repos/" + REPO + "/releases/latest";

    /** The CHANGELOG.md at main's tip, fetched raw. */
    private static final String CHANGELOG_URL =
            "https://raw.githubusercontent.com/" + REPO + "/main/CHANGELOG.md";

    /** Accept type for GitHub's REST API. */
    private static final String GITHUB_JSON_TYPE = "application/vnd.github+json";

    /**
     * The connect and read timeouts are set separately, so one slow request can take longer than
     * this, and a check may make two requests in a row.
     */
    private static final int TIMEOUT_MS = 8000;
    private static final String THREAD_NAME = "LokiUpdateCheck";

    /** CHANGELOG headings: {@code ## [0.1.141]} and the bare {@code ## 0.1.41}. */
    private static final Pattern VERSION_HEADING =
            Pattern.compile("^##\\s+\\[?v?(\\d+\\.\\d+\\.\\d+[^\\]\\s]*)");

    /** A release-entry scope bullet: {@code - **Truecaller:** ...}. */
    private static final Pattern SCOPED_BULLET = Pattern.compile("^[*+-] \\*\\*(.+?):\\*\\*");

    static void check(Callback callback) {
        // The Handler is bound to the main looper here so the result reaches the callback on the
        // main thread, whatever thread calls check.
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Changes changes = readChangelog();
            final Status status;
            final String latest;
            if (changes != null) {
                latest = changes.latest;
                status = changes.latest == null ? Status.NO_RELEASE
                        : changes.forThisApp ? Status.UPDATE_AVAILABLE : Status.UP_TO_DATE;
            } else {
                // The changelog could not be read: fall back to the latest release.
                Reply latestRelease = askGitHub();
                // The tag is null whenever the release lookup fails or finds nothing, so the
                // callback gets null alongside FAILED or NO_RELEASE.
                latest = latestRelease.tag;
                status = latestRelease.status();
            }
            main.post(() -> callback.onResult(status, latest));
        }, THREAD_NAME).start();
    }

    /**
     * Reads the CHANGELOG and answers both questions at once.
     *
     * @return {@code null} when it could not be read, which is the caller's cue to fall back
     *     to the latest release; otherwise the newest entry and whether anything inside this
     *     app's scopes lies after what is applied.
     */
    private static Changes readChangelog() {
        HttpURLConnection connection = null;
        try {
            List<String> appNames = appNames();
            // Without a name there is nothing to match bullets against, so a changelog scan could
            // never report an update for this app.
            if (appNames.isEmpty()) return null; // no way to scope anything -> fall back

            connection = (HttpURLConnection) new URL(CHANGELOG_URL).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any non-200 answer, redirects included, counts as unreadable and leads to the
            // release-tag fallback.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            final String text;
            try (InputStream body = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // read returns -1 at end of stream, which stops the loop; the buffer is never
                // empty, so a 0 return does not occur.
                for (int n; (n = body.read(buf)) > 0; ) out.write(buf, 0, n);
                text = out.toString(StandardCharsets.UTF_8.name());
            }
            return changesFor(text, Settings.patchesVersion(), appNames);
        } catch (Throwable t) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Walks the newest entries down to the applied version and asks whether any of their
     * bullets is for this app.
     */
    static Changes changesFor(String changelog, String applied, List<String> appNames) {
        String latest = null;
        boolean forThisApp = false;
        boolean reachedApplied = false;
        // The scan stops at the first heading that is not newer than the applied version. Bullets
        // are examined only between the top of the file and that heading.
        for (String raw : changelog.split("\n")) {
            String line = raw.trim();
            Matcher heading = VERSION_HEADING.matcher(line);
            if (heading.find()) {
                String version = heading.group(1);
                // The first heading is recorded even when it is not newer. For example, a top
                // entry equal to the applied version yields latest set and forThisApp false, which
                // means UP_TO_DATE.
                if (latest == null) latest = version;
                // Walk down to what is applied, and no further.
                reachedApplied = isNewer(version, applied);
                if (!reachedApplied) break;
                continue;
            }
            // The && terms bind tighter than ||, so a line is skipped when it is outside a newer
            // section, when a match was already found, or when it is not a "-", "*" or "+" bullet.
            if (!reachedApplied || forThisApp || !line.startsWith("- ")
                    && !line.startsWith("* ") && !line.startsWith("+ ")) {
                continue;
            }
            // A bullet opened by a bold scope ("- **Truecaller:** ...") is scoped by it.
            // A bullet without one is scoped by whichever app it names.
            Matcher scoped = SCOPED_BULLET.matcher(line);
            if (scoped.find()) {
                // Both sides are compacted, so "**My App:**" matches the name "my-app" and
                // differences of case and punctuation do not matter.
                String scope = compact(scoped.group(1));
                for (String name : appNames) {
                    if (compact(name).equals(scope)) forThisApp = true;
                }
            } else {
                for (String name : appNames) {
                    // In an unscoped bullet, a name only has to appear as a whole word anywhere in
                    // the line.
                    if (mentions(line, name)) forThisApp = true;
                }
            }
        }
        return new Changes(latest, forThisApp);
    }

    /** What the changelog holds, once pared down to what this install can do with it. */
    static final class Changes {
        /** Newest version entry in the changelog, or null. */
        final String latest;
        /** Something after the applied release has patches for an app this package is. */
        final boolean forThisApp;

        Changes(String latest, boolean forThisApp) {
            this.latest = latest;
            this.forThisApp = forThisApp;
        }
    }

    /** The names this install's app goes by in changelog entries. */
    private static List<String> appNames() {
        List<String> names = new ArrayList<>();
        Context context = LokiLog.application();
        if (context == null) return names;
        // Lower-casing with Locale.ROOT keeps the contains and startsWith checks from depending on
        // the device locale. One package can collect several names.
        String pkg = context.getPackageName().toLowerCase(Locale.ROOT);
        if (pkg.contains("linkedin")) names.add("LinkedIn");
        if (pkg.contains("splitwise")) names.add("Splitwise");
        if (pkg.contains("truecaller")) names.add("Truecaller");
        if (pkg.contains("docscanner")) names.add("Doc Scanner");
        if (pkg.contains("apps.photos")) names.add("Google Photos");
        if (pkg.contains("mxtech")) names.add("MX Player");
        if (pkg.contains("dinglisch")) names.add("Tasker");
        if (pkg.startsWith("idm.internet")) names.add("1DM");
        if (pkg.startsWith("com.dv.adm")) names.add("ADM");
        if (pkg.startsWith("com.metalsoft.trackchecker")) names.add("TrackChecker");
        return names;
    }

    /**
     * Keeps only letters and digits, lower-cased, for example "My App!" becomes "myapp".
     */
    private static String compact(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (Character.isLetterOrDigit(c)) out.append(Character.toLowerCase(c));
        }
        return out.toString();
    }

    /** Whether {@code line} names {@code name} as a whole word, ignoring case. */
    private static boolean mentions(String line, String name) {
        // The lookarounds reject a letter or digit on either side, so "Foo" matches in "fixes
        // Foo." but not in "Foobar". Pattern.quote keeps any regex characters in the name literal.
        Pattern p = Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(name)
                + "(?![\\p{L}\\p{N}])", Pattern.CASE_INSENSITIVE);
        return p.matcher(line).find();
    }

    /** The fallback: the newest release GitHub has tagged. */
    private static Reply askGitHub() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(LATEST_RELEASE_URL).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", GITHUB_JSON_TYPE);
            int code = connection.getResponseCode();
            // A 404 means GitHub answered but has no latest release, so it counts as reached with
            // no tag.
            if (code == HttpURLConnection.HTTP_NOT_FOUND) return new Reply(true, null);
            if (code != HttpURLConnection.HTTP_OK) return new Reply(false, null);
            try (InputStream body = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = body.read(buf)) > 0; ) out.write(buf, 0, n);
                String tag = new JSONObject(out.toString(StandardCharsets.UTF_8.name()))
                        .optString("tag_name", "");
                // A release without a tag_name is treated like an unreachable server, which gives
                // FAILED rather than NO_RELEASE.
                if (tag.isEmpty()) return new Reply(false, null);
                // Only one leading "v" is stripped, so "v1.2.3" compares as "1.2.3".
                return new Reply(true, tag.startsWith("v") ? tag.substring(1) : tag);
            }
        } catch (Throwable t) {
            return new Reply(false, null);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** The answer the fallback can give: whether GitHub was reached, and the latest tag. */
    private static final class Reply {
        final boolean reached;
        final String tag;

        Reply(boolean reached, String tag) {
            this.reached = reached;
            this.tag = tag;
        }

        /**
         * FAILED takes precedence over NO_RELEASE, and NO_RELEASE over the version comparison.
         */
        Status status() {
            if (!reached) return Status.FAILED;
            if (tag == null) return Status.NO_RELEASE;
            return isNewer(tag, Settings.patchesVersion())
                    ? Status.UPDATE_AVAILABLE : Status.UP_TO_DATE;
        }
    }

    /** Numeric major.minor.patch compare; returns false if either side is unparseable. */
    static boolean isNewer(String candidate, String current) {
        int[] c = triple(candidate);
        int[] cur = triple(current);
        if (c == null || cur == null) return false;
        for (int i = 0; i < 3; i++) {
            // The first differing component decides, so "1.10.0" beats "1.9.5" because the
            // comparison is numeric, not by string.
            if (c[i] != cur[i]) return c[i] > cur[i];
        }
        // Same numeric version: a plain release outranks its prerelease.
        return current.contains("-") && !candidate.contains("-");
    }

    private static int[] triple(String version) {
        if (version == null) return null;
        int dash = version.indexOf('-');
        // Everything after the first dash is dropped, so "1.2.3-beta.4" parses as [1, 2, 3].
        String core = dash >= 0 ? version.substring(0, dash) : version;
        String[] parts = core.split("\\.");
        // At least three dotted parts are required. "1.2" gives null, which makes isNewer return
        // false.
        if (parts.length <= 2) return null;
        try {
            return new int[]{
                    Integer.parseInt(parts[0]),
                    Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2])
            };
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
