/*
 * Drives the downloads screen of the main activity and checks how task rows show waiting, running,
 * paused and failed states. It also covers pausing and resuming by tap, retries, deletion, and
 * resuming with a byte range after a restart. Server is a local NanoHTTPD server whose data, stall
 * latch and step delay a test sets before adding a task. media builds a one-format MediaInfo, and
 * waitForFile and waitForCalls poll until a download or the client's HTTP calls are done.
 * downloads, row and rowText open the downloads tab and read the first row.
 */
package com.downloader;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import com.downloader.entity.Task;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import downloader.smalltool.com.downloader.MainActivity;
import downloader.smalltool.com.downloader.R;
import fi.iki.elonen.NanoHTTPD;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DownloadsFragmentTest extends AppTestCase {

    /**
     * Serves data (404 when null), honours "bytes=N-" with 206, counts hits; stall holds the answer;
     * a step sends 10,000 bytes at a time, each after that many milliseconds.
     */
    static class Server extends NanoHTTPD {
        /**
         * Fifty thousand bytes from a fixed Random seed, so every run serves the same content.
         * Tests may replace the array or set it to null.
         */
        byte[] data = new byte[50000];
        /**
         * Counts every request, including ones answered 404 or held by the stall.
         */
        final AtomicInteger hits = new AtomicInteger();
        /**
         * Range header of the latest request, or null when it had none. Tests read it to check the
         * resume offset.
         */
        volatile String range;
        /**
         * Set by the test thread and read on server threads, hence volatile. While non-null, each
         * request waits on it before answering.
         */
        volatile CountDownLatch stall;
        volatile int step;

        /**
         * Port 0 lets the system choose a free port, which url reads back through
         * getListeningPort.
         */
        Server() throws Exception {
            super("127.0.0.1", 0);
            new Random(7).nextBytes(data);
            start();
        }

        String url(String name) {
            return "http://127.0.0.1:" + getListeningPort() + "/" + name;
        }

        @Override
        public Response serve(IHTTPSession session) {
            hits.incrementAndGet();
            range = session.getHeaders().get("range");
            if (data == null) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "");
            }
            // Reads the field once, so the null check and the await use the same latch even if a
            // test clears stall meanwhile.
            CountDownLatch latch = stall;
            if (latch != null) {
                try {
                    latch.await();
                } catch (InterruptedException e) {
                }
            }
            // Drops every non-digit from the header to get the start offset, e.g. "bytes=20000-"
            // gives 20000. The body then covers that offset to the end.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // Captured per request, so a later change to step does not alter a response already
            // being sent.
            final int pause = step;
            InputStream in = new ByteArrayInputStream(data, from, data.length - from) {
                @Override
                public synchronized int read(byte[] b, int off, int len) {
                    if (pause > 0) {
                        try {
                            Thread.sleep(pause);
                        } catch (InterruptedException e) {
                        }
                        // With a step, each read sleeps pause ms and returns at most 10,000 bytes.
                        // For example, 100,000 bytes at 300 ms take ten reads and about three
                        // seconds.
                        len = Math.min(len, 10000);
                    }
                    return super.read(b, off, len);
                }
            };
            // Answers 206 whenever a Range header came and 200 otherwise. The declared length is
            // the bytes remaining from the offset.
            return newFixedLengthResponse(range == null ? Response.Status.OK : Response.Status.PARTIAL_CONTENT,
                    "video/mp4", in, data.length - from);
        }
    }

    /**
     * Sets only the URL and an mp4 container, so the tests expect the file to be named from the
     * URL's last path segment, e.g. clip.mp4.
     */
    static MediaInfo media(String url) {
        VideoFormat format = new VideoFormat();
        format.setUrl(url);
        format.setContainer("mp4");
        ArrayList<VideoFormat> formats = new ArrayList<>();
        formats.add(format);
        MediaInfo info = new MediaInfo();
        info.setFormats(formats);
        return info;
    }


    /**
     * Polls until the file reaches the expected length, then compares contents, so a file of the
     * right size with wrong bytes still fails.
     */
    static void waitForFile(final File file, final byte[] data) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return file.length() == data.length;
            }
        });
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    /** Waits until the downloader's calls have ended, so their results are on the main looper. */
    static void waitForCalls() throws Exception {
        // Uses reflection on FileDownloader's private client field to reach the OkHttp dispatcher
        // and its count of running calls.
        Field field = FileDownloader.class.getDeclaredField("client");
        field.setAccessible(true);
        final Dispatcher dispatcher = ((OkHttpClient) field.get(FileDownloader.getInstance())).dispatcher();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dispatcher.runningCallsCount() == 0;
            }
        });
    }

    /**
     * State of the first task in the manager's queue.
     */
    private static int state() {
        return DownloadManager.getInstance(null).getEntryAt(0).getTask().getState();
    }


    /**
     * Clicking the bottom-navigation item and settling shows the fragment registered under the tag
     * "downloads".
     */
    private DownloadsFragment downloads(MainActivity activity) throws Exception {
        activity.findViewById(R.id.nav_downloads).performClick();
        settle();
        return (DownloadsFragment) activity.getSupportFragmentManager().findFragmentByTag("downloads");
    }

    /**
     * Lays out the list first so child views exist. Returns null when there are no rows, which the
     * delete test relies on.
     */
    private View row(MainActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        layout(list);
        return list.getChildAt(0);
    }

    private String rowText(MainActivity activity) {
        return ((TextView) row(activity).findViewById(R.id.tv_speed)).getText().toString();
    }

    /**
     * On mobile the task stays at state 0 and its row shows the waiting text. Choosing download
     * all asks to change the Wi-Fi setting. After confirming and toggling the Wi-Fi-only switch,
     * the file downloads with a single request.
     */
    @Test
    public void wifiOnlyTaskWaitsOnMobileUntilTurnedOffInSettings() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        Server server = new Server();
        MainActivity activity = startMain();
        DownloadManager.getInstance(activity).addTask(media(server.url("clip.mp4")));
        DownloadsFragment fragment = downloads(activity);
        assertEquals(0, state());
        assertEquals(activity.getString(R.string.waiting), rowText(activity));

        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_download_all));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.to_setting_wifi),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        activity.findViewById(R.id.switchCompat_wifi).performClick();
        waitForFile(taskFile("clip.mp4"), server.data);
        assertEquals(1, server.hits.get());
    }

    /**
     * The stalled first request keeps the task running (state 1). Tapping the row pauses it (state
     * 2, empty status text) once the cancelled call has ended. A second tap resumes with a new
     * request, giving two hits in total.
     */
    @Test
    public void tapPausesAndSecondTapResumes() throws Exception {
        final Server server = new Server();
        CountDownLatch latch = new CountDownLatch(1);
        server.stall = latch;
        MainActivity activity = startMain();
        DownloadManager.getInstance(activity).addTask(media(server.url("clip.mp4")));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.hits.get() == 1;
            }
        });
        downloads(activity);
        assertEquals(1, state());
        row(activity).performClick();
        waitForCalls();
        assertEquals(2, state());
        assertEquals("", rowText(activity));
        // Clearing stall before counting down means the resumed request is not held. Counting down
        // then frees the old blocked server thread.
        server.stall = null;
        latch.countDown();
        row(activity).performClick();
        waitForFile(taskFile("clip.mp4"), server.data);
        assertEquals(2, server.hits.get());
    }

    /**
     * Serves 100,000 bytes in 10,000-byte steps every 300 ms so the download lasts a few seconds.
     * The test waits until the row shows a speed that is neither the connecting text nor zero
     * bytes per second.
     */
    @Test
    public void runningRowShowsTheSpeedOfTheLastSecond() throws Exception {
        Server server = new Server();
        server.data = new byte[100000];
        server.step = 300;
        final MainActivity activity = startMain();
        downloads(activity);
        DownloadManager.getInstance(activity).addTask(media(server.url("slow.mp4")));
        final String connecting = activity.getString(R.string.connecting_the_network);
        // Builds the zero-speed text the same way the row formats it, so the string comparison
        // matches exactly.
        final String none = String.format(activity.getString(R.string.speed_format),
                Formatter.formatFileSize(activity, 0));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String speed = rowText(activity);
                return !speed.equals(connecting) && !speed.equals(none);
            }
        });
        waitForFile(taskFile("slow.mp4"), server.data);
    }

    /**
     * The server answers 404 every time. Four hits, a first try plus three retries, must end in
     * state 4, which the row shows as the failure text.
     */
    @Test
    public void missingFileIsRetriedThreeTimesThenFailed() throws Exception {
        final Server server = new Server();
        server.data = null;
        MainActivity activity = startMain();
        DownloadManager.getInstance(activity).addTask(media(server.url("gone.mp4")));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return state() == 4;
            }
        });
        assertEquals(4, server.hits.get());
        downloads(activity);
        assertEquals(activity.getString(R.string.failure), rowText(activity));
    }

    /**
     * Creates the task's temp file, named by the MD5 of the media URL, before adding the task,
     * then selects all in edit mode and deletes. The list must empty out with the empty view
     * shown, the temp file gone, and no Task rows left in the database.
     */
    @Test
    public void selectAllAndDeleteRemovesTaskAndTempFile() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        MainActivity activity = startMain();
        MediaInfo info = media("http://127.0.0.1:1/clip.mp4");
        File temp = taskFile(CommonUtils.md5(info.getUrl()) + ".temp");
        temp.getParentFile().mkdirs();
        new FileOutputStream(temp).close();
        DownloadManager.getInstance(activity).addTask(info);
        DownloadsFragment fragment = downloads(activity);
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        fragment.onActionItemClicked(null, new RoboMenuItem(R.id.action_selected_all));
        fragment.onActionItemClicked(null, new RoboMenuItem(R.id.action_delecte));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(row(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());
        assertFalse(temp.exists());
        assertTrue(DatabaseManager.getInstance().getDaoSession().loadAll(Task.class).isEmpty());
    }

    /**
     * A long press starts selection on the first row. Running delete twice in that selection mode
     * must remove only a.mp4, leaving b.mp4 as the single row and task.
     */
    @Test
    public void secondDeleteLeavesTheOtherTasks() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        MainActivity activity = startMain();
        DownloadManager manager = DownloadManager.getInstance(activity);
        manager.addTask(media("http://127.0.0.1:1/a.mp4"));
        manager.addTask(media("http://127.0.0.1:1/b.mp4"));
        DownloadsFragment fragment = downloads(activity);
        row(activity).performLongClick();
        for (int i = 0; i < 2; i++) {
            fragment.onActionItemClicked(null, new RoboMenuItem(R.id.action_delecte));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
        }
        assertEquals("b.mp4", ((TextView) row(activity).findViewById(R.id.tv_name)).getText().toString());
        assertEquals(1, manager.getTaskCount());
    }

    /**
     * Adds a task on mobile so it never starts, writes the first 20,000 bytes into its temp file,
     * and resets the app. The restored task is paused with an empty status. Tapping it resumes
     * with a Range header from byte 20000 and completes the full file.
     */
    @Test
    public void newStartRestoresTaskPausedAndResumesWithRange() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        Server server = new Server();
        MediaInfo info = media(server.url("clip.mp4"));
        DownloadManager.getInstance(startMain()).addTask(info);
        settle();
        FileOutputStream out = new FileOutputStream(taskFile(CommonUtils.md5(info.getUrl()) + ".temp"));
        out.write(server.data, 0, 20000);
        out.close();

        resetApp();
        MainActivity activity = startMain();
        downloads(activity);
        assertEquals(2, state());
        assertEquals("", rowText(activity));
        row(activity).performClick();
        waitForFile(taskFile("clip.mp4"), server.data);
        assertEquals("bytes=20000-", server.range);
    }
}
