package com.zenvira.library.views.dragsortview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to a new place. A controller (see DragSortController)
 * starts the drag; the row then floats under the finger, the list scrolls when the float nears
 * its top or bottom edge, and on release the DropListener is told the row's old and new
 * position. The listener does the actual reorder of the adapter's data.
 */
public class DragSortListView extends ListView {

    /**
     * Told when a dragged row is released, with its old and new adapter position.
     */
    public interface DropListener {
        void drop(int from, int to);
    }

    /**
     * Makes the view that floats under the finger while a row is dragged, and disposes of it.
     */
    public interface FloatViewManager {
        View onCreateFloatView(int position);
        void onDestroyFloatView(View floatView);
    }

    private boolean dragEnabled = true;
    private DropListener dropListener;
    private FloatViewManager floatViewManager;
    // Auto-scroll speed at the very edge, in pixels per millisecond
    private float maxScrollSpeed = 0.5f;

    private View floatView;
    private int srcPosition = INVALID_POSITION;
    private int dstPosition = INVALID_POSITION;
    private int floatTop;
    // Distance from the top of the dragged row to the finger
    private int grabOffset;
    private int touchY;
    private long lastScrollTime;

    private final Paint dropLinePaint = new Paint();

    private final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (floatView == null) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            int dy = getScrollDelta(now - lastScrollTime);
            lastScrollTime = now;
            if (dy != 0) {
                scrollListBy(dy);
                updateDropPosition();
            }
            postOnAnimation(this);
        }
    };

    public DragSortListView(Context context) {
        super(context);
        init();
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DragSortListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        dropLinePaint.setColor(Color.argb(200, 51, 181, 229));
        dropLinePaint.setStrokeWidth(3.0f * getResources().getDisplayMetrics().density);
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
        if (!enabled) {
            stopDrag(false);
        }
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public void setDropListener(DropListener listener) {
        this.dropListener = listener;
    }

    public void setFloatViewManager(FloatViewManager manager) {
        this.floatViewManager = manager;
    }

    public void setMaxScrollSpeed(float max) {
        this.maxScrollSpeed = max;
    }

    /**
     * Lifts the row at position so it follows the finger, which is at y (list coordinates).
     * Returns false if dragging is off, a drag runs already or the row is not on screen.
     */
    public boolean startDrag(int position, int y) {
        if (!dragEnabled || floatView != null || floatViewManager == null) {
            return false;
        }

        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) {
            return false;
        }

        View view = floatViewManager.onCreateFloatView(position);
        if (view == null) {
            return false;
        }

        view.measure(MeasureSpec.makeMeasureSpec(row.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(row.getHeight(), MeasureSpec.EXACTLY));
        view.layout(0, 0, row.getWidth(), row.getHeight());

        floatView = view;
        srcPosition = position;
        dstPosition = position;
        grabOffset = y - row.getTop();
        touchY = y;
        floatTop = row.getTop();

        // The list's own press, click and long-press tracking of this touch ends here
        MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        super.onTouchEvent(cancel);
        cancel.recycle();

        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }

        lastScrollTime = SystemClock.uptimeMillis();
        postOnAnimation(scrollRunnable);
        invalidate();
        return true;
    }

    /**
     * Ends a drag; with drop true the DropListener gets the move.
     */
    private void stopDrag(boolean drop) {
        if (floatView == null) {
            return;
        }

        removeCallbacks(scrollRunnable);
        View view = floatView;
        floatView = null;
        if (floatViewManager != null) {
            floatViewManager.onDestroyFloatView(view);
        }

        int from = srcPosition;
        int to = dstPosition;
        srcPosition = INVALID_POSITION;
        dstPosition = INVALID_POSITION;
        invalidate();

        if (drop && dropListener != null && from != INVALID_POSITION && to != INVALID_POSITION) {
            dropListener.drop(from, to);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (floatView == null) {
            return super.onTouchEvent(ev);
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                touchY = (int) ev.getY();
                updateDropPosition();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touchY = (int) ev.getY();
                updateDropPosition();
                stopDrag(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag(false);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a row floats every event of the gesture comes to this list, not to its rows
        if (floatView != null) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Moves the float with the finger, kept inside the list, and takes the row under its middle
     * as the drop position (the first or last row when it is above or below all rows).
     */
    private void updateDropPosition() {
        if (floatView == null) {
            return;
        }

        int height = floatView.getHeight();
        floatTop = Math.max(-height / 2, Math.min(getHeight() - height / 2, touchY - grabOffset));

        int middle = floatTop + height / 2;
        int count = getCount();
        if (count == 0) {
            return;
        }

        int position = pointToPosition(getWidth() / 2, middle);
        if (position == INVALID_POSITION) {
            View first = getChildAt(0);
            position = (first != null && middle < first.getTop()) ? getFirstVisiblePosition() : getLastVisiblePosition();
        }
        dstPosition = Math.max(0, Math.min(count - 1, position));
    }

    /**
     * Pixels to scroll for elapsed milliseconds: none in the middle of the list, growing to
     * maxScrollSpeed as the float reaches the outer sixth at the top or bottom.
     */
    private int getScrollDelta(long elapsed) {
        if (floatView == null || getHeight() == 0) {
            return 0;
        }

        float region = getHeight() / 6.0f;
        int middle = floatTop + floatView.getHeight() / 2;
        float depth;
        if (middle < region) {
            depth = -(region - middle) / region;
        } else if (middle > getHeight() - region) {
            depth = (middle - (getHeight() - region)) / region;
        } else {
            return 0;
        }

        depth = Math.max(-1.0f, Math.min(1.0f, depth));
        return Math.round(depth * maxScrollSpeed * elapsed);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The lifted row's slot stays empty while it floats
        if (floatView != null && getFirstVisiblePosition() + indexOfChild(child) == srcPosition) {
            return false;
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (floatView == null) {
            return;
        }

        // A line marks where the row will land: above the target row when moving up, below it
        // when moving down
        View target = getChildAt(dstPosition - getFirstVisiblePosition());
        if (target != null && dstPosition != srcPosition) {
            float y = dstPosition < srcPosition ? target.getTop() : target.getBottom();
            canvas.drawLine(0, y, getWidth(), y, dropLinePaint);
        }

        canvas.save();
        canvas.translate(0, floatTop);
        floatView.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopDrag(false);
        super.onDetachedFromWindow();
    }
}
