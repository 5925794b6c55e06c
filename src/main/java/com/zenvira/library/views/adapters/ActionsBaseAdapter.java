/*
 * List adapter that shows two lists as one: string actions and typed items. Gravity decides which
 * list comes first. getItemViewType and adjustPositionForGravity both turn an adapter position
 * into a list and an index inside it, and getItem joins them. Every mutator calls
 * notifyDataSetChanged, so attached views refresh after each change.
 */
package com.zenvira.library.views.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class ActionsBaseAdapter<T> extends BaseAdapter {
    /**
     * These two values are the view type codes, so getViewTypeCount reports 2.
     */
    public static final int VIEW_TYPE_ACTION = 0;
    public static final int VIEW_TYPE_NORMAL = 1;
    /**
     * Any gravity other than GRAVITY_TOP is treated as bottom, so items come first and actions
     * follow them.
     */
    public static final int GRAVITY_TOP = 0;
    public static final int GRAVITY_BOTTOM = 1;

    protected Context mContext;
    protected int mActionColor;
    private ArrayList<String> mActions;
    private ArrayList<T> mAdapterItems;
    private int mActionGravity;
    private boolean mShowActionsWhileEmpty;

    public ActionsBaseAdapter(Context context) {
        this.mContext = context;
        this.mActions = new ArrayList<>();
        this.mAdapterItems = new ArrayList<>();
        this.mActionGravity = GRAVITY_BOTTOM;
        this.mShowActionsWhileEmpty = true;
    }

    public void setActionColor(int color) {
        this.mActionColor = color;
        this.notifyDataSetChanged();
    }

    public void setActionGravity(int gravity) {
        this.mActionGravity = gravity;
        this.notifyDataSetChanged();
    }

    /**
     * Turns an adapter position into an index within its own list by subtracting the length of the
     * list shown first. With gravity top, 2 actions and 3 items, position 3 maps to item index 1.
     * With gravity bottom, position 3 maps to action index 0.
     */
    private int adjustPositionForGravity(int position) {
        int pos = position;
        if (this.mActionGravity == GRAVITY_TOP) {
            if (position >= this.mActions.size()) {
                pos = position - this.mActions.size();
            }
        } else {
            if (position >= this.mAdapterItems.size()) {
                pos = position - this.mAdapterItems.size();
            }
        }
        return pos;
    }

    public void setShowActionsWhileEmpty(boolean show) {
        this.mShowActionsWhileEmpty = show;
        this.notifyDataSetChanged();
    }

    public void addAction(String action) {
        this.mActions.add(action);
        this.notifyDataSetChanged();
    }

    public void removeAction(String action) {
        this.mActions.remove(action);
        this.notifyDataSetChanged();
    }

    public boolean containsAction(String action) {
        return this.mActions.contains(action);
    }

    public void clearActions() {
        this.mActions.clear();
        this.notifyDataSetChanged();
    }

    public void addItem(T item) {
        this.mAdapterItems.add(item);
        this.notifyDataSetChanged();
    }

    public void updateItems(List<T> items) {
        this.mAdapterItems.clear();
        this.mAdapterItems.addAll(items);
        this.notifyDataSetChanged();
    }

    /**
     * An out-of-range position returns an empty string instead of throwing.
     */
    public String getAction(int position) {
        if (position >= 0 && position < this.mActions.size()) {
            return this.mActions.get(position);
        }
        return "";
    }

    public int getActionCount() {
        return this.mActions.size();
    }

    /**
     * An out-of-range position returns null instead of throwing.
     */
    public T getTypedItem(int position) {
        if (position >= 0 && position < this.mAdapterItems.size()) {
            return this.mAdapterItems.get(position);
        }
        return null;
    }

    public boolean containsItem(T item) {
        return this.mAdapterItems.contains(item);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with adjustPositionForGravity, because getItem uses both to choose the list
        // and the index.
        if (this.mActionGravity == GRAVITY_TOP) {
            if (position < this.mActions.size()) {
                return VIEW_TYPE_ACTION;
            }
            return VIEW_TYPE_NORMAL;
        } else if (position < this.mAdapterItems.size()) {
            return VIEW_TYPE_NORMAL;
        }
        return VIEW_TYPE_ACTION;
    }

    @Override
    public int getCount() {
        // With this flag off and no items, the whole adapter reports zero rows, so actions are
        // hidden as well.
        if (!this.mShowActionsWhileEmpty && this.mAdapterItems.isEmpty()) {
            return 0;
        }
        return this.mActions.size() + this.mAdapterItems.size();
    }

    @Override
    public Object getItem(int position) {
        int viewType = getItemViewType(position);
        int adjustedPos = adjustPositionForGravity(position);
        if (viewType == VIEW_TYPE_ACTION) {
            return getAction(adjustedPos);
        }
        return getTypedItem(adjustedPos);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
