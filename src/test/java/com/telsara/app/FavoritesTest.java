package com.telsara.app;

import static com.telsara.app.AppStart.listed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.db.tasks.ContentRepository;
import com.google.android.material.tabs.TabLayout;
import com.telsara.app.ui.FavoritesFragment;
import com.telsara.app.ui.movies.MovieDetailsFragment;
import com.telsara.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * A title added to My List on its details shows in My Stuff's My List tab under Movies; its card's
 * action removes it. (A channel starred in the player: LivePlayerControlsTest.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavoritesTest {
    @Test
    public void titleAddedOnDetailsShowsInMyListAndIsRemoved() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        StandInServer.start();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class);
        MovieDetailsFragment details = VodPlayTest.details(screen);
        MainActivity main = screen.get();
        String title = ((TextView) details.requireView().findViewById(R.id.tv_title)).getText().toString();
        ContentRepository repository = new ContentRepository(main);
        String key = details.movieUrl;
        // My List toggles: a title listed in an earlier test of this JVM comes off first.
        if (listed(repository, key)) {
            details.btnMyList.performClick();
            // Until the button takes the next tap again.
            VodPlayTest.waitFor(() -> !listed(repository, key) && details.btnMyList.isEnabled() && !details.isMyListBusy());
        }
        details.btnMyList.performClick();
        VodPlayTest.waitFor(() -> listed(repository, key));

        main.bottomNav.setSelectedItemId(R.id.navigation_library);
        AppStart.settle(main);
        TabLayout tabs = main.findViewById(R.id.tabs_my_stuff);
        tabs.getTabAt(1).select();
        AppStart.settle(main);
        FavoritesFragment favourites = (FavoritesFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container).getChildFragmentManager().findFragmentByTag("f1");
        TabLayout kinds = favourites.requireView().findViewById(R.id.tabs_categories);
        assertEquals(main.getString(R.string.title_movies), kinds.getTabAt(1).getText().toString());
        kinds.getTabAt(1).select();
        AppStart.settle(main);
        RecyclerView grid = favourites.getRvFavorites();
        int listedCount = grid.getAdapter().getItemCount();
        View card = card(grid, title);

        card.performLongClick();
        AppStart.settle(main);
        assertEquals(listedCount - 1, grid.getAdapter().getItemCount());
        assertFalse(listed(repository, key));
        // Closed, so a later night-mode change in this JVM does not recreate it.
        screen.pause().stop().destroy();
    }

    private static View card(RecyclerView grid, String title) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView text = grid.getChildAt(i).findViewById(R.id.tv_title);
            if (text != null && text.getText().toString().equals(title)) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError(title + " not in My List");
    }

}
