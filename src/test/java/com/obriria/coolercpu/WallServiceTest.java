/*
 * Robolectric tests for WallService, the app's live wallpaper. newEngine swaps the engine's
 * surface holder for Host, whose lockCanvas hands out a canvas that paints into a 6 by 4 bitmap
 * and whose unlockCanvasAndPost counts frames, so each frame's drawing can be read back. steps
 * advances the main looper in 500 ms slices to drive the engine's repeated draws.
 */
package com.obriria.coolercpu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.WallpaperInfo;
import android.content.*;
import android.content.pm.*;
import android.graphics.*;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import com.android.internal.view.BaseSurfaceHolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WallServiceTest {

    // the host's surface: a bitmap we own; its canvas paints rects and colours into it
    static class Host extends BaseSurfaceHolder {
        /**
         * 6 by 4 pixels, 24 in all, each checked after drawing.
         */
        final Bitmap bitmap = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        /**
         * Counts posted frames; a draw whose lockCanvas returned null adds none.
         */
        int frames;
        /**
         * False makes lockCanvas return null, as when no surface exists.
         */
        boolean ready = true;
        public void onUpdateSurface() {}
        public void onRelayoutContainer() {}
        public boolean onAllowLockCanvas() { return true; }
        public boolean isCreating() { return false; }
        public void setKeepScreenOn(boolean on) {}

        public Canvas lockCanvas() {
            if (!ready) return null;
            // Each frame starts white, so a black pixel proves this frame painted it.
            bitmap.eraseColor(Color.WHITE);
            return new Canvas(bitmap) {
                public void drawRect(float l, float t, float r, float b, Paint p) {
                    // Fills from the truncated left and top up to but not including right and
                    // bottom, clipped to columns 0 to 5 and rows 0 to 3.
                    for (int x = Math.max(0, (int) l); x < Math.min(r, 6); x++)
                        for (int y = Math.max(0, (int) t); y < Math.min(b, 4); y++)
                            bitmap.setPixel(x, y, p.getColor());
                }
                public void drawColor(int color) { bitmap.eraseColor(color); }
            };
        }

        public void unlockCanvasAndPost(Canvas canvas) { frames++; }
    }

    private Host host;

    private WallpaperService.Engine newEngine() throws Exception {
        WallpaperService.Engine e = Robolectric.buildService(WallService.class).create().get().onCreateEngine();
        // The engine keeps its holder in the private mSurfaceHolder field; setting it routes the
        // engine's drawing into Host.
        Field f = WallpaperService.Engine.class.getDeclaredField("mSurfaceHolder");
        f.setAccessible(true);
        f.set(e, host = new Host());
        return e;
    }

    private static void steps(int n) {
        for (int i = 0; i < n; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    // The picker finds the service, its engine paints black every 500 ms while visible
    @Test
    public void registeredAsLiveWallpaperAndPaintsBlackEvery500ms() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        List<ResolveInfo> found = ctx.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        // Exactly one service answers the wallpaper intent, and binding it needs the wallpaper
        // permission.
        assertEquals(1, found.size());
        assertEquals("android.permission.BIND_WALLPAPER", found.get(0).serviceInfo.permission);
        // WallpaperInfo is built from the service's wallpaper meta-data.
        assertEquals(WallService.class.getName(), new WallpaperInfo(ctx, found.get(0)).getServiceName());

        WallpaperService.Engine engine = newEngine();
        engine.onVisibilityChanged(true);
        // Becoming visible draws one frame at once; two 500 ms steps add one each, giving 3.
        assertEquals(1, host.frames);
        steps(2);
        assertEquals(3, host.frames);
        int[] px = new int[24];
        host.bitmap.getPixels(px, 0, 6, 0, 0, 6, 4);
        for (int p : px) assertEquals(Color.BLACK, p);
    }

    // No surface skips a frame but goes on; a redraw starts no 2nd loop;
    // hidden, surface destroyed, destroyed: rescheduling stops
    @Test
    public void skipsWithoutSurfaceAndStopsWhenHiddenOrDestroyed() throws Exception {
        for (int i = 0; i < 3; i++) {
            WallpaperService.Engine engine = newEngine();
            // The first draw finds no surface and counts nothing, yet one step later frame 1 is
            // posted.
            host.ready = false;
            engine.onVisibilityChanged(true);
            host.ready = true;
            steps(1);
            assertEquals(1, host.frames);
            // A surface change draws frame 2 at once and one step gives frame 3; a second loop
            // would give 4.
            engine.onSurfaceChanged(host, 0, 6, 4);
            steps(1);
            assertEquals(3, host.frames);
            // Case 0 hides, case 1 destroys the surface, case 2 destroys the engine; two steps
            // after each still leave 3 frames.
            if (i == 0) engine.onVisibilityChanged(false);
            else if (i == 1) engine.onSurfaceDestroyed(host);
            else engine.onDestroy();
            steps(2);
            assertEquals("case " + i, 3, host.frames);
        }
    }
}
