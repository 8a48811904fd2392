/*
 * Lists the downloaded files of a DownloadTaskManager as RecyclerView rows with a name, a size and
 * a thumbnail, and routes row actions back to that manager. A row's more button opens a share,
 * rename and delete menu, and each choice is logged through Analytics. In selection mode, a tap
 * adds the file to the manager's selection or removes it, and the change is reported to the
 * FileListener. Otherwise a tap calls AdManager.setVisible(false) and hands the file to
 * CommonUtils.playVideo, and a long press reports the file.
 */
package com.downloader;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import downloader.smalltool.com.downloader.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FileAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private DownloadTaskManager fileList;
    private Activity activity;
    /**
     * One loader serves the adapter's whole lifetime and is shared by every bound row.
     */
    private ThumbnailLoader imageLoader;
    private FileListener listener;
    private boolean selectionMode;


    public FileAdapter(Activity activity, DownloadTaskManager fileList) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.fileList = fileList;
        this.imageLoader = new ThumbnailLoader();
    }

    public FileViewHolder createFileHolder(ViewGroup parent, int viewType) {
        return new FileViewHolder(inflater.inflate(R.layout.item_file, parent, false));
    }

    @Override
    public int getItemCount() {
        return fileList.getCount();
    }

    public void bindFileHolder(final FileViewHolder holder, int position) {
        final DownloadTaskManager.TaskItem item = fileList.getTask(position);
        // The shown name is the item's name, a dot and the task type; the rename dialog edits only
        // the part before the dot.
        holder.nameText.setText(item.getName() + "." + item.getTask().getType());
        // Sort mode 0 shows the modified time as a date in the default locale format, then a tab,
        // then the size; any other mode shows only the size.
        if(fileList.getSortMode() == 0) {
            holder.sizeText.setText(SimpleDateFormat.getDateInstance().format(
                    new Date(item.getModified())));
            holder.sizeText.append("\t"+
                    Formatter.formatFileSize(activity, item.getSize()));
        }else {
            holder.sizeText.setText(Formatter.formatFileSize(activity, item.getSize()));
        }

        // Called on every bind, so a recycled row requests the thumbnail for its new file, with
        // the launcher icon resource as the last argument.
        imageLoader.load(holder.thumbnail, item.getFile().getAbsolutePath(), item.getTask().getTemp(), R.mipmap.ic_launcher);
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs that the menu was opened; each menu choice is logged separately below.
                Analytics.getInstance().trackEvent("文件", "点击更多", "", 1L);
                PopupMenu itemPopupMenu = new PopupMenu(activity, v);
                itemPopupMenu.inflate(R.menu.item_file);
                itemPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // The label stays empty for a menu id not handled below, yet the event is
                        // still sent.
                        String label = "";
                        int itemID = menuItem.getItemId();
                        if (itemID == R.id.action_share) {
                            label = "share";
                            CommonUtils.shareFile(activity, item.getFile());
                        } else if (itemID == R.id.action_rename) {
                            final EditText editText = new EditText(activity);
                            // The field is capped at 256 characters and starts with the whole
                            // current name selected, so typing replaces it.
                            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});
                            editText.setText(item.getName());
                            editText.setSelection(0, item.getName().length());
                            // Posted before show() on the calling thread's looper, so focus and
                            // the keyboard are requested 200 ms later, after the dialog below has
                            // been built and shown.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    editText.requestFocus();
                                    CommonUtils.showKeyboard(activity, editText);
                                }
                            }, 200);

                            new AlertDialog.Builder(activity).setView(editText, 20, 20, 20, 20)
                                    .setTitle(R.string.new_name).setNegativeButton(android.R.string.cancel, null)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // On success, only this row's name text is updated in
                                            // place, with the type added back; on failure a toast
                                            // appears and the row is unchanged.
                                            if (fileList.renameTask(editText.getText().toString(), item)) {
                                                holder.nameText.setText(editText.getText().toString() + "." + item.getTask().getType());
                                            } else {
                                                CommonUtils.showToast(R.string.rename_fial);
                                            }
                                        }
                                    }).show();
                            // Rename and delete are logged when their dialog opens, not when the
                            // user confirms.
                            label = "rename";
                        } else if (itemID == R.id.action_delecte) {
                            label = "delete";
                            new AlertDialog.Builder(activity).setTitle(R.string.delete_sure)
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            fileList.deleteTask(item);
                                        }
                                    }).show();
                        }
                        Analytics.getInstance().trackEvent("文件", "点击文件", label, 1L);
                        return true;
                    }
                });
                itemPopupMenu.show();
            }
        });

        // Highlights come from the manager's selection only in selection mode, so leaving that
        // mode clears them on the next rebind.
        if (selectionMode && fileList.isSelected(item)) {
            holder.itemView.setSelected(true);
        } else {
            holder.itemView.setSelected(false);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionMode) {
                    // The row's current selected flag decides between adding and removing; the
                    // listener gets the new state.
                    boolean selected = v.isSelected();
                    if (selected) {
                        v.setSelected(false);
                        fileList.removeSelected(item);
                    } else {
                        v.setSelected(true);
                        fileList.addSelected(item);
                    }
                    if (listener != null) {
                        listener.onSelectionChanged(!selected);
                    }
                } else {
                    // The ad manager is set invisible before playback; the task's stored play
                    // progress is passed along with the path and the name.
                    AdManager.getInstance(activity).setVisible(false);
                    CommonUtils.playVideo(activity, item.getFile().getAbsolutePath(), item.getName(), item.getTask().getPlayProgress());
                    Analytics.getInstance().trackEvent("文件", "点击文件", "", 1L);
                }
            }
        });

        if (selectionMode) {
            holder.selectIcon.setVisibility(View.VISIBLE);
            holder.itemView.setOnLongClickListener(null);
        } else {
            holder.selectIcon.setVisibility(View.GONE);
            // The long press is consumed only when a listener exists; in selection mode the
            // handler is removed, so only the tap toggle applies.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    boolean handled = false;
                    if (listener != null) {
                        handled = true;
                        listener.onFileLongClick(item);
                    }
                    return handled;
                }
            });
        }
    }

    public void setListener(FileAdapter.FileListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike FavoritesAdapter, this always rebinds every row, even when the value is unchanged.
     */
    public void setSelectionMode(boolean value) {
        this.selectionMode = value;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFileHolder((FileViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFileHolder(parent, viewType);
    }

    class FileViewHolder extends RecyclerView.ViewHolder {
        View selectIcon;
        View moreButton;
        TextView nameText;
        TextView sizeText;
        ImageView thumbnail;

        FileViewHolder(View itemView) {
            super(itemView);
            this.moreButton = itemView.findViewById(R.id.ic_more);
            this.selectIcon = itemView.findViewById(R.id.ic_selecte);
            this.nameText = (TextView) itemView.findViewById(R.id.tv_name);
            this.sizeText = (TextView) itemView.findViewById(R.id.tv_size);
            this.thumbnail = (ImageView) itemView.findViewById(R.id.ic_fram);
        }
    }

    public interface FileListener {
        void onSelectionChanged(boolean selected);

        /**
         * Receives the bound item on a long press outside selection mode.
         */
        void onFileLongClick(DownloadTaskManager.TaskItem fileItem);
    }
}
