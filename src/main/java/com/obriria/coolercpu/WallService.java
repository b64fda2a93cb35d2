/*
 * Live wallpaper whose engine fills the screen with black and draws a centred green text string,
 * repeating every 500 ms while visible. Visibility and surface changes start a redraw, and each
 * frame reposts itself through a Handler bound to the thread that created the engine; hiding,
 * surface loss and destroy clear the pending post.
 */
package com.obriria.coolercpu;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class WallService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new WallEngine();
    }

    private class WallEngine extends Engine {

        private final Handler handler = new Handler();
        private final Runnable drawRunnable = new Runnable() {
            public void run() {drawFrame();}
        };

        /**
         * Read by drawFrame to decide whether to schedule the next frame.
         */
        private boolean visible = false;

        private WallEngine() {
            super();
        }

        private void drawFrame() {
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = null;

            try {
                // lockCanvas can return null when the surface is not ready; the frame is then
                // skipped, but rescheduling still happens.
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    // Create an instance of Paint with our desired text attributes.
                    Paint paint = new Paint();
                    paint.setTextSize(80);
                    paint.setAntiAlias(true);
                    // Get the (horizontal) center coordinate of the canvas
                    final String text = "";
                    float textWidth = paint.measureText(text, 0, text.length());

                    // Centres horizontally by subtracting half the text width: width 1080 with
                    // text 200 wide gives x = 440; y is the vertical midpoint, used as the text
                    // baseline.
                    int centered_x = canvas.getWidth()/2 - (int)textWidth/2;
                    int centered_y = canvas.getHeight()/2;

                    paint.setColor(Color.BLACK);

                    canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
                    paint.setColor(Color.GREEN);

                    canvas.drawText(text, centered_x, centered_y, paint);
                }
            } finally {
                // Unlocking in finally releases the surface even if drawing throws.
                if (canvas != null)
                    holder.unlockCanvasAndPost(canvas);
            }

            // Reschedule the next redraw
            handler.removeCallbacks(drawRunnable);
            // Because the removal above runs on every call, at most one frame stays queued even
            // though the callbacks below also call drawFrame directly.
            if (visible) {
                handler.postDelayed(drawRunnable, 500);
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (visible) {
                drawFrame();
            } else {
                handler.removeCallbacks(drawRunnable);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            drawFrame();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            this.visible = false;
            handler.removeCallbacks(drawRunnable);
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onDestroy(){
            this.visible = false;
            handler.removeCallbacks(drawRunnable);
            super.onDestroy();
        }
    }
}
