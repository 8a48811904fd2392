/*
 * Keeps the in-memory list of finished download tasks behind a list UI, with sorting, keyword
 * filtering, multi-selection, rename and delete. requestLoad posts loadEvent; that branch of
 * onResult queries the database, drops rows whose file is gone, and hands the rest to the
 * loadedEvent branch, which appends them to tasks and sorts. Every change to tasks ends in
 * applySort, which posts notifyEvent so the registered TaskChangeListener hears of it. Database
 * writes and file deletions run through posted updateEvent and deleteEvent instead of inline.
 * While filtering is on, getTask and getCount read filteredItems instead of tasks.
 */
package com.downloader;

import android.content.Context;
import android.os.Environment;

import com.downloader.entity.Task;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DownloadTaskManager implements EventBus.EventListener {
    public static volatile DownloadTaskManager instance;
    /**
     * Event codes passed as "what" to EventBus and matched in onResult, so each must differ from
     * the others.
     */
    private final int loadEvent = 1;
    private final int notifyEvent = 2;
    private final int updateEvent = 3;
    private final int deleteEvent = 4;
    private final int loadedEvent = 5;
    /**
     * Set by requestLoad before the load runs; it both blocks a second load and lets the
     * DownloadManager callback add tasks from then on.
     */
    private boolean loaded;
    private boolean filtering;
    /**
     * 1 sorts by date, 2 by name, 3 by size, as applySort reads it; setSortMode and getSortMode
     * translate to and from the 0-based options 0, 1 and 2.
     */
    private int sortMode = 1;
    /**
     * Created only in resetSelection, so that must run before the other selection methods.
     */
    private ArrayList<TaskItem> selectedItems;
    private ArrayList<TaskItem> tasks;
    private EntityStore<Task> taskDatabase;
    private File taskDirectory;
    private TaskChangeListener listener;
    /**
     * Created by enterFilterMode; getTask, getCount and toggleSelectAll use it in place of tasks
     * while filtering is true.
     */
    private ArrayList<TaskItem> filteredItems;

    private DownloadTaskManager(Context context) {
        taskDatabase = new EntityStore<>(context);
        // Task titles are resolved as file names inside this directory for TaskItem files, renames
        // and deletes.
        taskDirectory = new File(Environment.getExternalStorageDirectory(), "Downloader/task/");
        tasks = new ArrayList<>();
        DownloadManager.getInstance(context).setTaskListener(new DownloadManager.TaskListener() {
            @Override
            public void onChanged(Task task) {
                // Tasks reported before the load is requested are skipped, because that load
                // reads the database and would add them anyway. Later ones are written to the
                // database after the load has read it.
                if (loaded) {
                    tasks.add(new TaskItem(task));
                    applySort();
                }
            }
        });
    }

    /**
     * The context is used only by the call that creates the instance; later calls ignore it.
     */
    public static DownloadTaskManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadTaskManager.class) {
                if (instance == null) {
                    instance = new DownloadTaskManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Orders by display name with the default locale's Collator, so order follows locale rules
     * rather than raw char codes.
     */
    private void sortByName() {
        final Collator collator = Collator.getInstance();
        Collections.sort(tasks, new Comparator<TaskItem>() {
            @Override
            public int compare(TaskItem item1, TaskItem item2) {
                return collator.compare(item1.name, item2.name);
            }
        });
    }

    private void sortByDate() {
        Collections.sort(tasks, new Comparator<TaskItem>() {
            @Override
            public int compare(TaskItem item1, TaskItem item2) {
                // Arguments are swapped so newer files come first: a lastModified of 200 sorts
                // ahead of 100.
                return Long.compare(item2.modified, item1.modified);
            }
        });
    }

    private void sortBySize() {
        Collections.sort(tasks, new Comparator<TaskItem>() {

            @Override
            public int compare(TaskItem item1, TaskItem item2) {
                // Smallest first: 10 - 30 gives -20, which puts item1 ahead.
                return (int) (item1.size - item2.size);
            }
        });
    }

    /**
     * The index refers to the same list that getCount sizes.
     */
    public TaskItem getTask(int index) {
        if (filtering) {
            return filteredItems.get(index);
        } else {
            return tasks.get(index);
        }
    }

    public void requestLoad() {
        if (!loaded) {
            loaded = true;
            EventBus.postWorker(this, loadEvent);
        }
    }

    @Override
    public void onResult(int what, int arg1, int arg2, Object param) {
        if (loadEvent == what) {
            // Only rows whose state column is "3" are loaded; the array binds the ? placeholder.
            List<Task> dbTasks = taskDatabase.query(Task.class, "where state = ?",
                    new String[]{"3"});
            // The list itself is only changed on the main thread, where the UI reads it.
            ArrayList<TaskItem> items = new ArrayList<>();
            if (dbTasks != null && dbTasks.size() > 0) {
                for (Task task : dbTasks) {
                    TaskItem item = new TaskItem(task);
                    // Rows whose file no longer exists are not shown and are queued for deletion,
                    // which also drops their database row and temp file.
                    if (item.file.exists()) {
                        items.add(item);
                    } else {
                        EventBus.postWorkerWithObject(this, deleteEvent, item.task);
                    }
                }
            }
            EventBus.postMainWithObject(this, loadedEvent, items);
        } else if (loadedEvent == what) {
            // Appends rather than replaces, so tasks the DownloadManager callback added after
            // loaded was set stay in the list.
            tasks.addAll((ArrayList<TaskItem>) param);
            applySort();
        } else if (updateEvent == what) {
            taskDatabase.update((Task) param);
        } else if (deleteEvent == what) {
            Task task = (Task) param;
            taskDatabase.delete(task);
            // Called with a null context, and the result is null-checked before use.
            DownloadManager downloadManager = DownloadManager.getInstance(null);
            if (downloadManager != null) {
                downloadManager.removeKnown(task.getIdentification());
            }
            // Both the finished file under taskDirectory and the temp path are removed; the
            // delete() results are ignored, so a file that is already gone is not an error.
            new File(taskDirectory, task.getTitle()).delete();
            new File(task.getTemp()).delete();
        } else if (notifyEvent == what) {
            if (listener != null) {
                listener.onChanged();
            }
        }
    }

    public void setListener(TaskChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Removes from both lists so the view stays consistent, queues the database and file deletion,
     * then sorts, which also notifies the listener.
     */
    public void deleteTask(TaskItem item) {
        tasks.remove(item);
        if (filtering) {
            filteredItems.remove(item);
        }
        EventBus.postWorkerWithObject(this, deleteEvent, item.task);
        applySort();
    }

    /**
     * Does nothing unless enterFilterMode ran. Only the name is lowercased, so the keyword must
     * already be lowercase: "clip" matches "MyClip" but "Clip" matches nothing. An empty keyword
     * matches every item.
     */
    public void filter(String keyword) {
        if (filtering) {
            filteredItems.clear();
            for (TaskItem item : tasks) {
                if (item.name.toLowerCase().contains(keyword)) {
                    filteredItems.add(item);
                }
            }
        }
    }

    /**
     * Stops at the first task whose absolute path matches; an unknown path changes nothing. The
     * progress is stored on the Task and written to the database through updateEvent.
     */
    public void updateProgress(String path, int progress) {
        for (TaskItem item : tasks) {
            if (item.file.getAbsolutePath().equals(path)) {
                item.task.setPlayProgress(progress);
                EventBus.postWorkerWithObject(this, updateEvent, item.task);
                return;
            }
        }
    }

    /**
     * The parameter shadows the field, so this.tasks is the manager's own list. An empty list
     * skips the sort and its notification.
     */
    public void deleteTasks(ArrayList<TaskItem> tasks) {
        int size = tasks.size();
        if (size > 0) {
            for (TaskItem item : tasks) {
                this.tasks.remove(item);
                if (filtering) {
                    filteredItems.remove(item);
                }
                EventBus.postWorkerWithObject(this, deleteEvent, item.task);
            }
            applySort();
        }
    }

    public boolean renameTask(String name, TaskItem item) {
        // Slashes become underscores so the name stays one file name, and the old extension is
        // kept: renaming "a.mp4" to "x/y" gives "x_y.mp4". The old title must contain a dot for
        // substring to work. Item fields and the database change only when the file rename
        // succeeds; otherwise false is returned and nothing changes.
        name = name.replaceAll("/", "_");
        String oldTitle = item.task.getTitle();
        String title = name + oldTitle.substring(oldTitle.lastIndexOf("."));
        File file = new File(taskDirectory, title);
        if (item.file.renameTo(file)) {
            item.name = name;
            item.task.setTitle(title);
            item.file = file;
            EventBus.postWorkerWithObject(this, updateEvent, item.task);
            applySort();
            return true;
        }
        return false;
    }

    public int getCount() {
        return filtering ? filteredItems.size() : tasks.size();
    }

    public void addSelected(TaskItem item) {
        selectedItems.add(item);
    }

    /**
     * Values other than 0, 1 and 2 leave the mode unchanged. No sorting happens here; applySort
     * does that.
     */
    public void setSortMode(int option) {
        if (option == 0) {
            sortMode = 1;
        } else if (option == 1) {
            sortMode = 2;
        } else if (option == 2) {
            sortMode = 3;
        }
    }

    public int getSortMode() {
        if (1 == sortMode) {
            return 0;
        } else if (2 == sortMode) {
            return 1;
        } else if (3 == sortMode) {
            return 2;
        }
        return 0;
    }

    public void removeSelected(TaskItem item) {
        selectedItems.remove(item);
    }

    /**
     * Returns a key for the order applied, or "" when sortMode is outside 1..3; then nothing is
     * sorted, but the listener is still notified.
     */
    public String applySort() {
        String result = "";
        if (1 == sortMode) {
            result = "by_date";
            sortByDate();
        } else if (2 == sortMode) {
            result = "by_name";
            sortByName();
        } else if (3 == sortMode) {
            result = "by_size";
            sortBySize();
        }
        EventBus.postMain(this, notifyEvent);
        return result;
    }

    public boolean isSelected(TaskItem item) {
        return selectedItems.contains(item);
    }

    /**
     * Starts as a copy of every task, so the filtered view shows the full list until filter is
     * called.
     */
    public void enterFilterMode() {
        filtering = true;
        if (filteredItems == null) {
            filteredItems = new ArrayList<>();
        } else {
            filteredItems.clear();
        }
        filteredItems.addAll(tasks);
    }

    /**
     * Returns whether filter mode was active; the tasks themselves stay in tasks.
     */
    public boolean exitFilterMode() {
        if (filtering) {
            filtering = false;
            filteredItems.clear();
            return true;
        }
        return false;
    }

    public void resetSelection() {
        if (selectedItems == null) {
            selectedItems = new ArrayList<>();
        } else {
            selectedItems.clear();
        }
    }

    public void clearSelection() {
        selectedItems.clear();
    }

    /**
     * Compares counts only, against the list getCount uses; for example 0 selected of 0 items
     * counts as all selected.
     */
    public boolean isAllSelected() {
        return selectedItems.size() == getCount();
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * Clears when the counts match, otherwise replaces the selection with every item in the
     * visible list.
     */
    public void toggleSelectAll() {
        if (selectedItems.size() == getCount()) {
            selectedItems.clear();
        } else {
            selectedItems.clear();
            selectedItems.addAll(filtering ? filteredItems : tasks);
        }
    }

    public void deleteSelected() {
        deleteTasks(selectedItems);
    }

    public void removeListener() {
        setListener(null);
    }

    public interface TaskChangeListener {
        void onChanged();
    }

    /**
     * Inner class so it can resolve its file against the manager's taskDirectory. The name drops
     * the extension, so the title must contain a dot. size comes from the task's total size
     * through intValue, and modified is the file's timestamp, which File.lastModified gives as 0
     * for a missing file.
     */
    public class TaskItem {
        private Task task;
        private File file;
        private String name;
        private long modified;
        private long size;

        TaskItem(Task task) {
            this.task = task;
            String name = task.getTitle();
            this.name = name.substring(0, name.lastIndexOf("."));
            file = new File(taskDirectory, name);
            modified = file.lastModified();
            size = task.getTotalSize().intValue();
        }

        public Task getTask() {
            return task;
        }

        public File getFile() {
            return file;
        }

        public String getName() {
            return name;
        }

        public long getModified() {
            return modified;
        }

        public long getSize() {
            return size;
        }
    }
}
