/*
 * Rewrites copied text so that every http or https link in it loses tracking parameters, using
 * per-site regex rules from a JSON list. primaryClip and onClip both run the same checks (one
 * item, not sensitive, within size, contains a link) and hand the text to clean, which sends each
 * link through cleanLink and dropFields. The rules live in the shared volatile providers list:
 * rules() loads it lazily from a downloaded copy or the bundled asset, and update() swaps in a
 * verified new download at most once a day. start() must run once to register the clipboard
 * listener and launch that update. Every regex match runs against a Budget wrapper, so a rule that
 * runs too long is skipped instead of stalling.
 */
package app.loki.extension;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Cleans tracking parameters out of links copied in Gboard. */
public final class GboardLinks {

    /**
     * Keys passed to LokiSwitches.imo with a default of true: SWITCH gates all cleaning, UPDATE
     * gates the daily rule download.
     */
    public static final String SWITCH = "gboard_clean_links";
    public static final String UPDATE = "gboard_clean_links_update";

    /**
     * rules() prefers CACHE, the last download that passed its hash check in the app's files
     * directory, over the bundled ASSET.
     */
    private static final String ASSET = "loki/clearurls.json";
    private static final String CACHE = "loki_clearurls.json";
    private static final String RULES_URL = "https://rules2.clearurls.xyz/data.minify.json";
    private static final String HASH_URL = "https://rules2.clearurls.xyz/rules.minify.hash";
    /**
     * CHECKED_KEY stores when a check last completed, and HASH_KEY stores the lowercase SHA-256
     * hex of the rules now in CACHE.
     */
    private static final String CHECKED_KEY = "gboard_clean_links_checked";
    private static final String HASH_KEY = "gboard_clean_links_hash";
    /**
     * Clips longer than 20,000 characters are left untouched, which bounds the regex work per
     * copy.
     */
    private static final int MAX_CLIP = 20000;
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /**
     * 50,000,000 ns, so each single regex match gets 50 ms before Budget aborts it.
     */
    private static final long RULE_BUDGET_NS = 50_000_000L;

    /**
     * A link runs from the scheme up to the first whitespace, angle bracket, quote or backtick, so
     * trailing punctuation is still included and clean() trims it.
     */
    private static final Pattern LINK = Pattern.compile("https?://[^\\s<>\"'`]+", Pattern.CASE_INSENSITIVE);

    /**
     * Null until rules() loads it, and replaced as a whole by update(), so readers copy the
     * reference once and use that snapshot.
     */
    private static volatile List<Provider> providers;
    /**
     * The text this class last wrote to the clipboard, so onClip can ignore the change event its
     * own write causes.
     */
    private static volatile String lastCleaned;
    private static volatile boolean started;

    private GboardLinks() {}

