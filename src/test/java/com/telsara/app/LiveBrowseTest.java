package com.telsara.app;

import static com.telsara.app.AppStart.row;
import static com.telsara.app.AppStart.shown;
import static com.telsara.app.AppStart.texts;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telsara.app.ui.CategoriesFragment;
import com.telsara.app.ui.ChannelsFragment;

import app.live.LiveRepository;
import com.telsara.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Live TV from the main screen: the live API's categories, then a category's channels. A tall
 * screen drawn natively, so that every row of the lists is laid out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
public class LiveBrowseTest {
    @Test
    public void liveListsCategoriesThenAChosenCategorysChannels() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        StandInServer.start();
        // The splash fetches the remote config, which names the live API.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.btn_english).performClick();
        AppStart.settle(splash);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.settle(main);
        main.bottomNav.setSelectedItemId(R.id.navigation_live);
        AppStart.settle(main);
        Fragment live = shown(main);
        assertEquals(CategoriesFragment.class, live.getClass());
        RecyclerView categories = live.requireView().findViewById(R.id.rv_category_tabs);
        assertEquals(List.of("All channels", "Favorites", "News", "Sports", "Football", "Tennis", "Kids"), texts(categories));

        row(categories, "News").performClick();
        AppStart.settle(main);
        assertEquals(List.of("Stand-in News 24", "World Report"),
                texts(live.requireView().findViewById(R.id.recycler_view_channels)));

        // A drawer category without children opens its channels.
        main.navigationView.getMenu().performIdentifierAction(121, 0);
        AppStart.settle(main);
        Fragment channels = shown(main);
        assertEquals(ChannelsFragment.class, channels.getClass());
        assertEquals(List.of("Football One", "Football Two"),
                texts(channels.requireView().findViewById(R.id.recycler_view_channels)));

        // Once Home has been shown again, a drawer category with children opens its nested list.
        main.bottomNav.setSelectedItemId(R.id.navigation_home);
        AppStart.settle(main);
        main.navigationView.getMenu().performIdentifierAction(12, 0);
        AppStart.settle(main);
        Fragment nested = shown(main);
        assertEquals(CategoriesFragment.class, nested.getClass());
        assertEquals("Sports", ((TextView) nested.requireView().findViewById(R.id.tv_current_category)).getText().toString());
        assertEquals(List.of("Football One", "Football Two", "Tennis Court TV", "Turbo Tennis"),
                texts(nested.requireView().findViewById(R.id.recycler_view_channels)));
    }

    @Test
    public void withoutTheLiveApiLiveShowsItsErrorState() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        StandInServer.stop();
        LiveRepository.Companion.invalidateCache();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.settle(main);
        main.bottomNav.setSelectedItemId(R.id.navigation_live);
        AppStart.settle(main);
        View error = shown(main).requireView().findViewById(R.id.error_state_view);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(main.getString(R.string.error_api_failed_title), texts(error).get(0));
    }
}
