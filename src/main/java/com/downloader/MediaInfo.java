/*
 * Holds what an extractor found for one video: candidate formats plus the selected format's URL
 * and container, a display name and a page URL. setFormats selects the first format, selectFormat
 * switches to another.
 */
package com.downloader;

import java.util.ArrayList;

public class MediaInfo {
    private String name;
    private String url;
    private String pageUrl;
    private String container;
    private ArrayList<VideoFormat> formats;

    /**
     * Without an explicit name, the text between the last slash and the last ".container" is used,
     * e.g. ".../clip.mp4" with container mp4 gives "clip"; otherwise CommonUtils.md5 of the URL.
     */
    public String getName() {
        if (name == null && url != null) {
            int pos1 = url.lastIndexOf("/");
            if (pos1 > 0) {
                int pos2 = url.lastIndexOf("." + container);
                if (pos2 > 0 && pos2 > pos1 + 1) {
                    return url.substring(pos1 + 1, pos2);
                }
            }
            return CommonUtils.md5(url);
        }
        return name;
    }

    public void selectFormat(int index) {
        url = formats.get(index).getUrl();
        container = formats.get(index).getContainer();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFormats(ArrayList<VideoFormat> formats) {
        this.formats = formats;
        if (formats != null && formats.size() > 0) {
            selectFormat(0);
        }
    }

    public String getContainer() {
        return container;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public ArrayList<VideoFormat> getFormats() {
        return formats;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Prefers pageUrl and falls back to the selected URL only while pageUrl is unset.
     */
    public String getDownloadUrl() {
        return pageUrl == null ? url : pageUrl;
    }
}
