/*
 * Adds opt-in behaviour to the host chat app, each part gated by a switch read through on().
 * settingsSection and row build a Loki Patches settings entry by reflection, with its icon
 * allocated through Unsafe, and settingsAction recognises that entry's click and opens
 * MenuActivity. setClip sends single-item clips through fromHtml or plain to turn HTML or markdown
 * into plain text. tele rewrites telemetry hosts in URLs, temporary and temporaryMask force
 * temporary chats, and browser strips Custom Tabs extras from intents. The row action is cached in
 * rowAction per class loader, and every hook catches failures and logs them through LokiLog.
 */
package app.loki.extension;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The opt-in ChatGPT features: plain-text copy, telemetry redirecting,
 * temporary chat, the external browser, and the Loki Patches row on the
 * settings screen.
 */
public final class ChatGPTExtras {

    /** Compose resource path of the puzzle-piece icon of the Loki Patches row. */
    private static final String PUZZLE_FILE =
            "composeResources/com.openai.kmp.platform.design.resources/drawable/loki_puzzle_24.xml";

    /**
     * Adds the Loki Patches card to the settings list, as its own section.
     */
    public static void settingsSection(List<Object> actions) {
        // Any failure in the reflective lookups or constructors is caught below and only logged,
        // and the list is left as it was.
        try {
            // Classes are resolved through the list's own loader, so the section class found here
            // compares by identity with the items already in the list.
            ClassLoader loader = actions.getClass().getClassLoader();
            Class<?> sectionClazz = ChatGPTNames.cls("section", false, loader);
            // insert right after the account section, or at the top
            int anchor = 0;
            // Every section is scanned. An entry already holding SECTION_KEY stops the work, so
            // repeated calls add the card only once; otherwise anchor ends one past the last
            // account_section, e.g. that section at index 2 gives anchor 3, and it stays 0 when
            // none matches.
            for (int i = 0; i < actions.size(); i++) {
                Object value = actions.get(i);
                if (value == null || value.getClass() != sectionClazz) continue;
                String key = keyOf(value);
                if (SECTION_KEY.equals(key)) return; // already added
                if ("account_section".equals(key)) anchor = i + 1;
            }
            // row returns null when the title string resource is missing, and then no section is
            // added.
            Object row = row(loader);
            if (row == null) return;
            // The row list comes from a factory method resolved by name and receives the one row
            // before the section is built around it.
            Object rows = ChatGPTNames.cls("emptyList", true, loader)
                    .getMethod(ChatGPTNames.get("emptyListMethod")).invoke(null);
            ((List<Object>) rows).add(row);
            // The section is built with SECTION_KEY, two null Integer arguments and the row list,
            // and is inserted at anchor, so later items shift down by one.
            actions.add(anchor, sectionClazz
                    .getConstructor(String.class, Integer.class, Integer.class, ChatGPTNames.cls("list", false, loader))
                    .newInstance(SECTION_KEY, null, null, rows));
            LokiLog.debug("chatgpt settings card added at " + anchor);
        } catch (Throwable t) {
            LokiLog.note("ChatGPT settings section: " + t);
        }
    }

