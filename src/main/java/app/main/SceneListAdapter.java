/*
 * Supplies a RecyclerView with SoundScene items, inflating one image cell per item and loading
 * each scene's bitmap through SoundInfoUtils. updateItems replaces the list and stores a filter
 * string that getFilter returns; the adapter itself never filters. Binding caches the first
 * measured cell size and tags each ImageView with the scene uid, so a rebind of the same scene
 * skips the load.
 */
package app.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.res.BlockIds;
import app.res.LayoutIds;

import com.zenvira.library.views.adapters.BaseRecyclerAdapter;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNSoundsData;

import java.util.ArrayList;
import java.util.List;

public class SceneListAdapter extends BaseRecyclerAdapter {
    /**
     * 0 means not yet measured; later binds retry each dimension separately until the root view
     * reports a non-zero size.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    private String filter = "";
    private List items = new ArrayList();

    public SceneListAdapter(Context context) {
        super(context);
        filter = "";
    }

    // True when the image view does not already show the image tagged with this uid.
    public static boolean needsImageReload(String uid, ImageView imageView) {
        if (imageView == null || uid == null) {
            return false;
        }

        try {
            // A non-String tag makes this cast throw, and the empty catch then falls through to
            // true, so such a view is reloaded.
            String current = (String) imageView.getTag();
            if (imageView.getDrawable() != null && current != null && current.equals(uid)) {
                return false;
            }
        } catch (Exception e) {
        }

        return true;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        WNSoundsData info = getItem(position);
        if (info != null) {
            // The id comes from the uid's hash, so it follows the item rather than its place in
            // the list; when no item is found, the position itself is used.
            return info.uid.hashCode();
        }

        return position;
    }

    @Override
    public SoundScene getItem(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }

        return (SoundScene) items.get(position);
    }

    public String getFilter() {
        return filter;
    }

    public void updateItems(String filter, List items) {
        this.filter = filter;
        // The items are copied into the adapter's own list, so later changes to the caller's list
        // do not show; a null list leaves the adapter empty.
        this.items.clear();

        if (items != null) {
            this.items.addAll(items);
        }

        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SceneViewHolder sceneHolder = (SceneViewHolder) holder;
        if (viewWidth == 0) {
            viewWidth = holder.mRootView.getWidth();
        }

        if (viewHeight == 0) {
            viewHeight = holder.mRootView.getHeight();
        }

        int width = 0, height = 0;
        // Both sizes must be known before either is used; for example, a 300x0 root passes 0x0 to
        // SoundInfoUtils.
        if (viewWidth > 0 && viewHeight > 0) {
            width = viewWidth;
            height = viewHeight;
        }

        SoundScene info = getItem(position);
        boolean needsReload = needsImageReload(info.uid, sceneHolder.imageView);
        if (needsReload) {
            // The tag is set before loading, so a later bind of the same uid skips the reload once
            // a drawable is present.
            sceneHolder.imageView.setTag(info.uid);
            SoundInfoUtils.loadBitmapForSceneIntoImageViewOfSize(mContext, info, width, height, sceneHolder.imageView);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int index) {
        RelativeLayout itemView = (RelativeLayout) LayoutInflater.from(mContext).inflate(LayoutIds.sceneItem, parent, false);
        return new SceneViewHolder(itemView);
    }

    class SceneViewHolder extends BaseRecyclerAdapter.ViewHolder {
        ImageView imageView;

        SceneViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(BlockIds.sceneImage);
        }
    }
}
