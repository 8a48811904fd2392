/*
 * Resolves watch URLs carrying a v= parameter into downloadable formats. buildTask takes the text
 * after v= as the video id and, on even retry counts, queries the get_video_info endpoint of the
 * server SettingsStore maps for the site; a short, error-flagged or marked reply, or an odd retry
 * count, switches to scraping the fallback page's video sources instead. Each path builds a
 * MediaInfo whose page URL is the video id, or calls retry. isSupportedUrl must run first because
 * it sets the retry budget that retry counts down, so attempts alternate between the two sources.
 */
package com.downloader;

import android.text.format.Formatter;

import downloader.smalltool.com.downloader.App;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

public class YoutubeExtractor extends VideoParser {
    /**
     * Attempts left; set to 4 by isSupportedUrl, and its parity picks the source in buildTask.
     */
    private int retryCount;

    /**
     * Downloads the body as one string with line breaks dropped. Exceptions are swallowed: a
     * status of 300 or above or a connection failure gives an empty string, a mid-read error gives
     * what was read so far. All three stream layers are closed in finally.
     */
    private String fetchText(String urlString) {
        BufferedReader reader = null;
        InputStreamReader streamReader = null;
        InputStream inputStream = null;
        StringBuilder builder = new StringBuilder();
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            int code = connection.getResponseCode();
            if (code < 300) {
                inputStream = connection.getInputStream();
                streamReader = new InputStreamReader(inputStream);
                reader = new BufferedReader(streamReader);
                String line;
                while((line = reader.readLine()) != null){
                    builder.append(line);
                }
            } else {
                throw new  Exception("HTTP Request is not success, Response code is " + code);
            }

        } catch (Exception e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (streamReader != null) {
                try {
                    streamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return builder.toString();
    }

    /**
     * Decrements first, so from 4 the attempts run at counts 4, 3, 2 and 1 and the fourth failure
     * returns null. Each retry waits 200 ms and recurses into buildTask.
     */
    private MediaInfo retry() {
        if (--retryCount > 0) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            return buildTask();
        }
        return null;
    }

    /**
     * Same slicing as in M3u8Extractor, except end must be non-null; the slice runs to the string
     * end when end is not found.
     */
    String substringBetween(String string, String start, String end) {
        int startLength = start.length();
        int startIndex = string.indexOf(start);
        if(startIndex < 0){
            return null;
        }
        int endIndex = string.indexOf(end, startIndex + startLength);
        return string.substring(startIndex + startLength, endIndex < 0 ? string.length() : endIndex);
    }

    @Override
    public MediaInfo buildTask() {
        //try get_video_info first, fall back to https://safeshare.tv
        int index = currentUrl.indexOf("v=");
        // index > 0 rejects a URL that starts with v=; everything after v= becomes the id,
        // including any later parameters.
        if (index > 0) {
            String videoId = currentUrl.substring(index + 2);
            // Odd retry counts skip get_video_info and leave text empty, which forces the fallback
            // branch below.
            String text = (retryCount % 2 == 0 ? fetchText(SettingsStore.getInstance().getServer("http://www.youtube.com")
                    + "/get_video_info?video_id=" + videoId) : "");
            if (text.length() < 100 || text.contains("errorcode") || text.contains("vm=CAMQARg")) { //invalid -> https://safeshare.tv
                text = fetchText(SettingsStore.getInstance().getServer("https://safeshare.tv")
                        + "/submit?url=https://youtube.com/watch?v=" + videoId);
                String title = "";
                // The title is the value attribute of the input tag containing id="videoTitle":
                // the code finds that tag's closing > and searches back for the nearest <input.
                index = text.indexOf("id=\"videoTitle\"");
                if (index >= 0) {
                    int end = text.indexOf(">", index);
                    if (end >= 0) {
                        index = text.substring(0, end).lastIndexOf("<input");
                        if (index >= 0) {
                            String section = text.substring(index, end);
                            title = substringBetween(section, "value=\"", "\"");
                        }
                    }
                }
                // Only the first video element is read; each part after a <source split is one
                // candidate.
                String videos = substringBetween(text, "<video", "</video>");
                if (videos == null) {
                    return retry();
                } else {
                    VideoFormat format = null;
                    ArrayList<VideoFormat> formatList = new ArrayList<>();
                    String[] items = videos.split("<source");
                    // Index 0 holds text before the first <source and is skipped.
                    for (int i = 1; i < items.length; i++) {
                        String item = items[i];
                        String url = substringBetween(item, "src='", "'");
                        if (url != null) {
                            format = new VideoFormat();
                            format.setUrl(url);
                            format.setContainer(substringBetween(item, "type='video/", "'"));
                            // clen in the source URL gives a byte length, shown as a readable size
                            // through Formatter.formatFileSize; sources without clen are not added
                            // here.
                            String clen = substringBetween(url, "clen=", "&");
                            String size = "";
                            if (clen != null) {
                                try {
                                    size = Formatter.formatFileSize(App.instance, Integer.parseInt(clen));
                                } catch (Exception e) {}
                                formatList.add(format);
                            }
                            // quality stays empty when clen is missing or unparsable.
                            format.setQuality(size);
                        }
                    }
                    // If no source had clen, the last source with a src becomes the only format.
                    if (format != null && formatList.size() == 0) {
                        formatList.add(format);
                    }
                    if (formatList.size() > 0) {
                        MediaInfo mediaInfo = new MediaInfo();
                        mediaInfo.setFormats(formatList);
                        mediaInfo.setName(title);
                        // The bare video id is stored as page URL, so getDownloadUrl returns it
                        // rather than a stream URL.
                        mediaInfo.setPageUrl(videoId);
                        return mediaInfo;
                    } else {
                        return retry();
                    }
                }
            } else { //parse get_video_info response
                // The reply is a form-encoded string; title and url_encoded_fmt_stream_map are
                // read up to the next & and percent-decoded afterwards.
                String title = substringBetween(text, "title=", "&");
                String videos = substringBetween(text, "url_encoded_fmt_stream_map=", "&");
                if (videos == null) {
                    return retry();
                } else {
                    ArrayList<VideoFormat> formatList = new ArrayList<>();
                    // After decoding, the map is a comma-separated list of per-format parameter
                    // strings.
                    videos = URLDecoder.decode(videos);
                    String[] items = videos.split(",");
                    for (String item : items) {
                        // The &url= pattern needs a preceding parameter, so a url listed first in
                        // an item is not found.
                        String url = substringBetween(item, "&url=", "&");
                        if (url != null) {
                            url = URLDecoder.decode(url);
                            // Only stream URLs that already carry a signature parameter are kept.
                            if(url.contains("&signature=")){
                                VideoFormat format = new VideoFormat();
                                format.setUrl(url);
                                format.setQuality(substringBetween(item, "quality=", "&"));
                                String type = substringBetween(item, "type=", "&"); //&type=video%2Fmp4%3B+codecs
                                if (type != null) {
                                    type = URLDecoder.decode(type);//video/mp4; codec="avc1.42001E, mp4a.40.2"
                                    // For "video/mp4; codecs=..." this leaves "mp4" as the
                                    // container.
                                    type = substringBetween(type, "video/", ";");
                                    format.setContainer(type);
                                }
                                formatList.add(format);
                            }
                        }
                    }

                    if (formatList.size() > 0) {
                        MediaInfo mediaInfo = new MediaInfo();
                        mediaInfo.setFormats(formatList);
                        // A missing title stays null so MediaInfo.getName derives a name from the
                        // URL.
                        mediaInfo.setName(title == null ? null : URLDecoder.decode(title));
                        mediaInfo.setPageUrl(videoId);
                        return mediaInfo;
                    } else {
                        return retry();
                    }
                }
            }
        }
        // Reached when the URL has no v= after its first character.
        return retry();
    }

    @Override
    public boolean isSupportedUrl(String url) {
        // A null URL is rejected; each accepted URL resets retryCount to 4 before buildTask runs.
        boolean res = (url != null && url.contains("youtube.com/watch?"));
        if (res) {
            retryCount = 4;
        }
        return res;
    }
}
