package com.telsara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.db.tasks.ContentRepository;
import app.db.tasks.ContentRepositoryQueriesKt;
import com.telsara.app.ui.CategoriesFragment;
import com.telsara.app.ui.FavoritesFragment;
import com.telsara.app.ui.MyStuffFragment;
import com.telsara.app.ui.PremiumFragment;
import com.telsara.app.ui.home.HomeFragment;
import com.telsara.app.ui.home.HomeViewHolder;
import com.telsara.app.ui.movies.MovieDetailsFragment;
import com.telsara.stubs.StandInServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Home: a title added to My List on its details and watched shows in My List and Continue watching
 * (with its progress) above the VOD stand-in's ranking rows; row items open details, row headers
 * and the premium banner open their screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {
    private MainActivity main;

    @Test
    public void rowsShowWhatWasWatchedAndListedAndOpenTheirScreens() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        StandInServer.start();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class);
        // Discover's first movie: added to My List on its details, then watched for 25% of it.
        MovieDetailsFragment details = VodPlayTest.details(screen);
        main = screen.get();
        String title = ((TextView) details.requireView().findViewById(R.id.tv_title)).getText().toString();
        ContentRepository repository = new ContentRepository(main);
        if (!listed(repository, details.movieUrl)) {
            details.btnMyList.performClick();
            VodPlayTest.waitFor(() -> listed(repository, details.movieUrl));
        }
        VodPlayTest.watch(details, 1_755_000);

        HomeFragment home = home();
        // The latest watched comes first, with its progress.
        List<String> card = texts(item(home, "Continue watching", 0));
        assertTrue(card.toString(), card.containsAll(List.of(title, "25%")));
        // A live channel starred in an earlier test would hold the first tab: Movies is chosen.
        chip(home, "My List", "Movies").performClick();
        AppStart.settle(main);
        assertTrue(texts(row(home, "My List")).contains(title));
        AppStart.screenshot(main, new File("target/home.png"));

        item(home, "Continue watching", 0).performClick();
        AppStart.settle(main);
        MovieDetailsFragment again = (MovieDetailsFragment) shown();
        VodPlayTest.waitFor(() -> again.btnPlay.getText().toString().equals("Resume"));
        assertEquals(title, ((TextView) again.requireView().findViewById(R.id.tv_title)).getText().toString());

        // Each header opens its screen; back returns to Home.
        assertEquals(MyStuffFragment.class, header(home(), "Continue watching"));
        assertEquals(FavoritesFragment.class, header(home(), "My List"));
        assertEquals(CategoriesFragment.class, header(home(), "Live TV"));
        assertEquals(R.id.navigation_live, main.bottomNav.getSelectedItemId());
        View banner = null;
        RecyclerView rows = home().requireView().findViewById(R.id.rv_home);
        for (int i = 0; i < 30 && banner == null; i++) {
            for (int c = 0; c < rows.getChildCount(); c++) {
                if (rows.getChildViewHolder(rows.getChildAt(c)) instanceof HomeViewHolder) {
                    banner = rows.getChildAt(c);
                }
            }
            rows.scrollBy(0, 300);
        }
        banner.performClick();
        AppStart.settle(main);
        assertEquals(PremiumFragment.class, shown().getClass());

        item(home(), "Trending Now", 0).performClick();
        AppStart.settle(main);
        MovieDetailsFragment series = (MovieDetailsFragment) shown();
        TextView name = series.requireView().findViewById(R.id.tv_title);
        VodPlayTest.waitFor(() -> name.getText().length() > 0);
        assertEquals("North Line", name.getText().toString());
        RecyclerView episodes = series.requireView().findViewById(R.id.rv_episodes);
        VodPlayTest.waitFor(() -> episodes.getAdapter() != null && episodes.getAdapter().getItemCount() == 3);
        screen.pause().stop().destroy();
    }

    /** Home from the bottom bar, once its rows from the history, the favourites and the stand-in show. */
    private HomeFragment home() throws Exception {
        main.bottomNav.setSelectedItemId(R.id.navigation_movies);
        AppStart.settle(main);
        main.bottomNav.setSelectedItemId(R.id.navigation_home);
        AppStart.settle(main);
        HomeFragment home = (HomeFragment) shown();
        VodPlayTest.waitFor(() -> home.homeAdapter.getRows().stream().map(r -> r.getTitle()).toList()
                .containsAll(List.of("Continue watching", "My List", "Live TV", "Trending Now")));
        // Rows shown from the cache are replaced once the fresh ones load.
        AppStart.settle(main);
        return home;
    }

    /** The screen that a row's header opens. */
    private Class<?> header(HomeFragment home, String title) throws Exception {
        row(home, title).findViewById(R.id.layout_header_clickable).performClick();
        AppStart.settle(main);
        return shown().getClass();
    }

    private Fragment shown() {
        main.getSupportFragmentManager().executePendingTransactions();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static View row(HomeFragment home, String title) {
        RecyclerView list = home.requireView().findViewById(R.id.rv_home);
        list.scrollToPosition(0);
        for (int i = 0; i < 30; i++) {
            for (int c = 0; c < list.getChildCount(); c++) {
                TextView text = list.getChildAt(c).findViewById(R.id.tv_row_title);
                if (text != null && text.getText().toString().equals(title)) {
                    return list.getChildAt(c);
                }
            }
            list.scrollBy(0, 300);
        }
        throw new AssertionError(title + " not on Home");
    }

    private static View item(HomeFragment home, String row, int position) {
        return ((RecyclerView) row(home, row).findViewById(R.id.rv_row_items)).getChildAt(position);
    }

    private static View chip(HomeFragment home, String row, String label) {
        ViewGroup chips = row(home, row).findViewById(R.id.layout_filters);
        for (int i = 0; i < chips.getChildCount(); i++) {
            if (((TextView) chips.getChildAt(i)).getText().toString().equals(label)) {
                return chips.getChildAt(i);
            }
        }
        throw new AssertionError(label + " not in " + row);
    }

    private static boolean listed(ContentRepository repository, String key) {
        try {
            return (Boolean) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                    (scope, c) -> ContentRepositoryQueriesKt.isFavorite(repository, key, c));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
