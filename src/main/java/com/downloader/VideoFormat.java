/*
 * Plain mutable record for one downloadable variant: its URL, container name, display quality
 * label and bandwidth, which M3u8Extractor sorts by.
 */
package com.downloader;

public class VideoFormat {
    private String quality;
    private String container;
    private String url;
    /**
     * Parsed from BANDWIDTH in HLS master playlists; stays 0 when absent or unparsable.
     */
    private int bandwidth;

    public String getQuality() {
        return quality;
    }

    public void setBandwidth(int bandwidth) {
        this.bandwidth = bandwidth;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getContainer() {
        return container;
    }

    public void setContainer(String container) {
        this.container = container;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getBandwidth() {
        return bandwidth;
    }
}
