/*
 * Singleton around the "downloader_sp" SharedPreferences. It stores a search URL index, a
 * pseudo-unique id, a Wi-Fi-only flag, per-server overrides, a favorite-shown flag and an app
 * start counter. Setters use apply(), so later reads see the new value at once while the disk
 * write happens in the background.
 */
package com.downloader;

import android.content.Context;
import android.content.SharedPreferences;

import downloader.smalltool.com.downloader.App;

public class SettingsStore {

    private final String prefsName = "downloader_sp";
    private static volatile SettingsStore instance = null;
    private SharedPreferences prefs;

    private SettingsStore() {
        prefs = App.instance.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public static SettingsStore getInstance() {
        if (instance == null) {
            synchronized (SettingsStore.class) {
                if (instance == null) {
                    instance = new SettingsStore();
                }
            }
        }
        return instance;
    }

    public void setSearchUrlIndex(int index) {
        prefs.edit().putInt("search_url_index", index).apply();
    }

    public void setPseudoUniqueId(String ui) {
        prefs.edit().putString("pseudo_unique_id", ui).apply();
    }

    public void setOnlyWifiDownload(boolean flag) {
        prefs.edit().putBoolean("only_wifi_download", flag).apply();
    }

    /**
     * The scheme, host and port ("http://127.0.0.1:8080") that stand for a server the code names
     * by its default address.
     */
    public String getServer(String defaultServer) {
        // The key is "server_" plus the default address, so each default has its own override and
        // falls back to itself.
        return prefs.getString("server_" + defaultServer, defaultServer);
    }

    public void setServer(String defaultServer, String server) {
        prefs.edit().putString("server_" + defaultServer, server).apply();
    }

    public boolean isFirstFavorite() { return prefs.getBoolean("oneFavorite" , true); }
    public void  markFavoriteShown() { prefs.edit().putBoolean("oneFavorite", false).apply(); }
    public int getSearchUrlIndex() { return prefs.getInt("search_url_index", 0); }
    public boolean isOnlyWifiDownload() {return prefs.getBoolean("only_wifi_download", true); }
    public String getPseudoUniqueId() { return prefs.getString("pseudo_unique_id", null); }

    /**
     * Returns the stored count and stores one more, so the first call returns 1 and stores 2. When
     * the next value would equal Integer.MAX_VALUE, 0 is stored instead.
     */
    public int getAndIncrementStartCount() {
        int ret = prefs.getInt("app_start_count", 1);

        int next = ret + 1;
        if (next == Integer.MAX_VALUE) {
            next = 0;
        }
        prefs.edit().putInt("app_start_count", next).apply();
        return ret;
    }
}
