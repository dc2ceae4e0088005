/*
 * Runs the app under Robolectric as a script: it launches SplashScreenActivity, then repeatedly
 * waits up to 8 seconds for the next started activity, opens it on top and prints its class, its
 * screen text and any new toasts. The email, Facebook and role actions are each done once, on the
 * first matching screen. The run ends when 8 seconds pass with no new activity.
 */
package com.lornefen.app.training;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.facebook.login.LoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The start command (see README): launches SplashScreenActivity and prints each activity that
 * opens, the text its screen shows and each toast. With -Demail and -Dpassword it signs in on the
 * landing screen as a user would; with -Dstub.facebook.token (and -Dstub.facebook.userId) it taps
 * "Continue with Facebook" there instead; with -Drole=coach or -Drole=player it taps that choice
 * when the coach-or-player screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Index into AppDriver.toastTexts of the first toast not yet printed; that list holds every
     * toast so far, so the index keeps each toast from printing twice.
     */
    private int toastsShown = 0;

    @Test
    public void start() throws Exception {
        AppDriver.reset();
        String email = System.getProperty("email", "");
        String password = System.getProperty("password", "");
        // Facebook mode is on when the stub token property is set to any non-empty value.
        boolean facebook = !System.getProperty(LoginManager.TOKEN_PROPERTY, "").isEmpty();
        String role = System.getProperty("role", "");

        Activity current = AppDriver.launch(SplashScreenActivity.class);
        show(current);
        while (true) {
            Intent next = null;
            // The 8-second window restarts for each screen; it is polled in 100 ms settles, so
            // toasts shown meanwhile print as they come.
            long end = System.currentTimeMillis() + 8000;
            while (next == null && System.currentTimeMillis() < end) {
                AppDriver.settle(100);
                showToasts();
                next = AppDriver.nextStartedActivity();
            }
            if (next == null) {
                break;
            }
            // An intent without a component is only printed; the loop then waits for the next one,
            // keeping the current screen.
            if (next.getComponent() == null) {
                System.out.println("== intent " + next);
                continue;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            current = AppDriver.openOnTop(cls, next);
            AppDriver.settle(2000);
            show(current);
            if (current instanceof LandingActivity && !email.isEmpty()) {
                System.out.println("-- typing " + email + " and the password, tapping Log in");
                ((EditText) current.findViewById(R.id.landing_email)).setText(email);
                ((EditText) current.findViewById(R.id.landing_password)).setText(password);
                current.findViewById(R.id.landing_login_btn).performClick();
                // Clearing the email stops a later return to the landing screen from signing in
                // again; because it is tested first, email and password win over Facebook when
                // both are given.
                email = "";
            } else if (current instanceof LandingActivity && facebook) {
                System.out.println("-- tapping Continue with Facebook");
                current.findViewById(R.id.landing_facebook_btn).performClick();
                facebook = false;
            } else if (current instanceof CoachPlayerActivity && !role.isEmpty()) {
                System.out.println("-- tapping the " + role + " choice");
                // Any role other than "coach" taps the player button.
                current.findViewById(role.equals("coach") ? R.id.coach_btn : R.id.player_btn).performClick();
                role = "";
            }
        }
        showToasts();
        System.out.println("== no further screen opened");
    }

    private void show(Activity activity) {
        showToasts();
        System.out.println("== " + activity.getClass().getName());
        System.out.print(AppDriver.screenText(activity));
    }

    private void showToasts() {
        List<String> toasts = AppDriver.toastTexts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            System.out.println("-- toast: " + toasts.get(toastsShown));
        }
    }
}
