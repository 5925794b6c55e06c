package com.zenvira.library.views.dragsortview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Starts drags on a DragSortListView: set it as the list's touch listener and float view
 * manager. With ON_LONG_PRESS a drag starts on a long press of a draggable spot; with any other
 * mode as soon as such a spot is dragged. Which spot of which row is draggable is decided by
 * startDragPosition; the dragged row floats as a snapshot of itself.
 */
public abstract class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {

    public static final int ON_LONG_PRESS = 2;

    protected final DragSortListView listView;
    private final GestureDetector detector;
    private final int touchSlop;

    private int dragInitMode = ON_LONG_PRESS;
    private int hitPosition = AdapterView.INVALID_POSITION;
    private float downY;

    protected DragSortController(DragSortListView listView) {
        this.listView = listView;
        this.touchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
        this.detector = new GestureDetector(listView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                if (dragInitMode == ON_LONG_PRESS && hitPosition != AdapterView.INVALID_POSITION) {
                    startDrag((int) e.getY());
                }
            }
        });
    }

    public void setDragInitMode(int mode) {
        this.dragInitMode = mode;
    }

    /**
     * The adapter position of the row whose draggable spot is under the event, or
     * AdapterView.INVALID_POSITION.
     */
    protected abstract int startDragPosition(MotionEvent ev);

    private void startDrag(int y) {
        int position = hitPosition;
        hitPosition = AdapterView.INVALID_POSITION;
        if (listView.startDrag(position, y)) {
            listView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (!listView.isDragEnabled()) {
            return false;
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                hitPosition = startDragPosition(ev);
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragInitMode != ON_LONG_PRESS && hitPosition != AdapterView.INVALID_POSITION
                        && Math.abs(ev.getY() - downY) > touchSlop) {
                    startDrag((int) downY);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                hitPosition = AdapterView.INVALID_POSITION;
                break;
            default:
                break;
        }
        detector.onTouchEvent(ev);

        // The list goes on handling the touch; once a drag runs it does so itself
        return false;
    }

    @Override
    public View onCreateFloatView(int position) {
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (row == null || row.getWidth() == 0 || row.getHeight() == 0) {
            return null;
        }

        row.setPressed(false);
        Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));

        ImageView floatView = new ImageView(listView.getContext());
        floatView.setImageBitmap(bitmap);
        floatView.setAlpha(0.85f);
        return floatView;
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        if (floatView instanceof ImageView) {
            ImageView imageView = (ImageView) floatView;
            if (imageView.getDrawable() instanceof BitmapDrawable) {
                ((BitmapDrawable) imageView.getDrawable()).getBitmap().recycle();
            }
            imageView.setImageDrawable(null);
        }
    }
}
