/*
 * Holds a live playlist as fourteen fields: lists of strings and ids, nested server and P2P lists,
 * per-entry header maps, DRM strings, and two DRM values typed as plain Object. equals, hashCode
 * and toString all cover the same fourteen fields in declaration order, so two payloads are equal
 * only when every field is equal.
 */
package app.channels;

import java.util.List;
import java.util.Map;

public final class LivePlaylistPayload {
    public final List<String> urls;

    public final List<String> names;

    public final List<String> logos;

    public final List<Integer> ids;

    public final List<List<String>> serverLists;

    public final List<List<String>> serverLabels;

    public final List<String> turboUrls;

    /**
     * Three levels deep: an outer list whose elements are lists of string-to-string maps.
     */
    public final List<List<Map<String, String>>> headers;

    public final List<String> drmKeyIds;

    public final List<String> drmKids;

    public final List<String> drmKeys;

    /**
     * drmTypes and drmLicenseUrls keep whatever list the constructor received, uncast. equals and
     * hashCode still call their own methods.
     */
    public final Object drmTypes;

    public final Object drmLicenseUrls;

    public final List<List<Boolean>> useP2P;

    @Override
    public final boolean equals(Object obj) {
        // The same reference is equal at once. Any object that is not a LivePlaylistPayload,
        // including null, is unequal.
        if (this != obj) {
            if (obj instanceof LivePlaylistPayload) {
                LivePlaylistPayload livePlaylistPayload = (LivePlaylistPayload)obj;
                // Each field is compared with its own equals, so list order and element values
                // both matter. Every field must be non-null, because each one is dereferenced
                // here.
                if (!this.urls.equals(livePlaylistPayload.urls) || !this.names.equals(livePlaylistPayload.names) || !this.logos.equals(livePlaylistPayload.logos) || !this.ids.equals(livePlaylistPayload.ids) || !this.serverLists.equals(livePlaylistPayload.serverLists) || !this.serverLabels.equals(livePlaylistPayload.serverLabels) || !this.turboUrls.equals(livePlaylistPayload.turboUrls) || !this.headers.equals(livePlaylistPayload.headers) || !this.drmKeyIds.equals(livePlaylistPayload.drmKeyIds) || !this.drmKids.equals(livePlaylistPayload.drmKids) || !this.drmKeys.equals(livePlaylistPayload.drmKeys) || !this.drmTypes.equals(livePlaylistPayload.drmTypes) || !this.drmLicenseUrls.equals(livePlaylistPayload.drmLicenseUrls) || !this.useP2P.equals(livePlaylistPayload.useP2P))
                    return false; 
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fourteen field hashes with multiplier 31 in the order equals checks them, so
        // equal payloads get equal hashes. int overflow simply wraps around.
        return ((((((((((((this.urls.hashCode() * 31 + this.names.hashCode()) * 31 + this.logos.hashCode()) * 31 + this.ids.hashCode()) * 31 + this.serverLists.hashCode()) * 31 + this.serverLabels.hashCode()) * 31 + this.turboUrls.hashCode()) * 31 + this.headers.hashCode()) * 31 + this.drmKeyIds.hashCode()) * 31 + this.drmKids.hashCode()) * 31 + this.drmKeys.hashCode()) * 31 + this.drmTypes.hashCode()) * 31 + this.drmLicenseUrls.hashCode()) * 31 + this.useP2P.hashCode();
    }

    @Override
    public final String toString() {
        // Builds text of the form LivePlaylistPayload(urls=[...], names=[...], ..., useP2P=[...])
        // with every field in declaration order.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("LivePlaylistPayload(urls=");
        stringBuilder.append(this.urls);
        stringBuilder.append(", names=");
        stringBuilder.append(this.names);
        stringBuilder.append(", logos=");
        stringBuilder.append(this.logos);
        stringBuilder.append(", ids=");
        stringBuilder.append(this.ids);
        stringBuilder.append(", serverLists=");
        stringBuilder.append(this.serverLists);
        stringBuilder.append(", serverLabels=");
        stringBuilder.append(this.serverLabels);
        stringBuilder.append(", turboUrls=");
        stringBuilder.append(this.turboUrls);
        stringBuilder.append(", headers=");
        stringBuilder.append(this.headers);
        stringBuilder.append(", drmKeyIds=");
        stringBuilder.append(this.drmKeyIds);
        stringBuilder.append(", drmKids=");
        stringBuilder.append(this.drmKids);
        stringBuilder.append(", drmKeys=");
        stringBuilder.append(this.drmKeys);
        stringBuilder.append(", drmTypes=");
        stringBuilder.append(this.drmTypes);
        stringBuilder.append(", drmLicenseUrls=");
        stringBuilder.append(this.drmLicenseUrls);
        stringBuilder.append(", useP2P=");
        stringBuilder.append(this.useP2P);
        stringBuilder.append(")");
        return stringBuilder.toString();
    }

    /**
     * The lists come from PlaylistManager's untyped fields; the field types above are what Gson
     * reads back from playlist_cache.json.
     */
    @SuppressWarnings("unchecked")
    public LivePlaylistPayload(List<?> urls, List<?> names, List<?> logos, List<?> ids, List<?> serverLists, List<?> serverLabels, List<?> turboUrls, List<?> headers, List<?> drmKeyIds, List<?> drmKids, List<?> drmKeys, List<?> drmTypes, List<?> drmLicenseUrls, List<?> useP2P) {
        // These casts are unchecked, so element types are not verified here. A wrong element type
        // only shows up as a ClassCastException when an element is later read as its declared
        // type.
        this.urls = (List<String>) urls;
        this.names = (List<String>) names;
        this.logos = (List<String>) logos;
        this.ids = (List<Integer>) ids;
        this.serverLists = (List<List<String>>) serverLists;
        this.serverLabels = (List<List<String>>) serverLabels;
        this.turboUrls = (List<String>) turboUrls;
        this.headers = (List<List<Map<String, String>>>) headers;
        this.drmKeyIds = (List<String>) drmKeyIds;
        this.drmKids = (List<String>) drmKids;
        this.drmKeys = (List<String>) drmKeys;
        this.drmTypes = drmTypes;
        this.drmLicenseUrls = drmLicenseUrls;
        this.useP2P = (List<List<Boolean>>) useP2P;
    }
}
