package com.telsara.app;

import static com.telsara.app.AppStart.shown;
import static com.telsara.app.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.media3.common.MediaItem;
import androidx.recyclerview.widget.RecyclerView;

import com.telsara.app.ui.ShortsPlayerActivity;
import com.telsara.app.ui.VodBrowseFragment;
import com.telsara.app.ui.movies.MovieDetailsFragment;
import com.telsara.stubs.MediaHost;

import java.io.File;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Shorts: a shorts title's episode opens the vertical player on it; a swipe up plays the next episode, a swipe down the one before; the episode sheet, share and download act on it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShortsTest {
    @Test
    public void openSwipeThenEpisodeSheetShareAndDownload() throws Exception {
        MainActivity main = AppStart.startMain();
        main.navigationView.getMenu().performIdentifierAction(20008, 0);
        AppStart.settle(main);
        Fragment host = shown(main);
        waitFor(() -> shorts(host) != null && shorts(host).moviesAdapter.getItemCount() > 0);
        VodBrowseFragment shorts = shorts(host);
        assertEquals("Sixty Seconds of Rain", shorts.moviesAdapter.getCurrentList().get(0).getTitle());

        RecyclerView grid = shorts.rvContent;
        int first = grid.getAdapter().getItemCount() - shorts.moviesAdapter.getItemCount();
        for (int i = 0; i < 10 && grid.findViewHolderForAdapterPosition(first) == null; i++) {
            grid.scrollBy(0, 300);
        }
        grid.findViewHolderForAdapterPosition(first).itemView.performClick();
        AppStart.settle(main);
        MovieDetailsFragment details = (MovieDetailsFragment) shown(main);
        RecyclerView episodes = details.requireView().findViewById(R.id.rv_episodes);
        waitFor(() -> episodes.getAdapter() != null && episodes.getAdapter().getItemCount() == 5);
        episodes.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent open = AppStart.settle(main);
        assertEquals(ShortsPlayerActivity.class.getName(), open.getComponent().getClassName());

        // The player opens on the third episode, resolves its stream through the stand-in and plays it.
        org.robolectric.android.controller.ActivityController<ShortsPlayerActivity> screen =
                Robolectric.buildActivity(ShortsPlayerActivity.class, open).setup();
        ShortsPlayerActivity player = screen.get();
        waitFor(() -> uri(player).endsWith("/vod/4001/1/3/master.m3u8"));
        waitFor(() -> MediaHost.requests().contains("/vod/4001/1/3/master.m3u8"));
        AppStart.screenshot(player, new File("target/shorts.png"));

        // A swipe up moves to the next page, which plays the next episode; a swipe down goes back.
        player.getViewPager().beginFakeDrag();
        player.getViewPager().fakeDragBy(-player.getViewPager().getHeight() * 0.8f);
        player.getViewPager().endFakeDrag();
        waitFor(() -> uri(player).endsWith("/vod/4001/1/4/master.m3u8"));
        assertEquals(3, player.getCurrentIndex());
        player.getViewPager().beginFakeDrag();
        player.getViewPager().fakeDragBy(player.getViewPager().getHeight() * 0.8f);
        player.getViewPager().endFakeDrag();
        waitFor(() -> uri(player).endsWith("/vod/4001/1/3/master.m3u8"));
        assertEquals(2, player.getCurrentIndex());

        // The episode sheet lists the five episodes; picking the first plays it.
        player.findViewById(R.id.btn_episodes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView sheet = ((DialogFragment) player.getSupportFragmentManager().findFragmentByTag("shorts_episodes"))
                .requireView().findViewById(R.id.rv_short_episodes);
        waitFor(() -> sheet.getAdapter().getItemCount() == 5);
        sheet.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        sheet.layout(0, 0, 800, 1600);
        sheet.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> uri(player).endsWith("/vod/4001/1/1/master.m3u8"));

        // Share hands a text with the title's link to the chooser.
        player.findViewById(R.id.btn_share).performClick();
        Intent send = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("url=" + Uri.encode(open.getStringExtra("movie_url"))));

        // Download first asks for the notification permission; once granted, it offers the queue.
        player.findViewById(R.id.btn_download).performClick();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(player).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        player.findViewById(R.id.btn_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog queue = ShadowDialog.getLatestDialog();
        String question = ((TextView) queue.findViewById(android.R.id.message)).getText().toString();
        assertTrue(question, question.startsWith("Add \"Sixty Seconds of Rain") && question.endsWith("to the download queue?"));
        queue.dismiss();
        // Closed, so a later night-mode change in this JVM does not recreate it.
        screen.pause().stop().destroy();
    }

    private static VodBrowseFragment shorts(Fragment host) {
        for (Fragment f : host.getChildFragmentManager().getFragments()) {
            if (f instanceof VodBrowseFragment && ((VodBrowseFragment) f).getChannelId().equals("1|7")) {
                return (VodBrowseFragment) f;
            }
        }
        return null;
    }

    private static String uri(ShortsPlayerActivity player) {
        MediaItem item = player.getPlayer() == null ? null : player.getPlayer().getCurrentMediaItem();
        return item == null ? "" : item.localConfiguration.uri.toString();
    }
}
