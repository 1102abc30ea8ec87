package com.telsara.app;

import static com.telsara.app.AppStart.row;
import static com.telsara.app.AppStart.texts;
import static com.telsara.app.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.channels.ConfigManager;
import com.telsara.app.ui.DonationFragment;
import com.telsara.app.ui.LocalPlayerActivity;
import com.telsara.app.ui.M3uChannelsFragment;
import com.telsara.app.ui.SimpleTestPlayerActivity;
import com.telsara.app.ui.movies.MoviesFragment;
import com.telsara.stubs.PublicHosts;
import com.telsara.stubs.StandInServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The screens that no menu opens, launched directly: each shows its content and does its job. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnlinkedScreensTest {
    @Before
    public void standIns() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        StandInServer.start();
    }

    @Test
    public void theM3uScreenGroupsThePlaylistByCountryAndPlaysAChannelWithItsGroup() throws Exception {
        MainActivity main = show(M3uChannelsFragment.Companion.newInstance(null));
        RecyclerView list = main.findViewById(R.id.recycler_view_channels);
        waitFor(() -> texts(list).contains("Germany"));
        assertTrue(PublicHosts.requests().contains("iptv-org.github.io/iptv/index.country.m3u"));
        assertTrue(texts(list).toString(), texts(list).containsAll(List.of("France", "Unknown")));
        // A channel without a group stands under Unknown.
        row(list, "Unknown").performClick();
        waitFor(() -> texts(list).contains("Cartoon Time"));
        main.getOnBackPressedDispatcher().onBackPressed();
        waitFor(() -> texts(list).contains("Germany"));

        row(list, "Germany").performClick();
        AppStart.settle(main);
        waitFor(() -> texts(list).contains("World Report"));
        assertEquals(2, list.getAdapter().getItemCount());
        row(list, "World Report").performClick();
        Intent player = AppStart.settle(main);
        assertEquals(LocalPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("https://media.stand-in.example/live/102/index.m3u8", player.getDataString());
        assertEquals(1, player.getIntExtra("iptv_initial_index", -1));
    }

    @Test
    public void theTestPlayerPlaysTheChosenStream() throws Exception {
        SimpleTestPlayerActivity player = Robolectric.buildActivity(SimpleTestPlayerActivity.class).setup().get();
        player.findViewById(R.id.stream1_button).performClick();
        TextView status = player.findViewById(R.id.status_text);
        waitFor(() -> status.getText().toString().equals("State: Ready"));
        assertTrue(PublicHosts.requests().contains("test-streams.mux.dev/x36xhzz/x36xhzz.m3u8"));
        player.findViewById(R.id.stop_button).performClick();
        assertEquals("Stopped", status.getText().toString());
    }

    @Test
    public void theDonationButtonOpensTheTributeLink() throws Exception {
        MainActivity main = show(new DonationFragment());
        main.findViewById(R.id.btn_open_tribute).performClick();
        Intent view = AppStart.settle(main);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith("https://t.me/tribute/"));
    }

    @Test
    public void theMoviesScreenListsTheProvidersTitles() throws Exception {
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, done) -> ConfigManager.INSTANCE.fetchConfig(RuntimeEnvironment.getApplication(), done));
        MoviesFragment movies = new MoviesFragment();
        show(movies);
        waitFor(() -> texts(movies.rvMovies).contains("The Glass Orchard"));
    }

    private static MainActivity show(Fragment fragment) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.settle(main);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment)
                .addToBackStack(null).commit();
        AppStart.settle(main);
        return main;
    }
}
