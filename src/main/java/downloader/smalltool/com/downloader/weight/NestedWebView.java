/*
 * A WebView that acts as a nested-scrolling child, so a nested-scrolling parent can take vertical
 * drag distance before and after the page itself scrolls. onTouchEvent offers each move to the
 * parent as a pre-scroll, and for downward drags it also passes on, as a post-scroll, whatever the
 * page could not absorb at its top. The remaining overrides delegate to a
 * NestedScrollingChildHelper. lastY and nestedOffsetY carry state across the events of one gesture
 * and are reset on ACTION_DOWN.
 */
package downloader.smalltool.com.downloader.weight;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedWebView extends WebView implements NestedScrollingChild {
    private NestedScrollingChildHelper nestedHelper;

    /**
     * The previous touch y, already corrected by any shift of this view in the window, so the next
     * delta is not counted twice.
     */
    private int lastY;
    /**
     * The total vertical distance the parent has moved this view during the current gesture. Each
     * incoming event is shifted by it so the WebView sees coordinates that do not jump as the view
     * moves.
     */
    private int nestedOffsetY;
    /**
     * Reused output arrays that the helper fills on each dispatch; index 1 holds the vertical
     * value.
     */
    private final int[] offsetInWindow = new int[2];
    private final int[] consumed = new int[2];


    public NestedWebView(Context context) {
        super(context);
        initHelper();
    }

    public NestedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHelper();
    }

    public NestedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHelper();
    }

    private void initHelper() {
        nestedHelper = new NestedScrollingChildHelper(this);
        // The overridden setter writes to the helper, so it can only run after the helper exists.
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean returnValue = false;

        // A copy that MOVE handling shifts by the window offsets without changing the caller's
        // event; it is recycled before returning.
        MotionEvent trackedEvent = MotionEvent.obtain(event);
        int action = MotionEventCompat.getActionMasked(event);

        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }

        int y = (int) event.getY();
        event.offsetLocation(0, nestedOffsetY);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // A positive value means the finger moved up. For example, lastY 200 and y 180
                // give deltaY 20.
                int deltaY = lastY - y;
                // If the parent takes part of the drag, only the remainder is left for the page,
                // and the view's shift on screen is folded into the tracked event and the running
                // offset.
                if (dispatchNestedPreScroll(0, deltaY, consumed, offsetInWindow)) {
                    deltaY -= consumed[1];
                    trackedEvent.offsetLocation(0, offsetInWindow[1]);
                    nestedOffsetY += offsetInWindow[1];
                }

                int oldY = getScrollY();
                lastY = y - offsetInWindow[1];

                // Only downward drags reach the post-scroll step. The page scroll is clamped at 0,
                // so for oldY 30 and deltaY -50: newScrollY is 0, dyConsumed is -30 and
                // dyUnconsumed is -20, which is offered to the parent.
                if (deltaY < 0) {
                    int newScrollY = Math.max(0, oldY + deltaY);
                    int dyConsumed = newScrollY - oldY;
                    int dyUnconsumed = deltaY - dyConsumed;
                    if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, offsetInWindow)) {
                        lastY -= offsetInWindow[1];
                        trackedEvent.offsetLocation(0, offsetInWindow[1]);
                        nestedOffsetY += offsetInWindow[1];
                    }
                }
                // The WebView gets the offset-corrected copy, so its own scrolling matches what
                // the parent left over.
                returnValue = super.onTouchEvent(trackedEvent);
                break;
            // A second finger, a cancel or a lift ends the nested scroll with the parent.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                stopNestedScroll();
                returnValue = super.onTouchEvent(event);
                break;
            default:
                break;
        }
        trackedEvent.recycle();

        return returnValue;
    }

    /**
     * This override and those below forward to the helper, which tracks the parent found by
     * startNestedScroll.
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        nestedHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

}
