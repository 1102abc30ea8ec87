/*
 * Captures a movie's details plus its MovieBoxProvider.Items and, when invoked with a
 * LoadResponse, passes them all to MovieBoxProvider.buildMovieLoadResponse and returns that
 * result.
 */
package com.telsara.app.providers;

import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.List;

public final class MovieBoxLinkLoader implements Function1 {
    public final String title;
    public final Integer year;
    public final String description;
    public final List genres;
    public final MovieBoxProvider.Items items;
    public final Integer duration;
    public final List cast;
    public final List directors;
    public final String poster;
    public final String backdrop;
    public final List subtitles;
    public final String url;
    public final String referer;
    public final String headers;

    /**
     * Parameters arrive in field order; genres and cast must be ArrayList instances here but are
     * stored as plain List.
     */
    public MovieBoxLinkLoader(String str, Integer num, String str2, ArrayList list, MovieBoxProvider.Items items, Integer num2, ArrayList list2, List list3, String str3, String str4, List list4, String str5, String str6, String str7) {
        this.title = str;
        this.year = num;
        this.description = str2;
        this.genres = list;
        this.items = items;
        this.duration = num2;
        this.cast = list2;
        this.directors = list3;
        this.poster = str3;
        this.backdrop = str4;
        this.subtitles = list4;
        this.url = str5;
        this.referer = str6;
        this.headers = str7;
    }

    @Override
    public final Object invoke(Object object) {
        // Unlike DirectLinkLoader, the fifth argument is the Items object rather than an int type.
        // An argument that is not a LoadResponse throws ClassCastException.
        return MovieBoxProvider.buildMovieLoadResponse(
            this.title,
            this.year,
            this.description,
            this.genres,
            this.items,
            this.duration,
            this.cast,
            this.directors,
            this.poster,
            this.backdrop,
            this.subtitles,
            this.url,
            this.referer,
            this.headers,
            (LoadResponse) object  
        );
    }
}
