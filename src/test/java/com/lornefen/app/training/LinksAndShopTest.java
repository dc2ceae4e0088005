/*
 * Covers routing from a signed-in start by link or push, and the shop screen, against the stub
 * server. Each routing test signs the stub account in on the model and launches the splash with an
 * intent built by link(). It waits for the expected action-bar title, then presses back once to
 * prove the target opened a single time. The shop tests check that ShopActivity opens the
 * asked-for product page exactly once after its three products load, and opens a tapped product.
 */
package com.lornefen.app.training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.lornefen.app.training.model.LornefenModelNew;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Links and pushes, from a signed-in start, and the shop.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksAndShopTest {

    /**
     * Skill-area ids as the stub knows them. Links and pushes carry them as "id".
     */
    private static final String DRIBBLING = "5aa000000000000000000001";
    private static final String JUGGLING = "5aa000000000000000000002";

    /**
     * Set by start() and read by backTo() and text(), so start() must run first in every test.
     */
    private LornefenCentralActivity central;

    @Before
    public void setUp() {
        AppDriver.reset();
    }

    @Test
    public void pushOpensItsSkillAreaOnceAndWinsOverTheLink() {
        // The link says challenges/DRIBBLING while the push extras say skillareas/JUGGLING. A
        // "Juggling" title shows the extras win.
        Intent push = link("path=challenges&id=" + DRIBBLING);
        push.putExtra("path", "skillareas");
        push.putExtra("id", JUGGLING);

        start(push, "Juggling");
        assertTrue(text(), text().contains("Feet Only"));

        // One back reaching the menu shows that the skill area was pushed only once.
        backTo("Soccer");
    }

    @Test
    public void linkOpensItsInstructionalDrillOnce() {
        start(link("path=instructions&id=" + DRIBBLING + "&challengeId=5ad000000000000000000002"), "Cone Weave");
        assertTrue(text(), text().contains("Weave through six cones"));

        backTo("Dribbling");
        // The drill given as challengeId sits at index 1 of the area's pager, and back lands on
        // that page.
        assertEquals(1, ((ViewPager) central.findViewById(R.id.skill_drills_c2_pager)).getCurrentItem());
        backTo("Soccer");
    }

    @Test
    public void instructionsLinkToADrillNoPageHasOpensItsAreaOnce() {
        // This challengeId matches no drill in the pager, so only its skill area opens.
        start(link("path=instructions&id=" + DRIBBLING + "&challengeId=5ad0000000000000000000ff"), "Dribbling");

        backTo("Soccer");
    }

    @Test
    public void challengesLinkOpensItsSkillAreaOnce() {
        start(link("path=challenges&id=" + DRIBBLING), "Dribbling");
        assertTrue(text(), text().contains("Inside-Outside Touch"));

        backTo("Soccer");
    }

    @Test
    public void shopLinkOpensItsProductOnce() {
        // A shop link leaves the menu title unchanged and opens ShopActivity over it.
        start(link("path=shop&id=1002"), "Soccer");
        ShopActivity shop = AppDriver.waitForActivity(ShopActivity.class);

        assertEquals("https://shop.trainer.example/products/1002", productOpened(shop));

        // A second shop opened without the product extra must open no product page, so the link's
        // product is not replayed.
        ShopActivity again = AppDriver.open(ShopActivity.class, new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class));
        waitForProducts(again);
        assertNull(AppDriver.nextStartedActivity());
    }

    @Test
    public void shopListsItsProductsAndOpensTheOneAskedForAndTheTappedOne() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class);
        intent.putExtra(ShopActivity.EXTRA_PRODUCT_ID, "1001");
        ShopActivity shop = AppDriver.open(ShopActivity.class, intent);

        assertEquals("https://shop.trainer.example/products/1001", productOpened(shop));
        String text = AppDriver.screenText(shop);
        assertTrue(text, text.contains("Training Ball\nAgility Cones (set of 6)\nRebound Wall"));

        ListView list = (ListView) shop.findViewById(R.id.shop_list);
        // Position 2 is the third row, "Rebound Wall", whose page is product 1003.
        list.performItemClick(list.getChildAt(2), 2, 0);
        Intent details = AppDriver.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, details.getAction());
        assertEquals("https://shop.trainer.example/products/1003", details.getDataString());
    }

    // ------------------------------------------------------------------ helpers

    private static Intent link(String query) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://trainer.example/open?" + query));
        // setClass makes the splash handle the link instead of the system choosing a target by its
        // data.
        return intent.setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
    }

    /** Signs the stub account in, launches the splash with the intent and waits for the title. */
    private void start(Intent splash, String title) {
        LornefenModelNew model = LornefenModelNew.getInstance(RuntimeEnvironment.getApplication());
        // Signs in before the splash starts, so routing runs on the signed-in path.
        model.login(AppDriver.EMAIL, AppDriver.PASSWORD);
        AppDriver.waitUntil("sign-in", model::isLoggedIn);
        Robolectric.buildActivity(SplashScreenActivity.class, splash).setup();
        central = AppDriver.waitForActivity(LornefenCentralActivity.class);
        AppDriver.waitUntil(title, () -> title.equals(String.valueOf(central.getSupportActionBar().getTitle())));
        // The extra half second lets any second routing surface before the test asserts.
        AppDriver.settle(500);
    }

    /** Back once: the screen below shows, and nothing routes again. */
    private void backTo(String title) {
        central.onBackPressed();
        // One second for any re-routing after back to change the title before it is checked.
        AppDriver.settle(1000);
        assertEquals(title, String.valueOf(central.getSupportActionBar().getTitle()));
    }

    private String text() {
        return AppDriver.screenText(central);
    }

    private static void waitForProducts(ShopActivity shop) {
        ListView list = (ListView) shop.findViewById(R.id.shop_list);
        // The stub serves three products, so a count of 3 means the list has loaded.
        AppDriver.waitUntil("products", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
    }

    /** The product page the shop opened by itself, once its products arrived; only that one. */
    private static String productOpened(ShopActivity shop) {
        waitForProducts(shop);
        Intent details = AppDriver.nextStartedActivity();
        // A second started activity would mean the product page opened more than once.
        assertNull(AppDriver.nextStartedActivity());
        return details.getDataString();
    }
}
