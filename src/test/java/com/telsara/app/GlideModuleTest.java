package com.telsara.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.telsara.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Future;

/** Glide takes the app's module: a channel logo loads through its OkHttp client, decoded as its options say. */
@RunWith(RobolectricTestRunner.class)
public class GlideModuleTest {
    @Test
    public void logoLoadsThroughTheAppModule() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        String logo = "https://live.stand-in.example/logos/channel-101.png";
        assertEquals(OkHttpUrlLoader.class, Glide.get(app).getRegistry().getModelLoaders(new GlideUrl(logo)).get(0).getClass());
        Future<Bitmap> load = Glide.with(app).asBitmap().load(logo).submit();
        for (int i = 0; i < 200 && !load.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The module's default options prefer RGB_565.
        assertEquals(Bitmap.Config.RGB_565, load.get().getConfig());
    }
}
