/*
 * NanoHTTPD server on the given port; stopServer stops the static server and clears it when one is
 * set.
 */
package com.downloader;

import fi.iki.elonen.NanoHTTPD;

public class VideoServer extends NanoHTTPD {

    private static NanoHTTPD server;

    public VideoServer(int port) {
        super(port);
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
