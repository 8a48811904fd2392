/*
 * Downloads files over HTTP with resume support and reports the state to one listener per URL.
 * download() sends a Range request that starts at the temp file's current length, records the
 * listener and the call under the URL, and enqueues the call. On OkHttp's callback thread, the
 * body is written to the temp file, which is then renamed to the target. Start, progress, finish
 * and error events are posted through EventBus back into onResult. onResult finds the listener by
 * URL and, on finish or error, drops both map entries, so a listener must be in the map before any
 * event for its URL arrives.
 */
package com.downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Singleton that runs resumable OkHttp downloads and delivers listener callbacks through
 * EventBus. The maps are keyed by URL and are changed both from the caller and from
 * onResult.
 */
public class FileDownloader implements EventBus.EventListener {

    private OkHttpClient client = new OkHttpClient.Builder()
            .readTimeout(6000, TimeUnit.SECONDS)
            .writeTimeout(6000, TimeUnit.SECONDS)
            .build();
    /**
     * Holds one listener per URL. A later download() of the same URL replaces the entry, even when
     * it starts no new request.
     */
    private HashMap<String, DownloadListener> listeners = new HashMap<>();
    /**
     * Holds the in-flight calls by URL. An entry blocks a second request for that URL until
     * onResult or cancel removes it.
     */
    private HashMap<String, Call> calls = new HashMap<>();
    private static FileDownloader instance;

    public static FileDownloader getInstance() {
        if (instance == null) {
            synchronized (FileDownloader.class) {
                if (instance == null) {
                    instance = new FileDownloader();
                }
            }
        }
        return instance;
    }

    private FileDownloader() {
    }

    public interface DownloadListener {
        public void onStart(String url, int totalSize, int downloaded);
        public void onProgress(String url, int totalSize, int downloaded);
        public void onFinish(String url, File file);
        public void onError(String url, String error);
    }

    /**
     * Finish and error events carry a single object, so this bundles the URL with either the file
     * or the error text. Start and progress events pass the sizes as int arguments and the URL
     * itself as the object.
     */
    class DownloadArgs {
        File file;
        String url;
        String message;

        private DownloadArgs() {}
    }

    // Message codes: 0 = start, 1 = error, 2 = finish, 3 = progress
    private void sendProgress(final String url, int totalSize, int downloaded) {
        EventBus.postMainFull(this, 3, totalSize, downloaded, url);
    }
    private void sendFinish(final String url, final File file) {
        DownloadArgs downloadArgs = new DownloadArgs();
        downloadArgs.url = url;
        downloadArgs.file = file;
        EventBus.postMainWithObject(this, 2, downloadArgs);
    }
    private void sendError(final String url, final String error) {
        DownloadArgs downloadArgs = new DownloadArgs();
        downloadArgs.url = url;
        downloadArgs.message = error;
        EventBus.postMainWithObject(this, 1, downloadArgs);
    }
    private void sendStart(final String url, int totalSize, int downloaded) {
        EventBus.postMainFull(this, 0, totalSize, downloaded, url);
    }

    @Override
    public void onResult(int what, int arg1, int arg2, Object obj) {
        if (3 == what) {
            // For start and progress, obj is the URL string, arg1 is the total size and arg2 is
            // the number of bytes written so far.
            listeners.get(((String) obj)).onProgress((String) obj, arg1, arg2);
        } else if (0 == what) {
            listeners.get(((String) obj)).onStart((String) obj, arg1, arg2);
        } else if (1 == what) {
            DownloadArgs downloadArgs = (DownloadArgs) obj;
            DownloadListener listener = listeners.get(downloadArgs.url);
            // On error, both entries are removed before the listener runs, so onError can call
            // download() for the same URL and a fresh request will start.
            calls.remove(downloadArgs.url);
            listeners.remove(downloadArgs.url);
            listener.onError(downloadArgs.url, downloadArgs.message);
        } else if (2 == what) {
            DownloadArgs downloadArgs = (DownloadArgs) obj;
            // On finish, the call entry is removed only after onFinish returns. A download() of
            // the same URL made inside onFinish therefore records the listener but starts no
            // request.
            DownloadListener listener = listeners.get(downloadArgs.url);
            listeners.remove(downloadArgs.url);
            listener.onFinish(downloadArgs.url, downloadArgs.file);
            calls.remove(downloadArgs.url);
        }
    }

