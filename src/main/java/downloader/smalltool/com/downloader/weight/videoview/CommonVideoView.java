/*
 * A video player widget that builds its own controls: a seek bar, time labels, pause and play
 * buttons, an orientation toggle and horizontal-swipe seeking over a MyVideoView. playUrl disables
 * the controls and starts loading. onPrepared reads the duration, fills the labels, sets the seek
 * bar maximum to the duration in ms, re-enables the controls, starts the one-second update timer
 * and applies any percentage stored by setProgress. A timer thread posts message 1000 to a Handler
 * that moves the seek bar to the play position, and each seek bar change rewrites the current-time
 * label. The child views are only created in onFinishInflate, so the widget must be inflated from
 * XML before playUrl or any method that touches its children is used.
 */
package downloader.smalltool.com.downloader.weight.videoview;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import downloader.smalltool.com.downloader.R;

import java.util.Timer;
import java.util.TimerTask;

public class CommonVideoView extends FrameLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Whether the controller bar and the external view are shown. Tapping the video area toggles
     * it, and onTouch also reads it.
     */
    private boolean controlsVisible;
    /**
     * Becomes true after the first onPrepared. It keeps the timer from being scheduled twice and
     * gates getProgress.
     */
    private boolean prepared;

    private int duration;
    /**
     * A percentage from setProgress, waiting to be applied as a seek on the next onPrepared. 0
     * means none.
     */
    private int pendingSeek;
    /**
     * The position in ms chosen by a swipe; -1 means no swipe seek is pending.
     */
    private int seekTarget;

    private int touchPosition;
    /**
     * Milliseconds added or removed per counted swipe move, whatever the distance moved.
     */
    private int seekStep;
    private float touchX;

    private final int updateInterval = 1000;

    private MyVideoView videoView;
    private Context context;
    private FrameLayout viewBox;
    private LinearLayout touchView;
    private LinearLayout controllerLayout;
    private LinearLayout pauseBtn;
    private SeekBar seekBar;
    private TextView curTimeText;
    private TextView totalTimeText;
    private TextView touchTimeText;
    private ProgressBar progressBar;

    private ImageView pauseImg;
    private LinearLayout screenStatusBtn;

    private ImageView playImg;
    private ImageView touchStatusImg;

    private Handler updateHandler;
    private TimerTask updateTask;
    private Timer timer = new Timer();
    private String durationText;

    /**
     * Set by setControlView. It must be set before the video area is tapped, because the tap
     * handler calls setVisibility on it.
     */
    private View externalView;
    private MediaPlayer.OnCompletionListener completionListener;

    public CommonVideoView(Context context) {
        this(context, null);
    }

    public CommonVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonVideoView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        seekStep = 1000;
        seekTarget = -1;
        controlsVisible = true;
        // The task runs on the Timer's background thread, so it only posts a message. The Handler
        // then touches the views on the thread that built this widget.
        updateTask = new TimerTask() {
            @Override
            public void run() {
                updateHandler.sendEmptyMessage(1000);
            }
        };
        updateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1000:
                        // The seek bar is only moved while playing, so a paused or dragged
                        // position is not overwritten.
                        if (videoView.isPlaying()) {
                            seekBar.setProgress(videoView.getCurrentPosition());
                        }
                        break;
                }
            }
        };

        this.context = context;
    }

    private void initViews() {
        // Inflated without a root and then added as this FrameLayout's child at the end.
        View view = LayoutInflater.from(context).inflate(R.layout.common_video_view, null);

        viewBox = (FrameLayout) view.findViewById(R.id.viewBox);

        videoView = (MyVideoView) view.findViewById(R.id.videoView);
        pauseBtn = (LinearLayout) view.findViewById(R.id.videoPauseBtn);
        screenStatusBtn = (LinearLayout) view.findViewById(R.id.screen_status_btn);

        controllerLayout = (LinearLayout) view.findViewById(R.id.videoControllerLayout);
        touchView = (LinearLayout) view.findViewById(R.id.touch_view);

        touchStatusImg = (ImageView) view.findViewById(R.id.touchStatusImg);
        touchTimeText = (TextView) view.findViewById(R.id.touch_time);

        curTimeText = (TextView) view.findViewById(R.id.videoCurTime);
        totalTimeText = (TextView) view.findViewById(R.id.videoTotalTime);
        seekBar = (SeekBar) view.findViewById(R.id.videoSeekBar);

        playImg = (ImageView) view.findViewById(R.id.videoPlayImg);
        // The centre play overlay stays hidden until a pause or a completion shows it.
        playImg.setVisibility(GONE);
        pauseImg = (ImageView) view.findViewById(R.id.videoPauseImg);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        pauseBtn.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        screenStatusBtn.setOnClickListener(this);
        playImg.setOnClickListener(this);
        videoView.setOnErrorListener(this);
        viewBox.setOnTouchListener(this);
        viewBox.setOnClickListener(this);

        addView(view);
    }

    private int[] splitTime(int ms) {
        // Whole minutes are not wrapped into hours. 125000 ms gives {2, 5}, shown as "02:05", and
        // 75 minutes shows as "75:00".
        int allSeconds = ms / 1000;
        return new int[]{allSeconds / 60, allSeconds % 60};
    }

    public void setControlView(View view) {
        externalView = view;
    }

    public void playUrl(String url) {
        // Both controls stay disabled until onPrepared enables them.
        pauseBtn.setEnabled(false);
        seekBar.setEnabled(false);
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
    }

    /**
     * Converts the seek bar position in ms to a percentage. For a duration of 200000, each percent
     * is 2000 ms, so a position of 50000 gives 25. Durations under 100 ms return 0, because
     * duration / 100 would be zero and the division would fail.
     */
    public int getProgress() {
        if (prepared && duration >= 100)
            return seekBar.getProgress() / (duration / 100);
        else
            return 0;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.viewBox:
                if (controlsVisible) {
                    controllerLayout.setVisibility(GONE);
                    externalView.setVisibility(GONE);
                } else {
                    controllerLayout.setVisibility(VISIBLE);
                    externalView.setVisibility(VISIBLE);
                }
                controlsVisible = !controlsVisible;
                break;
            case R.id.videoPauseBtn:
                if (videoView.isPlaying()) {
                    videoView.pause();
                    pauseImg.setImageResource(R.drawable.icon_video_play);
                    playImg.setVisibility(VISIBLE);
                } else {
                    videoView.start();
                    pauseImg.setImageResource(R.drawable.icon_video_pause);
                    playImg.setVisibility(INVISIBLE);
                }
                break;
            case R.id.screen_status_btn:
                // Flips the requested orientation of the hosting Activity, which assumes the
                // context is an Activity.
                int screenStatus = this.getResources().getConfiguration().orientation;
                if (screenStatus == Configuration.ORIENTATION_PORTRAIT) {
                    ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else if (screenStatus == Configuration.ORIENTATION_LANDSCAPE) {
                    ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
            case R.id.videoPlayImg:
                videoView.start();
                playImg.setVisibility(INVISIBLE);
                pauseImg.setImageResource(R.drawable.icon_video_pause);
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Rewinds to the start and shows the play overlay before passing the event to the listener
        // set through setOnCompletionListener, if there is one.
        videoView.seekTo(0);
        seekBar.setProgress(0);
        pauseImg.setImageResource(R.drawable.icon_video_play);
        playImg.setVisibility(VISIBLE);
        if (completionListener != null) {
            completionListener.onCompletion(mp);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.copyright_unplay)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the timer's background thread. A cancelled Timer accepts no new tasks.
        timer.cancel();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        duration = videoView.getDuration();
        int[] timeArr = splitTime(duration);
        totalTimeText.setText(String.format("%02d:%02d", timeArr[0], timeArr[1]));
        durationText = String.format("%02d:%02d", timeArr[0], timeArr[1]);
        seekBar.setMax(duration);
        progressBar.setVisibility(View.GONE);
        mp.start();
        pauseBtn.setEnabled(true);
        seekBar.setEnabled(true);
        pauseImg.setImageResource(R.drawable.icon_video_pause);
        // A TimerTask can be scheduled only once, so only the first prepare on this view does it.
        if (!prepared) {
            timer.schedule(updateTask, 0, updateInterval);
        }
        // Applies the stored percentage as a position. For a duration of 200000 and pendingSeek
        // 30, the target is 2000 * 30 = 60000 ms; the duration is divided first, so any remainder
        // is dropped.
        if (pendingSeek > 0) {
            videoView.seekTo((duration / 100) * pendingSeek);
            pendingSeek = 0;
        }
        prepared = true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for user drags and for timer updates alike, so the label always follows the bar.
        int[] timeArr = splitTime(progress);
        curTimeText.setText(String.format("%02d:%02d", timeArr[0], timeArr[1]));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Playback pauses while the thumb is dragged and resumes at the dropped position in
        // onStopTrackingTouch.
        videoView.pause();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        videoView.seekTo(seekBar.getProgress());
        videoView.start();
        playImg.setVisibility(INVISIBLE);
        pauseImg.setImageResource(R.drawable.icon_video_pause);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A swipe is only tracked while playing; it starts from the current play position.
                if (videoView.isPlaying()) {
                    touchX = event.getRawX();
                    Log.d("CommonVideoView", "downX" + touchX);
                    touchPosition = videoView.getCurrentPosition();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (videoView.isPlaying()) {
                    float movingX = event.getRawX();
                    float deltaX = movingX - touchX;
                    // Each move of more than 1 px counts as one step of seekStep. Five rightward
                    // moves starting from 10000 ms give 15000 ms, clamped to the duration;
                    // leftward moves are clamped at 0.
                    if (Math.abs(deltaX) > 1) {
                        if (touchView.getVisibility() != VISIBLE) {
                            touchView.setVisibility(VISIBLE);
                        }
                        touchX = movingX;
                        Log.d("CommonVideoView", "deltaX" + deltaX);
                        if (deltaX > 1) {
                            touchPosition = touchPosition + seekStep;
                            if (touchPosition > duration) touchPosition = duration;
                            seekTarget = touchPosition;
                            touchStatusImg.setImageResource(R.drawable.ic_fast_forward_white_24dp);
                            int[] timeArr = splitTime(touchPosition);
                            touchTimeText.setText(String.format("%02d:%02d/%s", timeArr[0], timeArr[1], durationText));
                        } else if (deltaX < -1) {
                            touchPosition = touchPosition - seekStep;
                            if (touchPosition < 0) touchPosition = 0;
                            seekTarget = touchPosition;
                            touchStatusImg.setImageResource(R.drawable.ic_fast_rewind_white_24dp);
                            int[] timeArr = splitTime(touchPosition);
                            touchTimeText.setText(String.format("%02d:%02d/%s", timeArr[0], timeArr[1], durationText));
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // The swipe target is applied on release. While the controls are visible, the
                // ACTION_UP is consumed, so the viewBox click does not fire and the swipe does not
                // hide them. When the controls are hidden, the click still runs and shows them.
                if (seekTarget != -1) {
                    videoView.seekTo(seekTarget);
                    touchView.setVisibility(GONE);
                    seekTarget = -1;
                    if (controlsVisible) {
                        consumed = true;
                    }
                }
                break;
        }
        return consumed;
    }

    public void setFullScreen() {
        ((ImageView) screenStatusBtn.getChildAt(0)).setImageResource(R.drawable.iconfont_exit);
        // Uses LinearLayout params, so it assumes the parent is a LinearLayout. Both dimensions
        // fill the parent.
        setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        videoView.requestLayout();
    }

    public void setNormalScreen() {
        ((ImageView) screenStatusBtn.getChildAt(0)).setImageResource(R.drawable.iconfont_enter_32);
        // Normal mode fills the width, and the height is fixed at 400 pixels.
        setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                400));
        videoView.requestLayout();
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    /**
     * Takes a percentage. It only takes effect at the next onPrepared, and values of 0 or below
     * are ignored.
     */
    public void setProgress(int progress) {
        pendingSeek = progress;
    }
}
