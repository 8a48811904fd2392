/*
 * A VideoView subclass that only passes its three standard constructors through and adds no
 * behaviour. CommonVideoView finds it in its layout by id.
 */
package downloader.smalltool.com.downloader.weight.videoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class MyVideoView extends VideoView {
    public MyVideoView(Context context) {
        super(context);
    }

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
