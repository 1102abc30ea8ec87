/*
 * Coroutine step that fills an EventsFragment's match dialog once its channel list is ready.
 * invoke builds a fresh instance through create and runs invokeSuspend with Unit. The body then
 * hides the progress bar and shows either an empty-list message or a MatchListAdapter, but only
 * while the fragment is added and the dialog showing.
 */
package com.telsara.app.ui;

import android.app.Dialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telsara.app.R;

import java.util.List;

import kotlinx.coroutines.CoroutineScope;

public final class MatchListUpdateCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final EventsFragment fragment;

    public final Dialog dialog;

    public final ProgressBar progressBar;

    public final List channels;

    public final TextView emptyView;

    public final RecyclerView recyclerView;

    public final String query;

    public MatchListUpdateCoroutine(EventsFragment eventsFragment, Dialog matchDialog,
                             ProgressBar loadingBar, List channelList, TextView textView, RecyclerView channelRecyclerView, String searchQuery, kotlin.coroutines.Continuation continuation) {
        // Arity 2 matches the two arguments invoke takes, a scope and a continuation.
        super(2, continuation);
        fragment = eventsFragment;
        dialog = matchDialog;
        progressBar = loadingBar;
        channels = channelList;
        emptyView = textView;
        recyclerView = channelRecyclerView;
        query = searchQuery;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((MatchListUpdateCoroutine) create((CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        // Each call yields a new instance carrying the same captured values and the new
        // continuation.
        return new MatchListUpdateCoroutine(fragment, dialog, progressBar, channels, emptyView, recyclerView, query, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        kotlin.coroutines.intrinsics.CoroutineSingletons suspended = kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows a failure carried by result, so a failed resumption never touches the views.
        kotlin.ResultKt.throwOnFailure(result);
        // A detached fragment or a closed dialog leaves every view untouched, including the
        // progress bar.
        if (fragment.isAdded()) {
            if (dialog.isShowing()) {
                // 8 is View.GONE and 0 is View.VISIBLE.
                progressBar.setVisibility(8);
                if (channels.isEmpty()) {
                    emptyView.setVisibility(0);
                    emptyView.setText(fragment.getString(R.string.empty_match_channels_title));
                } else {
                    emptyView.setVisibility(8);
                    // Clicks go to a ChannelMatchClickHandler bound to this fragment and dialog
                    // with the value 1.
                    recyclerView.setAdapter(new MatchListAdapter(channels, new ChannelMatchClickHandler(fragment, dialog, 1)));
                }
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
