/*
 * Decides whether a touch starts a drag, and on which row: it must land inside the visible handle
 * view of the row under it. DragSortController calls startDragPosition on each down event and
 * keeps the result as the row to drag.
 */
package com.zenvira.library.views.dragsortview;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Rearranges a list by a handle: a row can be dragged only by its view with the handle id.
 */
public class ListRearrangeController extends DragSortController {

    private final int handleId;
    private final Rect handleRect = new Rect();

    public ListRearrangeController(DragSortListView listView, int handleId) {
        super(listView);
        this.handleId = handleId;
    }

    @Override
    protected int startDragPosition(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        int position = listView.pointToPosition(x, y);
        if (position == AdapterView.INVALID_POSITION) {
            return AdapterView.INVALID_POSITION;
        }

        // The child index is the adapter position minus the first visible position.
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        View handle = (row != null) ? row.findViewById(handleId) : null;
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return AdapterView.INVALID_POSITION;
        }

        // The handle's bounds in list coordinates
        handleRect.set(0, 0, handle.getWidth(), handle.getHeight());
        listView.offsetDescendantRectToMyCoords(handle, handleRect);
        // For example, a handle spanning 10 to 50 inside a row whose top is at 200 gives list
        // bounds 210 to 250, the same space as the event's x and y.
        return handleRect.contains(x, y) ? position : AdapterView.INVALID_POSITION;
    }
}
