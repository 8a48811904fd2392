/*
 * Treats a direct .mp4 link as a single mp4 format and strips any query after .mp4 to form the
 * page URL.
 */
package com.downloader;

import java.util.ArrayList;

public class Mp4Extractor extends VideoParser {

    @Override
    public MediaInfo buildTask() {
        MediaInfo mediaInfo = new MediaInfo();
        ArrayList<VideoFormat> videoList = new ArrayList<>();
        VideoFormat format = new VideoFormat();
        format.setUrl(currentUrl);
        format.setContainer("mp4");
        videoList.add(format);
        mediaInfo.setFormats(videoList);
        int index = currentUrl.indexOf(".mp4?");
        if (index > 0) {
            mediaInfo.setPageUrl(currentUrl.substring(0, index));
        } else {
            mediaInfo.setPageUrl(currentUrl);
        }
        return mediaInfo;
    }

    @Override
    boolean isSupportedUrl(String url) {
        // Matching depends on the parser's tag field too: tags beginning with one particular site
        // prefix are excluded even for .mp4 links.
        return !tag.startsWith("http://www.nba.com") && (url.endsWith(".mp4") || url.contains(".mp4?"));
    }
}
