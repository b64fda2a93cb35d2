/*
 * Shows a full-screen interstitial for one ad object, picked by AdSelector on first creation and
 * restored from the saved-state bundle after recreation, so the same ad survives a rotation.
 * onCreate fills in the title, description and icon, taking the icon from the in-memory bitmap map
 * of AdCache or else fetching it over the network and storing it both there and in AdPreferences.
 * An impression is reported only on first creation. Tapping the install area opens the market page
 * and starts InstallAppTask, which reports a click and hands the ad details to InstallAppService
 * in the background, then finishes the screen. AdCache.noAd is shared state: it is set false when
 * an ad is shown, set true when none was found, and read whenever the screen closes.
 */
package activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gappshot.ads.AdsManager;
import com.obriria.coolercpu.R;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import dialogs.AlertDialogPrivacy;

import events.AdEventTracker;
import events.InstallAppService;

import app.scan.AdSelector;
import app.scan.PackageUtils;
import app.scan.ColorUtils;
import app.scan.ServiceChecker;
import utils.AppActions;

import app.storage.AdPreferences;

import app.network.ImageRequest;

import app.cache.AdCache;

import objects.AdObject;

public class InterstitialActivity extends AppCompatActivity {

    /**
     * The ad on display, or null when AdSelector found none, in which case the screen closes at
     * once; it is kept across recreation under the "ad_object" key.
     */
    private AdObject adObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any throw during setup is caught and dropped, so the activity stays open with whatever
        // views were configured before the failure.
        try {
            super.onCreate(savedInstanceState);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            setContentView(R.layout.gap_ai);

            // setStatusBarColor exists only from API 21, hence the version check; theme "0" gets a
            // black status bar, matching the light text set at the end of onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (AdCache.theme.equals("0")) {
                    getWindow().setStatusBarColor(Color.BLACK);
                } else {
                    getWindow().setStatusBarColor(Color.WHITE);
                }
            }

            // Both the support and the framework action bar are hidden, since which one is present
            // depends on the activity theme.
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
            if (getActionBar() != null) {
                getActionBar().hide();
            }

            // Restoring from the bundle keeps the ad shown before recreation instead of picking a
            // new one; the same bundle check further down keeps the impression from being reported
            // twice.
            if (savedInstanceState != null) {
                adObject = savedInstanceState.getParcelable("ad_object");
            } else {
                adObject = AdSelector.getAd(this);
            }

            final ImageView closeButton, infoButton;
            final TextView titleText, descriptionText;
            final LinearLayout installLayout;

            closeButton = findViewById(R.id.ivClose);
            infoButton = findViewById(R.id.ivInfo);
            titleText = findViewById(R.id.tvAppTitle);
            descriptionText = findViewById(R.id.tvDescription);
            installLayout = findViewById(R.id.llClickInstall);

            if (adObject != null) {

                AdEventTracker adEventTracker = new AdEventTracker(this);

                AdCache.noAd = false;

                final ImageView icon = findViewById(R.id.ivIconHd);
                // Icons are cached under their icon name, and the in-memory map is checked first;
                // on a miss the URL is the quality-dependent base returned by AdSelector followed
                // by the icon name.
                Bitmap bitmap = AdCache.getBitmapHashMap().get(adObject.getIcon());

                if (icon != null) {
                    if (bitmap == null) {
                        String adUrl = AdSelector.getUrlAdQuality(this) + adObject.getIcon();
                        // On success the bitmap is shown and stored both persistently and in
                        // memory, so later ads with the same icon skip the download; a failed
                        // request leaves the icon view as the layout set it.
                        new ImageRequest(this, adUrl, new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap response) {
                                icon.setImageBitmap(response);
                                new AdPreferences(getApplicationContext()).putBitmap(adObject.getIcon(), response);
                                AdCache.getBitmapHashMap().put(adObject.getIcon(), response);
                            }
                        }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        });
                    } else {
                        icon.setImageBitmap(bitmap);
                    }
                }

                if (closeButton != null) {
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeInterstitial();
                        }
                    });
                }

                if (titleText != null) {
                    titleText.setText(adObject.getName());
                }

                if (descriptionText != null) {
                    descriptionText.setText(adObject.getDescription());
                }

                if (installLayout != null) {
                    installLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppActions.goToMarket(InterstitialActivity.this, adObject.getPackageName());
                            // The market page opens first; the task then reports the click in the
                            // background and finishes this activity from onPostExecute.
                            new InstallAppTask(InterstitialActivity.this, adObject).execute();
                        }
                    });
                }

                if (infoButton != null) {
                    infoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialogPrivacy alertDialogPrivacy = new AlertDialogPrivacy();
                            alertDialogPrivacy.show(getFragmentManager(), "");
                        }
                    });
                }

                // Reported only on first creation, so a rotation does not count as a second
                // impression.
                if (savedInstanceState == null) {
                    adEventTracker.impression(adObject.getUserId(), adObject.getPackageName(), adObject.getCountry(), adObject.getType());
                }
            } else {
                // noAd is set before closing so that closeInterstitial takes its no-ad branch.
                AdCache.noAd = true;
                closeInterstitial();
            }

            // Theme "0" switches the texts to white, the install area to black and the close and
            // info buttons to their matching icons.
            if (AdCache.theme != null && AdCache.theme.equals("0")) {

                if (titleText != null) {
                    titleText.setTextColor(ColorUtils.getColor(this, R.color.gap_white_1001));
                }
                if (descriptionText != null) {
                    descriptionText.setTextColor(ColorUtils.getColor(this, R.color.gap_white_1001));
                }
                if (installLayout != null) {
                    installLayout.setBackgroundColor(ColorUtils.getColor(this, R.color.gap_black_1001));
                }
                if (closeButton != null) {
                    closeButton.setBackgroundResource(R.drawable.gap_scb);
                    closeButton.setImageResource(R.mipmap.gap_ic_close_black);
                }
                if (infoButton != null) {
                    infoButton.setImageResource(R.mipmap.gap_ic_info_white);
                }

            }

        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the current ad so that onCreate can restore it instead of selecting a new one.
        savedInstanceState.putParcelable("ad_object", adObject);
    }

    @Override
    public void onBackPressed() {
        // Back follows the same path as the close button, including the no-ad call.
        closeInterstitial();
    }

    private void closeInterstitial() {
        try {
            // Only when no ad was available, AdsManager.showInterstitial(null) is called before
            // finishing.
            if (AdCache.noAd) {
                AdsManager.showInterstitial(null);
            }
            finish();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Static, so it holds only the activity and ad passed in; it keeps the activity until
     * onPostExecute finishes it.
     */
    private static class InstallAppTask extends AsyncTask<Void, Void, Void> {

        @SuppressLint("StaticFieldLeak")
        private Activity activity;
        private AdObject ad;
        private ServiceConnection serviceConnection;

        InstallAppTask(Activity activity, AdObject ad) {
            this.activity = activity;
            this.ad = ad;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (activity != null && ad != null) {
                    // Nothing is started or reported when the advertised app is already installed.
                    // If InstallAppService is already running, the ad details reach it through the
                    // bound intent; otherwise it is started with them, provided the package
                    // manager can resolve it.
                    boolean adIsInstalled = PackageUtils.appIsInstalled(activity, ad.getPackageName());
                    boolean serviceRunning = ServiceChecker.isMyServiceRunning(activity, InstallAppService.class);
                    Intent service = new Intent(activity, InstallAppService.class);
                    service.putExtra("user_id", ad.getUserId());
                    service.putExtra("package_name", ad.getPackageName());
                    service.putExtra("country_code", ad.getCountry());
                    service.putExtra("ad_type", ad.getType());
                    service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // The connection callbacks are empty because the binding exists only to
                    // deliver this intent's extras.
                    if (serviceRunning && !adIsInstalled) {
                        serviceConnection = new ServiceConnection() {
                            @Override
                            public void onServiceConnected(ComponentName name, IBinder service) {
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName name) {
                            }
                        };
                        activity.bindService(service, serviceConnection, Context.BIND_IMPORTANT);
                    }

                    if (!serviceRunning && !adIsInstalled && activity.getPackageManager().resolveService(service, 0) != null) {
                        activity.startService(service);
                    }

                    // The click is reported only for apps not yet installed, whichever service
                    // path was taken above.
                    if (!adIsInstalled) {
                        AdEventTracker adEventTracker = new AdEventTracker(activity);
                        adEventTracker.click(ad.getUserId(), ad.getPackageName(), ad.getCountry(), ad.getType());
                    }

                }
            } catch (Throwable ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Same steps as closeInterstitial, followed by releasing any binding made in
            // doInBackground.
            if (AdCache.noAd) {
                AdsManager.showInterstitial(null);
            }
            // The binding only hands the extras to the running service, and ends with the screen.
            if (serviceConnection != null) {
                activity.unbindService(serviceConnection);
            }
            // Finishing here closes the interstitial once the install click has been handled.
            activity.finish();
        }

    }

}
