/*
 * Supplies the scene rows of a playlist: it keeps a copy of the scenes passed to setItems and
 * draws each row's title, play length and thumbnail. A row shows a play or pause icon only when
 * the owner has set playing to true and the engine's current scene and index match that row. Taps
 * on a row's action button are reported by position to the SceneActionListener.
 */
package com.zenvira.whitenoise.app.playlists;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.res.BlockIds;
import app.res.DrawableIds;
import app.res.LayoutIds;

import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.model.ScenePlay;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNSoundsData;

import java.util.ArrayList;
import java.util.List;

public class SceneListAdapter extends BaseAdapter {

    public interface SceneActionListener {
        void onActionClicked(int position);
    }

    private final Context context;
    /**
     * Holds its own copy of the scene list; setItems replaces the contents rather than keeping the
     * caller's list.
     */
    private final List items = new ArrayList();
    /**
     * Set by the owner when the shown group is the one the engine is playing; it gates the
     * play-state icon.
     */
    private boolean playing = false;

    private SceneActionListener actionListener;

    public SceneListAdapter(Context context) {
        this.context = context;
    }

    private void notifyActionListener(int position, View view) {
        if(this.actionListener != null) {
            this.actionListener.onActionClicked(position);
        }
    }

    @Override
    public SoundScene getItem(int position) {
        // Out-of-range positions give null, and callers check for null before acting.
        if(position >= 0 && position < this.items.size()) {
            return (SoundScene) this.items.get(position);
        }
        return null;
    }

    public void setActionListener(SceneActionListener listener) {
        this.actionListener = listener;
    }

    public void setItems(List scenes) {
        this.items.clear();

        if(scenes != null) {
            this.items.addAll(scenes);
        }

        notifyDataSetChanged();
    }

    public void setPlaying(boolean value) {
        this.playing = value;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(int position) {
        WNSoundsData item = getItem(position);
        if(item == null) {
            return position;
        }

        // Ids come from the scene uid's hash, so two rows holding the same scene share an id; rows
        // without an item fall back to their position.
        return item.uid.hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rootView = null;
        // Reused rows keep their old listeners and visibility, so every field below is set again
        // for each row.
        if(convertView != null) {
            rootView = convertView;
        }
        else {
            LayoutInflater inflater = LayoutInflater.from(context);
            rootView = inflater.inflate(LayoutIds.playlistSceneItem, parent, false);
        }

        final SoundScene item = getItem(position);
        if(item == null) {
            return rootView;
        }

        // Load views in the row
        ImageView ivThumbnail = rootView.findViewById(BlockIds.thumbnail);
        ImageView ivPlay = rootView.findViewById(BlockIds.playState);
        TextView tvTitle = rootView.findViewById(BlockIds.title);
        TextView tvCaption = rootView.findViewById(BlockIds.caption);
        TextView tvDescription = rootView.findViewById(BlockIds.description);
        CheckBox check = rootView.findViewById(BlockIds.check);
        ImageButton action = rootView.findViewById(BlockIds.actionButton);

        ivPlay.setVisibility(View.GONE);
        tvCaption.setVisibility(View.GONE);
        check.setVisibility(View.GONE);
        // The check box and action button are made non-focusable so that a tap on the row still
        // reaches the list's item click.
        check.setFocusable(false);

        // Set action button image and click listener
        action.setImageResource(DrawableIds.sceneAction);
        action.setFocusable(false);
        // Captures the position the row is drawn at; after setItems, the rows are redrawn and each
        // listener gets its new index.
        action.setOnClickListener(v -> notifyActionListener(position, v));

        tvTitle.setText(item.localizedName());

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this.context);
        ScenePlay play = engine.getPlayItem();

        // Is this view currently playing in the active playlist and in the active scene item index
        int playlistScenePosition = play.getCurrentIndex();
        // Because the index is matched as well as the scene, when a scene appears twice only the
        // row at the engine's current index shows the icon. The group's type must also be 3, the
        // same value the playlist picker queries.
        boolean isActivePlaylistScene = play.group().type == 3 && item.equals(play.scene()) && playlistScenePosition == position;

        // Setup play vs pause presentation
        if(playing && isActivePlaylistScene) {
            int playStateDrawable = engine.isPlaying() ? DrawableIds.scenePlaying : DrawableIds.scenePaused;
            ivPlay.setImageResource(playStateDrawable);
            ivPlay.setVisibility(View.VISIBLE);
        }
        else {
            ivPlay.setVisibility(View.GONE);
        }

        // The length is stored in seconds and shown in whole minutes, truncated: 5430 s gives 90
        // minutes.
        long duration = item.playDuration / 60;

        tvTitle.setMaxLines(2);
        tvTitle.setEllipsize(TextUtils.TruncateAt.END);
        tvDescription.setText(Utils.getTimeDescription(context, duration, true));

        {
            // Loads a thumbnail at size 80 for the scene into the row's image view.
            SoundInfoUtils.loadThumbnailOfSizeForSceneIntoImageView(item, 80, false, ivThumbnail);
        }

        return rootView;
    }
}
