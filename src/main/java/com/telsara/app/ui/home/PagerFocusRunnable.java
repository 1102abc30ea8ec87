/*
 * Moves focus to a button on the hero page the pager is currently showing: the list button for
 * code 0, the play button for any other code. It finds the page by looking up the current item's
 * holder in the pager's first child. It does nothing if that child is not a RecyclerView, if no
 * holder is bound for the page, if the holder is not a HeroViewHolder, or if the button is null.
 */
package com.telsara.app.ui.home;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

public final class PagerFocusRunnable implements Runnable {
    public final int action;
    public final ViewPager2 pager;

    public PagerFocusRunnable(ViewPager2 viewPager2, int action) {
        this.action = action;
        this.pager = viewPager2;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                ViewPager2 viewPager2 = this.pager;
                // ViewPager2 hosts its pages in an inner RecyclerView
                View childAt = viewPager2.getChildAt(0);
                RecyclerView recyclerView = childAt instanceof RecyclerView ? (RecyclerView) childAt : null;
                // findViewHolderForAdapterPosition returns null when the current page has no
                // laid-out holder, for example after a page change but before layout. In that case
                // focus is not moved.
                RecyclerView.ViewHolder holder = recyclerView != null ? recyclerView.findViewHolderForAdapterPosition(viewPager2.getCurrentItem()) : null;
                HeroViewHolder heroViewHolder = holder instanceof HeroViewHolder ? (HeroViewHolder) holder : null;
                if (heroViewHolder == null) {
                    return;
                }
                View listButton = heroViewHolder.btnHeroList;
                if (listButton != null) {
                    listButton.requestFocus();
                    return;
                }
                return;
            default:
                ViewPager2 viewPager22 = this.pager;
                View childAt2 = viewPager22.getChildAt(0);
                RecyclerView recyclerView2 = childAt2 instanceof RecyclerView ? (RecyclerView) childAt2 : null;
                RecyclerView.ViewHolder holder2 = recyclerView2 != null ? recyclerView2.findViewHolderForAdapterPosition(viewPager22.getCurrentItem()) : null;
                HeroViewHolder heroViewHolder2 = holder2 instanceof HeroViewHolder ? (HeroViewHolder) holder2 : null;
                if (heroViewHolder2 == null) {
                    return;
                }
                View playButton = heroViewHolder2.btnHeroPlay;
                if (playButton != null) {
                    playButton.requestFocus();
                    return;
                }
                return;
        }
    }
}
