/*
 * Fetches ads from the ad server and publishes them in AdCache. get posts the user id and ad type
 * and hands the raw response to ParseAdsTask, which runs on a background thread. That task keeps
 * only the entries whose package is not installed on the device, turns them into AdObjects and
 * starts loadIcon for each. loadIcon fills AdCache's bitmap map from AdPreferences or from the
 * network. A failed request is ignored, so AdCache.ads keeps whatever list it held before.
 */
package ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.cache.AdCache;
import app.network.ImageRequest;
import app.network.JsonPostRequest;
import app.network.NetworkConfig;
import app.scan.AdSelector;
import app.scan.PackageUtils;
import app.storage.AdPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import objects.AdObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdLoader {

    /**
     * The country code is not sent to the server; it only travels through to ParseAdsTask and is
     * stamped on every AdObject built from the response.
     */
    public static void get(final Context context, final String countryCode, final String userId, final String type) {

        final Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("type", type);

        // NetworkConfig.sslConnection is called before each request is built, so every ad request
        // goes through it first.
        NetworkConfig.sslConnection();

        // Only a successful response does anything; its body goes unparsed to ParseAdsTask so the
        // JSON parsing and the per-entry package checks run off the calling thread.
        new JsonPostRequest(context, Request.Method.POST, "https://adserver.example:1337/getAds", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                new ParseAdsTask(context, countryCode, userId, response).execute();
            }
        }, new Response.ErrorListener() {
            // A failed request is dropped without a retry, and AdCache.ads is left untouched.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    /**
     * Makes the icon available in AdCache.getBitmapHashMap() under its icon name, using the copy
     * stored in AdPreferences if there is one and downloading it otherwise.
     */
    private static void loadIcon(Context context, String iconName) {

        final AdPreferences adPreferences = new AdPreferences(context);
        final Bitmap cachedBitmap = adPreferences.getBitmap(iconName);
        if (cachedBitmap == null) {
            // The base URL depends on connection speed, so the high- or low-quality folder is
            // chosen for each download, and the icon name is appended as the file name.
            String urlAdQuality = AdSelector.getUrlAdQuality(context);
            new ImageRequest(context, urlAdQuality + iconName, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    // The download goes into both stores: preferences so later runs skip the
                    // network, and the in-memory map for the current run. On a download error
                    // neither store gets the icon.
                    adPreferences.putBitmap(iconName, response);
                    AdCache.getBitmapHashMap().put(iconName, response);
                }
            }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
        } else {
            // On a cache hit the stored bitmap is only copied into the in-memory map, with no
            // network call.
            AdCache.getBitmapHashMap().put(iconName, cachedBitmap);
        }
    }

    /**
     * Holds the context and request values until doInBackground parses the response string and
     * replaces AdCache.ads.
     */
    private static class ParseAdsTask extends AsyncTask<Void, Void, Void> {

        @SuppressLint("StaticFieldLeak")
        private Context context;
        private String userId;
        private String countryCode;
        private String response;

        ParseAdsTask(Context context, String countryCode, String userId, String response) {
            this.context = context;
            this.countryCode = countryCode;
            this.userId = userId;
            this.response = response;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The list is filled here and replaces AdCache.ads only after parsing, so readers on
            // other threads never see it while it is being filled.
            ArrayList<AdObject> ads = new ArrayList<>();

            AdPreferences adPrefs = new AdPreferences(context);

            try {
                JSONArray jsonArrayAds = new JSONArray(response);
                for (int a = 0; a < jsonArrayAds.length(); a++) {
                    JSONObject jsonObj = jsonArrayAds.getJSONObject(a);
                    // Ads for apps already on the device are dropped here. Each check asks the
                    // package manager for its full package list again.
                    if (!PackageUtils.appIsInstalled(context, jsonObj.getString("packageName"))) {
                        String name = jsonObj.getString("name");
                        String iconName = jsonObj.getString("iconName");
                        String packageName = jsonObj.getString("packageName");
                        String description = jsonObj.getString("description");
                        String type = jsonObj.getString("type");
                        AdObject adObject = new AdObject(userId, countryCode, name, packageName, iconName, description, type);
                        ads.add(adObject);
                        // The icon load starts as soon as the ad is accepted, before the rest of
                        // the array has been parsed.
                        loadIcon(context, iconName);
                    }
                }
                // This is skipped when any entry lacks one of the fields, because getString throws
                // and ends the loop. Ads added before that entry still go to AdCache.ads.
                adPrefs.saveAdSize(ads.size());
            } catch (JSONException e) {
            }
            // This also runs after a JSONException. A body that is not a JSON array therefore
            // replaces AdCache.ads with an empty list.
            AdCache.ads = ads;

            return null;
        }
    }
}
