/*
 * End-to-end Robolectric tests of the in-house ads against a local AdServer. They cover loading
 * ads and icons at launch, the interstitial shown from the banner, the install-tracking service,
 * the selector's rotation, and how bad server answers are handled. Events the app posts are read
 * back from AdServer.events. Because AdCache and the server settings are static, each test
 * restarts the server and resets them. Helpers poll while idling the main looper so background
 * requests can finish.
 */
package com.obriria.coolercpu;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import activities.InterstitialActivity;
import adserver.AdServer;
import app.cache.AdCache;
import app.scan.AdSelector;
import app.storage.AdPreferences;
import dialogs.AlertDialogPrivacy;
import events.InstallAppService;
import objects.AdObject;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InHouseAdsTest {

    /**
     * The server's default ads file, kept so tests that point the server elsewhere can restore it.
     */
    private static final File ADS = AdServer.adsFile;
    private Context ctx;

    // (Re)started in each test's own environment: one started outside it (@BeforeClass) resets every connection.
    @Before
    public void reset() throws Exception {
        AdServer.stop();
        AdServer.start();
        ctx = RuntimeEnvironment.getApplication();
        AdServer.adsFile = ADS;
        // The cached ads, icons and noAd flag are static and would otherwise carry over between
        // tests.
        AdCache.ads = new ArrayList<>();
        AdCache.noAd = false;
        AdCache.getBitmapHashMap().clear();
        AdServer.events.clear();
    }

    @After
    public void stopServer() {
        AdServer.adsFile = ADS;
        AdServer.stop();
    }

    @Test
    public void launchLoadsAdsOfAppsNotInstalledWithIcons() throws Exception {
        // An installed beta is left out of the cache, so two of the three ads load.
        install("com.example.beta");
        Robolectric.buildActivity(StartActivity.class).setup();
        waitFor(() -> AdCache.ads.size() == 2 && AdCache.getBitmapHashMap().size() == 2);
        AdObject gamma = AdCache.ads.get(1);
        assertEquals("com.example.alpha", AdCache.ads.get(0).getPackageName());
        assertEquals("com.example.gamma", gamma.getPackageName());
        assertEquals("Gamma Chess", gamma.getName());
        assertEquals("Chess against the phone.", gamma.getDescription());
        assertEquals("YOUR_GAPPSHOT_APP_ID", gamma.getUserId());
        assertEquals("0", gamma.getType());
        AdPreferences prefs = new AdPreferences(ctx);
        for (String icon : new String[]{"alpha.png", "gamma.png"}) {
            assertTrue(AdCache.getBitmapHashMap().get(icon).getWidth() > 0);
            // Each icon is both held in memory and stored in preferences, while beta's icon is
            // never fetched.
            assertNotNull(prefs.getBitmap(icon));
        }
        assertNull(prefs.getBitmap("beta.png"));
    }

    @Test
    public void bannerShowsAdWhoseInstallOpensStoreSendsClickAndStartsService() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // With nothing installed, all three icons load; waiting on them also means the ads list is
        // in.
        waitFor(() -> AdCache.getBitmapHashMap().size() == 3);
        start.findViewById(R.id.llBannerAd).performClick();
        InterstitialActivity ad = follow(start);
        assertEquals("Alpha Notes", text(ad, R.id.tvAppTitle));
        assertEquals("Notes that sync.", text(ad, R.id.tvDescription));
        assertEquals(0xFFFAFAFA, ((TextView) ad.findViewById(R.id.tvAppTitle)).getCurrentTextColor());
        assertSame(AdCache.getBitmapHashMap().get("alpha.png"),
                ((BitmapDrawable) ((ImageView) ad.findViewById(R.id.ivIconHd)).getDrawable()).getBitmap());
        // Showing the ad posts one impression for its package.
        waitFor(() -> events("impression").size() == 1);
        assertEquals("com.example.alpha", events("impression").get(0).get("packageName"));

        ad.findViewById(R.id.ivInfo).performClick();
        idle();
        // The privacy dialog is added with an empty tag, which is how it is found here.
        DialogFragment info = (DialogFragment) ad.getFragmentManager().findFragmentByTag("");
        assertTrue(info instanceof AlertDialogPrivacy);
        assertTrue(info.getDialog().isShowing());

        ad.findViewById(R.id.llClickInstall).performClick();
        // The install button opens the ad's store page, then finishes the screen and starts the
        // service with the package name.
        Intent store = shadowOf(ad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("details?id=com.example.alpha"));
        waitFor(ad::isFinishing);
        Intent service = shadowOf(ad).getNextStartedService();
        assertEquals(InstallAppService.class.getName(), service.getComponent().getClassName());
        assertEquals("com.example.alpha", service.getStringExtra("package_name"));
        waitFor(() -> events("click").size() == 1);
        assertEquals("com.example.alpha", events("click").get(0).get("packageName"));

        // Interstitials built without an intent still pick an ad from the cache. Close and back
        // both finish the screen, and the three shows together give three impressions.
        ad = Robolectric.buildActivity(InterstitialActivity.class).setup().get();
        ad.findViewById(R.id.ivClose).performClick();
        assertTrue(ad.isFinishing());
        ad = Robolectric.buildActivity(InterstitialActivity.class).setup().get();
        ad.onBackPressed();
        assertTrue(ad.isFinishing());
        assertFalse(AdCache.noAd);
        waitFor(() -> events("impression").size() == 3);
    }

    @Test
    public void interstitialWithoutAdSetsNoAdAndCloses() throws Exception {
        // With no cached ads, the screen sets noAd and finishes at once.
        InterstitialActivity ad = Robolectric.buildActivity(InterstitialActivity.class).setup().get();
        assertTrue(AdCache.noAd);
        assertTrue(ad.isFinishing());

        AdCache.noAd = false;
        AdCache.ads.add(ad("com.example.alpha"));
        // The only ad's app is installed, so this also counts as no ad, and no impression is ever
        // sent.
        install("com.example.alpha");
        ad = Robolectric.buildActivity(InterstitialActivity.class).setup().get();
        assertTrue(AdCache.noAd);
        assertTrue(ad.isFinishing());
        pause(500);
        assertTrue(events("impression").isEmpty());
    }

    @Test
    public void serviceReportsInstallOnceAndStops() throws Exception {
        InstallAppService service = Robolectric.buildService(InstallAppService.class, serviceIntent()).create().startCommand(0, 1).get();
        // Five simulated seconds pass without the install, and the service keeps running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(shadowOf(service).isStoppedBySelf());
        install("com.example.alpha");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Once the package appears, the service stops itself and posts one install event carrying
        // the clicked ad's fields.
        assertTrue(shadowOf(service).isStoppedBySelf());
        waitFor(() -> events("install").size() == 1);
        Map<String, String> event = events("install").get(0);
        assertEquals("u1", event.get("userId"));
        assertEquals("com.example.alpha", event.get("packageName"));
        assertEquals("DE", event.get("country"));
        assertEquals("0", event.get("type"));
        // Twenty more seconds must not produce a second install event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        pause(500);
        assertEquals(1, events("install").size());
    }

    @Test
    public void serviceGivesUpAfterFiveMinutesWithoutInstallEvent() throws Exception {
        InstallAppService service = Robolectric.buildService(InstallAppService.class, serviceIntent()).create().startCommand(0, 1).get();
        // 299 seconds keep the service alive and the 300th stops it, so its limit is five minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299));
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // An install after the service has stopped is never reported.
        install("com.example.alpha");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        pause(500);
        assertTrue(events("install").isEmpty());
    }

    @Test
    public void selectorRotatesSkippingInstalledAndWraps() throws Exception {
        for (String p : new String[]{"com.example.alpha", "com.example.beta", "com.example.gamma"}) {
            AdCache.ads.add(ad(p));
        }
        // Positions are 0 alpha, 1 beta and 2 gamma, with beta installed. From 0 the selector
        // gives alpha and saves 1. From 1 it skips beta, gives gamma and saves 3. 3 is past the
        // end, so it wraps to alpha and saves 1.
        install("com.example.beta");
        assertEquals("com.example.alpha", next(1));
        assertEquals("com.example.gamma", next(3));
        assertEquals("com.example.alpha", next(1));
        install("com.example.gamma");
        // The wrap past installed ads does not wait on its own save, here held back.
        PausedExecutorService saves = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(saves);
        // With beta and gamma installed, starting from 1 it passes the end, wraps and returns
        // alpha before the held save runs; the save then stores 1.
        assertEquals("com.example.alpha", AdSelector.getAd(ctx).getPackageName());
        saves.runAll();
        assertEquals(1, new AdPreferences(ctx).getLastAdPosition());
    }

    @Test
    public void serverErrorKeepsAdsAndBadAnswerEmptiesThemWithoutBreakingScreens() throws Exception {
        AdObject kept = ad("com.example.gamma");
        AdCache.ads.add(kept);
        // A missing ads file makes the server fail the request, and the cached ad must stay
        // usable.
        AdServer.adsFile = new File("target/no-such-ads.json");
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        pause(1500);
        assertEquals(1, AdCache.ads.size());
        assertSame(kept, AdCache.ads.get(0));
        start.findViewById(R.id.llBannerAd).performClick();
        InterstitialActivity ad = follow(start);
        assertEquals("Gamma Chess", text(ad, R.id.tvAppTitle));
        assertFalse(ad.isFinishing());
        waitFor(() -> events("impression").size() == 1);

        File bad = File.createTempFile("ads", ".json");
        bad.deleteOnExit();
        // The second entry lacks the other fields, and the new list keeps only the complete one.
        Files.writeString(bad.toPath(), "[{\"name\": \"Alpha Notes\", \"iconName\": \"alpha.png\", \"packageName\": \"com.example.alpha\","
                + " \"description\": \"d\", \"type\": \"0\"}, {\"name\": \"Broken\"}]");
        AdServer.adsFile = bad;
        List<AdObject> before = AdCache.ads;
        start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Waits for a new list object, since a finished load replaces the list rather than filling
        // the old one.
        waitFor(() -> AdCache.ads != before && AdCache.ads.size() == 1);
        assertEquals("com.example.alpha", AdCache.ads.get(0).getPackageName());

        // A non-JSON answer replaces the cache with an empty list. The start screen stays open,
        // and the banner's interstitial finds no ad.
        Files.writeString(bad.toPath(), "<html>busy</html>");
        List<AdObject> partial = AdCache.ads;
        start = Robolectric.buildActivity(StartActivity.class).setup().get();
        waitFor(() -> AdCache.ads != partial);
        pause(300);
        assertTrue(AdCache.ads.isEmpty());
        assertFalse(start.isFinishing());
        start.findViewById(R.id.llBannerAd).performClick();
        ad = follow(start);
        assertTrue(AdCache.noAd);
        assertTrue(ad.isFinishing());
    }

    /**
     * Gets the next ad, then waits until its position save, which runs in the background, reaches
     * the expected value.
     */
    private String next(int savedPosition) throws Exception {
        String p = AdSelector.getAd(ctx).getPackageName();
        waitFor(() -> new AdPreferences(ctx).getLastAdPosition() == savedPosition);
        return p;
    }

    /**
     * Puts one ad in the cache and clicks install on its interstitial. Once the click and
     * impression events are in, it returns the service intent that click started.
     */
    private Intent serviceIntent() throws Exception {
        AdCache.ads.add(new AdObject("u1", "DE", "Alpha Notes", "com.example.alpha", "alpha.png", "d", "0"));
        InterstitialActivity ad = Robolectric.buildActivity(InterstitialActivity.class).setup().get();
        ad.findViewById(R.id.llClickInstall).performClick();
        waitFor(ad::isFinishing);
        waitFor(() -> events("click").size() == 1 && events("impression").size() == 1);
        return shadowOf(ad).getNextStartedService();
    }

    /**
     * Skips any other activities the screen started before the interstitial.
     */
    private static InterstitialActivity follow(Activity from) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (!InterstitialActivity.class.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
    }

    /**
     * Test ad that differs only by package; all of them share gamma's name and icon.
     */
    private static AdObject ad(String packageName) {
        return new AdObject("u1", "DE", "Gamma Chess", packageName, "gamma.png", "d", "0");
    }

    /**
     * Registers a bare package with the shadow package manager, which is enough for the installed
     * checks.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(ctx.getPackageManager()).installPackage(info);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<Map<String, String>> events(String event) {
        // Copies the matching events while holding the lock on AdServer.events.
        synchronized (AdServer.events) {
            return AdServer.events.stream().filter(e -> event.equals(e.get("event"))).collect(Collectors.toList());
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sleeps in 20 ms steps, idling the main looper each time, so background replies are delivered
     * during the wait.
     */
    private static void pause(long ms) throws Exception {
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * Polls up to 500 times, 20 ms apart, for about ten seconds, then asserts the condition.
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
