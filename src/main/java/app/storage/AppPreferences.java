/*
 * Keeps app-wide boolean flags and int counters in shared preferences under fixed keys, one getter
 * and setter per key. Each setter writes a single value with apply(), so later reads see it at
 * once while the disk write happens in the background.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    private static final String USER_VOTE = "dialogs";
    private static final String APP_OPEN = "app_open";
    private static final String PURCHASE = "purchase";
    private static final String TEMP_SYM = "tmp_sym";
    private static final String SUGGESTIONS = "help";
    private static final String POLICY_ACCEPTED = "policy_accepted";
    /**
     * Same file as AdPreferences, because both open it by package name; keys here lack the gap_
     * prefix, so the two sets do not collide.
     */
    private SharedPreferences prefs;

    public AppPreferences(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public boolean isUserVote() {
        return prefs.getBoolean(USER_VOTE, false);
    }

    public void saveVote(boolean isUserVote) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(USER_VOTE, isUserVote);
        editor.apply();
    }

    public int getNumberAppOpen() {
        // Starts at 0; callers read it, change it and write it back with setNumberAppOpen, as no
        // increment happens here.
        return prefs.getInt(APP_OPEN, 0);
    }

    public void setNumberAppOpen(int numberAppOpen) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(APP_OPEN, numberAppOpen);
        editor.apply();
    }

    public boolean isProductPurchase() {
        return prefs.getBoolean(PURCHASE, false);
    }

    public void setPurchase(boolean purchased) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PURCHASE, purchased);
        editor.apply();
    }

    public int getTempSymbol() {
        return prefs.getInt(TEMP_SYM, 0);
    }

    public void setTempSymbol(int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(TEMP_SYM, value);
        editor.apply();
    }

    public boolean suggestionsIsEnabled() {
        // Suggestions are on by default, unlike the other flags here, which default to false.
        return prefs.getBoolean(SUGGESTIONS, true);
    }

    public void setSuggestionsEnabled(boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SUGGESTIONS, enabled);
        editor.apply();
    }

    public boolean isPolicyAccepted() {
        return prefs.getBoolean(POLICY_ACCEPTED, false);
    }

    public void setPolicyAccepted(boolean policyAccepted) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(POLICY_ACCEPTED, policyAccepted);
        editor.apply();
    }
}
