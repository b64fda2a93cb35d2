/*
 * Robolectric tests of the installed-apps screen, driven the way a user does: MainActivity's
 * button, the search box, back presses, row clicks and pull-to-refresh. setUp installs two user
 * apps and one system app into the shadow package manager, each with a real apk file of known
 * size. Helpers wait for background loading by polling while idling the main looper, and lay out
 * the list to read its rows. Where a test holds AsyncTasks in a PausedExecutorService, they step
 * those tasks by hand.
 */
package com.obriria.coolercpu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import adapters.AppAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.*;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.*;
import app.storage.AppPreferences;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The apps screen lists, filters and acts on the installed user apps. */
@RunWith(RobolectricTestRunner.class)
public class AppsActivityTest {
    private static final String OWN = "com.obriria.coolercpu", ONE = "com.a.one", TWO = "org.b.two";
    private ShadowPackageManager spm;

    @Before
    public void setUp() throws Exception {
        // The screen's flags are static, so each test starts them false to avoid state carried
        // over from an earlier test.
        AppsActivity.exiting = false;
        AppsActivity.needsRefresh = false;
        spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        install(ONE, "Alpha", "1.2", 0, 2048);
        install(TWO, "Beta", "3.4", 0, 3072);
        // A system-flagged package that the list is expected to leave out.
        install("com.sys.core", "Core", "9", ApplicationInfo.FLAG_SYSTEM, 4096);
    }

    private void install(String pkg, String label, String version, int flags, int bytes) throws Exception {
        PackageInfo pi = new PackageInfo();
        ApplicationInfo ai = pi.applicationInfo = new ApplicationInfo();
        pi.packageName = ai.packageName = pkg;
        pi.versionName = version;
        ai.flags = flags;
        ai.nonLocalizedLabel = label;
        // The apk is a real file set to the given length, which the screen reports as the app
        // size; for example, 2048 bytes is shown as 2 Kb.
        String apk = RuntimeEnvironment.getApplication().getCacheDir() + "/" + pkg + ".apk";
        try (RandomAccessFile f = new RandomAccessFile(apk, "rw")) { f.setLength(bytes); }
        ai.sourceDir = ai.publicSourceDir = apk;
        spm.installPackage(pi);
    }

