/*
 * Collects the subtitle files or stream links passed to it, one per call, into the player
 * activity's lists, cleaning each URL first. Cleanup removes every backtick and double quote, then
 * trims surrounding whitespace. An entry whose cleaned URL is empty is dropped. The activity's
 * lists are shared state that grow with each call, and each call returns Unit.
 */
package com.telsara.app.ui;

import com.telsara.app.providers.ExtractorLink;
import com.telsara.app.providers.SubtitleFile;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Action 0 receives SubtitleFile values into externalSubtitles; any other code receives ExtractorLink
 * values into sources.
 */
public final class ShortsLinkCollector implements Function1 {
    public final int action;
    public final ShortsPlayerActivity activity;

    public ShortsLinkCollector(ShortsPlayerActivity shortsPlayerActivity, int action) {
        this.action = action;
        this.activity = shortsPlayerActivity;
    }

    @Override
    public final Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        int action = this.action;
        ShortsPlayerActivity shortsPlayerActivity = this.activity;
        switch (action) {
            case 0:
                SubtitleFile subtitleFile = (SubtitleFile) obj;
                // Strips backticks and quotes from the URL
                String subtitleUrl = kotlin.text.StringsKt.trim((CharSequence) kotlin.text.StringsKt.replace(kotlin.text.StringsKt.replace(subtitleFile.getUrl(), "`", "", false), "\"", "", false)).toString();
                // For example, a URL made only of two double quotes and some spaces cleans to the
                // empty string and is skipped.
                if (subtitleUrl.length() <= 0) {
                    return unit;
                }
                shortsPlayerActivity.getExternalSubtitles().add(new ShortSubtitle(subtitleFile.getLang(), subtitleUrl));
                return unit;
            default:
                ExtractorLink extractorLink = (ExtractorLink) obj;
                String url = extractorLink.getUrl();
                String cleanUrl;
                // A null link URL becomes the empty string, so such links are skipped rather than
                // failing.
                if (url == null || (cleanUrl = kotlin.text.StringsKt.trim((CharSequence) kotlin.text.StringsKt.replace(kotlin.text.StringsKt.replace(url, "`", "", false), "\"", "", false)).toString()) == null) {
                    cleanUrl = "";
                }
                if (cleanUrl.length() <= 0) {
                    return unit;
                }
                // The int quality is boxed for ShortSource; name, referer, language, type and
                // headers are passed through as they are.
                shortsPlayerActivity.getSources().add(new ShortSource(extractorLink.getName(), cleanUrl, extractorLink.getReferer(), extractorLink.getLang(), extractorLink.getType(), Integer.valueOf(extractorLink.getQuality()), extractorLink.getHeaders()));
                return unit;
        }
    }
}
