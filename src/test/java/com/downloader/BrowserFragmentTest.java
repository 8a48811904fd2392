/*
 * Drives the main browser screen through its views under Robolectric and checks three things: what
 * the web view loads, how favourite tiles and bookmarks survive an app reset, and how the
 * search-engine manager turns typed text into URLs. Static helpers type into the search field,
 * read the web view's last loaded URL, lay out the tile grid, press the positive button of the
 * latest dialog, and open the overflow menu. The restart helper settles pending work, resets the
 * app and starts a fresh main activity, so persisted state is read back from storage. The tests
 * rely on settle, layout, resetApp, startMain, stubServer and waitFor from AppTestCase.
 */
package com.downloader;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import downloader.smalltool.com.downloader.MainActivity;
import downloader.smalltool.com.downloader.R;
import downloader.smalltool.com.downloader.parger.BookmarksActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

public class BrowserFragmentTest extends AppTestCase {
    /**
     * Prefix of a search URL. The tests expect any typed text that is not loaded as an address to
     * be appended to it, e.g. "cat dog" becomes BAIDU + "cat+dog".
     */
    private static final String BAIDU = "https://www.baidu.com/s?wd=";


    /**
     * Types the text and presses Enter as a down/up pair, then settles so the load has reached the
     * web view before a caller reads lastUrl.
     */
    static void enter(Activity activity, String text) throws Exception {
        TextView edit = (TextView) activity.findViewById(R.id.et_search);
        edit.setText(text);
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        settle();
    }

