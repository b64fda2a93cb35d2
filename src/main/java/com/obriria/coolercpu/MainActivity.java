/*
 * Main screen whose buttons start the apps, images and videos screens, run a junk clean in the
 * background and show the premium dialog. onCreate builds the layout, colours the bars and
 * toolbar, and then wires each button. Each listener is set once, and each click starts new work.
 */
package com.obriria.coolercpu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import app.scan.ColorUtils;
import app.scan.FileUtils;

import dialogs.AlertDialogPremium;

/**
 * Main screen: opens the app, image and video cleaners, cleans junk files and offers premium.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception thrown during setup, super.onCreate included, is caught and dropped, so a
        // failing step leaves the buttons after it without listeners.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);

            applyStatusBarColor();

            setupToolbar();

            // Each button starts its screen with an explicit intent from this activity;
            // AppsActivityTest opens the apps screen through this button.
            openOnClick(R.id.btnApps, AppsActivity.class);
            openOnClick(R.id.btnImages, ImageActivity.class);
            openOnClick(R.id.btnVideos, VideoActivity.class);

            findViewById(R.id.btnClean).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The application context is passed so the task, which may outlive this
                    // activity, does not hold it. A new task is made per click because an
                    // AsyncTask runs only once.
                    new CleanJunkTask(getApplicationContext()).execute();
                }
            });

            findViewById(R.id.btnPremium).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialogPremium().show(getFragmentManager(), "");
                }
            });
        } catch (Throwable ignored) {
        }
    }

    private void openOnClick(int buttonId, final Class<?> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, screen));
            }
        });
    }

    private void applyStatusBarColor() {
        // Status and navigation bar colours can only be set from Lollipop on; older versions keep
        // the theme's colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().setStatusBarColor(ColorUtils.getColor(this, R.color.blue_status_bar));
            this.getWindow().setNavigationBarColor(ColorUtils.getColor(this, R.color.blue_status_bar));
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // A layout without the toolbar view skips the action bar setup instead of failing.
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.app_name));
            toolbar.setTitleTextColor(ColorUtils.getColor(getApplicationContext(), R.color.white));
            toolbar.setBackgroundColor(ColorUtils.getColor(getApplicationContext(), R.color.blue));
            setSupportActionBar(toolbar);
        }
    }

    /**
     * Deletes .tmp files, then empty folders, off the UI thread, and tells the user when done.
     */
    @SuppressLint("StaticFieldLeak")
    private static class CleanJunkTask extends AsyncTask<Void, Void, Void> {

        private Context context;

        CleanJunkTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Files go first, so a folder holding only .tmp files is already empty when the folder
            // pass runs, and one click removes both.
            FileUtils.cleanTmpFiles();
            FileUtils.cleanEmptyFolders();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Toast.makeText(context, R.string.junk_cleaned, Toast.LENGTH_SHORT).show();
        }
    }
}
