/*
 * Lists the videos found by MediaScanner.searchLowResVideos in a RecyclerView, lets the user
 * toggle each card's selection, and deletes the selected files. The constructor starts
 * LoadVideosTask, which clears the list, scans off the main thread, then swaps in the result and
 * shows either the content or the empty view. Selection lives in each VideoFile; every toggle
 * recolors the selection bar red or grey and syncs the select-all checkbox. deleteSelectedItems
 * drops the selected entries from the list at once while DeleteFilesTask deletes the files in the
 * background, rescanning if any deletion failed.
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
import com.bumptech.glide.request.RequestOptions;
import com.obriria.coolercpu.R;

import objects.VideoFile;

import app.scan.ColorUtils;
import app.scan.MediaScanner;

import java.io.File;
import java.util.ArrayList;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {

    private Activity activity;
    private ArrayList<VideoFile> videos;
    /**
     * True from a scan's onPreExecute until its onPostExecute; while it is true, refreshData does
     * nothing.
     */
    private boolean loading;
    /**
     * Views owned by the hosting screen; any of them may be null and each is checked before use.
     */
    private LinearLayout selectionBar;
    private LinearLayout emptyView;
    private LinearLayout contentView;
    private ProgressBar progressBar;
    private CheckBox selectAllBox;

    public VideoAdapter(Activity activity, LinearLayout selectionBar, ProgressBar progressBar,
                        LinearLayout emptyView, CheckBox selectAllBox, LinearLayout contentView) {
        this.activity = activity;
        this.progressBar = progressBar;
        this.selectionBar = selectionBar;
        this.selectAllBox = selectAllBox;
        this.emptyView = emptyView;
        this.contentView = contentView;
        loading = false;
        videos = new ArrayList<>();
        // Called here, so the list starts empty and fills in when the first scan finishes.
        refreshData();
    }

    static class VideoViewHolder extends RecyclerView.ViewHolder {
        LinearLayout cardLayout;
        ImageView pictureView;
        ImageView selectedIcon;
        TextView nameText, sizeText;

        VideoViewHolder(View itemView) {
            super(itemView);
            cardLayout = itemView.findViewById(R.id.llCard);
            pictureView = itemView.findViewById(R.id.ivPicture);
            selectedIcon = itemView.findViewById(R.id.ivSelected);
            nameText = itemView.findViewById(R.id.tvName);
            sizeText = itemView.findViewById(R.id.tvSize);
        }
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_recycler_view_image, parent, false);
        return new VideoViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final VideoViewHolder holder, int position) {

        // Returns without binding when there is no activity to load into or no list to read from.
        if (activity == null || videos == null) return;

        final VideoFile video = videos.get(position);

        if (video != null) {
            // A selected item shows ic_selected in place of the default ic_image.
            if (video.isSelected()) {
                holder.selectedIcon.setImageResource(R.mipmap.ic_selected);
            } else {
                holder.selectedIcon.setImageResource(R.mipmap.ic_image);
            }
            // Glide decodes the thumbnail from the local video file, center-cropped and faded in.
            Glide.with(activity).load(new File(video.getVideoPath())).apply(RequestOptions.centerCropTransform()).transition(withCrossFade()).into(holder.pictureView);
            holder.nameText.setText(video.getVideoName());
            holder.sizeText.setText(video.getVideoSize());
            holder.cardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A holder that is no longer tied to an item has no position, so the click is
                    // ignored.
                    if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        // Flips the item's selection and its icon to match.
                        if (video.isSelected()) {
                            videos.get(holder.getAdapterPosition()).setSelected(false);
                            holder.selectedIcon.setImageResource(R.mipmap.ic_image);
                        } else {
                            videos.get(holder.getAdapterPosition()).setSelected(true);
                            holder.selectedIcon.setImageResource(R.mipmap.ic_selected);
                        }
                        if (selectionBar != null) {
                            // The bar is red while at least one item is selected and grey when
                            // none is.
                            if (anyItemSelected()) {
                                selectionBar.setBackgroundColor(ColorUtils.getColor(activity, R.color.red));
                            } else {
                                selectionBar.setBackgroundColor(ColorUtils.getColor(activity, R.color.grey));
                            }
                        }
                        if (selectAllBox != null) {
                            // The select-all box is checked only when every item is selected.
                            if (isAllSelected()) {
                                selectAllBox.setChecked(true);
                            } else {
                                selectAllBox.setChecked(false);
                            }
                        }
                        // Rebinds every row so all cards reflect the current selection.
                        notifyDataSetChanged();
                    }
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        // Null-safe because the list object is replaced by each scan result.
        return (videos == null) ? 0 : videos.size();
    }

    public void refreshData() {
        // onPreExecute runs synchronously inside executeOnExecutor and sets loading, so a second
        // call made right after this one is ignored until the scan posts its result; the
        // thread-pool executor keeps the scan from queuing behind other tasks on the serial
        // executor.
        if (!loading) {
            new LoadVideosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Stops at the first selected item; an empty list gives false.
     */
    public boolean anyItemSelected() {
        boolean found = false;
        for (int i = 0; i < getItemCount() && !found; i++) {
            found = videos.get(i).isSelected();
        }
        return found;
    }

    public void selectAll() {
        for (int i = 0; i < getItemCount(); i++) {
            videos.get(i).setSelected(true);
        }
        notifyDataSetChanged();
    }

    public void deselectAll() {
        for (int i = 0; i < getItemCount(); i++) {
            videos.get(i).setSelected(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Stops at the first unselected item; an empty list counts as all selected, since the loop
     * never runs.
     */
    private boolean isAllSelected() {
        boolean allSelected = true;
        for (int i = 0; i < getItemCount() && allSelected; i++) {
            allSelected = videos.get(i).isSelected();
        }
        return allSelected;
    }

    public void deleteSelectedItems() {
        // Paths are collected before any entry is removed, so the background task works from its
        // own list and is unaffected by the removals below.
        ArrayList<String> filePaths = new ArrayList<>();
        for (int i = 0; i < getItemCount(); i++) {
            if (videos.get(i).isSelected()) {
                filePaths.add(videos.get(i).getVideoPath());
            }
        }
        // Files are deleted in the background while the list is updated right away below.
        new DeleteFilesTask(filePaths).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        if (selectAllBox != null) {
            selectAllBox.setChecked(false);
        }

        // Walks from the end so that removing an entry does not shift the indices still to be
        // visited: with items 1 and 3 selected out of 5, index 3 is removed first and index 1
        // still points at the same item.
        for (int i = getItemCount() - 1; i >= 0; i--) {
            if (videos.get(i).isSelected()) {
                videos.remove(videos.get(i));
                notifyItemRemoved(i);
            }
        }
        // The remaining items are already unselected; this call rebinds every row afterwards.
        deselectAll();
        if (selectionBar != null) {
            selectionBar.setBackgroundColor(ColorUtils.getColor(activity, R.color.grey));
        }
        // The selection bar is hidden once the last video has been removed.
        if (selectionBar != null && videos.size() <= 0) {
            selectionBar.setVisibility(View.GONE);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadVideosTask extends AsyncTask<Void, Void, ArrayList<VideoFile>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set first, so that refreshData calls made while this scan runs are ignored.
            loading = true;
            if (progressBar != null) {
                progressBar.setIndeterminate(true);
            }
            if (videos != null) {
                // Clearing and notifying removes the old rows while the scan is running.
                videos.clear();
            }
            notifyDataSetChanged();
        }

        @Override
        protected ArrayList<VideoFile> doInBackground(Void... voids) {
            // Runs on a worker thread; the result is applied on the main thread in onPostExecute.
            return MediaScanner.searchLowResVideos();
        }

        @Override
        protected void onPostExecute(ArrayList<VideoFile> videoFiles) {
            super.onPostExecute(videoFiles);
            // The scan result replaces the list object itself, so every later read uses the new
            // list.
            videos = videoFiles;
            notifyDataSetChanged();
            loading = false;
            if (progressBar != null) {
                progressBar.setIndeterminate(false);
            }
            if (selectionBar != null) {
                // Each view's visibility depends only on whether the scan found any videos.
                if (videos.size() <= 0) {
                    selectionBar.setVisibility(View.GONE);
                } else {
                    selectionBar.setVisibility(View.VISIBLE);
                }
            }
            if (emptyView != null) {
                if (videos.size() <= 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
            if (contentView != null) {
                if (videos.size() <= 0) {
                    contentView.setVisibility(View.GONE);
                } else {
                    contentView.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    @SuppressLint("StaticFieldLeak")
    private class DeleteFilesTask extends AsyncTask<Void, Void, Void> {

        private ArrayList<String> filePaths;
        /**
         * Set when any File.delete call returns false; the remaining paths are still attempted.
         */
        private boolean failed;

        DeleteFilesTask(ArrayList<String> filePaths) {
            this.filePaths = filePaths;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressBar != null) {
                progressBar.setIndeterminate(true);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (int i = 0; i < filePaths.size(); i++) {
                File file = new File(filePaths.get(i));
                // File.delete reports failure by returning false rather than by throwing.
                if (!file.delete()) {
                    failed = true;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (progressBar != null) {
                progressBar.setIndeterminate(false);
            }
            // The empty and content views are recomputed because the deletion may have emptied the
            // list.
            if (emptyView != null) {
                if (videos.size() <= 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
            if (contentView != null) {
                if (videos.size() <= 0) {
                    contentView.setVisibility(View.GONE);
                } else {
                    contentView.setVisibility(View.VISIBLE);
                }
            }
            // Videos that could not be deleted are listed again by a new scan.
            if (failed) {
                refreshData();
            }
        }

    }

}
