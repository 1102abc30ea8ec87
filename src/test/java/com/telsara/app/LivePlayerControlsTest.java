package com.telsara.app;

import static com.telsara.app.AppStart.row;
import static com.telsara.app.AppStart.shown;
import static com.telsara.app.AppStart.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.channels.LivePlayerManager;
import com.google.android.material.tabs.TabLayout;
import com.telsara.app.ui.CategoriesFragment;
import com.telsara.app.ui.FavoritesFragment;
import com.telsara.app.ui.LocalPlayerActivity;
import com.telsara.stubs.MediaHost;
import com.telsara.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The full-screen live player's controls: its server list, a failing stream, the favourite button and back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
public class LivePlayerControlsTest {
    private ActivityController<MainActivity> screen;

    @Test
    public void anotherServerIsRequestedAndAFailingStreamShowsTheError() throws Exception {
        LocalPlayerActivity player = openPlayer("Kids", "Cartoon Time");
        assertEquals("https://media.stand-in.example/live/106/index.m3u8", playing());

        player.findViewById(R.id.btn_server).performClick();
        AppStart.settle(player);
        RecyclerView servers = ShadowDialog.getLatestDialog().findViewById(R.id.rv_quality_options);
        assertEquals(List.of("HD", "SD"), texts(servers));
        row(servers, "SD").performClick();
        AppStart.settle(player);
        assertEquals("https://media.stand-in.example/live/106/backup.m3u8", playing());
        assertTrue(MediaHost.requests().contains("/live/106/backup.m3u8"));

        // The next channel's only server answers 503: after the player's retries, its message shows.
        player.findViewById(R.id.btn_next_channel).performClick();
        TextView error = player.findViewById(R.id.error_text);
        for (int i = 0; i < 12 && error.getVisibility() != View.VISIBLE; i++) {
            AppStart.settle(player);
        }
        assertEquals("Storybook", ((TextView) player.findViewById(R.id.tv_player_title)).getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("All servers failed. Try another channel.", error.getText().toString());
    }

    @Test
    public void aFavouriteFromThePlayerShowsInMyListAfterBack() throws Exception {
        LocalPlayerActivity player = openPlayer("News", "World Report");
        player.findViewById(R.id.btn_favorite).performClick();
        player.findViewById(R.id.btn_back).performClick();
        Intent back = shadowOf(player).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(R.id.navigation_live, back.getIntExtra("select_tab", -1));

        MainActivity main = screen.newIntent(back).resume().get();
        AppStart.settle(main);
        assertEquals(R.id.navigation_live, main.bottomNav.getSelectedItemId());
        assertEquals(CategoriesFragment.class, shown(main).getClass());
        main.bottomNav.setSelectedItemId(R.id.navigation_library);
        AppStart.settle(main);
        ((TabLayout) main.findViewById(R.id.tabs_my_stuff)).getTabAt(1).select();
        AppStart.settle(main);
        FavoritesFragment favourites = (FavoritesFragment) shown(main).getChildFragmentManager().findFragmentByTag("f1");
        // The Live tab is the first.
        assertEquals(List.of("World Report"), texts(favourites.getRvFavorites()));
        screen.pause().stop().destroy();
    }

    /** From the main screen: Live, a category, a channel that plays inline, then full screen. */
    private LocalPlayerActivity openPlayer(String category, String channel) throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        StandInServer.start();
        AppStart.noPlayer();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.btn_english).performClick();
        AppStart.settle(splash);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        AppStart.settle(main);
        main.bottomNav.setSelectedItemId(R.id.navigation_live);
        AppStart.settle(main);
        Fragment live = shown(main);
        row(live.requireView().findViewById(R.id.rv_category_tabs), category).performClick();
        AppStart.settle(main);
        row(live.requireView().findViewById(R.id.recycler_view_channels), channel).performClick();
        AppStart.settle(main);
        live.requireView().findViewById(R.id.inline_btn_fullscreen).performClick();
        Intent fullscreen = AppStart.settle(main);
        // The main screen goes to the background, as under the full-screen player on a device.
        screen.pause();
        LocalPlayerActivity player = Robolectric.buildActivity(LocalPlayerActivity.class, fullscreen).setup().get();
        AppStart.settle(player);
        assertEquals(channel, ((TextView) player.findViewById(R.id.tv_player_title)).getText().toString());
        return player;
    }

    private static String playing() {
        return LivePlayerManager.INSTANCE.getMainPlayer().getCurrentMediaItem().localConfiguration.uri.toString();
    }
}
