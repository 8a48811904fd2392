/*
 * Lists the files tracked by the shared DownloadTaskManager, shows external storage use, and
 * supports text search, sorting and multi-select delete. onCreateView finds views, some of them
 * taken from MainActivity's search bar and toolbar, then wires up search, then builds the adapter.
 * The manager owns the list, filter, sort order and selection; this fragment calls into it and
 * redraws the adapter after each change. Search hides the toolbar, shows the search bar and puts
 * the manager into filter mode. The back key, the back icon and hiding the fragment each leave
 * filter mode. Action mode follows the same selection rules as the downloads screen.
 */
package com.downloader;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import downloader.smalltool.com.downloader.MainActivity;
import downloader.smalltool.com.downloader.R;

import java.io.File;

public class FilesFragment extends BaseFragment implements ActionMode.Callback,View.OnClickListener{
    private View emptyView;
    private ProgressBar storageProgress;
    private TextView storageText;
    private RecyclerView recyclerView;
    private MenuItem deleteItem;
    private MenuItem selectAllItem;
    /**
     * Non-null only while action mode is open; updateMenuState checks it before touching the menu
     * items.
     */
    private Menu menu;
    private ActionMode actionMode;
    private FileAdapter fileAdapter;
    private DownloadTaskManager fileManager;
    private View backButton;
    private View searchButton;
    private EditText searchInput;
    private View searchBar;
    private Toolbar toolbar;
    private LinearLayout rootView;
    /**
     * Holds the choice while the sort dialog is open. It reaches the manager only when OK is
     * pressed.
     */
    private int sortIndex;

    /**
     * Reads searchBar and toolbar from the host activity, so the host must be a MainActivity whose
     * searchFileView is already set. The back icon, search icon and input are looked up inside
     * that bar.
     */
    private void initViews(View view) {
        rootView = (LinearLayout) view;
        emptyView = view.findViewById(R.id.tv_empty);
        storageProgress = (ProgressBar) view.findViewById(R.id.progressbar_sd);
        storageText = (TextView) view.findViewById(R.id.tv_sd);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        searchBar = ((MainActivity)getActivity()).searchFileView;
        toolbar = ((MainActivity)getActivity()).getToolbar();
        backButton = searchBar.findViewById(R.id.ic_back);
        searchButton = searchBar.findViewById(R.id.ic_search);
        searchInput = ((EditText) searchBar.findViewById(R.id.et_search_file));
    }

    /**
     * The bar shows the used percentage, computed as 100 minus free times 100 over total with
     * integer division. Example: 25 GB free of 100 GB gives 100 - 25 = 75. The format string takes
     * the manager's file count first, then the free space formatted for display.
     */
    private void updateStorageInfo(String format,File file) {
        long available = file.getUsableSpace();
        long total = file.getTotalSpace();
        storageProgress.setProgress(100-(int)((available*100L)/total));
        String text = String.format(format,fileManager.getCount(), Formatter.formatFileSize(getActivity(), available));
        storageText.setText(text);
    }

