/*
 * Start screen whose behaviour depends on the stored purchase flag. With no purchase recorded,
 * onCreate sets up the ad manager, may show a vote dialog, makes the start button and image launch
 * MainActivity, and launches MainActivity at once as well. With a purchase recorded, it launches
 * MainActivity and finishes. onResume rechecks the flag and closes the screen, either at once or
 * two seconds later if a purchase has been stored by then. Each check builds a fresh
 * AppPreferences rather than sharing one instance.
 */
package com.obriria.coolercpu;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import billing.PurchaseHelper;

import com.gappshot.ads.AdsManager;

import app.storage.AppPreferences;

import dialogs.AlertDialogVote;

import app.scan.ColorUtils;

public class StartActivity extends AppCompatActivity {

    //================================= ON CREATE ================================================//

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any Throwable during setup is swallowed, so a failure leaves the screen partly set up
        // instead of crashing.
        try {
            super.onCreate(savedInstanceState);

            //Set Layout
            setContentView(R.layout.activity_start);

            AppPreferences purchaseStore = new AppPreferences(StartActivity.this);

            //Init App Initializer
            PurchaseHelper appInitializer = new PurchaseHelper(StartActivity.this);

            //Change color
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The status bar colour call exists only from Lollipop on, hence the version
                // guard.
                getWindow().setStatusBarColor(ColorUtils.getColor(StartActivity.this, R.color.black));
            }

            // This one read of the flag picks the whole path. The unpurchased branch does not
            // finish, so this screen stays below MainActivity with its ads and buttons.
            if(!purchaseStore.isProductPurchase()){
                //Init Ads
                initAds();

                //Init Listener
                setupClickListeners();

                //Open application
                openMainActivity();
            } else {
                //Open application
                openMainActivity();

                // Finishing removes this screen, so going back from MainActivity does not return
                // here.
                finish();
            }
        } catch (Throwable ignore) {
        }
    }

    //================================= INIT VIEWS =============================================//
    // Ads
    private void initAds() {
        // The vote dialog is shown only after this ad setup, because showVoteDialog is called at
        // the end of initAds.
        AdsManager.init(StartActivity.this,
                "YOUR_GAPPSHOT_APP_ID",
                "0",
                "0",
                "YOUR_NATIVE_PLACE_ID",
                false);

        //Dialog Vote
        showVoteDialog();
    }

    // Click Listeners
    private void setupClickListeners() {
        // Only btnStart is null-checked. If ivStart or llBannerAd is absent, the call on null
        // throws, and onCreate's catch then skips the openMainActivity call that follows.
        Button btnStart = findViewById(R.id.btnStart);
        if(btnStart != null){
            btnStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMainActivity();
                }
            });
        }

        findViewById(R.id.ivStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainActivity();
            }
        });

        findViewById(R.id.llBannerAd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdsManager.showGappShotBannerAd(StartActivity.this);
            }
        });
    }

    //====================== DIALOG VOTE ========================================================//
    private void showVoteDialog() {
        // Returns without a dialog when the activity is finishing or no fragment manager is
        // available.
        if(getFragmentManager() == null || isFinishing()){
            return;
        }

        AppPreferences purchaseStore = new AppPreferences(StartActivity.this);
        // The dialog appears only when neither a purchase nor a vote has been recorded.
        if(purchaseStore.isProductPurchase() || purchaseStore.isUserVote()) {
            return;
        }

        AlertDialogVote alertDialogVote = new AlertDialogVote();
        alertDialogVote.show(getFragmentManager(), "");
    }


    //================================= OPEN MAIN ACTIVITY =======================================//

    /**
     * Method that is used to open main activity
     */
    private void openMainActivity() {
        //Open application
        try {
            Intent intent = new Intent(StartActivity.this, MainActivity.class);
            // resolveActivity returns null when nothing matches the intent, and then nothing is
            // started.
            if (intent.resolveActivity(StartActivity.this.getPackageManager()) != null) {
                startActivity(intent);
            }
        } catch (Throwable ignore) {
        }
    }

    //================================= ON RESUME ================================================//

    /**
     * Method that is call when activity is resume
     */
    @Override
    protected void onResume() {
        super.onResume();

        //On Resume
        try {
            final AppPreferences purchaseStore = new AppPreferences(StartActivity.this);
            if(!purchaseStore.isProductPurchase()){
                //Init App Initializer
                PurchaseHelper appInitializer = new PurchaseHelper(StartActivity.this);

                //Close Start Activity After 2 sec
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // After 2000 ms the same preferences object is read again. The screen
                        // finishes only if a purchase was recorded in the meantime; otherwise it
                        // stays.
                        if(purchaseStore.isProductPurchase()){
                            finish();
                        }
                    }
                }, 2000);
            } else {
                // With a purchase already stored, the screen closes on every resume.
                finish();
            }
        } catch (Throwable ignore) {
        }
    }


    //================================= ON DESTROY ===============================================//

    @Override
    protected void onDestroy() {
        try {
            AppPreferences purchaseStore = new AppPreferences(StartActivity.this);
            // This uses the same condition as the initAds call in onCreate.
            if (!purchaseStore.isProductPurchase()) {
                AdsManager.onDestroy();
            }
            super.onDestroy();
        } catch (Throwable ignore) {
            // If the first attempt throws, super.onDestroy and the ad teardown are tried again in
            // the reverse order.
            super.onDestroy();
            AppPreferences purchaseStore = new AppPreferences(StartActivity.this);
            if (!purchaseStore.isProductPurchase()) {
                AdsManager.onDestroy();
            }
        }
    }

    //================================= ON BACK PRESSED ==========================================//

    @Override
    public void onBackPressed() {
        AppPreferences purchaseStore = new AppPreferences(StartActivity.this);
        // Back releases the ad manager when no purchase is stored, then finishes instead of using
        // the default back handling.
        if (!purchaseStore.isProductPurchase()) {
            AdsManager.onDestroy();
        }
        finish();
    }
}
