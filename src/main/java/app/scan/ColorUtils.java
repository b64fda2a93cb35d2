/*
 * Resolves a color resource id to a color value, and returns black when the lookup throws, for
 * example for an unknown id.
 */
package app.scan;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public class ColorUtils {

    public static int getColor(Context context, int color) {
        try {
            return ContextCompat.getColor(context, color);
        } catch (Throwable t) {
        }
        return ContextCompat.getColor(context, android.R.color.black);
    }
}
