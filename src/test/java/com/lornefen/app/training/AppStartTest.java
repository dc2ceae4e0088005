/*
 * Drives the app's cold start under Robolectric against the stub server through AppDriver helpers,
 * and checks where the splash screen leads. With nobody signed in it should reach the landing
 * screen; with the stub account signed in it should reach the skill-area menu. Each test begins
 * from AppDriver.reset(). Two tests change how the stub server answers, by returning error
 * statuses or by stopping it, and the start is expected to carry on past the failed products and
 * allowance requests. A failed /me call is expected to post GetMeFailure without opening any
 * screen.
 */
package com.lornefen.app.training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.lornefen.app.training.model.LornefenModelNew;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() {
        // Runs before every test so that state left by an earlier test does not decide where the
        // splash routes.
        AppDriver.reset();
    }

    @Test
    public void signedOutStartEndsOnLanding() {
        // setup() takes the splash through create, start and resume. The splash then routes by
        // itself, so the test waits for the landing activity rather than reading it from this
        // controller.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();

        LandingActivity landing = AppDriver.waitForActivity(LandingActivity.class);

        String text = AppDriver.screenText(landing);
        assertTrue(text, text.contains("Log in"));
        assertTrue(text, text.contains("Continue with Facebook"));
        // An empty email field shows that nothing was prefilled on a signed-out start.
        assertEquals("", ((EditText) landing.findViewById(R.id.landing_email)).getText().toString());
    }

    @Test
    public void signedInStartOpensTheMenuOfSkillAreas() {
        LornefenCentralActivity central = AppDriver.startSignedIn();

        String text = AppDriver.screenText(central);
        assertTrue(text, text.contains("Pat Player"));
        // Each skill-area row shows its name, a newline and its video count. "1 videos" shows that
        // the count is not pluralised.
        assertTrue(text, text.contains("Dribbling\n4 videos"));
        assertTrue(text, text.contains("Juggling\n2 videos"));
        assertTrue(text, text.contains("Passing\n1 videos"));
        assertEquals("Soccer", central.getSupportActionBar().getTitle());
    }

    @Test
    public void failedProductsAndAllowanceRequestsDontStopTheStart() {
        // The stub answers the product list with 500 and the allowance hit with 503. The start
        // must still reach the menu.
        StubServerProcess.answer("products/android/inapp/get", 500, "");
        StubServerProcess.answer("subscription/hit", 503, "");
        try {
            String text = AppDriver.screenText(AppDriver.startSignedIn());
            assertTrue(text, text.contains("Dribbling\n4 videos"));
        } finally {
            // Kept in finally so that the error answers don't outlive a failed assertion and break
            // later tests.
            StubServerProcess.reset();
        }
    }

    @Test
    public void meFailingPostsGetMeFailure() {
        // Signs in on the model singleton directly, without any screen.
        LornefenModelNew model = LornefenModelNew.getInstance(RuntimeEnvironment.getApplication());
        model.login(AppDriver.EMAIL, AppDriver.PASSWORD);
        AppDriver.waitUntil("sign-in", model::isLoggedIn);
        // Recording starts after sign-in, so only events from step 2 are captured.
        List<String> events = AppDriver.recordEvents();
        // With the server gone, the /me request made in step 2 cannot succeed.
        StubServerProcess.stop();

        model.onAppStartStep2();

        AppDriver.waitUntil("GetMeFailure", () -> events.contains("GetMeFailure"));
        // A failed /me call starts no activity, so the app stays where it is.
        assertNull(AppDriver.nextStartedActivity());
    }
}
