package com.telsara.app;

import static com.telsara.app.AppStart.listed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.db.tasks.ContentRepository;
import com.telsara.app.ui.CategoriesFragment;
import com.telsara.app.ui.FavoritesFragment;
import com.telsara.app.ui.MyStuffFragment;
import com.telsara.app.ui.PremiumFragment;
import com.telsara.app.providers.SearchResponse;
import com.telsara.app.ui.home.HomeFragment;
import com.telsara.app.ui.home.HomeViewHolder;
import com.telsara.app.ui.movies.MovieDetailsFragment;
import com.telsara.stubs.StandInServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
        // Rows shown from the cache are replaced once the fresh ones load.
        VodPlayTest.waitFor(() -> home.homeAdapter.getRows().stream().anyMatch(r -> r.getTitle().equals("Continue watching")
                && ((SearchResponse) r.getItems().get(0)).getTitle().equals(title)
                && Integer.valueOf(25).equals(((SearchResponse) r.getItems().get(0)).getProgress())));
        AppStart.settle(main);
        // The latest watched comes first, with its progress.
        List<String> card = texts(item(home, "Continue watching", 0));
        assertTrue(card.toString(), card.containsAll(List.of(title, "25%")));
        // My List's tabs switch its items: Live TV (no channel of this title), then Movies.
        chip(home, "My List", "Live TV").performClick();
        assertFalse(shows(home, "My List", title, false).contains(title));
        chip(home, "My List", "Movies").performClick();
        List<String> listed = shows(home, "My List", title, true);
        assertTrue(listed.toString(), listed.contains(title));
        AppStart.screenshot(main, new File("target/home.png"));

        item(home, "Continue watching", 0).performClick();
        AppStart.settle(main);
        MovieDetailsFragment again = (MovieDetailsFragment) shown();
        VodPlayTest.waitFor(() -> again.btnPlay.getText().toString().equals("Resume"));
        assertEquals(title, ((TextView) again.requireView().findViewById(R.id.tv_title)).getText().toString());

        // Each header and the premium banner open their screens; back returns to Home.
        assertEquals(MyStuffFragment.class, header(back(), "Continue watching"));
        assertEquals(FavoritesFragment.class, header(back(), "My List"));
        View banner = null;
        RecyclerView rows = back().requireView().findViewById(R.id.rv_home);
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
        assertEquals(CategoriesFragment.class, header(back(), "Live TV"));
        assertEquals(R.id.navigation_live, main.bottomNav.getSelectedItemId());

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

    /** Home from the bottom bar. */
    private HomeFragment home() throws Exception {
        main.bottomNav.setSelectedItemId(R.id.navigation_home);
        return rows();
    }

    /** Back to Home. */
    private HomeFragment back() throws Exception {
        main.onBackPressed();
        return rows();
    }

    /** Home once its rows from the history, the favourites and the stand-in show. */
    private HomeFragment rows() throws Exception {
        VodPlayTest.waitFor(() -> shown() instanceof HomeFragment && ((HomeFragment) shown()).homeAdapter.getRows().stream()
                .map(r -> r.getTitle()).toList().containsAll(List.of("Continue watching", "My List", "Live TV", "Trending Now")));
        return (HomeFragment) shown();
    }

    /** The screen that a row's header opens. */
    private Class<?> header(HomeFragment home, String title) throws Exception {
        row(home, title).findViewById(R.id.layout_header_clickable).performClick();
        VodPlayTest.waitFor(() -> !(shown() instanceof HomeFragment));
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
            // Lets a list just shown lay out its rows.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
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

    /** The texts that a row shows once it shows (or no longer shows) the text. */
    private static List<String> shows(HomeFragment home, String row, String text, boolean shown) throws Exception {
        List<String> texts = texts(row(home, row));
        for (int i = 0; i < 100 && texts.contains(text) != shown; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            texts = texts(row(home, row));
        }
        return texts;
    }

    static View item(HomeFragment home, String row, int position) {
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
