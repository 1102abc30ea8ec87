package com.telsara.app;

import static com.telsara.app.AppStart.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.media3.common.MediaItem;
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
import utils.PageStateCache;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** VOD player: Play on a title's details plays its stream from the media stand-in; progress resumes; the options panel switches sources and subtitles; episodes follow on. */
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
        Dialog panel = panel(player, R.id.btn_quality);
        panel.findViewById(R.id.tab_audio).performClick();
        AppStart.settle(player);
        row(panel, "Source 1 - 1080p").performClick();
        AppStart.settle(player);
        assertEquals(STREAM + "master.m3u8", uri(player));
        waitFor(() -> MediaHost.requests().contains("/vod/1003/0/0/master.m3u8"));
    }

    @Test
    public void choosingASubtitleOrAddingAnExternalOneSwitchesTheSubtitle() throws Exception {
        ActivityController<VodPlayerActivity> screen = Robolectric.buildActivity(VodPlayerActivity.class, open(details())).setup();
        VodPlayerActivity player = play(screen.get());
        // The stand-in's French subtitle, listed in the Subtitles tab, is attached to the stream.
        row(panel(player, R.id.btn_subtitle), "French").performClick();
        AppStart.settle(player);
        assertEquals(STREAM + "fr.vtt", subtitle(player).uri.toString());
        waitFor(() -> MediaHost.requests().contains("/vod/1003/0/0/fr.vtt"));

        // A subtitle URL typed into the add dialog is fetched, saved for the title and attached.
        row(panel(player, R.id.btn_subtitle), "(SRT)").performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.et_subtitle_url)).setText(STREAM + "en.vtt");
        add.findViewById(R.id.btn_save).performClick();
        waitFor(() -> subtitle(player).label != null && subtitle(player).label.toString().startsWith("External"));
        File attached = new File(subtitle(player).uri.getPath());
        assertTrue(new String(java.nio.file.Files.readAllBytes(attached.toPath())).startsWith("WEBVTT"));
        row(panel(player, R.id.btn_subtitle), "Remove external subtitle").performClick();

        // A windows-1251 file with no hints is read as Cyrillic, not as Arabic.
        File russian = new File(player.getCacheDir(), "ru.srt");
        java.nio.file.Files.write(russian.toPath(), "1\n00:00:01,000 --> 00:00:03,000\nПривет, как дела? Это тестовый субтитр.\n".getBytes("windows-1251"));
        row(panel(player, R.id.btn_subtitle), "(SRT)").performClick();
        Dialog addRussian = ShadowDialog.getLatestDialog();
        ((EditText) addRussian.findViewById(R.id.et_subtitle_url)).setText(russian.getPath());
        addRussian.findViewById(R.id.btn_save).performClick();
        waitFor(() -> !player.getExoPlayer().getCurrentMediaItem().localConfiguration.subtitleConfigurations.isEmpty()
                && subtitle(player).uri.getPath().endsWith(".srt"));
        String text = new String(java.nio.file.Files.readAllBytes(new File(subtitle(player).uri.getPath()).toPath()), "UTF-8");
        assertTrue(text, text.contains("Привет, как дела?"));
        close(screen);
    }

    @Test
    public void theNextEpisodePlaysFromTheDrawerAndByAutoNext() throws Exception {
        MovieDetailsFragment details = details("2");
        RecyclerView episodes = details.requireView().findViewById(R.id.rv_episodes);
        for (int i = 0; i < 10 && (episodes.getAdapter() == null || episodes.getAdapter().getItemCount() < 3); i++) {
            AppStart.settle(details.requireActivity());
        }
        int count = episodes.getAdapter().getItemCount();
        assertTrue(count >= 3);
        episodes.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = AppStart.settle(details.requireActivity());
        ActivityController<VodPlayerActivity> screen = Robolectric.buildActivity(VodPlayerActivity.class, open).setup();
        VodPlayerActivity player = play(screen.get());
        // The first series plays its season 1 episode 1.
        assertTrue(uri(player), uri(player).matches(".*/vod/\\d+/1/1/.*"));
        String series = uri(player).substring(0, uri(player).indexOf("/1/1/"));

        // The episode drawer lists the season; its second row plays episode 2.
        player.findViewById(R.id.btn_channel_list).performClick();
        RecyclerView drawer = player.getChannelListView();
        waitFor(() -> drawer.getAdapter() != null && drawer.getAdapter().getItemCount() == count);
        layout(drawer);
        drawer.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(() -> uri(player).startsWith(series + "/1/2/"));

        // Played to its end, episode 2 shows the auto-next countdown, which then plays episode 3.
        waitFor(() -> player.getExoPlayer().getDuration() > 0);
        player.getExoPlayer().seekTo(player.getExoPlayer().getDuration() - 1000);
        player.getExoPlayer().play();
        waitFor(() -> player.getLayoutAutoNext().getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        waitFor(() -> uri(player).startsWith(series + "/1/3/"));
        close(screen);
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

    /** The options panel that a control button opens. */
    private static Dialog panel(VodPlayerActivity player, int button) {
        player.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The panel's option whose label contains the text. */
    private static View row(Dialog panel, String text) {
        RecyclerView options = panel.findViewById(R.id.rv_quality_options);
        layout(options);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < options.getChildCount(); i++) {
            TextView name = options.getChildAt(i).findViewById(R.id.tv_quality_name);
            if (name != null && name.getText().toString().contains(text)) {
                return options.getChildAt(i);
            }
            labels.append(name == null ? "-" : name.getText()).append(" | ");
        }
        throw new AssertionError(text + " not in " + labels);
    }

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 3000);
    }

    private static MediaItem.SubtitleConfiguration subtitle(VodPlayerActivity player) {
        return player.getExoPlayer().getCurrentMediaItem().localConfiguration.subtitleConfigurations.get(0);
    }

    private static void close(ActivityController<VodPlayerActivity> screen) {
        screen.get().finish();
        screen.pause().stop().destroy();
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
        return details("1");
    }

    /** The first title of a Discover tab (channel "1" movies, "2" series) opened on its details screen. */
    static MovieDetailsFragment details(String channel) throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        StandInServer.start();
        return details(Robolectric.buildActivity(MainActivity.class), channel);
    }

    /** Discover's first movie on a main screen that the caller built (after the two lines above) and closes. */
    static MovieDetailsFragment details(ActivityController<MainActivity> screen) throws Exception {
        return details(screen, "1");
    }

    private static MovieDetailsFragment details(ActivityController<MainActivity> screen, String channel) throws Exception {
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, done) -> ConfigManager.INSTANCE.fetchConfig(RuntimeEnvironment.getApplication(), done));
        MainActivity main = screen.setup().get();
        AppStart.settle(main);
        PageStateCache.INSTANCE.setSavedAt(0L); // the pages cached by another test, gone as on a fresh start
        if (channel.equals("1")) {
            main.bottomNav.setSelectedItemId(R.id.navigation_movies);
        } else {
            main.navigationView.getMenu().performIdentifierAction(20001, 0);
        }
        AppStart.settle(main);
        DiscoverHostFragment host = (DiscoverHostFragment) shown(main);
        VodBrowseFragment movies = (VodBrowseFragment) host.getChildFragmentManager().getFragments().stream()
                .filter(f -> channel.equals("1") || ((VodBrowseFragment) f).getChannelId().equals(channel)).findFirst().get();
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

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
