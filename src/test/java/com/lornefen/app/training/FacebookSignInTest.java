/*
 * Exercises the landing screen's Facebook button with the stub's Facebook test accounts.
 * LoginManager.setNextLoginResult decides what the next Facebook login returns, and the landing
 * tap then drives the model. A token linked to a registered user signs in straight to the menu. A
 * new email passes its Facebook profile to CoachPlayerActivity, whose role tap registers and signs
 * in. A null result or a server refusal shows the failure toast. A further test compares the two
 * FacebookProfilePicture tasks against the picture bytes the stub serves.
 */
package com.lornefen.app.training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.gson.JsonObject;
import com.lornefen.app.training.model.LornefenModelNew;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The landing screen's Facebook button, through the Facebook stand-in, with the stub's
 * Facebook test accounts (stubs/stubserver/data.json).
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest {

    /** Registered: user 5ab...02, linked to this Facebook account; has a picture. */
    private static final AccessToken ALEX = new AccessToken("fbtoken-alex-registered", "100000000000001");
    /** Email not registered: the new-user path; has a picture. */
    private static final AccessToken BLAIR = new AccessToken("fbtoken-blair-new", "100000000000002");
    /** Registered: user 5ab...03; no picture. */
    private static final String CAM_ID = "100000000000003";

    /**
     * The model singleton, fetched after each reset.
     */
    private LornefenModelNew model;

    @Before
    public void setUp() {
        AppDriver.reset();
        model = LornefenModelNew.getInstance(RuntimeEnvironment.getApplication());
    }

    private static LandingActivity tapFacebookAs(AccessToken account) {
        LandingActivity landing = AppDriver.startSignedOut();
        // Must be set before the tap, because the tap's login consumes it. A null account makes
        // the login fail.
        LoginManager.setNextLoginResult(account);
        AppDriver.tap(landing, R.id.landing_facebook_btn);
        return landing;
    }

    private static List<String> kissmetricsRecords() {
        List<String> records = new ArrayList<String>();
        // The analytics stub writes each record to the log under this tag, so log messages stand
        // in for sent analytics.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("KISSmetricsAPI(stub)")) {
            records.add(item.msg);
        }
        return records;
    }

    @Test
    public void aKnownEmailSignsInToTheMenu() {
        LandingActivity landing = tapFacebookAs(ALEX);
        // Sign-in completes asynchronously, so recording that starts after the tap still catches
        // its success event.
        List<String> events = AppDriver.recordEvents();

        LornefenCentralActivity central = AppDriver.waitForScreen(LornefenCentralActivity.class);

        assertTrue(model.isLoggedIn());
        assertEquals("5ab000000000000000000002", model.mModelCache.uid);
        assertEquals("fbtoken-alex-registered", model.mModelCache.fbAccessToken);
        assertTrue(events.toString(), events.contains("FacebookUserRegistrationLoginSuccess"));
        // isDestroyed rather than isFinishing: landing must be fully gone once the menu is up.
        assertTrue(landing.isDestroyed());
        AppDriver.waitForToast("Signed in. Starting the app…");
        AppDriver.waitForMenuOf(central, "Alex Foster");
    }

    @Test
    public void aNewEmailChoosesCoachOrPlayerThenRegistersToTheMenu() {
        StubServerProcess.reset();   // Blair is new only once per stub run
        tapFacebookAs(BLAIR);

        CoachPlayerActivity coachPlayer = AppDriver.waitForScreen(CoachPlayerActivity.class);
        Intent profile = coachPlayer.getIntent();
        // The Facebook profile travels to CoachPlayerActivity as extras. timezone is an int extra
        // with default 0, so 2 proves it was set.
        assertEquals("100000000000002", profile.getStringExtra("facebook_id"));
        assertEquals("fbtoken-blair-new", profile.getStringExtra("access_token"));
        assertEquals("blair.newman@trainer.example", profile.getStringExtra("email"));
        assertEquals("Blair", profile.getStringExtra("first_name"));
        assertEquals("Newman", profile.getStringExtra("last_name"));
        assertEquals("09/30/1998", profile.getStringExtra("birthday"));
        assertEquals("male", profile.getStringExtra("gender"));
        assertEquals(2, profile.getIntExtra("timezone", 0));
        // Nothing is signed in until a role is chosen.
        assertFalse(model.isLoggedIn());

        AppDriver.tap(coachPlayer, R.id.coach_btn);

        LornefenCentralActivity central = AppDriver.waitForScreen(LornefenCentralActivity.class);
        assertTrue(model.isLoggedIn());
        assertTrue(coachPlayer.isDestroyed());
        // CoachPlayerActivity handled FacebookUserRegisterTrack: the sign-up went to analytics.
        assertTrue(kissmetricsRecords().toString(), kissmetricsRecords().contains("record Sign Up {Sign Up Method=Facebook}"));
        AppDriver.waitForMenuOf(central, "Blair Newman");

        JsonObject user = AppDriver.stubUser("blair.newman@trainer.example");
        assertNotNull(user);
        assertEquals(model.mModelCache.uid, user.getAsJsonObject("_id").get("$oid").getAsString());
        assertEquals("100000000000002", user.get("facebook_id").getAsString());
        assertEquals(1, user.get("is_coach").getAsInt());
        // The Facebook username is the first and last name joined by "+", unlike email sign-up,
        // which uses the address before "@".
        assertEquals("Blair+Newman", user.get("username").getAsString());
        assertEquals("09/30/1998", user.get("birthday").getAsString());
    }

    @Test
    public void aLoginTheStandInRefusesShowsTheFailureOnLanding() {
        // A null result means the Facebook login itself failed, so the model receives nothing and
        // posts no event.
        LandingActivity landing = tapFacebookAs(null);
        List<String> events = AppDriver.recordEvents();

        AppDriver.waitForToast("Facebook sign-up failed. Please try again.");
        AppDriver.settle(500);
        assertTrue(events.toString(), events.isEmpty());
        assertFalse(model.isLoggedIn());
        assertFalse(landing.isFinishing());
        assertNull(AppDriver.nextStartedActivity());
    }

    @Test
    public void aRegistrationTheServerRefusesShowsTheFailureAndGoesBackToLanding() {
        StubServerProcess.reset();
        tapFacebookAs(BLAIR);
        CoachPlayerActivity coachPlayer = AppDriver.waitForScreen(CoachPlayerActivity.class);
        // Meanwhile Blair's address signs up by email elsewhere, so the server refuses this one.
        JsonObject elsewhere = AppDriver.postToBackend("register", Map.of(
                "email", "blair.newman@trainer.example", "password", "elsewhere1", "is_coach", "0"));
        // The stub must accept this registration first, so that the Facebook one for the same
        // address is then refused.
        assertEquals("success", elsewhere.get("status").getAsString());

        AppDriver.tap(coachPlayer, R.id.player_btn);

        AppDriver.waitForToast("Facebook sign-up failed. Please try again.");
        // Unlike an email refusal, a refused Facebook registration leaves CoachPlayerActivity and
        // returns to landing.
        LandingActivity landing = AppDriver.waitForScreen(LandingActivity.class);
        assertFalse(model.isLoggedIn());
        assertTrue(AppDriver.screenText(landing), AppDriver.screenText(landing).contains("Continue with Facebook"));
        AppDriver.settle(500);
        assertNull(AppDriver.nextStartedActivity());
    }

    @Test
    public void profilePictureIsTheOneTheStubServesOrNull() throws Exception {
        // The raw bytes the stub serves for this id, used as the reference for both tasks.
        byte[] served = AppDriver.download("https://graph.facebook.com/100000000000001/picture");
        Bitmap expected = BitmapFactory.decodeByteArray(served, 0, served.length);
        assertNotNull(expected);

        // Two classes of the same name in different packages, each run with a 20-second limit.
        // Both must load the same picture.
        Bitmap newer = new com.lornefen.app.training.utils.FacebookProfilePicture()
                .execute("100000000000001").get(20, TimeUnit.SECONDS);
        Bitmap older = new app.lornefen.com.lornefen.utils.FacebookProfilePicture()
                .execute("100000000000001").get(20, TimeUnit.SECONDS);
        assertNotNull(newer);
        assertNotNull(older);
        assertEquals(expected.getWidth(), newer.getWidth());
        assertEquals(expected.getHeight(), newer.getHeight());
        // sameAs compares dimensions, config and every pixel.
        assertTrue(expected.sameAs(newer));
        assertTrue(expected.sameAs(older));
        byte[] blairs = AppDriver.download("https://graph.facebook.com/100000000000002/picture");
        // A different id gives a different picture, so the id really selects what is fetched.
        assertFalse("Blair's picture differs from Alex's",
                BitmapFactory.decodeByteArray(blairs, 0, blairs.length).sameAs(newer));
        assertEquals(expected.getPixel(3, 3), newer.getPixel(3, 3));

        // For the account with no picture, both tasks must return null rather than throw.
        assertNull(new com.lornefen.app.training.utils.FacebookProfilePicture()
                .execute(CAM_ID).get(20, TimeUnit.SECONDS));
        assertNull(new app.lornefen.com.lornefen.utils.FacebookProfilePicture()
                .execute(CAM_ID).get(20, TimeUnit.SECONDS));
    }
}
