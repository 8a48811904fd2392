/*
 * Hands out one greenDAO DaoMaster over the writable "greendao.db" database and one DaoSession
 * built from it. Both are created on the first request and reused afterwards. setContext must be
 * called before the first getDaoMaster or getDaoSession call, because the open helper is built
 * from the stored context.
 */
package com.downloader;

import android.content.Context;

import com.downloader.dao.DaoMaster;
import com.downloader.dao.DaoSession;

public class DatabaseManager {
    public static final String TAG = DatabaseManager.class.getSimpleName();
    private static volatile DatabaseManager instance;
    private static DaoMaster.DevOpenHelper dbHelper;
    private static DaoMaster daoMaster;
    private Context context;
    private DaoSession daoSession;


    public static DatabaseManager getInstance() {

        if (instance == null) {
            synchronized (DatabaseManager.class) {
                if (null == instance) {
                    instance = new DatabaseManager();
                }
            }
        }

        return instance;

    }

    public void setContext(Context context) {
        this.context = context;
    }

    public synchronized DaoMaster getDaoMaster() {
        if (daoMaster == null) {
            dbHelper = new DaoMaster.DevOpenHelper(context, "greendao.db",
                    null);
            daoMaster = new DaoMaster(dbHelper.getWritableDatabase());
        }
        return daoMaster;
    }

    /**
     * Synchronized like getDaoMaster, whose lock it already holds when calling it, so concurrent
     * first calls still create a single session.
     */
    public synchronized DaoSession getDaoSession() {
        if (daoSession == null) {
            if (daoMaster == null)
                daoMaster = getDaoMaster();
            daoSession = daoMaster.newSession();
        }
        return daoSession;
    }
}
