package com.lornefen.app.training;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lornefen.app.training.model.LornefenEvent;
import com.lornefen.app.training.model.LornefenModelNew;

import de.greenrobot.event.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Drives the app under Robolectric as Android would: runs the main looper while the stub server
 * answers, and opens each activity that the app starts.
 */
public final class AppDriver {

    public static final String EMAIL = "pat.player@trainer.example";
    public static final String PASSWORD = "kickabout1";

    private AppDriver() {
    }

    /**
     * Fresh singletons for each test: Robolectric keeps static state between tests.
     */
    public static void reset() {
        StubServerProcess.ensureStarted();
        setStatic(LornefenModelNew.class, "_instance", null);
        setStatic(app.lornefen.com.lornefen.model.LornefenModel.class, "_instance", null);
        setStatic(LornefenCentralActivity.class, "callingActivityToFinish", null);
        setStatic(EventBus.class, "defaultInstance", null);
        com.facebook.login.LoginManager.setNextLoginResult(null);
    }

    /**
     * Signs the stub's email account in through the model, as LandingActivity does, then
     * launches the app and returns the central screen once every skill area's drills arrived.
     */
    public static LornefenCentralActivity startSignedIn() {
        LornefenModelNew model = LornefenModelNew.getInstance(RuntimeEnvironment.getApplication());
        model.login(EMAIL, PASSWORD);
        waitUntil("sign-in", model::isLoggedIn);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        LornefenCentralActivity central = waitForActivity(LornefenCentralActivity.class);
        waitUntil("drills of every area", () -> model.mModelCache.skillareas.size() > 0
                && model.mModelCache.instructionalVideoCountBySkillArea.size() == model.mModelCache.skillareas.size());
        settle(1500);
        return central;
    }

    /**
     * Records the name of every LornefenEvent posted from now on.
     */
    public static List<String> recordEvents() {
        Recorder recorder = new Recorder();
        EventBus.getDefault().register(recorder);
        return recorder.names;
    }

    public static class Recorder {
        final List<String> names = new CopyOnWriteArrayList<String>();

        public void onEvent(LornefenEvent event) {
            names.add(event.eventName);
        }
    }

    public static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper until the condition holds; fails with what was awaited after 20 s.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /**
     * Runs the main looper for the given time, so that answers that are not awaited arrive.
     */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Waits for the app to start an activity of the given class, skipping others, and opens it.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T waitForActivity(Class<T> cls) {
        Intent[] found = new Intent[1];
        waitUntil(cls.getSimpleName() + " to start", () -> {
            Intent intent;
            while ((intent = nextStartedActivity()) != null) {
                if (intent.getComponent() != null
                        && intent.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return open(cls, found[0]);
    }

    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The text of every shown TextView (buttons and fields included) on the screen, one a line.
     */
    public static String screenText(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collectText(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0) {
                text = ((TextView) view).getHint();
            }
            if (text != null && text.length() > 0) {
                sb.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), sb);
            }
        }
    }
}
