/*
 * Holds two in-memory lists, favorites and bookmarks, each saved as one "&"-joined string in an
 * app file. requestLoad posts loadEvent: on the first run, as SettingsStore reports it, favorites
 * is seeded with built-in sites and saved; otherwise both files are parsed and favorite icons
 * recomputed. Either way refreshEvent then calls each registered FavoritesListener. Adding saves
 * through a posted event, while remove and move change only memory until a requestSave method is
 * called. Both lists are null until the load has run.
 */
package com.downloader;

import android.content.Context;

import downloader.smalltool.com.downloader.App;
import downloader.smalltool.com.downloader.R;

import java.util.ArrayList;

public class FavoritesManager implements EventBus.EventListener {
    private static volatile FavoritesManager instance;
    private final int loadEvent = 1;
    private final String separator = "&";
    /**
     * File names passed to saveList and CommonUtils.readFile.
     */
    private final String favoriteKey = "favorite";

    private final String bookmarkKey = "bookmark";
    private final int saveFavoritesEvent = 2;
    private final int saveBookmarksEvent = 3;
    private final int refreshEvent = 4;
    private ArrayList<TaskRecord> favorites;
    private ArrayList<TaskRecord> bookmarks;
    private ArrayList<FavoritesListener> listeners;
    /**
     * siteUrls and siteIcons are parallel arrays, and loadDefaultSites pairs them with its titles
     * as well, so all three must keep the same length and order.
     */
    private String[] siteUrls = new String[]{"https://weibo.com/tv", "http://m.pearvideo.com/", "http://m.utovr.com", "http://www.meipai.com",
            "http://m.yinyuetai.com", "https://m.open.163.com/", "http://k.360kan.com", "http://m.baomihua.com"};
    private int[] siteIcons = new int[]{R.mipmap.ic_logo_sina_video, R.mipmap.ic_logo_lishipin, R.mipmap.ic_logo_vr,
            R.mipmap.ic_logo_meipai, R.mipmap.ic_logo_music_mv, R.mipmap.ic_logo_wangyi_video, R.mipmap.ic_logo_fastvideo, R.mipmap.ic_logo_baomihua};
    private SettingsStore settings;

    private FavoritesManager(Context context) {
        settings = SettingsStore.getInstance();
        listeners = new ArrayList<>();
    }

