/*
 * Robolectric tests for the image and video cleaning screens and for MediaScanner's type and size
 * filters. Each test writes sized files under external storage with put, opens a screen through
 * MainActivity's button, and waits for the background scan with waitFor, which keeps idling the
 * main looper so posted results reach the views. The rows helper forces a layout pass and indexes
 * the grid's rows by their displayed file name, so every check after a click or delete re-reads
 * freshly bound rows. Selection is read back through each row's icon resource, the delete bar's
 * colour and the visibility of the info, select-all and delete panels.
 */
package com.obriria.coolercpu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.*;
import java.util.concurrent.Callable;

import app.scan.MediaScanner;
import objects.ImageFile;
import objects.VideoFile;

import static android.view.View.GONE;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Clean images and clean videos. */
@RunWith(RobolectricTestRunner.class)
public class MediaCleanTest {
    /**
     * Folder that put resolves every test file against; reset assigns it again around each test.
     */
    private File root;

    /**
     * Runs both before and after each test, so Glide is torn down around every test.
     */
    @Before
    @After
    public void reset() {
        Glide.tearDown(); // its singleton outlives the test app
        root = Environment.getExternalStorageDirectory();
    }

    /**
     * Creates the file and any missing parent folders, then sets its length to size bytes without
     * writing content; an existing file is cut or extended to that size.
     */
    private File put(String path, long size) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            r.setLength(size);
        }
        return f;
    }

    /**
     * Polls up to 500 times with 20 ms sleeps, about 10 seconds, idling the main looper after each
     * sleep so results posted from scan or delete threads run; the final assertTrue fails the test
     * if the condition never became true.
     */
    private void waitFor(Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 500 && !c.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(c.call());
    }

    private static int vis(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /** Opens the screen from MainActivity; waits for its first scan. */
    private Activity open(int button, Class<? extends Activity> screen) throws Exception {
        // setup runs create, start and resume, so the main screen is laid out and its buttons can
        // be clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(button).performClick();
        // The button only starts an activity; its target class is checked and that screen is then
        // built from the same intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(screen, intent).setup().get();
        // The first scan has ended once either the empty-state info panel or the delete bar is
        // shown.
        waitFor(() -> vis(a, R.id.llInfo) == VISIBLE || vis(a, R.id.llDelete) == VISIBLE);
        return a;
    }

    /** Lays the grid out as the next frame would; rows by file name. */
    private Map<String, View> rows(Activity a) {
        RecyclerView rv = a.findViewById(a instanceof ImageActivity ? R.id.rvImages : R.id.rvVideos);
        // An exact 720 by 2400 pixel size lets the few rows these tests create all be bound; a
        // position without a bound holder would make findViewHolderForAdapterPosition return null.
        rv.measure(makeMeasureSpec(720, EXACTLY), makeMeasureSpec(2400, EXACTLY));
        rv.layout(0, 0, 720, 2400);
        Map<String, View> m = new HashMap<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View row = rv.findViewHolderForAdapterPosition(i).itemView;
            // Keyed by displayed name, so two rows with the same name would leave only the later
            // one.
            m.put(text(row, R.id.tvName), row);
        }
        return m;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        // Robolectric's drawable shadow gives the resource id the drawable was loaded from, such
        // as ic_selected or ic_image.
        return shadowOf(((ImageView) row.findViewById(R.id.ivSelected)).getDrawable()).getCreatedFromResId();
    }

    private static int bar(Activity a) {
        // The cast requires the delete bar's background to be a plain ColorDrawable.
        return ((ColorDrawable) a.findViewById(R.id.llDelete).getBackground()).getColor();
    }

    private static Set<String> set(String... s) {
        return new HashSet<>(Arrays.asList(s));
    }

    @Test
    public void imagesJob_listsSmallImages_deletesSelected() throws Exception {
        // a.png gets a real 8 by 8 PNG so its thumbnail can be decoded; the other files only have
        // a length.
        File a = put("DCIM/a.png", 0);
        try (FileOutputStream o = new FileOutputStream(a)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        File b = put("Pictures/old/B.JPG", 2048);
        // 2 << 20 is 2097152 bytes, 2048 KB, above the image limit, and notes.txt is not an image
        // type, so neither is listed.
        put("big.jpg", 2 << 20);
        put("notes.txt", 10);
        Activity act = open(R.id.btnImages, ImageActivity.class);
        Map<String, View> rows = rows(act);
        assertEquals(2, ((GridLayoutManager) ((RecyclerView) act.findViewById(R.id.rvImages)).getLayoutManager()).getSpanCount());
        assertEquals(set("a.png", "B.JPG"), rows.keySet());
        // 2048 bytes shows as 2 Kb.
        assertEquals("2 Kb", text(rows.get("B.JPG"), R.id.tvSize));
        ImageView pic = rows.get("a.png").findViewById(R.id.ivPicture);
        // Waits until the decodable image's thumbnail has been set.
        waitFor(() -> pic.getDrawable() != null);
        rows.get("B.JPG").performClick();
        // Selecting a single row turns the delete bar red.
        assertEquals(act.getColor(R.color.red), bar(act));
        act.findViewById(R.id.llDelete).performClick();
        waitFor(() -> !b.exists());
        assertTrue(a.exists());
        // After the delete the grid holds only the file that was not selected.
        assertEquals(set("a.png"), rows(act).keySet());
    }

    @Test
    public void videosJob_listsSmallVideos_deletesSelected() throws Exception {
        File clip = put("Movies/clip.mp4", 4096);
        // 11 << 20 is 11534336 bytes, 11264 KB, above the video limit; pic.jpg is not a video
        // type.
        put("Movies/big.mp4", 11 << 20);
        put("pic.jpg", 100);
        Activity act = open(R.id.btnVideos, VideoActivity.class);
        Map<String, View> rows = rows(act);
        assertEquals(set("clip.mp4"), rows.keySet());
        rows.get("clip.mp4").performClick();
        assertEquals(R.mipmap.ic_selected, icon(rows(act).get("clip.mp4")));
        act.findViewById(R.id.llDelete).performClick();
        // Deleting the only video brings back the empty-state panel.
        waitFor(() -> !clip.exists() && vis(act, R.id.llInfo) == VISIBLE);
        assertEquals(GONE, vis(act, R.id.llDelete));
        assertTrue(rows(act).isEmpty());
    }

    @Test
    public void imageScanner_typesAnyCase_anyDepth_sizeLimit_unreadableDir() throws Exception {
        // Trace: 1049599 / 1024 gives 1024, so edge.jpg is kept, while limit + 1 = 1049600 gives
        // 1025 and over.jpg is dropped.
        long limit = 1024 * 1024 + 1023; // 1024 KB by integer division
        // Matching ignores case and needs a real extension: x.txt, y.mp4, z.tif and jpg., which
        // ends in a dot, are left out, while c/d/e/f.Png is found in nested folders and listed by
        // its bare name.
        for (String n : new String[]{"a.jpg", "b.JPEG", "c/d/e/f.Png", "g.bmp", "h.GIF", "x.txt", "y.mp4", "z.tif", "jpg."})
            put(n, 500);
        put("edge.jpg", limit);
        put("over.jpg", limit + 1);
        // A zero-byte image is still listed.
        put("empty.gif", 0);
        put("locked/in.jpg", 5);
        File locked = new File(root, "locked");
        // With the folder unreadable the scan has to pass over it without failing.
        locked.setReadable(false);
        List<ImageFile> found;
        boolean readable = locked.canRead(); // true when run as root
        try {
            found = MediaScanner.searchLowResImages();
        } finally {
            locked.setReadable(true);
        }
        Map<String, String> sizes = new HashMap<>();
        for (ImageFile f : found) sizes.put(f.getImageName(), f.getImageSize());
        Set<String> want = set("a.jpg", "b.JPEG", "f.Png", "g.bmp", "h.GIF", "edge.jpg", "empty.gif");
        if (readable) want.add("in.jpg");
        assertEquals(want, sizes.keySet());
        // Comparing counts too catches duplicate entries that the name map would merge.
        assertEquals(want.size(), found.size());
        // Sizes below 1 KB are shown in bytes.
        assertEquals("500 B", sizes.get("a.jpg"));
    }

    @Test
    public void videoScanner_ownTypesAndTenMegabyteLimit() throws Exception {
        // 10240L * 1024 + 1023 is 10486783 bytes, 10240 KB by integer division, so e.MKV is kept
        // and f.mp4 at 10486784 bytes, 10241 KB, is dropped.
        long limit = 10240L * 1024 + 1023;
        // 3GP, mp4 and WebM match in any case and in subfolders; g.avi and h.jpg are not listed.
        for (String n : new String[]{"a.3GP", "b.mp4", "c/d.WebM", "g.avi", "h.jpg"}) put(n, 100);
        put("e.MKV", limit);
        put("f.mp4", limit + 1);
        Set<String> names = new HashSet<>();
        for (VideoFile v : MediaScanner.searchLowResVideos()) names.add(v.getVideoName());
        assertEquals(set("a.3GP", "b.mp4", "d.WebM", "e.MKV"), names);
    }

    /** Icons of a.jpg and b.jpg and the bar colour, after a layout pass. */
    private List<Integer> state(Activity a) {
        // Lays the grid out again on each call, since clicks rebind the rows.
        Map<String, View> r = rows(a);
        return List.of(icon(r.get("a.jpg")), icon(r.get("b.jpg")), bar(a));
    }

    @Test
    public void selection_tapToggles_selectAll_backClears() throws Exception {
        put("a.jpg", 100);
        put("b.jpg", 100);
        Activity act = open(R.id.btnImages, ImageActivity.class);
        CheckBox all = act.findViewById(R.id.cbSelectAll);
        int red = act.getColor(R.color.red), grey = act.getColor(R.color.grey);
        int sel = R.mipmap.ic_selected, off = R.mipmap.ic_image;
        // Selecting one of two rows marks it and turns the bar red, but select-all stays
        // unchecked.
        rows(act).get("a.jpg").performClick();
        assertEquals(List.of(sel, off, red), state(act));
        assertFalse(all.isChecked());
        rows(act).get("b.jpg").performClick();
        // Selecting the last unselected row checks select-all by itself.
        assertTrue(all.isChecked());
        rows(act).get("a.jpg").performClick(); // deselects
        assertEquals(List.of(off, sel, red), state(act));
        assertFalse(all.isChecked());
        rows(act).get("b.jpg").performClick();
        // With nothing selected the bar goes back to grey.
        assertEquals(List.of(off, off, grey), state(act));
        // Select-all marks every row; the next tap clears them all.
        all.performClick();
        assertEquals(List.of(sel, sel, red), state(act));
        all.performClick();
        assertEquals(List.of(off, off, grey), state(act));
        // Selects both again so the following back press has a selection to clear.
        all.performClick();
        act.onBackPressed(); // clears only
        assertEquals(List.of(off, off, grey), state(act));
        assertFalse(all.isChecked());
        assertFalse(act.isFinishing());
        // With nothing selected, back finishes the screen.
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }

    @Test
    public void emptyState_refresh_deleteKeepsUnselected_thenEmpties() throws Exception {
        Activity act = open(R.id.btnImages, ImageActivity.class);
        // With no files only the info panel shows.
        assertEquals(List.of(VISIBLE, GONE, GONE), List.of(vis(act, R.id.llInfo), vis(act, R.id.llSelectAll), vis(act, R.id.llDelete)));
        // Written after the first scan, so these files can only appear through the refresh.
        File a = put("a.jpg", 100), b = put("n/b.gif", 100), c = put("n/m/c.bmp", 100);
        SwipeRefreshLayout swipe = act.findViewById(R.id.swipeRefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // The spinner is already off when onRefresh returns, before the new scan's rows arrive.
        assertFalse(swipe.isRefreshing());
        waitFor(() -> vis(act, R.id.llDelete) == VISIBLE);
        assertEquals(List.of(GONE, VISIBLE), List.of(vis(act, R.id.llInfo), vis(act, R.id.llSelectAll)));
        assertEquals(set("a.jpg", "b.gif", "c.bmp"), rows(act).keySet());
        rows(act).get("a.jpg").performClick();
        rows(act).get("c.bmp").performClick();
        act.findViewById(R.id.llDelete).performClick();
        waitFor(() -> !a.exists() && !c.exists());
        assertTrue(b.exists());
        Map<String, View> r = rows(act);
        assertEquals(Set.of("b.gif"), r.keySet());
        // The kept row is drawn unselected, and the bar stays visible but grey.
        assertEquals(R.mipmap.ic_image, icon(r.get("b.gif")));
        assertEquals(List.of(VISIBLE, act.getColor(R.color.grey)), List.of(vis(act, R.id.llDelete), bar(act)));
        CheckBox all = act.findViewById(R.id.cbSelectAll);
        all.performClick();
        act.findViewById(R.id.llDelete).performClick();
        // Deleting the last file brings back the empty state, unchecks select-all and hides the
        // select-all and delete panels.
        waitFor(() -> !b.exists() && vis(act, R.id.llInfo) == VISIBLE);
        assertFalse(all.isChecked());
        assertEquals(List.of(GONE, GONE), List.of(vis(act, R.id.llSelectAll), vis(act, R.id.llDelete)));
    }
}
