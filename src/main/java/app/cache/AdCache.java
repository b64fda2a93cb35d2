package app.cache;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;

import objects.AdObject;

/**
 * In-memory ad state shared by AdLoader, AdSelector and InterstitialActivity: the loaded ads,
 * their icons by icon name, the interstitial theme and whether the last showing found no ad.
 */
public class AdCache {

    public static volatile ArrayList<AdObject> ads = new ArrayList<>();
    public static String theme = "";
    public static boolean noAd;

    private static final HashMap<String, Bitmap> bitmapHashMap = new HashMap<>();

    public static HashMap<String, Bitmap> getBitmapHashMap() {
        return bitmapHashMap;
    }
}
