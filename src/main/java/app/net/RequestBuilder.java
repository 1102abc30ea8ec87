/*
 * Collects the settings of an outgoing request: a URL, a redirect limit, and ordered maps of
 * headers and cookies. Header names map to lists of values, found case-insensitively by
 * getHeaderValues, which addHeader and hasContentEncoding build on. The URL starts as a shared
 * placeholder that getUrl refuses to return, so a URL must be assigned before it is read.
 */
package app.net;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.text.HeaderNames;

public abstract class RequestBuilder {

    public static final URL PLACEHOLDER_URL;
    public URL url;
    public int maxRedirects;
    public final LinkedHashMap headers;
    public final LinkedHashMap cookies;

    {
        this.url = PLACEHOLDER_URL;
        this.maxRedirects = 1;
        this.headers = new LinkedHashMap();
        this.cookies = new LinkedHashMap();
    }

    static {
        try {
            // The literal is well-formed, so the catch only converts the checked exception the
            // constructor declares.
            PLACEHOLDER_URL = new URL("http://undefined/");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    public final void addHeader(String name, String value) {
        Checks.checkNotNull(name, "name");
        // A null value is stored as an empty string rather than rejected.
        if (value == null) {
            value = "";
        }
        Checks.checkNotNull(name, "name");
        List headerValues = getHeaderValues(name);
        // With no case-insensitive match, a new list is stored under the name as given; later
        // values for another casing of that name join this list.
        if (headerValues.isEmpty()) {
            headerValues = new ArrayList();
            this.headers.put(name, headerValues);
        }

        byte[] bytes = value.getBytes(Charsets.UTF_8);
        int i = 0;
        // Skips a leading UTF-8 byte order mark (EF BB BF) so the check starts at the first real
        // character.
        if (bytes.length >= 3 && (bytes[0] & 255) == 239 && (bytes[1] & 255) == 187 && (bytes[2] & 255) == 191) {
            i = 3;
        }

        // the value is re-decoded only when its bytes form valid UTF-8
        boolean validUtf8 = true;
        search:
        for (int length = bytes.length; i < length; ++i) {
            byte b = bytes[i];
            if ((b & 128) != 0) {
                int j = i+1;
                // The lead byte's high bits give the sequence length: 110xxxxx has one
                // continuation byte, 1110xxxx two, 11110xxx three; any other byte with the top bit
                // set fails.
                if ((b & 224) == 192) {
                } else {
                    j = i+2;
                    if ((b & 240) == 224) {
                    } else {
                        j = i+3;
                        if ((b & 248) != 240) {
                            validUtf8 = false;
                            break search;
                        }
                    }
                }
                // j is the index of the last continuation byte, so a truncated sequence fails; a
                // lone 0xC3 as the final byte gives j equal to the length.
                if (j >= bytes.length) {
                    validUtf8 = false;
                    break;
                }
                while (i < j) {
                    ++i;
                    if ((bytes[i] & 192) != 128) {
                        validUtf8 = false;
                        break search;
                    }
                }
            }
        }

        if (validUtf8) {
            value = new String(bytes, Charsets.DEFAULT);
        }
        headerValues.add(value);
    }

    /**
     * Returns the stored list itself, so adding to it changes the header; the empty list for a
     * missing name cannot be added to, which is why addHeader replaces it.
     */
    public final List getHeaderValues(String name) {
        for (Map.Entry entry : (Set<Map.Entry>) this.headers.entrySet()) {
            if (name.equalsIgnoreCase((String) entry.getKey())) {
                return (List) entry.getValue();
            }
        }

        return Collections.emptyList();
    }

    public final boolean hasContentEncoding(String encoding) {
        Checks.checkNotEmpty("Content-Encoding");
        Checks.checkNotEmpty(encoding);
        Checks.checkNotNull("Content-Encoding", "name");
        Iterator iterator = getHeaderValues("Content-Encoding").iterator();

        String next;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            next = (String) iterator.next();
        } while (!encoding.equalsIgnoreCase(next));

        return true;
    }

    /**
     * Names are compared after HeaderNames.normalize, and only the first matching entry is
     * removed.
     */
    public final void removeHeader(String name) {
        Checks.checkNotNull(name, "name");
        String normalize = HeaderNames.normalize(name);
        Iterator iterator = this.headers.entrySet().iterator();

        Map.Entry next;
        while (true) {
            if (iterator.hasNext()) {
                next = (Map.Entry) iterator.next();
                if (!HeaderNames.normalize((String) next.getKey()).equals(normalize)) {
                    continue;
                }

            } else {
                next = null;
            }
            break;
        }

        if (next != null) {
            this.headers.remove(next.getKey());
        }

    }

    public final URL getUrl() {
        URL url = this.url;
        // Identity comparison: only the shared placeholder object itself counts as unset.
        if (url == PLACEHOLDER_URL) {
            throw new IllegalArgumentException("URL not set. Make sure to call #url(...) before executing the request.");
        } else {
            return url;
        }
    }
}
