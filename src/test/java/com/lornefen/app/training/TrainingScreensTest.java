/*
 * Drives the training screens of the central activity under Robolectric, from the skill-area menu
 * through drill pages, the instructional page, challenge pages and both reps pickers, and checks
 * what appears on screen as well as what the server records. Each test starts from setUp's reset
 * and signed-in start, then moves on by tapping menu rows and clicking views found next to a label
 * through near, with AppDriver settling after each step. Server effects are read back through
 * state(), whose data object feeds savedReps, flowStatuses and the watch check in
 * assertVideoPlayed. The rules section calls model code directly, including a private method
 * through reflection, and posts EventBus events to the instructional page.
 */
package com.lornefen.app.training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lornefen.app.training.fragments.ChallengeViewFragment;
import com.lornefen.app.training.fragments.TakeChallengeFragment;
import com.lornefen.app.training.fragments.TakeChallengeOldPickerFragment;
import com.lornefen.app.training.model.LornefenEvent;
import com.lornefen.app.training.model.LornefenModelNew;
import com.lornefen.app.training.object.SegmentObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The training screens and video play from a signed-in start, through the screens as Central joins them, and the
 * rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainingScreensTest {

    /**
     * DRIBBLING and JUGGLING are area ids: they key the model's per-area caches and appear in the
     * menu icon URIs. The other three are segment ids, matched against SegmentObject.segmentId,
     * flow tracks and saved progress.
     */
    static final String DRIBBLING = "5aa000000000000000000001";
    static final String JUGGLING = "5aa000000000000000000002";
    static final String INSIDE_OUTSIDE = "5ad000000000000000000001";
    static final String TOE_TAPS = "5ac000000000000000000001";
    static final String FIGURE_EIGHT = "5ac000000000000000000002";

    /**
     * Every helper reads views through this field, so the recreate test reassigns it after
     * building and recreating its own activity.
     */
    private LornefenCentralActivity central;
    private LornefenModelNew model;

    @Before
    public void setUp() {
        AppDriver.reset();
        StubServerProcess.reset();   // progress, watches and tracks start empty
        central = AppDriver.startSignedIn();
        // Tests read this instance's mModelCache maps directly rather than going through screens.
        model = LornefenModelNew.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void menuShowsTheUserAndTheAreasAndATapOpensTheArea() {
        ListView menu = (ListView) central.findViewById(R.id.menu_skill_area_list);
        // Row 0 is the signed-in user's entry and rows 1 and 2 are Dribbling and Juggling, as the
        // tapRow(1) and tapRow(2) calls in the other tests rely on. Child index equals list
        // position only while the list is scrolled to the top.
        ImageView avatar = (ImageView) menu.getChildAt(0).findViewById(R.id.menu_entry_icon);
        ImageView jugglingIcon = (ImageView) menu.getChildAt(2).findViewById(R.id.menu_entry_icon);

        assertEquals(R.drawable.happy_balloon_head, shadowOf(avatar.getDrawable()).getCreatedFromResId());
        // The area icon is requested from the image loader by a URI built from the area id, so
        // only the requested URI is checked, not a loaded bitmap.
        assertTrue(ImageLoader.getInstance().getLoadingUriForView(jugglingIcon).contains(JUGGLING + ".png"));

        tapRow(2);

        assertEquals("Juggling", title());
        // Passing text() as the message puts the whole screen text into a failure report.
        assertTrue(text(), text().contains("Feet Only"));
    }

    @Test
    public void areaShowsInstructionalDrillsElseChallengesAndUpReturnsToTheMenu() {
        tapRow(1);
        String dribbling = text();
        assertTrue(dribbling, dribbling.contains("Inside-Outside Touch") && dribbling.contains("Cone Weave"));
        // Dribbling has instructional drills, so its pager shows them and leaves out the challenge
        // Toe Taps; Juggling, which has none, shows its challenge instead further down.
        assertFalse(dribbling, dribbling.contains("Toe Taps"));

        ViewPager pager = (ViewPager) central.findViewById(R.id.skill_drills_c2_pager);
        // Jumping without animation makes item 1 the centred page at full scale, while item 0 to
        // its left is drawn shrunk to 0.85; pageView finds each page by its left offset.
        pager.setCurrentItem(1, false);
        assertEquals(0.85f, pageView(pager, 0).getScaleX(), 0.001f);
        assertEquals(1f, pageView(pager, 1).getScaleX(), 0.001f);

        click(near("Cone Weave", R.id.skill_drill_play));
        assertEquals("Cone Weave", title());
        assertTrue(text().contains("Weave through six cones"));
        central.onBackPressed();
        AppDriver.settle(300);
        assertEquals("Dribbling", title());

        // Up from an area goes back to the menu screen, whose title is Soccer and which lists the
        // user's name.
        click(upButton());
        assertEquals("Soccer", title());
        assertTrue(text().contains("Pat Player"));

        tapRow(2);
        click(near("Feet Only", R.id.skill_drill_play));
        assertEquals("Feet Only Challenge", title());
        // A Juggling play opens the challenge view, and (1/1) marks its only challenge as the
        // first of one.
        assertTrue(text(), text().contains("Feet Only (1/1)"));
    }

    @Test
    public void instructionalPageOffersItsProductAndChallengesAndTracksTheFlow() {
        tapRow(1);
        click(near("Inside-Outside Touch", R.id.skill_drill_play));
        // The challenge count arrives after the page is shown, so the test polls for it instead of
        // reading at once.
        AppDriver.waitUntil("challenge count", () -> text().contains("2 Challenges"));
        assertTrue(text().contains("Tap the ball with the inside of your foot"));

        click(near("Get the Training Ball", R.id.instructional_buy_btn));
        Intent shop = nextStarted();
        assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
        // nextStarted also fails if a second activity was started by the same click.
        assertEquals("1001", shop.getStringExtra(ShopActivity.EXTRA_PRODUCT_ID));

        click(central.findViewById(R.id.instructional_play_btn));
        // Playing hands the video to another activity, so Central has to pass through pause, stop
        // and back to resume, as it would on a device.
        returnFromVideo();
        click(central.findViewById(R.id.instructional_view_take_challenge_view));
        assertEquals("Inside-Outside Touch Challenges", title());

        AppDriver.waitUntil("quit", () -> flowStatuses(INSIDE_OUTSIDE).contains("quit"));
        // The test waits only until a quit track exists, then expects exactly these five statuses
        // in this order for the segment; an extra, missing or reordered track fails.
        assertEquals(Arrays.asList("pre", "started", "quit", "watched", "quit"), flowStatuses(INSIDE_OUTSIDE));

        central.onBackPressed();
        central.onBackPressed();
        AppDriver.settle(300);
        click(near("Cone Weave", R.id.skill_drill_play));
        AppDriver.settle(1000);
        // After the longer settle, Cone Weave shows neither the buy button nor the challenges row,
        // unlike Inside-Outside Touch above.
        assertEquals(View.GONE, central.findViewById(R.id.instructional_buy_btn).getVisibility());
        assertEquals(View.GONE, central.findViewById(R.id.instructional_view_take_challenge_view).getVisibility());
    }

    @Test
    public void challengeRepsAreSavedAndComeBackInTheSegmentsProgress() throws Exception {
        openInsideOutsideChallenges();
        // The (n/m) suffix gives each challenge's position among the drill's two challenges.
        assertTrue(text(), text().contains("Toe Taps (1/2)") && text().contains("Figure Eight (2/2)"));

        click(near("Figure Eight", R.id.fragment_challenge_start_button));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.cancel_reps_btn));
        // Cancelling the picker saves nothing; Figure Eight is later checked to have no saved
        // reps.
        assertEquals("Okay, maybe later!", toastText());

        click(near("Toe Taps", R.id.fragment_challenge_start_button));
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.numberPicker1)).setValue(17);
        click(picker.findViewById(R.id.save_reps_btn));
        assertEquals("Submitted 17 for Toe Taps challenge.  Thanks!", toastText());

        AppDriver.waitUntil("completed", () -> flowStatuses(TOE_TAPS).contains("completed"));
        assertEquals(17, savedReps(TOE_TAPS));
        // savedReps gives -1 when the server holds no entry, so Figure Eight was never saved, not
        // saved as zero.
        assertEquals(-1, savedReps(FIGURE_EIGHT));

        model.getDrillsForSkillArea(DRIBBLING);
        AppDriver.waitUntil("drills again", () -> "17".equals(segment(DRIBBLING, TOE_TAPS).repsCompleted));
        // Reloading the area's drills brings the saved 17 back into the cached segment, while
        // Figure Eight, having no progress, keeps SegmentObject's default "0".
        assertEquals("0", segment(DRIBBLING, FIGURE_EIGHT).repsCompleted);
    }

    @Test
    public void playButtonsRecordTheWatchAndHandTheVideoToAPlayer() throws Exception {
        List<String> events = AppDriver.recordEvents();
        openInsideOutsideChallenges();
        click(near("Figure Eight", R.id.fragment_challenge_play_btn));
        assertVideoPlayed(FIGURE_EIGHT, "challenge-figure-eight");

        central.onBackPressed();
        AppDriver.settle(300);
        click(central.findViewById(R.id.instructional_play_btn));
        assertVideoPlayed(INSIDE_OUTSIDE, "dribbling-inside-outside");
        // Each of the two plays must post exactly one PlayVideo event; events recorded since the
        // start of the test are counted.
        assertEquals(2, events.stream().filter("PlayVideo"::equals).count());
    }

    @Test
    public void screensNothingRoutesToOpenWhenHostedInCentral() throws Exception {
        JSONArray challenges = model.mModelCache.challengeVideosAloneBySkillArea.get(JUGGLING);
        SegmentObject feetOnly = new SegmentObject("Juggling", challenges.getJSONObject(0));
        // The cache's first two Juggling challenges are Feet Only and Thigh Juggles, as the titles
        // asserted below confirm.
        SegmentObject thighs = new SegmentObject("Juggling", challenges.getJSONObject(1));

        // An image already in memory arrives at once, before layout; it still gets the view's width.
        DisplayMetrics screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        Bitmap cached = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // The memory cache key includes the target size, so this bitmap is found only when the
        // loader looks the image up for the screen's full width and height.
        ImageLoader.getInstance().getMemoryCache().put(MemoryCacheUtils.generateKey(feetOnly.image,
                new ImageSize(screen.widthPixels, screen.heightPixels)), cached);
        ChallengeViewFragment view = ChallengeViewFragment.newInstance();
        view.setSegmentObjectList(new ArrayList<SegmentObject>(Arrays.asList(feetOnly, thighs)));
        host(view);
        assertEquals("Feet Only", title());
        ImageView image = (ImageView) central.findViewById(R.id.fragment_challenge_thumbnail_image);
        // Height must equal width / 2 rounded down, the 2:1 shape of the 40x20 bitmap: a 720 px
        // wide view needs 360 px.
        assertTrue(image.getWidth() + "x" + image.getHeight(), image.getWidth() > 0 && image.getHeight() == image.getWidth() / 2);
        assertTrue(text().contains("Keep the ball up using only your feet."));
        // Only the first of the two segments passed in is on screen.
        assertFalse(text().contains("Thigh Juggles"));
        click(central.findViewById(R.id.fragment_challenge_play_btn));
        assertVideoPlayed(feetOnly.segmentId, "challenge-juggle-feet");

        TakeChallengeFragment take = TakeChallengeFragment.newInstance();
        take.setSegmentObject(feetOnly);
        host(take);
        assertEquals("CHALLENGE FEEDBACK", title());
        HorizontalScrollView strip = (HorizontalScrollView) central.findViewById(R.id.horizontalPickerTwo);
        strip.scrollTo(1250, 0);   // items are 200 px wide: the 7th is under the scroll position
        assertEquals("[ 7 ]", ((TextView) central.findViewById(R.id.fragment_challenge_take_reps_selected)).getText().toString());
        long now = SystemClock.uptimeMillis();   // a slow release pages to an item and highlights it
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // Down and up at the same point 800 ms apart make a slow release with no fling.
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now + 800, MotionEvent.ACTION_UP, 100, 50, 0));
        LinearLayout items = (LinearLayout) strip.getChildAt(0);
        int highlighted = 0;
        for (int i = 0; i < items.getChildCount(); i++) {
            highlighted += ((TextView) items.getChildAt(i)).getCurrentTextColor() == Color.WHITE ? 1 : 0;
        }
        // Exactly one item may be white: none means nothing was highlighted, two means an old
        // highlight was not cleared.
        assertEquals(1, highlighted);
        click(central.findViewById(R.id.fragment_challenge_take_submit_score_button));
        // This picker shows a plain toast, so its text is read through ShadowToast rather than
        // through toastText's custom view.
        assertEquals("Submitted 7 for Feet Only challenge.  Thanks!", ShadowToast.getTextOfLatestToast());

        TakeChallengeOldPickerFragment old = TakeChallengeOldPickerFragment.newInstance();
        old.setSegmentObject(thighs);
        host(old);
        // The old picker fragment opens its reps dialog as soon as it is hosted, with no click
        // needed.
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.numberPicker1)).setValue(9);
        click(picker.findViewById(R.id.save_reps_btn));
        assertEquals("Submitted 9 for Thigh Juggles challenge.  Thanks!", toastText());
        // The toast comes before the server has the reps, so the test polls for them.
        AppDriver.waitUntil("saved reps", () -> savedReps(thighs.segmentId) == 9);
        assertEquals("Feet Only", title());   // save went back to the screen below
    }

    @Test
    public void aRecreatedCentralRebuildsTheChallengesAndTheScreensBelowWithOneFragmentAPage() {
        // Built apart from setUp's activity so that the controller can recreate it later.
        ActivityController<LornefenCentralActivity> controller = Robolectric.buildActivity(LornefenCentralActivity.class).setup();
        central = controller.get();
        AppDriver.settle(500);
        openInsideOutsideChallenges();
        for (String screen : new String[] {"SkillDrills", "ChallengeView"}) {   // two drills, two challenges
            Fragment pager = central.getSupportFragmentManager().findFragmentByTag(screen);
            // Each pager holds one child fragment per page: two drills on Dribbling and two
            // challenges on Inside-Outside Touch.
            assertEquals(screen, 2, pager.getChildFragmentManager().getFragments().size());
        }

        // Recreation must restore the challenge view on top and both screens below it on the back
        // stack, each rebuilt with its content.
        controller.recreate();
        central = controller.get();
        AppDriver.settle(500);
        assertEquals("Inside-Outside Touch Challenges", title());
        assertTrue(text(), text().contains("Toe Taps (1/2)"));
        central.onBackPressed();
        AppDriver.settle(500);
        assertEquals("Inside-Outside Touch", title());
        assertTrue(text(), text().contains("2 Challenges"));
        central.onBackPressed();
        AppDriver.settle(500);
        assertEquals("Dribbling", title());
        assertTrue(text(), text().contains("Cone Weave"));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void drillsSplitIntoChallengesWhenTheFlagIsPositiveElseInstructional() throws Exception {
        JSONArray drills = new JSONArray("[{\"is_challenge\":1},{\"is_challenge\":0},{\"is_challenge\":2},"
                + "{\"name\":\"no-flag\"},{\"is_challenge\":\"x\"},{\"is_challenge\":-1},\"not an object\"]");
        Method count = LornefenModelNew.class.getDeclaredMethod("countInstructionalAndChallengeVideos",
                String.class, JSONArray.class);
        // The method is private, so it has to be made accessible before it can be invoked.
        count.setAccessible(true);

        count.invoke(model, "area", drills);

        // Only positive flags count as challenges: 1 and 2 give 2. Flag 0, a missing flag, the
        // string x, -1 and a non-object element all go to instructional, giving 5, with no-flag
        // second after the 0 entry.
        assertEquals(2, model.mModelCache.challengeVideosAloneBySkillArea.get("area").length());
        assertEquals(5, model.mModelCache.instructionalVideosAloneBySkillArea.get("area").length());
        assertEquals("no-flag", model.mModelCache.instructionalVideosAloneBySkillArea.get("area")
                .getJSONObject(1).getString("name"));
        // the server's areas: Dribbling 2 + 2, Juggling challenges only
        assertEquals(Integer.valueOf(2), model.mModelCache.instructionalVideoCountBySkillArea.get(DRIBBLING));
        assertEquals(Integer.valueOf(2), model.mModelCache.challengeVideoCountBySkillArea.get(DRIBBLING));
        // Juggling's instructional count is stored as 0, not left missing.
        assertEquals(Integer.valueOf(0), model.mModelCache.instructionalVideoCountBySkillArea.get(JUGGLING));
    }

    @Test
    public void challengeCountReadsSingularForOneAndAnEmptyAnswerKeepsIt() throws Exception {
        List<String> events = AppDriver.recordEvents();
        tapRow(1);
        click(near("Cone Weave", R.id.skill_drill_play));
        // The instructional page asks for the drill's challenges and posts this event when they
        // arrive; the row stays hidden until the answer is in.
        AppDriver.waitUntil("the drill's challenges", () -> events.contains("InstructionalHasChallenges"));
        View challengesRow = central.findViewById(R.id.instructional_view_take_challenge_view);
        assertEquals(View.GONE, challengesRow.getVisibility());

        postChallenges("{\"challenges\":[" + segmentJson(DRIBBLING, TOE_TAPS) + "]}");
        // One challenge gives the singular 1 Challenge, where two gave 2 Challenges.
        assertEquals("1 Challenge", ((TextView) central.findViewById(R.id.instructional_view_take_challenge_number_of)).getText().toString());

        postChallenges("{\"challenges\":[]}");
        // An empty answer after a non-empty one keeps the row shown, and a click still opens the
        // challenge screen.
        assertEquals(View.VISIBLE, challengesRow.getVisibility());
        click(challengesRow);
        assertEquals("Cone Weave Challenge", title());
    }

    @Test
    public void segmentJsonWithMissingFieldsKeepsItsDefaults() throws Exception {
        // Only the id and a null progress are given: every string field falls back to "",
        // repsCompleted to "0" and isChallenge to false.
        SegmentObject bare = new SegmentObject("Area", new JSONObject("{\"_id\":{\"$oid\":\"5ad0\"},\"progress\":null}"));
        assertEquals("5ad0", bare.segmentId);
        assertEquals("", bare.title);
        assertEquals("", bare.description);
        assertEquals("0", bare.repsCompleted);
        assertEquals("", bare.repsNeeded);
        assertFalse(bare.isChallenge);
        assertEquals("", bare.shopBtnText);
        assertEquals("", bare.shopProductId);

        // The title is a JSON string holding an en-US entry, read out as Lob; the plain-text
        // description is not such JSON and ends up "". A numeric product_id comes back as the
        // string "1002".
        SegmentObject partial = new SegmentObject("Area", new JSONObject("{\"title\":\"{\\\"en-US\\\":\\\"Lob\\\"}\","
                + "\"description\":\"plain text\",\"progress\":{\"reps\":4},\"is_challenge\":1,"
                + "\"additional\":{\"product_id\":1002}}"));
        assertEquals("Lob", partial.title);
        assertEquals("", partial.description);
        assertEquals("4", partial.repsCompleted);
        assertTrue(partial.isChallenge);
        assertEquals("1002", partial.shopProductId);
        assertEquals("", partial.shopBtnText);
    }

    // ------------------------------------------------------------------ helpers

    private void openInsideOutsideChallenges() {
        // The shared path to the Inside-Outside Touch challenges: area, drill, wait for the count,
        // then the challenges row.
        tapRow(1);
        click(near("Inside-Outside Touch", R.id.skill_drill_play));
        AppDriver.waitUntil("challenge count", () -> text().contains("2 Challenges"));
        click(central.findViewById(R.id.instructional_view_take_challenge_view));
    }

    /**
     * Checks the view intent's type and that its URI contains the segment name, then polls until
     * the server's most recent watch is for the segment id, so an earlier watch of another segment
     * does not pass.
     */
    private void assertVideoPlayed(String segmentId, String segmentName) throws Exception {
        Intent video = nextStarted();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("video/*", video.getType());
        assertTrue(video.getDataString(), video.getDataString().contains(segmentName));
        AppDriver.waitUntil("watch of " + segmentId, () -> {
            JSONArray watches = state().optJSONArray("watches");
            return watches.length() > 0 && watches.optJSONObject(watches.length() - 1).optString("segment_id").equals(segmentId);
        });
    }

    /** Central paused and stopped by the video player, then back on top. */
    private void returnFromVideo() {
        // Pause, stop, restart, start and resume in the order Android uses for an activity that
        // was covered and comes back.
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(central);
        in.callActivityOnStop(central);
        AppDriver.settle(300);
        in.callActivityOnRestart(central);
        in.callActivityOnStart(central);
        in.callActivityOnResume(central);
        AppDriver.settle(500);
    }

    private void host(Fragment fragment) {
        // Adding to the back stack lets back, or a save that pops, return to the screen
        // underneath.
        central.getSupportFragmentManager().beginTransaction()
                .replace(R.id.central_fragment_container, fragment).addToBackStack(null).commit();
        AppDriver.settle(500);
    }

    private void postChallenges(String data) throws Exception {
        // Posts the event with the given JSON as its data, so the page can be tested with answers
        // the server did not send.
        EventBus.getDefault().post(new LornefenEvent("InstructionalHasChallenges", null, new JSONObject(data)));
        AppDriver.settle(100);
    }

    /**
     * Parses each cached JSON entry of the area into a SegmentObject and returns the first whose
     * id matches; a missing id fails the test.
     */
    private SegmentObject segment(String areaId, String segmentId) {
        JSONArray all = model.mModelCache.instructionalAndChallengeVideosBySkillArea.get(areaId);
        for (int i = 0; i < all.length(); i++) {
            SegmentObject s = new SegmentObject("", all.optJSONObject(i));
            if (s.segmentId.equals(segmentId)) {
                return s;
            }
        }
        throw new AssertionError("no segment " + segmentId);
    }

    /**
     * Returns the raw cached JSON of a segment, matched by its _id.$oid, to be posted back as an
     * answer.
     */
    private String segmentJson(String areaId, String segmentId) throws Exception {
        JSONArray all = model.mModelCache.instructionalAndChallengeVideosBySkillArea.get(areaId);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getJSONObject("_id").getString("$oid").equals(segmentId)) {
                return all.getJSONObject(i).toString();
            }
        }
        throw new AssertionError("no segment " + segmentId);
    }

    private void tapRow(int position) {
        ListView menu = (ListView) central.findViewById(R.id.menu_skill_area_list);
        // The row view, position and a zero id go through the list's item-click path as a tap
        // would.
        menu.performItemClick(menu.getChildAt(position), position, 0);
        AppDriver.settle(500);
    }

    private static void click(View view) {
        assertNotNull(view);
        // performClick returns true only when a click listener ran, so a view that ignores clicks
        // fails here.
        assertTrue(view.performClick());
        AppDriver.settle(500);
    }

    /** The view with the id in the nearest part of the screen holding the given text. */
    private View near(String text, int id) {
        ArrayList<View> found = new ArrayList<View>();
        central.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (!v.isShown() || !((TextView) v).getText().toString().equals(text)) {
                continue;
            }
            for (ViewParent p = v.getParent(); p instanceof View; p = p.getParent()) {
                View target = ((View) p).findViewById(id);
                if (target != null) {
                    return target;
                }
            }
        }
        return null;
    }

    private View upButton() {
        // The first ImageButton in the support action bar is taken as the up button; null if the
        // bar has none.
        ViewGroup bar = (ViewGroup) central.findViewById(android.support.v7.appcompat.R.id.action_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof android.widget.ImageButton) {
                return bar.getChildAt(i);
            }
        }
        return null;
    }

    /** The page the pager placed for an item (pages of width 0 are not shown). */
    private static View pageView(ViewPager pager, int item) {
        // Each item is placed one page width apart: in a 1000 px pager with 100 px padding on each
        // side the width is 800, so item 1 starts at left 800.
        int width = pager.getWidth() - pager.getPaddingLeft() - pager.getPaddingRight();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getWidth() > 0 && page.getLeft() == item * width) {
                return page;
            }
        }
        throw new AssertionError("no page for item " + item);
    }

    private String title() {
        // valueOf turns a missing title into the string null instead of throwing.
        return String.valueOf(central.getSupportActionBar().getTitle());
    }

    private String text() {
        return AppDriver.screenText(central);
    }

    private static Intent nextStarted() {
        Intent intent = AppDriver.nextStartedActivity();
        assertNotNull("no activity started", intent);
        assertNull("more than one activity started", AppDriver.nextStartedActivity());
        return intent;
    }

    private static String toastText() {
        // Reps toasts use a custom view, so the text is read from its own TextView, not from the
        // toast's message.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.reps_toast_confirmation_text))
                .getText().toString();
    }

    /** The reps the stub holds for the signed-in user and segment, or -1. */
    private static int savedReps(String segmentId) {
        // Progress is keyed by the signed-in user's id, then by segment id; an absent user or
        // segment gives -1.
        JSONObject progress = state().optJSONObject("progress").optJSONObject("5ab000000000000000000001");
        return progress == null || !progress.has(segmentId) ? -1 : progress.optJSONObject(segmentId).optInt("reps");
    }

    private static List<String> flowStatuses(String segmentId) {
        List<String> statuses = new ArrayList<String>();
        // Statuses are collected in the order the server lists the tracks, which flowStatuses
        // callers compare exactly.
        JSONArray tracks = state().optJSONArray("flow_tracks");
        for (int i = 0; i < tracks.length(); i++) {
            if (tracks.optJSONObject(i).optString("segment_id").equals(segmentId)) {
                statuses.add(tracks.optJSONObject(i).optString("status"));
            }
        }
        return statuses;
    }

    static JSONObject state() {
        try (java.io.InputStream in = new URL("https://api.trainer.example/stub/state").openStream()) {
            // The response body's data object is returned; any network or JSON failure becomes an
            // AssertionError, so the calling test fails at that point.
            return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("data");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
