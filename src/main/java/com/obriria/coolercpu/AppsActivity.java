/*
 * Screen listing apps through AppAdapter in a vertical RecyclerView, with a toolbar search box
 * that filters the list and a swipe gesture that reloads it. onCreate clears the static exiting
 * and needsRefresh flags. onResume reloads the list while needsRefresh is true, and exiting is set
 * when the screen is destroyed or left with back. searchView exists only after
 * onCreateOptionsMenu, and searchOpen becomes true only from that view's click listener, so code
 * guarded by searchOpen can use searchView.
 */
package com.obriria.coolercpu;

import adapters.AppAdapter;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.storage.AppPreferences;

import app.scan.ColorUtils;

import java.lang.reflect.Field;

public class AppsActivity extends AppCompatActivity {
    public static boolean exiting;
    public static boolean needsRefresh;

    private boolean searchOpen;

    private AppAdapter adapter;
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any Throwable during setup is swallowed and the remaining steps are left undone; the
        // later adapter null checks cover a failure before the adapter is built.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_apps);

            AppPreferences appPreferences = new AppPreferences(this);

            applyStatusBarColor();

            setupToolbar();

            exiting = false;
            needsRefresh = false;
            searchOpen = false;

            TextView tvInfo = findViewById(R.id.tvInfo);
            if (appPreferences.suggestionsIsEnabled())
                tvInfo.setVisibility(View.VISIBLE);
            else
                tvInfo.setVisibility(View.GONE);

            ProgressBar pbLine = findViewById(R.id.pbLine);

            adapter = new AppAdapter(this, pbLine);
            RecyclerView rvApps = findViewById(R.id.rvApps);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            rvApps.setLayoutManager(layoutManager);
            rvApps.setAdapter(adapter);

            final SwipeRefreshLayout swipeRefresh = findViewById(R.id.swipeRefresh);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (searchOpen)
                    {
                        // An open search is collapsed and emptied before reloading, and the flag
                        // is reset so that back no longer treats search as open.
                        searchView.onActionViewCollapsed();
                        searchView.setQuery("", false);

                        searchOpen = false;
                    }

                    // A reload already in progress is not restarted, and the swipe spinner is
                    // hidden either way right after the request.
                    if (!adapter.isLoading())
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
            toolbar.setTitle(getString(R.string.clean_apps));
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
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_app, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search_widget);
        searchView = (SearchView) searchItem.getActionView();

        if (searchView != null) {
            try {
                // The text colors are applied before the reflection step, so they stay in place
                // even if that step fails and is caught below.
                EditText searchEditText = searchView.findViewById(R.id.search_src_text);
                if (searchEditText != null) {
                    searchEditText.setTextColor(getResources().getColor(R.color.white));
                    searchEditText.setHintTextColor(getResources().getColor(R.color.white));
                }

                // Replace the search icon through the private SearchView field
                Field searchField = SearchView.class.getDeclaredField("mSearchButton");
                // setAccessible lets the private field be read; if the field is absent or
                // unreadable, the Throwable is caught and the default icon stays.
                searchField.setAccessible(true);
                ImageView searchButton = (ImageView) searchField.get(searchView);
                searchButton.setImageResource(R.mipmap.ic_search);
            } catch (Throwable ignored) {

            }

            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchOpen = true;
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit handling to SearchView, because filtering already
                // happens on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                if (adapter != null) {
                    // The query is lowercased before filtering, so typing "ChRome" filters with
                    // "chrome".
                    adapter.getFilter().filter(s.toLowerCase());
                    return true;
                }
                return false;
            }
        });
        }
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();

            // needsRefresh is only cleared in onCreate, so every resume reloads the list for as
            // long as it stays true.
            if (adapter != null && needsRefresh)
                adapter.refreshData();
        } catch (Throwable ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // exiting is raised here as well as on back, so it ends true whichever way the screen
            // closes.
            exiting = true;
            super.onDestroy();
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        // With search open, back only closes and clears the search; a second back leaves the
        // screen.
        if (searchOpen) {
            searchView.onActionViewCollapsed();
            searchView.setQuery("", false);

            searchOpen = false;
        } else {
            exiting = true;
            finish();
        }
    }
}
