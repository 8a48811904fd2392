package com.downloader;

import android.content.Context;

import java.util.List;

/**
 * Thin generic wrapper around the shared DatabaseManager session.
 */
public class EntityStore<T> {
    private DatabaseManager dbHelper;

    /**
     * Every new store points the shared DatabaseManager at this context.
     */
    public EntityStore(Context context) {
        dbHelper = DatabaseManager.getInstance();
        dbHelper.setContext(context);
    }

    public List<T> loadAll2(Class<T> clazz) {
        return dbHelper.getDaoSession().loadAll(clazz);
    }

    public List<T> query(Class<T> clazz, String sql, String[] conditions) {
        return dbHelper.getDaoSession().queryRaw(clazz, sql, conditions);
    }

    public boolean insert2(T entity) {
        // Success means the session did not return -1.
        return dbHelper.getDaoSession().insert(entity) != -1;
    }

    /**
     * Exceptions are swallowed and reported as false.
     */
    public boolean update2(T entity) {
        boolean result = false;
        try {
            dbHelper.getDaoSession().update(entity);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean delete2(T entity) {
        boolean result = false;
        try {
            dbHelper.getDaoSession().delete(entity);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
