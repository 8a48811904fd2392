/*
 * Renders the download entries of a DownloadManager as RecyclerView rows and turns taps into task
 * or selection changes. Each bind writes the name, the sizes and a state-dependent label and icon.
 * A connecting entry also gets a progress delegate that keeps updating the same row for as long as
 * the row still shows that entry. In selection mode, taps select or deselect by task
 * identification and report to the TaskListener; otherwise taps pass the entry to toggleTask and
 * long presses report it. Attaching or detaching a row switches forwarding on that entry's
 * progress object.
 */
package com.downloader;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import downloader.smalltool.com.downloader.MainActivity;
import downloader.smalltool.com.downloader.R;
import downloader.smalltool.com.downloader.weight.RoundProgressBar;

import java.io.File;

public class DownloadTaskAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    /**
     * Holds both the row data and the selection state; rows are looked up by position on every
     * bind and attach.
     */
    private DownloadManager taskList;
    private Activity activity;
    private String speedFormat;
    private String progressFormat;
    private TaskListener taskListener;
    /**
     * Read at bind time and at click time; changed only through setSelectionMode, which rebinds
     * every row.
     */
    private boolean selectionMode;


    public DownloadTaskAdapter(Activity activity, DownloadManager taskList) {
        this.taskList = taskList;
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.speedFormat = activity.getResources().getString(R.string.speed_format);
        this.progressFormat = activity.getResources().getString(R.string.progress_format);
    }

    public TaskViewHolder createTaskHolder(ViewGroup parent, int viewType) {
        return new TaskViewHolder(inflater.inflate(R.layout.item_download_task, parent, false));
    }

    public void setTaskListener(TaskListener taskListener) {
        this.taskListener = taskListener;
    }

    @Override
    public int getItemCount() {
        return taskList.getTaskCount();
    }

    public void bindTaskHolder(final TaskViewHolder holder, int position) {
        final DownloadManager.TaskEntry entry = taskList.getEntryAt(position);
        // The name is the task title and type joined by a dot, e.g. "clip" and "mp4" give
        // "clip.mp4".
        holder.nameText.setText(entry.getTask().getTitle() + "." + entry.getTask().getType());
        holder.progressText.setText(String.format(progressFormat,
                Formatter.formatFileSize(activity, entry.getTask().getProgressSize()),
                Formatter.formatFileSize(activity, entry.getTask().getTotalSize().intValue())));

        int state = entry.getTask().getState();

        // Stored before the delegate is attached, because the delegate compares it with its own
        // entry to tell whether this recycled holder now shows another row.
        holder.entry = entry;
        // State 1 shows a connecting label until the first progress call, along with a pause icon
        // and the progress bar.
        if (1 == state) {
            holder.speedText.setText(R.string.connecting_the_network);
            // The listener holds this holder, and writes into it only while the holder still
            // shows this entry.
            entry.progress.setDelegate(new FileDownloader.DownloadListener() {

                @Override
                public void onStart(String url, int total, int progress) {
                    onProgress(url, total, progress);
                }

                @Override
                public void onFinish(String url, File file) {

                }

                @Override
                public void onError(String url, String error) {

                }

                @Override
                public void onProgress(String url, int total, int progress) {
                    if (holder.entry != entry) {
                        return;
                    }
                    String progressSize = Formatter.formatFileSize(activity, progress);
                    holder.progressText.setText(String.format(progressFormat, progressSize,
                            Formatter.formatFileSize(activity, total)));
                    holder.speedText.setText(String.format(speedFormat,
                            Formatter.formatFileSize(activity, entry.progress.getSpeed())));
                    // Float division means a zero total does not throw; 512 of 2048 bytes gives 25
                    // percent.
                    holder.progressBar.setProgress((int) ((progress + 0.0f) / total * 100));
                }
            });
            holder.stateIcon.setImageResource(R.drawable.app_item_download_action_pause_image);
            holder.progressBar.setVisibility(View.VISIBLE);
        } else if (0 == state) {
            holder.speedText.setText(R.string.waiting);
            holder.stateIcon.setImageResource(R.drawable.app_item_download_action_pause_image);
            holder.progressBar.setVisibility(View.INVISIBLE);
        } else if (2 == state) {
            holder.speedText.setText("");
            holder.stateIcon.setImageResource(R.drawable.app_item_download_action_continue_image);
            holder.progressBar.setVisibility(View.INVISIBLE);
        } else if (4 == state) {
            holder.speedText.setText(R.string.failure);
            holder.stateIcon.setImageResource(R.drawable.app_item_download_action_continue_image);
            holder.progressBar.setVisibility(View.INVISIBLE);
        }

        // Rows count as selected only in selection mode, so leaving that mode clears every
        // highlight on the next rebind.
        if (selectionMode && taskList.isSelected(entry.getTask().getIdentification())) {
            holder.itemView.setSelected(true);
        } else {
            holder.itemView.setSelected(false);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionMode) {
                    // The view's current selected flag decides the toggle; the listener receives
                    // the new value, which is true when the row was just selected.
                    boolean selected = v.isSelected();
                    if (selected) {
                        v.setSelected(false);
                        taskList.deselect(entry.getTask().getIdentification());
                    } else {
                        v.setSelected(true);
                        taskList.select(entry.getTask().getIdentification());
                    }

                    if (taskListener != null) {
                        taskListener.onSelectionChanged(!selected);
                    }
                } else {
                    // The warning below is shown only for an entry in state 2, the one drawn with
                    // a continue icon, and only when the manager is set to Wi-Fi only.
                    int networkType = CommonUtils.getNetworkType(activity);
                    // Network types 2 and 3 are not Wi-Fi; point the user to the settings
                    if (entry.getTask().getState() == 2 && taskList.isWifiOnly()
                            && (networkType == 2 || networkType == 3)) {
                        // The settings button casts the activity to MainActivity, so this adapter
                        // must be built with one.
                        new AlertDialog.Builder(activity).setMessage(R.string.to_setting_wifi)
                                .setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((MainActivity) activity).showSettings();
                                    }
                                }).setNegativeButton(R.string.got_it, null).show();
                    }

                    // Runs whether or not the warning was shown, so the dialog informs the user
                    // but does not block the toggle.
                    taskList.toggleTask(entry);

                }
            }
        });

        if (selectionMode) {
            holder.selectIcon.setVisibility(View.VISIBLE);
            // The long-press handler is removed in selection mode, so only the tap toggle applies
            // there.
            holder.itemView.setOnLongClickListener(null);
        } else {
            holder.selectIcon.setVisibility(View.GONE);
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The long press is consumed only when a listener exists; otherwise the event
                    // is passed on.
                    boolean handled = false;
                    if (taskListener != null) {
                        handled = true;
                        taskListener.onTaskLongClick(entry.getTask().getIdentification());
                    }
                    return handled;
                }
            });
        }
    }

    /**
     * notifyDataSetChanged rebinds every row, so the select icon, the highlight and the click
     * behavior all switch to the new mode.
     */
    public void setSelectionMode(boolean value) {
        selectionMode = value;
        notifyDataSetChanged();
    }

    /**
     * getAdapterPosition is negative while the holder has no current position, such as during
     * pending updates, so such holders are skipped. The super call reaches RecyclerView.Adapter's
     * own method, not the override below, so it does not loop.
     */
    public void onHolderAttached(TaskViewHolder holder) {
        int holderPosition = holder.getAdapterPosition();
        if (holderPosition >= 0) {
            taskList.getEntryAt(holderPosition).progress.setForwarding(true);
        }
        super.onViewAttachedToWindow(holder);
    }

    /**
     * Mirrors onHolderAttached: turns forwarding off for the entry at the holder's position, if
     * the holder still has one.
     */
    public void onHolderDetached(TaskViewHolder holder) {
        int holderPosition = holder.getAdapterPosition();
        if (holderPosition >= 0) {
            taskList.getEntryAt(holderPosition).progress.setForwarding(false);
        }
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindTaskHolder((TaskViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTaskHolder(parent, viewType);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        onHolderAttached((TaskViewHolder) holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        onHolderDetached((TaskViewHolder) holder);
    }

    class TaskViewHolder extends RecyclerView.ViewHolder {
        View selectIcon;
        TextView nameText;
        TextView speedText;
        TextView progressText;
        RoundProgressBar progressBar;
        ImageView stateIcon;
        RelativeLayout stateLayout;
        /**
         * The entry last bound to this holder; progress delegates check it before writing, so an
         * earlier entry's download does not overwrite a recycled row.
         */
        DownloadManager.TaskEntry entry;

        TaskViewHolder(View itemView) {
            super(itemView);
            this.selectIcon = itemView.findViewById(R.id.ic_selecte);
            this.nameText = (TextView) itemView.findViewById(R.id.tv_name);
            this.speedText = (TextView) itemView.findViewById(R.id.tv_speed);
            this.progressText = (TextView) itemView.findViewById(R.id.tv_progress);
            this.stateLayout = (RelativeLayout) itemView.findViewById(R.id.rl_state);
            this.progressBar = (RoundProgressBar) stateLayout.findViewById(R.id.progressbar);
            this.stateIcon = (ImageView) stateLayout.findViewById(R.id.iv_state);
        }
    }

    public interface TaskListener {
        void onSelectionChanged(boolean selected);

        /**
         * Called with the task identification on a long press outside selection mode.
         */
        void onTaskLongClick(String identification);
    }
}
