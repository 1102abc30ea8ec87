package com.telsara.app;

import static com.telsara.app.AppStart.shown;
import static com.telsara.app.AppStart.texts;
import static com.telsara.app.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

import app.vod.EpisodeAdapter;
import com.telsara.app.ui.VodBrowseFragment;
import com.telsara.app.ui.home.HomeFragment;
import com.telsara.app.ui.movies.DiscoverHostFragment;
import com.telsara.app.ui.movies.MovieDetailsFragment;
import com.telsara.stubs.StandInServer;
import utils.PageStateCache;

import java.io.File;
import java.util.List;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Discover: Movies from the bottom bar lists the VOD stand-in's titles; a title opens its details.
 * Series from its chip after Movies pages on when scrolled to its end, and its Popular tab lists
 * it by popularity. A load that failed shows its error and loads again on the next visit. A series'
 * details choose a season from the seasons rail, and "More like this" shows the recommendations.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiscoverTest {
    @Test
    public void browseThenDetails() throws Exception {
        MainActivity main = AppStart.startMain();
        main.bottomNav.setSelectedItemId(R.id.navigation_movies);
        AppStart.settle(main);
        DiscoverHostFragment host = (DiscoverHostFragment) shown(main);
        VodBrowseFragment movies = (VodBrowseFragment) host.getChildFragmentManager().getFragments().get(0);
        waitFor(() -> movies.moviesAdapter.getItemCount() > 0);
        AppStart.screenshot(main, new File("target/discover.png"));
        assertEquals("The Glass Orchard", movies.moviesAdapter.getCurrentList().get(0).getTitle());

        RecyclerView grid = movies.rvContent;
        int first = grid.getAdapter().getItemCount() - movies.moviesAdapter.getItemCount();
        for (int i = 0; i < 10 && grid.findViewHolderForAdapterPosition(first) == null; i++) {
            grid.scrollBy(0, 300);
        }
        grid.findViewHolderForAdapterPosition(first).itemView.performClick();
        AppStart.settle(main);
        MovieDetailsFragment details = (MovieDetailsFragment) shown(main);
        TextView title = details.requireView().findViewById(R.id.tv_title);
        waitFor(() -> title.getText().length() > 0);
        AppStart.screenshot(main, new File("target/details.png"));
        assertEquals("The Glass Orchard", title.getText().toString());
        RecyclerView cast = details.requireView().findViewById(R.id.rv_cast);
        RecyclerView more = details.requireView().findViewById(R.id.rv_recommendations);
        assertEquals(1, cast.getAdapter().getItemCount());
        assertEquals(4, more.getAdapter().getItemCount());
    }

    @Test
    public void seriesScrollToASecondPageAndSortByPopularity() throws Exception {
        MainActivity main = AppStart.startMain();
        PageStateCache.INSTANCE.getMovies().clear(); // the pages cached by another test, gone as on a fresh start
        // Series from its chip once Movies shows: its page was made beside Movies and loads its own first page.
        main.bottomNav.setSelectedItemId(R.id.navigation_movies);
        AppStart.settle(main);
        DiscoverHostFragment host = (DiscoverHostFragment) shown(main);
        waitFor(() -> ((VodBrowseFragment) host.getChildFragmentManager().getFragments().get(0)).moviesAdapter.getItemCount() > 0);
        host.chipGroup.getChildAt(1).performClick();
        VodBrowseFragment series = (VodBrowseFragment) host.getChildFragmentManager().getFragments().stream()
                .filter(f -> ((VodBrowseFragment) f).getChannelId().equals("2")).findFirst().get();
        waitFor(() -> series.moviesAdapter.getItemCount() == 28);
        assertEquals("The Lantern Office", series.moviesAdapter.getCurrentList().get(0).getTitle());
        waitFor(() -> {
            series.rvContent.scrollBy(0, 3000);
            return series.moviesAdapter.getItemCount() == 31;
        });

        // Scrolled again until the sort tabs show: a relayout (art arriving) may move the grid back.
        waitFor(() -> {
            ((GridLayoutManager) series.rvContent.getLayoutManager()).scrollToPositionWithOffset(
                    series.heroAdapter.getItemCount() + series.chipsAdapter.getItemCount(), 0);
            return series.rvContent.findViewById(R.id.tabs_sort) != null;
        });
        ((TabLayout) series.rvContent.findViewById(R.id.tabs_sort)).getTabAt(1).select();
        waitFor(() -> series.moviesAdapter.getItemCount() > 0
                && series.moviesAdapter.getCurrentList().get(0).getTitle().equals("North Line"));
        AppStart.screenshot(main, new File("target/discover-popular.png"));
    }

    @Test
    public void seriesDetailsChooseASeasonAndShowMoreLikeThis() throws Exception {
        MainActivity main = AppStart.startMain();
        main.showFragment(MovieDetailsFragment.Companion.newInstance("{\"id\":\"2003\"}", "DirectMovieBoxProvider"), true);
        AppStart.settle(main);
        MovieDetailsFragment details = (MovieDetailsFragment) shown(main);

        // Saltmarsh's three seasons in the rail; Season 2 lists its two episodes and is marked.
        LinearLayout rail = details.layoutSeasonsRail;
        waitFor(() -> texts(rail).equals(List.of("Season 1", "Season 2", "Season 3")));
        rail.getChildAt(1).performClick();
        RecyclerView episodes = details.requireView().findViewById(R.id.rv_episodes);
        waitFor(() -> ((EpisodeAdapter) episodes.getAdapter()).getEpisodes().stream().map(e -> e.getSeason()).toList().equals(List.of(2, 2)));
        int selected = main.getColor(R.color.brand_purple);
        assertEquals(selected, ((MaterialButton) rail.getChildAt(1)).getBackgroundTintList().getDefaultColor());
        assertTrue(((MaterialButton) rail.getChildAt(0)).getBackgroundTintList().getDefaultColor() != selected);

        // "More like this" shows the recommendations instead of the episodes, and back.
        TabLayout tabs = details.requireView().findViewById(R.id.tab_layout_details);
        View more = details.requireView().findViewById(R.id.layout_recommendations_container);
        View list = details.requireView().findViewById(R.id.layout_episodes_container);
        tabs.getTabAt(1).select();
        assertTrue(more.isShown() && !list.isShown());
        assertTrue(((RecyclerView) details.requireView().findViewById(R.id.rv_recommendations)).getAdapter().getItemCount() > 0);
        tabs.getTabAt(0).select();
        assertTrue(list.isShown() && !more.isShown());
    }

    @Test
    public void aFailedLoadShowsItsErrorAndLoadsAgainOnTheNextVisit() throws Exception {
        MainActivity main = AppStart.startMain();
        PageStateCache.INSTANCE.getMovies().clear();
        // The VOD server down: Movies shows the failure; back up, the next visit loads (nothing was cached).
        StandInServer.stop();
        main.bottomNav.setSelectedItemId(R.id.navigation_movies);
        AppStart.settle(main);
        VodBrowseFragment failed = (VodBrowseFragment) ((DiscoverHostFragment) shown(main)).getChildFragmentManager().getFragments().get(0);
        waitFor(() -> failed.tvError.getVisibility() == View.VISIBLE);
        assertEquals("Error: Could not load the list", failed.tvError.getText().toString());

        StandInServer.start();
        main.bottomNav.setSelectedItemId(R.id.navigation_home);
        waitFor(() -> shown(main) instanceof HomeFragment);
        main.bottomNav.setSelectedItemId(R.id.navigation_movies);
        AppStart.settle(main);
        VodBrowseFragment movies = (VodBrowseFragment) ((DiscoverHostFragment) shown(main)).getChildFragmentManager().getFragments().get(0);
        waitFor(() -> movies.moviesAdapter.getItemCount() > 0);
        assertEquals(View.GONE, movies.tvError.getVisibility());
    }

    @Test
    public void aBareChannelIdOpensThePageOfTheChipItChecks() throws Exception {
        MainActivity main = AppStart.startMain();
        // "7" is the shorts tab's "1|7": its chip is checked, and the pager opens on the same page.
        main.showFragment(DiscoverHostFragment.Companion.newInstance("7"), false);
        AppStart.settle(main);
        DiscoverHostFragment host = (DiscoverHostFragment) shown(main);
        assertEquals(host.chipGroup.getChildAt(3).getId(), host.chipGroup.getCheckedChipId());
        assertEquals(3, host.viewPager.getCurrentItem());
    }
}
