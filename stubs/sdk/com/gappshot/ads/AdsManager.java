/*
 * Stand-in for the entry class of the GappShot ads SDK, which cannot be had here. It joins the
 * app's own ad code: init loads the in-house ads, the banner opens the in-house interstitial.
 * The SDK's other ad networks are not rebuilt.
 */
package com.gappshot.ads;

import android.app.Activity;
import android.content.Intent;

import activities.InterstitialActivity;

import ads.AdLoader;

import app.cache.AdCache;
import app.scan.CountryUtils;

public class AdsManager {

    /**
     * Keeps the interstitial theme and loads the ads of the given type, with the app id as the user
     * id. The other arguments set up the SDK's other networks, which this stand-in does not have.
     */
    public static void init(Activity activity, String appId, String adType, String theme, String nativePlaceId, boolean testMode) {
        AdCache.theme = theme;
        AdLoader.get(activity, CountryUtils.getCountryCode(activity), appId, adType);
    }

    public static void showGappShotBannerAd(Activity activity) {
        activity.startActivity(new Intent(activity, InterstitialActivity.class));
    }

    /**
     * The SDK shows an ad of its other networks here when the in-house one had none; there are
     * none in this stand-in.
     */
    public static void showInterstitial(Activity activity) {
    }

    /**
     * This stand-in holds nothing to release.
     */
    public static void onDestroy() {
    }
}
