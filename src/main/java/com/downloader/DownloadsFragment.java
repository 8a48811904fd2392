/*
 * Shows the download tasks held by the shared DownloadManager in a list, with an empty view when
 * there are none, and runs a multi-select action mode for deleting them. onCreateView finds the
 * views first and then calls setupAdapter, which needs emptyView and recyclerView already set. The
 * manager owns the selection. A long press or the edit item starts action mode, onCreateActionMode
 * resets the selection and captures the two menu items, and updateMenuState reads the manager's
 * counts to set their state. The options menu pauses or resumes all tasks, and resuming can be
 * blocked by the wifi-only setting.
 */
package com.downloader;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import downloader.smalltool.com.downloader.MainActivity;
import downloader.smalltool.com.downloader.R;

public class DownloadsFragment extends BaseFragment implements ActionMode.Callback{
    private RecyclerView recyclerView;
    private LinearLayout rootView;
    /**
     * Non-null only while action mode is open. updateMenuState treats it as the sign that
     * deleteItem and selectAllItem are valid.
     */
    private Menu menu;
    private DownloadTaskAdapter adapter;
    private DownloadManager downloadManager;
    private View emptyView;
    /**
     * Set when action mode starts and cleared in onDestroyActionMode. The drawer handler finishes
     * the mode only when this is non-null.
     */
    private ActionMode actionMode;
    private MenuItem deleteItem;
    private MenuItem  selectAllItem;

