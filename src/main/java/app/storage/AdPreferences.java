/*
 * Stores ad-related settings and one base64-encoded bitmap in shared preferences, with a getter
 * and setter per fixed key. Each setter opens an editor, writes one value and calls apply(), which
 * updates the in-memory copy at once and writes to disk in the background, so a read right after a
 * write sees the new value. Getters fall back to fixed defaults when a key was never written.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import app.scan.ImageCodec;

public class AdPreferences {

    private static final String AD_LAST_POSITION = "gap_last_ad";
    private static final String KEY_COUNTRY = "gap_country";
    private static final String KEY_COLLECT_DATA = "gap_collect_data";
    private static final String AD_SIZE = "gap_ad_size";
    private static final String USER_ID_SERVICE = "gap_user_id_service";
    private static final String APP_SERVICE = "gap_package_name_service";
    private static final String COUNTRY_SERVICE = "gap_country_code_service";
    private static final String AD_TYPE_SERVICE = "gap_ad_type_service";
    /**
     * Opened by package name, the same file AppPreferences opens, so the gap_ prefix on these keys
     * keeps them apart from that class's keys.
     */
    private SharedPreferences prefs;

    public AdPreferences(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * The name is used as the key directly, so it must differ from the fixed keys of this class
     * and of AppPreferences, which share the file.
     */
    public void putBitmap(String name, Bitmap logo) {
        String logoEnc = ImageCodec.encodeToBase64(logo);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(name, logoEnc);
        editor.apply();
    }

    public Bitmap getBitmap(String name) {
        // A missing key yields an empty string, which is passed to the decoder unchanged.
        String logoEnc = prefs.getString(name, "");
        return ImageCodec.decodeBase64(logoEnc);
    }

    public int getLastAdPosition() {
        // Returns 0 until saveAdPosition has stored a value.
        return prefs.getInt(AD_LAST_POSITION, 0);
    }

    public void saveAdPosition(int position) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(AD_LAST_POSITION, position);
        editor.apply();
    }

    public void saveAdSize(int size) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(AD_SIZE, size);
        editor.apply();
    }

    public String getCountry() {
        return prefs.getString(KEY_COUNTRY, "");
    }

    public void setCountry(String code) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_COUNTRY, code);
        editor.apply();
    }

    public boolean grantedCollectData() {
        // Defaults to true, so collection counts as granted until the key is written as false.
        return prefs.getBoolean(KEY_COLLECT_DATA, true);
    }

    public String getUserIdService() {
        return prefs.getString(USER_ID_SERVICE, "");
    }

    public void setUserIdService(String userId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(USER_ID_SERVICE, userId);
        editor.apply();
    }

    public String getPackageNameService() {
        return prefs.getString(APP_SERVICE, "");
    }

    public void setPackageNameService(String app) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(APP_SERVICE, app);
        editor.apply();
    }

    public String getCountryCodeService() {
        return prefs.getString(COUNTRY_SERVICE, "");
    }

    public void setCountryCodeService(String countryCode) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(COUNTRY_SERVICE, countryCode);
        editor.apply();
    }

    public String getAdTypeService() {
        return prefs.getString(AD_TYPE_SERVICE, "");
    }

    public void setAdTypeService(String adType) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(AD_TYPE_SERVICE, adType);
        editor.apply();
    }
}