    /** The first non-null String field of an item, used as its key. */
    private static String keyOf(Object item) {
        if (item == null) return null;
        // Walks the item's class and then each superclass, so a String field declared on the class
        // itself is found before an inherited one. Fields that cannot be read are skipped, and
        // null comes back when no String field holds a value.
        for (Class<?> c = item.getClass(); c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() != String.class) continue;
                try {
                    f.setAccessible(true);
                    Object s = f.get(item);
                    if (s instanceof String) return (String) s;
                } catch (Throwable ignore) {}
            }
        return null;
    }

    private static final String ROW_KEY = "loki_patches";
    private static final String SECTION_KEY = "loki_patches_section";
    private static final String ROW_URL = "loki://patches";

    /**
     * Action object handed to the row, reused across calls while it belongs to the same class
     * loader; volatile, so a value written on one thread is seen by the others.
     */
    private static volatile Object rowAction;

    /**
     * Handler behind the proxy made when the action type is an interface; settingsAction
     * recognises the row's click by finding this handler on the proxy.
     */
    private static final class RowAction implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "toString":
                    return "LokiPatchesRow";
                case "hashCode":
                    // Identity-based hashCode and equals keep the proxy consistent with itself: a
                    // proxy equals only itself.
                    return System.identityHashCode(proxy);
                case "equals":
                    return args != null && args.length == 1 && proxy == args[0];
                default:
                    // Every other interface method gets the zero value of its primitive return
                    // type, or null for reference types, so host calls do nothing and never fail
                    // on unboxing a null result.
                    Class<?> result = method.getReturnType();
                    if (result == boolean.class) return false;
                    if (result == int.class) return 0;
                    if (result == long.class) return 0L;
                    if (result == float.class) return 0f;
                    if (result == double.class) return 0d;
                    if (result == short.class) return (short) 0;
                    if (result == byte.class) return (byte) 0;
                    if (result == char.class) return (char) 0;
                    return null;
            }
        }
    }

    /**
     * The 24dp puzzle-piece icon of the Loki Patches row.
     */
    private static Object puzzleIcon(ClassLoader loader) throws Exception {
        return icon(loader, "drawable:loki_puzzle_24", PUZZLE_FILE);
    }

    /**
     * Builds a ChatGPT compose-resource icon from a drawable key and a resource
     * path. The instances are allocated through Unsafe and filled by reflection.
     */
    static Object icon(ClassLoader loader, String value, String path) throws Exception {
        // holder is resolved before the try, so the fallback below can still search it when
        // allocation fails.
        Class<?> holder = ChatGPTNames.cls("iconHolder", true, loader);
        try {
            // allocateInstance creates objects without running any constructor, so every field the
            // host needs is set by hand afterwards.
            Class<?> unsafeClazz = Class.forName("sun.misc.Unsafe");
            Field theUnsafeField = unsafeClazz.getDeclaredField("theUnsafe");
            theUnsafeField.setAccessible(true);
            Object unsafe = theUnsafeField.get(null);
            Method allocate = unsafeClazz.getMethod("allocateInstance", Class.class);
            Class<?> resourceClazz = ChatGPTNames.cls("resource", true, loader);
            Constructor<?> files = resourceClazz
                    .getConstructor(Set.class, String.class, long.class, long.class);
            // The file entry is built from an empty Set, the given path and -1 for both long
            // arguments.
            Object raws = files.newInstance(Collections.emptySet(), path, -1L, -1L);
            Class<?> drawableClazz = ChatGPTNames.cls("drawable", true, loader);
            Object drawable = allocate.invoke(unsafe, drawableClazz);
            // Fields a and b are declared on the drawable's superclass, so they are looked up
            // there: a receives the drawable key, b a one-element set holding the file entry.
            Field idField = drawableClazz.getSuperclass().getDeclaredField("a");
            idField.setAccessible(true);
            idField.set(drawable, value);
            Field filesField = drawableClazz.getSuperclass().getDeclaredField("b");
            filesField.setAccessible(true);
            filesField.set(drawable, Collections.singleton(raws));
            Class<?> sizedClazz = ChatGPTNames.cls("sized", true, loader);
            // The constructor is looked up with the drawable's class for both its first and third
            // parameters and is called with the drawable, 24f, null and 12.
            Constructor<?> sizedMaker = sizedClazz.getConstructor(
                    drawable.getClass(), float.class, drawable.getClass(), int.class);
            List<Object> sizes = Collections.singletonList(
                    sizedMaker.newInstance(drawable, 24f, null, (int) 12));
            Object resIcon = allocate.invoke(unsafe, holder);
            Class<?> iconClass = holder.getSuperclass();
            // The same one-element size list is stored in both a and b of the holder's superclass,
            // and c is then set to false.
            for (String name : new String[]{"a", "b"}) {
                Field listField = iconClass.getDeclaredField(name);
                listField.setAccessible(true);
                listField.set(resIcon, sizes);
            }
            Field dark = iconClass.getDeclaredField("c");
            dark.setAccessible(true);
            dark.setBoolean(resIcon, false);
            return resIcon;
        } catch (Throwable allocateFailure) {
            LokiLog.note("ChatGPT icon " + value + ": " + allocateFailure);
            // fall back to a static instance of the holder class
            for (Field field : holder.getDeclaredFields())
                if (field.getType() == holder && Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    return field.get(null);
                }
            throw allocateFailure;
        }
    }

    /**
     * Builds the settings row from ROW_KEY, the puzzle icon, the title resource and the action,
     * and returns null when no application context is found or the package lacks the
     * loki_patches_row string.
     */
    private static Object row(ClassLoader loader) throws Exception {
        Class<?> rowClazz = ChatGPTNames.cls("row", false, loader);
        Class<?> iconClazz = ChatGPTNames.cls("icon", false, loader);
        Class<?> actionClazz = ChatGPTNames.cls("action", false, loader);
        Object icon = puzzleIcon(loader);
        Object action = rowAction;
        // A cached action from another class loader is replaced, because its class would not match
        // this loader's actionClazz. An interface type gets a RowAction proxy; a concrete type
        // gets a urlAction carrying ROW_URL, which settingsAction later reads back through urlOf.
        if (action == null || action.getClass().getClassLoader() != loader) {
            action = actionClazz.isInterface()
                    ? Proxy.newProxyInstance(loader, new Class<?>[]{actionClazz}, new RowAction())
                    : ChatGPTNames.cls("urlAction", true, loader)
                    .getConstructor(String.class).newInstance(ROW_URL);
            rowAction = action;
        }
        Context ctx = appContext();
        // getIdentifier returns 0 when no such string exists, and 0 is also used when there is no
        // context, so both cases end in null below.
        int titleRes = ctx == null ? 0
                : ctx.getResources()
                .getIdentifier("loki_patches_row", "string", ctx.getPackageName());
        if (titleRes == 0) return null;
        // The constructor is matched on exact parameter types, boxed Integer as well as primitive
        // int; the trailing arguments are 0, null, null and 192.
        return rowClazz.getConstructor(
                        String.class,
                        iconClazz,
                        int.class,
                        actionClazz,
                        int.class,
                        Integer.class,
                        Integer.class,
                        int.class)
                .newInstance(ROW_KEY, icon, titleRes, action, 0, null, null, 192);
    }

    /**
     * Handles an action fired on the settings screen. True when it was the
     * Loki Patches row's click.
     */
    public static boolean settingsAction(Object action) {
        if (action == null) return false;
        String url;
        // The row's click is recognised in two ways: a proxy carrying a RowAction handler maps
        // straight to ROW_URL, and any other action has its URL read by urlOf.
        if (Proxy.isProxyClass(action.getClass())
                && Proxy.getInvocationHandler(action) instanceof RowAction) {
            url = ROW_URL;
        } else {
            url = urlOf(action);
        }
        if (url == null || !url.startsWith("loki://")) {
            if (url != null) LokiLog.debug("chatgpt settings click "
                    + action.getClass().getName() + " -> " + url);
            return false;
        }
        LokiLog.debug("chatgpt settings row tapped (" + action.getClass().getName() + ")");
        // Open Loki's own screen, from the current activity when there is one.
        Activity activity = ChatGPTExport.currentActivity();
        // A finishing activity is passed over, and so is a launch from the activity that throws;
        // both fall through to the application-context path below.
        if (activity != null && !activity.isFinishing()) {
            try {
                activity.startActivity(new Intent(activity, MenuActivity.class));
                LokiLog.debug("chatgpt settings row: Loki screen opened from "
                        + activity.getClass().getSimpleName());
                return true;
            } catch (Throwable t) {
                LokiLog.note("chatgpt settings row: activity launch failed: " + t);
            }
        }
        // Otherwise start it from the application context as a new task.
        Context ctx = appContext();
        if (ctx == null) {
            LokiLog.note("chatgpt settings row: no context to open the Loki screen");
            return true;
        }
        try {
            Intent screen = new Intent(ctx, MenuActivity.class);
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(screen);
            LokiLog.debug("chatgpt settings row: Loki screen opened from the application");
        } catch (Throwable t) {
            LokiLog.note("chatgpt settings row: launch failed: " + t);
            try {
                // The toast is best effort; a failure to show it is ignored.
                Toast.makeText(ctx, "Loki Patches could not open: "
                        + t.getClass().getSimpleName(), Toast.LENGTH_LONG).show();
            } catch (Throwable ignore) {}
        }
        return true;
    }

    /** An action's URL: its first non-null String field, else its first no-argument String method's result. */
    private static String urlOf(Object action) {
        try {
            Class<?> c = action.getClass();
            // Only fields and methods declared on the action's own class are searched, not
            // inherited ones; the first non-null String in the order reflection returns them is
            // taken, and any reflective failure gives null.
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() != String.class) continue;
                f.setAccessible(true);
                Object s = f.get(action);
                if (s != null) return (String) s;
            }
            // Methods are called only when no String field holds a value, and only those taking no
            // arguments and returning String.
            for (Method m : c.getDeclaredMethods()) {
                if (m.getParameterCount() != 0 || m.getReturnType() != String.class) continue;
                m.setAccessible(true);
                Object s = m.invoke(action);
                if (s != null) return (String) s;
            }
        } catch (Throwable ignore) {}
        return null;
    }

    /**
     * Every feature gate in this class reads its switch through this method.
     */
    public static boolean on(String key) {
        return LokiSwitches.imo(key, true);
    }

    /** True when the caller already asked for a temporary chat or the temporary-chat switch is on. */
    public static boolean temporary(boolean forced) {
        // Example: forced true returns true whatever the switch says; forced false follows the
        // chatgpt_tempchat switch.
        return forced || on("chatgpt_tempchat");
    }

    private static final int FLAG_TEMPORARY = 1 << 10; // 0x400

    /** Clears the temporary flag bit when the temporary-chat switch is on. */
    public static int temporaryMask(int mask) {
        // Example: with the switch on, mask 0x401 becomes 0x001 and 0x001 stays 0x001; with it
        // off, every mask is returned unchanged.
        return on("chatgpt_tempchat") ? mask & ~FLAG_TEMPORARY : mask;
    }

    /**
     * Each pair is a literal substring and its replacement, applied in array order to the whole
     * URL. Longer hosts come before the shorter hosts they contain, so a longer host is rewritten
     * whole before a shorter rule could match part of it.
     */
    private static final String[][] TELEMETRY = {
            {"ingest.sentry.io", "loki.invalid"},
            {"browser-intake-datadoghq.com", "loki.invalid"},
            {"datadoghq.com", "loki.invalid"},
            {"datadoghq.eu", "loki.invalid"},
            {"api.segment.io", "loki.invalid"},
            {"cdn-settings.segment.com", "loki.invalid"},
            {"bzr.openai.com", "loki.invalid"},
            {"android.chat.openai.com/ces/", "loki.invalid/ces/"},
    };

    /** Redirects telemetry endpoints to an unresolvable host. */
    public static String tele(String url) {
        if (url == null || !on("chatgpt_telemetry")) return url;
        // String.replace rewrites every occurrence anywhere in the URL, not only in the host. The
        // replacement lies under the reserved .invalid top-level domain, so the rewritten host
        // cannot resolve; a null URL is returned as null.
        for (String[] rule : TELEMETRY) url = url.replace(rule[0], rule[1]);
        return url;
    }

    /** Whether the given hide switch is on. */
    public static boolean hide(String switchKey) {
        return on(switchKey);
    }

    /**
     * Sets the primary clip; with plain copy on, a single-item clip is
     * replaced by its text with the formatting stripped.
     */
    public static void setClip(ClipboardManager cm, ClipData clip) {
        try {
            // Only single-item clips are rewritten; a null clip, a clip with several items, or the
            // switch turned off passes through unchanged.
            if (on("chatgpt_plaincopy") && clip != null && clip.getItemCount() == 1) {
                ClipData.Item item = clip.getItemAt(0);
                String stripped = null;
                // HTML first; the plain text is used only when the item
                // carries no URI or Intent.
                if (item.getHtmlText() != null) stripped = fromHtml(item.getHtmlText());
                else if (item.getText() != null && item.getUri() == null && item.getIntent() == null)
                    stripped = plain(item.getText().toString());
                // The new clip keeps the old description's label but carries only plain text, so
                // the item's HTML, URI and Intent are dropped.
                if (stripped != null) {
                    clip = ClipData.newPlainText(
                            clip.getDescription() != null ? clip.getDescription().getLabel() : null, stripped);
                }
            }
        } catch (Throwable t) {
            // Any failure while stripping leaves the original clip in place.
            LokiLog.note("ChatGPT plain copy: " + t);
        }
        // Set outside the try, so a failure in stripping never stops the copy itself.
        cm.setPrimaryClip(clip);
    }

    /**
     * Plain text out of clipboard HTML: blocks become line breaks, lists become
     * bullets or numbers, table cells are tab-separated, links keep their target.
     */
    static String fromHtml(String html) {
        StringBuilder out = new StringBuilder();
        // Open lists, innermost on top: the first element is 1 for ol and 0 for ul, the second the
        // next number to print.
        ArrayDeque<int[]> lists = new ArrayDeque<>(); // {ordered, next index}
        // Depth of open pre elements; while it is above zero, whitespace in text is kept as is.
        int pre = 0;
        boolean markerWritten = false; // a bullet or checkbox was just written
        // Whether the next td or th is the first of its row; each opening tr sets it again.
        boolean firstCell = true;
        Matcher m = TAG.matcher(html);
        // While an a element is open, its text collects in link instead of out, and href holds its
        // unescaped target.
        StringBuilder link = null;
        String href = null;
        // TAG splits the input into tags (groups 1 to 3: slash, name, attributes) and text runs
        // (group 4). A '<' that starts no tag matches neither alternative and is skipped.
        while (m.find()) {
            if (m.group(4) != null) {
                String text = unescape(m.group(4));
                // Outside pre, whitespace runs collapse to one space, e.g. "a\n  b" becomes "a b".
                if (pre == 0) text = text.replaceAll("[ \\t\\r\\n]+", " ");
                // leading spaces are dropped at a line start or after a space
                if (pre == 0 && (out.length() == 0 || out.charAt(out.length() - 1) == '\n'
                        || out.charAt(out.length() - 1) == ' '))
                    text = text.replaceAll("^ +", "");
                if (text.isEmpty()) continue;
                if (link != null) link.append(text);
                else out.append(text);
                // Real text ends the marker state, so a later block tag breaks the line again.
                markerWritten = false;
                continue;
            }
            // Group 1 is empty for an opening tag and "/" for a closing one.
            boolean opening = m.group(1).isEmpty();
            String tag = m.group(2).toLowerCase(Locale.ROOT);
            String attrs = m.group(3);
            switch (tag) {
                case "br" -> {
                    out.append('\n');
                }
                case "li" -> {
                    // A closing li just ends the line. An opening li starts a fresh line, indents
                    // four spaces for each enclosing list beyond the first, then writes a number
                    // or a bullet.
                    if (!opening) line(out);
                    else {
                        line(out);
                        // nested lists indent their items
                        for (int i = 1; i < lists.size(); i++) out.append("    ");
                        int[] list = lists.peek();
                        // Ordered items post-increment the counter, so a list with start=3 prints
                        // "3. " and then "4. ".
                        if (list != null && list[0] == 1) out.append(list[1]++).append(". ");
                        else out.append("\u2022 ");
                        markerWritten = true;
                    }
                }
                case "p", "h1", "h2", "h3", "h4", "h5", "h6", "div", "blockquote" -> {
                    // no block break right after a bullet or checkbox
                    if (markerWritten) continue;
                    line(out);
                    // A closing block outside any list adds a blank line between paragraphs;
                    // inside lists only the line break is kept, so items stay together.
                    if (!opening && lists.isEmpty()) out.append('\n');
                }
                case "ol", "ul" -> {
                    if (opening) {
                        line(out);
                        // start is read quoted or unquoted, and without it numbering begins at 1;
                        // unordered lists push 0 and never print the counter.
                        Matcher start = Pattern.compile("start=\"?(\\d+)").matcher(attrs);
                        int first = start.find() ? Integer.parseInt(start.group(1)) : 1;
                        lists.push(new int[]{tag.equals("ol") ? 1 : 0, first});
                    } else {
                        // The pop is skipped for an unmatched closing tag; the blank line after a
                        // list is written only when the outermost list closes.
                        if (!lists.isEmpty()) lists.pop();
                        if (lists.isEmpty()) {
                            line(out);
                            out.append('\n');
                        }
                    }
                }
                case "table" -> {
                    line(out);
                    if (!opening) out.append('\n');
                }
                case "tr" -> {
                    // A closing tr ends the row's line; an opening tr makes sure the row starts on
                    // a fresh line.
                    if (!opening) out.append('\n');
                    else {
                        line(out);
                        firstCell = true;
                    }
                }
                case "td", "th" -> {
                    // cells after the first in a row are tab-separated
                    if (opening) {
                        if (!firstCell) out.append('\t');
                        firstCell = false;
                    }
                }
                case "pre" -> {
                    line(out);
                    // pre is counted by depth, so closing an inner pre does not end preformatting
                    // while an outer one is still open.
                    pre += opening ? 1 : -1;
                    if (!opening) out.append('\n');
                }
                case "hr" -> {
                    line(out);
                }
                case "a" -> {
                    if (opening) {
                        Matcher h = Pattern.compile("href=\"([^\"]*)\"").matcher(attrs);
                        // A missing href leaves it null, and the link's text is then written
                        // alone.
                        href = h.find() ? unescape(h.group(1)) : null;
                        link = new StringBuilder();
                    } else if (link != null) {
                        // a link whose text IS its target is just a URL: without
                        // the dedupe a pasted reference reads "url (url)"
                        String text = link.toString().trim();
                        out.append(text);
                        // The target is added in parentheses only when it is non-empty, differs
                        // from the trimmed text and is not a # anchor, e.g. text "docs" with href
                        // "a.html" gives "docs (a.html)".
                        if (href != null && !href.isEmpty() && !href.equals(text) && !href.startsWith("#"))
                            out.append(" (").append(href).append(')');
                        link = null;
                        href = null;
                    }
                }
                case "input" -> {
                    // a task checkbox replaces the bullet just written, if any
                    if (!attrs.contains("checkbox")) continue;
                    int bullet = out.lastIndexOf("\u2022 ");
                    String box = attrs.contains("checked") ? "\u2611 " : "\u2610 ";
                    // The bullet is swapped for the box only when it is the last two characters
                    // written; otherwise the box is appended where the output stands.
                    if (bullet < 0 || bullet != out.length() - 2) out.append(box);
                    else out.replace(bullet, bullet + 2, box);
                    markerWritten = true;
                }
                default -> {}
            }
        }
        // drop trailing spaces before line breaks and collapse runs of blank lines
        return out.toString()
                .replaceAll("[ \\t]+\n", "\n")
                .replaceAll("\n{3,}", "\n\n")
                .trim();
    }

    private static void line(StringBuilder out) {
        // Appends a newline unless the output is empty or already ends in one, so repeated block
        // tags do not stack line breaks by themselves.
        if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') out.append('\n');
    }

    /** Decodes numeric and the common named HTML entities. */
    private static String unescape(String text) {
        if (text.indexOf('&') < 0) return text;
        // Matches &name; as well as the decimal and hex numeric forms; names outside the list
        // below are put back unchanged through group 0.
        Matcher m = Pattern.compile("&(#x?[0-9a-fA-F]+|[a-zA-Z]+);").matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String repl = switch (name) {
                case "amp" -> "&";
                case "lt" -> "<";
                case "gt" -> ">";
                case "quot" -> "\"";
                case "apos" -> "'";
                // nbsp becomes an ordinary space, so fromHtml's whitespace collapsing then treats
                // it like any other space.
                case "nbsp" -> " ";
                default -> {
                    if (name.startsWith("#x") || name.startsWith("#X"))
                        yield new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
                    if (name.startsWith("#"))
                        yield new String(Character.toChars(Integer.parseInt(name.substring(1))));
                    yield m.group(0);
                }
            };
            // quoteReplacement keeps a decoded "$" or backslash from being read as a group
            // reference.
            m.appendReplacement(out, Matcher.quoteReplacement(repl));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static final Pattern TAG = Pattern.compile("<(/?)([a-zA-Z0-9]+)([^>]*)>|([^<]+)");

    // Markdown markers; without any, plain() skips the markdown pass.
    private static final Pattern MARKDOWN = Pattern.compile(
            "(?m)^#{1,6} |\\*\\*|__|^```|\\]\\(|^\\s*[-*+] |`[^`\\n]+`");

    /** Headings, lists, emphasis, links, code: the markdown syntax plain() removes. */
    private static final Pattern HEADING = Pattern.compile("^#{1,6}\\s+");
    /**
     * Group 1 keeps the leading indentation, so nested items stay indented under the new bullet.
     */
    private static final Pattern BULLET = Pattern.compile("^(\\s*)[-*+]\\s+");
    /**
     * Image syntax matches too through the optional "!"; both become "text (target)", e.g.
     * "[docs](a.html)" gives "docs (a.html)".
     */
    private static final Pattern LINK = Pattern.compile("!?\\[([^\\]\\n]*)\\]\\(([^)\\s]+)\\)");
    /**
     * The backreference makes the closing marker equal the opening one, and the lazy body ends at
     * the first such marker.
     */
    private static final Pattern BOLD = Pattern.compile("(\\*\\*|__)(.+?)\\1");
    // Single-asterisk emphasis: the markers must hug the text and stand apart
    // from word characters, so prose like "2*3*4" touches nothing.
    private static final Pattern ITALIC = Pattern.compile(
            "(?<![\\w*])\\*(?!\\s)([^*\\n]+?)(?<!\\s)\\*(?![\\w*])");
    /**
     * Inline code confined to one line loses its backticks.
     */
    private static final Pattern CODE = Pattern.compile("`([^`\\n]+)`");
    /**
     * Three or more of the same -, * or _ character, with spaces allowed between them, make up a
     * rule line, e.g. "- - -" or "***".
     */
    private static final Pattern RULE = Pattern.compile("^\\s*([-*_])(\\s*\\1){2,}\\s*$");

    // Underline tags, guillemets and quoted links are flattened before the line pass.
    private static final Pattern UNDERLINE = Pattern.compile("</?u>");

    /**
     * A span in single slashes that opens at the line start or after whitespace or "(" and closes
     * before the line end, whitespace or punctuation loses its slashes: "see /this/ now" becomes
     * "see this now", while "a/b/c" is left alone.
     */
    private static final Pattern STRIKE = Pattern.compile(
            "(^|[\\s(])/([^/\\s][^/\\n]*?[^/\\s]|[^/\\s])/(?=$|[\\s.,;:!?)])");
    /**
     * A quoted title followed by an http or https URL in parentheses loses the quotes around the
     * title.
     */
    private static final Pattern QUOTED_LINK = Pattern.compile("\"([^\"\\n]+)\" \\((https?://[^)\\s]+)\\)");
    private static final Pattern GUILLEMETS = Pattern.compile("\u00ab([^\u00bb]*)\u00bb");

    // A task item, with or without its bullet, becomes a checkbox.
    private static final Pattern TASK = Pattern.compile("^(\\s*)(?:[-*+\u2022] )?\\[( |x|X)\\] ");
    /**
     * A line with text before its first pipe and at least one more pipe segment, e.g. "a | b".
     */
    private static final Pattern TABLE_ROW = Pattern.compile("^[^|\\n]+(\\|[^|\\n]*)+$");

    /**
     * Markdown text flattened to plain text: rules, headings, emphasis and
     * fence markers dropped; bullets, tasks and table rows reshaped.
     */
    static String plain(String body) {
        // These three rewrites run on the whole body before it is split, so they also reach inside
        // code fences.
        body = UNDERLINE.matcher(body).replaceAll("");
        body = GUILLEMETS.matcher(body).replaceAll("$1");
        body = QUOTED_LINK.matcher(body).replaceAll("$1 ($2)");
        StringBuilder fixed = new StringBuilder();
        boolean inFence = false;
        // A split with limit -1 keeps trailing empty lines, so the line count survives; the final
        // newline added by the loop is cut off after it.
        for (String line : body.split("\n", -1)) {
            String trimmed = line.trim();
            // The fence toggles on its marker line, so an opening fence line is left untouched and
            // a closing one is processed like text outside the fence.
            if (trimmed.startsWith("```")) inFence = !inFence;
            if (!inFence) {
                // Rule lines are removed in this first pass whether or not any markdown marker is
                // present.
                if (RULE.matcher(line).matches()) continue;
                line = STRIKE.matcher(line).replaceAll("$1$2");
                Matcher task = TASK.matcher(line);
                // Only the first task marker of the line is replaced, keeping the indentation in
                // group 1; a space gives the empty box and x or X the checked one.
                if (task.find())
                    line = task.replaceFirst(Matcher.quoteReplacement(task.group(1))
                            + (task.group(2).equals(" ") ? "\u2610 " : "\u2611 "));
                // a line holding a URL is not taken for a table row
                if (TABLE_ROW.matcher(line).matches() && !line.contains("://"))
                    line = line.replaceAll("\\s*\\|\\s*", "\t").replaceAll("^\t|\t$", "");
            }
            fixed.append(line).append('\n');
        }
        body = fixed.substring(0, fixed.length() - 1);
        // Without any markdown marker the first pass's result is final, with runs of three or more
        // newlines cut down to one blank line.
        if (!MARKDOWN.matcher(body).find()) {
            return body.replaceAll("\n{3,}", "\n\n").trim();
        }
        StringBuilder out = new StringBuilder();
        // fence markers are dropped; fenced lines stay as they are
        boolean fenced = false;
        String[] source = body.split("\n", -1);
        for (int idx = 0; idx < source.length; idx++) {
            String line = source[idx];
            // Unlike the first pass, this pass drops the fence marker lines themselves.
            if (line.trim().startsWith("```")) {
                fenced = !fenced;
                continue;
            }
            if (!fenced) {
                if (RULE.matcher(line).matches()) continue;
                line = HEADING.matcher(line).replaceFirst("");
                // Only one "> " quote prefix is stripped from each line.
                if (line.startsWith("> ")) line = line.substring(2);
                Matcher bullet = BULLET.matcher(line);
                if (bullet.find())
                    line = bullet.replaceFirst(Matcher.quoteReplacement(bullet.group(1)) + "\u2022 ");
                // Links are rewritten first, then bold before italic, so a "**" pair is consumed
                // before ITALIC looks for single asterisks.
                line = LINK.matcher(line).replaceAll("$1 ($2)");
                line = BOLD.matcher(line).replaceAll("$2");
                line = ITALIC.matcher(line).replaceAll("$1");
                line = CODE.matcher(line).replaceAll("$1");
            }
            out.append(line);
            // A newline goes only between lines, so the loop leaves no trailing newline.
            if (idx < source.length - 1) out.append('\n');
        }
        return out.toString().replaceAll("\n{3,}", "\n\n").trim();
    }

    /**
     * Makes the Custom Tabs intents held by the given object open in the
     * browser: the session and Custom Tabs extras are removed, the package is
     * cleared and the BROWSABLE category is added.
     */
    public static void browser(Object intent) {
        try {
            if (intent == null || !on("chatgpt_browser")) return;
            // Every declared Intent field of the object is rewritten in place, and null fields are
            // skipped.
            for (Field f : intent.getClass().getDeclaredFields()) {
                if (f.getType() != Intent.class) continue;
                f.setAccessible(true);
                Intent customTabs = (Intent) f.get(intent);
                if (customTabs == null) continue;
                customTabs.removeExtra("android.support.customtabs.extra.SESSION");
                customTabs.removeExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS");
                customTabs.removeExtra("androidx.browser.customtabs.extra.SHARE_STATE");
                // With the package cleared, the intent is no longer limited to the package set
                // before and can resolve to any app that handles it.
                customTabs.setPackage(null);
                customTabs.addCategory(Intent.CATEGORY_BROWSABLE);
            }
        } catch (Throwable t) {
            // A failure partway through leaves the fields handled before it already rewritten.
            LokiLog.note("ChatGPT browser: " + t);
        }
    }

    private static Context appContext() {
        try {
            // ActivityThread.currentApplication is reached by reflection; any failure gives null,
            // which callers treat as no context available.
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }
}
