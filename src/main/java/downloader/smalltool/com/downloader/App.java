package downloader.smalltool.com.downloader;

import android.app.Application;

import com.downloader.SettingsStore;

import java.util.UUID;

public class App extends Application {
    public static App instance;

    @Override
    public void onCreate() {
        // Set before super.onCreate, so anything that runs during it can already reach
        // App.instance.
        instance = this;
        super.onCreate();
    }

    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Made once and then read back from the settings. Not named getDeviceId: Context has an int
     * getDeviceId() since API 34.
     */
    public String getPseudoUniqueId() {
        SettingsStore settings = SettingsStore.getInstance();
        String id = settings.getPseudoUniqueId();
        // An empty value counts as missing. The new UUID is stored so later calls return the same
        // id.
        if (id == null || id.length() == 0) {
            id = UUID.randomUUID().toString();
            settings.setPseudoUniqueId(id);
        }
        return id;
    }
}
