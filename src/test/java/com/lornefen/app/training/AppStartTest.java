package com.lornefen.app.training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() {
        AppDriver.reset();
    }

    @Test
    public void signedOutStartEndsOnLanding() {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();

        LandingActivity landing = AppDriver.waitForActivity(LandingActivity.class);

        String text = AppDriver.screenText(landing);
        assertTrue(text, text.contains("Log in"));
        assertTrue(text, text.contains("Continue with Facebook"));
        assertEquals("", ((EditText) landing.findViewById(R.id.landing_email)).getText().toString());
    }
}