    /** Opens the screen as the user does: MainActivity's apps button, then the started intent. */
    private ActivityController<AppsActivity> open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnApps).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AppsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AppsActivity.class, intent).setup();
    }

    /**
     * Polls up to 500 times, 20 ms apart, idling the main looper each time so posted results land.
     * That gives about ten seconds before the final assert fails.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void loaded(AppsActivity a) throws InterruptedException {
        // Loading counts as over when the adapter says so, not when rows appear, since rows show
        // before their details.
        waitUntil(() -> !((AppAdapter) ((RecyclerView) a.findViewById(R.id.rvApps)).getAdapter()).isLoading());
    }

    /**
     * Runs every held AsyncTask body, then idles the main looper so their onPostExecute steps run
     * too.
     */
    private static void run(PausedExecutorService tasks) {
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays out the list and returns its rows by the package they show. */
    private static Map<String, View> rows(AppsActivity a) {
        RecyclerView rv = a.findViewById(R.id.rvApps);
        // RecyclerView creates child views only after measure and layout; a height of 5000 px is
        // enough for every row to become a child.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 5000);
        Map<String, View> rows = new HashMap<>();
        for (int i = 0; i < rv.getChildCount(); i++) rows.put(text(rv.getChildAt(i), R.id.tvPackage), rv.getChildAt(i));
        // Two rows showing the same package would collapse into one key and fail this check.
        assertEquals(rv.getAdapter().getItemCount(), rows.size());
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean iconLoaded(View row) {
        // A drawable that is still the default icon, or a card with no click listener, means the
        // row's details have not loaded.
        return shadowOf(((ImageView) row.findViewById(R.id.ivIcon)).getDrawable()).getCreatedFromResId() != R.mipmap.ic_default_icon
                && row.findViewById(R.id.llCard).hasOnClickListeners();
    }

    private static Set<String> shown(AppsActivity a) {
        Set<String> s = new HashSet<>(rows(a).keySet());
        // The app under test is itself installed and listed, so it is dropped where only the
        // set-up apps matter.
        s.remove(OWN);
        return s;
    }

    @Test
    public void mainButtonOpensListOfUserAppsWithTheirDetails() throws Exception {
        AppsActivity a = open().get();
        loaded(a);
        Map<String, View> rows = rows(a);
        // The system app is not listed, while the app under test is.
        assertEquals(Set.of(OWN, ONE, TWO), rows.keySet());
        View one = rows.get(ONE);
        assertEquals("ALPHA", text(one, R.id.tvName));
        // 2048 bytes gives "2 Kb", followed by the version name from setUp.
        assertEquals("2 Kb Version 1.2", text(one, R.id.tvVersion));
        assertEquals("Extension APK", text(one, R.id.tvExtension));
        assertEquals("BETA", text(rows.get(TWO), R.id.tvName));
        assertTrue(iconLoaded(one));
        assertFalse(((ProgressBar) a.findViewById(R.id.pbLine)).isIndeterminate());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvInfo).getVisibility());
    }

    @Test
    public void searchFiltersAsTypedAndBackClosesItBeforeLeaving() throws Exception {
        AppsActivity a = open().get();
        loaded(a);
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search_widget).getActionView();
        search.findViewById(R.id.search_button).performClick();
        EditText box = search.findViewById(R.id.search_src_text);
        // By name (query upper-cased), package, version, size; each step changes the result.
        for (String[] c : new String[][] {{"ALP", ONE}, {"org.b", TWO}, {"1.2", ONE}, {"3 kb", TWO}}) {
            box.setText(c[0]);
            // Each query must leave exactly one set-up app shown; shown ignores the app under
            // test.
            waitUntil(() -> shown(a).equals(Set.of(c[1])));
        }
        // A query that matches nothing empties the list, and clearing the query brings all three
        // rows back.
        box.setText("zzz");
        waitUntil(() -> rows(a).isEmpty());
        box.setText("");
        waitUntil(() -> rows(a).size() == 3);

        box.setText("alp");
        // Only waits until filtering has begun, so the back press below happens while a query is
        // active.
        waitUntil(() -> rows(a).size() <= 2);
        // The first back press collapses and clears the search but keeps the screen open, and the
        // full list returns.
        a.onBackPressed();
        assertTrue(search.isIconified());
        assertEquals("", search.getQuery().toString());
        assertFalse(a.isFinishing());
        waitUntil(() -> rows(a).size() == 3);
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertTrue(AppsActivity.exiting);
    }

    private static Intent clicked(AppsActivity a, String pkg, int part) {
        rows(a).get(pkg).findViewById(part).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void rowPartsStartThePackageIntentsAndListReloadsAfterUninstall() throws Exception {
        // Only ONE gets a launcher activity, so only its card has something to open.
        ComponentName launcher = new ComponentName(ONE, ONE + ".Main");
        spm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(launcher, filter);
        ActivityController<AppsActivity> controller = open();
        AppsActivity a = controller.get();
        loaded(a);

        assertEquals(launcher, clicked(a, ONE, R.id.llCard).getComponent());
        // TWO has no launch intent, so clicking its card starts nothing.
        assertNull("no launcher activity: nothing opens", clicked(a, TWO, R.id.llCard));
        Intent details = clicked(a, ONE, R.id.llAppInfo);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:" + ONE), details.getData());
        // With nothing resolving market links, the store button falls back to the web details
        // page.
        assertEquals("no store app: web page", Uri.parse("https://play.google.com/store/apps/details?id=" + ONE),
                clicked(a, ONE, R.id.llPlayStore).getData());
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ONE));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.store";
        store.activityInfo.name = "com.store.Details";
        // Once a store activity resolves the market intent, the same button sends the market link.
        spm.addResolveInfoForIntent(market, store);
        assertEquals(market.getData(), clicked(a, ONE, R.id.llPlayStore).getData());

        Intent delete = clicked(a, ONE, R.id.llDeleteApp);
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals(Uri.parse("package:" + ONE), delete.getData());
        // Starting an uninstall marks the list for reload. Removing the package and cycling pause
        // and resume then makes the screen reload without it.
        assertTrue(AppsActivity.needsRefresh);
        spm.removePackage(ONE);
        controller.pause().resume();
        loaded(a);
        assertEquals(Set.of(TWO), shown(a));
    }

    @Test
    public void refreshSkipsRunningLoadAndShowsMissingPackageBlank() throws Exception {
        // Turning suggestions off hides the info text, which is checked just after the screen
        // opens.
        new AppPreferences(RuntimeEnvironment.getApplication()).setSuggestionsEnabled(false);
        PausedExecutorService tasks = new PausedExecutorService();
        // AsyncTasks now queue on this executor and run only when run(tasks) is called, so each
        // loading stage can be inspected.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        AppsActivity a = open().get();
        assertEquals(View.GONE, a.findViewById(R.id.tvInfo).getVisibility());
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipeRefresh);
        // The refresh listener is read by reflection from SwipeRefreshLayout's private mListener,
        // so a refresh can be fired directly.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener refresh = (SwipeRefreshLayout.OnRefreshListener) f.get(swipe);
        ProgressBar pbLine = a.findViewById(R.id.pbLine);

        // The first stage lists the packages. The details load is queued only when that result is
        // posted, and it stays held, so the bar stays indeterminate and no icons are set.
        run(tasks);
        assertEquals(3, rows(a).size());
        assertTrue(pbLine.isIndeterminate());
        assertFalse("icon not loaded yet: card does nothing", iconLoaded(rows(a).get(ONE)));

        spm.removePackage(TWO); // gone after it was listed, before its details load
        refresh.onRefresh(); // a load is running: skipped, the rows stay
        assertFalse(swipe.isRefreshing());
        assertEquals(3, rows(a).size());
        run(tasks);
        // The details load in one stage, with nothing queued after it.
        assertFalse(tasks.hasQueuedTasks());
        assertFalse(pbLine.isIndeterminate());
        assertTrue(iconLoaded(rows(a).get(ONE)));
        View two = rows(a).get(TWO);
        assertFalse(iconLoaded(two));
        // A package removed before its details load keeps its row, but the row shows no name,
        // version or extension and gets no click.
        assertEquals("", text(two, R.id.tvName) + text(two, R.id.tvVersion) + text(two, R.id.tvExtension));

        install("net.c.three", "Gamma", "1", 0, 10);
        // With no load running, a refresh clears the rows at once and starts a new list load.
        refresh.onRefresh();
        assertEquals(0, rows(a).size());
        run(tasks); // the list, then the details
        for (View row : rows(a).values()) assertFalse("no icon yet: recycled card opens nothing", row.findViewById(R.id.llCard).hasOnClickListeners());
        run(tasks);
        // The removed TWO is gone and the newly installed package is shown.
        assertEquals(Set.of(ONE, "net.c.three"), shown(a));
        assertFalse(pbLine.isIndeterminate());
    }
}