    /** Returns the primary clip, with its link cleaned when the switch is on. */
    public static ClipData primaryClip(ClipboardManager clipboard) {
        ClipData clip = clipboard.getPrimaryClip();
        try {
            // Clips with more than one item are returned as they are, and so is everything when
            // the switch is off.
            if (clip == null || clip.getItemCount() != 1 || !LokiSwitches.imo(SWITCH, true)) {
                return clip;
            }
            ClipDescription description = clip.getDescription();
            if (sensitive(description)) return clip;
            CharSequence text = clip.getItemAt(0).getText();
            if (text == null || text.length() == 0 || text.length() > MAX_CLIP
                    || !LINK.matcher(text).find()) {
                return clip;
            }
            Context context = LokiLog.application();
            // Without an application context the rules cannot be loaded, so the clip passes
            // through.
            if (context == null) return clip;
            String original = text.toString();
            String cleaned = clean(context, original);
            // No link changed, so the caller gets the very same ClipData object.
            if (cleaned.equals(original)) return clip;
            // The cleaned copy is only handed back to the caller as plain text with the old label.
            // Unlike onClip, this does not write to the system clipboard.
            ClipData replacement = new ClipData(
                    new ClipDescription(description == null ? null : description.getLabel(),
                            new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}),
                    new ClipData.Item(cleaned));
            return replacement;
        } catch (Throwable error) {
            // Any failure falls back to the original clip, so reading the clipboard never breaks
            // because of cleaning.
            LokiLog.error(null, "Gboard link cleaning failed", error);
            return clip;
        }
    }

    /**
     * Returns the input unchanged when no rules are loaded or the text is null. Otherwise it
     * rebuilds the text from the gaps between links plus each cleaned link.
     */
    public static String clean(Context context, String text) {
        List<Provider> rules = rules(context);
        if (rules.isEmpty() || text == null) return text;
        Matcher matcher = LINK.matcher(text);
        StringBuilder out = new StringBuilder();
        boolean changed = false;
        int copied = 0;
        while (matcher.find()) {
            String url = matcher.group();
            int end = url.length();
            while (end > 0 && ".,;:!?)]}".indexOf(url.charAt(end - 1)) >= 0) end--;
            String trailing = url.substring(end);
            String cleaned = cleanLink(rules, url.substring(0, end), 0) + trailing;
            // copied marks the end of the last match, so the text between links is copied
            // verbatim.
            out.append(text, copied, matcher.start()).append(cleaned);
            copied = matcher.end();
            if (!cleaned.equals(url)) changed = true;
        }
        // When nothing changed, the original String instance is returned, and callers compare it
        // with equals.
        return changed ? out.append(text.substring(copied)).toString() : text;
    }

    /**
     * Applies every provider whose url pattern finds a match and that no exception pattern
     * matches, in list order. Each provider's raw and field removals feed into the next provider.
     * depth counts the redirections followed so far.
     */
    private static String cleanLink(List<Provider> providers, String link, int depth) {
        String current = link;
        for (Provider provider : providers) {
            if (!finds(provider.url, current)) continue;
            boolean exempt = false;
            for (Pattern pattern : provider.exceptions) {
                if (finds(pattern, current)) {
                    exempt = true;
                    break;
                }
            }
            if (exempt) continue;
            for (Pattern pattern : provider.redirections) {
                try {
                    Matcher matcher = match(pattern, current);
                    // At most three nested redirections are followed, because depth must stay
                    // below 3, so chained redirect links cannot recurse without end.
                    if (matcher.find() && matcher.groupCount() >= 1 && matcher.group(1) != null
                            && depth < 3) {
                        String target = Uri.decode(matcher.group(1));
                        if (target.startsWith("http://") || target.startsWith("https://")) {
                            // The target is cleaned from the first provider again, and the rest of
                            // the current link's processing is dropped.
                            return cleanLink(providers, target, depth + 1);
                        }
                    }
                } catch (IllegalStateException overBudget) {
                    // A redirection that takes too long to match is skipped
                }
            }
            for (Pattern pattern : provider.raw) {
                try {
                    // Raw rules are not anchored, so replaceAll removes every occurrence anywhere
                    // in the link, including the path.
                    current = match(pattern, current).replaceAll("");
                } catch (IllegalStateException overBudget) {
                    // A raw rule that takes too long is skipped
                }
            }
            current = dropFields(current, provider.fields);
        }
        return current;
    }

    private static String dropFields(String link, List<Pattern> fields) {
        if (fields.isEmpty()) return link;
        int hash = link.indexOf('#');
        String fragment = hash >= 0 ? link.substring(hash + 1) : null;
        String base = hash >= 0 ? link.substring(0, hash) : link;
        int question = base.indexOf('?');
        String query = question >= 0 ? base.substring(question + 1) : null;
        base = question >= 0 ? base.substring(0, question) : base;
        String cleanQuery = query == null ? null : keep(query, fields);
        // A fragment is only treated as a parameter list when it contains '='.
        String cleanFragment = fragment != null && fragment.contains("=")
                ? keep(fragment, fields) : fragment;
        StringBuilder out = new StringBuilder(base);
        if (cleanQuery != null && !cleanQuery.isEmpty()) out.append('?').append(cleanQuery);
        if (cleanFragment != null && !cleanFragment.isEmpty()) out.append('#').append(cleanFragment);
        return out.toString();
    }

    /**
     * Names are URL-decoded before matching, but kept pairs are appended exactly as written, so
     * their encoding is preserved. Empty pairs, as in "a=1&&b=2", are dropped.
     */
    private static String keep(String query, List<Pattern> fields) {
        StringBuilder out = new StringBuilder();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int equals = pair.indexOf('=');
            String name = Uri.decode(equals >= 0 ? pair.substring(0, equals) : pair);
            boolean remove = false;
            for (Pattern field : fields) {
                try {
                    // matches() needs the whole decoded name to fit the pattern, which the ^ and $
                    // added by parse also enforce.
                    if (match(field, name).matches()) {
                        remove = true;
                        break;
                    }
                } catch (IllegalStateException overBudget) {
                    // Left in place
                }
            }
            if (!remove) {
                if (out.length() > 0) out.append('&');
                out.append(pair);
            }
        }
        return out.toString();
    }

    /**
     * Used for the provider and exception tests. A timeout counts as no match, which skips that
     * provider or ignores that exception.
     */
    private static boolean finds(Pattern pattern, String text) {
        try {
            return match(pattern, text).find();
        } catch (IllegalStateException overBudget) {
            // An over-budget match is treated as no match, which skips the risky rule
            return false;
        }
    }

    /**
     * Each call starts a new 50 ms deadline, so the budget applies to one match and not to a whole
     * link.
     */
    private static Matcher match(Pattern pattern, String text) {
        return pattern.matcher(new Budget(text, System.nanoTime() + RULE_BUDGET_NS));
    }

    /**
     * started is set only after a context is available, so a call made too early can be repeated
     * later.
     */
    public static void start() {
        try {
            if (started) return;
            Context context = LokiLog.application();
            if (context == null) return;
            started = true;
            // The listener is registered from the main looper, and the rule download runs on its
            // own thread so network work stays off the caller.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    ClipboardManager clipboard =
                            (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard == null) return;
                    clipboard.addPrimaryClipChangedListener(() -> onClip(context, clipboard));
                } catch (Throwable error) {
                    LokiLog.error(null, "Gboard link cleaning could not start", error);
                }
            });
            new Thread(() -> update(context), "loki-link-rules").start();
        } catch (Throwable error) {
            LokiLog.error(null, "Gboard link cleaning could not start", error);
        }
    }

    /**
     * Repeats the primaryClip checks on each clipboard change, then cleans on a worker thread and
     * writes the result back as the new primary clip.
     */
    private static void onClip(Context context, ClipboardManager clipboard) {
        try {
            if (!LokiSwitches.imo(SWITCH, true)) return;
            ClipData clip = clipboard.getPrimaryClip();
            if (clip == null || clip.getItemCount() != 1) return;
            ClipDescription description = clip.getDescription();
            if (sensitive(description)) return;
            CharSequence text = clip.getItemAt(0).getText();
            if (text == null || text.length() == 0 || text.length() > MAX_CLIP) return;
            String original = text.toString();
            // The write below fires this listener again. Matching lastCleaned stops that second
            // event from starting another clean.
            if (original.equals(lastCleaned)) return;
            if (!LINK.matcher(original).find()) return;
            new Thread(() -> {
                try {
                    String cleaned = clean(context, original);
                    if (cleaned.equals(original)) return;
                    lastCleaned = cleaned;
                    ClipData fresh = ClipData.newPlainText(
                            description == null ? null : description.getLabel(), cleaned);
                    clipboard.setPrimaryClip(fresh);
                    LokiLog.debug("gboard links: cleaned a copied link");
                    // The cleaned text is already on the clipboard, so the uncleaned original is
                    // removed from the clip history.
                    forgetOriginal(context, original);
                } catch (Throwable error) {
                    LokiLog.error(null, "Gboard link cleaning failed", error);
                }
            }, "loki-link-clean").start();
        } catch (Throwable error) {
            LokiLog.error(null, "Gboard link cleaning failed", error);
        }
    }

    /**
     * Clips marked sensitive or marked as coming from a remote device are never touched. A missing
     * description or missing extras counts as not sensitive.
     */
    private static boolean sensitive(ClipDescription description) {
        if (description == null) return false;
        PersistableBundle extras = description.getExtras();
        return extras != null && (extras.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE, false)
                || extras.getBoolean(ClipDescription.EXTRA_IS_REMOTE_DEVICE, false));
    }

    /**
     * Deletes history rows in this package's clipboard_content provider whose text equals the
     * original and whose item_type has bit 1 clear.
     */
    private static void forgetOriginal(Context context, String original) {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable purge = () -> new Thread(() -> {
            try {
                Uri uri = new Uri.Builder()
                        .scheme("content")
                        .authority(context.getPackageName() + ".clipboard_content")
                        .appendPath("clips")
                        .build();
                context.getContentResolver().delete(
                        uri, "text = ? AND (item_type & 1) = 0", new String[]{original});
            } catch (Throwable error) {
                LokiLog.error(null, "Gboard link cleaning: could not tidy the clip history", error);
            }
        }, "loki-link-history").start();
        // The same purge runs twice, at 1.5 s and at 6 s. Each run only starts a thread from the
        // main looper, so the provider call stays off the main thread.
        handler.postDelayed(purge, 1500);
        handler.postDelayed(purge, 6000);
    }

    /**
     * Runs at most once per day. It fetches the small hash file first and downloads the full rules
     * only when that hash differs from the one stored.
     */
    private static void update(Context context) {
        try {
            if (!LokiSwitches.imo(UPDATE, true)) return;
            SharedPreferences prefs = LokiPrefs.store(context);
            long now = System.currentTimeMillis();
            // A CHECKED_KEY of 0, as on a first run, always passes this gate.
            if (now - prefs.getLong(CHECKED_KEY, 0) < DAY_MS) return;

            byte[] hashBody = fetch(HASH_URL, 1024);
            String hash = new String(hashBody, StandardCharsets.UTF_8).trim().toLowerCase(Locale.ROOT);
            // The fingerprint must be exactly 64 lowercase hex characters, the same form sha256()
            // produces, before it is trusted for comparison.
            if (!hash.matches("[0-9a-f]{64}")) throw new IllegalStateException("unexpected fingerprint");
            if (hash.equals(prefs.getString(HASH_KEY, ""))) {
                prefs.edit().putLong(CHECKED_KEY, now).apply();
                return;
            }

            byte[] body = fetch(RULES_URL, 2 * 1024 * 1024);
            // The download is used only if its SHA-256 equals the fetched fingerprint. It must
            // also parse with at least ten sites before anything is saved.
            if (!hash.equals(sha256(body)))
                throw new IllegalStateException("rules do not match their fingerprint");
            List<Provider> parsed = parse(new String(body, StandardCharsets.UTF_8));

            File file = new File(context.getFilesDir(), CACHE);
            File temp = new File(context.getFilesDir(), CACHE + ".new");
            // Writing to a temporary file and then renaming it means an interrupted write never
            // replaces a good cached copy.
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(body);
            }
            if (!temp.renameTo(file)) throw new IllegalStateException("could not save the rules");
            // The new list goes live only after the file is saved, so memory and disk hold the
            // same rules.
            providers = parsed;
            prefs.edit().putString(HASH_KEY, hash).apply();
            LokiLog.debug("gboard links: rules updated, " + parsed.size() + " sites");
            prefs.edit().putLong(CHECKED_KEY, now).apply();
        } catch (Throwable error) {
            // On failure CHECKED_KEY stays as it was, so the next start() tries again rather than
            // waiting a day.
            LokiLog.debug("gboard links: rule update skipped (" + error.getMessage() + ")");
        }
    }

    /**
     * A download is limited to 15 s for connecting and 15 s per read, and must return HTTP 200. It
     * fails once the body passes maxBytes: 1024 for the hash and 2 MiB for the rules.
     */
    private static byte[] fetch(String address, int maxBytes) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setInstanceFollowRedirects(true);
        try {
            if (connection.getResponseCode() != 200)
                throw new IllegalStateException("HTTP " + connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    out.write(chunk, 0, read);
                    // The size is checked after each chunk, so no more than maxBytes plus one
                    // 8192-byte chunk is ever buffered.
                    if (out.size() > maxBytes) throw new IllegalStateException("file too large");
                }
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Produces lowercase two-digit hex per byte, 64 characters in all, to compare directly with
     * the fetched fingerprint.
     */
    private static String sha256(byte[] body) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(body))
            hex.append(String.format(Locale.ROOT, "%02x", b));
        return hex.toString();
    }

    /**
     * Double-checked lazy load: the volatile read serves the fast path, and the class lock makes
     * sure only one thread parses the rules.
     */
    private static List<Provider> rules(Context context) {
        List<Provider> cached = providers;
        if (cached != null) return cached;
        synchronized (GboardLinks.class) {
            if (providers != null) return providers;
            try {
                File local = new File(context.getFilesDir(), CACHE);
                // The downloaded copy wins when present. If it fails to read or parse, the bundled
                // asset is used instead.
                if (local.isFile()) providers = parse(read(new FileInputStream(local)));
            } catch (Throwable error) {
                LokiLog.error(null, "Gboard link rules: the downloaded copy did not load, using the built-in one", error);
            }
            if (providers == null) {
                try {
                    providers = parse(read(context.getAssets().open(ASSET)));
                } catch (Throwable error) {
                    LokiLog.error(null, "Gboard link rules: the built-in copy did not load", error);
                    // If both sources fail, the list is empty but not null. clean() then returns
                    // text unchanged, and loading is not tried again.
                    providers = new ArrayList<>();
                }
            }
            return providers;
        }
    }

    /**
     * Turns each site under "providers" into a Provider with case-insensitive patterns. Sites
     * marked completeProvider are skipped.
     */
    static List<Provider> parse(String json) throws Exception {
        JSONObject sites = new JSONObject(json).getJSONObject("providers");
        List<Provider> out = new ArrayList<>();
        Iterator<String> names = sites.keys();
        while (names.hasNext()) {
            JSONObject site = sites.getJSONObject(names.next());
            if (site.optBoolean("completeProvider", false)) continue;
            try {
                Provider provider = new Provider();
                provider.url = Pattern.compile(site.getString("urlPattern"), Pattern.CASE_INSENSITIVE);
                add(provider.exceptions, site.optJSONArray("exceptions"), "", "");
                add(provider.redirections, site.optJSONArray("redirections"), "", "");
                // Raw rules are not anchored
                add(provider.raw, site.optJSONArray("rawRules"), "", "");
                // Field rules are anchored with ^ and $ so that a rule matches only a whole
                // parameter name, never part of one.
                add(provider.fields, site.optJSONArray("rules"), "^", "$");
                out.add(provider);
            } catch (Exception skipped) {
                // A site with a bad rule is skipped; the rest of the list still loads
            }
        }
        // A list with fewer than ten usable sites is rejected as a whole, which makes update()
        // keep its old rules and rules() fall back to the asset.
        if (out.size() < 10) throw new IllegalStateException("only " + out.size() + " sites in the rules");
        return out;
    }

    /**
     * A missing array adds nothing. A pattern that fails to compile throws, and parse then drops
     * that whole site.
     */
    private static void add(List<Pattern> into, JSONArray rules, String lead, String tail) throws Exception {
        if (rules == null) return;
        for (int i = 0; i < rules.length(); i++) {
            into.add(Pattern.compile(lead + rules.getString(i) + tail, Pattern.CASE_INSENSITIVE));
        }
    }

    /**
     * Reads the whole stream as UTF-8 and always closes it, including the FileInputStream and the
     * asset stream passed in by rules().
     */
    private static String read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = stream.read(chunk)) != -1) out.write(chunk, 0, read);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Wraps the text a Matcher reads so that any character access after the deadline throws
     * IllegalStateException. This stops a runaway regex partway through a match.
     */
    private static final class Budget implements CharSequence {
        private final CharSequence text;
        private final long deadline;

        Budget(CharSequence text, long deadline) {
            this.text = text;
            this.deadline = deadline;
        }

        @Override
        public char charAt(int index) {
            if (System.nanoTime() > deadline) throw new IllegalStateException("rule took too long");
            return text.charAt(index);
        }

        @Override
        public int length() {
            return text.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // Subsequences keep the same deadline, so matching inside a slice cannot reset the
            // budget.
            return new Budget(text.subSequence(start, end), deadline);
        }

        @Override
        public String toString() {
            return text.toString();
        }
    }

    /**
     * One site's rules: url chooses the links it applies to, exceptions exempt links, redirections
     * unwrap targets, raw strips text, and fields name parameters to drop.
     */
    private static final class Provider {
        Pattern url;
        final List<Pattern> exceptions = new ArrayList<>();
        final List<Pattern> redirections = new ArrayList<>();
        final List<Pattern> raw = new ArrayList<>();
        final List<Pattern> fields = new ArrayList<>();
    }
}
