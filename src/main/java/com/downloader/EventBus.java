/*
 * Runs listener callbacks either on the main thread or on one background thread that starts on
 * first use. Each callback is paired with a Handler message. Every post method appends the
 * listener to that thread's shared Vector and then sends one message. When a message is handled,
 * the listener at the head of the queue is removed and given the message's what, arg1, arg2 and
 * obj. Pairing depends only on order, so each post must add exactly one listener and send exactly
 * one message to the same handler.
 */
package com.downloader;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.Vector;

public class EventBus {
    private static Handler mainHandler             = null;
    private static Handler workerHandler          = null;
    private static HandlerThread workerThread = null;
    private static Looper workerLooper = null;
    private static Vector<EventListener> mainCallbacks = null;
    private static Vector<EventListener> workerCallbacks = null;

    /**
     * Receives the fields of the message it was paired with; fields a post method did not set
     * arrive as 0 or null.
     */
    public static interface EventListener {
        public void onResult(int msgWhat, int msgArg1, int msgArg2, Object object);
    }

    /**
     * Created on first use and bound to the main looper, so handleMessage runs on the UI thread
     * whichever thread posted. If the queue is empty the message is dropped. A null listener uses
     * up its slot without being called.
     */
    public static final Handler getMainHandler(){
        if(mainHandler == null){
            mainHandler = new Handler(android.os.Looper.getMainLooper()){
                @SuppressLint("NewApi")
                @Override
                public void handleMessage(Message msg) {
                    if(mainCallbacks != null && mainCallbacks.size() > 0){
                        EventListener callback = mainCallbacks.remove(0);
                        if(callback != null)
                            callback.onResult(msg.what, msg.arg1, msg.arg2, msg.obj);
                    }
                }
            };
        }
        return mainHandler;
    }

    /**
     * Synchronized on the class so that adding a listener and sending its message stay in the same
     * order across posting threads. Example: posting A and then B sends two messages, and A
     * handles the first one.
     */
    public static synchronized void postMain(EventListener callback, int what){
        if(mainCallbacks == null)
            mainCallbacks = new Vector<EventListener>();
        mainCallbacks.add(callback);
        getMainHandler().sendEmptyMessage(what);
    }

    /**
     * Like postMain, but carries arg1, arg2 and an object in a single obtained Message.
     */
    public static synchronized void postMainFull(EventListener callback, int what, int arg1, int arg2, Object o){
        if(mainCallbacks == null)
            mainCallbacks = new Vector<EventListener>();
        mainCallbacks.add(callback);

        Message msg = Message.obtain(EventBus.getMainHandler(), what, arg1, arg2, o);
        msg.sendToTarget();
    }

    /**
     * Sends what and an object; arg1 and arg2 stay 0.
     */
    public static synchronized void postMainWithObject(EventListener callback, int what, Object o){
        if(mainCallbacks == null)
            mainCallbacks = new Vector<EventListener>();
        mainCallbacks.add(callback);

        Message.obtain(EventBus.getMainHandler(), what, o).sendToTarget();
    }

    /**
     * On the first call, starts a HandlerThread and binds a handler to its looper; getLooper waits
     * until the thread has prepared it. Worker callbacks run one at a time on that thread, so a
     * slow listener delays the rest.
     */
    public static final Handler getWorkerHandler(){
        if(workerHandler == null){
            workerThread = new HandlerThread("yiGlobalThreadHandler");
            workerThread.start();
            workerLooper = workerThread.getLooper();

            workerHandler = new Handler(workerLooper) {
                @SuppressLint("NewApi")
                @Override
                public void handleMessage(Message msg) {
                    if (workerCallbacks != null && workerCallbacks.size() > 0) {
                        EventListener callback = workerCallbacks.remove(0);
                        if (callback != null)
                            callback.onResult(msg.what, msg.arg1, msg.arg2, msg.obj);
                    }
                }
            };
        }

        return workerHandler;
    }

    /**
     * Worker counterpart of postMain. It uses its own queue, so main and worker pairings never
     * mix.
     */
    public static synchronized void postWorker(EventListener callback, int what){
        if(workerCallbacks == null)
            workerCallbacks = new Vector<EventListener>();
        workerCallbacks.add(callback);
        getWorkerHandler().sendEmptyMessage(what);
    }

    /**
     * Sends what and an object to the worker thread, with arg1 and arg2 at 0.
     */
    public static synchronized void postWorkerWithObject(EventListener callback, int what, Object o){
        if(workerCallbacks == null)
            workerCallbacks = new Vector<EventListener>();
        workerCallbacks.add(callback);

        Message.obtain(EventBus.getWorkerHandler(), what, o).sendToTarget();
    }

    /**
     * Quits the worker looper when an EventBus instance is collected. Any Throwable raised here is
     * caught and ignored.
     */
    @Override
    protected void finalize() {
        try {
            super.finalize();
            workerLooper.quit();
        } catch (Throwable throwable) {
        }
    }
}
