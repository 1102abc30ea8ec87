/*
 * Receives a looked-up channel and an unused error text. For a found channel it resolves a
 * category id and hands it to LiveRepository.fetchChannelById, with a CategoryLoadCallback that
 * carries the search fragment, that category and the stored tab. Both branches depend on the
 * fragment still being added.
 */
package com.telsara.app.ui;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.telsara.app.model.live.NetflyChannel;

import kotlin.collections.CollectionsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import app.live.LiveRepository;

import java.util.List;

/**
 * Handles a channel lookup started from search. A null channel posts ViewActionRunnable with code 0
 * on the UI thread. Otherwise the channel's category is loaded for the current tab.
 */
public final class SearchResultCallback implements Function2 {
    public final SearchFragment $this_runCatching;
    public final FragmentActivity this$0;
    /**
     * Tab index passed unchanged to the category load.
     */
    public final int $tab;
    public final View this$1;

    public SearchResultCallback(SearchFragment searchFragment, FragmentActivity fragmentActivity, int tab, View view) {
        this.$this_runCatching = searchFragment;
        this.this$0 = fragmentActivity;
        this.$tab = tab;
        this.this$1 = view;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        // Category defaults to 0 when the channel has neither a category id nor a non-empty
        // category id list. With a null category id and ids [12, 3], the load uses 12.
        int intValue = 0;
        NetflyChannel netflyChannel = (NetflyChannel) first;
        String error = (String) second;
        SearchFragment.Companion companion = SearchFragment.Companion;
        SearchFragment searchFragment = this.$this_runCatching;
        // Once the fragment is detached nothing happens, not even the posted view action.
        if (searchFragment.isAdded()) {
            if (netflyChannel == null) {
                this.this$0.runOnUiThread(new ViewActionRunnable(this.this$1, 0));
            } else {
                Integer categoryId = netflyChannel.getCategoryId();
                if (categoryId != null) {
                    intValue = categoryId.intValue();
                } else {
                    List<Integer> categoryIds = netflyChannel.getCategoryIds();
                    Integer firstCategoryId;
                    if (categoryIds != null) {
                        firstCategoryId = (Integer) CollectionsKt.firstOrNull(categoryIds);
                    } else {
                        firstCategoryId = null;
                    }
                    if (firstCategoryId != null) {
                        intValue = firstCategoryId.intValue();
                    }
                }
                LiveRepository.fetchChannelById(searchFragment.getChannelRepository(), intValue, new CategoryLoadCallback(searchFragment, intValue, this.$tab));
            }
        }
        return Unit.INSTANCE;
    }
}
