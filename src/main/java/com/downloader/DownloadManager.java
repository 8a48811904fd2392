/*
 * Keeps an ordered, capped list of download tasks and runs at most maxConcurrent of them at once
 * through FileDownloader. Every state change is persisted to an EntityStore on a worker thread by
 * EventBus messages that onResult handles. Tasks come from addTask or from storage through load().
 * scheduleDownloads runs after each state change or NotifierHub notice to start queued tasks, send
 * surplus running ones back to the queue, or stop all of them when the network rules forbid
 * downloading. Downloader callbacks find their task by URL. m3u8 tasks fetch one segment at a
 * time, and each finished segment is appended to one .ts file on a background thread before the
 * next segment starts on the main thread.
 */
package com.downloader;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.downloader.entity.Task;

import downloader.smalltool.com.downloader.App;
import downloader.smalltool.com.downloader.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

// Task states: 0 queued, 1 downloading, 2 paused, 3 completed, 4 failed
public class DownloadManager implements NotifierHub.NotifyListener, EventBus.EventListener, FileDownloader.DownloadListener {

    /**
     * Volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile DownloadManager instance = null;
    /**
     * msgLoad, msgAdd, msgUpdate and msgDelete are posted to the worker thread and touch storage
     * or files. msgLoaded, msgStart, msgFinish and msgError are posted to the main thread.
     */
    private final int msgLoad = 1;
    private final int msgLoaded = 5;
    private final int msgAdd = 2;
    private final int msgUpdate = 3;
    private final int msgDelete = 4;
    private final int msgStart = 6;
    private final int msgFinish = 7;
    private final int msgError = 8;
    private HashMap<String, TaskEntry> entriesById; // key is identification
    /**
     * Identifications of every stored task, completed ones included, so the same download URL
     * cannot be added twice.
     */
    private HashSet<String> knownIds;
    /**
     * Maps each URL that FileDownloader reports on to a task identification. An m3u8 task has one
     * entry per segment URL, and any other task has one for its URL.
     */
    private HashMap<String, String> identificationsByUrl;
    /**
     * Scheduling and display order: the first maxConcurrent queued or running tasks in this list
     * are the ones that run.
     */
    private ArrayList<String> order;
    private File taskDir;
    private ArrayList<RefreshListener> refreshListeners;
    private boolean wifiOnly;
    private SettingsStore settings;
    private TaskListener taskListener;
    /**
     * addTask refuses new tasks once order holds this many entries, whatever their state.
     */
    private int maxTasks = 50;
    private int maxConcurrent = 2;
    private Context context;
    /**
     * Created lazily inside the msgLoad handler on the worker thread.
     */
    private EntityStore<Task> taskStore;
    /**
     * Stays null until resetSelection runs.
     */
    private ArrayList<String> selectedIds;

    /**
     * Creates the task folder and a .nomedia marker inside it, and subscribes to NotifierHub so
     * that every notice reschedules downloads.
     */
    private DownloadManager(Context ctx) {
        context = ctx;
        entriesById = new HashMap<>();
        identificationsByUrl = new HashMap<>();
        order = new ArrayList<>();
        knownIds = new HashSet<>();
        taskDir = new File(Environment.getExternalStorageDirectory(), "Downloader/task/");
        File nomedia = new File(taskDir, ".nomedia");
        // The folder is only made when the marker is missing. A failure to create the marker is
        // ignored.
        if (!nomedia.exists()) {
            if (!taskDir.exists()) {
                taskDir.mkdirs();
            }
            try {
                nomedia.createNewFile();
            } catch (IOException ex) {
            }
        }
        refreshListeners = new ArrayList<>();
        settings = SettingsStore.getInstance();
        wifiOnly = settings.isOnlyWifiDownload();
        NotifierHub.getInstance().addListener(this);
    }

