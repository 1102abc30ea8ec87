package com.telsara.app;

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
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;

import app.channels.ConfigManager;
import app.data.download.DownloadStatus;
import app.data.download.DownloadedItem;
import com.telsara.app.data.local.db.AppDatabase;
import com.telsara.app.ui.VodBrowseFragment;
import com.telsara.app.ui.downloads.DownloadOptionsBottomSheet;
import com.telsara.app.ui.movies.DiscoverHostFragment;
import com.telsara.app.ui.movies.MovieDetailsFragment;
import com.telsara.stubs.MediaHost;
import com.telsara.stubs.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Downloads: details' Download with the chosen options queues the title; the worker runs, and a failing stream waits for retry. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest {
    @Test
    public void aFailingDownloadWaitsForRetry() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity main = start(app);
        main.showFragment(MovieDetailsFragment.Companion.newInstance("{\"id\":\"1004\"}", "DirectMovieBoxProvider"), true);
        AppStart.settle(main);
        MovieDetailsFragment details = (MovieDetailsFragment) shown(main);
        download(main, details);

        // The stand-in answers the segments with 500: the worker waits for a retry and says so.
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        waitFor(() -> notification(nm, "Waiting for retry") != null, 600);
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
        assertTrue(video.getPath().startsWith(new File(app.getFilesDir(), "downloads").getPath()));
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

    /** Details' Download, then the options sheet's confirm with its preselected quality. */
    private static void download(MainActivity main, MovieDetailsFragment details) throws Exception {
        TextView title = details.requireView().findViewById(R.id.tv_title);
        waitFor(() -> title.getText().length() > 0);
        details.requireView().findViewById(R.id.btn_download).performClick();
        waitFor(() -> options(main) != null && options(main).getView() != null);
        options(main).requireView().findViewById(R.id.btn_download_confirm).performClick();
    }

    private static DownloadOptionsBottomSheet options(MainActivity main) {
        return (DownloadOptionsBottomSheet) main.getSupportFragmentManager().findFragmentByTag("download_options");
    }

    private static Fragment shown(MainActivity main) {
        main.getSupportFragmentManager().executePendingTransactions();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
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
