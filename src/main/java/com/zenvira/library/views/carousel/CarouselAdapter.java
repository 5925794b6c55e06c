/*
 * Adapter that wraps a source BaseRecyclerAdapter and can repeat its items without end. Positions
 * are wrapped by modulo onto source positions, and view holder creation and binding go to the
 * source. When looping, the count is reported as Integer.MAX_VALUE, so scrolling can cycle through
 * the source items again and again.
 */
package com.zenvira.library.views.carousel;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvira.library.views.adapters.BaseRecyclerAdapter;

public class CarouselAdapter extends BaseRecyclerAdapter {
    public static final String TAG = "CarouselAdapter";

    private BaseRecyclerAdapter mSourceAdapter;
    private boolean mLooping;

    public CarouselAdapter(Context context, BaseRecyclerAdapter adapter, boolean looping) {
        super(context);
        this.mSourceAdapter = adapter;
        this.mLooping = looping;
        // The check comes after the fields are assigned, but a null source still fails
        // construction with IllegalArgumentException.
        if (adapter == null) {
            throw new IllegalArgumentException("Valid source adapter required.");
        }
    }

    public void setLooping(boolean looping) {
        if (this.mLooping != looping) {
            this.mLooping = looping;
            notifyDataSetChanged();
        }
    }

    public boolean isLooping() {
        return mLooping;
    }

    public BaseRecyclerAdapter getSourceAdapter() {
        return mSourceAdapter;
    }

    /**
     * Wraps by modulo, for example 5 source items and real position 12 give 2. With an empty
     * source the position is returned unchanged, which avoids a division by zero.
     */
    public int getSourcePosition(int realPosition) {
        if (mSourceAdapter.getItemCount() == 0) {
            return realPosition;
        }
        return realPosition % mSourceAdapter.getItemCount();
    }

    public int getSourceItemCount() {
        return mSourceAdapter.getItemCount();
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);

        // Forwards the flag so that the source's setting matches this adapter's.
        if (mSourceAdapter != null) {
            mSourceAdapter.setHasStableIds(hasStableIds);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        super.setOnItemClickListener(listener);

        // The listener is also set on the source, because the source's onBindViewHolder is what
        // wires up row clicks. Positions reported through it are source positions.
        mSourceAdapter.setOnItemClickListener(listener);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        int sourcePos = getSourcePosition(position);
        // The source binds the row, so its data and click handlers use the wrapped position.
        mSourceAdapter.onBindViewHolder(viewHolder, sourcePos);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((ViewHolder) holder, position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The source creates the holders, so they match what the source's binding expects.
        return mSourceAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        // If the source adapter is empty then return zero.
        if (mSourceAdapter.getItemCount() == 0) {
            return 0;
        }

        // Report infinite size if this is a looping carousel adapter.
        if (mLooping) {
            // Integer.MAX_VALUE stands for an endless list of repeated source items.
            return Integer.MAX_VALUE;
        }

        // Return standard size if not looping.
        return getSourceItemCount();
    }

    @Override
    public long getItemId(int position) {
        // IDs are source positions, so every loop repeats the same IDs.
        return getSourcePosition(position);
    }

    @Override
    public Object getItem(int position) {
        position = getSourcePosition(position);
        // Guards the source lookup against indexes outside its range. After wrapping this only
        // occurs when the source is empty.
        if (position >= getSourceItemCount()) {
            return null;
        }
        if (position < 0) {
            return null;
        }
        return mSourceAdapter.getItem(position);
    }
}
