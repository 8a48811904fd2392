/*
 * Reacts to every broadcast it receives, without reading the intent, by calling notifyListeners on
 * the shared NotifierHub instance.
 */
package downloader.smalltool.com.downloader.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.downloader.NotifierHub;

public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotifierHub.getInstance().notifyListeners();
    }
}
