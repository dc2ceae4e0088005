package com.lornefen.app.training;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lornefen.app.training.model.LornefenEvent;
import com.lornefen.app.training.model.LornefenModelNew;

import de.greenrobot.event.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
        // Back to "nothing supplied by a test": the stand-in then reads its run properties.
        setStatic(com.facebook.login.LoginManager.class, "nextLoginResultSet", false);
        setStatic(com.facebook.login.LoginManager.class, "nextLoginResult", null);
        screen = null;
    }

    /** The screen in front, when a test or run moves through screens with launch, waitForScreen or openOnTop. */
    private static ActivityController<? extends Activity> screen;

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

    /**
     * Lets the time pass for Robolectric's clock too, so that delayed posts run as on a device.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Waits for the app to start an activity of the given class, skipping others, and opens it.
     */
    public static <T extends Activity> T waitForActivity(Class<T> cls) {
        return open(cls, waitForStart(cls));
    }

    /**
     * Waits for the app to start an activity of the given class, skipping others; its intent.
     */
    private static Intent waitForStart(Class<?> cls) {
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
        return found[0];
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

    /**
     * Launches the app signed out, as a new user does, and returns the landing screen.
     */
    public static LandingActivity startSignedOut() {
        launch(SplashScreenActivity.class);
        return waitForScreen(LandingActivity.class);
    }

    /**
     * Opens the activity as the launcher does; it is the screen in front from now on.
     */
    public static <T extends Activity> T launch(Class<T> cls) {
        ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
        screen = controller;
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Like waitForActivity, but the new screen covers the one in front (see openOnTop).
     */
    public static <T extends Activity> T waitForScreen(Class<T> cls) {
        return openOnTop(cls, waitForStart(cls));
    }

    /**
     * Opens the activity over the screen in front, as on a device: that one is paused, then
     * stopped once the new one shows (and destroyed if it was finished), so it no longer hears
     * the events it listens for only while started.
     */
    public static <T extends Activity> T openOnTop(Class<T> cls, Intent intent) {
        ActivityController<? extends Activity> previous = screen;
        boolean covers = previous != null && !previous.get().isDestroyed();
        if (covers) {
            previous.pause();
        }
        ActivityController<T> next = Robolectric.buildActivity(cls, intent).setup();
        if (covers) {
            previous.stop();
            if (previous.get().isFinishing()) {
                previous.destroy();
            }
        }
        screen = next;
        shadowOf(Looper.getMainLooper()).idle();
        return next.get();
    }

    /**
     * Types the text into the field with the given id, as a user would.
     */
    public static void type(Activity activity, int fieldId, String text) {
        ((EditText) activity.findViewById(fieldId)).setText(text);
    }

    /**
     * Taps the view with the given id and lets the main looper run what it posted.
     */
    public static void tap(Activity activity, int viewId) {
        View view = activity.findViewById(viewId);
        if (view == null) {
            fail("no view " + viewId + " on " + activity.getClass().getSimpleName());
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The text of every toast shown so far, oldest first: a plain toast's text, or the text of
     * the TextViews of a toast with its own view.
     */
    public static List<String> toastTexts() {
        List<String> texts = new ArrayList<String>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            if (toast.getView() != null) {
                StringBuilder sb = new StringBuilder();
                collectText(toast.getView(), sb);
                texts.add(sb.toString().trim());
            } else {
                // A plain toast's text is kept only by its shadow.
                texts.add(String.valueOf(ReflectionHelpers.<Object>getField(shadowOf(toast), "text")));
            }
        }
        return texts;
    }

    /**
     * Waits for the screen to show the text; on time-out, fails with what it shows.
     */
    public static void waitForText(Activity activity, String text) {
        try {
            waitUntil("\"" + text + "\"", () -> screenText(activity).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " on " + activity.getClass().getSimpleName()
                    + ", which shows:\n" + screenText(activity), e);
        }
    }

    /**
     * Waits for the menu of skill areas to show the signed-in user's name and a row for each of
     * the stub's areas. (The "N videos" counts are the menu's own matter: see AppStartTest.)
     */
    public static void waitForMenuOf(LornefenCentralActivity central, String userName) {
        for (String text : new String[] {userName, "Dribbling", "Juggling", "Passing"}) {
            waitForText(central, text);
        }
    }

    /**
     * Waits for a toast with exactly the given text.
     */
    public static void waitForToast(String text) {
        waitUntil("toast \"" + text + "\" (shown: " + toastTexts() + ")", () -> toastTexts().contains(text));
    }

    /**
     * The stub server's record of the user with that email (GET /stub/state), or null.
     */
    public static JsonObject stubUser(String email) {
        for (JsonElement user : stubState().getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    public static JsonObject stubState() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://api.trainer.example/stub/state").openConnection();
            try (InputStream in = c.getInputStream()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                return JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data");
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            throw new AssertionError("cannot read the stub server's state", e);
        }
    }

    /**
     * The body of a GET to the stub server (any of its host names).
     */
    public static byte[] download(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = c.getInputStream()) {
                return in.readAllBytes();
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            throw new AssertionError("cannot read " + url, e);
        }
    }

    /**
     * A form POST to the backend stub, as another client would send it; returns its JSON answer.
     */
    public static JsonObject postToBackend(String path, Map<String, String> form) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> e : form.entrySet()) {
                body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL("https://api.trainer.example/api/v1/" + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            try (InputStream in = c.getInputStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            throw new AssertionError("cannot post to " + path, e);
        }
    }
}
