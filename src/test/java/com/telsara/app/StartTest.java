package com.telsara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telsara.stubs.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: splash, language step, remote config, then the activation gate. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void stopStandIns() {
        StandInServer.stop();
    }

    @Test
    public void splashLeadsToActivationWhichShowsTheRefusal() throws Exception {
        StandInServer.start();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.btn_english).performClick();
        Intent next = AppStart.settle(splash);
        assertNotNull("the splash starts the next screen", next);
        assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());

        Activity activation = Robolectric.buildActivity(ActivationActivity.class, next).setup().get();
        ((EditText) activation.findViewById(R.id.et_activation_code)).setText("1234-5678");
        activation.findViewById(R.id.btn_activate).performClick();
        TextView error = activation.findViewById(R.id.tv_error);
        for (int i = 0; i < 100 && error.getVisibility() != View.VISIBLE; i++) {
            AppStart.settle(activation);
        }
        assertEquals("This activation code is not valid.", error.getText().toString());
        assertEquals(null, shadowOf(activation).getNextStartedActivity());
    }

    @Test
    public void withoutTheConfigServerTheSplashShowsItsErrorCard() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View retry = splash.findViewById(R.id.btn_retry);
        for (int i = 0; i < 100 && (retry == null || retry.getVisibility() != View.VISIBLE); i++) {
            AppStart.settle(splash);
            retry = splash.findViewById(R.id.btn_retry);
        }
        assertEquals(View.VISIBLE, splash.findViewById(R.id.ll_error).getVisibility());
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.btn_offline).getVisibility());
    }
}
