/*
 * Robolectric tests of junk cleaning on the shadow external storage: the clean button end to end,
 * and the rules FileUtils applies to files and folders.
 */
package com.obriria.coolercpu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.os.Environment;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import java.io.File;
import app.scan.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class CleanJunkTest {

    private static File at(String path) { return new File(Environment.getExternalStorageDirectory(), path); }

    private static File file(String path) throws Exception {
        File f = at(path);
        f.getParentFile().mkdirs();
        // createNewFile must succeed, so each test file is newly made by this call.
        assertTrue(f.createNewFile());
        return f;
    }

    // The clean button runs both passes off the UI thread and then toasts
    @Test
    public void cleanButtonDeletesTmpFilesAndEmptyFoldersThenToasts() throws Exception {
        File tmp = file("a/b/x.TMP"), keep = file("a/keep.txt"), empty = at("empty");
        assertTrue(empty.mkdirs());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnClean).performClick();
        // Waits up to about ten seconds for the toast, idling the main looper so the task's
        // onPostExecute can run.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(main.getString(R.string.junk_cleaned), ShadowToast.getTextOfLatestToast());
        assertTrue(keep.exists());
        assertFalse(tmp.exists() || empty.exists());
        assertFalse(tmp.getParentFile().exists()); // the tmp pass runs first
    }

    // Rules: what counts as .tmp, what is kept, folders that only become empty during a pass
    @Test
    public void cleaningRules() throws Exception {
        FileUtils.cleanEmptyFolders();
        // Even with nothing else on storage, the root folder itself is not removed.
        assertTrue("storage root kept", at("").exists());

        // The extension check ignores case, and a file named just .tmp counts.
        File[] gone = {file(".tmp"), file("d/e/f/g.Tmp"), file("only/x.tmp")};
        // Kept: a name with no dot, another extension, .tmp not at the end, and a file inside a
        // folder named dir.tmp.
        File[] kept = {file("tmp"), file("tmp.txt"), file("x.tmp.bak"), file("README"), file("dir.tmp/k")};
        File c = at("a/b/c");
        assertTrue(c.mkdirs());
        FileUtils.cleanTmpFiles();
        FileUtils.cleanEmptyFolders();
        for (File f : gone) assertFalse(f.getPath(), f.exists());
        for (File f : kept) assertTrue(f.getPath(), f.exists());
        // A folder that was empty when the pass began goes in this pass, and so does a folder
        // whose only file was a deleted .tmp file.
        assertFalse(at("only").exists() || c.exists());
        assertTrue(at("a/b").exists() && at("d/e").exists()); // emptied during the pass: kept

        FileUtils.cleanEmptyFolders();
        assertFalse(at("a/b").exists() || at("d/e").exists());
        // The folder a is kept because it became empty only during this pass, and dir.tmp still
        // holds a file.
        assertTrue(at("a").exists() && at("dir.tmp").exists());
    }
}
