/*
 * Sends clicks to CategoriesFragment's static handlers, picked by the mode fixed at construction:
 * 0 clear search, 1 back, 2 fullscreen, 3 previous channel, 4 next channel, 5 mute. Each handler
 * receives the fragment and the clicked view unchanged.
 */
package com.telsara.app.ui;

import android.view.View;

public final class CategoriesClickListener implements View.OnClickListener {
    public final int mode;
    public final CategoriesFragment fragment;

    public CategoriesClickListener(CategoriesFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                CategoriesFragment.onClearSearchClick(fragment, view);
                break;
            case 1:
                CategoriesFragment.onBackClick(fragment, view);
                break;
            case 2:
                CategoriesFragment.onFullscreenClick(fragment, view);
                break;
            case 3:
                CategoriesFragment.onPrevChannelClick(fragment, view);
                break;
            case 4:
                CategoriesFragment.onNextChannelClick(fragment, view);
                break;
            case 5:
                CategoriesFragment.onMuteClick(fragment, view);
                break;
            // Catches every mode above 5 or below 0, so an unexpected mode triggers retry rather
            // than doing nothing.
            default:
                CategoriesFragment.onRetryClick(fragment, view);
                break;
        }
    }
}
