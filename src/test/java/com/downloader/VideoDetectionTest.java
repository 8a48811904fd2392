/*
 * Checks how the browser's request sniffing reacts to media addresses. start() takes the
 * WebViewClient of MainActivity's WebView, and intercept() feeds a URL to shouldInterceptRequest
 * and waits for the dialog that follows. Media is served from a JUnit temporary folder through
 * serve(). The sniffer's private blacklist, countryCode and retry counters are read by reflection
 * to learn when rule loading has finished or failed. Confirmed dialogs lead to downloads whose
 * result is checked on disk, in the files list, or through DownloadManager's task count and task
 * states.
 */
package com.downloader;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import downloader.smalltool.com.downloader.MainActivity;
import downloader.smalltool.com.downloader.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class VideoDetectionTest extends AppTestCase {
    /**
     * A watch address that the sniffer answers with a formats dialog once its rules are loaded.
     */
    private static final String YOUTUBE = "http://www.youtube.com/watch?v=abc";
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private MainActivity activity;
    private WebView webView;
    /**
     * Taken from the WebView's shadow, so page loads and requests are simulated by calling its
     * callbacks directly.
     */
    private WebViewClient client;

    @Test
    public void mp4RequestIsDownloadedAndListedInFiles() throws Exception {
        byte[] bytes = "bytes of the clip".getBytes();
        Files.write(temp.newFile("clip.mp4").toPath(), bytes);
        String url = serve(temp.getRoot()) + "/clip.mp4";
        start();
        // A page load passes through shouldOverrideUrlLoading before the media request is
        // intercepted.
        client.shouldOverrideUrlLoading(webView, "http://127.0.0.1/page.html");
        AlertDialog dialog = intercept(url);
        // The dialog title is the file name without ".mp4", and the message asks whether to
        // download.
        assertEquals("clip", text(dialog, R.id.alertTitle));
        assertEquals(activity.getString(R.string.download_file), text(dialog, android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.findViewById(R.id.nav_files).performClick();
        final RecyclerView list = (RecyclerView) activity.getSupportFragmentManager()
                .findFragmentByTag("files").getView().findViewById(R.id.recyclerView);
        // The download runs asynchronously, so the test polls until the files adapter holds one
        // item, then compares the saved bytes with the served ones.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == 1;
            }
        });
        assertArrayEquals(bytes, Files.readAllBytes(taskFile("clip.mp4").toPath()));
        layout(list);
        assertEquals("clip.mp4", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void m3u8MasterListsThreeQualitiesAndMergesTheChosenVariant() throws Exception {
        File hls = temp.newFolder("hls");
        // Four variants with bandwidths 800000, 200000, 1600000 and 400000 in master order; each
        // segment file holds its own name, for example v2s1 holds "v2s1;", so the merged bytes
        // show which variant was fetched and in what order.
        int[] bandwidths = {800000, 200000, 1600000, 400000};
        StringBuilder master = new StringBuilder("#EXTM3U\n");
        for (int i = 0; i < 4; i++) {
            master.append("#EXT-X-STREAM-INF:BANDWIDTH=" + bandwidths[i] + ",RESOLUTION=640x360\nv" + i + ".m3u8\n");
            StringBuilder media = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:10\n");
            for (int j = 0; j < 3; j++) {
                media.append("#EXTINF:10.0,\nv" + i + "s" + j + ".ts\n");
                Files.write(new File(hls, "v" + i + "s" + j + ".ts").toPath(), ("v" + i + "s" + j + ";").getBytes());
            }
            Files.write(new File(hls, "v" + i + ".m3u8").toPath(), (media + "#EXT-X-ENDLIST\n").getBytes());
        }
        Files.write(new File(hls, "master.m3u8").toPath(), master.toString().getBytes());
        String url = serve(temp.getRoot()) + "/hls/master.m3u8";
        start();
        AlertDialog dialog = intercept(url);
        // The four variants appear as three choices: Low, Medium and High.
        assertEquals(Arrays.asList("Low m3u8", "Medium m3u8", "High m3u8"), items(dialog));
        dialog.getListView().performItemClick(null, 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Picking High at index 2 merges variant v2, whose 1600000 bandwidth is the largest, and
        // the path hls/master becomes hls_master.ts; the wait also needs DownloadManager to hold
        // no task.
        final File merged = taskFile("hls_master.ts");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return merged.exists() && DownloadManager.getInstance(null).getTaskCount() == 0;
            }
        });
        assertEquals("v2s0;v2s1;v2s2;", new String(Files.readAllBytes(merged.toPath())));
    }

    @Test
    public void m3u8TaskWhosePlaylistIsGoneIsPaused() throws Exception {
        File playlist = temp.newFile("gone.m3u8");
        Files.write(playlist.toPath(), "#EXTM3U\n#EXTINF:10.0,\ns0.ts\n".getBytes());
        String url = serve(temp.getRoot()) + "/gone.m3u8";
        start();
        AlertDialog dialog = intercept(url);
        // The playlist is deleted after the dialog appears but before confirming, so the new task
        // cannot load it; the test waits for state 2, which it takes as paused.
        playlist.delete();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return DownloadManager.getInstance(null).getEntryAt(0).getTask().getState() == 2;
            }
        });
    }

    @Test
    public void m3u8TaskPausedWhileItsPlaylistLoadsStaysPaused() throws Exception {
        File hls = temp.newFolder("p");
        Files.write(new File(hls, "s0.ts").toPath(), "s0;".getBytes());
        Files.write(new File(hls, "list.m3u8").toPath(), "#EXTM3U\n#EXTINF:10.0,\ns0.ts\n".getBytes());
        // The task is built through DownloadsFragmentTest.media and marked m3u8 instead of being
        // intercepted, so it can be paused right after addTask while its playlist is still
        // loading.
        MediaInfo info = DownloadsFragmentTest.media(serve(temp.getRoot()) + "/p/list.m3u8");
        info.getFormats().get(0).setContainer("m3u8");
        info.selectFormat(0);
        start();
        final DownloadManager manager = DownloadManager.getInstance(null);
        manager.addTask(info);
        manager.pauseTask(manager.getEntryAt(0));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the playlist items are loaded, then waitForCalls lets pending work
                // finish before the state is checked to still be 2.
                return manager.getEntryAt(0).getTask().getItems() != null;
            }
        });
        DownloadsFragmentTest.waitForCalls();
        assertEquals(2, manager.getEntryAt(0).getTask().getState());
    }

    @Test
    public void youtubePageWithBlacklistListsGetVideoInfoFormats() throws Exception {
        start();
        // waitForRules waits until the blacklist is loaded and the country has resolved to "CN"
        // before the watch address is intercepted.
        waitForRules();
        AlertDialog dialog = intercept(YOUTUBE);
        assertEquals("Stand-in video", text(dialog, R.id.alertTitle));
        // Once rules are in, the watch address yields the video's title and one list item per
        // format, each given as quality then container.
        assertEquals(Arrays.asList("hd720 mp4", "medium mp4"), items(dialog));
    }

    @Test
    public void youtubePageWithoutBlacklistGetsDownloadLawsNotice() throws Exception {
        // The blacklist server is pointed at closedServer so loading fails; the test waits for
        // blacklistRetries to reach -2, then expects the download-laws notice instead of formats.
        SettingsStore.getInstance().setServer("https://api.video-tools.example", closedServer());
        start();
        final Object sniffer = sniffer();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Integer) field(sniffer, "blacklistRetries") == -2;
            }
        });
        assertEquals(activity.getString(R.string.about_download_laws),
                text(intercept(YOUTUBE), android.R.id.message));
    }

    @Test
    public void countryDomainGetsNoticeAndDownloadedAddressGetsAlreadyExists() throws Exception {
        Files.write(temp.newFile("known.mp4").toPath(), "known".getBytes());
        String url = serve(temp.getRoot()) + "/known.mp4";
        start();
        waitForRules();
        // With the country resolved to "CN", an address on that country's list gets the
        // download-laws notice.
        assertEquals(activity.getString(R.string.about_download_laws),
                text(intercept("http://video.blocked-in-cn.example/a.mp4"), android.R.id.message));
        // Confirming downloads known.mp4; once the task count drops to 0, intercepting the same
        // address again reports that the file already exists.
        intercept(url).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return DownloadManager.getInstance(null).getTaskCount() == 0;
            }
        });
        assertEquals(activity.getString(R.string.file_already_exists),
                text(intercept(url), android.R.id.message));
    }

    @Test
    public void failedCountryLookupLeavesOnlyTheAllEntryApplied() throws Exception {
        // The country lookup server is closed, and each poll advances the main looper by two
        // seconds so delayed retries run, until ipRetries drops below -1.
        SettingsStore.getInstance().setServer("http://ip.taobao.com", closedServer());
        start();
        final Object sniffer = sniffer();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
                return (Integer) field(sniffer, "ipRetries") < -1;
            }
        });
        // With no country known, only the entry for all countries applies: the first address gets
        // the notice while the "cn" one gets the plain download message.
        assertEquals(activity.getString(R.string.about_download_laws),
                text(intercept("http://blocked-everywhere.example/a.mp4"), android.R.id.message));
        assertEquals(activity.getString(R.string.download_file),
                text(intercept("http://blocked-in-cn.example/a.mp4"), android.R.id.message));
    }

    private void start() throws Exception {
        activity = startMain();
        webView = (WebView) activity.findViewById(R.id.web);
        client = shadowOf(webView).getWebViewClient();
    }

    private AlertDialog intercept(String url) throws Exception {
        // The dialog shown before the request is remembered, and the wait ends only when a
        // different object becomes the latest dialog, compared by identity.
        final Object before = ShadowDialog.getLatestDialog();
        client.shouldInterceptRequest(webView, url);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != before;
            }
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void waitForRules() throws Exception {
        final Object sniffer = sniffer();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return field(sniffer, "blacklist") != null && "CN".equals(field(sniffer, "countryCode"));
            }
        });
    }

    private Object sniffer() throws Exception {
        // The sniffer is the private resourceSniffer field of the fragment tagged "browser".
        return field(activity.getSupportFragmentManager().findFragmentByTag("browser"), "resourceSniffer");
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass would throw NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }



    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static List<String> items(AlertDialog dialog) {
        ListView list = dialog.getListView();
        // Each adapter item's toString, kept in adapter order.
        String[] items = new String[list.getAdapter().getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getAdapter().getItem(i).toString();
        }
        return Arrays.asList(items);
    }
}
