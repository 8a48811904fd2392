/*
 * Wraps one OkHttp client with a 10 MiB disk cache and offers three ways to fetch a URL.
 * openStream blocks and returns the body stream. request enqueues the call and hands the body text
 * to a ResponseCallback. enqueue passes an OkHttp Callback straight through. request stores its
 * callback under the URL; the network thread then posts a Result through EventBus into onResult,
 * which removes the callback and calls it.
 */
package com.downloader;

import downloader.smalltool.com.downloader.App;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Singleton OkHttp client with a 10 MiB disk cache. Request callbacks are keyed by URL and run
 * through EventBus.
 */
public class HttpClientManager implements EventBus.EventListener {

    private static volatile HttpClientManager instance = null;
    private OkHttpClient client;
    /**
     * One callback per URL. A second request for a URL still in flight replaces the first
     * callback. The first result to arrive goes to the newer callback, and the later result finds
     * no entry and is dropped.
     */
    private HashMap<String, ResponseCallback> callbacks;
    private final int MSG_FAILURE = 1;
    private final int MSG_SUCCESS = 2;

    private HttpClientManager() {
        File cacheDirectory = App.instance.getCacheDir();
        int cacheSize = 10 * 1024 * 1024; // 10 MiB
        Cache cache = new Cache(cacheDirectory, cacheSize);

        client = new OkHttpClient.Builder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(180, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .cache(cache)
                .build();
        callbacks = new HashMap<>();
    }

    public static HttpClientManager getInstance() {
        if (instance == null) {
            synchronized (HttpClientManager.class) {
                if (instance == null) {
                    instance = new HttpClientManager();
                }
            }
        }

        return instance;
    }

    public interface ResponseCallback {
        void onSuccess(String url, String content);
        void onFailure(String url, String error);
    }

    class Result {
        String url;
        String message;
        Result(String url, String msg) { this.url = url; message = msg; }
    }

    private void postSuccess(Result result) {
        EventBus.postMainWithObject(this, MSG_SUCCESS, result);
    }

    private void postFailure(Result result) {
        EventBus.postMainWithObject(this, MSG_FAILURE, result);
    }

    /**
     * Blocks the calling thread until the response headers arrive. Returns the body stream of a
     * successful response, which the caller must close, or null for any other status or an
     * IOException.
     */
    public InputStream openStream(String url, boolean isCache) {

        // With caching enabled, a cached response up to 600 seconds old is acceptable; otherwise
        // the FORCE_NETWORK constant is used.
        CacheControl cacheControl = isCache ?
                new CacheControl.Builder().maxAge(600, TimeUnit.SECONDS).build() : CacheControl.FORCE_NETWORK;
        Request request = new Request.Builder()
                .cacheControl(cacheControl).url(url).build();

        InputStream is = null;

        final Call call = client.newBuilder().build().newCall(request);
        try {
            Response response = call.execute();
            if (response != null && response.isSuccessful()) {
                ResponseBody body = response.body();
                is = body.byteStream();
            } else if (response != null) {
                // No stream is handed out for an unsuccessful response, so it is closed here to
                // release its resources.
                response.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return is;
    }

    @Override
    public void onResult(int what, int arg1, int arg2, Object obj) {
        if (MSG_SUCCESS == what) {
            Result result = (Result) obj;
            // Using remove() instead of get() makes each registered callback fire at most once.
            ResponseCallback callback = callbacks.remove(result.url);
            if (callback != null) {
                callback.onSuccess(result.url, result.message);
            }
        } else if (MSG_FAILURE == what) {
            Result result = (Result) obj;
            ResponseCallback callback = callbacks.remove(result.url);
            if (callback != null) {
                callback.onFailure(result.url, result.message);
            }
        }
    }

    public void request(final String url, ResponseCallback callback, boolean enableCache) {
        // A no-op callback keeps the map entry non-null.
        if (callback == null) {
            callback = new ResponseCallback() {
                @Override
                public void onSuccess(String url, String content) {}
                @Override
                public void onFailure(String url, String error) {}
            };
        }
        callbacks.put(url, callback);

        CacheControl cacheControl = enableCache ?
                new CacheControl.Builder().maxAge(600, TimeUnit.SECONDS).build() : CacheControl.FORCE_NETWORK;
        Request request = new Request.Builder()
                .cacheControl(cacheControl).url(url).build();
        final Call call = client.newBuilder().build().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postFailure(new Result(url, e == null ? "UNknow Error" : e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response != null && response.isSuccessful()) {
                    // string() reads the whole body into memory and closes it before the text is
                    // posted.
                    postSuccess(new Result(url, response.body().string()));
                } else {
                    response.close();
                    postFailure(new Result(url, "Response Error"));
                }
            }
        });
    }

    /**
     * Skips the callback map, EventBus and cache control; the given callback runs directly on
     * OkHttp's worker thread.
     */
    public void enqueue(String url, final Callback callback) {
        Request request = new Request.Builder().url(url).build();
        final Call call = client.newBuilder().build().newCall(request);
        call.enqueue(callback);
    }

}
