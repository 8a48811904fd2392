package com.downloader;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Executors;

public class SearchEngineManager {
    private static volatile SearchEngineManager instance;
    private String[] engineNames;
    private String lastQuery;
    private AsyncTask<String, Void, String> searchTask;
    private SettingsStore settings;
    private SearchEngine currentEngine;
    private int engineIndex;
    private SearchEngine[] engines;

    private SearchEngineManager() {
        engineNames = new String[]{"Baidu", "Youtube", "Bing"};
        String[] searchUrls = new String[]{"https://www.baidu.com/s?wd=",
                "https://m.youtube.com/results?q=",
                "https://m.bing.com/search?q="};

        settings = SettingsStore.getInstance();
        // The stored index must be 0..2 or the array lookup throws.
        engines = new SearchEngine[3];
        engines[0] = new SearchEngine();
        engines[0].name = engineNames[0];
        engines[0].searchUrl = searchUrls[0];
        engines[1] = new SearchEngine();
        engines[1].name = engineNames[1];
        engines[1].searchUrl = searchUrls[1];
        engines[2] = new SearchEngine();
        engines[2].name = engineNames[2];
        engines[2].searchUrl = searchUrls[2];
        engineIndex = settings.getSearchUrlIndex();
        currentEngine = engines[engineIndex];
    }

    public static SearchEngineManager getInstance() {
        if (instance == null) {
            synchronized (SearchEngineManager.class) {
                if (instance == null) {
                    instance = new SearchEngineManager();
                }
            }
        }
        return instance;
    }

    /**
     * The same 0..2 bound applies; the choice is written to settings so the next instance starts
     * with it.
     */
    public void setEngine(int index) {
        currentEngine = engines[index];
        engineIndex = index;
        settings.setSearchUrlIndex(index);
    }

    public void search(String inputUrl, final ResultCallback callback) {
        if (inputUrl.startsWith("http://") || inputUrl.startsWith("https://")) {
            // A running probe is cancelled so its late result cannot reach a callback after this
            // one.
            if (searchTask != null) {
                searchTask.cancel(true);
                searchTask = null;
                lastQuery = null;
            }
            callback.onResult(inputUrl);
            return;
        }

        // Example: "cats" has no dot and "a.b" has only three characters, so both become searches.
        if (!inputUrl.contains(".") || inputUrl.length() < 4) {
            if (searchTask != null) {
                searchTask.cancel(true);
                searchTask = null;
                lastQuery = null;
            }
            // Form-encodes the text, so spaces become "+".
            String query = URLEncoder.encode(inputUrl);
            callback.onResult(currentEngine.searchUrl + query);
            return;
        }
        String query = URLEncoder.encode(inputUrl);
        String url = "http://" + inputUrl;
        // Submitting the same input again while its probe is pending starts nothing, and no
        // callback is made for that repeat.
        if (!query.equals(lastQuery)) {
            if (searchTask != null) {
                searchTask.cancel(true);
            }
            lastQuery = query;
            searchTask = new AsyncTask<String, Void, String>() {

                @Override
                protected String doInBackground(String... params) {
                    return resolveUrl(params);
                }

                @Override
                protected void onCancelled() {
                    // Clearing lastQuery lets the same input start a fresh probe later.
                    lastQuery = null;
                    super.onCancelled();
                }

                @Override
                protected void onPostExecute(String url) {
                    deliverResult(url);
                }

                // Uses the input as an address if it answers, otherwise searches for it
                protected String resolveUrl(String... params) {
                    try {
                        HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
                        int code = conn.getResponseCode();
                        conn.disconnect();
                        // Any status below 500, including 404 or a redirect, counts as reachable;
                        // only a server error or a thrown exception falls back to a search.
                        if (code < 500) {
                            return params[0];
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return currentEngine.searchUrl + params[1];
                }

                protected void deliverResult(String url) {
                    // Cleared before the check so the input can be probed again on its next
                    // submission.
                    lastQuery = null;
                    if (!isCancelled()) {
                        callback.onResult(url);
                    }
                }
            };
            // params[0] is the address to probe and params[1] the encoded text for the fallback
            // query; each probe gets a new thread pool.
            searchTask.executeOnExecutor(Executors.newCachedThreadPool(),
                    new String[]{url, query});
        }
    }

    public SearchEngine getCurrentEngine() {
        return currentEngine;
    }

    public int getEngineIndex() {
        return engineIndex;
    }

    public String[] getEngineNames() {
        return engineNames;
    }

    public interface ResultCallback {
        void onResult(String url);
    }

    public class SearchEngine {
        public String name;
        public String searchUrl;
    }
}