    public static FavoritesManager getInstance(Context context) {
        if (instance == null) {
            synchronized (FavoritesManager.class) {
                if (instance == null) {
                    instance = new FavoritesManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * An empty list removes the file, so the next load reads an empty list.
     */
    private boolean saveList(ArrayList<TaskRecord> list, String key) {
        int size = list.size();
        if (size <= 0) {
            App.instance.deleteFile(key);
            return true;
        }
        StringBuilder sb = new StringBuilder();
        for (TaskRecord fav : list) {
            sb.append(fav.encode()).append(separator);
        }
        // Drops the trailing separator; size > 0 guarantees at least one was appended.
        sb.deleteCharAt(sb.length() - 1);

        return CommonUtils.saveToFile(sb.toString(), key);
    }

    /**
     * Each "&"-separated piece decodes into one TaskRecord, so an encoded entry that contains "&"
     * would be split in two.
     */
    private ArrayList<TaskRecord> parseList(String src) {
        ArrayList<TaskRecord> list = new ArrayList<>();
        if (src != null) {
            String[] strs = src.split(separator);
            for (String s : strs) {
                TaskRecord fav = new TaskRecord();
                fav.decode(s);
                list.add(fav);
            }
        }
        return list;
    }

    /**
     * The first siteUrls prefix that matches decides the icon. The icon is set to -1 when no
     * prefix matches.
     */
    private void applyIcon(TaskRecord fav) {
        String url = fav.getUrl();
        for (int i = 0; i < siteUrls.length; i++) {
            if (url.startsWith(siteUrls[i])) {
                fav.setIcon(siteIcons[i]);
                return;
            }
        }
        fav.setIcon(-1);
    }

    public void requestLoad() {
        EventBus.postWorker(this, loadEvent);
    }

    @Override
    public void onResult(int what, int arg1, int arg2, Object param) {
        if (loadEvent == what) {
            // The first run seeds only favorites; bookmarks starts empty and is not saved.
            if (settings.isFirstFavorite()) {
                favorites = new ArrayList<>();
                bookmarks = new ArrayList<>();
                loadDefaultSites();
                // Listeners are told before the save, and the first-run flag is cleared only if
                // the save succeeds, so a failed save seeds the sites again on the next load.
                EventBus.postMain(this, refreshEvent);
                if (saveList(favorites, favoriteKey)) {
                    settings.markFavoriteShown();
                }
            } else {
                favorites = parseList(CommonUtils.readFile(favoriteKey));
                bookmarks = parseList(CommonUtils.readFile(bookmarkKey));
                // Icons are not stored, so they are recomputed from each URL after parsing;
                // bookmarks get none.
                for (TaskRecord fav : favorites) {
                    applyIcon(fav);
                }
                EventBus.postMain(this, refreshEvent);
            }
        } else if (saveFavoritesEvent == what) {
            saveList(favorites, favoriteKey);
        } else if (saveBookmarksEvent == what) {
            saveList(bookmarks, bookmarkKey);
        } else if (refreshEvent == what) {
            notifyListeners();
        }
    }

    private void notifyListeners() {
        // size() is read on every pass, so a listener added during a callback is called in the
        // same round.
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onChanged();
        }
    }

    private void loadDefaultSites() {
        String[] titles = new String[]{"微博视频", "梨视频", "VR视频", "美拍", "音悦台", "公开课", "快视频", "爆米花视频"};
        for (int i = 0; i < siteUrls.length; i++) {
            TaskRecord fav = new TaskRecord(titles[i], siteUrls[i]);
            fav.setType(1);
            fav.setIcon(siteIcons[i]);
            favorites.add(fav);
        }
    }

    public void addListener(FavoritesListener listener) {
        listeners.add(listener);
    }

    public void removeListener(FavoritesListener listener) {
        listeners.remove(listener);
    }

    public int getFavoriteCount() {
        return favorites.size();
    }

    public TaskRecord getFavorite(int index) {
        return favorites.get(index);
    }

    /**
     * Favorites get type 1 and bookmarks type 2; the icon is set before the save is queued.
     */
    public void addFavorite(TaskRecord fav) {
        fav.setType(1);
        favorites.add(fav);
        applyIcon(fav);
        requestSaveFavorites();
    }

    public void removeFavorite(TaskRecord fav) {
        // Memory only; requestSaveFavorites writes it out.
        favorites.remove(fav);
    }

    public void requestSaveFavorites() {
        EventBus.postWorker(this, saveFavoritesEvent);
    }

    /**
     * Remove, then insert at dest: moving 0 to 2 in [A,B,C,D] gives [B,C,A,D]. dest indexes the
     * shortened list, so it must be at most size - 1.
     */
    public void moveFavorite(int start, int dest) {
        if (start == dest) {
            return;
        }

        TaskRecord fav = favorites.remove(start);
        favorites.add(dest, fav);
    }

    public int getBookmarkCount() {
        return bookmarks.size();
    }

    public TaskRecord getBookmark(int index) {
        return bookmarks.get(index);
    }

    public void addBookmark(TaskRecord fav) {
        fav.setType(2);
        bookmarks.add(fav);
        requestSaveBookmarks();
    }

    public void removeBookmark(TaskRecord fav) {
        bookmarks.remove(fav);
    }

    public void requestSaveBookmarks() {
        EventBus.postWorker(this, saveBookmarksEvent);
    }

    public interface FavoritesListener {
        void onChanged();
    }
}
