/*
 * Exercises email sign-up across three screens against the stub server. Landing collects email,
 * password and names. RegisterEmail2Activity receives those as intent extras and collects gender
 * and birth date. CoachPlayerActivity's role button sends the registration and leads to the menu.
 * A successful run is checked on the device side (signed in, menu shown) and in the stub's stored
 * user record. The remaining tests cover the validation stops on RegisterEmail2Activity (under-13
 * alert, missing gender or date) and a duplicate address refused by the server.
 */
package com.lornefen.app.training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.lornefen.app.training.model.LornefenModelNew;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Email sign-up from the landing screen through RegisterEmail2Activity and
 * CoachPlayerActivity, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailSignUpTest {

    private LornefenModelNew model;

    @Before
    public void setUp() {
        AppDriver.reset();
        model = LornefenModelNew.getInstance(RuntimeEnvironment.getApplication());
    }

    /** An address the stub has not seen in this run. */
    private static String newEmail(String name) {
        // The nanoTime suffix makes every address distinct within one stub run, so a repeated test
        // is not refused as an existing user.
        return name + System.nanoTime() + "@trainer.example";
    }

    /** Fills Landing's four fields and taps "Sign up with email". */
    private static RegisterEmail2Activity signUpOnLanding(String email, String password) {
        LandingActivity landing = AppDriver.startSignedOut();
        AppDriver.type(landing, R.id.landing_email, email);
        AppDriver.type(landing, R.id.landing_password, password);
        AppDriver.type(landing, R.id.landing_first_name, "Sam");
        AppDriver.type(landing, R.id.landing_last_name, "Signup");
        // Signing up does not register anything yet. It only opens RegisterEmail2Activity with the
        // typed fields carried as extras.
        AppDriver.tap(landing, R.id.landing_signup_btn);
        return AppDriver.waitForScreen(RegisterEmail2Activity.class);
    }

    /** Taps the birth-date row, sets the picker to the date (zero-based month) and taps OK. */
    private static void pickBirthDate(RegisterEmail2Activity screen, int year, int month, int day) {
        AppDriver.tap(screen, R.id.register_email2_dob_layout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog returns whatever dialog opened last, so its type is checked to be sure
        // the row opened the picker.
        assertTrue("the date picker opens: " + dialog, dialog instanceof DatePickerDialog);
        assertTrue(dialog.isShowing());
        DatePickerDialog picker = (DatePickerDialog) dialog;
        // month is zero-based here, as in Calendar. For example, Calendar.MARCH is 2 and is later
        // shown as "3".
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the date-set listener time to run, whether it fills the row or raises the age
        // alert.
        AppDriver.settle(100);
    }

    private static String birthDateShown(RegisterEmail2Activity screen) {
        return ((TextView) screen.findViewById(R.id.register_email2_dob_txt)).getText().toString();
    }

    /**
     * roleButton is the view id to tap on CoachPlayerActivity. expectedIsCoach is the stub's
     * is_coach value for that role, as a string.
     */
    private void signUpAs(int roleButton, String expectedIsCoach) {
        String email = newEmail("sam.signup");
        RegisterEmail2Activity register2 = signUpOnLanding(email, "s3cret-pass");
        // Landing's four fields must arrive as extras under these keys, because this screen builds
        // the registration from them.
        Intent carried = register2.getIntent();
        assertEquals(email, carried.getStringExtra("email"));
        assertEquals("s3cret-pass", carried.getStringExtra("password"));
        assertEquals("Sam", carried.getStringExtra("first_name"));
        assertEquals("Signup", carried.getStringExtra("last_name"));

        AppDriver.tap(register2, R.id.register_email2_female_icon);
        pickBirthDate(register2, 2000, Calendar.MARCH, 5);
        // The date is shown as month/day/year without zero padding. Year 2000, month index 2 and
        // day 5 become "3/5/2000".
        assertEquals("3/5/2000", birthDateShown(register2));
        AppDriver.tap(register2, R.id.register_email2_submit_txt);

        CoachPlayerActivity coachPlayer = AppDriver.waitForScreen(CoachPlayerActivity.class);
        // The role tap is what sends the registration. The toast confirms it started.
        AppDriver.tap(coachPlayer, roleButton);
        AppDriver.waitForToast("Creating your account and starting the app…");

        LornefenCentralActivity central = AppDriver.waitForScreen(LornefenCentralActivity.class);
        assertTrue(model.isLoggedIn());
        AppDriver.waitForMenuOf(central, "Sam Signup");

        JsonObject user = AppDriver.stubUser(email);
        assertNotNull("the stub registered " + email, user);
        // The stub's Mongo-style "_id.$oid" must equal the uid the model cached after sign-up.
        assertEquals(model.mModelCache.uid, user.getAsJsonObject("_id").get("$oid").getAsString());
        assertEquals(Integer.parseInt(expectedIsCoach), user.get("is_coach").getAsInt());
        assertEquals("Sam", user.get("first_name").getAsString());
        assertEquals("Signup", user.get("last_name").getAsString());
        assertEquals("female", user.get("gender").getAsString());
        assertEquals("3/5/2000", user.get("birthday").getAsString());
        assertEquals(email.split("@")[0], user.get("username").getAsString());
        assertEquals("android", user.get("platform").getAsString());
        assertEquals("0", user.get("timezone").getAsString());

        // The new account signs in with the password given on Landing.
        model.logout();
        // Logging out and back in proves the stub stored the password typed on Landing.
        model.login(email, "s3cret-pass");
        AppDriver.waitUntil("sign-in with the new account", model::isLoggedIn);
    }

    @Test
    public void aCoachSignsUpAndTheMenuOpens() {
        // The coach button must store is_coach 1; the player button below must store 0.
        signUpAs(R.id.coach_btn, "1");
    }

    @Test
    public void aPlayerSignsUpAndTheMenuOpens() {
        signUpAs(R.id.player_btn, "0");
    }

    @Test
    public void underThirteenIsRefusedWithTheAlert() {
        RegisterEmail2Activity register2 = signUpOnLanding(newEmail("young"), "s3cret-pass");
        AppDriver.tap(register2, R.id.register_email2_male_icon);
        Calendar tenYearsAgo = Calendar.getInstance();
        // Ten years back from today is under the 13-year limit for any day of the year.
        tenYearsAgo.add(Calendar.YEAR, -10);

        pickBirthDate(register2, tenYearsAgo.get(Calendar.YEAR), tenYearsAgo.get(Calendar.MONTH),
                tenYearsAgo.get(Calendar.DAY_OF_MONTH));

        // Once the picker closes, the latest alert should be the age alert. The type check rules
        // out getting the picker back.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse("an alert, not the picker", alert instanceof DatePickerDialog);
        assertTrue(alert.isShowing());
        ShadowAlertDialog shown = Shadow.extract(alert);
        assertEquals("Registration Error", shown.getTitle().toString());
        assertEquals("You need to be at least 13 years old to register.", shown.getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle(100);
        assertFalse(alert.isShowing());
        // A refused date leaves the row empty, so the next submit is stopped for a missing date.
        assertEquals("", birthDateShown(register2));

        AppDriver.tap(register2, R.id.register_email2_submit_txt);
        // Only this toast exists: the age alert showed no toast of its own.
        assertEquals(Arrays.asList("Please select your date of birth"), AppDriver.toastTexts());
        AppDriver.settle(300);
        assertNull(AppDriver.nextStartedActivity());
    }

    @Test
    public void missingGenderOrDateGivesItsToast() {
        RegisterEmail2Activity register2 = signUpOnLanding(newEmail("unsure"), "s3cret-pass");

        // With neither gender nor date chosen, the gender check comes first.
        AppDriver.tap(register2, R.id.register_email2_submit_txt);
        assertEquals("Please select your gender", AppDriver.toastTexts().get(0));

        pickBirthDate(register2, 1999, Calendar.DECEMBER, 31);
        assertEquals("12/31/1999", birthDateShown(register2));
        AppDriver.tap(register2, R.id.register_email2_submit_txt);
        // A date alone still fails on gender, which is the second entry in the toast list.
        assertEquals("Please select your gender", AppDriver.toastTexts().get(1));

        // Destroying the screen must unregister it from EventBus before a second sign-up screen
        // opens.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(register2);   // left for a new sign-up
        assertFalse(EventBus.getDefault().isRegistered(register2));
        RegisterEmail2Activity again = signUpOnLanding(newEmail("nodate"), "s3cret-pass");
        AppDriver.tap(again, R.id.register_email2_male_icon);
        AppDriver.tap(again, R.id.register_email2_submit_txt);
        // This is the third toast of the test: gender is chosen but no date is set.
        assertEquals("Please select your date of birth", AppDriver.toastTexts().get(2));

        AppDriver.settle(300);
        assertNull(AppDriver.nextStartedActivity());
    }

    @Test
    public void anEmailAlreadyRegisteredShowsTheServersMessage() {
        // AppDriver.EMAIL is already registered on the stub. This is not noticed until the role
        // tap sends the registration.
        RegisterEmail2Activity register2 = signUpOnLanding(AppDriver.EMAIL, "another-pass");
        AppDriver.tap(register2, R.id.register_email2_male_icon);
        pickBirthDate(register2, 1995, Calendar.JUNE, 1);
        AppDriver.tap(register2, R.id.register_email2_submit_txt);
        CoachPlayerActivity coachPlayer = AppDriver.waitForScreen(CoachPlayerActivity.class);

        AppDriver.tap(coachPlayer, R.id.player_btn);

        AppDriver.waitForToast("A user with this email already exists");
        AppDriver.settle(500);
        assertFalse(model.isLoggedIn());
        assertNull(AppDriver.nextStartedActivity());
        // A refused registration keeps CoachPlayerActivity open for another try.
        assertFalse(coachPlayer.isFinishing());
    }
}
