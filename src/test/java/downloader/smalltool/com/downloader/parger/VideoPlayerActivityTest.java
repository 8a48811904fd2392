/*
 * Plays a stored task in VideoPlayerActivity under Robolectric. The first test takes its intent
 * from tapping a row in the files list, and the second builds one with only a path. prepare()
 * makes the shadow VideoView report a ready clip of a set duration. The tests then check the start
 * position, the progress saved in the TASK table, and that destroying the activity cancels
 * CommonVideoView's private timer, read by reflection.
 */
package downloader.smalltool.com.downloader.parger;

import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.downloader.AppTestCase;
import com.downloader.DatabaseManager;
import com.downloader.FilesFragmentTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import downloader.smalltool.com.downloader.App;
import downloader.smalltool.com.downloader.MainActivity;
import downloader.smalltool.com.downloader.R;
import downloader.smalltool.com.downloader.weight.videoview.CommonVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class VideoPlayerActivityTest extends AppTestCase {

    /** Plays the part of the media player: the clip of this duration is ready. */
    private static void prepare(ShadowVideoView shadowVideo, File file, int duration) throws Exception {
        // The duration is set on the shadow and registered for the path so mp.prepare() finds
        // media info, then the VideoView's own OnPreparedListener is called with that player as if
        // playback were ready.
        shadowVideo.setDuration(duration);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(duration, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(file.getAbsolutePath());
        mp.prepare();
        shadowVideo.getOnPreparedListener().onPrepared(mp);
    }

    @Test
    public void playsThePathSeeksToTheSavedPositionAndStoresTheNewOne() throws Exception {
        File file = FilesFragmentTest.addTask("clip.mp4", 100, 1000000, 25);
        MainActivity main = FilesFragmentTest.openFiles();
        FilesFragmentTest.layoutList(main).getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        CommonVideoView view = (CommonVideoView) player.get().findViewById(R.id.video_view);
        final VideoView video = (VideoView) view.findViewById(R.id.videoView);
        ShadowVideoView shadowVideo = shadowOf(video);
        // The player loads the "path" extra from the intent.
        assertEquals(file.getAbsolutePath(), shadowVideo.getVideoURIString());

        prepare(shadowVideo, file, 200000);
        // Worked number: a saved progress of 25 with a duration of 200000 starts at 50000, so
        // playProgress is a percentage of the duration.
        assertEquals(50000, video.getCurrentPosition());

        video.seekTo(120000);
        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.videoSeekBar);
        // The seek bar reaches 120000 only after the view updates it, so the test polls.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return seekBar.getProgress() == 120000;
            }
        });
        player.pause();
        settle();
        // Cancelling the view's timer after pause stops its repeating updates before the stored
        // value is read.
        Field timer = CommonVideoView.class.getDeclaredField("timer");
        timer.setAccessible(true);
        ((Timer) timer.get(view)).cancel();
        Cursor row = DatabaseManager.getInstance().getDaoSession().getDatabase()
                .rawQuery("select PLAY_PROGRESS from TASK", null);
        row.moveToFirst();
        // A position of 120000 out of 200000 is stored as 60, the percentage, in the one task row.
        assertEquals(60, row.getInt(0));
        row.close();
    }

    @Test
    public void secondAndShortClipsPlayAndClosingStopsTheTimer() throws Exception {
        File file = FilesFragmentTest.addTask("clip.mp4", 100, 1000000, 0);
        Intent intent = new Intent(App.instance, VideoPlayerActivity.class).putExtra("path", file.getAbsolutePath());
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        CommonVideoView view = (CommonVideoView) player.get().findViewById(R.id.video_view);
        ShadowVideoView shadowVideo = shadowOf((VideoView) view.findViewById(R.id.videoView));
        // A clip of duration 50 is prepared twice, the second time after playUrl, so a second clip
        // plays on the same view.
        prepare(shadowVideo, file, 50);
        view.playUrl(file.getAbsolutePath());
        prepare(shadowVideo, file, 50);
        player.pause().stop().destroy();
        Field timer = CommonVideoView.class.getDeclaredField("timer");
        timer.setAccessible(true);
        // Timer.schedule throws IllegalStateException once the timer is cancelled, so reaching
        // fail means destroy left the timer running.
        try {
            ((Timer) timer.get(view)).schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            fail("timer still running");
        } catch (IllegalStateException expected) {
        }
    }
}
