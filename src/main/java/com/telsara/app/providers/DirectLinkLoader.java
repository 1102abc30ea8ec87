/*
 * Captures a movie's details and, when invoked with a LoadResponse, passes them with it to
 * DirectMovieBoxProvider.buildMovieLoadResponse and returns that call's result.
 */
package com.telsara.app.providers;

import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.List;

public final class DirectLinkLoader implements Function1 {

    public final String title;
    public final Integer year;
    public final String description;
    public final ArrayList genres;
    public final int type;
    public final Integer duration;
    public final ArrayList cast;
    public final List directors;
    public final String poster;
    public final String backdrop;
    public final List subtitles;
    public final String url;
    public final String referer;
    public final String headers;
    
    /**
     * Parameter order differs from field order: i is type, num is year and num2 is duration. str
     * through str7 are title, description, poster, backdrop, url, referer and headers, and list
     * through list4 are genres, cast, directors and subtitles.
     */
    public DirectLinkLoader(int i, Integer num, Integer num2, String str, String str2, String str3, String str4, String str5, String str6, String str7, ArrayList list, ArrayList list2, List list3, List list4) {
        this.title = str;
        this.year = num;
        this.description = str2;
        this.genres = list;
        this.type = i;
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
        // An argument that is not a LoadResponse fails with ClassCastException before the builder
        // runs.
        return DirectMovieBoxProvider.buildMovieLoadResponse(
            this.title,
            this.year,
            this.description,
            this.genres,
            this.type,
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
