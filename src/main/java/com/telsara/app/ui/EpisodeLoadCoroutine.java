/*
 * Coroutine body with two variants that share one selection routine. It writes the season list
 * into VodPlayerActivity, finds the season whose number equals getInitialSeason(), then finds the
 * episode in it whose number equals getInitialEpisode(), falling back to index 0 when either is
 * absent. Both variants store the chosen indices and refresh the season spinner; mode 0 then
 * resolves the chosen episode's data string and either loads it as a stream or shows an error.
 * create copies the activity, list and mode into a fresh instance, and invoke runs that copy's
 * invokeSuspend once, with no suspension point.
 */
package com.telsara.app.ui;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlinx.coroutines.CoroutineScope;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/** Stores the loaded seasons, selects the initial season and episode, and (mode 0) starts playback. */
public final class EpisodeLoadCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * 0 selects and plays; any other value only selects, and create turns such values into 1.
     */
    public final int mode;
    public final VodPlayerActivity activity;
    /**
     * Holds SeasonData entries, as the casts below require, each carrying its own list of
     * EpisodeData.
     */
    public final List episodes;

    public EpisodeLoadCoroutine(VodPlayerActivity activity, List episodes, Continuation continuation, int mode) {
        // Arity 2 matches Function2: a CoroutineScope receiver plus the continuation.
        super(2, continuation);
        this.mode = mode;
        this.activity = activity;
        this.episodes = episodes;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        // Any mode other than 0 becomes 1 in the copy, so a created instance can only run one of
        // the two branches below.
        switch (mode) {
            case 0: {
                List episodesList = this.episodes;
                return new EpisodeLoadCoroutine(activity, episodesList, completion, 0);
            }
            default: {
                List episodesList = this.episodes;
                return new EpisodeLoadCoroutine(activity, episodesList, completion, 1);
            }
        }
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        int mode = this.mode;
        CoroutineScope scope = (CoroutineScope) p1;
        Continuation continuation = (Continuation) p2;
        switch (mode) {
            case 0: {
                // Runs a fresh copy bound to the caller's continuation and ignores its result;
                // returning Unit fits because invokeSuspend never returns COROUTINE_SUSPENDED.
                EpisodeLoadCoroutine coroutine = (EpisodeLoadCoroutine) create(scope, continuation);
                Unit u = Unit.INSTANCE;
                coroutine.invokeSuspend(u);
                return u;
            }
            default: {
                EpisodeLoadCoroutine coroutine = (EpisodeLoadCoroutine) create(scope, continuation);
                Unit u = Unit.INSTANCE;
                coroutine.invokeSuspend(u);
                return u;
            }
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        int mode = this.mode;
        Unit unit = Unit.INSTANCE;
        List episodesList = this.episodes;
        VodPlayerActivity vodActivity = this.activity;

        switch (mode) {
            case 0: {
                CoroutineSingletons singletons = CoroutineSingletons.COROUTINE_SUSPENDED;
                // Rethrows when the resume value is a Result failure, so a failed resume never
                // reaches the UI updates.
                ResultKt.throwOnFailure(obj);
                // Stored first because the bounds check and lookups below read the seasons back
                // through getSeasons().
                vodActivity.setSeasons(episodesList);
                Iterator sIt = episodesList.iterator();
                // Linear search for the first matching season number: numbers [1, 2, 5] with
                // initial season 5 stop at position 2, while initial 3 runs off the end and gives
                // -1.
                int seasonPos = 0;
                while (true) {
                    if (!sIt.hasNext()) {
                        seasonPos = -1;
                        break;
                    }
                    Object next = sIt.next();
                    if (((SeasonData) next).getSeasonNumber() == vodActivity.getInitialSeason()) {
                        break;
                    }
                    seasonPos++;
                }
                // A missing season falls back to the first position instead of storing -1.
                if (seasonPos < 0) {
                    seasonPos = 0;
                }
                // Current and last season index start out equal.
                vodActivity.setCurrentSeasonIndex(seasonPos);
                vodActivity.setLastSeasonIndex(seasonPos);
                // An empty season list fails this check and leaves currentItemIndex with its earlier
                // value.
                if (seasonPos >= 0 && seasonPos < ((Collection) vodActivity.getSeasons()).size()) {
                    // Same search over the chosen season's episodes, matching getInitialEpisode();
                    // no match gives -1, which is stored as 0.
                    int i = 0;
                    Iterator epIt = ((SeasonData)vodActivity.getSeasons().get(seasonPos)).getEpisodes().iterator();
                    while (true) {
                        if (!epIt.hasNext()) {
                            i = -1;
                            break;
                        }
                        Object next = epIt.next();
                        if (((EpisodeData) next).getEpisodeNumber() == vodActivity.getInitialEpisode()) {
                            break;
                        }
                        i++;
                    }
                    vodActivity.setCurrentItemIndex((i >= 0) ? i : 0);
                }
                // Refreshed after both indices are set, so the spinner shows the chosen season.
                vodActivity.updateSeasonSpinner();
                List episodes = vodActivity.getSeasons();
                // getOrNull returns null for an out-of-range index, which covers an empty season
                // list with nothing at index 0.
                SeasonData season = (SeasonData) CollectionsKt.getOrNull(episodes, vodActivity.getCurrentSeasonIndex());
                String dataToPlay = null;
                if (season != null && season.getEpisodes() != null) {
                    EpisodeData ep = (EpisodeData) CollectionsKt.getOrNull(season.getEpisodes(), vodActivity.getCurrentItemIndex());
                    if (ep != null) {
                        dataToPlay = ep.getData();
                    }
                }
                // Null and empty data both end in the error below; only a non-empty string reaches
                // loadStream.
                if (dataToPlay != null) {
                    if (dataToPlay.length() != 0) {
                        vodActivity.loadStream(dataToPlay);
                        return unit;
                    }
                }
                vodActivity.showError("Episode stream data not found");
                return unit;
            }
            // Same selection as mode 0, stopping after the spinner refresh without resolving or
            // loading a stream.
            default: {
                CoroutineSingletons singletons = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(obj);
                vodActivity.setSeasons(episodesList);
                Iterator sIt = episodesList.iterator();
                int seasonPos = 0;
                while (true) {
                    if (!sIt.hasNext()) {
                        seasonPos = -1;
                        break;
                    }
                    Object next = sIt.next();
                    if (((SeasonData) next).getSeasonNumber() == vodActivity.getInitialSeason()) {
                        break;
                    }
                    seasonPos++;
                }
                if (seasonPos < 0) {
                    seasonPos = 0;
                }
                vodActivity.setCurrentSeasonIndex(seasonPos);
                vodActivity.setLastSeasonIndex(seasonPos);
                // An empty list skips the episode search here as well, keeping the earlier
                // currentItemIndex.
                if (seasonPos >= 0 && seasonPos < ((Collection) vodActivity.getSeasons()).size()) {
                    int i = 0;
                    Iterator epIt = ((SeasonData)vodActivity.getSeasons().get(seasonPos)).getEpisodes().iterator();
                    while (true) {
                        if (!epIt.hasNext()) {
                            i = -1;
                            break;
                        }
                        Object next = epIt.next();
                        if (((EpisodeData) next).getEpisodeNumber() == vodActivity.getInitialEpisode()) {
                            break;
                        }
                        i++;
                    }
                    vodActivity.setCurrentItemIndex((i >= 0) ? i : 0);
                }
                vodActivity.updateSeasonSpinner();
                return unit;
            }
        }
    }
}
