package com.lornefen.app.training;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): launches SplashScreenActivity and prints each activity that
 * opens and the text its screen shows. With -Demail and -Dpassword it signs in on the landing
 * screen as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver.reset();
        String email = System.getProperty("email", "");
        String password = System.getProperty("password", "");

        Activity current = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        show(current);
        while (true) {
            Intent next = null;
            long end = System.currentTimeMillis() + 8000;
            while (next == null && System.currentTimeMillis() < end) {
                AppDriver.settle(100);
                next = AppDriver.nextStartedActivity();
            }
            if (next == null) {
                break;
            }
            if (next.getComponent() == null) {
                System.out.println("== intent " + next);
                continue;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            current = AppDriver.open(cls, next);
            AppDriver.settle(2000);
            show(current);
            if (current instanceof LandingActivity && !email.isEmpty()) {
                System.out.println("-- typing " + email + " and the password, tapping Log in");
                ((EditText) current.findViewById(R.id.landing_email)).setText(email);
                ((EditText) current.findViewById(R.id.landing_password)).setText(password);
                current.findViewById(R.id.landing_login_btn).performClick();
                email = "";
            }
        }
        System.out.println("== no further screen opened");
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getName());
        System.out.print(AppDriver.screenText(activity));
    }
}
