/*
 * Tests drive the LornefenModel singleton against the stub server, which is restarted for each
 * test. They wait on the event names that AppDriver.recordEvents collects, then check the model's
 * fields and what the stub stored, through AppDriver.stubState and stubUser. A sign-in counts as
 * done only after both its login event and the coach-choice event that follows it. The last test
 * drives RegisterEmail2Activity through its fields, date picker and submit button, then follows it
 * to the activity it starts.
 */
package com.lornefen.app.training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import app.lornefen.com.lornefen.RegisterEmail2Activity;
import app.lornefen.com.lornefen.model.LornefenModel;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The older model's calls against the stub server, and the older sign-up screen.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderModelTest {

    /**
     * Skill area id passed to getDrillsForSkillArea; the matching events carry it as a suffix,
     * e.g. "SegmentSkillAreaReceived" + AREA.
     */
    static final String AREA = "5aa000000000000000000002";
    /**
     * Challenge id; the stub files saved progress under progress, then the user's uid, then this
     * id.
     */
    static final String CHALLENGE = "5ac000000000000000000003";

    private final Application app = RuntimeEnvironment.getApplication();
    private LornefenModel model;
    /**
     * Event names in the order they arrived since setUp; repeats are kept, so await can count
     * them.
     */
    private List<String> events;

    /**
     * Recording starts only after both resets, so no event from an earlier test is counted here.
     */
    @Before
    public void setUp() {
        AppDriver.reset();
        StubServerProcess.reset();   // these calls add users and change progress, pictures and roles
        model = LornefenModel.getInstance(app);
        events = AppDriver.recordEvents();
    }

    /**
     * Counts occurrences rather than testing contains, so a second event of the same name needs
     * times = 2; the wait is labelled e.g. "2 x SetCoachPlayerSuccess".
     */
    private void await(String event, int times) {
        AppDriver.waitUntil(times + " x " + event, () -> Collections.frequency(events, event) >= times);
    }

    /**
     * Login also sends the model's coach choice, so both events are awaited; a later
     * await("SetCoachPlayerSuccess", 2) then means one more beyond the login's own.
     */
    private void signIn() {
        model.login(AppDriver.EMAIL, AppDriver.PASSWORD);
        await("UserLoggedInSuccess", 1);
        await("SetCoachPlayerSuccess", 1);
    }

    @Test
    public void signsInLoadsAreasAndDrillsSavesProgressAndSignsOut() {
        assertFalse(model.isLoggedIn());
        signIn();
        assertTrue(model.isLoggedIn());
        assertEquals("5ab000000000000000000001", model.uid);

        // The three requests go out back to back and are awaited afterwards, so the test does not
        // depend on the order their events arrive in.
        model.getSkillAreas();
        model.getDrillsForSkillArea(AREA);
        model.saveChallengeProgress(CHALLENGE, "17", "hard");
        await("AllSkillAreasReceived", 1);
        await("SegmentSkillAreaReceived" + AREA, 1);
        await("ChallengeProgressSaved", 1);
        assertEquals(3, model.skillareas.size());
        // The reps were sent as the string "17" and the stub stored them as the number 17, so
        // getAsInt reads them.
        JsonObject saved = AppDriver.stubState().getAsJsonObject("progress")
                .getAsJsonObject(model.uid).getAsJsonObject(CHALLENGE);
        assertEquals(17, saved.get("reps").getAsInt());
        assertEquals("hard", saved.get("difficulty").getAsString());

        // Logout must return true and empty the default shared preferences completely, not just
        // the login keys.
        assertTrue(model.logout());
        assertFalse(model.isLoggedIn());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().isEmpty());
    }

    @Test
    public void uploadedPictureAndCoachRoleShowInMe() throws Exception {
        signIn();

        // isCoach is set before setCoachPlayer because the call sends the flag the model holds;
        // its success is the second one, as signIn already consumed the first.
        model.uploadUserProfileImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        model.isCoach = true;
        model.setCoachPlayer();
        await("UserProfileImageUploadSuccess", 1);
        await("SetCoachPlayerSuccess", 2);
        model.getMe();
        await("GetMeSuccess", 1);

        // The value is read as a Double from the parsed map, hence the comparison with 1.0 rather
        // than 1.
        assertEquals(1.0, ((java.util.Map<?, ?>) model.me).get("is_coach"));
        assertEquals(1, model.userImages.size());
        // The stored image URL must be fetchable and answer 200 with a JPEG content type.
        HttpURLConnection picture = (HttpURLConnection) new URL(model.userImages.get(0)).openConnection();
        assertEquals(200, picture.getResponseCode());
        assertEquals("image/jpeg", picture.getContentType());
    }

    @Test
    public void failureStatusesAndARefusedTicketPostTheFailureEvents() {
        // A wrong password and a registration with an email the stub already holds must each post
        // their failure event.
        model.login(AppDriver.EMAIL, "not-the-password");
        HashMap<String, String> taken = new HashMap<String, String>();
        taken.put("email", AppDriver.EMAIL);
        taken.put("password", "another1");
        model.register(taken);
        await("UserLoggedInFailure", 1);
        await("UserRegisteredFailure", 1);
        assertFalse(model.isLoggedIn());

        // uid and token are set by hand instead of signing in; the stub refuses this token, so
        // each of the five calls below must post its failure event.
        model.uid = "5ab000000000000000000001";
        model.token = "not-a-ticket";
        model.getMe();
        model.getDrillsForSkillArea(AREA);
        model.saveChallengeProgress(CHALLENGE, "5", "");
        model.uploadUserProfileImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        model.setCoachPlayer();
        // Each name is awaited once; since await counts rather than consumes, the order of the
        // list does not matter.
        for (String event : new String[] {"GetMeFailure", "SegmentSkillAreaReceivedError" + AREA,
                "ChallengeProgressSavedFailure", "UserProfileImageUploadFailure", "SetCoachPlayerFailure"}) {
            await(event, 1);
        }
        // The refused save must leave the stub's progress object with no entries.
        assertEquals(0, AppDriver.stubState().getAsJsonObject("progress").size());

        // A 200 whose body is not JSON, as a proxy's page would be, is a failed sign-in.
        StubServerProcess.answer("login", 200, "<html>Service busy</html>");
        // The canned answer lasts until the next reset, so the finally block resets the stub even
        // when the wait fails; the count is 2 because the wrong password already posted one
        // failure.
        try {
            model.login(AppDriver.EMAIL, AppDriver.PASSWORD);
            await("UserLoggedInFailure", 2);
        } finally {
            StubServerProcess.reset();
        }
    }

    @Test
    public void facebookLoginSignsInKnownAndNewAccountsAndRefusesABadToken() {
        // A token of a known account signs in as that account's uid, stores the token under
        // "accessToken", and posts no FacebookUserRegisterTrack event.
        model.loginWithFacebook("fbtoken-alex-registered");
        await("FacebookUserRegistrationLoginSuccess", 1);
        await("SetCoachPlayerSuccess", 1);
        assertTrue(model.isLoggedIn());
        assertEquals("5ab000000000000000000002", model.uid);
        assertEquals("fbtoken-alex-registered",
                PreferenceManager.getDefaultSharedPreferences(app).getString("accessToken", ""));
        assertFalse(events.contains("FacebookUserRegisterTrack"));

        // A token with no account behind it creates one, whose _id.$oid becomes the model's uid
        // and whose username is the part of the email before the @.
        model.loginWithFacebook("fbtoken-blair-new");
        await("FacebookUserRegistrationLoginSuccess", 2);
        await("SetCoachPlayerSuccess", 2);
        assertTrue(events.contains("FacebookUserRegisterTrack"));
        JsonObject blair = AppDriver.stubUser("blair.newman@trainer.example");
        assertEquals(model.uid, blair.getAsJsonObject("_id").get("$oid").getAsString());
        assertEquals("blair.newman", blair.get("username").getAsString());

        // A token the stub does not know must post the login-failed event.
        model.loginWithFacebook("fbtoken-unknown");
        await("FacebookUserRegistrationLoginFailed", 1);
    }

    @Test
    public void olderSignUpScreenChecksItsFieldsRegistersAndOpensCentral() {
        String email = "olive.oldman@trainer.example";
        Intent intent = new Intent(app, RegisterEmail2Activity.class).putExtra("email", email)
                .putExtra("password", "oldschool1").putExtra("first_name", "Olive").putExtra("last_name", "Oldman");
        RegisterEmail2Activity screen = AppDriver.open(RegisterEmail2Activity.class, intent);

        // Submitting with nothing chosen must show both the gender toast and the birth-date toast.
        screen.findViewById(R.id.register_email2_submit_txt).performClick();
        assertTrue(ShadowToast.showedToast("Please select your gender"));
        assertTrue(ShadowToast.showedToast("Please select your date of birth"));

        // E.g. if the current year is 2025, this picks 1 January 2013, making the user 12, so the
        // age alert appears and the date is not kept.
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        pickBirthDate(screen, thisYear - 12, 0, 1);
        assertEquals("You need to be at least 13 years old to register.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Months are zero-based in the picker, so month 2 is March and the field shows
        // month/day/year, 3/5/2000.
        pickBirthDate(screen, 2000, 2, 5);
        assertEquals("3/5/2000", ((TextView) screen.findViewById(R.id.register_email2_dob_txt)).getText().toString());
        screen.findViewById(R.id.register_email2_male_icon).performClick();
        screen.findViewById(R.id.register_email2_submit_txt).performClick();

        // A one-element array lets the lambda keep the intent it polled, because
        // nextStartedActivity hands each intent out only once.
        Intent[] started = new Intent[1];
        AppDriver.waitUntil("Central to start", () -> (started[0] = AppDriver.nextStartedActivity()) != null);
        assertEquals(LornefenCentralActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(events.containsAll(List.of("UserRegisteredSuccess", "GetMeSuccess")));
        assertEquals(email, model.me.get("email"));
        JsonObject user = AppDriver.stubUser(email);
        // All five fields are joined into one string so a single failure shows every value; the
        // timezone was sent as 0 and the platform as android.
        assertEquals("male 3/5/2000 olive.oldman 0 android", user.get("gender").getAsString() + " "
                + user.get("birthday").getAsString() + " " + user.get("username").getAsString() + " "
                + user.get("timezone").getAsString() + " " + user.get("platform").getAsString());

        // Destroying the screen must unregister it from the EventBus.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
        assertFalse(EventBus.getDefault().isRegistered(screen));
    }

    /**
     * Taps the date field, sets the picker, presses OK, then idles the main looper so the date
     * listener has run (filling the field or raising the age alert) before the caller asserts.
     */
    private static void pickBirthDate(RegisterEmail2Activity screen, int year, int month, int day) {
        screen.findViewById(R.id.register_email2_dob_layout).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
