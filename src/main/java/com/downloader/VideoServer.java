package com.downloader;

import downloader.smalltool.com.downloader.util.m3u8server.NanoHTTPD;

public class VideoServer extends NanoHTTPD {

    private static NanoHTTPD server;
    /**
     * Safe to call repeatedly; the field is cleared so a second call does nothing.
     */
    public static void stop() {
        if (server != null) {
            server.b();
            server = null;
        }
    }
}
