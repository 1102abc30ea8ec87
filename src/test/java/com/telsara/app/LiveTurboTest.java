package com.telsara.app;

import static com.telsara.app.AppStart.row;
import static com.telsara.app.AppStart.texts;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import app.channels.LivePlayerManager;
import com.telsara.stubs.StandInServer;
import com.telsara.stubs.TurboHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A turbo channel (a turbo:// server) plays through the app's local proxy, which fetches it from the turbo server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
public class LiveTurboTest {
    @Test
    public void theTurboChannelPlaysFromTheLocalProxy() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        StandInServer.start();
        LivePlayerManager.INSTANCE.stopAll();
        // An AAC decoder as a device has one (Robolectric lists none), so that the player selects
        // the stream's audio track and loads its segments; the player's cache of decoders is
        // dropped before and after (the tests share one JVM).
        MediaCodecInfo.CodecProfileLevel lc = new MediaCodecInfo.CodecProfileLevel();
        lc.profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("stand-in.aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 22050, 1))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {lc})
                        .build())
                .build());
        MediaCodecUtil.clearDecoderInfoCache();
        try {
            playTheTurboChannel();
        } finally {
            LivePlayerManager.INSTANCE.stopAll();
            MediaCodecUtil.clearDecoderInfoCache();
        }
    }

    private void playTheTurboChannel() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.btn_english).performClick();
        AppStart.settle(splash);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        AppStart.settle(main);
        main.bottomNav.setSelectedItemId(R.id.navigation_live);
        AppStart.settle(main);
        main.getSupportFragmentManager().executePendingTransactions();
        Fragment live = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        row(live.requireView().findViewById(R.id.rv_category_tabs), "Tennis").performClick();
        AppStart.settle(main);
        row(live.requireView().findViewById(R.id.recycler_view_channels), "Turbo Tennis").performClick();

        // The player gets the proxy's manifest URL on 127.0.0.1, not the turbo:// one.
        waitFor(() -> playing() != null && playing().matches("http://127\\.0\\.0\\.1:\\d+/[0-9a-f]{32}/index\\.mpd"));
        // The proxy registers the stream with the turbo server and asks it for the manifest, then
        // for the files the manifest names, as the player requests them.
        waitFor(() -> TurboHost.requests().contains("register turbo://tennis-live")
                && TurboHost.requests().contains("turbo://tennis-live")
                && TurboHost.requests().contains("/live/init.mp4")
                && TurboHost.requests().stream().anyMatch(p -> p.matches("/live/seg-\\d+\\.m4s")));
        screen.pause().stop().destroy();
    }

    private static String playing() {
        if (LivePlayerManager.INSTANCE.getMainPlayer() == null
                || LivePlayerManager.INSTANCE.getMainPlayer().getCurrentMediaItem() == null) {
            return null;
        }
        return LivePlayerManager.INSTANCE.getMainPlayer().getCurrentMediaItem().localConfiguration.uri.toString();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(playing() + " " + TurboHost.requests(), condition.getAsBoolean());
    }
}
