/*
 * Draws a ring-shaped progress indicator. Until a progress is set it shows a full ring in the
 * empty colour; after that it draws an arc in the progress colour, 3.6 degrees per percent,
 * starting from the start angle. The paint and the arc rectangle are built lazily in onDraw from
 * the view's size and cleared in onSizeChanged, so the next draw rebuilds them. Every setter
 * except setProgress only stores a value and does not redraw.
 */
package downloader.smalltool.com.downloader.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class RoundProgressBar extends View {
    private int emptyColor = 0xffdddddd;
    private int progressColor = 0xff0080fc;
    private int bgColor = 0xff9ccc65;
    private int startAngle = -90;
    /**
     * -1 marks "no progress set yet". setProgress never stores a negative value, so once it has
     * been called, the empty ring is not drawn again.
     */
    private int sweepAngle = -1;

    private Paint paint;
    private RectF arcBounds;

    public RoundProgressBar(Context context) {
        super(context);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sized from the view's current size on first draw, and again after a size change.
     */
    private void initPaint() {
        int height = getHeight();
        // The stroke is a tenth of the height, and the bounds are inset by half a stroke so the
        // ring stays inside the view. For example, a height of 100 gives a stroke of 10 and an
        // inset of 5.
        int stroke = height / 10;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(stroke);
        paint.setStyle(Paint.Style.STROKE);
        int halfStroke = stroke / 2;
        arcBounds = new RectF(halfStroke, halfStroke, getWidth() - halfStroke, height - halfStroke);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Clearing the paint makes the next onDraw call initPaint with the new size.
        paint = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paint == null) {
            initPaint();
        }

        if (sweepAngle == -1) {
            paint.setColor(emptyColor);
            canvas.drawArc(arcBounds, 0, 360, false, paint);
        } else {
            paint.setColor(progressColor);
            canvas.drawArc(arcBounds, startAngle, sweepAngle, false, paint);
        }
    }

    public void setBg_color(int bg_color) {
        bgColor = bg_color;
    }

    public void setEmpty_color(int empty_color) {
        emptyColor = empty_color;
    }

    // progress in range 0-100
    public void setProgress(int progress) {
        // For example, 50 gives 180 degrees and 33 gives 118.8, which is truncated to 118. Zero or
        // a negative value gives a sweep of 0, which draws no arc at all instead of the empty
        // ring.
        if (progress > 0) {
            sweepAngle = (int) (progress * 3.6f);
        } else {
            sweepAngle = 0;
        }
        invalidate();
    }

    public void setProgress_color(int progress_color) {
        progressColor = progress_color;
    }

    public void setStart_angle(int start_angle) {
        startAngle = start_angle;
    }

}
