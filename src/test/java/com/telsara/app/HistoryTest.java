package com.telsara.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.telsara.app.ui.HistoryFragment;
import com.telsara.app.ui.VodPlayerActivity;
import com.telsara.app.ui.movies.MovieDetailsFragment;
import com.telsara.stubs.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * A title watched in the VOD player shows first in My Stuff's Continue Watching tab with its
 * progress; opening it resumes where it was left; its card's action removes it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTest {
    @Test
    public void watchedTitleShowsWithProgressResumesAndIsRemoved() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        StandInServer.start();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class);
        MovieDetailsFragment details = VodPlayTest.details(screen);
        MainActivity main = screen.get();
        String title = ((TextView) details.requireView().findViewById(R.id.tv_title)).getText().toString();
        // 20% of the title's 117 minutes.
        VodPlayTest.watch(details, 1_404_000);

        main.bottomNav.setSelectedItemId(R.id.navigation_library);
        AppStart.settle(main);
        TabLayout tabs = main.findViewById(R.id.tabs_my_stuff);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names.add(tabs.getTabAt(i).getText().toString());
        }
        assertEquals(List.of("Continue Watching", "My List", "Downloads"), names);
        HistoryFragment history = (HistoryFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container).getChildFragmentManager().findFragmentByTag("f0");
        RecyclerView grid = history.rvHistory;
        // The latest watched first; titles watched in earlier tests of this JVM may follow.
        int watched = grid.getAdapter().getItemCount();
        assertEquals(title, ((TextView) grid.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        assertEquals("20%", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_progress)).getText().toString());

        // Opening it plays it from where it was left.
        grid.getChildAt(0).performClick();
        Intent resume = AppStart.settle(main);
        ActivityController<VodPlayerActivity> player = Robolectric.buildActivity(VodPlayerActivity.class, resume).setup();
        VodPlayTest.waitFor(() -> player.get().getExoPlayer() != null
                && player.get().getExoPlayer().getCurrentPosition() >= 1_404_000);
        player.get().finish();
        player.pause().stop().destroy();
        // The player saves its position again as it closes.
        AppStart.settle(main);

        grid.getChildAt(0).findViewById(R.id.btn_card_action).performClick();
        AppStart.settle(main);
        assertEquals(watched - 1, grid.getAdapter().getItemCount());
        // Closed, so a later night-mode change in this JVM does not recreate it.
        screen.pause().stop().destroy();
    }
}
