/*
 * Plain holder of a user's numeric id, which is zero until setUid is called.
 */
package com.downloader;

public class UserInfo {
    private int uid;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }
}
