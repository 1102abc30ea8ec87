/*
 * Captures series details and, when invoked with a LoadResponse, builds the series response with
 * DirectMovieBoxProvider for kind 0 or with MovieBoxProvider otherwise. The constructor spreads
 * its four lists into fields whose meaning depends on kind, and invoke reads them back. For kinds
 * 0 and 1, each builder therefore receives the arguments in exactly the order they were given to
 * the constructor.
 */
package com.telsara.app.providers;

import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.List;

public final class ProviderLinkLoader implements Function1 {

    public final int kind;
    public final String name;
    public final Integer id;
    public final String slug;
    public final List episodes;
    public final Integer season;
    public final List subtitles;
    public final List sources;
    public final String cover;
    public final String banner;
    public final List tracks;
    public final String quality;
    public final String language;
    public final String referer;
    
    /**
     * num becomes id and num2 becomes season. str and str2 are name and slug, str3 and str4 are
     * cover and banner, and str5 to str7 are quality, language and referer.
     */
    public ProviderLinkLoader(int i, Integer num, Integer num2, String str, String str2, String str3, String str4, String str5, String str6, String str7, ArrayList list, ArrayList list2, List list3, List list4) {
        this.kind = i;
        this.name = str;
        this.id = num;
        this.slug = str2;
        // The list arguments are stored in different fields depending on the kind
        switch (i) {
            case 1:
                this.sources = list;
                this.season = num2;
                this.tracks = list2;
                this.episodes = list3;
                this.cover = str3;
                this.banner = str4;
                this.subtitles = list4;
                break;
            default:
                this.episodes = list;
                this.season = num2;
                this.subtitles = list2;
                this.sources = list3;
                this.cover = str3;
                this.banner = str4;
                this.tracks = list4;
                break;
        }
        this.quality = str5;
        this.language = str6;
        this.referer = str7;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                // The ArrayList casts hold for kind 0 because episodes and subtitles came from the
                // ArrayList parameters list and list2.
                return DirectMovieBoxProvider.buildSeriesLoadResponse(
                    this.name,
                    this.id,
                    this.slug,
                    (ArrayList) this.episodes,
                    this.season,
                    (ArrayList) this.subtitles,
                    this.sources,
                    this.cover,
                    this.banner,
                    this.tracks,
                    this.quality,
                    this.language,
                    this.referer,
                    (LoadResponse) obj
                );
            default:
                // For kind 1 this passes list, num2, list2, list3, str3, str4 and list4 in that
                // order, matching the constructor.
                return MovieBoxProvider.buildSeriesLoadResponse(
                    this.name,
                    this.id,
                    this.slug,
                    this.sources,
                    this.season,
                    this.tracks,
                    this.episodes,
                    this.cover,
                    this.banner,
                    this.subtitles,
                    this.quality,
                    this.language,
                    this.referer,
                    (LoadResponse) obj
                );
        }
    }
}
