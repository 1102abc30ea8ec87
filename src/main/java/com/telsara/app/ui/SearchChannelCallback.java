/*
 * Handles the result of a channel lookup started from search. The first argument is the found
 * channel or null; the second is a name this code does not read. Nothing happens once the fragment
 * is no longer added. A null channel runs a mode-0 ViewActionRunnable on the spinner on the UI
 * thread. Otherwise a category id is derived from the channel and passed to LiveRepository's
 * fetchChannelById together with a CategoryLoadCallback that carries that id and categoryIndex.
 */
package com.telsara.app.ui;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.live.LiveRepository;

import com.telsara.app.model.live.NetflyChannel;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;

import java.util.List;

public final class SearchChannelCallback implements Function2 {
    public final SearchFragment fragment;
    public final FragmentActivity activity;
    /**
     * SearchResultAction fills this with the numeric channel id parsed from the result URL.
     */
    public final int categoryIndex;
    /**
     * May be null when the fragment had no view; it is passed as it is to ViewActionRunnable.
     */
    public final View loadingSpinner;

    public SearchChannelCallback(SearchFragment fragment, FragmentActivity activity, int categoryIndex, View loadingSpinner) {
        this.fragment = fragment;
        this.activity = activity;
        this.categoryIndex = categoryIndex;
        this.loadingSpinner = loadingSpinner;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        NetflyChannel channel = (NetflyChannel) p1;
        String name = (String) p2;
        SearchFragment.Companion companion = SearchFragment.Companion;
        SearchFragment searchFragment = fragment;

        // Skips all work once the fragment is detached; Unit is still returned.
        if (searchFragment.isAdded()) {
            if (channel == null) {
                ViewActionRunnable runnable = new ViewActionRunnable(loadingSpinner, 0);
                // runOnUiThread runs at once on the UI thread and otherwise posts, since this
                // callback may arrive on another thread.
                activity.runOnUiThread(runnable);
            } else {
                Integer catId = channel.getCategoryId();
                // categoryId takes priority. Otherwise the first of categoryIds is used, and 0 when
                // both give nothing.
                int targetCategoryId = 0;
                // Example: categoryId 7 wins over categoryIds [3, 4]; a null categoryId with [3,
                // 4] gives 3; a null categoryId with an empty or null list gives 0.
                if (catId != null) {
                    targetCategoryId = catId;
                } else {
                    List ids = channel.getCategoryIds();
                    if (ids != null) {
                        Integer first = (Integer) CollectionsKt.firstOrNull(ids);
                        if (first != null) {
                            targetCategoryId = first.intValue();
                        }
                    }
                }
                CategoryLoadCallback callback = new CategoryLoadCallback(searchFragment, targetCategoryId, categoryIndex);
                LiveRepository.Companion.fetchChannelById(searchFragment.getChannelRepository(), targetCategoryId, callback);
            }
        }
        return Unit.INSTANCE;
    }
}
