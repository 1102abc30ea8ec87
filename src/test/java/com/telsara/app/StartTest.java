package com.telsara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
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
    public void splashLeadsToActivation() throws Exception {
        StandInServer.start();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.btn_english).performClick();
        Intent next = AppStart.settle(splash);
        assertNotNull("the splash starts the next screen", next);
        assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void theActivationServerRefusesTheCode() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        StandInServer.start();
        ActivationActivity activation = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        ((TextView) activation.findViewById(R.id.et_activation_code)).setText("1234-5678");
        activation.findViewById(R.id.btn_activate).performClick();
        for (int i = 0; i < 300 && activation.tvError.getVisibility() != View.VISIBLE; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals("This activation code is not valid.", activation.tvError.getText().toString());
        assertNull(shadowOf(activation).getNextStartedActivity());
    }

    @Test
    public void withoutTheConfigServerTheSplashShowsItsErrorCard() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View card = splash.findViewById(R.id.ll_error);
        for (int i = 0; i < 300 && card.getVisibility() != View.VISIBLE; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.btn_retry).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.btn_offline).getVisibility());
    }
}
