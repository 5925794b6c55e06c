/*
 * Stacks one child view per ListAdapter item in a vertical LinearLayout and keeps the rows in step
 * with the adapter. setAdapter swaps the observer from the old adapter to the new one and
 * rebuilds. The observer rebuilds on data changes and drops the adapter on invalidation.
 * refreshItems rebinds existing children, appends missing rows and trims extra ones. Each added
 * row gets a RowClickListener that holds its index and routes taps through onItemClick to the
 * ItemClickListener, if one is set.
 */
package com.zenvira.whitenoise.app.navigation;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class NavigationStaticListView extends LinearLayout
{
    private ListAdapter adapter;
    /**
     * Non-null only while registered with the current adapter.
     */
    private AdapterObserver dataObserver;

    public interface ItemClickListener
    {
        void onItemClick(ListAdapter adapter, int position, View listItem);
    }    private ItemClickListener itemClickListener;

    /**
     * A data change rebuilds the rows; invalidation detaches the adapter, which clears every row.
     */
    private class AdapterObserver extends DataSetObserver
    {
        @Override
        public void onChanged()
        {
            super.onChanged();

            refreshItems();
        }

        @Override
        public void onInvalidated()
        {
            super.onInvalidated();

            setAdapter(null);
        }
    }

    /**
     * Run before the adapter is replaced, so the old adapter stops triggering refreshes of this
     * view.
     */
    private void unregisterObserver()
    {
        if(dataObserver == null)
            return;

        if(adapter != null)
        {
            adapter.unregisterDataSetObserver(dataObserver);
            dataObserver = null;
        }
    }

    private void registerObserver()
    {
        // Prevents the same observer from being registered twice.
        if(dataObserver != null)
            return;

        if(adapter != null)
        {
            dataObserver = new AdapterObserver();
            adapter.registerDataSetObserver(dataObserver);
        }
    }

    /**
     * Existing children are passed back to getView to be rebound in place, and only indices
     * without a child get a new view added. With 3 children and 5 items, rows 3 and 4 are added;
     * with 5 children and 3 items, rows 3 and 4 are removed.
     */
    public void refreshItems()
    {
        if(adapter == null)
        {
            removeAllViews();
            return;
        }

        int numAdapterItems = adapter.getCount();
        int i = 0;

        for(i = 0; i < numAdapterItems; i++)
        {
            View itemView = getChildAt(i);
            View updatedView = adapter.getView(i, itemView, this);
            // Only newly added rows get a click listener; a reused child i keeps the listener for
            // index i, which is still its item.
            if(itemView == null && updatedView != null)
            {
                updatedView.setOnClickListener(new RowClickListener(this, i, updatedView));
                addView(updatedView);
            }
        }

        // After the loop i equals the item count, so every child from that index on is removed.
        if(getChildCount() > i)
        {
            removeViews(i, getChildCount() - i);
        }
    }

    /**
     * A null adapter leaves no observer and an empty list.
     */
    public void setAdapter(ListAdapter a)
    {
        // Remove the observer from the old one if necessary
        unregisterObserver();

        adapter = a;

        // Add the observer back
        registerObserver();

        // Now refresh our view
        refreshItems();
    }

    public void setOnItemClickListener(ItemClickListener listener)
    {
        itemClickListener = listener;
    }

    /**
     * Holds the row's index and view from when the row was added.
     */
    static class RowClickListener implements OnClickListener
    {
        private NavigationStaticListView listView;
        private int position;
        private View child;

        RowClickListener(NavigationStaticListView l, int pos, View v)
        {
            listView = l;
            position = pos;
            child = v;
        }

        @Override
        public void onClick(View v)
        {
            listView.onItemClick(position, child, v);
        }
    }

    /**
     * Without a listener, taps are ignored.
     */
    private void onItemClick(int position, View child, View v)
    {
        if(itemClickListener != null)
        {
            itemClickListener.onItemClick(adapter, position, child);
        }
    }

    public NavigationStaticListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        // Vertical, so the rows stack in adapter order.
        setOrientation(VERTICAL);
    }
}
