/*
 * Callback pair for one API call: the raw JSON body, or an error text.
 */
package com.downloader;

public interface ApiListener {
    void onResponse(String json);

    void onError(String err);
}
