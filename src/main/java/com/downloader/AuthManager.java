/*
 * Process-wide holder of the logged-in UserInfo, created lazily with double-checked locking;
 * markLoggedIn replaces the stored user.
 */
package com.downloader;

import android.content.Context;

/**
 * Keeps the logged-in user for the process. The context is not used.
 */
public class AuthManager {
    /**
     * Volatile so that a thread which sees a non-null instance outside the lock also sees it fully
     * constructed.
     */
    private static volatile AuthManager instance;
    private UserInfo userInfo;

    private AuthManager() {
    }

    public static AuthManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AuthManager.class) {
                if (instance == null) {
                    instance = new AuthManager();
                }
            }
        }
        return instance;
    }

    public void markLoggedIn(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
