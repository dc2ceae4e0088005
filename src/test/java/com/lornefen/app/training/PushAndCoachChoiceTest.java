/*
 * Tests that RegistrationIntentService is declared in the manifest, that the splash screen starts
 * it exactly once, and that running it logs a registration id derived from the sender-id resource.
 * The other two tests check that setCoachPlayer in the newer and the older model writes is_coach
 * as 1 or 0 on the stub user. Each test resets only AppDriver, and events are awaited by name from
 * AppDriver.recordEvents.
 */
package com.lornefen.app.training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.lornefen.app.training.model.LornefenModelNew;

import app.lornefen.com.lornefen.model.LornefenModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The push registration service, and setCoachPlayer in both models.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndCoachChoiceTest {

    private Application app;

    @Before
    public void setUp() {
        AppDriver.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a fresh list on every call, so the waitUntil condition rereads the log each time it
     * polls.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void theSplashStartsThePushServiceOnceAndItLogsTheRegistrationId() throws Exception {
        // getServiceInfo throws when the service is not declared, so this line alone checks the
        // manifest entry.
        ServiceInfo declared = app.getPackageManager().getServiceInfo(
                new ComponentName(app, RegistrationIntentService.class), PackageManager.GET_META_DATA);
        assertEquals(RegistrationIntentService.class.getName(), declared.name);

        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Waiting for LandingActivity lets the splash run its startup before the started services
        // are inspected.
        AppDriver.waitForActivity(LandingActivity.class);

        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("the splash started a service", started);
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        // getNextStartedService removes what it returns, so a second null proves exactly one
        // start.
        assertNull("only once", shadowOf(app).getNextStartedService());

        // As Android does: create the service with its no-argument constructor and hand it the
        // intent; IntentService handles it on its worker thread.
        Robolectric.buildService(RegistrationIntentService.class, started).create().startCommand(0, 1);

        // The wait's label holds the log as it stood when the wait began, not at timeout.
        String expected = "pushRegId = stub-registration-" + app.getString(R.string.google_cloud_messaging_sender_id_dev);
        AppDriver.waitUntil("the registration id in the log " + logs("RegistrationIntentService"),
                () -> logs("RegistrationIntentService").contains(expected));
        assertTrue(logs("RegistrationIntentService").contains("onHandleIntent"));
    }

    @Test
    public void theNewerModelSendsTheCoachChoiceToTheServer() {
        LornefenModelNew model = LornefenModelNew.getInstance(app);
        model.login(AppDriver.EMAIL, AppDriver.PASSWORD);
        AppDriver.waitUntil("sign-in", model::isLoggedIn);
        // Recording starts after the sign-in, so only the coach choice's own success can satisfy
        // the wait.
        List<String> events = AppDriver.recordEvents();

        model.mModelCache.isCoach = true;
        model.setCoachPlayer();
        AppDriver.waitUntil("SetCoachPlayerSuccess " + events, () -> events.contains("SetCoachPlayerSuccess"));
        assertTrue(model.mModelCache.isCoachCallSet);
        assertEquals(1, AppDriver.stubUser(AppDriver.EMAIL).get("is_coach").getAsInt());

        // Clearing is needed because contains would otherwise match the earlier success at once.
        events.clear();
        model.mModelCache.isCoach = false;
        model.setCoachPlayer();
        AppDriver.waitUntil("SetCoachPlayerSuccess " + events, () -> events.contains("SetCoachPlayerSuccess"));
        assertEquals(0, AppDriver.stubUser(AppDriver.EMAIL).get("is_coach").getAsInt());
    }

    @Test
    public void theOlderModelSendsTheCoachChoiceToTheServer() {
        LornefenModel model = LornefenModel.getInstance(app);
        // Recording starts before login here because login itself posts SetCoachPlayerSuccess for
        // the player choice, which is checked as 0 below.
        List<String> events = AppDriver.recordEvents();
        model.login(AppDriver.EMAIL, AppDriver.PASSWORD);
        AppDriver.waitUntil("sign-in " + events, () -> events.contains("UserLoggedInSuccess"));
        // login itself sends the choice the model holds (player)
        AppDriver.waitUntil("SetCoachPlayerSuccess " + events, () -> events.contains("SetCoachPlayerSuccess"));
        assertEquals(0, AppDriver.stubUser(AppDriver.EMAIL).get("is_coach").getAsInt());

        events.clear();
        model.isCoach = true;
        model.setCoachPlayer();
        AppDriver.waitUntil("SetCoachPlayerSuccess " + events, () -> events.contains("SetCoachPlayerSuccess"));
        assertTrue(model.isCoachCallSet);
        assertEquals(1, AppDriver.stubUser(AppDriver.EMAIL).get("is_coach").getAsInt());

        events.clear();
        model.isCoach = false;
        model.setCoachPlayer();
        AppDriver.waitUntil("SetCoachPlayerSuccess " + events, () -> events.contains("SetCoachPlayerSuccess"));
        assertEquals(0, AppDriver.stubUser(AppDriver.EMAIL).get("is_coach").getAsInt());
    }
}
