/*
 * Robolectric tests of the ad dialog flow and of request handling in HttpClientManager. The first
 * test runs three starts in a row. The first start fills the ad cache from the stub server, the
 * second shows the cached ad and opens its link, and the third fetches from a closed port while
 * the cache stays. A resetApp call comes before each later start, so only the cache file carries
 * over.
 */
package com.downloader;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import downloader.smalltool.com.downloader.MainActivity;
import downloader.smalltool.com.downloader.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdManagerTest extends AppTestCase {
    /**
     * Name of the cache file that the tests read and write through CommonUtils.
     */
    private static final String CACHE = "myadcache";


    @Test
    public void adIsCachedShownAtTheNextStartAndKeptWhenTheFetchFails() throws Exception {
        final String ad = new String(Files.readAllBytes(new File("stubs/server/ad/v1.0/android/dialog_ads").toPath()), "UTF-8");
        startMain();
        // A first start has no cache yet, so no ad dialog appears.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AdDialog);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The fetch runs on a network thread, so the test polls until the cache file
                // exists.
                return CommonUtils.readFile(CACHE) != null;
            }
        });
        assertEquals(ad, CommonUtils.readFile(CACHE));

        resetApp();
        MainActivity activity = startMain();
        AdDialog dialog = (AdDialog) ShadowDialog.getLatestDialog();
        assertEquals("Video Player Pro", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=com.example.player", view.getDataString());

        resetApp();
        // Points the first server entry at a port where nothing listens, so the ad fetch fails.
        SettingsStore.getInstance().setServer(SERVERS[0], closedServer());
        startMain();
        Field field = HttpClientManager.class.getDeclaredField("callbacks");
        field.setAccessible(true);
        // Reads the private map of pending callbacks by reflection; the request is over once no
        // key names dialog_ads.
        final Map<?, ?> callbacks = (Map<?, ?>) field.get(HttpClientManager.getInstance());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !callbacks.keySet().toString().contains("dialog_ads");
            }
        });
        assertEquals(ad, CommonUtils.readFile(CACHE));
    }

    @Test
    public void onlyCloseableOneLetsTheDialogBeDismissed() throws Exception {
        BannerParser parser = new BannerParser();
        // A closeable value of 2 parses as not closeable, a missing field parses as closeable, and
        // a cut-off body gives null.
        ArrayList<BannerInfo> ads = parser.parseBanners("[{\"closeable\":2},{}]");
        assertFalse(ads.get(0).isCloseable());
        assertTrue(ads.get(1).isCloseable());
        assertNull(parser.parseBanners("{\"title\":"));
        CommonUtils.saveToFile("[{\"title\":\"Stay\",\"closeable\":0}]", CACHE);
        startMain();
        AdDialog dialog = (AdDialog) ShadowDialog.getLatestDialog();
        // Back on a non-closeable dialog leaves it showing, because setCancelable was given false.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void overlappingRequestsForOneAddressEndOnce() throws Exception {
        DownloadsFragmentTest.Server server = new DownloadsFragmentTest.Server();
        final ArrayList<String> results = new ArrayList<>();
        String url = server.url("a");
        HttpClientManager.getInstance().request(url, null, false);
        while (server.hits.get() < 1) {
            Thread.sleep(10);
        }
        // The sleep gives the response time to arrive before the next step.
        Thread.sleep(300);
        server.data = null;
        // This second request for the same URL, made after the server's data was set to null, must
        // report exactly one success.
        HttpClientManager.getInstance().request(url, new HttpClientManager.ResponseCallback() {
            @Override
            public void onSuccess(String url, String content) {
                results.add("success");
            }

            @Override
            public void onFailure(String url, String error) {
                results.add("failure");
            }
        }, false);
        while (server.hits.get() < 2) {
            Thread.sleep(10);
        }
        Thread.sleep(300);
        settle();
        assertEquals(Arrays.asList("success"), results);
    }
}
