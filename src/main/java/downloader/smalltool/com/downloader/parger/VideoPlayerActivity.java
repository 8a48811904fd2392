/*
 * Reads path, title and time from the intent that start() builds, shows the title, and hands the
 * start position and file path to a CommonVideoView. Turning to landscape or portrait switches the
 * view between full and normal screen. onPause writes the view's current position back through
 * DownloadTaskManager, keyed by the same path.
 */
package downloader.smalltool.com.downloader.parger;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.TextView;

import com.downloader.BaseActivity;
import com.downloader.DownloadTaskManager;

import downloader.smalltool.com.downloader.R;
import downloader.smalltool.com.downloader.weight.videoview.CommonVideoView;

/**
 * Plays a downloaded file from the saved percentage and saves the position again on leaving.
 */
public class VideoPlayerActivity extends BaseActivity {
    private CommonVideoView videoView;
    private String path;

    /**
     * The extra keys here must match the ones read in onCreate.
     */
    public static void start(Activity activity, String path, String title, int time) {
        Intent intent = new Intent(activity, VideoPlayerActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("title", title);
        intent.putExtra("time", time);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        Intent intent = getIntent();
        path = intent.getStringExtra("path");
        ((TextView) findViewById(R.id.tv_title)).setText(intent.getStringExtra("title"));

        videoView = (CommonVideoView) findViewById(R.id.video_view);
        videoView.setControlView(findViewById(R.id.ll_title));
        // The position is set before playUrl, and is 0 when the caller gives no time.
        videoView.setProgress(intent.getIntExtra("time", 0));
        videoView.playUrl(path);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientations other than landscape or portrait change nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            videoView.setFullScreen();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            videoView.setNormalScreen();
        }
    }

    @Override
    protected void onPause() {
        // Saved before super.onPause each time the activity leaves the foreground, not only when
        // it finishes.
        DownloadTaskManager.getInstance(this).updateProgress(path, videoView.getProgress());
        super.onPause();
    }
}