    /**
     * The Robolectric shadow records the URL passed to the last load call without fetching
     * anything, so this shows what the app asked for.
     */
    static String lastUrl(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web)).getLastLoadedUrl();
    }

    /**
     * Runs layout on the grid before returning it. Without that the RecyclerView has no child
     * views and getChildAt returns null.
     */
    private static RecyclerView tiles(Activity activity) {
        RecyclerView home = (RecyclerView) activity.findViewById(R.id.recyclerview_home);
        layout(home);
        return home;
    }

    /**
     * Always acts on the most recently shown dialog, so the caller must have just opened the
     * confirmation it means to accept.
     */
    private static void clickOk() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * The index is a child position inside the opened more-menu. The tests use 0 to add a
     * bookmark, 1 to add a favourite and 2 to open the bookmark list.
     */
    private static void moreItem(Activity activity, int index) throws Exception {
        activity.findViewById(R.id.ic_more).performClick();
        ((ViewGroup) activity.findViewById(R.id.ll_more_menu)).getChildAt(index).performClick();
    }

    /**
     * Settling first lets queued saves finish before resetApp drops in-memory state, so the new
     * activity loads what was stored.
     */
    private MainActivity restart() throws Exception {
        settle();
        resetApp();
        return startMain();
    }

    @Test
    public void enterSearchesOrLoadsTheAddress() throws Exception {
        final MainActivity activity = startMain();
        enter(activity, "cat");
        assertEquals(BAIDU + "cat", lastUrl(activity));
        TextView edit = (TextView) activity.findViewById(R.id.et_search);
        edit.setText("dog");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(BAIDU + "dog", lastUrl(activity));
        enter(activity, "http://example.com/a?b=1");
        assertEquals("http://example.com/a?b=1", lastUrl(activity));
        // Strips the scheme so the field holds only host and port, which leaves the search manager
        // to decide by probing whether the text is a reachable address.
        final String host = stubServer().substring("http://".length());
        enter(activity, host);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ("http://" + host).equals(lastUrl(activity));
            }
        });
    }

    /**
     * The tile at position 1 loads its site. Adding the current page as a favourite through
     * more-menu item 1 grows the grid from eight to nine tiles. After a restart the ninth entry,
     * index 8, still holds the page URL.
     */
    @Test
    public void tileLoadsSiteAndAddedFavoriteIsKept() throws Exception {
        MainActivity activity = startMain();
        tiles(activity).getChildAt(1).performClick();
        assertEquals("http://m.pearvideo.com/", lastUrl(activity));
        String page = stubServer() + "/submit";
        enter(activity, page);
        moreItem(activity, 1);
        clickOk();
        assertEquals(9, tiles(activity).getAdapter().getItemCount());
        activity = restart();
        RecyclerView home = tiles(activity);
        assertEquals(9, home.getAdapter().getItemCount());
        assertEquals(page, FavoritesManager.getInstance(null).getFavorite(8).getUrl());
    }

    /**
     * Long-presses the first tile to enter edit mode: a down event, then the main looper advanced
     * by one second so the long-press timeout fires, then an up event at the same point. It then
     * deletes the first tile count times, confirming each dialog, and leaves edit mode with the
     * done button.
     */
    private void deleteTiles(MainActivity activity, int count) throws Exception {
        RecyclerView home = tiles(activity);
        View tile = home.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // The touch point is the tile's centre in the grid's coordinates, e.g. a tile at left 0
        // with width 200 gives x = 100.
        float x = tile.getLeft() + tile.getWidth() / 2f, y = tile.getTop() + tile.getHeight() / 2f;
        home.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        home.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle();
        for (int i = 0; i < count; i++) {
            tiles(activity).getChildAt(0).findViewById(R.id.ic_delect).performClick();
            clickOk();
        }
        activity.findViewById(R.id.btn_done).performClick();
        settle();
    }

    /**
     * Starting from eight default tiles, deleting one leaves seven after a restart, with the
     * pearvideo tile now first. Deleting the remaining seven leaves an empty grid that also
     * survives a restart.
     */
    @Test
    public void tilesDeletedInEditModeStayDeleted() throws Exception {
        MainActivity activity = startMain();
        deleteTiles(activity, 1);
        activity = restart();
        assertEquals(7, tiles(activity).getAdapter().getItemCount());
        assertEquals("http://m.pearvideo.com/", FavoritesManager.getInstance(null).getFavorite(0).getUrl());
        deleteTiles(activity, 7);
        activity = restart();
        assertEquals(0, tiles(activity).getAdapter().getItemCount());
    }

    /**
     * Bookmarks the stub page, navigates away, then opens the bookmark list, which is started for
     * result with request code 2. The list activity is built by hand from that intent, and its
     * result is fed back so the main activity loads the page. A long press plus OK deletes the
     * bookmark, and the deletion persists.
     */
    @Test
    public void bookmarkIsListedLoadedAndDeleted() throws Exception {
        MainActivity activity = startMain();
        String page = stubServer() + "/submit";
        enter(activity, page);
        moreItem(activity, 0);
        clickOk();
        enter(activity, "cat");
        moreItem(activity, 2);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        BookmarksActivity bookmarks = Robolectric.buildActivity(BookmarksActivity.class, started.intent).setup().get();
        ListView list = (ListView) bookmarks.findViewById(R.id.lv_bookmarks);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(page, list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        // The bookmark screen was built separately, so its result code and intent are handed to
        // the main activity's shadow explicitly.
        shadowOf(activity).receiveResult(started.intent, shadowOf(bookmarks).getResultCode(),
                shadowOf(bookmarks).getResultIntent());
        assertEquals(page, lastUrl(activity));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        clickOk();
        assertEquals(0, list.getAdapter().getCount());
        restart();
        assertEquals(0, FavoritesManager.getInstance(null).getBookmarkCount());
    }

    /**
     * Exercises SearchEngineManager directly. Text with a scheme passes through unchanged, while
     * dotted or multi-word text becomes an encoded search synchronously. A host:port is probed in
     * the background. The loop checks that a newer search cancels a pending probe, and the last
     * part checks that a failed probe falls back to a search exactly once.
     */
    @Test
    public void searchKeepsSchemesSearchesShortTextAndCancelsProbes() throws Exception {
        SearchEngineManager engines = SearchEngineManager.getInstance();
        final ArrayList<String> urls = new ArrayList<>();
        SearchEngineManager.ResultCallback callback = new SearchEngineManager.ResultCallback() {
            @Override
            public void onResult(String url) {
                urls.add(url);
            }
        };
        engines.search("https://a.b/c d", callback);
        engines.search("a.b", callback);
        engines.search("cat dog", callback);
        assertEquals(Arrays.asList("https://a.b/c d", BAIDU + "a.b", BAIDU + "cat+dog"), urls);
        urls.clear();
        // The probe of this address fails, so the callback receives a search for the text with its
        // colon encoded as %3A.
        engines.search("127.0.0.1:1", callback);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return urls.size() > 0;
            }
        });
        assertEquals(Arrays.asList(BAIDU + "127.0.0.1%3A1"), urls);
        String host = stubServer().substring("http://".length());
        for (String next : new String[]{"cat", "http://a.b/"}) {
            urls.clear();
            engines.search(host, callback);
            engines.search(next, callback);
            // Waits up to five seconds (500 × 10 ms) until something is posted to the main looper,
            // then settles so the assertion sees every callback that arrived, not just the first.
            for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
                Thread.sleep(10);
            }
            settle();
            assertEquals(1, urls.size());
            // The single result must come from the second search. A URL equal to the probed host
            // would mean the cancelled probe still reported.
            assertNotEquals("http://" + host, urls.get(0));
        }
        urls.clear();
        final String closed = closedServer().substring("http://".length());
        engines.search(host, callback);
        engines.search(closed, callback);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return urls.contains(BAIDU + closed.replace(":", "%3A"));
            }
        });
        // The extra half-second gives a late result from the cancelled live-host probe time to
        // arrive, so the count check would catch it.
        Thread.sleep(500);
        settle();
        assertEquals(1, urls.size());
    }

    /**
     * First encodes and decodes a TaskRecord whose title and URL contain commas and ampersands,
     * requiring an identical toString. Then it moves favourites and adds one for an unknown host
     * and one for a pearvideo URL. It checks their icons (-1 for the unknown host, the pearvideo
     * logo for the matching one) before and after a reload from storage.
     */
    @Test
    public void taskRecordKeepsCommasAndFavoritesMoveWithIcons() throws Exception {
        TaskRecord record = new TaskRecord("a,b & c", "http://x.example/?q=1,2&r=3");
        record.setType(2);
        TaskRecord decoded = new TaskRecord();
        decoded.decode(record.encode());
        assertEquals(record.toString(), decoded.toString());
        FavoritesManager favorites = FavoritesManager.getInstance(null);
        favorites.requestLoad();
        settle();
        favorites.moveFavorite(0, 7);
        favorites.moveFavorite(3, 3);
        favorites.addFavorite(new TaskRecord("x", "http://unknown.example/"));
        favorites.addFavorite(new TaskRecord("y", "http://m.pearvideo.com/abc"));
        assertEquals(-1, favorites.getFavorite(8).getIcon());
        assertEquals(R.mipmap.ic_logo_lishipin, favorites.getFavorite(9).getIcon());
        settle();
        resetApp();
        favorites = FavoritesManager.getInstance(null);
        favorites.requestLoad();
        settle();
        assertEquals(10, favorites.getFavoriteCount());
        assertEquals(R.mipmap.ic_logo_lishipin, favorites.getFavorite(0).getIcon());
        assertEquals("https://weibo.com/tv", favorites.getFavorite(7).getUrl());
        assertEquals(R.mipmap.ic_logo_sina_video, favorites.getFavorite(7).getIcon());
        assertEquals(-1, favorites.getFavorite(8).getIcon());
    }
}
