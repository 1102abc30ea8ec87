/*
 * Deferred action whose three stored values mean different things per mode. Modes 0 and 1 both
 * treat value1 as a SettingsFragment and have it refresh the two language labels held in value2
 * and callback. Any other mode handles a chosen search result, with value1 as the SearchResponse,
 * value2 as the SearchFragment and callback as its FragmentActivity. The result URL is parsed as a
 * channel id, the loading spinner is shown, and the repository's findChannel gets a
 * SearchChannelCallback to continue from there.
 */
package com.telsara.app.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.telsara.app.R;
import com.telsara.app.providers.SearchResponse;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class SearchResultAction implements Function0 {
    public final int mode;
    public final Object value1;
    public final Object value2;
    /**
     * Typed as KeyEvent.Callback so it can hold either a TextView or a FragmentActivity, since
     * both implement that interface.
     */
    public final KeyEvent.Callback callback;

    public SearchResultAction(Object value1, Object value2, KeyEvent.Callback callback, int mode) {
        this.mode = mode;
        this.value1 = value1;
        this.value2 = value2;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0: {
                ((SettingsFragment) value1).updateLanguageLabels((TextView) value2, (TextView) callback);
                return Unit.INSTANCE;
            }
            case 1: {
                ((SettingsFragment) value1).updateLanguageLabels((TextView) value2, (TextView) callback);
                return Unit.INSTANCE;
            }
            default: {
                SearchResponse item = (SearchResponse) value1;
                SearchFragment fragment = (SearchFragment) value2;
                FragmentActivity activity = (FragmentActivity) callback;
                SearchFragment.Companion companion = SearchFragment.Companion;
                // toIntOrNull turns "42" into 42, the lookup id, and gives null for text such as
                // "12a".
                Integer id = StringsKt.toIntOrNull(item.getUrl());
                // When the URL is not a number, no lookup starts and the spinner is not
                // shown.
                if (id != null) {
                    int channelId = id.intValue();
                    View rootView = fragment.getView();
                    // Tolerates a fragment without a view; a null spinner is still handed on to
                    // the callback.
                    View loadingSpinner = rootView != null ? rootView.findViewById(R.id.loading_spinner) : null;
                    if (loadingSpinner != null) {
                        loadingSpinner.setVisibility(0);
                    }
                    // The parsed id serves both as the lookup key and as SearchChannelCallback's
                    // categoryIndex.
                    fragment.getChannelRepository().findChannel(channelId, new SearchChannelCallback(fragment, activity, channelId, loadingSpinner));
                }
                return Unit.INSTANCE;
            }
        }
    }
}
