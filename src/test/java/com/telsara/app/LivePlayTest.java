package com.telsara.app;

import static com.telsara.app.AppStart.row;
import static com.telsara.app.AppStart.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.channels.LivePlayerManager;
import com.telsara.app.ui.LocalPlayerActivity;
import com.telsara.stubs.MediaHost;
import com.telsara.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** Live TV: a tapped channel plays inline from the media stand-in, and full screen opens its player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
public class LivePlayTest {
    @Test
    public void aTappedChannelPlaysInlineThenFullScreenWhereThePreviousChannelReplacesIt() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        StandInServer.start();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.btn_english).performClick();
        AppStart.settle(splash);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment live = AppStart.openNews(main);

        row(live.requireView().findViewById(R.id.recycler_view_channels), "World Report").performClick();
        AppStart.settle(main);
        assertNotNull(LivePlayerManager.INSTANCE.getMainPlayer());
        assertEquals("https://media.stand-in.example/live/102/index.m3u8",
                LivePlayerManager.INSTANCE.getMainPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        // The player asks the stream host for the playlist, then for its segments.
        assertTrue(MediaHost.requests().toString(), MediaHost.requests().contains("/live/102/index.m3u8"));

        live.requireView().findViewById(R.id.inline_btn_fullscreen).performClick();
        Intent fullscreen = AppStart.settle(main);
        assertEquals(LocalPlayerActivity.class.getName(), fullscreen.getComponent().getClassName());
        // The full-screen player opens on the same channel and plays its stream.
        LocalPlayerActivity player = Robolectric.buildActivity(LocalPlayerActivity.class, fullscreen).setup().get();
        AppStart.settle(player);
        assertEquals("World Report", ((TextView) player.findViewById(R.id.tv_player_title)).getText().toString());
        assertEquals("https://media.stand-in.example/live/102/index.m3u8",
                LivePlayerManager.INSTANCE.getMainPlayer().getCurrentMediaItem().localConfiguration.uri.toString());

        // The previous channel of the category replaces it.
        player.findViewById(R.id.btn_prev_channel).performClick();
        AppStart.settle(player);
        assertEquals("Stand-in News 24", ((TextView) player.findViewById(R.id.tv_player_title)).getText().toString());
        assertEquals("https://media.stand-in.example/live/101/index.m3u8",
                LivePlayerManager.INSTANCE.getMainPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(MediaHost.requests().contains("/live/101/index.m3u8"));
    }
}