    /**
     * A null context only returns an existing instance and never creates one; VideoParser relies
     * on this.
     */
    public static DownloadManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null && context != null) {
                    instance = new DownloadManager(context);
                }
            }
        }
        return instance;
    }

    // Appends a downloaded m3u8 segment to the combined .ts file in the background
    private void mergeSegment(final TaskEntry entry, final String url, final File file, final boolean lastSegment) {
        // Copies the segment in 10 KB chunks. The posting in finally runs on this thread, and the
        // main-thread handlers then act on the result.
        Thread t = new Thread() {
            @Override
            public void run() {
                FileOutputStream out = null;
                FileInputStream in = null;
                boolean failed = false;
                try {
                    File desFile = new File(taskDir, entry.task.getTitle() + ".ts");
                    // Appends unless this is the first segment. For example, when the third
                    // segment finishes, completedSegments is still 2, so the segment is appended;
                    // for segment 0 an older .ts of the same title is overwritten.
                    out = new FileOutputStream(desFile, !entry.isFirstSegment(url));
                    in = new FileInputStream(file);
                    byte[] buffer = new byte[10240];
                    while (true) {
                        int count = in.read(buffer);
                        if (count != -1) {
                            out.write(buffer, 0, count);
                        } else {
                            break;
                        }
                    }
                    in.close();
                    out.close();
                } catch (Exception ex) {
                    failed = true;
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException ignored) {
                    }
                } finally {
                    if (failed) {
                        // A failed merge counts as a failed download of this segment.
                        EventBus.postMainWithObject(DownloadManager.this, msgError, entry.task.getIdentification());
                    } else if (lastSegment) {
                        // The msgFinish handler on the main thread takes the last segment file
                        // from here.
                        entry.lastSegmentFile = file;
                        EventBus.postMainWithObject(DownloadManager.this, msgFinish, entry.task.getIdentification());

                    } else {
                        // completedSegments advances only after a successful merge, so a failed
                        // merge retries the same segment index.
                        entry.progress.onFinish(url, file);
                        EventBus.postMainWithObject(DownloadManager.this, msgStart, entry.task.getIdentification());
                    }
                }
            }
        };
        t.start();
    }

    /**
     * Marks the task completed, stores its temp path as absolute, and renames it to the final file
     * name. It then removes the task from the active maps while it stays in knownIds, starts
     * another task in the freed slot, persists the task and tells the listener.
     */
    private void onTaskFinished(TaskEntry e, String taskId, String url, String title, File file) {
        e.task.setState(3);
        e.task.setTemp(new File(taskDir, e.task.getTemp()).getAbsolutePath());
        e.task.setTitle(title);
        e.progress.onFinish(url, file);
        removeEntry(taskId);
        scheduleDownloads();
        postUpdate(e.task);
        if (taskListener != null) {
            taskListener.onChanged(e.task);
        }
        Analytics.getInstance().trackEvent("任务", "下载完成", "", 1l);
        // The context given to getInstance must be an Activity here, because it is cast.
        AdManager.getInstance(((Activity) context)).onPause();
    }

    /**
     * The msgUpdate handler also saves the segment list before updating the record.
     */
    private void postUpdate(Task task) {
        EventBus.postWorkerWithObject(this, msgUpdate, task);
    }

    /**
     * An m3u8 task whose playlist has not loaded yet maps no URLs here. startTask maps them once
     * the playlist arrives.
     */
    private void addEntry(String url, String taskId, TaskEntry entry) {
        order.add(taskId);
        entriesById.put(taskId, entry);
        if (entry.task.getType().equals("m3u8")) {
            ArrayList<String> urls = entry.task.getItems();
            if (urls != null) {
                for (String u : urls) {
                    identificationsByUrl.put(u, taskId);
                }
            }
        } else {
            identificationsByUrl.put(url, taskId);
        }
    }

    private void createTask(final MediaInfo info) {
        final Task task = new Task();
        String url = info.getUrl();
        String identification = info.getDownloadUrl();
        task.setUrl(url);
        task.setIdentification(identification);
        task.setState(0);
        task.setType(toFileName(info.getContainer()));
        String title = toFileName(info.getName());
        // The temp name is the MD5 of the page URL plus ".temp", inside taskDir.
        task.setTemp(CommonUtils.md5(url) + ".temp");
        task.setTitle(title);
        final TaskEntry e = new TaskEntry(task);
        knownIds.add(task.getIdentification());
        addEntry(url, identification, e);
        EventBus.postWorkerWithObject(DownloadManager.this, msgAdd, task);
        scheduleDownloads();
    }

    /**
     * Replaces slashes so a name cannot reach into other folders. For example, "a/b" becomes
     * "a_b", "." becomes "_" and ".." becomes "__", while null passes through.
     */
    private static String toFileName(String name) {
        if (name == null) {
            return null;
        }
        String result = name.replace('/', '_').replace('\\', '_');
        if (result.equals(".") || result.equals("..")) {
            result = result.replace('.', '_');
        }
        return result;
    }

    /**
     * An m3u8 task without segment URLs first loads its playlist and then calls itself again. Any
     * other task starts downloading its current URL and becomes running (state 1).
     */
    private void startTask(final TaskEntry entry) {
        if (entry.task.getType().equals("m3u8")) {
            ArrayList<String> urls = entry.task.getItems();
            if (urls == null || urls.size() == 0) {
                M3u8Extractor extractor = new M3u8Extractor();
                extractor.setListener(new M3u8Extractor.M3u8Listener() {
                    @Override
                    public void onError() {
                        pauseTask(entry);
                    }

                    @Override
                    public void onSuccess(M3u8Extractor.TsPlaylist list) {
                        if (list.urls == null || list.urls.size() == 0) {
                            onError();
                            return;
                        }
                        // onStart multiplies the first segment's reported size by this factor to
                        // estimate the whole task's size.
                        entry.sizeFactor = list.duration;
                        entry.task.setItems(list.urls);
                        if (list.urls != null) {
                            for (String u : list.urls) {
                                identificationsByUrl.put(u, entry.task.getIdentification());
                            }
                        }
                        // A task paused or deleted while its playlist loaded is not started.
                        if (entry.task.getState() == 0 && entriesById.get(entry.task.getIdentification()) == entry) {
                            startTask(entry);
                        }
                    }
                });
                extractor.loadPlaylist(taskDir, entry.task.getTitle(), entry.task.getUrl());
                return;
            }
        }
        // For m3u8 the temp file sits in the task's own folder under taskDir. mkdir creates only
        // that last level; taskDir itself is made in the constructor.
        File file = entry.getTempFile();
        File dir = file.getParentFile();
        if (!dir.exists()) {
            dir.mkdir();
        }
        File segmentFile = entry.getSegmentFile();
        // Passing this routes the downloader's callbacks to the URL-keyed handlers below.
        FileDownloader.getInstance().download(entry.getCurrentUrl(), file, segmentFile, this);
        entry.task.setState(1);
        postUpdate(entry.task);
    }

    /**
     * Returns the removed entry. knownIds is left unchanged, so the identification still counts as
     * known.
     */
    private TaskEntry removeEntry(String taskId) {
        order.remove(taskId);
        TaskEntry entry = entriesById.remove(taskId);
        ArrayList<String> urls = entry.task.getItems();
        if (urls != null && urls.size() > 0) {
            for (String u : urls) {
                identificationsByUrl.remove(u);
            }
        }
        return entry;
    }

    private void notifyRefresh() {
        for (RefreshListener l : refreshListeners) {
            l.onRefresh();
        }
    }

    /**
     * In the allowed branch, only tasks in state 0 or 1 count toward the limit. For example, with
     * order A running, B paused, C queued, D running and a limit of 2: A counts, B is skipped, C
     * starts, and D is cancelled and set back to queued.
     */
    private void scheduleDownloads() {
        int networkType = CommonUtils.getNetworkType(context);
        // If the network type is -1, or Wi-Fi-only is set and the type is not 1, every running
        // task goes back to queued.
        if (networkType == -1 || (wifiOnly && networkType != 1)) {
            stopDownloads();
        } else {
            int i = 0;
            Iterator<String> it = order.iterator();
            while (it.hasNext()) {
                String taskId = it.next();
                TaskEntry entry = entriesById.get(taskId);
                if (i < maxConcurrent) {
                    if (entry.task.getState() == 0 || entry.task.getState() == 1) {
                        if (entry.task.getState() == 0) {
                            startTask(entry);
                        }
                        i++;
                    }
                } else {
                    if (entry.task.getState() == 1) {
                        entry.task.setState(0);
                        FileDownloader.getInstance().cancel(entry.getCurrentUrl());
                        postUpdate(entry.task);
                    }
                }
            }
        }
        notifyRefresh();
    }

    /**
     * Requeued tasks start again in a later scheduleDownloads. The caller notifies listeners.
     */
    private void stopDownloads() {
        Iterator<String> it = order.iterator();
        while (it.hasNext()) {
            String taskId = it.next();
            TaskEntry entry = entriesById.get(taskId);
            if (entry.task.getState() == 1) {
                entry.task.setState(0);
                FileDownloader.getInstance().cancel(entry.getCurrentUrl());
                postUpdate(entry.task);
            }
        }
    }

    public TaskEntry getEntryAt(int i) {
        return entriesById.get(order.get(i));
    }

    /**
     * Any NotifierHub notice reruns scheduling, so the network type is read again.
     */
    @Override
    public void onNotified() {
        scheduleDownloads();
    }

    @Override
    public void onResult(int what, int arg1, int arg2, Object obj) {
        // Runs on the worker thread. Completed tasks only enter knownIds. Others are loaded as
        // paused unless they had failed, so nothing resumes by itself after a restart.
        if (msgLoad == what) {
            if (taskStore == null) {
                taskStore = new EntityStore<>(context);
            }
            for (Task task : taskStore.loadAll(Task.class)) {
                if (task.getState() != 3) {
                    if (task.getState() != 4) {
                        task.setState(2);
                    }
                    // Segment URLs must be restored before the TaskEntry is built, because its
                    // constructor measures the segment files on disk.
                    task.initItems();
                    addEntry(task.getUrl(), task.getIdentification(), new TaskEntry(task));
                }
                knownIds.add(task.getIdentification());
            }
            EventBus.postMain(this, msgLoaded);
        } else if (msgAdd == what) {
            Task task = (Task) obj;
            taskStore.insert(task);
        } else if (msgUpdate == what) {
            Task task = (Task) obj;
            task.saveItems();
            taskStore.update(task);
        } else if (msgDelete == what) {
            // Removes the stored record and the known id, then the files: the segment folder and
            // the merged .ts for m3u8, or the temp file otherwise.
            Task task = (Task) obj;
            taskStore.delete(task);
            knownIds.remove(task.getIdentification());
            if (task.getType().equals("m3u8")) {
                CommonUtils.deleteRecursively(new File(taskDir, task.getTitle()));
                new File(taskDir, task.getTitle() + ".ts").delete();
            } else {
                new File(taskDir, task.getTemp()).delete();
            }
        } else if (msgLoaded == what) {
            notifyRefresh();
        } else if (msgStart == what) {
            // Continues an m3u8 task with its next segment after a merge, unless it was paused,
            // stopped or deleted meanwhile.
            TaskEntry entry = entriesById.get((String) obj);
            if (entry != null && entry.task.getState() == 1) {
                startTask(entry);
            }
        } else if (msgError == what) {
            TaskEntry entry = entriesById.get((String) obj);
            if (entry != null && entry.task.getState() == 1) {
                onError(entry.getCurrentUrl(), null);
            }
        } else if (msgFinish == what) {
            String id = (String) obj;
            TaskEntry entry = entriesById.get(id);
            if (entry == null) {
                return;
            }
            String title = entry.task.getTitle();
            // The task is renamed to title plus ".ts", and the folder of downloaded segments is
            // then removed.
            onTaskFinished(entry, id, entry.getCurrentUrl(), title + ".ts", entry.lastSegmentFile);
            CommonUtils.deleteRecursively(new File(taskDir, title));
            entry.lastSegmentFile = null;
        }
    }

    /**
     * Paused or failed tasks resume. Any other state goes to pauseTask, which ignores completed
     * tasks.
     */
    public void toggleTask(TaskEntry entry) {
        int state = entry.task.getState();
        if (state == 2 || state == 4) {
            resumeTask(entry);
        } else {
            pauseTask(entry);
        }
    }

    public void setTaskListener(TaskListener taskListener) {
        this.taskListener = taskListener;
    }

    public void addRefreshListener(RefreshListener l) {
        this.refreshListeners.add(l);
    }

    /**
     * resetSelection must have run first, since it creates selectedIds.
     */
    public void select(String taskId) {
        this.selectedIds.add(taskId);
    }

    /**
     * For m3u8 the total is estimated once from the first reported segment and then kept, and the
     * delegate is not told. Other tasks forward the start and persist only when the total changes.
     */
    @Override
    public void onStart(String url, int total, int value) {
        String taskId = identificationsByUrl.get(url);
        TaskEntry e = entriesById.get(taskId);
        if (e.task.getType().equals("m3u8")) {
            if (e.task.getTotalSize() == 0) {
                // The result is truncated to an int. For example, 400000 bytes with a factor of
                // 2.5 gives 1000000.
                e.task.setTotalSize((int) (total * e.sizeFactor));
                postUpdate(e.task);
            }
        } else {
            e.progress.onStart(url, total, value);
            if (e.task.getTotalSize() != total) {
                e.task.setTotalSize(total);
                postUpdate(e.task);
            }
        }
    }

    /**
     * A non-m3u8 task always counts as on its last segment, so it finishes here and takes the
     * downloaded file's name as its title.
     */
    @Override
    public void onFinish(String url, File file) {
        String taskId = identificationsByUrl.get(url);
        TaskEntry e = entriesById.get(taskId);
        // Success restores the retry budget for the next segment.
        e.retriesLeft = 3;
        if (e.isLastSegment(url)) {
            if (e.task.getType().equals("m3u8")) {
                mergeSegment(e, url, file, true);
            } else {
                onTaskFinished(e, taskId, url, file.getName(), file);
            }
        } else {
            mergeSegment(e, url, file, false);
        }
    }

    /**
     * Each segment gets three restarts of the same URL; the fourth failure marks the task failed
     * (state 4), shows a message and lets another task take the slot.
     */
    @Override
    public void onError(String url, String message) {
        String taskId = identificationsByUrl.get(url);
        TaskEntry e = entriesById.get(taskId);
        if (e.retriesLeft > 0) {
            e.retriesLeft--;
            startTask(e);
        } else {
            CommonUtils.showMessage(String.format(App.instance.getResources().getString(R.string.failure_desc), e.task.getTitle()));
            e.task.setState(4);
            e.progress.onError(url, message);
            postUpdate(e.task);
            scheduleDownloads();
        }
    }

    /**
     * Cancels running downloads, deletes records and files on the worker thread, and reschedules
     * once for the whole batch.
     */
    public void deleteTasks(ArrayList<String> taskIds) {
        for (String taskId : taskIds) {
            TaskEntry entry = removeEntry(taskId);
            if (entry.task.getState() == 1) {
                FileDownloader.getInstance().cancel(entry.getCurrentUrl());
            }
            EventBus.postWorkerWithObject(this, msgDelete, entry.task);
        }
        scheduleDownloads();
    }

    /**
     * Persists the choice and reschedules at once, which may stop or start downloads.
     */
    public void setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
        settings.setOnlyWifiDownload(this.wifiOnly);
        onNotified();
    }

    /**
     * Also true for completed tasks, since they stay in knownIds.
     */
    public boolean isKnown(MediaInfo info) {
        return knownIds.contains(info.getDownloadUrl());
    }

    /**
     * Must run before tasks are added or changed, because the store that those messages write to
     * is created by this load.
     */
    public void load() {
        EventBus.postWorker(this, msgLoad);
    }

    /**
     * Only queued or running tasks can be paused, and only running ones need cancelling.
     * Rescheduling lets the next queued task use the freed slot.
     */
    public void pauseTask(TaskEntry entry) {
        int state = entry.task.getState();
        if (state == 1 || state == 0) {
            if (state == 1) {
                FileDownloader.getInstance().cancel(entry.getCurrentUrl());
            }
            entry.task.setState(2);
            scheduleDownloads();
            postUpdate(entry.task);
        }
    }

    public void deselect(String taskId) {
        this.selectedIds.remove(taskId);
    }

    /**
     * The ProgressForwarder turns a segment's byte count into whole-task progress and speed.
     */
    @Override
    public void onProgress(String url, int total, int value) {
        String taskId = identificationsByUrl.get(url);
        TaskEntry entry = entriesById.get(taskId);
        entry.progress.onProgress(url, total, value);
    }

    public interface TaskListener {
        void onChanged(Task task);
    }

    /**
     * Rejects a download URL that is already known or a full list, and returns whether a task was
     * created.
     */
    public synchronized boolean addTask(MediaInfo info) {
        if (knownIds.contains(info.getDownloadUrl()) || order.size() >= maxTasks) {
            return false;
        }
        createTask(info);
        Analytics.getInstance().trackEvent("浏览器",  "下载格式",info.getContainer(), 1l);
        Analytics.getInstance().trackEvent("任务",  "开始下载",info.getUrl(), 1l);
        return true;
    }

    /**
     * Returns a paused or failed task to the queue with fresh retries. scheduleDownloads decides
     * whether it actually starts.
     */
    public void resumeTask(TaskEntry entry) {
        int state = entry.task.getState();
        if (state == 2 || state == 4) {
            entry.task.setState(0);
            entry.retriesLeft = 3;
            scheduleDownloads();
            postUpdate(entry.task);
        }
    }

    public boolean isWifiOnly() {
        return wifiOnly;
    }

    public boolean isSelected(String taskId) {
        return selectedIds.contains(taskId);
    }

    /**
     * Every paused or failed task is queued, but one scheduling pass then starts at most
     * maxConcurrent of them.
     */
    public void resumeAll() {
        Iterator<String> it = order.iterator();
        while (it.hasNext()) {
            String taskId = it.next();
            TaskEntry entry = entriesById.get(taskId);
            int state = entry.task.getState();
            if (state == 2 || state == 4) {
                entry.task.setState(0);
                entry.retriesLeft = 3;
                postUpdate(entry.task);
            }
        }
        scheduleDownloads();
    }

    protected void removeKnown(String taskId) {
        knownIds.remove(taskId);
    }

    /**
     * No reschedule is needed, because no task is left queued or running.
     */
    public void pauseAll() {
        Iterator<String> it = order.iterator();
        while (it.hasNext()) {
            String taskId = it.next();
            TaskEntry entry = entriesById.get(taskId);
            int state = entry.task.getState();
            if (state == 1 || state == 0) {
                if (state == 1) {
                    FileDownloader.getInstance().cancel(entry.getCurrentUrl());
                }
                entry.task.setState(2);
                postUpdate(entry.task);
            }
        }
        notifyRefresh();
    }

    /**
     * Creates the list on first use and must precede the other selection methods.
     */
    public void resetSelection() {
        if (selectedIds == null) {
            this.selectedIds = new ArrayList<>();
        } else {
            this.selectedIds.clear();
        }

    }

    public void clearSelection() {
        this.selectedIds.clear();
    }

    public int getSelectedCount() {
        return selectedIds.size();
    }

    /**
     * Compares counts only.
     */
    public boolean isAllSelected() {
        return selectedIds.size() == order.size();
    }

    /**
     * If the counts match, everything is deselected; otherwise every task in order is selected.
     */
    public void toggleSelectAll() {
        if (selectedIds.size() == order.size()) {
            selectedIds.clear();
        } else {
            selectedIds.clear();
            selectedIds.addAll(order);
        }
    }

    public void deleteSelected() {
        if (selectedIds.size() > 0) {
            deleteTasks(selectedIds);
            selectedIds.clear();
        }
    }

    public interface RefreshListener {
        void onRefresh();
    }

    /**
     * Runtime state for one Task: its progress forwarder, size factor and retry budget. For m3u8
     * the current segment index is progress.completedSegments.
     */
    public class TaskEntry {
        private Task task;
        public ProgressForwarder progress;
        /**
         * Set only when a playlist loads in this session.
         */
        private float sizeFactor;
        /**
         * Handed from the merge thread to the msgFinish handler.
         */
        private File lastSegmentFile;
        private int retriesLeft = 3;

        /**
         * Rebuilds progress from disk. For example, if segment files 0 and 1 exist with 100 and
         * 200 bytes and segment 2 is missing with a 50-byte temp file, then completedSegments is
         * 2, completedBytes is 300 and the progress size is 350.
         */
        TaskEntry(Task task) {
            this.task = task;
            this.progress = new ProgressForwarder(task);
            if (task.getType().equals("m3u8")) {
                int totalSize = 0;
                ArrayList<String> urls = task.getItems();
                if (urls != null) {
                    for (int i = 0; i < urls.size(); i++) {
                        // Set before getSegmentFile, which reads this index.
                        progress.completedSegments = i;
                        File segment = getSegmentFile();
                        if (segment.exists()) {
                            totalSize += segment.length();
                        } else {
                            progress.completedBytes = totalSize;
                            File temp = getTempFile();
                            if (temp.exists()) {
                                totalSize += temp.length();
                            }
                            break;
                        }
                    }
                }
                task.setProgressSize(totalSize);
            } else {
                File tmpFile = new File(taskDir, task.getTemp());
                if (tmpFile.exists()) {
                    task.setProgressSize((int) tmpFile.length());
                }
            }
        }

        public Task getTask() {
            return task;
        }

        boolean isFirstSegment(String url) {
            if (!task.getType().equals("m3u8")) {
                return true;
            }
            ArrayList<String> urls = task.getItems();
            if (urls == null || urls.size() == 0) {
                return true;
            }
            return progress.completedSegments == 0;
        }

        /**
         * For m3u8 this needs a non-empty segment list: the temp file is named by the MD5 of the
         * current segment URL in the task's folder.
         */
        File getTempFile() {
            File file;
            if (task.getType().equals("m3u8")) {
                String segment = CommonUtils.md5(task.getItems().get(progress.completedSegments)) + ".temp";
                file = new File(taskDir, task.getTitle() + "/" + segment);
            } else {
                file = new File(taskDir, task.getTemp());
            }

            return file;
        }

        /**
         * Compares the current index with the last one. For example, with 5 segments only index 4
         * is last.
         */
        boolean isLastSegment(String url) {
            if (!task.getType().equals("m3u8")) {
                return true;
            }
            ArrayList<String> urls = task.getItems();
            if (urls == null || urls.size() == 0) {
                return true;
            }
            return progress.completedSegments == urls.size() - 1;
        }

        File getSegmentFile() {
            File file;
            if (task.getType().equals("m3u8")) {
                String segment = task.getItems().get(progress.completedSegments);
                int pos = segment.lastIndexOf("/");
                String name = pos > 0 ? segment.substring(pos + 1) : null;
                if (name != null && name.length() > 0 && !name.equals(".") && !name.equals("..") && name.indexOf('\\') < 0) {
                    file = new File(taskDir, task.getTitle() + "/" + name);
                } else {
                    file = new File(taskDir, CommonUtils.md5(segment) + ".ts");
                }

            } else {
                // Removes "|" from the title and adds the task type as the extension.
                file = new File(taskDir, task.getTitle().replace("|", "") + "." + task.getType());
            }
            return file;
        }

        String getCurrentUrl() {
            return task.getType().equals("m3u8") ? task.getItems().get(progress.completedSegments) : task.getUrl();
        }
    }

    /**
     * Tracks one task's speed and cumulative progress and forwards events to an optional delegate
     * while forwarding is on.
     */
    public class ProgressForwarder implements FileDownloader.DownloadListener {
        Task task;
        FileDownloader.DownloadListener delegate;
        /**
         * Bytes gained between two samples taken more than one second apart.
         */
        int speed;
        boolean forwarding;
        int completedSegments = 0;
        /**
         * Total size of the segments already finished, added to every later progress value.
         */
        int completedBytes;
        /**
         * Value at the last sample; 0 means no baseline, so the speed reads 0.
         */
        int lastBytes;
        long lastSampleTime;

        ProgressForwarder(Task task) {
            this.task = task;
            forwarding = true;
        }

        public int getSpeed() {
            return speed;
        }

        /**
         * Pushes the current totals at once, so a newly attached delegate shows the state without
         * waiting.
         */
        public void setDelegate(FileDownloader.DownloadListener listener) {
            this.delegate = listener;
            if (listener != null) {
                listener.onStart(task.getUrl(), task.getTotalSize(), task.getProgressSize());
            }
        }

        @Override
        public void onStart(String url, int total, int value) {
            speed = 0;
            if (delegate != null && forwarding) {
                delegate.onStart(url, total, value);
            }
        }

        @Override
        public void onFinish(String url, File file) {
            // Nonzero, so the first sample after a finished segment computes value minus 1 instead
            // of 0.
            lastBytes = 1;
            completedSegments++;
            completedBytes += file.length();
            if (delegate != null && forwarding) {
                delegate.onFinish(url, file);
            }
        }

        @Override
        public void onError(String url, String message) {
            speed = 0;
            if (delegate != null && forwarding) {
                delegate.onError(url, message);
            }
        }

        public void setForwarding(boolean forwarding) {
            this.forwarding = forwarding;
        }

        @Override
        public void onProgress(String url, int total, int value) {
            long now = System.currentTimeMillis();
            // For example, if the last sample was 20000 bytes and 1200 ms later the value is
            // 70000, speed becomes 50000. Calls within one second leave it unchanged.
            if (now - lastSampleTime > 1000) {
                if (lastBytes == 0) {
                    speed = 0;
                } else {
                    speed = value - lastBytes;
                }
                lastBytes = value;
                lastSampleTime = now;
            }
            if (delegate != null && forwarding) {
                // With completedBytes 300 and a segment value of 50, the delegate and the task
                // both see 350.
                delegate.onProgress(url, task.getTotalSize(), completedBytes + value);
            }
            task.setProgressSize(completedBytes + value);
        }
    }

    public int getTaskCount() {
        return order.size();
    }

    /**
     * Counts queued and running tasks.
     */
    public synchronized int getActiveCount() {
        int i = 0;
        Iterator<String> it = order.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            int state = entriesById.get(it.next()).task.getState();
            if (state == 0 || state == 1) {
                i++;
            }
        }

        return i;
    }

    /**
     * Detaches listeners only; the singleton and its tasks remain.
     */
    public void release() {
        this.refreshListeners.clear();
        setTaskListener(null);
        NotifierHub.getInstance().removeListener(this);
    }
}