    /**
     * Asks the manager to load and builds the adapter on it, then shows storage info at once. The
     * change listener updates the empty view and redraws the list on every change. Long press and
     * selection callbacks drive action mode.
     */
    private void setupAdapter() {
        fileManager = DownloadTaskManager.getInstance(getActivity());
        fileManager.requestLoad();
        fileAdapter = new FileAdapter(getActivity(),fileManager);
        recyclerView.setAdapter(fileAdapter);
        // Declared final so the delayed runnable in the change listener can reuse the same format
        // and directory.
        final String format = getResources().getString(R.string.sdcard_format);
        final File sdcard = Environment.getExternalStorageDirectory();
        updateStorageInfo(format,sdcard);
        fileManager.setListener(new DownloadTaskManager.TaskChangeListener() {
            @Override
            public void onChanged() {
                if (fileManager.getCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }else {
                    emptyView.setVisibility(View.GONE);
                }
                fileAdapter.notifyDataSetChanged();
                // Storage text is refreshed one second after a list change rather than at once. It
                // is skipped if the fragment has left its activity or the activity is finishing by
                // then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        updateStorageInfo(format,sdcard);
                    }
                },1000);
            }
        });
        fileAdapter.setListener(new FileAdapter.FileListener() {
            @Override
            public void onFileLongClick(DownloadTaskManager.TaskItem fileItem) {
                // Starting action mode resets the selection in onCreateActionMode, so the
                // long-pressed item must be added after this call.
                actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(FilesFragment.this);
                fileManager.addSelected(fileItem);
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
     * Both icons route to onClick. After each edit, the query is lowercased and passed to the
     * manager's filter, the list is redrawn and the empty view is updated. The setText call in
     * hideSearch also triggers this watcher.
     */
    private void setupSearch() {
        backButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        searchInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable editable) {
                        fileManager.filter(editable.toString().toLowerCase());
                        fileAdapter.notifyDataSetChanged();
                        if (fileManager.getCount() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        }else {
                            emptyView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }
                }
        );
    }

    /**
     * Records an analytics event, shows the search bar in place of the toolbar and switches the
     * manager into filter mode.
     */
    private void showSearch() {
        Analytics.getInstance().trackEvent("文件","点击搜索","", 1L);
        this.searchBar.setVisibility(View.VISIBLE);
        this.toolbar.setVisibility(View.GONE);
        fileManager.enterFilterMode();
    }

    /**
     * Reverses showSearch. It restores the toolbar, leaves filter mode, clears the query, hides
     * the keyboard and redraws the list.
     */
    private void hideSearch() {
        this.searchBar.setVisibility(View.GONE);
        this.toolbar.setVisibility(View.VISIBLE);
        fileManager.exitFilterMode();
        searchInput.setText("");
        CommonUtils.hideKeyboard(getActivity(),searchInput);
        fileAdapter.notifyDataSetChanged();
    }

    /**
     * Same rule as on the downloads screen, based on the file manager's selection counts. It is
     * skipped when no action mode menu exists.
     */
    private void updateMenuState() {
        if (menu != null) {
            if (fileManager.getSelectedCount()>0) {
                deleteItem.setEnabled(true);
                if (fileManager.isAllSelected()) {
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

    private void loadAd() {
        AdManager adManager = AdManager.getInstance(getActivity());
        String placementID = "YOUR_FILES_PLACEMENT_ID";
        adManager.showBanner(rootView,placementID,0);
    }

    /**
     * The return value of exitFilterMode decides the case. When it is true, the back press is
     * consumed and the search UI is hidden; otherwise the base class handles it.
     */
    @Override
    public boolean onBackPressed() {
        if (fileManager.exitFilterMode()) {
            hideSearch();
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Select-all toggles the selection and redraws all rows. Delete asks first; only OK deletes
     * the selected files and refreshes menu state. Returns true for any item.
     */
    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.action_selected_all) {
            fileManager.toggleSelectAll();
            fileAdapter.notifyDataSetChanged();
            updateMenuState();
        }else if (itemId == R.id.action_delecte) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.delete_sure)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fileManager.deleteSelected();
                            updateMenuState();
                        }
                    }).show();
        }
        return true;
    }

    /**
     * Only the back icon has an action, which closes search; any other id, the search icon
     * included, is ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                break;
            case R.id.ic_back:
                hideSearch();
                break;
        }
    }

    /**
     * Uses the same menu resource as the downloads screen, with item 0 as select-all and item 1 as
     * delete. The selection is reset and delete starts disabled.
     */
    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        this.menu = menu;
        actionMode.getMenuInflater().inflate(R.menu.action_mode_task,menu);
        fileAdapter.setSelectionMode(true);
        fileManager.resetSelection();
        selectAllItem = menu.getItem(0);
        deleteItem = menu.getItem(1);
        deleteItem.setEnabled(false);
        return true;
    }

    /**
     * initViews must come first, because setupSearch and setupAdapter both use the views it finds.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_files,container,false);
        initViews(view);
        setupSearch();
        setupAdapter();
        return view;
    }

    @Override
    public void onDestroy() {
        // Detaches the listener so the DownloadTaskManager instance no longer calls into this
        // fragment's views after destruction.
        fileManager.removeListener();
        AdManager adManager = AdManager.getInstance(getActivity());
        String placementID = "YOUR_FILES_PLACEMENT_ID";
        adManager.logEvent(placementID);
        super.onDestroy();
    }

    /**
     * Nulls the menu references so updateMenuState goes idle, turns off the adapter's selection
     * mode and clears the manager's selection.
     */
    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        this.menu = null;
        deleteItem = null;
        selectAllItem = null;
        fileAdapter.setSelectionMode(false);
        fileManager.clearSelection();
        this.actionMode = null;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Simulate a small upward nested scroll on the list
        recyclerView.startNestedScroll(View.SCROLL_AXIS_VERTICAL);
        recyclerView.dispatchNestedPreScroll(0,-100,null,null);
        recyclerView.stopNestedScroll();
    }

    /**
     * Ends an open action mode when the drawer starts moving; onDestroyActionMode then clears the
     * selection.
     */
    @Override
    public void onDrawerStateChanged(int newState) {
        if (this.actionMode != null && (newState == DrawerLayout.STATE_DRAGGING || newState == DrawerLayout.STATE_SETTLING)) {
            actionMode.finish();
        }
    }

    /**
     * When the fragment is hidden while filter mode is active, search is closed. The bar belongs
     * to MainActivity, not to this fragment's layout, so it would otherwise stay on screen.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden && fileManager.exitFilterMode()) {
            hideSearch();
        }
    }

    /**
     * Search opens the search bar. Edit starts action mode only when the list has items. Sort
     * shows a single-choice dialog preset to the manager's current mode. Tapping a choice only
     * updates sortIndex; OK stores it, calls applySort and sends the string it returns to
     * analytics. Cancel leaves the mode as it was.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_search) {
            showSearch();
        }else if (itemId == R.id.action_edit) {
            if (fileManager.getCount() > 0) {
                actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(this);
            }
        }else if (itemId == R.id.action_sort) {
            sortIndex = fileManager.getSortMode();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.sort_by)
            .setSingleChoiceItems(R.array.sort_array, fileManager.getSortMode(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    sortIndex = i;
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    fileManager.setSortMode(sortIndex);
                    String output = fileManager.applySort();
                    Analytics.getInstance().trackEvent("文件","排序", output, 1L);
                }
            })
            .show();
        }
        return true;
    }

    /**
     * Returns false because the menu is not changed after it is created.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return false;
    }
}
