package com.telsara.app;

import static com.telsara.app.AppStart.shown;
import static com.telsara.app.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telsara.app.ui.LocalPlayerActivity;
import com.telsara.app.ui.SearchFragment;
import com.telsara.app.ui.movies.MovieDetailsFragment;
import com.telsara.app.ui.movies.VodFilterBottomSheet;

import java.io.File;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Search from the toolbar: hot channels first, then a typed query narrows the live channels (a
 * channel plays in the live player) and, on the VOD chip, the VOD titles (a title opens its details).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {
    @Test
    public void hotChannelsThenAQueryFindsChannelsAndTitles() throws Exception {
        SearchFragment search = openSearch();
        MainActivity main = (MainActivity) search.requireActivity();
        waitFor(() -> texts(search.recyclerView).contains("Stand-in News 24"));
        AppStart.screenshot(main, new File("target/search-hot.png"));

        search.searchView.setQuery("ort", true);
        waitFor(() -> texts(search.recyclerView).equals("World Report|"));
        AppStart.screenshot(main, new File("target/search-live.png"));
        search.recyclerView.getChildAt(0).performClick();
        Intent player = AppStart.settle(main);
        assertEquals(LocalPlayerActivity.class.getName(), player.getComponent().getClassName());

        search.vodChip.performClick();
        waitFor(() -> texts(search.recyclerView).contains("|North Line|"));
        AppStart.screenshot(main, new File("target/search-vod.png"));
        search.recyclerView.getChildAt(0).performClick();
        AppStart.settle(main);
        TextView title = ((MovieDetailsFragment) shown(main)).requireView().findViewById(R.id.tv_title);
        waitFor(() -> title.getText().toString().equals("North Line"));
    }

    @Test
    public void filterSheetNarrowsTheVodTitles() throws Exception {
        SearchFragment search = openSearch();
        search.vodChip.performClick();
        waitFor(() -> titles(search).equals("[The Glass Orchard, Harbor Lights, Quiet Hours, Paper Comets, Static Run]"));
        search.requireView().findViewById(R.id.btn_filter).performClick();
        AppStart.settle(search.requireActivity());
        VodFilterBottomSheet sheet = (VodFilterBottomSheet) search.getChildFragmentManager().findFragmentByTag("SearchVodFilterBottomSheet");
        RecyclerView years = sheet.requireView().findViewById(R.id.rv_year);
        waitFor(() -> years.getAdapter() != null);
        years.scrollToPosition(4);
        waitFor(() -> years.findViewHolderForAdapterPosition(4) != null);
        years.findViewHolderForAdapterPosition(4).itemView.performClick();
        sheet.requireView().findViewById(R.id.btn_apply).performClick();
        waitFor(() -> titles(search).equals("[Paper Comets]"));
    }

    @Test
    @Config(qualifiers = "television")
    public void onTvTheSearchBoxKeepsTheFocusThatItIsGiven() throws Exception {
        SearchFragment search = openSearch();
        search.getInputField().requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(search.getInputField().hasFocus());
    }

    private static SearchFragment openSearch() throws Exception {
        MainActivity main = AppStart.startMain();
        main.findViewById(R.id.btn_toolbar_search).performClick();
        AppStart.settle(main);
        return (SearchFragment) shown(main);
    }

    private static String titles(SearchFragment search) {
        return search.getCache().stream().map(r -> r.getTitle()).collect(java.util.stream.Collectors.toList()).toString();
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }
}
