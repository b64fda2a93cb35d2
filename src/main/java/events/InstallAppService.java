/*
 * A service that watches for one advertised app to be installed and then reports it.
 * onStartCommand and onBind take the user, package, country and ad type from intent extras and
 * save them to AdPreferences. If the service is restarted without extras, checkRunnable can
 * recover them from there. onCreate schedules a check every 5 seconds and a timeout after 300,000
 * ms, which is five minutes. A successful install check reports through AdEventTracker and stops
 * the service, and the timeout also stops it.
 */
package events;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import app.scan.PackageUtils;
import app.storage.AdPreferences;

public class InstallAppService extends Service {

    private boolean stopped;
    private Handler checkHandler;
    private Handler timeoutHandler;
    /**
     * Kept in static fields, so the values stay set across service instances within the same
     * process.
     */
    private static String userId = "";
    private static String packageName = "";
    private static String countryCode = "";
    private static String adType = "";

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            final Bundle bundle = intent.getExtras();
            userId = bundle.getString("user_id");
            packageName = bundle.getString("package_name");
            countryCode = bundle.getString("country_code");
            adType = bundle.getString("ad_type");
            // Binding with extras also restarts the five-minute timeout: the pending timeout is
            // removed and a new one is posted.
            new SaveSettingsTask(getApplicationContext(), userId, packageName, countryCode, adType).execute();
            if (timeoutHandler != null)
                timeoutHandler.removeCallbacks(timeoutRunnable);

            timeoutHandler = new Handler();
            timeoutHandler.postDelayed(timeoutRunnable, 300000L);
        }
        return null;
    }

    @Override
    public void onCreate() {
        try {
            stopped = false;
            checkHandler = new Handler();
            timeoutHandler = new Handler();
            // The timeout is posted at creation, so even without any extras the service stops
            // itself after five minutes.
            timeoutHandler.postDelayed(timeoutRunnable, 300000L);
            // onCreate runs before onStartCommand and onBind, so by the first check five seconds
            // later the extras have usually been stored.
            checkHandler.postDelayed(checkRunnable, 5000L);
        } catch (Throwable t) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null && intent.getExtras() != null) {
                final Bundle bundle = intent.getExtras();
                userId = bundle.getString("user_id");
                packageName = bundle.getString("package_name");
                countryCode = bundle.getString("country_code");
                adType = bundle.getString("ad_type");
                new SaveSettingsTask(getApplicationContext(), userId, packageName, countryCode, adType).execute();
            }
        } catch (Throwable t) {
        }

        // START_STICKY lets the system restart the service with a null intent. The values saved to
        // preferences are what the check falls back on in that case.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pending checks and the timeout go with the service, so a stopped service polls no more.
        if (checkHandler != null)
            checkHandler.removeCallbacks(checkRunnable);
        if (timeoutHandler != null)
            timeoutHandler.removeCallbacks(timeoutRunnable);
        super.onDestroy();
    }

    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Setting stopped also keeps a check that is already running from posting itself
                // again.
                stopped = true;
                if (checkHandler != null && checkRunnable != null)
                    checkHandler.removeCallbacks(checkRunnable);
                stopSelf();
            } catch (Throwable t) {
            }
        }
    };

    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Empty or null values are refilled from AdPreferences, which covers a restart
                // that brought no extras.
                if (userId == null || userId.isEmpty()) {
                    userId = new AdPreferences(InstallAppService.this).getUserIdService();
                }

                if (packageName == null || packageName.isEmpty()) {
                    packageName = new AdPreferences(InstallAppService.this).getPackageNameService();
                }

                if (countryCode == null || countryCode.isEmpty()) {
                    countryCode = new AdPreferences(InstallAppService.this).getCountryCodeService();
                }

                if (adType == null || adType.isEmpty()) {
                    adType = new AdPreferences(InstallAppService.this).getAdTypeService();
                }

                if (PackageUtils.appIsInstalled(getApplicationContext(), packageName)) {
                    final AdEventTracker adEventTracker = new AdEventTracker(InstallAppService.this);
                    // The install is reported once and stopped is set, so this run ends the
                    // service rather than scheduling another check.
                    adEventTracker.install(userId, packageName, countryCode, adType);
                    stopped = true;
                }

                if (!stopped) {
                    if (checkHandler != null) {
                        checkHandler.postDelayed(checkRunnable, 5000L);
                    }
                } else {
                    if (checkHandler != null) {
                        checkHandler.removeCallbacks(checkRunnable);
                    }
                    stopSelf();
                }
            } catch (Throwable t) {
            }
        }
    };

    /**
     * Writes the four values to AdPreferences off the main thread. Keys missing from the extras
     * are written as null.
     */
    private static class SaveSettingsTask extends AsyncTask<Void, Void, Void> {

        @SuppressLint("StaticFieldLeak")
        private Context context;
        private String packageName;
        private String countryCode;
        private String adType;
        private String userId;

        SaveSettingsTask(Context context, String userId, String packageName, String countryCode, String adType) {
            this.context = context;
            this.packageName = packageName;
            this.countryCode = countryCode;
            this.adType = adType;
            this.userId = userId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            final AdPreferences adPreferences = new AdPreferences(context);
            adPreferences.setUserIdService(userId);
            adPreferences.setPackageNameService(packageName);
            adPreferences.setCountryCodeService(countryCode);
            adPreferences.setAdTypeService(adType);
            return null;
        }
    }
}
