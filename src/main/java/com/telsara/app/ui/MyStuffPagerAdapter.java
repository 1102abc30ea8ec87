/*
 * Pager adapter with three pages. Position 1 builds a FavoritesFragment, position 2 a
 * DownloadsFragment through its companion factory, and any other position a HistoryFragment.
 */
package com.telsara.app.ui;

import androidx.fragment.app.Fragment;

import com.telsara.app.ui.downloads.DownloadsFragment;

public final class MyStuffPagerAdapter extends androidx.viewpager2.adapter.FragmentStateAdapter {
	@Override // androidx.viewpager2.adapter.FragmentStateAdapter
	public final Fragment createFragment(int position) {
		if (position != 1) {
			if (position != 2) {
				return new HistoryFragment();
			}
			return DownloadsFragment.Companion.newInstance();
		}
		return new FavoritesFragment();
	}

	@Override // androidx.viewpager2.adapter.FragmentStateAdapter
	public final int getItemCount() {
		// Keeps positions to 0..2, so history is page 0.
		return 3;
	}

	public MyStuffPagerAdapter(Fragment fragment) {
		super(fragment);
	}
}
