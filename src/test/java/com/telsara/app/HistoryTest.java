package com.telsara.app;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.db.tasks.ContentRepository;
import app.db.tasks.MovieInsertTask;
import com.telsara.app.providers.TvType;
import com.telsara.app.ui.HistoryFragment;
import com.telsara.stubs.StandInServer;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** My Stuff's first tab shows a watched title with its progress; its card's action removes it. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    @Test
    public void watchedTitleShowsWithProgressAndIsRemoved() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        StandInServer.start();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        // As the VOD player saves its position: 30 s of 120 s watched.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, new MovieInsertTask("movie-9", 0, 0,
                "The Watched Movie", "", TvType.Movie, 30000L, 120000L, 0, 0, 0, 0, new ContentRepository(main), null));
        AppStart.settle(main);

        main.bottomNav.setSelectedItemId(R.id.navigation_library);
        AppStart.settle(main);
        HistoryFragment history = (HistoryFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container).getChildFragmentManager().findFragmentByTag("f0");
        RecyclerView grid = history.rvHistory;
        // The latest watched first; titles watched in earlier tests of this JVM may follow.
        int watched = grid.getAdapter().getItemCount();
        assertEquals("The Watched Movie", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        assertEquals("25%", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_progress)).getText().toString());

        grid.getChildAt(0).findViewById(R.id.btn_card_action).performClick();
        AppStart.settle(main);
        assertEquals(watched - 1, grid.getAdapter().getItemCount());
        // Closed, so a later night-mode change in this JVM does not recreate it.
        screen.pause().stop().destroy();
    }
}
