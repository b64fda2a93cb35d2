/*
 * Lists installed apps in a RecyclerView, fills in their details in a second pass, and filters
 * them by a search text. The constructor calls refreshData, whose LoadAppsTask swaps in fresh
 * empty lists, fetches the app list off the main thread and then queues one LoadAppInfoTask per
 * app. Each of those tasks sets name, icon, version, path and sizes on the shared AppInfo objects.
 * allApps holds the full list and filteredApps the shown rows; after a load both point to one
 * list, and the filter replaces only filteredApps. The loading flag stays set from the start of a
 * load until the last detail task reports the end or the list comes back empty.
 */
package adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obriria.coolercpu.AppsActivity;
import com.obriria.coolercpu.R;

import utils.AppActions;
import app.scan.FileUtils;
import app.scan.InstalledAppProvider;

import objects.AppInfo;

import java.util.ArrayList;

/**
 * Rows are bound from filteredApps, while the filter and the detail tasks read allApps; each row
 * offers open, details, market and delete actions.
 */
public class AppAdapter extends RecyclerView.Adapter<AppAdapter.AppViewHolder> implements Filterable {

    private Activity activity;
    /**
     * Rows currently shown; each load and each publishResults replaces it as a whole.
     */
    private ArrayList<AppInfo> filteredApps;
    /**
     * Full app list searched by the filter; the detail tasks change its AppInfo objects, which the
     * shown list shares, so rows pick up details on the next rebind.
     */
    private ArrayList<AppInfo> allApps;
    private ProgressBar progressBar;
    /**
     * True while a load or its detail pass runs; refreshData checks it so a second load cannot
     * start meanwhile.
     */
    private boolean loading;

    //Constructor
    public AppAdapter(Activity activity, ProgressBar progressBar) {
        this.activity = activity;
        this.loading = false;
        this.progressBar = progressBar;
        filteredApps = new ArrayList<>();
        allApps = new ArrayList<>();
        // Starts the first load from the constructor, so the list begins empty and fills when
        // LoadAppsTask finishes.
        refreshData();
    }

    //Methods
    public boolean isLoading() {
        return loading;
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.custom_recycler_view_app, parent, false);
        return new AppViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        // Guards against a null list; getItemCount reports 0 in the same case.
        if (filteredApps == null) {
            return;
        }

        final AppInfo app = filteredApps.get(position);

        if (app == null || activity == null) {
            return;
        }

