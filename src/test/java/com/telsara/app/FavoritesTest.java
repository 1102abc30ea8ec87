package com.telsara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.db.tasks.ContentRepository;
import app.db.tasks.ContentRepositoryQueriesKt;
import com.google.android.material.tabs.TabLayout;
import com.telsara.app.providers.TvType;
import com.telsara.app.ui.FavoritesFragment;
import com.telsara.stubs.StandInServer;

import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** My Stuff's My List tab shows a title added to the favourites; its card's action removes it. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    @Test
    public void favouriteShowsInMyListAndIsRemoved() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        StandInServer.start();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        ContentRepository repository = new ContentRepository(main);
        // As details' My List button stores it.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> ContentRepositoryQueriesKt.addFavorite(
                repository, "movie-7", "The Stand-in Movie", null, TvType.Movie, "stand-in", c));
        AppStart.settle(main);

        main.bottomNav.setSelectedItemId(R.id.navigation_library);
        AppStart.settle(main);
        TabLayout tabs = main.findViewById(R.id.tabs_my_stuff);
        assertEquals("My List", tabs.getTabAt(1).getText().toString());
        tabs.getTabAt(1).select();
        AppStart.settle(main);
        FavoritesFragment favourites = (FavoritesFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container).getChildFragmentManager().findFragmentByTag("f1");
        TabLayout kinds = favourites.requireView().findViewById(R.id.tabs_categories);
        assertEquals(main.getString(R.string.title_movies), kinds.getTabAt(1).getText().toString());
        kinds.getTabAt(1).select();
        AppStart.settle(main);
        RecyclerView grid = favourites.getRvFavorites();
        assertEquals(1, grid.getAdapter().getItemCount());
        assertTrue(grid.getChildAt(0).findViewById(R.id.tv_title) instanceof TextView);
        assertEquals("The Stand-in Movie", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());

        grid.getChildAt(0).performLongClick();
        AppStart.settle(main);
        assertEquals(0, grid.getAdapter().getItemCount());
        List<?> left = (List<?>) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, c) -> ContentRepositoryQueriesKt.getAllFavorites(repository, c));
        assertTrue(left.isEmpty());
        // Closed, so a later night-mode change in this JVM does not recreate it.
        screen.pause().stop().destroy();
    }
}
