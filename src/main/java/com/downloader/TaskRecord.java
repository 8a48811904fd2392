/*
 * Holds a title, URL, icon and type. encode writes the title, URL and type as one comma-separated
 * line, URL-encoding the title and URL so that their commas cannot split fields. decode reverses
 * this.
 */
package com.downloader;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class TaskRecord {
    private String title, url;
    private int icon, type;

    public TaskRecord() {
    }

    public TaskRecord(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    /**
     * Expects at least three fields and leaves icon unchanged. For example, "a%2Cb,u,2" gives the
     * title "a,b", the URL "u" and type 2.
     */
    public void decode(String data) {
        String[] values = data.split(",");
        this.title = URLDecoder.decode(values[0]);
        this.url = URLDecoder.decode(values[1]);
        this.type = Integer.parseInt(values[2]);
    }

    public String getTitle() {
        return title;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public String encode() {
        // The icon is not written.
        return URLEncoder.encode(title) + "," + URLEncoder.encode(url) + "," + type;
    }

    @Override
    public String toString() {
        return "title:" + title + ",url:" + url + ",type:" + type;
    }
}
