package com.telsara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.channels.LivePlayerManager;
import com.telsara.app.model.MatchChannel;
import com.telsara.app.ui.EventsFragment;
import com.telsara.app.ui.LocalPlayerActivity;
import com.telsara.app.ui.MatchListAdapter;
import com.telsara.stubs.MediaHost;
import com.telsara.stubs.StandInServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Events from the bottom bar: today's matches by league, the league filter, a match's channels. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    @Test
    public void listsTodaysMatchesFiltersByLeagueAndShowsAMatchsChannels() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        StandInServer.start();
        AppStart.noPlayer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.settle(main);
        main.bottomNav.setSelectedItemId(R.id.navigation_events);
        main.getSupportFragmentManager().executePendingTransactions();
        EventsFragment events = (EventsFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        waitFor(() -> events.recyclerView.getAdapter() != null);

        // Leagues in the order their first match kicks off; tomorrow's match is not listed.
        assertEquals(Arrays.asList("Coastal Cup", "Redcliff Albion", "Pinewood Athletic", "Highland Championship",
                "Highpeak", "Premier League", "Northbridge Rovers", "Harbour Town"), rows(events.recyclerView));

        row(events.leaguesRecyclerView, 2).performClick(); // Premier League
        AppStart.settle(main);
        assertEquals(Arrays.asList("Premier League", "Northbridge Rovers", "Harbour Town"), rows(events.recyclerView));

        row(events.recyclerView, 2).performClick(); // Harbour Town vs Millbrook Wanderers
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView channels = dialog.findViewById(R.id.cm_rv_channels);
        waitFor(() -> channels.getAdapter() != null);
        List<String> names = new ArrayList<>();
        for (Object channel : ((MatchListAdapter) channels.getAdapter()).getItems()) {
            names.add(((MatchChannel) channel).getName());
        }
        assertEquals(Arrays.asList("Football One", "Sport One"), names);
        assertEquals("Harbour Town", ((TextView) dialog.findViewById(R.id.cm_tv_team1)).getText().toString());

        // Football One is also a live channel: it plays in the live player, which builds the shared
        // player that no inline play has built before.
        row(channels, 0).performClick();
        Intent player = AppStart.settle(main);
        assertEquals(LocalPlayerActivity.class.getName(), player.getComponent().getClassName());
        LocalPlayerActivity fullScreen = Robolectric.buildActivity(LocalPlayerActivity.class, player).setup().get();
        AppStart.settle(fullScreen);
        assertEquals("Football One", ((TextView) fullScreen.findViewById(R.id.tv_player_title)).getText().toString());
        assertEquals("https://media.stand-in.example/live/103/index.m3u8",
                LivePlayerManager.INSTANCE.getMainPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(MediaHost.requests().contains("/live/103/index.m3u8"));
    }

    /** The text each row shows: a league header's name, a match row's home team. */
    private static List<String> rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView team = holder.itemView.findViewById(R.id.tv_team1_name);
            TextView league = holder.itemView.findViewById(R.id.tv_league_name);
            rows.add((team != null ? team : league).getText().toString());
        }
        return rows;
    }

    /** The row at a position, laid out in a window large enough to hold every row. */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