    /**
     * Removes the entry and cancels the call. The callbacks then see isCanceled() and post no
     * error, and the listener entry stays in the map.
     */
    public void cancel(String url) {
        if (calls.containsKey(url)) {
            Call call = calls.remove(url);
            call.cancel();
        }
    }

    /**
     *
     * @param url url of the file to be downloaded
     * @param tempFile temporary filename
     * @param targetFile file name
     * @param onDownloadProgressListener listener notified about the download state
     */
    public void download(final String url, final File tempFile, final File targetFile, DownloadListener onDownloadProgressListener){
        long downloadedLength = 0L;
        // The size of a partial temp file becomes the resume offset: a 1000-byte temp file sends
        // "bytes=1000-". With no temp file, the range starts at 0.
        if (tempFile.exists()){
            downloadedLength = tempFile.length();
        }
        Request request = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2.8) Firefox/3.6.8")
                .addHeader("RANGE", "bytes=" + downloadedLength + "-")
                .build();

        final Call call = client.newBuilder().build().newCall(request);
        listeners.put(url, onDownloadProgressListener);
        if (!calls.containsKey(url)) {
            calls.put(url, call);
            final long startOffset = downloadedLength;
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    String errorMessage = e == null ? "Unknow" : e.getMessage();
                    // A cancelled call reports nothing; any other failure becomes an error event
                    // carrying the exception message.
                    if (!call.isCanceled()) {
                        sendError(url, errorMessage);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    InputStream is = null;
                    FileOutputStream fos = null;
                    ResponseBody body = response.body();
                    int currentLength = 0;
                    // Example with offset 1000 and a 4000-byte body. A 206 reply gives a total of
                    // 5000, starts progress at 1000 and appends to the temp file. A 200 reply
                    // means the server sent the whole file, so the temp file is truncated,
                    // counting restarts at 0 and the total is 4000.
                    int totalSize = (int) (startOffset + body.contentLength());
                    int code = response.code();
                    try {
                        if (code == 206) {
                            currentLength = (int) startOffset;
                            fos = new FileOutputStream(tempFile, true);
                        } else if (code == 200) {
                            totalSize = (int) body.contentLength();
                            currentLength = 0;
                            fos = new FileOutputStream(tempFile);
                        } else {
                            // Any other status ends with an error event, and the finally block
                            // still closes the body.
                            sendError(url, response.message());
                            return;
                        }
                        sendStart(url, totalSize, currentLength);
                        is = body.byteStream();
                        byte[] buf = new byte[10240];
                        int count = -1;
                        // Because lastSendTime starts at 0, the first chunk sends progress at
                        // once. After that, progress goes out at most once per 300 ms, so the last
                        // bytes may be reported only through onFinish.
                        long lastSendTime = 0;
                        while ((count = is.read(buf)) != -1) {
                            fos.write(buf, 0, count);
                            currentLength += count;
                            long now = System.currentTimeMillis();
                            if (now - lastSendTime > 300) {
                                sendProgress(url, totalSize, currentLength);
                                lastSendTime = now;
                            }
                        }
                        fos.close();
                        // Setting fos to null stops the finally block from closing the stream a
                        // second time.
                        fos = null;
                        File finishedFile = null;
                        if (tempFile.renameTo(targetFile)) {
                            finishedFile = targetFile;
                        } else {
                            // When the rename to targetFile fails, the temp file is renamed to its
                            // own path with matches of ".temp" replaced by ".mp4". That path is
                            // reported whether or not this second rename succeeds.
                            String fallbackPath = tempFile.getAbsolutePath().replaceAll(".temp", ".mp4");
                            finishedFile = new File(fallbackPath);
                            tempFile.renameTo(finishedFile);
                        }

                        sendFinish(url, finishedFile);
                    } catch (Exception e) {
                        // A read interrupted by cancel() throws here, and the isCanceled() check
                        // keeps it from reaching the listener.
                        if (!call.isCanceled()) {
                            sendError(url, e.getMessage());
                        }
                    } finally {
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                            if (is != null) {
                                is.close();
                            }
                            body.close();
                        } catch (IOException ignored) {
                        }

                    }

                }
            });
        }
    }
}
