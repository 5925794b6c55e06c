/*
 * Base RecyclerView adapter that keeps optional click and long-click listeners. Each time a row is
 * bound, it wires the row's root view to those listeners. Subclasses supply the items, item count
 * and view holders. The base versions report no items and create no holder.
 */
package com.zenvira.library.views.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class BaseRecyclerAdapter extends RecyclerView.Adapter {
    protected Context mContext;

    /**
     * Both listeners may be null. The row handlers read these fields when a click happens, so a
     * listener set after binding still takes effect without rebinding.
     */
    private OnItemClickListener mClickListener;
    private OnItemLongClickListener mLongClickListener;

    public BaseRecyclerAdapter(Context context) {
        this.mContext = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.mLongClickListener = listener;
    }

    public Object getItem(int position) {
        return null;
    }

    @Override
    public int getItemCount() {
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void
    onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder must be this class's ViewHolder, or the cast throws ClassCastException.
        onBindViewHolder((ViewHolder) holder, position);
    }

    /**
     * Each bind replaces the row's earlier handlers. The position reported to listeners is the
     * value passed in at bind time.
     */
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        holder.mRootView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mClickListener != null) {
                            mClickListener.onItemClicked(holder.mRootView, position);
                        }
                    }
                });

        holder.mRootView.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (mLongClickListener != null) {
                            return mLongClickListener.onItemLongClicked(holder.mRootView, position);
                        }
                        // Returning false with no listener leaves the long click unconsumed.
                        return false;
                    }
                });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mRootView;
        public ViewHolder(View itemView) {
            super(itemView);
            // mRootView is the item view itself, and it is the view whose clicks are reported.
            this.mRootView = itemView;
        }
    }

    public interface OnItemClickListener {
        void onItemClicked(View v, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(View v, int position);
    }
}
