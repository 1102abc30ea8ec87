package com.telsara.app;

import static com.telsara.app.AppStart.shown;
import static com.telsara.app.AppStart.texts;
import static com.telsara.app.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

import app.channels.ConfigManager;
import app.vod.EpisodeAdapter;
import com.telsara.app.ui.VodBrowseFragment;
import com.telsara.app.ui.movies.DiscoverHostFragment;
import com.telsara.app.ui.movies.MovieDetailsFragment;
import com.telsara.stubs.StandInServer;
import utils.PageStateCache;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Discover: Movies from the bottom bar lists the VOD stand-in's titles; a title opens its details.
 * Series pages on when scrolled to its end, and its Popular tab lists it by popularity. A series'
 * details choose a season from the seasons rail, and "More like this" shows the recommendations.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiscoverTest {
    @Test
    public void browseThenDetails() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        StandInServer.start();
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, done) -> ConfigManager.INSTANCE.fetchConfig(RuntimeEnvironment.getApplication(), done));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.settle(main);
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
        System.setProperty("java.vm.name", "Dalvik");
        StandInServer.start();
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, done) -> ConfigManager.INSTANCE.fetchConfig(RuntimeEnvironment.getApplication(), done));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.settle(main);
        PageStateCache.INSTANCE.setSavedAt(0L); // the pages cached by another test, gone as on a fresh start
        main.navigationView.getMenu().performIdentifierAction(20001, 0);
        AppStart.settle(main);
        DiscoverHostFragment host = (DiscoverHostFragment) shown(main);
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
        System.setProperty("java.vm.name", "Dalvik");
        StandInServer.start();
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, done) -> ConfigManager.INSTANCE.fetchConfig(RuntimeEnvironment.getApplication(), done));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.settle(main);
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
        details.contentLayout.scrollTo(0, details.requireView().findViewById(R.id.tab_layout_details).getTop());
        AppStart.screenshot(main, new File("target/details-seasons.png"));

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
}
