/*
 * Shows videos in a two-column grid and lets the user select and delete them. The activity only
 * wires up views: it hands the delete bar, progress bar, info box, select-all checkbox and its
 * container to VideoAdapter, which owns the list and the selection, and forwards delete,
 * select-all, deselect and refresh actions to it. The delete bar's background serves as a
 * selection cue, red after select-all and grey after clearing. Back first clears any selection and
 * closes the screen only when nothing is selected.
 */
package com.obriria.coolercpu;

import adapters.VideoAdapter;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import app.scan.ColorUtils;

public class VideoActivity extends AppCompatActivity {

    //--------------------------------------------------------------
    // REFERENCES UI
    //--------------------------------------------------------------
    private CheckBox selectAllBox;
    /**
     * Set in onCreate before the adapter exists; its colour is changed from the select-all
     * listener and from onBackPressed.
     */
    private LinearLayout deleteBar;
    //--------------------------------------------------------------
    // ADAPTERS
    //--------------------------------------------------------------
    private VideoAdapter adapter;

    // ---------------------------------------------------------------------------
    // METHODS CREATE
    // ---------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any throwable during setup is caught and dropped, so a failure leaves the screen partly
        // built rather than ending the activity.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_video);

            applyStatusBarColor();
            setupToolbar();

            deleteBar = findViewById(R.id.llDelete);
            deleteBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This listener is attached before the adapter is constructed further down,
                    // hence the null check.
                    if(adapter!=null){
                        adapter.deleteSelectedItems();
                    }
                }
            });

            selectAllBox = findViewById(R.id.cbSelectAll);
            selectAllBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checkbox has already toggled by the time the click arrives, so isChecked
                    // gives the new state.
                    if (selectAllBox.isChecked() == true) {
                        adapter.selectAll();
                        if(deleteBar!=null){
                            deleteBar.setBackgroundColor(ColorUtils.getColor(getApplicationContext(),R.color.red));
                        }
                    } else {
                        adapter.deselectAll();
                        if(deleteBar!=null){
                            deleteBar.setBackgroundColor(ColorUtils.getColor(getApplicationContext(),R.color.grey));
                        }
                    }
                }
            });
            ProgressBar progressBar = findViewById(R.id.pbLine);
            LinearLayout infoBox = findViewById(R.id.llInfo);
            LinearLayout selectBox = findViewById(R.id.llSelectAll);

            RecyclerView rvVideos = findViewById(R.id.rvVideos);
            RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 2);

            // The adapter gets direct references to these views so it can show progress, info and
            // selection state itself.
            adapter = new VideoAdapter(VideoActivity.this, deleteBar, progressBar,infoBox,selectAllBox,selectBox);
            rvVideos.setLayoutManager(layoutManager);
            rvVideos.setAdapter(adapter);

            final SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefresh);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    adapter.refreshData();
                    // The spinner is stopped as soon as refreshData returns, without waiting on
                    // any later completion.
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }catch (Throwable throwable){}
    }

    private void applyStatusBarColor() {
        // Status and navigation bar colours can only be set from API 21 (Lollipop) on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ColorUtils.getColor(this, R.color.blue_status_bar));
            getWindow().setNavigationBarColor(ColorUtils.getColor(this,R.color.blue_status_bar));
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.clean_videos));
            toolbar.setTitleTextColor(ColorUtils.getColor(getApplicationContext(),R.color.white));
            toolbar.setBackgroundColor(ColorUtils.getColor(getApplicationContext(),R.color.blue));
            setSupportActionBar(toolbar);

            // Enabling home-as-up makes the navigation icon deliver android.R.id.home, which
            // onOptionsItemSelected handles.
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            toolbar.setNavigationIcon(R.mipmap.ic_back);
        }
    }

    // ---------------------------------------------------------------------------
    // METHODS
    // ---------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow closes the screen at once, unlike the back key, which first
        // clears a selection.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // With any item selected, back undoes the selection, restores the grey bar and unchecks
        // select-all instead of leaving.
        if((adapter!=null) && (adapter.anyItemSelected())){
            adapter.deselectAll();
            if(deleteBar!=null){
                deleteBar.setBackgroundColor(ColorUtils.getColor(this,R.color.grey));
            }
            selectAllBox.setChecked(false);
        }else {
            finish();
        }
    }
}
