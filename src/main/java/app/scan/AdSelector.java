/*
 * Picks the next ad to show from AdCache.ads in rotation. A saved position in AdPreferences marks
 * where the next search starts. getAd scans forward from that position to the first ad whose
 * package is not installed, returns it, and saves the index after it. When the scan reaches the
 * end without a match, it wraps back to the start. getUrlAdQuality supplies the icon base URL that
 * AdLoader uses.
 */
package app.scan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import app.cache.AdCache;
import app.storage.AdPreferences;

import objects.AdObject;

public class AdSelector {

    /**
     * Returns null for a null context, an empty or missing ad list, a list whose apps are all
     * installed, or any exception. Example: with 3 ads and saved position 1, if ad 1 is installed
     * and ad 2 is not, ad 2 is returned and 3 is saved. The next call finds 3 >= 3 and starts
     * again at 0.
     */
    public static AdObject getAd(Context context) {
        try {
            if (context != null) {
                // Checking hasUninstalledAd first means the recursive call below always has an ad
                // it can find, so the wrap happens at most once.
                if (AdCache.ads != null && AdCache.ads.size() > 0 && hasUninstalledAd(context)) {
                    int position = new AdPreferences(context).getLastAdPosition();
                    // A saved position can point past the end after a new load returns a shorter
                    // list, so it is reset to 0.
                    if (position >= AdCache.ads.size()) {
                        position = 0;
                    }

                    boolean found = false;
                    while (position < AdCache.ads.size() && !found) {
                        if (!PackageUtils.appIsInstalled(context, AdCache.ads.get(position).getPackageName())) {
                            found = true;
                        } else {
                            position++;
                        }
                    }
                    // The index after the chosen ad is saved off the calling thread. When nothing
                    // is found, position equals the list size here.
                    new SavePositionTask(context, position + 1).execute();
                    if (found) {
                        return AdCache.ads.get(position);
                    } else {
                        // The save above may not have run yet, so the wrap to the start is stored
                        // at once for the call below.
                        new AdPreferences(context).saveAdPosition(0);
                        return getAd(context);
                    }
                } else {
                    // set "0" to position for next load(ads)
                    new SavePositionTask(context, 0).execute();
                }
            }
        } catch (Throwable t) {
        }

        return null;
    }

    /**
     * True as soon as one ad in AdCache.ads names a package that is not installed. False for a
     * null context or an empty or missing list.
     */
    private static boolean hasUninstalledAd(Context context) {
        boolean found = false;
        if (context != null && AdCache.ads != null && AdCache.ads.size() > 0) {
            for (int a = 0; a < AdCache.ads.size(); a++) {
                if (!found) {
                    if (!PackageUtils.appIsInstalled(context, AdCache.ads.get(a).getPackageName())) {
                        found = true;
                    }
                } else {
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Writes the ad position to AdPreferences on a background thread, so getAd does not wait for
     * the write.
     */
    private static class SavePositionTask extends AsyncTask<Void, Void, Void> {

        @SuppressLint("StaticFieldLeak")
        private Context context;
        private int position;

        SavePositionTask(Context context, int position) {
            this.position = position;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            new AdPreferences(context).saveAdPosition(position);
            return null;
        }
    }

    /**
     * Chooses the high-quality icon folder on a fast connection and the low-quality one otherwise.
     */
    public static String getUrlAdQuality(Context context) {
        return ConnectionUtils.isConnectionFast(context)
                ? "https://adserver.example/platform/sails-server/assets/images/icon-hq/"
                : "https://adserver.example/platform/sails-server/assets/images/icon-lq/";
    }
}
