/*
 * Screen showing images in a two-column grid through ImageAdapter, with a select-all checkbox and
 * a delete bar. The adapter receives the delete bar, progress bar, info layout, checkbox and the
 * checkbox's layout, so it can update them. The activity itself colors the delete bar red when
 * everything is selected and grey when nothing is. Back with a selection clears the selection
 * instead of leaving.
 */
package com.obriria.coolercpu;

import adapters.ImageAdapter;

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

public class ImageActivity extends AppCompatActivity {
    private ImageAdapter adapter;

    private LinearLayout deleteBar;
    private CheckBox selectAllBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A Throwable anywhere in setup is swallowed, so later steps such as building the adapter
        // may be skipped without notice.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_image);

            applyStatusBarColor();

            setupToolbar();

            deleteBar = findViewById(R.id.llDelete);
            deleteBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // This listener is registered before the adapter is built further down, hence
                    // the null check.
                    if (adapter != null)
                        adapter.deleteSelectedItems();
                }
            });

            selectAllBox = findViewById(R.id.cbSelectAll);
            selectAllBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A CheckBox toggles before its click listener runs, so isChecked holds the
                    // new state: a tick selects everything and an untick clears it.
                    if (selectAllBox.isChecked())
                    {
                        adapter.selectAll();

                        if (deleteBar != null)
                            deleteBar.setBackgroundColor(ColorUtils.getColor(getApplicationContext(), R.color.red));
                    }
                    else
                    {
                        adapter.deselectAll();

                        if (deleteBar != null)
                            deleteBar.setBackgroundColor(ColorUtils.getColor(getApplicationContext(), R.color.grey));
                    }
                }
            });

            ProgressBar pbLine = findViewById(R.id.pbLine);

            LinearLayout llInfo = findViewById(R.id.llInfo);
            LinearLayout llSelectAll = findViewById(R.id.llSelectAll);

            RecyclerView rvImages = findViewById(R.id.rvImages);
            // A span count of 2 places two images per row.
            GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
            // The adapter is built only after deleteBar and selectAllBox are looked up, because it
            // is handed both.
            adapter = new ImageAdapter(this, deleteBar, pbLine, llInfo, selectAllBox, llSelectAll);
            rvImages.setLayoutManager(layoutManager);
            rvImages.setAdapter(adapter);

            final SwipeRefreshLayout swipeRefresh = findViewById(R.id.swipeRefresh);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // No loading check is made here: each swipe calls refreshData, and the spinner
                    // is hidden right after.
                    adapter.refreshData();
                    swipeRefresh.setRefreshing(false);
                }
            });
        } catch (Throwable ignored) {
        }
    }

    private void applyStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().setStatusBarColor(ColorUtils.getColor(this, R.color.blue_status_bar));
            this.getWindow().setNavigationBarColor(ColorUtils.getColor(this, R.color.blue_status_bar));
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.clean_images));
            toolbar.setTitleTextColor(ColorUtils.getColor(getApplicationContext(), R.color.white));
            toolbar.setBackgroundColor(ColorUtils.getColor(getApplicationContext(), R.color.blue));
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            toolbar.setNavigationIcon(R.mipmap.ic_back);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first clears any existing selection; it closes the screen only when nothing is
        // selected.
        if (adapter != null && adapter.anyItemSelected()) {
            adapter.deselectAll();

            if (deleteBar != null)
                deleteBar.setBackgroundColor(ColorUtils.getColor(this, R.color.grey));

            // setChecked does not fire the checkbox's click listener, which is why the bar color
            // is reset by hand just above.
            selectAllBox.setChecked(false);
        }
        else
            finish();
    }
}