        // Only rows whose AppInfo carries an icon open the app on a card tap; the rest show the
        // default icon.
        if (app.getIcon() != null) {
            holder.icon.setImageDrawable(app.getIcon());
            holder.cardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (activity != null) {
                        AppActions.openApp(activity, app.getPackageName());
                    }
                }
            });
        } else {
            holder.icon.setImageResource(R.mipmap.ic_default_icon);
            // A recycled row drops the listener of the app it showed before.
            holder.cardLayout.setOnClickListener(null);
        }

        holder.nameText.setText(app.getName());
        holder.packageText.setText(app.getPackageName());

        // The extension is taken from the APK path and uppercased for display, e.g. "apk" shows as
        // the extension label followed by "APK".
        String extension = FileUtils.getFileExtension(app.getApkPath()).toUpperCase();

        if (!extension.isEmpty()) {
            holder.extensionText.setText(activity.getString(R.string.extension) + " " + extension);
        } else {
            // Text is cleared explicitly because a recycled row would otherwise keep the previous
            // app's text.
            holder.extensionText.setText("");
        }

        // Size and version together when the size is known, e.g. size "12 MB" and version "1.0"
        // give "12 MB", the version label, then "1.0"; version alone when only it is known;
        // otherwise blank.
        if (!app.getApkSize().isEmpty()) {
            holder.versionText.setText(app.getApkSize() + " " + activity.getString(R.string.version) + " " + app.getVersion());
        } else if (!app.getVersion().isEmpty()) {
            holder.versionText.setText(activity.getString(R.string.version) + " " + app.getVersion());
        } else {
            holder.versionText.setText("");
        }

        holder.appInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null) {
                    AppActions.goToAppDetails(activity, app.getPackageName());
                }
            }
        });

        holder.playStoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null) {
                    AppActions.goToMarket(activity, app.getPackageName());
                }
            }
        });

        holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null) {
                    // Sets the static flag in AppsActivity before the uninstall starts, so the
                    // activity can tell that this list may be stale.
                    AppsActivity.needsRefresh = true;
                    AppActions.deleteApp(activity, app.getPackageName());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return ((filteredApps == null) ? 0 : filteredApps.size());
    }

    /**
     * Ignored while loading is true; execute runs the task on AsyncTask's serial executor, so the
     * detail tasks it queues later run one after another behind it.
     */
    public void refreshData() {
        if (!loading) {
            new LoadAppsTask().execute();
        }
    }

    /**
     * Queues one LoadAppInfoTask per app in list order; since they run serially, the task for the
     * last index is the one that returns true and ends the load. Scheduling stops early once
     * AppsActivity.exiting is true.
     */
    private void loadAppDetails() {
        boolean finished = false;

        for (int i = 0; i < allApps.size() && !finished; i++) {
            if (AppsActivity.exiting) {
                finished = true;
            } else {
                String packageName = allApps.get(i).getPackageName();
                new LoadAppInfoTask(packageName).execute();
            }
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence query) {
                ArrayList<AppInfo> filtered = new ArrayList<>();
                // Runs on a worker thread: it reads one list, which a reload replaces and never
                // clears.
                final ArrayList<AppInfo> allApps = AppAdapter.this.allApps;

                if (!query.toString().isEmpty()) {
                    for (int i = 0; i < allApps.size(); i++) {
                        String name = allApps.get(i).getName().toLowerCase();
                        String packageName = allApps.get(i).getPackageName().toLowerCase();
                        String version = allApps.get(i).getVersion().toLowerCase();
                        String size = allApps.get(i).getApkSize().toLowerCase();

                        if (name.contains(query) ||
                                packageName.contains(query) ||
                                version.contains(query) ||
                                size.contains(query)) {
                            filtered.add(allApps.get(i));
                        }
                    }
                } else {
                    filtered.addAll(allApps);
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filtered;
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence query, FilterResults filterResults) {
                // Runs on the main thread and replaces only the shown list, leaving allApps
                // untouched.
                filteredApps = (ArrayList<AppInfo>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Holds a row's views, looked up once per inflated row so that binding needs no lookups.
     */
    static class AppViewHolder extends RecyclerView.ViewHolder {

        //Declaration
        ImageView icon;
        TextView nameText;
        TextView packageText;
        TextView extensionText;
        TextView versionText;
        LinearLayout appInfoLayout;
        LinearLayout playStoreLayout;
        LinearLayout deleteLayout;
        LinearLayout cardLayout;

        //Constructor
        AppViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.ivIcon);
            nameText = itemView.findViewById(R.id.tvName);
            packageText = itemView.findViewById(R.id.tvPackage);
            extensionText = itemView.findViewById(R.id.tvExtension);
            versionText = itemView.findViewById(R.id.tvVersion);
            appInfoLayout = itemView.findViewById(R.id.llAppInfo);
            playStoreLayout = itemView.findViewById(R.id.llPlayStore);
            cardLayout = itemView.findViewById(R.id.llCard);
            deleteLayout = itemView.findViewById(R.id.llDeleteApp);
        }
    }

    /**
     * Loads the installed-app list: the pre step resets the adapter and the post step hands over
     * to the detail pass.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadAppsTask extends AsyncTask<Void, Void, ArrayList<AppInfo>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Set before the lists are emptied so that refreshData ignores further calls during
            // the load.
            loading = true;

            // New empty lists, so a filter still reading the old one is not disturbed.
            filteredApps = new ArrayList<>();

            allApps = new ArrayList<>();

            // Shows the empty list at once while the scan runs.
            notifyDataSetChanged();
        }

        @Override
        protected ArrayList<AppInfo> doInBackground(Void... v) {
            InstalledAppProvider provider = new InstalledAppProvider(activity);
            return provider.getApps(0, true);
        }

        @Override
        protected void onPostExecute(ArrayList<AppInfo> apps) {
            super.onPostExecute(apps);

            // Both fields point at the same list, so detail updates made through allApps show in
            // the rows.
            filteredApps = apps;
            allApps = apps;

            notifyDataSetChanged();

            // An empty result has no detail pass to end the load, so loading is cleared here
            // instead.
            if (getItemCount() > 0) {
                loadAppDetails();
            } else {
                loading = false;
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class LoadAppInfoTask extends AsyncTask<Void, Void, Boolean> {

        private String packageName;

        LoadAppInfoTask(String packageName) {
            this.packageName = packageName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Each task sets the bar indeterminate again; only the task returning true stops it.
            if (progressBar != null) {
                progressBar.setIndeterminate(true);
            }
        }

        @Override
        protected Boolean doInBackground(Void... v) {
            try {
                InstalledAppProvider installedAppProvider = new InstalledAppProvider(activity);

                String name = installedAppProvider.getAppName(packageName);
                Drawable icon = installedAppProvider.getIcon(packageName);
                String version = installedAppProvider.getVersion(packageName);
                String apkPath = installedAppProvider.getApkPath(packageName);
                String apkSize = installedAppProvider.getAppSize(packageName);
                long apkLongSize = installedAppProvider.getFileSize(packageName);

                // Looks up the package by name in allApps; the index reached also decides the
                // return value.
                boolean found = false;
                int i = 0;

                // When the package is not in the list, i ends at the list size
                while (i < allApps.size() && !found) {
                    if (allApps.get(i).getPackageName().equals(packageName)) {
                        found = true;
                    } else {
                        i++;
                    }
                }

                // A package missing from the list is skipped and its fetched details are dropped.
                if (found) {
                    allApps.get(i).setName(name);
                    allApps.get(i).setIcon(icon);
                    allApps.get(i).setVersion(version);
                    allApps.get(i).setApkPath(apkPath);
                    allApps.get(i).setApkSize(apkSize);
                    allApps.get(i).setAppLongSize(apkLongSize);
                }

                // True when the package sits at the last index or was not found, e.g. with 3 apps,
                // index 2 gives 2 >= 2 and ends the pass, while index 0 gives false.
                return (i >= allApps.size() - 1);
            } catch (Throwable t) {
                // A failure while reading a package also ends the pass, so the spinner stops and
                // loading is cleared even if one lookup throws.
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean end) {
            super.onPostExecute(end);

            // Only the ending task rebinds all rows, so every app's details appear together.
            if (end) {
                notifyDataSetChanged();

                if (progressBar != null) {
                    progressBar.setIndeterminate(false);
                }

                loading = false;
            }
        }
    }
}
