/*
 * Exercises email sign-in on the landing screen against the stub server. Each test types into the
 * landing fields through AppDriver, taps the login button and checks the outcome on several sides:
 * the model's signed-in state, the events it posted, the toasts shown, and whether landing
 * finished or started another activity. The tests cover three cases: a correct password opens the
 * menu, a wrong one posts UserLoggedInFailure and stays put, and an empty field is refused before
 * any request is sent.
 */
package com.lornefen.app.training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lornefen.app.training.model.LornefenModelNew;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * Email sign-in on the landing screen, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailSignInTest {

    /**
     * The model singleton. It is fetched again after each reset so that it is the instance the
     * screens use.
     */
    private LornefenModelNew model;

    @Before
    public void setUp() {
        AppDriver.reset();
        model = LornefenModelNew.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void theStubAccountOpensTheMenuOfSkillAreas() {
        LandingActivity landing = AppDriver.startSignedOut();

        AppDriver.type(landing, R.id.landing_email, AppDriver.EMAIL);
        AppDriver.type(landing, R.id.landing_password, AppDriver.PASSWORD);
        // The tap alone drives the whole flow: request, success event, toast, then the menu
        // screen.
        AppDriver.tap(landing, R.id.landing_login_btn);

        LornefenCentralActivity central = AppDriver.waitForScreen(LornefenCentralActivity.class);
        assertTrue(model.isLoggedIn());
        // This is the uid the stub assigns to the account behind AppDriver.EMAIL.
        assertEquals("5ab000000000000000000001", model.mModelCache.uid);
        assertTrue("landing is finished once the menu opens", landing.isFinishing());
        AppDriver.waitForToast("Signed in. Starting the app…");
        AppDriver.waitForMenuOf(central, "Pat Player");
    }

    @Test
    public void aWrongPasswordShowsTheFailureAndStaysOnLanding() {
        LandingActivity landing = AppDriver.startSignedOut();
        // Recording starts once landing is up, so the list holds only what the login tap causes.
        List<String> events = AppDriver.recordEvents();

        AppDriver.type(landing, R.id.landing_email, AppDriver.EMAIL);
        AppDriver.type(landing, R.id.landing_password, "not-the-password");
        AppDriver.tap(landing, R.id.landing_login_btn);

        AppDriver.waitForToast("Login failed. Please check your email and password.");
        // Waits so that any late event would be caught by the exact-list check below, which
        // expects UserLoggedInFailure once and nothing else.
        AppDriver.settle(500);
        assertEquals(Arrays.asList("UserLoggedInFailure"), events);
        assertFalse(model.isLoggedIn());
        assertFalse(landing.isFinishing());
        assertNull(AppDriver.nextStartedActivity());
    }

    @Test
    public void anEmptyFieldIsCaughtOnLanding() {
        LandingActivity landing = AppDriver.startSignedOut();
        List<String> events = AppDriver.recordEvents();

        AppDriver.type(landing, R.id.landing_email, AppDriver.EMAIL);
        // Only the email is filled in. Validation happens on the tap itself, so the toast is read
        // without waiting.
        AppDriver.tap(landing, R.id.landing_login_btn);

        assertEquals(Arrays.asList("Please enter your email and password."), AppDriver.toastTexts());
        // Clears the email and fills the password, so the other empty field is also checked.
        AppDriver.type(landing, R.id.landing_email, "");
        AppDriver.type(landing, R.id.landing_password, AppDriver.PASSWORD);
        AppDriver.tap(landing, R.id.landing_login_btn);

        // A second toast with the same text shows that the second empty case is caught too.
        assertEquals(2, AppDriver.toastTexts().size());
        assertEquals("Please enter your email and password.", AppDriver.toastTexts().get(1));
        AppDriver.settle(500);
        // No events at all means validation stopped both taps before the model sent any sign-in
        // request.
        assertTrue("no sign-in request went out: " + events, events.isEmpty());
        assertFalse(model.isLoggedIn());
        assertNull(AppDriver.nextStartedActivity());
    }
}
