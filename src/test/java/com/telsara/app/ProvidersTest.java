package com.telsara.app;

import static com.telsara.app.AppStart.shown;
import static com.telsara.app.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.channels.ConfigManager;
import app.util.AppUtils;
import com.telsara.app.ui.VodBrowseFragment;
import com.telsara.app.ui.home.HomeFragment;
import com.telsara.app.ui.home.HomeRow;
import com.telsara.app.ui.movies.DiscoverHostFragment;
import com.telsara.app.ui.movies.MovieDetailsFragment;
import com.telsara.stubs.StandInServer;
import utils.PageStateCache;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The config's movieProvider switched to the proxy and to TMDB: Home shows the provider's rows, whose
 * titles open their details, and Movies lists the same titles, with its hero, and a title opens the
 * same details, each through its own provider and stand-in; a title listed and watched there reopens
 * from Home's My List and Continue watching through the same provider.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProvidersTest {
    @After
    public void directProviderAgain() throws Exception {
        System.clearProperty("standin.movieProvider");
        fetchConfig();
        PageStateCache.INSTANCE.setSavedAt(0L);
        AppUtils.cacheTime = 0L;
    }

    @Test
    public void moviesAndDetailsThroughTheProxyAndTmdb() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        StandInServer.start();
        for (String[] provider : new String[][] {{"proxy", "MovieBoxProvider"}, {"tmdb", "TmdbProvider"}}) {
            System.setProperty("standin.movieProvider", provider[0]);
            fetchConfig();
            PageStateCache.INSTANCE.setSavedAt(0L); // the other provider's pages, gone as on a fresh start
            AppUtils.cacheTime = 0L; // and its Home rows
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = screen.get();
            AppStart.settle(main);
            // Home shows the provider's rows; the first title of Trending Now opens its details.
            HomeFragment home = (HomeFragment) shown(main);
            waitFor(() -> home.homeAdapter.getRows().stream().map(HomeRow::getTitle).toList().containsAll(List.of("Trending Now", "Top Rated")));
            HomeRow trending = home.homeAdapter.getRows().stream().filter(r -> r.getTitle().equals("Trending Now")).findFirst().get();
            assertEquals("North Line", trending.getItems().get(0).getTitle());
            View northLine = HomeTest.item(home, "Trending Now", 0);
            AppStart.screenshot(main, new File("target/home-" + provider[0] + ".png"));
            northLine.performClick();
            waitFor(() -> shown(main) instanceof MovieDetailsFragment);
            TextView series = ((MovieDetailsFragment) shown(main)).requireView().findViewById(R.id.tv_title);
            waitFor(() -> series.getText().length() > 0);
            assertEquals("North Line", series.getText().toString());

            main.bottomNav.setSelectedItemId(R.id.navigation_movies);
            AppStart.settle(main);
            VodBrowseFragment movies = (VodBrowseFragment) ((DiscoverHostFragment) shown(main))
                    .getChildFragmentManager().getFragments().get(0);
            waitFor(() -> movies.moviesAdapter.getItemCount() == 5 && movies.heroAdapter.getItemCount() > 0);
            AppStart.screenshot(main, new File("target/movies-" + provider[0] + ".png"));
            assertEquals("The Glass Orchard", movies.moviesAdapter.getCurrentList().get(0).getTitle());
            assertEquals(provider[1], movies.moviesAdapter.getCurrentList().get(0).getProviderName());

            RecyclerView grid = movies.rvContent;
            int first = grid.getAdapter().getItemCount() - movies.moviesAdapter.getItemCount();
            for (int i = 0; i < 10 && grid.findViewHolderForAdapterPosition(first) == null; i++) {
                grid.scrollBy(0, 300);
            }
            grid.findViewHolderForAdapterPosition(first).itemView.performClick();
            AppStart.settle(main);
            MovieDetailsFragment details = (MovieDetailsFragment) shown(main);
            TextView title = details.requireView().findViewById(R.id.tv_title);
            RecyclerView cast = details.requireView().findViewById(R.id.rv_cast);
            RecyclerView more = details.requireView().findViewById(R.id.rv_recommendations);
            waitFor(() -> title.getText().length() > 0 && more.getAdapter() != null && more.getAdapter().getItemCount() > 0);
            AppStart.screenshot(main, new File("target/details-" + provider[0] + ".png"));
            assertEquals("The Glass Orchard", title.getText().toString());
            // The score keeps its fraction: TMDB's vote_average 7.9 is not cut to 7.
            assertEquals("7.9", ((TextView) details.requireView().findViewById(R.id.tv_rating)).getText().toString());
            assertEquals(1, cast.getAdapter().getItemCount());
            assertEquals(4, more.getAdapter().getItemCount());

            // Listed and watched to 20 %, the title opens from Home's My List and Continue watching
            // through its own provider, and Resume plays it from there.
            details.btnMyList.performClick();
            VodPlayTest.watch(details, 1_404_000);
            for (String card : new String[] {"My List", "Continue watching"}) {
                main.bottomNav.setSelectedItemId(R.id.navigation_home);
                AppStart.settle(main);
                HomeFragment again = (HomeFragment) shown(main);
                waitFor(() -> again.homeAdapter.getRows().stream().anyMatch(r -> r.getTitle().equals(card)));
                HomeTest.item(again, card, 0).performClick();
                AppStart.settle(main);
                MovieDetailsFragment reopened = (MovieDetailsFragment) shown(main);
                waitFor(() -> reopened.btnPlay.getText().toString().equals("Resume"));
                assertEquals(provider[1], reopened.provider.getName());
                assertEquals("The Glass Orchard", ((TextView) reopened.requireView().findViewById(R.id.tv_title)).getText().toString());
            }
            screen.pause().stop().destroy();
        }
    }

    private static void fetchConfig() throws Exception {
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, done) -> ConfigManager.INSTANCE.fetchConfig(RuntimeEnvironment.getApplication(), done));
    }
}
