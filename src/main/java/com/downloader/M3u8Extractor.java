/*
 * Handles HLS (.m3u8) playlist URLs in two ways. buildTask reads the playlist at currentUrl
 * synchronously and turns it into a MediaInfo: a master playlist yields one VideoFormat per
 * #EXT-X-STREAM-INF variant, sorted by bandwidth and labelled with quality names, while a media
 * playlist yields a single format for the URL itself. loadPlaylist instead fetches a media
 * playlist asynchronously, parsePlaylist collects its segment URLs and durations, and the result
 * is posted through EventBus back into onResult, which hands it to the M3u8Listener set with
 * setListener. The listener must be set before the response arrives or the result is dropped.
 */
package com.downloader;

import downloader.smalltool.com.downloader.App;
import downloader.smalltool.com.downloader.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class M3u8Extractor extends VideoParser {
    /**
     * Event code tagging this extractor's posted playlist results; onResult passes other codes
     * only to the superclass.
     */
    private final int resultCode = 0x10;
    private String baseUrl;
    private M3u8Listener listener;

    /**
     * Callback for loadPlaylist, invoked from onResult: onError when fetching or parsing failed,
     * onSuccess with the parsed playlist.
     */
    public interface M3u8Listener {
        void onError();
        void onSuccess(TsPlaylist playlist);
    }

    /**
     * Parsed media playlist: segment URLs in file order and a length figure computed in
     * parsePlaylist.
     */
    public class TsPlaylist {
        public float duration;
        public ArrayList<String> urls;
    }

    /**
     * Reads the stream line by line, summing #EXTINF durations and collecting segment lines, with
     * relative ones prefixed by urlPrefix. Returns null for a null stream or a read error; the
     * reader is closed on both the normal and the error path.
     */
    private TsPlaylist parsePlaylist(final String dirPrefix, final String urlPrefix, InputStream inputStream) {
        if (null == inputStream) {
            return null;
        }
        //read lines
        BufferedReader reader = new BufferedReader ( new InputStreamReader(inputStream));
        ArrayList<String> lines = new ArrayList<>();
        try {
            String line;
            float trackDuration = 0, totalDuration = 0;
            while ((line = reader.readLine()) !=  null){
                if(line.startsWith("#EXTINF")){
                    // For "#EXTINF:9.5,title" this yields "9.5"; if no comma follows, the rest of
                    // the line is taken.
                    String duration = substringBetween(line, "#EXTINF:", ",");
                    if (duration != null) {
                        float f = Float.parseFloat(duration.trim());
                        // Only the first non-zero #EXTINF value becomes trackDuration; every value
                        // still adds to the total.
                        if (0 == trackDuration) {
                            trackDuration = f;
                        }
                        totalDuration += f;
                    }
                }
                else if (line.endsWith(".ts") || line.contains(".ts?")) {
                    if(!line.startsWith("http")){ //for relative path, append with server prefix
                        line = urlPrefix + line;
                    }
                    lines.add(line);
                }
            }

            reader.close();
            TsPlaylist tsPlaylist = new TsPlaylist();
            // Worked example: #EXTINF values 10, 10 and 5 sum to 25, padded to 27.5, then divided
            // by the first value 10 to give a duration of 2.75.
            float seconds = totalDuration * 1.1f;//ready for some error, add 10% seconds
            // total duration measured in units of the first segment's length
            tsPlaylist.duration = seconds / trackDuration;
            tsPlaylist.urls = lines;
            return tsPlaylist;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                reader.close();
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    /**
     * Returns this so the call can be chained with loadPlaylist.
     */
    public M3u8Extractor setListener(M3u8Listener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Returns the text after the first occurrence of start up to the next end after it, or to the
     * string's end when end is null or not found; null when start is absent. Example:
     * ("BANDWIDTH=800000,RES", "BANDWIDTH=", ",") gives "800000".
     */
    String substringBetween(String string, String start, String end) {
        int startLength = start.length();
        int startIndex = string.indexOf(start);
        if(startIndex < 0){
            return null;
        }
        int endIndex = end == null ? -1 :string.indexOf(end, startIndex + startLength);
        return string.substring(startIndex + startLength, endIndex < 0 ? string.length() : endIndex);
    }

    @Override
    public void onResult(int code, int arg1, int arg2, Object obj) {
        // The superclass runs first so its own handling of the event is kept.
        super.onResult(code, arg1, arg2, obj);
        if (code == resultCode) {
            TsPlaylist playlist = (TsPlaylist)obj;
            if (listener != null) {
                if (playlist == null) {
                    listener.onError();
                } else {
                    listener.onSuccess(playlist);
                }
            }
        }
    }

    public void loadPlaylist(File file, final String path, String url) {
        final String urlPrefix = url.substring(0, url.lastIndexOf("/")) + "/";
        final String dirPrefix = path + "/";
        HttpClientManager.getInstance().enqueue(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Results are reported through EventBus so the listener is called from onResult on
                // the main thread, where the download manager runs, not on the HTTP callback thread.
                EventBus.postMainWithObject(M3u8Extractor.this, resultCode, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A parse failure and an unsuccessful HTTP status both post a null playlist, which
                // onResult turns into listener.onError.
                if (response != null && response.isSuccessful()) {
                    TsPlaylist playlist = parsePlaylist(dirPrefix, urlPrefix, response.body().byteStream());

                    if (playlist == null) {
                        EventBus.postMainWithObject(M3u8Extractor.this, resultCode, null);
                    } else {
                        EventBus.postMainWithObject(M3u8Extractor.this, resultCode, playlist);
                    }
                } else {
                    response.close();
                    EventBus.postMainWithObject(M3u8Extractor.this, resultCode, null);
                }

            }
        });
    }

    @Override
    public MediaInfo buildTask() {
        // baseUrl keeps everything up to and including the last slash, so relative variant lines
        // in a master playlist resolve against the playlist's directory.
        int pos = currentUrl.lastIndexOf("/");
        baseUrl = currentUrl.substring(0, pos) + "/";
        // A null stream means the playlist could not be opened and buildTask returns null.
        InputStream inputStream = HttpClientManager.getInstance().openStream(currentUrl, true);
        if (inputStream != null) {
            MediaInfo mediaInfo = new MediaInfo();
            ArrayList<VideoFormat> formatList = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // The line after each stream tag is taken as that variant's URI; a missing or
                    // non-numeric BANDWIDTH becomes 0 through parseIntOrZero.
                    if (line.startsWith("#EXT-X-STREAM-INF")) {  //multiple format
                        String bandwidth = substringBetween(line, "BANDWIDTH=", ",");
                        VideoFormat format = new VideoFormat();
                        line = reader.readLine();
                        if(line.startsWith("http")){
                            format.setUrl(line);
                        }else{
                            format.setUrl(baseUrl + line);
                        }
                        format.setBandwidth(parseIntOrZero(bandwidth));
                        format.setContainer("m3u8");
                        formatList.add(format);
                    } else if (line.endsWith(".ts") || line.contains(".ts?")) {    //one format only
                        VideoFormat format = new VideoFormat();
                        format.setUrl(currentUrl);
                        format.setContainer("m3u8");
                        formatList.add(format);
                        break;
                    }
                }
                reader.close();
                int count = formatList.size();
                if (count > 0) {
                    // A single format is left without a quality label.
                    if (count > 1) {
                        // Ascending bandwidth: index 0 is the lowest bitrate, the last the
                        // highest.
                        Collections.sort(formatList, new Comparator() {
                            public int compareByBandwidth(VideoFormat f1, VideoFormat f2) {
                                return f1.getBandwidth() - f2.getBandwidth();
                            }

                            @Override
                            public int compare( Object lhs, Object rhs) {
                                return compareByBandwidth((VideoFormat)lhs, (VideoFormat)rhs);
                            }
                        });
                        // Labels come from the quality_array resource; indexes 0, 1 and 2 are used
                        // for low, medium and high.
                        String[]quality = App.instance.getResources().getStringArray(R.array.quality_array);
                        if (count > 3) { //more than 3 formats, keep 3 of them: low medium high
                            ArrayList<VideoFormat> list = new ArrayList<>();
                            VideoFormat low = formatList.get(0);
                            // Example: with five variants, indexes 0, 2 and 4 are kept; with four,
                            // indexes 0, 2 and 3.
                            VideoFormat medium = formatList.get(count / 2);
                            VideoFormat high = formatList.get(count - 1);

                            low.setQuality(quality[0]);
                            medium.setQuality(quality[1]);
                            high.setQuality(quality[2]);

                            list.add(low);
                            list.add(medium);
                            list.add(high);

                            formatList.clear();
                            formatList.addAll(list);
                        } else {
                            // With two or three variants every one is kept and labelled in
                            // ascending bandwidth order.
                            for (int i = 0; i < count; i ++) {
                                formatList.get(i).setQuality(quality[i]);
                            }
                        }
                    }
                    mediaInfo.setFormats(formatList);
                    int index = currentUrl.indexOf(".m3u8?");
                    if (index > 0) {
                        mediaInfo.setPageUrl(currentUrl.substring(0, index));   // strip query parameters
                    } else {
                        mediaInfo.setPageUrl(currentUrl);
                    }

                    index = currentUrl.lastIndexOf("/");
                    if (index > 0) {
                        index = currentUrl.substring(0, index - 1).lastIndexOf("/");
                        if (index > 0) {
                            int lastIndex = currentUrl.lastIndexOf(".m3u8");
                            if (lastIndex > 0) {
                                String name = currentUrl.substring(index + 1, lastIndex).replaceAll("/", "_");
                                mediaInfo.setName(name.length() > 32 ? CommonUtils.md5(name) : name);
                            }
                        }
                    }

                    return mediaInfo;
                }
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Null covers an unopenable stream, a read error, and a playlist with neither variants nor
        // segments.
        return null;
    }

    @Override
    boolean isSupportedUrl(String url) {
        // Matches a .m3u8 ending or a .m3u8 followed by a query string.
        return url.endsWith(".m3u8") || url.contains(".m3u8?");
    }

    /**
     * Any parse failure, including a null string, yields 0.
     */
    int parseIntOrZero(String string) {
        int result = 0;
        try {
            result = Integer.parseInt(string);
        } catch (Exception e) { }

        return result;
    }
}
