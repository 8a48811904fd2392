/*
 * Drives the files screen of MainActivity under Robolectric. addTask writes a real file under
 * Downloader/task and stores a finished Task row for it. openFiles builds the activity and
 * switches to the files tab. The private helpers then click through the fragment's sort dialog,
 * search box, row popup menu and confirm dialogs, and rows() reads the names of the laid-out rows
 * after each step. Each test stores its tasks before calling openFiles, and addTask, openFiles and
 * layoutList are static so other test classes reuse them.
 */
package com.downloader;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.downloader.entity.Task;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import downloader.smalltool.com.downloader.App;
import downloader.smalltool.com.downloader.MainActivity;
import downloader.smalltool.com.downloader.R;
import downloader.smalltool.com.downloader.parger.VideoPlayerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FilesFragmentTest extends AppTestCase {
    /**
     * Set by each test from openFiles; rows(), fragment() and rowMenu() read it.
     */
    private MainActivity activity;

    /** Stores a finished task as the app does and writes its file in Downloader/task. */
    public static File addTask(String title, int size, long modified, int playProgress) throws Exception {
        // The file holds size zero bytes, so its length matches totalSize, and its modified time
        // is the one the date order in sortOrdersRowsByNameSizeAndDate follows.
        File dir = new File(Environment.getExternalStorageDirectory(), "Downloader/task/");
        dir.mkdirs();
        File file = new File(dir, title);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        file.setLastModified(modified);
        Task task = new Task();
        // The URL is built from the title, so each title gives a distinct identification, and the
        // temp path is CommonUtils.md5 of that URL plus ".temp" in the same folder.
        task.setUrl("http://127.0.0.1/" + title);
        task.setIdentification(task.getUrl());
        task.setType("mp4");
        task.setTemp(new File(dir, CommonUtils.md5(task.getUrl()) + ".temp").getAbsolutePath());
        task.setTitle(title);
        task.setState(3);
        task.setTotalSize(size);
        task.setPlayProgress(playProgress);
        // Inserted through EntityStore on App.instance, the same store the delete and drop tests
        // read back with loadAll.
        new EntityStore<Task>(App.instance).insert(task);
        return file;
    }

    public static MainActivity openFiles() throws Exception {
        // setup() takes the activity through create, start and resume before the tab click, and
        // settle() runs before the activity is returned.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.nav_files).performClick();
        settle();
        return activity;
    }

    public static RecyclerView layoutList(MainActivity activity) {
        // The fragment is found by its "files" tag, and layout() runs on the list before it is
        // returned so getChildAt yields rows.
        RecyclerView list = (RecyclerView) activity.getSupportFragmentManager().findFragmentByTag("files")
                .getView().findViewById(R.id.recyclerView);
        layout(list);
        return list;
    }

    private List<String> rows() {
        RecyclerView list = layoutList(activity);
        List<String> names = new ArrayList<>();
        // Only laid-out children are read, which covers every row for the few tasks these tests
        // store.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        }
        return names;
    }

    private FilesFragment fragment() {
        return (FilesFragment) activity.getSupportFragmentManager().findFragmentByTag("files");
    }

    /**
     * Depth-first search that checks the root itself before its children in index order and
     * returns the first view of the given type, or null when none matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void sortBy(int option) throws Exception {
        // The fragment's menu handler is called directly with a fake item, and option is the list
        // index in the sort dialog: the sort test shows 0 for date, 1 for name and 2 for size.
        fragment().onOptionsItemSelected(new RoboMenuItem(R.id.action_sort));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, option, option);
        // The positive button confirms the marked item, then settle() runs before the rows are
        // read again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Opens the first row's more menu and clicks the item in the shown popup list. */
    private void rowMenu(int itemId) {
        layoutList(activity).getChildAt(0).findViewById(R.id.ic_more).performClick();
        // The popup menu is added as its own window, so the last view the window manager holds is
        // taken as the newest popup.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView menu = find(windows.get(windows.size() - 1), ListView.class);
        // Items are matched by MenuItem id, not position; if no item has itemId the loop ends
        // without clicking anything.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
    }

    private void confirm(String text) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null text skips the field for dialogs that only ask for confirmation, such as delete.
        if (text != null) {
            // Fills the first EditText found under the dialog's decor view.
            find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void sortOrdersRowsByNameSizeAndDate() throws Exception {
        // Worked order: modified times 3000000, 2000000 and 1000000 give newest first banana,
        // cherry, apple; sizes 300, 100 and 200 give cherry, apple, banana by size ascending;
        // names give apple, banana, cherry.
        addTask("banana.mp4", 300, 3000000, 0);
        addTask("cherry.mp4", 100, 2000000, 0);
        addTask("apple.mp4", 200, 1000000, 0);
        activity = openFiles();
        List<String> byDate = Arrays.asList("banana.mp4", "cherry.mp4", "apple.mp4");
        assertEquals(byDate, rows());
        sortBy(1);
        assertEquals(Arrays.asList("apple.mp4", "banana.mp4", "cherry.mp4"), rows());
        sortBy(2);
        assertEquals(Arrays.asList("cherry.mp4", "apple.mp4", "banana.mp4"), rows());
        // Option 0 brings back the date order, so the first list is expected again.
        sortBy(0);
        assertEquals(byDate, rows());
    }

    @Test
    public void searchFiltersIgnoringCaseAndBackShowsAll() throws Exception {
        addTask("Banana.mp4", 300, 3000000, 0);
        addTask("apple.mp4", 200, 1000000, 0);
        activity = openFiles();
        fragment().onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        assertEquals(View.VISIBLE, activity.searchFileView.getVisibility());
        ((EditText) activity.findViewById(R.id.et_search_file)).setText("BAN");
        // Searching "BAN" leaves only "Banana.mp4", so matching ignores case.
        assertEquals(Arrays.asList("Banana.mp4"), rows());
        // Back first closes the search bar instead of finishing the activity, and both rows
        // return.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.searchFileView.getVisibility());
        assertFalse(activity.isFinishing());
        assertEquals(Arrays.asList("Banana.mp4", "apple.mp4"), rows());
    }

    @Test
    public void renameKeepsTheExtensionAndReplacesSlash() throws Exception {
        File file = addTask("clip.mp4", 100, 1000000, 0);
        activity = openFiles();
        rowMenu(R.id.action_rename);
        // Worked case: "new/clip" becomes "new_clip.mp4", with the slash turned into an underscore
        // and the old ".mp4" extension kept, and the old file no longer exists.
        confirm("new/clip");
        assertFalse(file.exists());
        assertTrue(new File(file.getParentFile(), "new_clip.mp4").exists());
        assertEquals(Arrays.asList("new_clip.mp4"), rows());
    }

    @Test
    public void deleteRemovesTheFileAndTheTask() throws Exception {
        File file = addTask("clip.mp4", 100, 1000000, 0);
        activity = openFiles();
        rowMenu(R.id.action_delecte);
        // The delete dialog has no text field, so confirm(null) only presses the positive button;
        // afterwards the file, the row and the stored Task are all gone.
        confirm(null);
        assertFalse(file.exists());
        assertTrue(rows().isEmpty());
        assertTrue(new EntityStore<Task>(App.instance).loadAll(Task.class).isEmpty());
    }

    @Test
    public void shareStartsAChooserWithTheFile() throws Exception {
        File file = addTask("clip.mp4", 100, 1000000, 0);
        activity = openFiles();
        rowMenu(R.id.action_share);
        // The share item starts an ACTION_CHOOSER whose EXTRA_INTENT is an ACTION_SEND carrying
        // the file's Uri in EXTRA_STREAM.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void tapStartsThePlayerWithPathTitleAndSavedPosition() throws Exception {
        File file = addTask("clip.mp4", 100, 1000000, 40);
        activity = openFiles();
        // Tapping the row starts the player with extras "path" as the absolute path, "title" as
        // the name without ".mp4", and "time" as the stored playProgress 40.
        layoutList(activity).getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(file.getAbsolutePath(), intent.getStringExtra("path"));
        assertEquals("clip", intent.getStringExtra("title"));
        assertEquals(40, intent.getIntExtra("time", 0));
    }

    @Test
    public void sortModeMapsOptionsAndNamesTheSort() throws Exception {
        DownloadTaskManager manager = DownloadTaskManager.getInstance(App.instance);
        // Uses the manager singleton directly: mode 0 names "by_date", 1 "by_name" and 2
        // "by_size", and setSortMode(5) after 2 leaves the mode at 2, so an out-of-range value is
        // ignored.
        assertEquals(0, manager.getSortMode());
        assertEquals("by_date", manager.applySort());
        manager.setSortMode(1);
        assertEquals(1, manager.getSortMode());
        assertEquals("by_name", manager.applySort());
        manager.setSortMode(2);
        manager.setSortMode(5);
        assertEquals(2, manager.getSortMode());
        assertEquals("by_size", manager.applySort());
    }

    @Test
    public void finishedTaskWithoutItsFileIsDroppedAndItsRowDeleted() throws Exception {
        // The file is deleted right after its task is stored, so the store holds a finished task
        // with no file; opening the list drops that row and deletes the task, leaving only
        // kept.mp4.
        addTask("gone.mp4", 100, 1000000, 0).delete();
        addTask("kept.mp4", 100, 1000000, 0);
        activity = openFiles();
        assertEquals(Arrays.asList("kept.mp4"), rows());
        List<Task> stored = new EntityStore<Task>(App.instance).loadAll(Task.class);
        assertEquals(1, stored.size());
        assertEquals("kept.mp4", stored.get(0).getTitle());
    }

    @Test
    public void selectAllWhileSearchingDeletesOnlyTheShownFiles() throws Exception {
        addTask("Banana.mp4", 300, 3000000, 0);
        addTask("apple.mp4", 200, 1000000, 0);
        activity = openFiles();
        fragment().onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        ((EditText) activity.findViewById(R.id.et_search_file)).setText("ban");
        // While the "ban" search is active, edit mode, select all and delete are fired through the
        // fragment's handlers with a null ActionMode.
        fragment().onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        fragment().onActionItemClicked(null, new RoboMenuItem(R.id.action_selected_all));
        // Select all marks only the rows the search shows, so only Banana.mp4 is deleted and back
        // then shows apple.mp4 still there.
        fragment().onActionItemClicked(null, new RoboMenuItem(R.id.action_delecte));
        confirm(null);
        assertTrue(rows().isEmpty());
        activity.onBackPressed();
        assertEquals(Arrays.asList("apple.mp4"), rows());
    }

    @Test
    public void closingTheScreenRightAfterAListChangeIsSafe() throws Exception {
        // The activity is destroyed right after the files tab opens, and then the main looper runs
        // two seconds of posted work; the test passes if none of it throws against the destroyed
        // screen.
        addTask("clip.mp4", 100, 1000000, 0);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.nav_files).performClick();
        settle();
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }
}
