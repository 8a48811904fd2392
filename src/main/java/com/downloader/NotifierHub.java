/*
 * Process-wide broadcast point: objects register a NotifyListener, and notifyListeners calls
 * onNotified on each in registration order.
 */
package com.downloader;

import java.util.ArrayList;

public class NotifierHub {
    private static volatile NotifierHub instance;
    private ArrayList<NotifyListener> listeners;

    private NotifierHub() {
        listeners = new ArrayList<>();
    }

    public static NotifierHub getInstance() {
        if (instance == null) {
            synchronized (NotifierHub.class) {
                if (instance == null) {
                    instance = new NotifierHub();
                }
            }
        }
        return instance;
    }

    /**
     * Duplicates are kept, so a listener added twice is called twice.
     */
    public void addListener(NotifyListener listener) {
        listeners.add(listener);
    }

    public void notifyListeners() {
        // The for-each iterator throws ConcurrentModificationException if a callback adds or
        // removes a listener.
        for (NotifyListener listener : listeners) {
            listener.onNotified();
        }
    }

    public void removeListener(NotifyListener listener) {
        listeners.remove(listener);
    }

    public interface NotifyListener {
        void onNotified();
    }
}
