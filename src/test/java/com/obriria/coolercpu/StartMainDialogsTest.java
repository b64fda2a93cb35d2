/*
 * Robolectric tests for the launch screen, its vote dialog, the main screen's buttons and the
 * premium dialog. setUp clears state that outlives a single test: it shuts down the two Volley
 * queues held in static instance fields, waits for AsyncTask's serial executor to drain, empties
 * the static ad cache and restarts AdServer, which tearDown stops again. Tests switch between
 * buyer and non-buyer through AppPreferences, launch StartActivity, and read results from the next
 * started intent, the latest showing dialog and the toast shadow. Work posted to the main thread
 * only runs when the looper is idled, so clicks and timed checks are followed by idle or idleFor.
 */
package com.obriria.coolercpu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import com.android.volley.RequestQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import activities.InterstitialActivity;
import adserver.AdServer;
import app.cache.AdCache;
import app.storage.AppPreferences;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Launch, vote dialog, main screen, premium dialog. */
@RunWith(RobolectricTestRunner.class)
public class StartMainDialogsTest {

    private AppPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Drop the Volley queues of earlier tests so no earlier ad answer lands in this one.
        for (String name : new String[]{"app.network.UncachedRequestQueue", "app.network.CachedRequestQueue"}) {
            // Each class keeps its singleton in a static field named instance, holding the
            // RequestQueue in requestQueue; a null holder is skipped.
            Field instance = Class.forName(name).getDeclaredField("instance");
            instance.setAccessible(true);
            Object holder = instance.get(null);
            if (holder != null) {
                Field field = holder.getClass().getDeclaredField("requestQueue");
                field.setAccessible(true);
                RequestQueue queue = (RequestQueue) field.get(holder);
                // The filter accepts every request, so all pending ones are cancelled before the
                // dispatchers stop.
                queue.cancelAll(r -> true);
                queue.stop();
                // Clearing the static field means the next test does not reuse this stopped queue.
                instance.set(null, null);
            }
        }
        // An ad list that an earlier test is still parsing lands before this test's empty one.
        CountDownLatch parsed = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so countDown only runs after
        // every earlier queued task has finished; a wait over 10 seconds fails setUp.
        AsyncTask.SERIAL_EXECUTOR.execute(parsed::countDown);
        assertTrue(parsed.await(10, TimeUnit.SECONDS));
        // Static ad state is emptied so a count such as three ads reflects only this test's fetch.
        AdCache.ads = new ArrayList<>();
        AdCache.getBitmapHashMap().clear();
        AdCache.noAd = false;
        AdServer.events.clear();
        AdServer.start();
        // Tests set the purchase flag and read the vote and purchase flags through this.
        prefs = new AppPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        AdServer.stop();
    }

    @Test
    public void nonBuyerLaunchStartsAdsShowsVoteOpensMainAndStaysBeneath() throws Exception {
        StartActivity start = launch();
        // A non-buyer's launch opens the main screen at once and shows the vote dialog.
        assertEquals(MainActivity.class.getName(), next(start));
        assertNotNull(shown(R.id.btnVote));
        // Polls up to 10 seconds until three ads are cached.
        assertTrue(waitFor(() -> AdCache.ads.size() == 3, 10000));
        // 2100 ms of main-looper time passes the 2-second check, and a non-buyer's start screen is
        // not finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertFalse(start.isFinishing());

        // The start screen stays usable beneath: its banner opens the interstitial and both start
        // views open the main screen again.
        start.findViewById(R.id.llBannerAd).performClick();
        assertEquals(InterstitialActivity.class.getName(), next(start));
        start.findViewById(R.id.btnStart).performClick();
        assertEquals(MainActivity.class.getName(), next(start));
        start.findViewById(R.id.ivStart).performClick();
        assertEquals(MainActivity.class.getName(), next(start));
    }

    @Test
    public void buyerLaunchOpensMainAndFinishesWithoutAdsOrDialog_restoredPurchaseClosesAfterTwoSeconds() throws Exception {
        prefs.setPurchase(true);
        StartActivity start = launch();
        assertEquals(MainActivity.class.getName(), next(start));
        assertTrue(start.isFinishing());
        assertNull(shown(R.id.btnVote));
        // waitFor returns false here because the ad list stays empty for the whole 1500 ms.
        assertFalse(waitFor(() -> !AdCache.ads.isEmpty(), 1500));

        // A purchase found while the non-buyer's screen is up closes it at the 2-second check.
        prefs.setPurchase(false);
        start = launch();
        assertFalse(start.isFinishing());
        // Set after the screen is built, so only the delayed check can see the purchase.
        prefs.setPurchase(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(start.isFinishing());
    }

    @Test
    public void voteOpensStoreAppPageSavesVoteAndDialogIsNotShownAgain() {
        // Registering an activity for the market intent makes a store app look installed.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.obriria.coolercpu"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.Store";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(market, store);

        StartActivity start = launch();
        next(start);
        // The vote button opens this package's store page, saves the vote and closes the dialog.
        click(shown(R.id.btnVote), R.id.btnVote);
        Intent opened = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(market.getData(), opened.getData());
        assertTrue(prefs.isUserVote());
        assertNull(shown(R.id.btnVote));

        // With the vote saved the next launch shows no dialog, yet still opens main and stays
        // unfinished.
        StartActivity again = launch();
        assertEquals(MainActivity.class.getName(), next(again));
        assertNull(shown(R.id.btnVote));
        assertFalse(again.isFinishing());
    }

    @Test
    public void laterOnlyCloses_voteWithoutStoreAppOpensWebPage() {
        StartActivity start = launch();
        next(start);
        // Later closes the dialog with nothing started and no vote saved, so the next launch asks
        // again.
        click(shown(R.id.btnVote), R.id.btnLater);
        assertNull(shown(R.id.btnVote));
        assertNull(shadowOf(start).getNextStartedActivity());
        assertFalse(prefs.isUserVote());

        StartActivity again = launch();
        next(again);
        // No activity answers the market intent in this test, so the vote opens the web page
        // instead.
        click(shown(R.id.btnVote), R.id.btnVote);
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.obriria.coolercpu"),
                shadowOf(again).getNextStartedActivity().getData());
        assertTrue(prefs.isUserVote());
    }

    @Test
    public void mainButtonsOpenScreensAndShowPremium() {
        // The clean button is tested in CleanJunkTest.
        MainActivity main = openMain();
        // Each entry pairs a button id with the screen its click must start.
        Object[][] screens = {{R.id.btnApps, AppsActivity.class}, {R.id.btnImages, ImageActivity.class}, {R.id.btnVideos, VideoActivity.class}};
        for (Object[] screen : screens) {
            main.findViewById((Integer) screen[0]).performClick();
            assertEquals(((Class<?>) screen[1]).getName(), next(main));
        }

        main.findViewById(R.id.btnPremium).performClick();
        // Idling runs anything the click posted before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shown(R.id.btnPurchase));
    }

    @Test
    public void purchaseAsksBillingWhichAnswersUnpaidSoUserStaysNonBuyer() throws Exception {
        MainActivity main = openMain();
        click(premium(main), R.id.btnPurchase);
        // With no paid purchase reported, the click shows the unavailable toast, closes the dialog
        // and leaves the flag unset.
        assertEquals(main.getString(R.string.purchase_unavailable), ShadowToast.getTextOfLatestToast());
        assertNull(shown(R.id.btnPurchase));
        assertFalse(prefs.isProductPurchase());

        // The next launch still behaves as a non-buyer's: vote dialog, three ads and an unfinished
        // start screen.
        StartActivity start = launch();
        assertNotNull(shown(R.id.btnVote));
        assertTrue(waitFor(() -> AdCache.ads.size() == 3, 10000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertFalse(start.isFinishing());
    }

    @Test
    public void laterCloses_buyerPurchaseDoesNotAskBillingAgain() {
        MainActivity main = openMain();
        click(premium(main), R.id.btnLater);
        assertNull(shown(R.id.btnPurchase));
        assertEquals(0, ShadowToast.shownToastCount());

        prefs.setPurchase(true);
        // A buyer's purchase click only closes the dialog: no toast, and the purchase flag stays
        // set.
        click(premium(main), R.id.btnPurchase);
        assertNull(shown(R.id.btnPurchase));
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(prefs.isProductPurchase());
    }

    private static StartActivity launch() {
        // Each call builds a new StartActivity through create, start and resume.
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    /** Main screen as the launch opens it. */
    private static MainActivity openMain() {
        // Building from the recorded intent keeps its extras and flags.
        Intent intent = shadowOf(launch()).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static Dialog premium(MainActivity main) {
        main.findViewById(R.id.btnPremium).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shown(R.id.btnPurchase);
    }

    private static String next(Activity activity) {
        // Takes the next recorded started intent off the shadow's list; a NullPointerException
        // follows if nothing was started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** The latest dialog when it is showing and holds the view. */
    private static Dialog shown(int viewId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The view id tells the vote dialog, with btnVote, from the premium dialog, with
        // btnPurchase; a closed or other dialog gives null.
        return dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null ? dialog : null;
    }

    private static void click(Dialog dialog, int viewId) {
        dialog.findViewById(viewId).performClick();
        // Idling runs whatever the click posted before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // Polls every 20 ms for up to millis, idling the main looper each time; it returns the
        // last check instead of asserting, so a test can also expect false.
        for (long waited = 0; waited < millis && !condition.getAsBoolean(); waited += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }
}
