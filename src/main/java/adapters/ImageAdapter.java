/*
 * Shows image files found by MediaScanner.searchLowResImages as selectable cards and deletes the
 * selected files. refreshData runs LoadImagesTask on the thread pool; it clears the list, scans
 * off the main thread, then installs the result and toggles the action, empty and content layouts.
 * Tapping a card flips its selection and updates the action bar color and the select-all box.
 * deleteSelectedItems removes the selected rows at once while DeleteImagesTask deletes their files
 * in the background, and any failed deletion triggers a fresh scan.
 */
package adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.obriria.coolercpu.R;

import app.scan.ColorUtils;
import app.scan.MediaScanner;

import objects.ImageFile;

import java.io.File;
import java.util.ArrayList;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {

    private Activity activity;
    /**
     * The list bound to rows; cleared in place when a scan starts and replaced by the scan result.
     */
    private ArrayList<ImageFile> items;
    private LinearLayout actionLayout;
    private ProgressBar progressBar;
    private CheckBox selectAllCheckBox;
    private LinearLayout noItemsLayout;
    private LinearLayout contentLayout;
    /**
     * Set from the start of a scan until its result is installed; refreshData does nothing
     * meanwhile.
     */
    private boolean loading;

    //Constructor
    public ImageAdapter(Activity activity,
                        LinearLayout actionLayout,
                        ProgressBar progressBar,
                        LinearLayout noItemsLayout,
                        CheckBox selectAllCheckBox,
                        LinearLayout contentLayout) {

        this.activity = activity;
        this.progressBar = progressBar;
        this.actionLayout = actionLayout;
        this.selectAllCheckBox = selectAllCheckBox;
        this.noItemsLayout = noItemsLayout;
        this.contentLayout = contentLayout;
        this.loading = false;

        this.items = new ArrayList<>();

        // Starts the first scan from the constructor.
        refreshData();
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.custom_recycler_view_image, parent, false);
        return new ImageViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ImageViewHolder holder, int position) {
        if (activity == null || items == null) {
            return;
        }

        final ImageFile image = items.get(position);

        if (image == null) {
            return;
        }

        // The corner icon follows the stored selection, so a recycled row shows the state of its
        // current image.
        if (image.isSelected()) {
            holder.selectedIcon.setImageResource(R.mipmap.ic_selected);
        } else {
            holder.selectedIcon.setImageResource(R.mipmap.ic_image);
        }

        // Glide loads the file from disk into the picture, cropped to fill it with a cross-fade,
        // with the request tied to the activity's lifecycle.
        Glide.with(activity)
                .load(new File(image.getImagePath()))
                .apply(RequestOptions.centerCropTransform())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.picture);

        holder.nameText.setText(image.getImageName());

        holder.sizeText.setText(image.getImageSize());

        holder.cardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position captured at bind time can be stale after removals, so the current
                // adapter position is read at tap time; NO_POSITION means the row is leaving or
                // not laid out, and the tap is ignored.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }

                if (image.isSelected()) {
                    items.get(holder.getAdapterPosition()).setSelected(false);
                    holder.selectedIcon.setImageResource(R.mipmap.ic_image);
                } else {
                    items.get(holder.getAdapterPosition()).setSelected(true);
                    holder.selectedIcon.setImageResource(R.mipmap.ic_selected);
                }

                // The action bar turns red while anything is selected and grey when nothing is.
                if (actionLayout != null) {
                    if (anyItemSelected()) {
                        actionLayout.setBackgroundColor(ColorUtils.getColor(activity, R.color.red));
                    } else {
                        actionLayout.setBackgroundColor(ColorUtils.getColor(activity, R.color.grey));
                    }
                }

                if (selectAllCheckBox != null) {
                    // The select-all box is checked exactly when every item is selected.
                    if (allItemsSelected()) {
                        selectAllCheckBox.setChecked(true);
                    } else {
                        selectAllCheckBox.setChecked(false);
                    }
                }

                // Rebinds every row after the change.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return (items == null ? 0 : items.size());
    }

    public void refreshData() {
        if (!loading) {
            // Uses the thread pool, so the scan does not queue behind other AsyncTasks on the
            // serial executor.
            new LoadImagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Stops at the first selected item; an empty list gives false.
     */
    public boolean anyItemSelected() {
        boolean found = false;

        for (int i = 0; i < getItemCount() && !found; i++) {
            if (items.get(i).isSelected()) {
                found = true;
            }
        }

        return found;
    }

    public void selectAll() {
        for (int i = 0; i < getItemCount(); i++) {
            items.get(i).setSelected(true);
        }

        notifyDataSetChanged();
    }

    public void deselectAll() {
        for (int i = 0; i < getItemCount(); i++) {
            items.get(i).setSelected(false);
        }

        notifyDataSetChanged();
    }

    /**
     * Stops at the first unselected item; an empty list gives true because no item is unselected.
     */
    private boolean allItemsSelected() {
        boolean allSelected = true;

        for (int i = 0; i < getItemCount() && allSelected; i++) {
            if (!items.get(i).isSelected()) {
                allSelected = false;
            }
        }

        return allSelected;
    }

    /**
     * Collects the selected paths before any row is removed, since removal shifts the indexes this
     * loop relies on.
     */
    public void deleteSelectedItems() {
        ArrayList<String> files = new ArrayList<>();

        for (int i = 0; i < getItemCount(); i++) {
            if (items.get(i).isSelected()) {
                files.add(items.get(i).getImagePath());
            }
        }

        // Deletion runs in the background while the rows are removed right away; the task works
        // from its own path list.
        new DeleteImagesTask(files).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        if (selectAllCheckBox != null)
            selectAllCheckBox.setChecked(false);

        // Walks from the end so a removal does not shift indexes still to be visited, e.g. with
        // items 1 and 3 selected out of 5, index 3 goes first and index 1 still points at the
        // right item.
        for (int i = (getItemCount() - 1); i >= 0; i--) {
            if (items.get(i).isSelected()) {
                items.remove(items.get(i));
                // Per-row removal notices let the RecyclerView animate each deleted card.
                notifyItemRemoved(i);
            }
        }

        // No remaining item is selected after the removals, so this mostly rebinds the rows.
        deselectAll();

        if (actionLayout != null) {
            actionLayout.setBackgroundColor(ColorUtils.getColor(activity, R.color.grey));
        }

        if (actionLayout != null) {
            // The action bar is hidden once nothing is left to act on.
            if (items.size() <= 0) {
                actionLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds a card's views, looked up once per inflated row.
     */
    static class ImageViewHolder extends RecyclerView.ViewHolder {

        //Declaration
        LinearLayout cardLayout;
        ImageView picture;
        ImageView selectedIcon;
        TextView nameText;
        TextView sizeText;

        //Constructor
        ImageViewHolder(View itemView) {
            super(itemView);

            cardLayout = itemView.findViewById(R.id.llCard);

            picture = itemView.findViewById(R.id.ivPicture);

            selectedIcon = itemView.findViewById(R.id.ivSelected);

            nameText = itemView.findViewById(R.id.tvName);

            sizeText = itemView.findViewById(R.id.tvSize);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadImagesTask extends AsyncTask<Void, Void, ArrayList<ImageFile>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Set before the list is cleared so a refresh during the scan is ignored.
            loading = true;

            if (progressBar != null) {
                progressBar.setIndeterminate(true);
            }

            if (items != null) {
                // Clearing the bound list in place empties the rows at once while the scan runs.
                items.clear();
            }

            notifyDataSetChanged();
        }

        @Override
        protected ArrayList<ImageFile> doInBackground(Void... v) {
            return MediaScanner.searchLowResImages();
        }

        @Override
        protected void onPostExecute(ArrayList<ImageFile> images) {
            super.onPostExecute(images);

            // The scan's list becomes the bound list.
            items = images;

            notifyDataSetChanged();

            loading = false;

            if (progressBar != null) {
                progressBar.setIndeterminate(false);
            }

            // An empty result hides the action bar and the content and shows the no-items view;
            // otherwise the reverse.
            if (actionLayout != null) {
                if (items.size() <= 0) {
                    actionLayout.setVisibility(View.GONE);
                } else {
                    actionLayout.setVisibility(View.VISIBLE);
                }
            }

            if (noItemsLayout != null) {
                if (items.size() <= 0) {
                    noItemsLayout.setVisibility(View.VISIBLE);
                } else {
                    noItemsLayout.setVisibility(View.GONE);
                }
            }

            if (contentLayout != null) {
                if (items.size() <= 0) {
                    contentLayout.setVisibility(View.GONE);
                } else {
                    contentLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class DeleteImagesTask extends AsyncTask<Void, Void, Void> {

        private ArrayList<String> paths;
        /**
         * Set on the worker thread when any file could not be deleted and read in onPostExecute on
         * the main thread, where AsyncTask makes the value visible.
         */
        private boolean failed;

        DeleteImagesTask(ArrayList<String> paths) {
            this.paths = paths;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressBar != null) {
                progressBar.setIndeterminate(true);
            }
        }

        @Override
        protected Void doInBackground(Void... v) {
            // Every path is tried even after a failure, so one undeletable file does not stop the
            // rest.
            for (int i = 0; i < paths.size(); i++) {
                if (!new File(paths.get(i)).delete()) {
                    failed = true;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            if (progressBar != null) {
                progressBar.setIndeterminate(false);
            }

            // deleteSelectedItems has already removed the rows, so these visibility checks see the
            // reduced list.
            if (noItemsLayout != null) {
                if (items.size() <= 0) {
                    noItemsLayout.setVisibility(View.VISIBLE);
                } else {
                    noItemsLayout.setVisibility(View.GONE);
                }
            }

            if (contentLayout != null) {
                if (items.size() <= 0) {
                    contentLayout.setVisibility(View.GONE);
                } else {
                    contentLayout.setVisibility(View.VISIBLE);
                }
            }

            // Images that could not be deleted are listed again by a new scan.
            if (failed) {
                refreshData();
            }
        }
    }
}
