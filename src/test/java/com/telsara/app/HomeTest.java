package com.telsara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.channels.ConfigManager;
import com.telsara.app.ui.home.HomeFragment;
import com.telsara.app.ui.movies.MovieDetailsFragment;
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
import org.robolectric.annotation.GraphicsMode;

/** Home: the VOD stand-in's ranking rows show under the hero; a row item opens its details with its episodes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {
    @Test
    public void rowItemOpensDetails() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        StandInServer.start();
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, done) -> ConfigManager.INSTANCE.fetchConfig(RuntimeEnvironment.getApplication(), done));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.settle(main);
        HomeFragment home = (HomeFragment) shown(main);
        waitFor(() -> home.homeAdapter.getRows().stream().anyMatch(r -> r.getTitle().equals("Trending Now")));
        AppStart.screenshot(main, new File("target/home.png"));

        RecyclerView list = home.requireView().findViewById(R.id.rv_home);
        View row = null;
        for (int i = 0; i < 20 && row == null; i++) {
            for (int c = 0; c < list.getChildCount() && row == null; c++) {
                TextView title = list.getChildAt(c).findViewById(R.id.tv_row_title);
                if (title != null && title.getText().toString().equals("Trending Now")) {
                    row = list.getChildAt(c);
                }
            }
            list.scrollBy(0, 300);
        }
        RecyclerView items = row.findViewById(R.id.rv_row_items);
        items.getChildAt(0).performClick();
        AppStart.settle(main);
        MovieDetailsFragment details = (MovieDetailsFragment) shown(main);
        TextView title = details.requireView().findViewById(R.id.tv_title);
        waitFor(() -> title.getText().length() > 0);
        assertEquals("North Line", title.getText().toString());
        RecyclerView episodes = details.requireView().findViewById(R.id.rv_episodes);
        waitFor(() -> episodes.getAdapter() != null && episodes.getAdapter().getItemCount() == 3);
    }

    private static Fragment shown(MainActivity main) {
        main.getSupportFragmentManager().executePendingTransactions();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
