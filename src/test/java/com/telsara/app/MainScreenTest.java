package com.telsara.app;

import static com.telsara.app.AppStart.shown;
import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;

import com.telsara.app.ui.CategoriesFragment;
import com.telsara.app.ui.MyStuffFragment;
import com.telsara.app.ui.home.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main screen as activation starts it: its first screen, a drawer item and a bottom-bar tap. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void drawerItemOpensItsScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.settle(main);
        assertEquals(HomeFragment.class, shown(main).getClass());

        main.navigationView.getMenu().performIdentifierAction(20005, 0);
        AppStart.settle(main);
        assertEquals(MyStuffFragment.class, shown(main).getClass());

        main.bottomNav.setSelectedItemId(R.id.navigation_live);
        AppStart.settle(main);
        assertEquals(CategoriesFragment.class, shown(main).getClass());
    }
}
