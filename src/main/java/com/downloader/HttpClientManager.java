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
 * through MessageDispatcher.
 */
public class HttpClientManager implements MessageDispatcher.MessageHandler {

    private static volatile HttpClientManager instance = null;
    private OkHttpClient client;
    private HashMap<String, ResponseCallback> callbacks;
    private final int MSG_FAILURE = 1;
    private final int MSG_SUCCESS = 2;

    private HttpClientManager() {
        File cacheDirectory = App.instance.getCacheDir();
        int cacheSize = 10 * 1024 * 1024; // 10 MiB
        Cache cache = new Cache(cacheDirectory, cacheSize);

        client = new OkHttpClient.Builder()
                .a(120, TimeUnit.SECONDS)
                .b(180, TimeUnit.SECONDS)
                .c(60, TimeUnit.SECONDS)
                .cache(cache)
                .a();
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
        MessageDispatcher.sendMessage(this, MSG_SUCCESS, result);
    }

    private void postFailure(Result result) {
        MessageDispatcher.sendMessage(this, MSG_FAILURE, result);
    }

    /**
     * Blocks the calling thread. Returns the body stream, which the caller must close, or null
     * when the response is unsuccessful or the request fails.
     */
    public InputStream openStream(String url, boolean isCache) {

        // With caching enabled, a cached response up to 600 seconds old is acceptable; otherwise
        // the CacheControl.a constant is used.
        CacheControl cacheControl = isCache ?
                new CacheControl.Builder().a(600, TimeUnit.SECONDS).c() : CacheControl.a;
        Request request = new Request.Builder()
                .cacheControl(cacheControl).a(url).a();

        InputStream is = null;

        final Call call = client.x().a().newCall(request);
        try {
            Response response = call.a();
            if (response != null && response.d()) {
                ResponseBody body = response.h();
                is = body.d();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return is;
    }

    @Override
    public void handleMessage(int what, int arg1, int arg2, Object obj) {
        if (MSG_SUCCESS == what) {
            Result result = (Result) obj;
            // Removing by URL means that if two requests for the same URL overlap, the later
            // callback replaces the earlier one and only one is called.
            ResponseCallback callback = callbacks.remove(result.url);
            if (callback != null) {
                callback.onSuccess(result.url, result.message);
            }
        } else if (MSG_FAILURE == what) {
            Result result = (Result) obj;
            ResponseCallback callback = callbacks.remove(result.url);
            // Unlike the success branch, there is no null check here.
            callback.onFailure(result.url, result.message);
        }
    }

    public void request(final String url, ResponseCallback callback, boolean enableCache) {
        // A no-op callback keeps the map entry non-null, so handleMessage can call it without
        // checking.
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
                new CacheControl.Builder().a(600, TimeUnit.SECONDS).c() : CacheControl.a;
        Request request = new Request.Builder()
                .cacheControl(cacheControl).a(url).a();
        final Call call = client.x().a().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postFailure(new Result(url, e == null ? "UNknow Error" : e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response != null && response.d()) {
                    postSuccess(new Result(url, response.h().e()));
                } else {
                    postFailure(new Result(url, "Response Error"));
                }
            }
        });
    }

    public void enqueue(String url, final Callback callback) {
        Request request = new Request.Builder().a(url).a();
        final Call call = client.x().a().newCall(request);
        call.enqueue(callback);
    }

}
