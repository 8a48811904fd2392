/*
 * Tests DownloadManager's queue rules against loopback servers: which network type lets tasks
 * start, duplicate and size limits on addTask, the running limit, file naming inside the task
 * folder, and restoring stored tasks on start. networkChanged sends the connectivity broadcast and
 * runs the main looper so receivers react before the next assertion. states snapshots each entry's
 * task state in queue order. Server, media, waitForFile and waitForCalls come from
 * DownloadsFragmentTest.
 */
package com.downloader;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.downloader.entity.Task;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import downloader.smalltool.com.downloader.App;

import static com.downloader.DownloadsFragmentTest.media;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadManagerTest extends AppTestCase {

    /**
     * Idling runs the broadcast receivers and anything they post, so the manager sees the change
     * before the caller continues.
     */
    private static void networkChanged() {
        App.instance.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int[] states(DownloadManager manager) {
        int[] states = new int[manager.getTaskCount()];
        for (int i = 0; i < states.length; i++) {
            states[i] = manager.getEntryAt(i).getTask().getState();
        }
        return states;
    }

    /**
     * On mobile the added task stays queued and the server gets no request. Switching to Wi-Fi and
     * broadcasting again starts it, and the file ends up with the server's full bytes.
     */
    @Test
    public void connectivityBroadcastOnWifiStartsWaitingTask() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        DownloadsFragmentTest.Server server = new DownloadsFragmentTest.Server();
        DownloadManager manager = DownloadManager.getInstance(startMain());
        manager.addTask(media(server.url("clip.mp4")));
        networkChanged();
        settle();
        assertEquals(0, server.hits.get());

        setNetwork(ConnectivityManager.TYPE_WIFI);
        networkChanged();
        DownloadsFragmentTest.waitForFile(taskFile("clip.mp4"), server.data);
    }

    /**
     * Two media with different file URLs but the same page URL count as one download, so the
     * second add is rejected. Forty-nine more distinct URLs fill the queue to fifty, after which
     * addTask returns false. Mobile network keeps every task waiting.
     */
    @Test
    public void addTaskRejectsKnownDownloadUrlAndCapsQueueAtFifty() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        DownloadManager manager = DownloadManager.getInstance(startMain());
        MediaInfo first = media("http://127.0.0.1:1/v0.mp4");
        first.setPageUrl("http://127.0.0.1:1/page");
        MediaInfo again = media("http://127.0.0.1:1/other.mp4");
        again.setPageUrl("http://127.0.0.1:1/page");
        assertTrue(manager.addTask(first));
        assertFalse(manager.addTask(again));
        for (int i = 1; i < 50; i++) {
            assertTrue(manager.addTask(media("http://127.0.0.1:1/v" + i + ".mp4")));
        }
        assertFalse(manager.addTask(media("http://127.0.0.1:1/v50.mp4")));
        assertEquals(50, manager.getTaskCount());
        settle();
    }

    /**
     * With the server stalling each answer, three adds leave states {1, 1, 0}: two running and one
     * waiting, all three counted active. Dropping the active network and broadcasting sets every
     * state to 0. Pausing the third task then lowers the active count to two.
     */
    @Test
    public void twoRunAtOnceAndNoNetworkStopsThem() throws Exception {
        final DownloadsFragmentTest.Server server = new DownloadsFragmentTest.Server();
        server.stall = new CountDownLatch(1);
        DownloadManager manager = DownloadManager.getInstance(startMain());
        for (int i = 0; i < 3; i++) {
            manager.addTask(media(server.url("v" + i + ".mp4")));
        }
        assertTrue(Arrays.equals(new int[]{1, 1, 0}, states(manager)));
        assertEquals(3, manager.getActiveCount());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.hits.get() == 2;
            }
        });

        shadowOf((ConnectivityManager) App.instance.getSystemService(App.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        networkChanged();
        DownloadsFragmentTest.waitForCalls();
        assertTrue(Arrays.equals(new int[]{0, 0, 0}, states(manager)));
        manager.pauseTask(manager.getEntryAt(2));
        assertEquals(2, manager.getActiveCount());
        // Releasing the latch lets the held server threads finish their responses before the test
        // ends.
        server.stall.countDown();
        settle();
    }

    /**
     * Names with slashes or backslashes, or exactly "..", get those characters replaced by
     * underscores, so the segment file sits directly in the task folder: "a/b\\c" becomes
     * a_b_c.mp4 and ".." becomes __.mp4.
     */
    @Test
    public void fileNamesStayInsideTheTaskFolder() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        DownloadManager manager = DownloadManager.getInstance(startMain());
        MediaInfo slashes = media("http://127.0.0.1:1/a.mp4");
        slashes.setName("a/b\\c");
        MediaInfo dots = media("http://127.0.0.1:1/b.mp4");
        dots.setName("..");
        manager.addTask(slashes);
        manager.addTask(dots);
        assertEquals(taskFile("a_b_c.mp4"), manager.getEntryAt(0).getSegmentFile());
        assertEquals(taskFile("__.mp4"), manager.getEntryAt(1).getSegmentFile());
        settle();
    }

    /**
     * Writes a running m3u8 task with two segment URLs and a finished mp4 (state 3) straight into
     * the store. Starting the manager must load only the unfinished task, mark it 2, and count the
     * 10 bytes of its existing first segment as progress. It must name a segment whose URL ends in
     * ".." by that URL's MD5 and refuse to re-add the finished task's URL.
     */
    @Test
    public void storedTasksRoundTripAndLoadRestoresUnfinishedAsPaused() throws Exception {
        EntityStore<Task> store = new EntityStore<>(App.instance);
        Task show = new Task();
        show.setUrl("http://127.0.0.1:1/show.m3u8");
        show.setIdentification(show.getUrl());
        show.setType("m3u8");
        show.setTitle("show");
        show.setState(1);
        show.setItems(new ArrayList<>(Arrays.asList("http://127.0.0.1:1/s/seg0.ts", "http://127.0.0.1:1/s/..")));
        show.saveItems();
        Task done = new Task();
        done.setUrl("http://127.0.0.1:1/done.mp4");
        done.setIdentification(done.getUrl());
        done.setType("mp4");
        done.setTitle("done.mp4");
        done.setTemp(taskFile("done.temp").getAbsolutePath());
        done.setState(3);
        assertTrue(store.insert(show));
        assertTrue(store.insert(done));
        // Clearing the DAO session makes the query build new objects from the rows, so the null
        // items check sees what was stored rather than the object still in memory.
        DatabaseManager.getInstance().getDaoSession().clear();
        List<Task> found = store.query(Task.class, "where state = ?", new String[]{"1"});
        assertEquals(1, found.size());
        assertNull(found.get(0).getItems());
        found.get(0).initItems();
        assertEquals(show.getItems(), found.get(0).getItems());

        File segment = taskFile("show/seg0.ts");
        segment.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(segment);
        out.write(new byte[10]);
        out.close();
        new FileOutputStream(taskFile("done.mp4")).close();
        DownloadManager manager = DownloadManager.getInstance(startMain());
        assertEquals(1, manager.getTaskCount());
        DownloadManager.TaskEntry entry = manager.getEntryAt(0);
        assertEquals(2, entry.getTask().getState());
        assertEquals(show.getItems(), entry.getTask().getItems());
        assertEquals(10, entry.getTask().getProgressSize());
        assertEquals(taskFile(CommonUtils.md5("http://127.0.0.1:1/s/..") + ".ts"), entry.getSegmentFile());
        assertFalse(manager.addTask(media(done.getUrl())));
    }
}
