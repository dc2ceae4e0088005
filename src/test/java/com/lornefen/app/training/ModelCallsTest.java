/*
 * Calls model methods directly against the stub server, for calls that no screen test reaches.
 * Each test resets the stub and records the model's events, then waits on named events with
 * await(). Assertions read three sources: the model cache, the stub's stored state (watches, video
 * tracks, users) and shared preferences. The tests cover the signed-in happy path, receipt upload
 * before and after billing is paid, a refused token, skill-area icon caching with a recording
 * image downloader, and the older Facebook login entry point.
 */
package com.lornefen.app.training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.lornefen.app.training.model.LornefenModelNew;
import com.lornefen.app.training.model.LornefenModelNew.VideoWatchEventName;
import com.lornefen.app.training.model.LornefenModelNew.VideoWatchEventType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The newer model's calls that no screen makes, each against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelCallsTest {

    /**
     * Drill id used for watches and video tracks. The stub records it as segment_id.
     */
    static final String DRILL = "5ad000000000000000000001";

    private final Application app = RuntimeEnvironment.getApplication();
    private LornefenModelNew model;
    /**
     * A fresh recording per test, started after reset, so events from earlier tests are not
     * counted.
     */
    private List<String> events;

    @Before
    public void setUp() {
        AppDriver.reset();
        StubServerProcess.reset();   // these calls change the stub's users, watches and billing
        model = LornefenModelNew.getInstance(app);
        events = AppDriver.recordEvents();
    }

    private void signIn() {
        model.login(AppDriver.EMAIL, AppDriver.PASSWORD);
        await("UserLoggedInSuccess");
    }

    private void await(String event) {
        // Event names are matched exactly, and an event seen earlier in the test satisfies the
        // wait at once.
        AppDriver.waitUntil(event, () -> events.contains(event));
    }

    @Test
    public void signedInCallsReachTheServerAndPostTheirEvents() {
        signIn();
        // Clearing me and adding a stale image lets the test see that getMe refills the profile
        // and empties userImages.
        model.mModelCache.me = null;
        model.mModelCache.userImages.add("https://api.trainer.example/uploads/stale/old.jpg");

        model.getMe();
        await("GetMeSuccess");
        assertEquals("Pat", model.mModelCache.me.get("first_name"));
        assertTrue(model.mModelCache.userImages.isEmpty());
        assertFalse(model.has_subscription());

        model.setWatch(DRILL);
        // setWatch must raise the cached watch count to exactly 1.
        AppDriver.waitUntil("watch counted", () -> model.mModelCache.currentNumWatchedVideos == 1);
        // 42 and 7 arrive at the stub as length and event_time.
        model.userTrackVideoWatch(DRILL, VideoWatchEventName.START, VideoWatchEventType.SEGMENT, 42, 7);
        // The flag is set in the cache first, because setCoachPlayer sends it and the stub then
        // stores is_coach 1.
        model.mModelCache.isCoach = true;
        model.setCoachPlayer();
        model.getWatches(false);
        // false posts GetUserWatchesSuccess and true posts the ...Chain variant, so both waits
        // below can succeed.
        model.getWatches(true);
        await("MeTrackVideoWatchSuccess");
        await("SetCoachPlayerSuccess");
        await("GetUserWatchesSuccess");
        await("GetUserWatchesSuccessChain");
        // Fetching watches does not change the count set by setWatch.
        assertEquals(1, model.mModelCache.currentNumWatchedVideos);

        JsonObject state = AppDriver.stubState();
        assertEquals(DRILL, state.getAsJsonArray("watches").get(0).getAsJsonObject().get("segment_id").getAsString());
        JsonObject track = state.getAsJsonArray("video_tracks").get(0).getAsJsonObject();
        assertEquals("start segment 42 7 android", track.get("event").getAsString() + " " + track.get("type").getAsString()
                + " " + track.get("length").getAsString() + " " + track.get("event_time").getAsString()
                + " " + track.get("platform").getAsString());
        assertEquals(1, AppDriver.stubUser(AppDriver.EMAIL).get("is_coach").getAsInt());

        model.getAdTag();
        await("GetAdTagSuccess");
        // The stub's ad-tag answer leaves adTagUrl null even on success.
        assertNull(model.mModelCache.adTagUrl);

        assertTrue(model.logout());
        assertFalse(model.isLoggedIn());
        // Logout empties the default shared preferences entirely.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().isEmpty());
    }

    @Test
    public void receiptIsRefusedUntilBillingIsPaidThenMeShowsTheSubscription() {
        signIn();
        String receipt = "{\"productId\":\"com.lornefen.training.subscription.monthly\"}";

        model.uploadReceiptPurchase(receipt);
        // Before billing is paid the receipt is refused, and no /me refresh follows.
        await("SaveAndroidReceiptFailure");
        assertFalse(events.contains("GetMeSuccess"));

        StubServerProcess.setBillingPaid(true);
        model.uploadReceiptPurchase(receipt);
        // Once billing is paid, a saved receipt triggers getMe, which brings back the subscription
        // id from the receipt's productId.
        await("GetMeSuccess");
        assertTrue(events.contains("SaveAndroidReceiptSuccess"));
        assertTrue(model.has_subscription());
        assertEquals("com.lornefen.training.subscription.monthly", model.mModelCache.me.get("subscription"));
    }

    @Test
    public void aRefusedTicketPostsTheFailureEvents() {
        signIn();
        // An invalid token makes every following call fail and post its failure event.
        model.mModelCache.appolloToken = "not-a-ticket";

        model.getMe();
        model.getWatches(false);
        model.getWatches(true);
        model.userTrackVideoWatch(DRILL, VideoWatchEventName.EXIT, VideoWatchEventType.USER, 0, 0);

        await("GetMeFailure");
        await("GetUserWatchesFailure");
        await("GetUserWatchesFailureChain");
        await("MeTrackVideoWatchError");
        // The refused track call stored nothing on the stub.
        assertEquals(0, AppDriver.stubState().getAsJsonArray("video_tracks").size());
    }

    @Test
    public void skillAreaIconsAreLoadedForEveryAreaAndNoScreenOpens() {
        AppDriver.startSignedIn();
        // Drains activities started by the start, so the final check sees only what the icon call
        // opens.
        while (AppDriver.nextStartedActivity() != null) {
            // the start's own activities
        }
        List<String> asked = new CopyOnWriteArrayList<String>();
        ImageLoader.getInstance().destroy();
        // The downloader records each requested URI and then fails, so no image host is contacted
        // and the count is exact.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(app).imageDownloader((uri, extra) -> {
            asked.add(uri);
            throw new IOException("no image host here");
        }).build());
        try {
            model.cacheSkillDrillAreaIconsAndStartCentralActivity();

            // One load per skill area; the stub has three.
            AppDriver.waitUntil("three icon loads", () -> asked.size() == 3);
            assertTrue(asked.toString(), asked.containsAll(List.of(
                    "https://cdn.trainer.example/icons/5aa000000000000000000001.png",
                    "https://cdn.trainer.example/icons/5aa000000000000000000002.png",
                    "https://cdn.trainer.example/icons/5aa000000000000000000003.png")));
            // Despite its name, the call opens no screen here.
            assertNull(AppDriver.nextStartedActivity());
        } finally {
            ImageLoader.getInstance().destroy();   // the next model's cache sets it up again
        }
    }

    @Test
    public void deprecatedFacebookLoginSignsInKnownAndNewAccountsAndRefusesABadToken() {
        // A plain activity hosts the Facebook interaction the older path needs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        model.setRegActivityForFBInteraction(activity);

        model.loginWithFacebook("fbtoken-alex-registered");
        // A known account signs in once, in the "already exists" branch.
        AppDriver.waitUntil("the sign-in", () -> events.contains("FacebookUserRegistrationLoginSuccess"));
        assertTrue(model.isLoggedIn());
        assertEquals("5ab000000000000000000002", model.mModelCache.uid);
        // The token is saved to preferences under "fbAccessToken".
        assertEquals("fbtoken-alex-registered",
                PreferenceManager.getDefaultSharedPreferences(app).getString("fbAccessToken", ""));
        assertFalse(events.contains("FacebookUserRegisterTrack"));

        AppDriver.settle(1000);
        // After a second of settling there is still exactly one success event, so the known
        // account was not signed in twice.
        assertEquals(1, Collections.frequency(events, "FacebookUserRegistrationLoginSuccess"));

        events.clear();
        // A new token registers first, posting FacebookUserRegisterTrack, and the stub links the
        // new user to this Facebook id.
        model.loginWithFacebook("fbtoken-blair-new");
        await("FacebookUserRegistrationLoginSuccess");
        assertTrue(events.contains("FacebookUserRegisterTrack"));
        assertEquals("100000000000002", AppDriver.stubUser("blair.newman@trainer.example").get("facebook_id").getAsString());
        assertEquals(model.mModelCache.uid, AppDriver.stubUser("blair.newman@trainer.example")
                .getAsJsonObject("_id").get("$oid").getAsString());

        events.clear();
        // A token the stub doesn't know posts the failed event instead.
        model.loginWithFacebook("fbtoken-unknown");
        await("FacebookUserRegistrationLoginFailed");
    }
}
