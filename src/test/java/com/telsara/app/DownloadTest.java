package com.telsara.app;

import static com.telsara.app.AppStart.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.Schedulers;
import androidx.work.impl.WorkManagerImpl;

import app.channels.ConfigManager;
import app.data.download.DownloadStatus;
import app.data.download.DownloadedItem;
import app.db.tasks.CacheStringTask;
import app.db.tasks.ContentRepository;
import app.db.tasks.MovieInsertTask;
import app.download.DownloadNotificationsKt;
import app.download.DownloadRepository;
import app.download.StreamDownloaderKt;
import app.downloads.ui.DownloadListAdapter;
import app.downloads.ui.DownloadListItem;
import com.google.android.material.tabs.TabLayout;
import com.telsara.app.providers.TvType;
import com.telsara.app.ui.VodPlayerActivity;
import androidx.media3.common.Player;
import com.telsara.app.data.local.db.AppDatabase;
import com.telsara.app.ui.VodBrowseFragment;
import com.telsara.app.ui.downloads.DownloadOptionsBottomSheet;
import com.telsara.app.ui.movies.DiscoverHostFragment;
import com.telsara.app.ui.movies.MovieDetailsFragment;
import com.telsara.stubs.MediaHost;
import com.telsara.stubs.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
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
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Downloads: details' Download with the chosen options queues the title; the worker downloads the
 * AES-128 stream decrypted; a failing stream is retried, then shown failed, and Retry queues it
 * again; the notification's Pause pauses a running download, which stays paused once its run has
 * stopped, and Resume downloads it; the Downloads screen shows progress, pauses, resumes, plays a
 * completed download offline and deletes it. A title's details know its downloads (Download says a
 * completed one is downloaded and queues a failed one again) and its episodes' downloads and
 * watches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest {
    @Test
    public void aFailingDownloadFailsAndRetryRestartsIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity main = start(app);
        main.showFragment(MovieDetailsFragment.Companion.newInstance("{\"id\":\"1004\"}", "DirectMovieBoxProvider"), true);
        AppStart.settle(main);
        MovieDetailsFragment details = (MovieDetailsFragment) shown(main);
        String id = details.movieUrl;
        download(main, details);

        // The stand-in answers the segments with 500: the worker waits for a retry and says so.
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        waitFor(() -> notificationText(nm, id).startsWith("Waiting for retry"), 600);
        // WorkManager runs it again after each backoff; the fourth failing run marks it failed, and
        // the notification offers Retry.
        waitFor(() -> skipBackoff(app, id) && item(app, id).getDownloadState() == DownloadStatus.FAILED
                && notificationText(nm, id).equals("Download failed"), 600);
        assertEquals("Retry", shadowOf(nm).getNotification(DownloadNotificationsKt.notificationId(id)).actions[0].title.toString());

        // The Downloads screen's row shows it failed; its button queues it again.
        RecyclerView list = downloadsList(main);
        waitFor(() -> text(row(list, id), R.id.tv_download_percent).equals("Failed"));
        row(list, id).findViewById(R.id.btn_download_pause).performClick();
        waitFor(() -> item(app, id).getDownloadState() != DownloadStatus.FAILED && pending(app, id));

        // Removed, as the Downloads screen's delete does, so that its retries don't run on in this
        // shared JVM.
        StreamDownloaderKt.cancelDownload(app, id);
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, done) -> AppDatabase.Companion.getDatabase(app).getFavoriteDao().deleteByContentId(id, done));
        main.finish();
    }

    @Test
    public void theNotificationsPauseActionPausesTheDownload() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity main = start(app);
        String id = "notification-pause-1001";
        DownloadedItem queued = new DownloadedItem(id, "Harbor Lights", null, null, TvType.Movie, 0, 0, null, null, null,
                DownloadStatus.QUEUED, 0, -1, "1080p", null, 0L, System.currentTimeMillis(),
                "https://media.stand-in.example/vod/1001/0/0/master.m3u8", null, "{}", "[]", "[]", "[]", "[]");
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, done) -> AppDatabase.Companion.getDatabase(app).getFavoriteDao().deleteByContentId(id, done));
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, done) -> DownloadRepository.INSTANCE.enqueue(app, queued, done));

        // While it downloads, the notification's Pause goes to the receiver.
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        waitFor(() -> notificationText(nm, id).startsWith("Downloading video") && pending(app, id), 600);
        Notification.Action pause = shadowOf(nm).getNotification(DownloadNotificationsKt.notificationId(id)).actions[0];
        assertEquals("Pause", pause.title.toString());
        pause.actionIntent.send();
        waitFor(() -> item(app, id).getDownloadState() == DownloadStatus.PAUSED && notificationText(nm, id).equals("Paused") && !pending(app, id));
        // The cancelled run fetches the stream to its last segment before it stops; it stays paused.
        waitFor(() -> MediaHost.requests().contains("/vod/1001/0/0/1080/3239.ts"), 600);
        Thread.sleep(2000);
        assertEquals(DownloadStatus.PAUSED, item(app, id).getDownloadState());
        assertEquals("Paused", notificationText(nm, id));

        // Its Resume downloads it again to the end.
        shadowOf(nm).getNotification(DownloadNotificationsKt.notificationId(id)).actions[0].actionIntent.send();
        waitFor(() -> item(app, id).getDownloadState() == DownloadStatus.COMPLETED && notificationText(nm, id).contains("Ready to watch offline"), 600);

        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, done) -> AppDatabase.Companion.getDatabase(app).getFavoriteDao().deleteByContentId(id, done));
        main.finish();
    }

    @Test
    public void aTitleDownloadsDecryptedToTheDownloadsFolder() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity main = start(app);
        main.showFragment(MovieDetailsFragment.Companion.newInstance("{\"id\":\"1005\"}", "DirectMovieBoxProvider"), true);
        AppStart.settle(main);
        MovieDetailsFragment details = (MovieDetailsFragment) shown(main);
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, done) -> AppDatabase.Companion.getDatabase(app).getFavoriteDao().deleteByContentId(details.movieUrl, done));
        download(main, details);

        // The stand-in's stream is AES-128 (a key URI, IVs from the media sequence): the worker
        // writes the decrypted MPEG-TS (a sync byte every 188 bytes) under files/downloads.
        waitFor(() -> item(app, details.movieUrl) != null && item(app, details.movieUrl).getDownloadState() == DownloadStatus.COMPLETED, 1200);
        File video = new File(item(app, details.movieUrl).getVideoFilePath());
        // (WorkManager keeps the first test's context in this shared JVM, so not this test's files dir.)
        assertTrue(video.getPath().contains("/files/downloads/movies/"));
        byte[] bytes = Files.readAllBytes(video.toPath());
        assertEquals(0, bytes.length % 188);
        assertEquals(6300 / 2 * 1692, bytes.length);
        for (int i = 0; i < bytes.length; i += 188) {
            assertEquals(0x47, bytes[i]);
        }
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        waitFor(() -> notification(nm, "Ready to watch offline") != null);
        main.finish();
    }

    @Test
    public void theDownloadsScreenShowsProgressAndPausesResumesAndDeletes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity main = start(app);
        // A download that the worker left at 40%, its work not running.
        String id = "downloads-screen-1005";
        DownloadedItem left = new DownloadedItem(id, "Quiet Hours", null, null, TvType.Movie, 0, 0, null, null, null,
                DownloadStatus.DOWNLOADING_VIDEO, 40, -1, "1080p", null, 0L, System.currentTimeMillis(),
                "https://media.stand-in.example/vod/1005/0/0/master.m3u8", null, "{}", "[]", "[]", "[]", "[]");
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, done) -> AppDatabase.Companion.getDatabase(app).getFavoriteDao().insert(left, done));

        RecyclerView list = downloadsList(main);
        waitFor(() -> row(list, id) != null && text(row(list, id), R.id.tv_download_percent).equals("40%"));

        row(list, id).findViewById(R.id.btn_download_pause).performClick();
        waitFor(() -> item(app, id).getDownloadState() == DownloadStatus.PAUSED
                && text(row(list, id), R.id.tv_download_percent).equals("40% (paused)"));

        // Resume queues it again: the worker downloads it, and the row becomes a completed one.
        row(list, id).findViewById(R.id.btn_download_pause).performClick();
        waitFor(() -> item(app, id).getDownloadState() == DownloadStatus.COMPLETED
                && row(list, id) != null && row(list, id).findViewById(R.id.btn_download_delete) != null, 1200);
        File video = new File(item(app, id).getVideoFilePath());
        assertTrue(video.isFile());

        // Play: the VOD player plays the downloaded file, asking the stream host for nothing.
        int asked = MediaHost.requests().size();
        row(list, id).findViewById(R.id.btn_download_play).performClick();
        Intent offline = AppStart.settle(main);
        assertTrue(offline.getBooleanExtra("extra_offline", false));
        ActivityController<VodPlayerActivity> player = Robolectric.buildActivity(VodPlayerActivity.class, offline).setup();
        waitFor(() -> player.get().getExoPlayer() != null && player.get().getExoPlayer().getCurrentMediaItem() != null);
        assertEquals(Uri.fromFile(video), player.get().getExoPlayer().getCurrentMediaItem().localConfiguration.uri);
        AppStart.settle(player.get());
        assertEquals(null, player.get().getExoPlayer().getPlayerError());
        assertTrue(player.get().getExoPlayer().getPlaybackState() != Player.STATE_IDLE);
        assertTrue(MediaHost.requests().subList(asked, MediaHost.requests().size()).stream().noneMatch(p -> p.startsWith("/vod/1005/")));
        player.pause().stop().destroy();

        row(list, id).findViewById(R.id.btn_download_delete).performClick();
        AppStart.settle(main);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> item(app, id) == null && row(list, id) == null);
        assertTrue(!video.exists());
        main.finish();
    }

    @Test
    public void detailsKnowTheTitlesDownloadsAndWatchedEpisodes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity main = start(app);
        // The movie's download, completed as the worker leaves it: Download says so and starts none.
        String id = "{\"id\":\"1004\"}";
        insert(app, new DownloadedItem(id, "Static Run", null, null, TvType.Movie, 0, 0, null, null, null,
                DownloadStatus.COMPLETED, 100, -1, "1080p", null, 0L, System.currentTimeMillis(),
                "https://media.stand-in.example/vod/1004/0/0/master.m3u8", null, "{}", "[]", "[]", "[]", "[]"));
        main.showFragment(MovieDetailsFragment.Companion.newInstance(id, "DirectMovieBoxProvider"), true);
        AppStart.settle(main);
        MovieDetailsFragment details = (MovieDetailsFragment) shown(main);
        waitFor(() -> details.getLoadResponse() != null && details.getDownloadItem() != null);
        details.requireView().findViewById(R.id.btn_download).performClick();
        waitFor(() -> snackbar(main).equals("Downloaded"));
        assertTrue(options(main) == null && !pending(app, id));

        // Failed: Download queues it again.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, done) -> AppDatabase.Companion.getDatabase(app)
                .getFavoriteDao().updateDownloadState(id, DownloadStatus.FAILED, done));
        waitFor(() -> details.getDownloadItem().getDownloadState() == DownloadStatus.FAILED);
        details.requireView().findViewById(R.id.btn_download).performClick();
        waitFor(() -> item(app, id).getDownloadState() != DownloadStatus.FAILED && pending(app, id));
        StreamDownloaderKt.cancelDownload(app, id);
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, done) -> AppDatabase.Companion.getDatabase(app).getFavoriteDao().deleteByContentId(id, done));

        // Saltmarsh: episode 1 downloaded, episode 2 watched to its end.
        String series = "{\"id\":\"2003\"}";
        insert(app, new DownloadedItem(series + "_s1e1", "Saltmarsh", null, null, TvType.TvSeries, 1, 1, null, null, null,
                DownloadStatus.COMPLETED, 100, -1, "1080p", null, 0L, System.currentTimeMillis(),
                "https://media.stand-in.example/vod/2003/1/1/master.m3u8", null, "{}", "[]", "[]", "[]", "[]"));
        ContentRepository repository = new ContentRepository(app);
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                new MovieInsertTask(series, 1, 2, "Saltmarsh", "", TvType.TvSeries, 2_950_000L, 3_000_000L, 0, 0, 0, 0, repository, null));
        main.showFragment(MovieDetailsFragment.Companion.newInstance(series, "DirectMovieBoxProvider"), true);
        AppStart.settle(main);
        RecyclerView episodes = ((MovieDetailsFragment) shown(main)).requireView().findViewById(R.id.rv_episodes);
        waitFor(() -> episodes.getChildCount() == 2 && AppStart.texts(episodes.getChildAt(1)).contains("Watched")
                && shadowOf(((ImageView) episodes.getChildAt(0).findViewById(R.id.btn_episode_download)).getDrawable())
                        .getCreatedFromResId() == R.drawable.ic_download_done);
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, done) -> AppDatabase.Companion.getDatabase(app).getFavoriteDao().deleteByContentId(series + "_s1e1", done));
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, new CacheStringTask(repository, series, null, 4));
        main.finish();
    }

    /** My Stuff's Downloads tab: its list. */
    private static RecyclerView downloadsList(MainActivity main) throws InterruptedException {
        main.bottomNav.setSelectedItemId(R.id.navigation_library);
        AppStart.settle(main);
        Fragment myStuff = shown(main);
        TabLayout tabs = myStuff.requireView().findViewById(R.id.tabs_my_stuff);
        tabs.getTabAt(2).select();
        AppStart.settle(main);
        waitFor(() -> myStuff.getChildFragmentManager().findFragmentByTag("f2") != null);
        return myStuff.getChildFragmentManager().findFragmentByTag("f2").requireView().findViewById(R.id.rv_downloads);
    }

    /** Whether WorkManager holds work for the download that is not finished (waiting or running). */
    private static boolean pending(Context app, String id) {
        try {
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork("download_" + id).get().stream()
                    .anyMatch(w -> !w.getState().isFinished());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * WorkManager measures a retry's backoff (30 s, 60 s, 120 s) on the wall clock, which neither
     * the looper's clock nor a short test moves: a waiting retry's enqueue time is set back by it,
     * and WorkManager schedules its work again (off the main thread, as its database wants).
     * Always true, so that it can stand in a waitFor condition.
     */
    private static boolean skipBackoff(Context app, String id) {
        WorkManagerImpl wm = WorkManagerImpl.getInstance(app);
        Thread skip = new Thread(() -> {
            try {
                for (WorkInfo w : wm.getWorkInfosForUniqueWork("download_" + id).get()) {
                    if (w.getState() == WorkInfo.State.ENQUEUED && w.getRunAttemptCount() > 0) {
                        wm.getWorkDatabase().workSpecDao().setLastEnqueueTime(w.getId().toString(), 0);
                        Schedulers.schedule(wm.getConfiguration(), wm.getWorkDatabase(), wm.getSchedulers());
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        skip.start();
        try {
            skip.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** The text of the download's notification, or "" when it has none. */
    private static String notificationText(NotificationManager nm, String id) {
        Notification n = shadowOf(nm).getNotification(DownloadNotificationsKt.notificationId(id));
        CharSequence text = n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT);
        return text == null ? "" : text.toString();
    }

    /** The Downloads list's row of a content id, or null when it shows none. */
    private static View row(RecyclerView list, String id) {
        DownloadListAdapter adapter = (DownloadListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getCurrentList().get(i) instanceof DownloadListItem.Item
                    && ((DownloadListItem.Item) adapter.getCurrentList().get(i)).getItem().getContentId().equals(id)) {
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                return holder == null ? null : holder.itemView;
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        return row == null ? "" : ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void insert(Context app, DownloadedItem item) throws InterruptedException {
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, done) -> AppDatabase.Companion.getDatabase(app).getFavoriteDao().insert(item, done));
    }

    /** The text of the snackbar that the screen shows, or "". */
    private static String snackbar(MainActivity main) {
        TextView text = main.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? "" : text.getText().toString();
    }

    private static DownloadedItem item(Context app, String id) {
        try {
            return (DownloadedItem) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                    (scope, done) -> AppDatabase.Companion.getDatabase(app).getFavoriteDao().getByContentId(id, done));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Notification notification(NotificationManager nm, String text) {
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            CharSequence content = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (content != null && content.toString().contains(text)) {
                return n;
            }
        }
        return null;
    }

    /** The app started on a device on Wi-Fi: WorkManager initialized as androidx.startup does it. */
    private static MainActivity start(Context app) throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        StandInServer.start();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, done) -> ConfigManager.INSTANCE.fetchConfig(app, done));
        Robolectric.setupContentProvider(InitializationProvider.class, "com.telsara.app.androidx-startup");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.settle(main);
        return main;
    }

    /**
     * Details' Download, then the options sheet's confirm with its preselected quality, made while
     * another write holds the database (as a running download's progress does): the sheet has
     * closed before the row is written.
     */
    private static void download(MainActivity main, MovieDetailsFragment details) throws Exception {
        TextView title = details.requireView().findViewById(R.id.tv_title);
        waitFor(() -> title.getText().length() > 0);
        details.requireView().findViewById(R.id.btn_download).performClick();
        waitFor(() -> options(main) != null && options(main).getView() != null);
        CountDownLatch held = new CountDownLatch(1);
        Thread busy = new Thread(() -> AppDatabase.Companion.getDatabase(main).runInTransaction(() -> {
            held.countDown();
            Thread.sleep(500);
            return null;
        }));
        busy.start();
        held.await();
        options(main).requireView().findViewById(R.id.btn_download_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        busy.join();
    }

    private static DownloadOptionsBottomSheet options(MainActivity main) {
        return (DownloadOptionsBottomSheet) main.getSupportFragmentManager().findFragmentByTag("download_options");
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, 200);
    }

    private static void waitFor(BooleanSupplier condition, int tries) throws InterruptedException {
        for (int i = 0; i < tries && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
