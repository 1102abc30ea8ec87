package com.telsara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.channels.ConfigManager;
import app.data.download.WatchHistory;
import app.db.tasks.ContentRepository;
import app.db.tasks.ContentRepositoryQueriesKt;
import com.telsara.app.ui.VodBrowseFragment;
import com.telsara.app.ui.VodPlayerActivity;
import com.telsara.app.ui.movies.DiscoverHostFragment;
import com.telsara.app.ui.movies.MovieDetailsFragment;
import com.telsara.stubs.MediaHost;
import com.telsara.stubs.StandInServer;

import java.io.File;
import java.util.function.BooleanSupplier;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** VOD player: Play on a title's details plays its stream from the media stand-in; progress resumes; the options panel switches sources. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VodPlayTest {
    @Test
    public void playOnDetailsPlaysTheTitlesStream() throws Exception {
        VodPlayerActivity player = play(details());
        AppStart.screenshot(player, new File("target/vod-player.png"));
        // The first source of the stand-in's links (the 720p one) plays, segments included.
        assertEquals(STREAM + "720.m3u8", uri(player));
        waitFor(() -> MediaHost.requests().contains("/vod/1003/0/0/720/0.ts"));
    }

    @Test
    public void leavingAndReopeningResumesAtTheSavedPosition() throws Exception {
        MovieDetailsFragment details = details();
        watch(details, 600_000);

        // Back on details (the player's result), Play says Resume and the player starts where it was left.
        shadowOf(details.requireActivity()).receiveResult(new Intent(details.requireContext(), VodPlayerActivity.class), 0, null);
        waitFor(() -> details.btnPlay.getText().toString().equals("Resume"));
        VodPlayerActivity again = play(Robolectric.buildActivity(VodPlayerActivity.class, open(details)).setup().get());
        waitFor(() -> again.getExoPlayer().getCurrentPosition() >= 600_000);
    }

    @Test
    public void choosingAnotherSourceInTheOptionsPanelPlaysIt() throws Exception {
        VodPlayerActivity player = play(details());
        player.findViewById(R.id.btn_quality).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog panel = ShadowDialog.getLatestDialog();
        panel.findViewById(R.id.tab_audio).performClick();
        AppStart.settle(player);
        RecyclerView options = panel.findViewById(R.id.rv_quality_options);
        options.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        options.layout(0, 0, 800, 2000);
        View row = null;
        for (int i = 0; i < options.getChildCount(); i++) {
            TextView name = options.getChildAt(i).findViewById(R.id.tv_quality_name);
            if (name != null && name.getText().toString().contains("Source 1 - 1080p")) {
                row = options.getChildAt(i);
            }
        }
        row.performClick();
        AppStart.settle(player);
        assertEquals(STREAM + "master.m3u8", uri(player));
        waitFor(() -> MediaHost.requests().contains("/vod/1003/0/0/master.m3u8"));
    }

    /** Plays the title from its details and leaves the player at the position; waits until it is saved. */
    static void watch(MovieDetailsFragment details, long position) throws Exception {
        ActivityController<VodPlayerActivity> player = Robolectric.buildActivity(VodPlayerActivity.class, open(details));
        play(player.setup().get());
        // Once the stream's length is known, as after a while of watching.
        waitFor(() -> player.get().getExoPlayer().getDuration() > 0);
        player.get().getExoPlayer().seekTo(position);
        player.get().finish();
        player.pause().stop().destroy();
        ContentRepository repository = new ContentRepository(details.requireContext());
        String key = details.movieUrl;
        waitFor(() -> saved(repository, key) != null
                && Math.abs(((WatchHistory) saved(repository, key)).getLastWatchedPosition() - position) < 60_000);
    }

    private static final String STREAM = "https://media.stand-in.example/vod/1003/0/0/";

    /** Play on details: the intent it starts. */
    private static Intent open(MovieDetailsFragment details) throws Exception {
        details.btnPlay.performClick();
        Intent intent = AppStart.settle(details.requireActivity());
        assertEquals(VodPlayerActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static VodPlayerActivity play(MovieDetailsFragment details) throws Exception {
        return play(Robolectric.buildActivity(VodPlayerActivity.class, open(details)).setup().get());
    }

    /** Waits until the player has a stream from the stand-in's links. */
    private static VodPlayerActivity play(VodPlayerActivity player) throws Exception {
        waitFor(() -> player.getExoPlayer() != null && player.getExoPlayer().getCurrentMediaItem() != null);
        return player;
    }

    private static String uri(VodPlayerActivity player) {
        return player.getExoPlayer().getCurrentMediaItem().localConfiguration.uri.toString();
    }

    private static Object saved(ContentRepository repository, String key) {
        try {
            return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                    (scope, c) -> ContentRepositoryQueriesKt.getWatchHistory(repository, key, c));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Discover's first movie opened on its details screen. */
    static MovieDetailsFragment details() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        StandInServer.start();
        return details(Robolectric.buildActivity(MainActivity.class));
    }

    /** The same on a main screen that the caller built (after the two lines above) and closes. */
    static MovieDetailsFragment details(ActivityController<MainActivity> screen) throws Exception {
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, done) -> ConfigManager.INSTANCE.fetchConfig(RuntimeEnvironment.getApplication(), done));
        MainActivity main = screen.setup().get();
        AppStart.settle(main);
        main.bottomNav.setSelectedItemId(R.id.navigation_movies);
        AppStart.settle(main);
        DiscoverHostFragment host = (DiscoverHostFragment) shown(main);
        VodBrowseFragment movies = (VodBrowseFragment) host.getChildFragmentManager().getFragments().get(0);
        waitFor(() -> movies.moviesAdapter.getItemCount() > 0);
        RecyclerView grid = movies.rvContent;
        int first = grid.getAdapter().getItemCount() - movies.moviesAdapter.getItemCount();
        for (int i = 0; i < 10 && grid.findViewHolderForAdapterPosition(first) == null; i++) {
            grid.scrollBy(0, 300);
        }
        grid.findViewHolderForAdapterPosition(first).itemView.performClick();
        AppStart.settle(main);
        MovieDetailsFragment details = (MovieDetailsFragment) shown(main);
        TextView title = details.requireView().findViewById(R.id.tv_title);
        waitFor(() -> title.getText().length() > 0 && details.btnPlay.hasOnClickListeners());
        return details;
    }

    private static Fragment shown(MainActivity main) {
        main.getSupportFragmentManager().executePendingTransactions();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