    private void initViews(View view) {
        rootView = (LinearLayout) view;
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        emptyView = view.findViewById(R.id.tv_empty);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    /**
     * Gets the shared DownloadManager and registers a refresh listener that switches the empty
     * view and redraws every row. It then sets the starting empty state, builds the adapter from
     * the same manager and hooks up long-press and selection callbacks.
     */
    private void setupAdapter() {
        downloadManager = DownloadManager.getInstance(getActivity());
        downloadManager.addRefreshListener(new DownloadManager.RefreshListener() {
            @Override
            public void onRefresh() {
                if (downloadManager.getTaskCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }else {
                    emptyView.setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();
            }
        });
        // Same check as the refresh listener, run once so the screen is right before any refresh
        // arrives.
        if (downloadManager.getTaskCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }else {
            emptyView.setVisibility(View.GONE);
        }
        adapter = new DownloadTaskAdapter(getActivity(),downloadManager);
        recyclerView.setAdapter(adapter);
        adapter.setTaskListener(new DownloadTaskAdapter.TaskListener() {
            @Override
            public void onTaskLongClick(String identification) {
                // Starting action mode runs onCreateActionMode, which resets the selection. The
                // long-pressed task must therefore be selected after this call, or it would be
                // cleared at once.
                actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(DownloadsFragment.this);
                downloadManager.select(identification);
                // One task is now selected, so this enables delete and sets the select-all title.
                updateMenuState();
            }

            @Override
            public void onSelectionChanged(boolean selected) {
                updateMenuState();
            }
        });
        loadAd();
    }

    /**
     * Does nothing outside action mode, when menu is null. With at least one selection, delete is
     * enabled, and the first item reads deselect-all when every task is selected and select-all
     * otherwise. With none, delete is disabled and the title returns to select-all. Example: 3
     * tasks with 3 selected gives enabled delete and deselect-all; 3 tasks with 0 selected gives
     * disabled delete and select-all.
     */
    private void updateMenuState() {
        if (this.menu != null) {
            if (downloadManager.getSelectedCount() > 0) {
                deleteItem.setEnabled(true);
                if (downloadManager.isAllSelected()) {
                    selectAllItem.setTitle(R.string.action_deselect_all);
                }else {
                    selectAllItem.setTitle(R.string.action_seletct_all);
                }
            }else {
                deleteItem.setEnabled(false);
                selectAllItem.setTitle(R.string.action_seletct_all);
            }
        }
    }

    /**
     * Shows a banner inside the root layout through the shared AdManager. The same placement
     * string is logged again in onDestroy.
     */
    private void loadAd() {
        AdManager adManager = AdManager.getInstance(getActivity());
        String placementID = "YOUR_TASK_PLACEMENT_ID";
        adManager.showBanner(rootView, placementID, 0);
    }

    /**
     * Select-all toggles the manager's selection and redraws all rows before the titles are
     * updated. Delete first asks for confirmation; only OK deletes the selection, refreshes menu
     * state and records an analytics event. Returns true for any item, so every click counts as
     * handled.
     */
    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.action_selected_all) {
            downloadManager.toggleSelectAll();
            adapter.notifyDataSetChanged();
            updateMenuState();
        }else if (itemId == R.id.action_delecte){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.delete_sure)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            downloadManager.deleteSelected();
                            updateMenuState();
                            Analytics.getInstance().trackEvent("任务","编辑删除","", 1L);
                        }
                    }).show();
        }
        return true;
    }

    /**
     * Inflates the action menu and takes item 0 as select-all and item 1 as delete, so that menu
     * resource must keep this order. The selection is reset and delete starts disabled until
     * updateMenuState enables it.
     */
    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        this.menu = menu;
        actionMode.getMenuInflater().inflate(R.menu.action_mode_task,menu);
        adapter.setSelectionMode(true);
        downloadManager.resetSelection();
        selectAllItem = menu.getItem(0);
        deleteItem = menu.getItem(1);
        deleteItem.setEnabled(false);
        return true;
    }

    /**
     * initViews must run before setupAdapter, because setupAdapter reads emptyView and
     * recyclerView.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_downloads,container,false);
        initViews(view);
        setupAdapter();
        return view;
    }

    /**
     * Calls release on the shared DownloadManager, then logs an event for this screen's placement
     * string through AdManager before the base class runs.
     */
    @Override
    public void onDestroy() {
        downloadManager.release();
        AdManager adManager = AdManager.getInstance(getActivity());
        String placementID = "YOUR_TASK_PLACEMENT_ID";
        adManager.logEvent(placementID);
        super.onDestroy();
    }

    /**
     * Undoes onCreateActionMode. It nulls the menu references so updateMenuState goes idle, turns
     * off the adapter's selection mode, clears the manager's selection and forgets the mode.
     */
    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        this.menu = null;
        deleteItem = null;
        selectAllItem = null;
        adapter.setSelectionMode(false);
        downloadManager.clearSelection();
        this.actionMode = null;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Simulate a small upward nested scroll on the list
        recyclerView.startNestedScroll(View.SCROLL_AXIS_VERTICAL);
        // A dy of -100 px is offered to nested-scrolling parents as pre-scroll toward the top, and
        // the stop call ends that pass.
        recyclerView.dispatchNestedPreScroll(0,-100,null,null);
        recyclerView.stopNestedScroll();
    }

    /**
     * Closes an open action mode as soon as the drawer is dragged or settling. Finishing it leads
     * to onDestroyActionMode, which clears the selection.
     */
    @Override
    public void onDrawerStateChanged(int newState) {
        if (actionMode != null && (newState == DrawerLayout.STATE_DRAGGING || newState == DrawerLayout.STATE_SETTLING)) {
            actionMode.finish();
        }
    }

    /**
     * Pause-all goes straight to the manager. Download-all resumes every task unless wifi-only is
     * on and getNetworkType returns 2 or 3; in that case a dialog offers to open MainActivity's
     * settings instead. Edit starts action mode only when at least one task exists. Returns true
     * for any item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.action_pause_all) {
            downloadManager.pauseAll();
        }else if (itemId == R.id.action_download_all) {
            // 检查当前是否wifionly
            int type = CommonUtils.getNetworkType(getActivity());
            if (downloadManager.isWifiOnly() && (type == 2 || type == 3)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.to_setting_wifi)
                        .setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ((MainActivity) getActivity()).showSettings();
                            }
                        })
                        .setNegativeButton(R.string.got_it, null)
                        .show();
            }else {
                downloadManager.resumeAll();
            }
        }else if (itemId == R.id.action_edit) {
            if (downloadManager.getTaskCount() > 0) {
                actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(this);
            }
        }
        return true;
    }

    /**
     * Returns false because the menu built in onCreateActionMode is not changed here.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return false;
    }

    /**
     * Clears the existing menu and inflates this screen's task menu each time the options menu is
     * prepared.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.task,menu);
    }
}
