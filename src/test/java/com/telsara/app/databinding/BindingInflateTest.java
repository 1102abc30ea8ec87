package com.telsara.app.databinding;

import static org.junit.Assert.assertSame;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import com.telsara.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The build's job: the app's resources are linked and a layout binds through its binding class. */
@RunWith(RobolectricTestRunner.class)
public class BindingInflateTest {
    @Test
    public void activationLayoutBindsEveryView() {
        ContextThemeWrapper themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        ActivityActivationBinding binding = ActivityActivationBinding.inflate(LayoutInflater.from(themed));
        assertSame(binding.getRoot(), binding.etActivationCode.getRootView());
    }
}
