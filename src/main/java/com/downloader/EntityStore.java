/*
 * Generic pass-through that sends loads, raw queries, inserts, updates and deletes to the DAO
 * session of the shared DatabaseManager.
 */
package com.downloader;

import android.content.Context;

import java.util.List;

public class EntityStore<T> {
    private DatabaseManager databaseManager;

    public EntityStore(Context context) {
        databaseManager = DatabaseManager.getInstance();
        databaseManager.setContext(context);
    }

    public List<T> loadAll(Class<T> clazz) {
        return databaseManager.getDaoSession().loadAll(clazz);
    }

    /**
     * sql is the clause after the select, with each ? bound in order from conditions.
     */
    public List<T> query(Class<T> clazz, String sql, String[] conditions) {
        return databaseManager.getDaoSession().queryRaw(clazz, sql, conditions);
    }

    public boolean insert(T entity) {
        // Insert returns the row id, and -1 is read as failure.
        return databaseManager.getDaoSession().insert(entity) != -1;
    }

    /**
     * Exceptions are printed and reported as false instead of being thrown; delete follows the
     * same contract.
     */
    public boolean update(T entity) {
        boolean result = false;
        try {
            databaseManager.getDaoSession().update(entity);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean delete(T entity) {
        boolean result = false;
        try {
            databaseManager.getDaoSession().delete(entity);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
