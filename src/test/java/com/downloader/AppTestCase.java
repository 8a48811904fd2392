/*
 * Gives each Robolectric test a fresh app. resetApp stops the event worker's looper and nulls
 * every non-final, non-primitive static field of the listed classes. It then points all server
 * settings at a local stub server and fakes a connected Wi-Fi network. The stub server starts once
 * per JVM and stays in a static field. settle and waitFor let tests wait on the worker thread and
 * the main looper.
 */
package com.downloader;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import downloader.smalltool.com.downloader.App;
import downloader.smalltool.com.downloader.MainActivity;
import fi.iki.elonen.SimpleWebServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: clears the app's singletons before each test (Robolectric keeps static fields
 * for the whole run), serves stubs/server on 127.0.0.1 and points the server setting at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * resetApp redirects every entry to the stub server; a test may then point a single entry
     * elsewhere.
     */
    public static final String[] SERVERS = {"https://api.ads-service.example", "http://ip.taobao.com",
            "https://api.video-tools.example", "http://www.youtube.com", "https://safeshare.tv"};
    /**
     * Classes whose static state resetApp clears; a singleton that is not listed keeps its state
     * across tests.
     */
    private static final Class<?>[] SINGLETONS = {SettingsStore.class, DatabaseManager.class,
            DownloadManager.class, DownloadTaskManager.class, FavoritesManager.class, AdManager.class,
            HttpClientManager.class, SearchEngineManager.class, FileDownloader.class, NotifierHub.class,
            Analytics.class, AuthManager.class, EventBus.class};
    private static String stubServer;

    @Before
    public void resetApp() throws Exception {
        // The looper is quit first because EventBus is in SINGLETONS, so its workerLooper field is
        // nulled below.
        Field looper = EventBus.class.getDeclaredField("workerLooper");
        looper.setAccessible(true);
        if (looper.get(null) != null) {
            ((Looper) looper.get(null)).quit();
        }
        for (Class<?> c : SINGLETONS) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                // Final fields and primitive statics are skipped, since a primitive cannot take
                // null.
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // Comes after the clearing, so the addresses are set on the fresh state.
        pointServersAt(stubServer());
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    /** Starts MainActivity as the launcher does and lets its start-up work run. */
    public static MainActivity startMain() throws Exception {
        // setup() runs create, start, post-create, resume and visible, as a real launch does.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    public static File taskFile(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Downloader/task/" + name);
    }

    /** An address on 127.0.0.1 where nothing listens. */
    public static String closedServer() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        // Closed right away, so the port is free but nothing accepts on it.
        socket.close();
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    public static String stubServer() throws IOException {
        if (stubServer == null) {
            // Started on first use only; the address is static, so later tests reuse the same
            // server.
            stubServer = serve(new File("stubs/server"));
        }
        return stubServer;
    }

    /** Serves a folder on 127.0.0.1 at a free port and returns its address. */
    public static String serve(File root) throws IOException {
        // Port 0 lets the system pick any free port, and the last argument makes the server quiet.
        SimpleWebServer server = new SimpleWebServer("127.0.0.1", 0, root, true);
        server.start();
        return "http://127.0.0.1:" + server.getListeningPort();
    }

    public static void pointServersAt(String address) {
        for (String server : SERVERS) {
            SettingsStore.getInstance().setServer(server, address);
        }
    }

    public static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) App.instance.getSystemService(
                android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** Measures and lays out a view on a 480 x 800 screen, as a frame would. */
    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /** Runs the worker thread's queue and the main looper until both are idle. */
    public static void settle() throws InterruptedException {
        // Three rounds, because work run on one side may post more work to the other.
        for (int i = 0; i < 3; i++) {
            final CountDownLatch latch = new CountDownLatch(1);
            // The worker handler runs its queue in order, so the latch drops only after everything
            // posted before it has run. The wait is capped at 10 s.
            EventBus.getWorkerHandler().post(new Runnable() {
                @Override
                public void run() {
                    latch.countDown();
                }
            });
            latch.await(10, TimeUnit.SECONDS);
            // Then runs every task that is ready on the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Settles until the condition holds, for work on network threads; fails after 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            settle();
            if (condition.call()) {
                return;
            }
            // The condition is checked after settling, so one met in the last round still passes
            // before the time check.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
