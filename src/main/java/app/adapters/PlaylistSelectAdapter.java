/*
 * Keeps its own copy of the scene groups given to setItems and binds each one to a
 * playlistSelectItem row. getView reuses convertView when the list passes one, otherwise inflates
 * a new row, then fills the thumbnail, title and subtitle from the group at that position.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.res.BlockIds;
import app.res.LayoutIds;

import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.database.model.SceneGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists playlists (scene groups) with their picture, name and description.
 */
public class PlaylistSelectAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Owned by the adapter, so changes to the caller's list show only after setItems is called
     * again.
     */
    private final List<SceneGroup> items = new ArrayList<>();

    public PlaylistSelectAdapter(Context context) {
        this.context = context;
    }

    /**
     * Copies the list; null clears the rows.
     */
    public void setItems(List<SceneGroup> groups) {
        this.items.clear();
        if(groups != null) {
            this.items.addAll(groups);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public SceneGroup getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        if(position >= 0 && position < this.items.size()) {
            return this.items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if(rowView == null) {
            rowView = LayoutInflater.from(this.context).inflate(LayoutIds.playlistSelectItem, parent, false);
        }

        // Unlike getItem this does not check the range, so it needs positions below getCount.
        SceneGroup group = this.items.get(position);

        ImageView image = rowView.findViewById(BlockIds.thumbnail);
        // The picture is looked up by the group's type and uid, at size 80.
        SoundInfoUtils.loadThumbnailOfSizeIntoImageView(group.type, group.uid, 80, false, image);

        TextView title = rowView.findViewById(BlockIds.title);
        title.setText(group.localizedName());

        TextView subtitle = rowView.findViewById(BlockIds.subtitle);
        subtitle.setText(group.localizedDescription());

        return rowView;
    }
}
